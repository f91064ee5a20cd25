/*
 * Renders one free-text question and keeps its TemplateQuestion in step with the field. init
 * inflates the layout and fills in the stored answer and hint. Editable questions listen for focus
 * changes and edits; read-only ones get a disabled field. Answers are validated and written back
 * when the field loses focus, and each write ends in saveWorkOrder. Any keystroke clears the shown
 * error.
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

public class WoTextQuestionView extends WoBaseQuestionView implements View.OnFocusChangeListener{
	private LinearLayout mainHolder;
	private EditText answerTxt;
	private TextInputLayout textContainer;

	public WoTextQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public WoTextQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WoTextQuestionView(Context context) {
		super(context);
		init();
	}

	public WoTextQuestionView(Context context, TemplateQuestion question) {
		super(context, question);
		init();
	}

	public void init(){
		// When no question is set, init builds nothing, so the view stays empty and its other
		// fields stay null.
		if (question == null) return;
		mainHolder = (LinearLayout)inflate(mContext, R.layout.wo_question_text, this);
		textContainer = (TextInputLayout)mainHolder.findViewById(R.id.wo_text_container);
		answerTxt = (EditText)mainHolder.findViewById(R.id.wo_text_answer);
		// Error display is switched on up front so later setError calls show text under the field;
		// passing null starts it with no error.
		textContainer.setErrorEnabled(true);
		textContainer.setError(null);
		answerTxt.setText(question.answer);
		if(!TextUtils.isEmpty(question.hint)){
			answerTxt.setHint(question.hint);
		}
		if(question.isEditable){
			answerTxt.setOnFocusChangeListener(this);
			answerTxt.addTextChangedListener(answerWatcher);
		}else{
			answerTxt.setEnabled(false);
		}
		// A stored answer counts as answered even when it fails validation; only isAnswerValid and
		// the error text record the failure.
		if(!TextUtils.isEmpty(question.answer)){
			if (question.isDataValidationRequired && !validateAnswer(question.answer, question.dataValidationId)) {
				setErrorText();
				question.isAnswerValid = false;
			} else {
				question.isAnswerValid = true;
			}
			question.isAnswered = true;

		}
		setQuestionString(mainHolder);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Leaving the field commits the text. A valid or unvalidated answer is stored with
		// isAnswerValid true. An invalid one is stored with isAnswerValid false and the error
		// shown, and isAnswered keeps its old value. An empty one clears isAnswered. Every branch
		// saves the work order.
		if(!hasFocus){
			String answer = answerTxt.getText().toString();
			if(answer!=null&&answer.length()>0){
				if(question.isDataValidationRequired){
					if(validateAnswer(answer, question.dataValidationId)){
						question.isAnswered = true;
						addAnswerToQuestion(answer);
					}else{
						setErrorText();
						question.isAnswerValid = false;
						question.answer = answer;
						saveWorkOrder();
					}
				}else{
					question.isAnswered = true;
					addAnswerToQuestion(answer);
				}
			}else if(answer==null||answer.length()==0){
				question.isAnswered = false;
				addAnswerToQuestion(answer);
			}
		}else{
			// Gaining focus only flags a present, failing answer as invalid; nothing is stored or
			// saved here.
			String answer = answerTxt.getText().toString();
			if(question.isDataValidationRequired && !TextUtils.isEmpty(answer)){
				if(!validateAnswer(answer, question.dataValidationId)){
					question.isAnswerValid = false;
				}
			}
		}

	}

	// validationId: 1 = number, 2 = text, 3 = regular expression
	private boolean validateAnswer(String answer, int validationId) {
		TextValidationsUtil textUtil = new TextValidationsUtil();
		switch(validationId){
			case 1:
				return textUtil.isValidNumber(answer, question.numberValidationId, question.validationNumber, question.validationNumberTo);
			case 2:
				return textUtil.isValidText(answer, question.textValidationId, question.validationText);
			case 3:
				return textUtil.isValidRegularExpression(answer, question.regularExpressionValidationId, question.validationPattern);
		}
		// Any other validationId fails, so a question that requires validation with such an id
		// never validates.
		return false;
	}

	/**
	 * Shared by the valid and empty branches of onFocusChange, which is why an empty answer is
	 * also marked valid.
	 */
	private void addAnswerToQuestion(String answer){
		question.answer = answer;
		question.isAnswerValid = true;
		saveWorkOrder();
	}

	private TextWatcher answerWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (textContainer != null) {
				textContainer.setError(null);
		   	}
		}
	};

	private void setErrorText() {
		String errorText = null;
		// Without custom text, the message joins data_provided, the question description and
		// not_valid with single spaces.
		if (question.customErrorText != null) {
			errorText = question.customErrorText;
		} else {
			errorText = String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided),
					question.description, mContext.getResources().getString(R.string.not_valid));
		}
		textContainer.setError(errorText);
	}
}
