package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;

/**
 * Scale Question View, answered with a seek bar between the question's scale bounds.
 */
public class ScaleQuestionView extends BaseQuestionView implements SeekBar.OnSeekBarChangeListener {

    /**
     * Root of the inflated question_scale layout; the seek bar, rating text and media buttons are
     * all looked up inside it.
     */
    private LinearLayout                textView;
    /**
     * Reused list that replaces question.accountPossibleAnswers on every seek bar change, so it
     * never holds more than one answer.
     */
    private ArrayList<PossibleAnswer>   answers = new ArrayList<>();

    // Seek bar holding the scale answer and the text showing the selected value.
    private SeekBar         rating;
    private TextView        ratingText;

    /**
     * The constructors without a Question pass null to init, which dereferences question; only the
     * Question constructor yields a working view.
     */
    public ScaleQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public ScaleQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public ScaleQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public ScaleQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;

        if (question == null) return;
        textView = (LinearLayout)inflate(context, R.layout.question_scale, this);
        rating = (SeekBar)textView.findViewById(R.id.inspection_scale_answer);
        ratingText = (TextView)textView.findViewById(R.id.rating_text);

        setQuestionString(textView);

        // Progress is offset from scaleFromValue, so the bar runs from 0 to the width of the
        // scale. With scale 1..5 the max is 4 and progress 2 stands for 3.
        rating.setMax( (question.scaleToValue - question.scaleFromValue));
        setScaleProgress();

        // Disable and enable the seek bar according to the question is editable or not
        if (isEditable) {
            // The listener is attached after the stored progress is set, so restoring a saved
            // answer does not trigger a save or clearSign.
            rating.setOnSeekBarChangeListener(this);
        } else {
            rating.setEnabled(false);
        }

        setupMediaActions();
    }

    /**
     * Converts a stored scale answer back to seek bar progress. With no stored answer, progress
     * stays 0, which displays scaleFromValue.
     */
    protected void setScaleProgress() {
        int scale = 0;
        List<PossibleAnswer> possibleAnswers = question.accountPossibleAnswers;
        if (possibleAnswers != null && possibleAnswers.size() > 0) { // Scale should always have 1 possible answer
            PossibleAnswer scalePossibleAnswer = possibleAnswers.get(0);
            String s = scalePossibleAnswer.answer;
            if (s != null && s.length() > 0) {
                // A non-numeric stored answer makes parseInt throw a NumberFormatException here.
                // Stored "4" with scaleFromValue 1 gives progress 3.
                scale = Integer.parseInt(s) - question.scaleFromValue;
                question.isAnswered = true;
            }
        }
        rating.setProgress(scale);
        setScaling(scale);
    }

    private void setupMediaActions() {

        image = (ImageButton)textView.findViewById(R.id.inspection_picture_action);                // Add picture
        voice = (ImageButton)textView.findViewById(R.id.inspection_voice_action);                  // Add voice
        video = (ImageButton)textView.findViewById(R.id.inspection_video_action);                  // Add video
        comments = (ImageButton)textView.findViewById(R.id.inspection_comments_action);            // Add comments
        addContent = (ImageButton)textView.findViewById(R.id.inspection_add_content);              // Hide or Show the add content icons along with the linear layout

        // Listen for click events on the image, voice, video, comments and plus views
        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        // Set the failed question icons and any already existing text or voice records.
        if (question.isFailedQuestion) setFailedBg();
        refreshMediaActions();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every change, including drag steps, so each step saves the inspection once.
        setScaling(progress);
        addAnswerToQuestion(progress);
        saveInspection();
        clearSign();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void addAnswerToQuestion(int progress) {

        PossibleAnswer possibleAnswer;
        if(question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            possibleAnswer = question.accountPossibleAnswers.get(0);
        } else {
            possibleAnswer = new PossibleAnswer();
        }

        // Stored as the absolute scale value in English digits. Progress 3 with scaleFromValue 1
        // is saved as "4".
        possibleAnswer.answer = String.format(Locale.ENGLISH, "%d", progress + question.scaleFromValue);
        answers.clear();
        answers.add(possibleAnswer);
        possibleAnswer.value = true; // Really don't care for it to be true or false
        question.isAnswered = true; // its always going to be answered true as long is it has a value.
        // Any extra possible answers beyond the first are dropped, and the shared answers list
        // becomes the question's list.
        question.accountPossibleAnswers = answers; //Just in case it was null.

    }

    private void setScaling(int progress) {
        ratingText.setText(String.format(   Locale.ENGLISH,
                                            "Scale: %d/%d",
                                            (progress + question.scaleFromValue),
                                            question.scaleToValue));
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rating.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            rating.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rating.setBackground(null);
        } else {
            rating.setBackgroundResource(0);
        }
    }
}
