/*
 * Shows a free-text answer for a Question and writes edits back into that same Question object.
 * init inflates the layout, fills the EditText from question.answer and sets isAnswered and
 * isAnswerValid for a stored answer. It attaches listeners only when isEditable is true. Edits
 * reach saveTextAnswer through answerWatcher or onFocusChange; saveTextAnswer validates the text
 * and stores it through addAnswerToQuestion. Follow-up questions save on every text change, while
 * other questions save when focus leaves after an edit. currentAnswer keeps the last stored text
 * so that clearSign runs only when the answer really changes.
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

public class ParagraphQuestionView extends BaseQuestionView implements
		View.OnFocusChangeListener {
	/**
	 * Root of the inflated layout; setupMediaActions and setQuestionString look up their views
	 * inside it.
	 */
	private LinearLayout textView;
	private TextInputLayout textContainer;
	private EditText answerTxt;
	/**
	 * Set to true by answerWatcher on any edit. For questions that are not follow-ups, it decides
	 * whether losing focus saves the answer.
	 */
	private boolean isTextEdited = false;
	/**
	 * Last answer known to this view. addAnswerToQuestion compares new answers against it,
	 * ignoring case.
	 */
	private String currentAnswer;

	public ParagraphQuestionView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The framework constructors pass a null question, which leaves the view empty, so only
		// the Question constructor yields a usable view.
		init(context, null);
	}

	public ParagraphQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}

	public ParagraphQuestionView(Context context) {
		super(context);
		init(context, null);
	}

	public ParagraphQuestionView(Context context, Question question,
			boolean editable) {
		super(context);
		// Must be assigned before init, because init reads isEditable to choose between attaching
		// listeners and disabling the field.
		this.isEditable = editable;
		init(context, question);
	}

	public void init(Context context, Question question) {
		this.question = question;
		this.mContext = context;
		// Returning here leaves every view field null. Methods that use textContainer or answerTxt
		// then depend on a view built with a question.
		if (question == null) return;
		// Se inflo el elemento de la pregunta de texto
		this.textView = (LinearLayout) inflate(context,
				R.layout.question_paragraph, this);

		// Seteamos los datos de la pregunta
		answerTxt = (EditText) textView
				.findViewById(R.id.inspection_txt_answer);
		answerTxt.setText(question.answer);
		currentAnswer = question.answer;
		textContainer = (TextInputLayout) textView
				.findViewById(R.id.text_container);
		textContainer.setErrorEnabled(true);
		textContainer.setError(null);

		// Only a non-empty stored answer updates the flags; an empty one leaves isAnswered and
		// isAnswerValid as they were loaded. When validation is required and fails, the error text
		// is shown right away.
		if (!TextUtils.isEmpty(question.answer)) {
			if (question.isDataValidationRequired) {
				if (!validateAnswer(question.answer, question.dataValidationId)) {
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

		// A view that is not editable gets no watcher or focus listener, so it never writes to the
		// question.
		if (isEditable) {
			answerTxt.setOnFocusChangeListener(this);
			answerTxt.addTextChangedListener(answerWatcher);
		} else {
			answerTxt.setEnabled(false);
		}

		// Must run after inflation, because it looks up the media buttons inside textView.
		setupMediaActions();
		// Se colocó el texto de la pregunta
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
		addContent = (ImageButton) textView
				.findViewById(R.id.inspection_add_content);

		image.setOnClickListener(this);
		voice.setOnClickListener(this);
		video.setOnClickListener(this);
		comments.setOnClickListener(this);
		addContent.setOnClickListener(this);

		if (question.isFailedQuestion) {
			setFailedBg();
		}

		refreshMediaActions();
	}

	/**
	 * As a field initializer, this is assigned after super() returns and before init runs, so init
	 * can register it.
	 */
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
			// Follow-up questions save on each change. Other questions only clear the error here
			// and wait for focus loss to save.
			if (question.isFollowUpQuestion) {
				saveTextAnswer();
			} else {
				if (textContainer != null) {
					textContainer.setError(null);
				}
			}

			isTextEdited = true;
		}
	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			if (!question.isFollowUpQuestion && isTextEdited) {
				saveTextAnswer();
			}

		} else {
			// On gaining focus, non-empty text is validated again. This can only set isAnswerValid
			// to false; it never sets it to true and never shows error text.
			String answer = answerTxt.getText().toString();
			if (question.isDataValidationRequired
					&& !TextUtils.isEmpty(answer)) {
				if (!validateAnswer(answer, question.dataValidationId)) {
					question.isAnswerValid = false;
				}
			}
		}
	}

	private void saveTextAnswer() {
		String answer = answerTxt.getText().toString();

		// For non-empty text, validity is computed every time, but it only affects the result when
		// isDataValidationRequired is true.
		if (answer != null && answer.length() > 0) {
			boolean isValid = validateAnswer(answer, question.dataValidationId);

			// Required and valid text, or text that needs no validation, is stored as answered and
			// valid with the error cleared. Required but invalid text shows the error and is
			// stored as unanswered and invalid.
			if (question.isDataValidationRequired && isValid) {
				addAnswerToQuestion(answer, true, true);
				if (textContainer != null) {
					textContainer.setError(null);
				}
			} else if (!question.isDataValidationRequired) {
				addAnswerToQuestion(answer, true, true);
				if (textContainer != null) {
					textContainer.setError(null);
				}
			} else if (!isValid) {
				setErrorText();
				addAnswerToQuestion(answer, false, false);
			}
		} else if (answer == null || answer.length() == 0) {
			// Empty text is still stored, marked unanswered but valid, and any error is cleared.
			addAnswerToQuestion(answer, false, true);
			if (textContainer != null) {
				textContainer.setError(null);
			}
		}

	}

	private boolean validateAnswer(String answer, int validationType) {
		boolean res = false;

		// Type 2 goes to isValidText and type 3 goes to isValidRegularExpression. Any other type
		// returns false, so a required check of another type always fails.
		switch (validationType) {
		case 2:
			res = isValidText(answer, question.paragraphTextValidationId);
			break;
		case 3:
			res = isValidRegularExpression(answer,
					question.regularExpressionValidationId);
			break;
		default:
			break;
		}

		return res;
	}

	private boolean isValidRegularExpression(String answer, int pattern) {
		boolean res = false;
		// Compares against question.validationPattern using literal, case-sensitive contains or
		// equals, in plain or negated form. Any other pattern value returns false.
		switch (pattern) {
		case 1:
			res = answer.contains(question.validationPattern);
			break;
		case 2:
			res = !answer.contains(question.validationPattern);
			break;
		case 3:
			res = answer.equals(question.validationPattern);
			break;
		case 4:
			res = !answer.equals(question.validationPattern);
			break;
		default:
			break;
		}
		return res;
	}

	private boolean isValidText(String answer, int validationType) {
		boolean res = false;

		// The length bounds include their limit. With paragraphValidationNumber 5, "abcde" passes
		// both cases, while "abcdef" passes only case 2.
		switch (validationType) {
		case 1:
			res = (answer.length() <= question.paragraphValidationNumber ? true
					: false);
			break;
		case 2:
			res = (answer.length() >= question.paragraphValidationNumber ? true
					: false);
			break;
		default:
			break;
		}

		return res;
	}

	private void addAnswerToQuestion(String answer, boolean isAnswered,
			boolean isValid) {
		// The three flags are written and saved before the change check, so an unchanged answer is
		// still saved.
		question.isAnswered = isAnswered;
		question.answer = answer;
		question.isAnswerValid = isValid;
		saveInspection();
		// If currentAnswer is null (no answer when the view was built), any non-empty answer
		// counts as a change.
		if (currentAnswer == null ? !TextUtils.isEmpty(answer) : !currentAnswer.equalsIgnoreCase(answer)) {
			clearSign();
			currentAnswer = answer;
		}
	}

	@Override
	protected void setFailedBg() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			answerTxt
					.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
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

	private void setErrorText() {
		String error;
		// customErrorText takes priority. Otherwise the message is the two string resources placed
		// around the question description, joined by single spaces.
		error = question.customErrorText != null ? question.customErrorText
				: String.format(
						"%s %s %s",
						mContext.getResources().getString(R.string.data_provided),
						question.description,
						mContext.getResources().getString(R.string.not_valid));

		textContainer.setError(error);
	}
}
