/*
 * Shows a single free-text question in a TextInputLayout and keeps the question's answer,
 * isAnswered and isAnswerValid in step with the edit box. When given a question, init fills in the
 * stored answer, validates it if the question requires validation, and sets the hint and the
 * title; the other constructors build nothing. For editable questions, the text is validated and
 * saved when the box loses focus, and any edit clears the shown error through the text watcher.
 * Validation goes through TextValidationsUtil and is chosen by dataValidationId.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.utils.TextValidationsUtil;

/*
This is a custom view that's used in displaying Paragraphs that are represented as questions.
 */

public class WoParagraphQuestionView extends WoBaseQuestionView implements View.OnFocusChangeListener {

    private LinearLayout mainHolder;
    private EditText answerTxt;
    private TextInputLayout textContainer;


    public WoParagraphQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    public WoParagraphQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public WoParagraphQuestionView(Context context) {
        super(context);
        init(null);
    }

    public WoParagraphQuestionView(Context context, TemplateQuestion question){
        super(context, question);
        init(question);
    }

    public void init(TemplateQuestion question){
        if (question == null) return;
        mainHolder = (LinearLayout) inflate(mContext, R.layout.wo_question_paragraph, this);
        textContainer = mainHolder.findViewById(R.id.wo_paragraph_container);
        answerTxt = mainHolder.findViewById(R.id.wo_text_answer);

        // Error display is enabled up front so setErrorText can show messages later; setting null
        // means no error is shown at first.
        textContainer.setErrorEnabled(true);
        textContainer.setError(null);

        // Read-only questions get neither the focus listener nor the watcher, so they never write
        // back or save. Field initializers run before the constructor body calls init, so
        // answerWatcher is already set here.
        if(question.isEditable) {
            answerTxt.setOnFocusChangeListener(this);
            answerTxt.addTextChangedListener(answerWatcher);
        }else {
            answerTxt.setEnabled(false);
        }

        answerTxt.setFocusableInTouchMode(true);
        answerTxt.setFocusable(true);

        if (question.answer != null) {
            answerTxt.setText(question.answer);
        }

        // A stored non-empty answer counts as answered whether or not it passes; a failure only
        // sets isAnswerValid to false and shows the error.
        if (!TextUtils.isEmpty(question.answer)){

            if (question.isDataValidationRequired) {
                boolean isAnswerValid = validateAnswer(question.answer, question.dataValidationId);
                if (!isAnswerValid) {
                    setErrorText();
                    question.isAnswerValid = false;
                } else {
                    question.isAnswerValid = true;
                }

            } else {
                question.isAnswerValid = true;
            }

            question.isAnswered = true;
        }
        
        if (!TextUtils.isEmpty(question.hint)){
            answerTxt.setHint(question.hint);
        }

        setQuestionString(mainHolder);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus commits the text. Gaining focus only re-checks non-empty text when
        // validation is required and clears isAnswerValid on failure, without saving.
        if (!hasFocus){
            String value = answerTxt.getText().toString();
            if (value != null && value.length() > 0) {
                if (question.isDataValidationRequired) {
                    boolean isAnswerValid = validateAnswer(value, question.dataValidationId);
                    if (isAnswerValid) {
                        question.isAnswered = true;
                        addAnswerToQuestion(value);
                    } else {
                        // An invalid answer is stored directly, not through addAnswerToQuestion,
                        // because that method would set isAnswerValid back to true. isAnswered
                        // keeps its earlier value.
                        setErrorText();
                        question.isAnswerValid = false;
                        question.answer = value;
                        saveWorkOrder();
                    }
                } else {
                    question.isAnswered = true;
                    addAnswerToQuestion(value);
                }
            } else if (value.length() == 0) {
                question.isAnswered = false;
                addAnswerToQuestion(value);
            }
        } else {
            String value = answerTxt.getText().toString();
            if (question.isDataValidationRequired){
                if (!TextUtils.isEmpty(value)) {
                    boolean isAnswerValid = validateAnswer(value, question.dataValidationId);
                    if (!isAnswerValid) {
                        question.isAnswerValid = false;
                    }
                }
            }
        }
    }

    /**
     * Id 2 checks paragraph rules using paragraphTextValidationId and paragraphValidationNumber,
     * and id 3 matches validationPattern. Any other id returns false, so a question that requires
     * validation under another id never passes.
     */
    private boolean validateAnswer(String answer, int dataValidationId){
        TextValidationsUtil util = new TextValidationsUtil();
        switch (dataValidationId){
            case 2:
                return util.isValidParagraphText(answer, question.paragraphTextValidationId, question.paragraphValidationNumber);
            case 3:
                return util.isValidRegularExpression(answer, question.regularExpressionValidationId,
                        question.validationPattern);
            default:
                return false;
        }
    }

    /**
     * Each answer stored here is marked valid and saved; a caller that needs the flag false must
     * set it afterwards.
     */
    private void addAnswerToQuestion(String answer){

        this.question.answer = answer;
        this.question.isAnswerValid = true;
        saveWorkOrder();
    }

    /**
     * Uses the custom error text if there is one; otherwise it joins data_provided, the question
     * description and not_valid with spaces.
     */
    private void setErrorText(){
        String errorText = question.customErrorText != null ? question.customErrorText :
                String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided),
                question.description,
                mContext.getResources().getString(R.string.not_valid));
        textContainer.setError(errorText);
    }

    /**
     * Any edit removes the error shown on the container; the text is validated again only when
     * focus is lost.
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
            if(textContainer != null) {
                textContainer.setError(null);
            }
        }
    };

}
