/*
 * Shows a numeric answer as a RatingBar whose star count and maximum both come from
 * question.scaleToValue. The stored answer is a decimal string in the first entry of
 * question.accountPossibleAnswers. setScaleProgress reads it during init. When the user changes
 * the rating, onRatingChanged writes it back through addAnswerToQuestion and saves.
 */
package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;

public class RatingQuestionView extends BaseQuestionView implements
		RatingBar.OnRatingBarChangeListener {
	private LinearLayout ratingView;
	private RatingBar rating;
	/**
	 * A list reused on every user change: it is cleared, filled with a single entry and set as
	 * question.accountPossibleAnswers.
	 */
	private ArrayList<PossibleAnswer> answers = new ArrayList<>();

	public RatingQuestionView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, null);
	}

	public RatingQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}

	public RatingQuestionView(Context context) {
		super(context);
		init(context, null);
	}

	public RatingQuestionView(Context context, Question question, boolean editable) {
		super(context);
		this.isEditable = editable;
		init(context, question);
	}

	@Override
	protected void setFailedBg() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// No field holds this layout, so it is looked up on each call. It only exists after
			// init has inflated with a question.
			findViewById(R.id.rating_answer_layout)
					.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
		} else {
			findViewById(R.id.rating_answer_layout)
					.setBackgroundResource(R.drawable.failed_answer_bg);
		}
	}

	@Override
	protected void resetQuestionBg() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Resetting removes the background entirely instead of putting back a default
			// drawable.
			findViewById(R.id.rating_answer_layout)
					.setBackground(null);
		} else {
			findViewById(R.id.rating_answer_layout)
					.setBackgroundResource(0);
		}
	}

	public void init(Context context, Question question) {
		this.question = question;
		this.mContext = context;
		if (question == null) return;
		// Inflamos le vista de la clase
		ratingView = (LinearLayout) inflate(this.mContext,
				R.layout.question_rating, this);
		rating = (RatingBar) ratingView.findViewById(R.id.rating_answer);
		// Se despliega el texto de la pregunta
		setQuestionString(ratingView);

		// scaleToValue 5 gives five stars and a maximum of 5.
		rating.setMax(question.scaleToValue);
		rating.setNumStars(question.scaleToValue);

		if (isEditable) {
			// The listener is attached before setScaleProgress. Its setRating call still reaches
			// onRatingChanged, but with fromUser false, so nothing is saved.
			rating.setOnRatingBarChangeListener(this);
		} else {
			rating.setEnabled(false);
		}
		// Se inicializa la escala con la respuesta de la pregunta
		setScaleProgress();
		// Se incorporan las acciones para las respuestas
		// de la pregunta
		setupMediaActions();

	}

	private void setupMediaActions() {
		image = (ImageButton) ratingView
				.findViewById(R.id.inspection_picture_action);
		voice = (ImageButton) ratingView
				.findViewById(R.id.inspection_voice_action);
		video = (ImageButton) ratingView
				.findViewById(R.id.inspection_video_action);
		comments = (ImageButton) ratingView
				.findViewById(R.id.inspection_comments_action);
		addContent = (ImageButton) ratingView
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

	private void setScaleProgress() {
		int scaleProgress = 0;
		List<PossibleAnswer> possibleAnswers = question.accountPossibleAnswers;

		if (possibleAnswers != null && possibleAnswers.size() > 0) {
			String answer = possibleAnswers.get(0).answer;

			if (answer != null && answer.length() > 0) {
				// "3" gives three stars. Text that is not an integer makes parseInt throw
				// NumberFormatException.
				scaleProgress = Integer.parseInt(answer);
				question.isAnswered = true;
			}
		}

		rating.setRating(scaleProgress);
	}

	private void addAnswerToQuestion(int progress) {
		PossibleAnswer possibleAnswer = null;

		if (question.accountPossibleAnswers != null
				&& question.accountPossibleAnswers.size() > 0) {
			// The first existing entry is reused so its other fields are kept. A new
			// PossibleAnswer is used only when the list is null or empty.
			possibleAnswer = question.accountPossibleAnswers.get(0);
		} else {
			possibleAnswer = new PossibleAnswer();
		}

		// Locale.ENGLISH keeps ASCII digits, so setScaleProgress can parse the value back; a
		// rating of 4 becomes "4".
		possibleAnswer.answer = String.format(Locale.ENGLISH, "%d", progress);
		answers.clear();
		answers.add(possibleAnswer);
		possibleAnswer.value = true;
		question.isAnswered = true;
		// The question's list is replaced with a single entry, so any other entries are dropped.
		question.accountPossibleAnswers = answers;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		if (fromUser) {
			// The cast drops the fraction, so a rating of 3.5 is stored as 3.
			addAnswerToQuestion((int) rating);
			saveInspection();
			clearSign();
		}
	}

}
