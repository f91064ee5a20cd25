/*
 * Shows a question that collects media attachments through three buttons, for pictures, voice and
 * video. Each button opens the media screen in upload mode for its own media type. A button's icon
 * switches to an "added" image whenever the bound question already holds items of that type in
 * either its before or after list. Each button first registers this view in the shared session,
 * then launches the screen with the media mode, the upload flow and the question's editable flag
 * as extras. refreshMediaActions can be called afterwards to redraw the icons.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.templatewo.activities.WoMediaActivity;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.utils.YottaConstants;

public class AttachmentsQuestionView extends WoBaseQuestionView implements View.OnClickListener {
    private LinearLayout textView;
    private String currentAnswer;

    protected ImageButton image;
    protected ImageButton voice;
    protected ImageButton video;
    private TextInputLayout textContainer;

    public AttachmentsQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AttachmentsQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttachmentsQuestionView(Context context) {
        super(context);
        init();
    }

    /**
     * Copies the question's editable flag before init, so the view's state matches the question it
     * shows.
     */
    public AttachmentsQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        isEditable = question.isEditable;
        init();
    }

    public void init() {
        // Without a bound question nothing is inflated, so the buttons stay null and
        // refreshMediaActions does nothing.
        if (question == null) return;
        textView = (LinearLayout) inflate(mContext, R.layout.wo_question_attachments, this);
        // The question counts as answered as soon as the view is built, whether or not any media
        // has been attached.
        question.isAnswered = true;
        setupMediaActions();
        setQuestionString(textView);
    }


    private void setupMediaActions() {
        image = textView.findViewById(R.id.picture_action);
        voice = textView.findViewById(R.id.voice_action);
        video = textView.findViewById(R.id.video_action);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);

        // Sets the first icons from whatever attachments the question already carries.
        refreshMediaActions();
    }

    /**
     * Public so the icons can be redrawn after attachments change; the null check covers a view
     * built without a question, where no buttons exist.
     */
    public void refreshMediaActions() {
        if (image != null) {
            image.setImageResource(checkForImages() ? R.drawable.pictures_added_drawable : R.drawable.pictures_drawable);
            voice.setImageResource(checkForVoices() ? R.drawable.audio_added_drawable : R.drawable.audio_drawable);
            video.setImageResource(checkForVideos() ? R.drawable.video_added_drawable : R.drawable.video_drawable);
        }
    }

    /**
     * True when the images group exists and either its before or its after list has at least one
     * item; for example an empty before list and an after list of one still give true. The video
     * and voice checks below follow the same rule.
     */
    private boolean checkForImages() {
        return  question.questionAttachments != null && question.questionAttachments.images != null &&
                ((question.questionAttachments.images.before != null && question.questionAttachments.images.before.size() > 0) ||
                        (question.questionAttachments.images.after != null && question.questionAttachments.images.after.size() > 0));
    }

    private boolean checkForVideos() {
        return  question.questionAttachments != null && question.questionAttachments.videos != null &&
                ((question.questionAttachments.videos.before != null && question.questionAttachments.videos.before.size() > 0) ||
                        (question.questionAttachments.videos.after != null && question.questionAttachments.videos.after.size() > 0));
    }

    private boolean checkForVoices() {
        return  question.questionAttachments != null && question.questionAttachments.audios != null &&
                ((question.questionAttachments.audios.before != null && question.questionAttachments.audios.before.size() > 0) ||
                        (question.questionAttachments.audios.after != null && question.questionAttachments.audios.after.size() > 0));
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked button's id; any other id falls through with no action.
        switch (view.getId()) {
            case R.id.picture_action: {
                browseImage();
                break;
            }
            case R.id.video_action: {
                browseVideo();
                break;
            }
            case R.id.voice_action: {
                playVoice();
                break;
            }
        }
    }

    // Media modes passed to the media screen: 0 = images, 1 = videos, 2 = voice
    private void playVoice() {
        // Registers this view in the shared session before the media screen is started, so the
        // view is already in place when that screen opens.
        Session.setCurrentTemplateQuestion(this);
        startMediaActivity(YottaConstants.WORK_ORDER_MEDIA_MODE_VOICE, WoMediaActivity.MEDIA_MODE_UPLOAD_MEDIA);
    }

    private void browseVideo() {
        Session.setCurrentTemplateQuestion(this);
        startMediaActivity(YottaConstants.WORK_ORDER_MEDIA_MODE_VIDEO, WoMediaActivity.MEDIA_MODE_UPLOAD_MEDIA);
    }

    private void browseImage() {
        Session.setCurrentTemplateQuestion(this);
        startMediaActivity(YottaConstants.WORK_ORDER_MEDIA_MODE_PICTURE, WoMediaActivity.MEDIA_MODE_UPLOAD_MEDIA);
    }

    protected void shortToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Builds the intent for the media screen; the editable extra comes from the question itself,
     * not from this view's own isEditable field.
     */
    protected void startMediaActivity(int mediaMode, int mediaFlow) {
        Intent mediaIntent = new Intent(mContext, WoMediaActivity.class);
        mediaIntent.putExtra("WORK_ORDER_MEDIA_MODE", mediaMode);
        mediaIntent.putExtra("INSPECTION_MEDIA_FLOW", mediaFlow);
        mediaIntent.putExtra("IS_EDIT_MODE", question.isEditable);
        mContext.startActivity(mediaIntent);
    }

}
