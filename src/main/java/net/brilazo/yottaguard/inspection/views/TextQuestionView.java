/*
 * Shows a free-text question in an EditText inside a TextInputLayout and can check the answer
 * against the question's validation rule. init fills the field from the saved answer and records
 * whether it is valid. In editable views, text changes and focus loss trigger saveTextAnswer,
 * which validates the text, writes answer, isAnswered and isAnswerValid to the question and saves
 * the inspection. Follow-up questions save on every change; others save only when focus leaves
 * after an edit. currentAnswer keeps the last text that cleared the signature, so only a real
 * change clears it again.
 */
package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.utils.TextValidationsUtil;
import net.brilazo.yottaguard.utils.YLog;

public class TextQuestionView extends BaseQuestionView implements View.OnFocusChangeListener {

    private LinearLayout textView;
    private EditText answerTxt;
    private TextInputLayout textContainer;
    private String currentAnswer;

    /**
     * Set by any text change and never reset to false; it gates saving on focus loss for questions
     * that are not follow-ups.
     */
    private boolean isTextEdited = false;

    public TextQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public TextQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public TextQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public TextQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable is set before init because init reads it to choose between attaching
        // listeners and disabling the field.
        this.isEditable = isEditable;
        init(context, question);
    }

    /**
     * Common method to make all initial settings
     *
     * @param context
     * @param question
     */
    public void init(Context context, Question question) {
        this.question = question;
        mContext = context;

        if (question == null) return;
        textView = (LinearLayout) inflate(context, R.layout.question_text, this);

        answerTxt = (EditText) textView.findViewById(R.id.inspection_txt_answer);
        answerTxt.setText(question.answer);
        currentAnswer = question.answer;

        textContainer = (TextInputLayout) textView.findViewById(R.id.text_container);
        // Error space is enabled and any error cleared up front, so setErrorText can later show a
        // message directly.
        textContainer.setErrorEnabled(true);
        textContainer.setError(null);

        // A saved non-empty answer counts as answered, and it is marked invalid with the error
        // shown only when validation is required and fails. An empty saved answer leaves
        // isAnswered and isAnswerValid untouched.
        if(!TextUtils.isEmpty(question.answer)) {
            if(question.isDataValidationRequired && !validateAnswer(question.answer, question.dataValidationId)) {
                setErrorText();
                question.isAnswerValid = false;
            } else {
                question.isAnswerValid = true;
            }

            question.isAnswered = true;
        }

        // Listeners are added after setText above, so loading the saved answer neither fires the
        // watcher nor sets isTextEdited.
        if (isEditable) {
            answerTxt.setOnFocusChangeListener(this);
            answerTxt.addTextChangedListener(answerWatcher);
        } else {
            answerTxt.setEnabled(false);
        }

        setupMediaActions();
        setQuestionString(textView);
    }

    /**
     * Adds View actions for image, video, voice and text. This includes button set
     * handler.
     */
    private void setupMediaActions() {

        image = (ImageButton) textView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) textView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) textView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) textView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) textView.findViewById(R.id.inspection_add_content);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        if (question.isFailedQuestion) setFailedBg();

        refreshMediaActions();
    }

    /****************************************************************************************
     *
     *  Text View functions
     */

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // On focus loss a question that is not a follow-up saves only if its text was ever edited
        // in this view; follow-up questions have already saved on each change.
        if(!hasFocus) {
            if (!question.isFollowUpQuestion && isTextEdited) saveTextAnswer();

        } else {
            String answerText = answerTxt.getText().toString();
            // On focus gain, a non-empty answer that fails required validation is marked invalid
            // without showing an error or saving.
            if(question.isDataValidationRequired && !TextUtils.isEmpty(answerText) && !validateAnswer(answerText, question.dataValidationId)) {
                question.isAnswerValid = false;
            }
        }

    }

    private TextWatcher answerWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Follow-up questions save, and therefore validate, on every change; other questions
            // only clear any shown error and leave validation to focus loss.
            if(question.isFollowUpQuestion)
                saveTextAnswer();
            else if(textContainer != null)
                textContainer.setError(null);

            isTextEdited = true;
        }
    };

    /**
     * Three outcomes: non-empty text that passes, or needs no validation, is saved as answered and
     * valid; non-empty text that fails required validation shows the error and is saved as
     * unanswered and invalid; empty text is saved as unanswered but valid, with the error cleared.
     * The text is stored in every case.
     */
    private void saveTextAnswer() {
        String ans = answerTxt.getText().toString();

        if (!TextUtils.isEmpty(ans)) {
            // Validation runs even when it is not required, but its result only matters when
            // isDataValidationRequired is set.
            boolean isValid = validateAnswer(ans, question.dataValidationId);

            if (question.isDataValidationRequired && isValid) {
                addAnswerToQuestion(ans, true, true);
                if(textContainer != null) textContainer.setError(null);
            } else if (!question.isDataValidationRequired) {
                addAnswerToQuestion(ans, true, true);
                if(textContainer != null) textContainer.setError(null);
            } else if(!isValid) {
                setErrorText();
                addAnswerToQuestion(ans, false, false);
            }
        } else {
            addAnswerToQuestion(ans, false, true);
            if(textContainer != null) textContainer.setError(null);
        }
    }

    /**
     * Validates the answer according to the given validation type, using the
     * validation values of the question.
     * @param ans
     * @param validation
     * @return (true/false)
     */
    private boolean validateAnswer(String ans, int validation) {
        TextValidationsUtil text = new TextValidationsUtil();
        // Any validation id other than 1, 2 or 3 falls through the switch and returns false, so
        // such an answer fails whenever validation is required.
        boolean isValidField = false;
        switch (validation) {
            case 1: {//validate as number
                isValidField = text.isValidNumber(ans,
                        question.numberValidationId,
                        question.validationNumber,
                        question.validationNumberTo);
                break;
            }
            case 2: {//validate as text
                isValidField = text.isValidText(ans,
                        question.textValidationId,
                        question.validationText);
                break;
            }
            case 3: {//validate as regular expression
                isValidField = text.isValidRegularExpression(ans,
                        question.regularExpressionValidationId,
                        question.validationPattern);
                break;
            }
        }
        return isValidField;
    }

    private void addAnswerToQuestion(String answer, boolean flag, boolean isCorrectAnswer) {
        // flag becomes isAnswered and isCorrectAnswer becomes isAnswerValid; the inspection is
        // saved on every call, before the signature check below.
        question.isAnswered = flag;
        question.answer = answer;
        question.isAnswerValid = isCorrectAnswer;
        saveInspection();

        // The signature is cleared only when the text differs, ignoring case, from the last saved
        // answer. If currentAnswer is null (no answer when the view was built), any non-empty
        // answer counts as a change.
        if(currentAnswer == null ? !TextUtils.isEmpty(answer) : !currentAnswer.equalsIgnoreCase(answer)) {
            clearSign();
            currentAnswer = answer;
        }

        YLog.d("TextView", "Answer Saves");
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable(int) exists from API 21 on, so older versions fall back to
        // setBackgroundResource.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            answerTxt.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        else
            answerTxt.setBackgroundResource(R.drawable.failed_answer_bg);
    }

    @Override
    protected void resetQuestionBg() {
        // Restores the normal field background, using the same API-level split as setFailedBg.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            answerTxt.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        else
            answerTxt.setBackgroundResource(R.drawable.edit_txt_bg);
    }

    private void setErrorText() {
        // A question's customErrorText takes priority; otherwise the message joins two string
        // resources around the question description, separated by spaces.
        String message = question.customErrorText != null ?
                question.customErrorText : String.format("%s %s %s",
                mContext.getResources().getString(R.string.data_provided),
                question.description,
                mContext.getResources().getString(R.string.not_valid));

        textContainer.setError(message);
    }
}
