/*
 * A question view that shows only the picture, voice and video actions for a Question, hides the
 * comments and add-content actions, and marks the question answered as soon as it is built. It
 * also contains text-answer handling. That handling validates the EditText content according to
 * the question's dataValidationId. It then writes the answer and its answered and valid flags into
 * the Question, saves the inspection and clears the signature when a recorded answer changes.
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
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.utils.TextValidationsUtil;
import net.brilazo.yottaguard.utils.YLog;

public class AttachementsQuestionView extends BaseQuestionView implements View.OnFocusChangeListener {

    private LinearLayout textView;
    private TextInputLayout textContainer;
    private EditText answerTxt;
    private String currentAnswer;

    /**
     * After each edit, a follow-up question is saved at once; any other question only has its
     * shown error cleared, and it is saved later when focus leaves.
     */
    private TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (question.isFollowUpQuestion) {
                saveTextAnswer();
            } else {
                if (textContainer != null) {
                    textContainer.setError(null);
                }
            }
        }
    };


    /**
     * The XML-style constructors pass a null question, so init leaves the view empty. Only the
     * constructor taking a Question builds the view.
     */
    public AttachementsQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public AttachementsQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public AttachementsQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public AttachementsQuestionView(Context mContext, Question question, boolean isEditable) {
        super(mContext);
        this.isEditable = isEditable;
        init(mContext, question);
    }

    /**
     * The question and context are stored before the null check, so the XML-style constructors
     * leave both set as passed. A null question then returns before any layout is inflated.
     */
    public void init(Context mContext, Question mQuestion) {
        this.question = mQuestion;
        this.mContext = mContext;
        if (mQuestion == null) return;
        textView = (LinearLayout) inflate(mContext, R.layout.question_attachments, this);
        // An attachments question counts as answered as soon as it is built, whether or not any
        // media is added.
        mQuestion.isAnswered = true;
        setupMediaActions();
        setQuestionString(textView);
    }

    private void setupMediaActions() {
        image = textView.findViewById(R.id.inspection_picture_action);
        voice = textView.findViewById(R.id.inspection_voice_action);
        video = textView.findViewById(R.id.inspection_video_action);
        // INVISIBLE keeps the space of the hidden actions, unlike GONE, so the remaining action
        // icons keep their positions.
        textView.findViewById(R.id.inspection_comments_action).setVisibility(INVISIBLE);
        textView.findViewById(R.id.inspection_add_content).setVisibility(INVISIBLE);
        // Passing this compiles because the base class is a View.OnClickListener, so clicks are
        // handled there.
        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        refreshMediaActions();

    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus saves a non-follow-up answer, since follow-ups were already saved by the
        // watcher. Gaining focus only re-checks a non-empty existing answer and marks it invalid,
        // without showing an error.
        if (!hasFocus) {
            if (!question.isFollowUpQuestion) {
                saveTextAnswer();
            }
        } else {
            String newAnswer = answerTxt.getText().toString();
            if (question.isDataValidationRequired
                    && !TextUtils.isEmpty(newAnswer)) {
                if (!validateAnswer(newAnswer, question.dataValidationId)) {
                    question.isAnswerValid = false;
                }
            }
        }
    }


    /**
     * For non-empty text with validation required, a valid answer is stored as answered and valid,
     * and an invalid one shows the error and is stored as unanswered and invalid. Without
     * validation, the answer is stored as answered and valid; validateAnswer still runs, but its
     * result is ignored. For example, an id of 0 returns false, yet the answer is accepted.
     */
    private void saveTextAnswer() {
        String newAnswer = answerTxt.getText().toString();
        if (!TextUtils.isEmpty(newAnswer)) {
            boolean isAnswerValid = validateAnswer(newAnswer, question.dataValidationId);
            if (question.isDataValidationRequired && isAnswerValid) {
                addAnswerToQuestion(newAnswer, true, true);
                if (textContainer != null) {
                    textContainer.setError(null);
                }
            } else {
                if (!question.isDataValidationRequired) {
                    addAnswerToQuestion(newAnswer, true, true);
                    if (textContainer != null) {
                        textContainer.setError(null);
                    }
                } else {
                    if (!isAnswerValid) {
                        setErrorText();
                        addAnswerToQuestion(newAnswer, false, false);
                    }
                }
            }
        } else {
            // Empty text is stored as unanswered but valid, so a blank field counts as missing
            // rather than wrong.
            addAnswerToQuestion(newAnswer, false, true);
            if (textContainer != null) {
                textContainer.setError(null);
            }
        }
    }




    /**
     * Any id other than 1, 2 or 3 falls through and returns false, so if validation is required
     * such an answer is always treated as invalid.
     */
    private boolean validateAnswer(String newAnswer, int dataValidationId) {
        TextValidationsUtil validate = new TextValidationsUtil();
        // 1 = number, 2 = text, 3 = regular expression
        switch (dataValidationId) {
            case 1:
                return validate.isValidNumber(newAnswer, question.numberValidationId, question.validationNumber, question.validationNumberTo);
            case 2:
                return validate.isValidText(newAnswer, question.textValidationId,
                        question.validationText);
            case 3:
                return validate.isValidRegularExpression(newAnswer, question.regularExpressionValidationId,
                        question.validationPattern);
        }

        return false;


    }

    /**
     * All three flags are written and the inspection saved before the signature check. The
     * signature is cleared only when currentAnswer already holds an answer that differs ignoring
     * case, so "Yes" changed to "yes" keeps it.
     */
    private void addAnswerToQuestion(String newAnswer, boolean isAnswered, boolean isAnswerValid) {
        question.isAnswered = isAnswered;
        question.answer = newAnswer;
        question.isAnswerValid = isAnswerValid;
        saveInspection();
        if (currentAnswer != null) {
            if (!currentAnswer.equalsIgnoreCase(newAnswer)) {
                clearSign();
                currentAnswer = newAnswer;

            }

        }
        YLog.d("TextView", "Answer Saves");
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable(int) exists only from API 21 (Lollipop), so older versions set the
        // same drawable by resource id instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            answerTxt.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            answerTxt.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            answerTxt.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            answerTxt.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }

    /**
     * A non-null customErrorText is used even if empty. Otherwise the message joins the
     * data_provided string, the question description and the not_valid string with single spaces.
     */
    private void setErrorText() {
        String errorText;
        if (question.customErrorText != null) {
            errorText = question.customErrorText;
        } else {
            errorText = String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided), question.description, mContext.getResources().getString(R.string.not_valid));
        }
        textContainer.setError(errorText);

    }
}
