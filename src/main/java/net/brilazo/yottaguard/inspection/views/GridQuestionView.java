/*
 * Shows a free-text answer field for a question, prefilled from question.answer. In editable mode,
 * every change writes the whole text back to question.answer and saves the inspection. The media
 * buttons are wired to the base class click handler, and a failed question's text field gets a
 * highlighted background.
 */
package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.model.Question;

public class GridQuestionView extends BaseQuestionView implements TextWatcher {
    private LinearLayout textView;

    private EditText answerTxt;

    public GridQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public GridQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public GridQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public GridQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // Set before init because init reads it to choose between attaching the watcher and
        // disabling the field.
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;

        // Without a question nothing is inflated, so the layout constructors produce an empty
        // view.
        if (question == null) return;
        textView = (LinearLayout) inflate(context, R.layout.question_text,
                this);
        answerTxt = (EditText) textView.findViewById(R.id.inspection_txt_answer);
        // The text is filled in before the watcher is added, so showing the stored answer does not
        // trigger a save.
        answerTxt.setText(question.answer);
        // Read-only fields get no watcher and are disabled, so question.answer is never changed
        // from here.
        if (isEditable) answerTxt.addTextChangedListener(this); else answerTxt.setEnabled(isEditable);
        setupMediaActions();
        setQuestionString(textView);
    }

    private void setupMediaActions() {
        image = (ImageButton) textView
                .findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) textView
                .findViewById(R.id.inspection_voice_action);

        video = (ImageButton) textView
                .findViewById(R.id.inspection_video_action);

        comments = (ImageButton) textView
                .findViewById(R.id.inspection_comments_action);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        // The failed background is applied once during setup. resetQuestionBg removes it again.
        if (question.isFailedQuestion) {
            setFailedBg();
        }
        refreshMediaActions();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Runs after every edit, such as each typed or deleted character, so the inspection is saved
     * once per change. Clearing the field stores an empty string.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        question.answer = editable.toString();
        saveInspection();
    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Context.getDrawable(int) exists from API 21, so older devices use the resource-id
            // setter.
            answerTxt.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            answerTxt.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            answerTxt.setBackground(null);
        } else {
            answerTxt.setBackgroundResource(0);
        }
    }
}
