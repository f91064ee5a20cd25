/*
 * Shows a date question, optionally with year and time, and lets an editable user pick a new value
 * that is stored as the question's first possible answer. init inflates the layout, wires the
 * picker button and media buttons, and then shows any stored answer through updateDateText. A pick
 * runs onClick, showDatePickerDialog, onDateSet, then (when time is included) showTimePickerDialog
 * and onTimeSet, and ends in saveAndUpdateAnswer. The picked parts wait in the mYear..mMinutes
 * fields between these callbacks.
 */
package net.brilazo.yottaguard.inspection.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.utils.Utils;

public class DateQuestionView extends BaseQuestionView implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * mMonth is zero-based, as Calendar and DatePickerDialog use it, and mHours is on the 24-hour
	 * clock.
	 */
	int mYear, mMonth, mDay, mHours, mMinutes;
	TextView dayText, monthText, yearText, hoursText, minutesText,
			yearTextSeperator, question_heading;

	private ArrayList<PossibleAnswer> answers = new ArrayList<>();
	private LinearLayout container;
	private LinearLayout dateContainer;
	private LinearLayout timeContainer;
	private ImageView updateDate;
	// Makes sure a single date dialog only handles its first onDateSet callback
	int dialogCount = 0;

	/**
	 * The three layout constructors pass a null question, so init returns before inflating
	 * anything; only the four-argument constructor builds the UI.
	 */
	public DateQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, null);
	}

	public DateQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}

	public DateQuestionView(Context context) {
		super(context);
		init(context, null);
	}

	public DateQuestionView(Context context, Question question, boolean isEditable) {
		super(context);
		// Set before init because init reads it to decide whether the picker button gets a click
		// listener.
		this.isEditable = isEditable;
		init(context, question);
	}

	public void init(Context context, Question question) {
		this.question = question;
		this.mContext = context;

		// Without a question the view stays empty and no child views are looked up.
		if (question == null) return;
		container = (LinearLayout) inflate(context, R.layout.question_date,
				this);
		dateContainer = (LinearLayout) container.findViewById(R.id.dateContainer);

		dayText = (TextView) dateContainer.findViewById(R.id.day_text);
		monthText = (TextView) dateContainer.findViewById(R.id.month_text);
		yearText = (TextView) dateContainer.findViewById(R.id.year_text);
		yearTextSeperator = (TextView) dateContainer.findViewById(R.id.year_text_seperator);
		updateDate = (ImageView) dateContainer.findViewById(R.id.update_date);


		timeContainer = (LinearLayout) dateContainer.findViewById(R.id.datetimeContainer);
		hoursText = (TextView) timeContainer.findViewById(R.id.hours_text);
		minutesText = (TextView) timeContainer.findViewById(R.id.minutes_text);
		// In read-only mode the button is disabled and no listener is attached, so no picker can
		// open.
		if (isEditable) updateDate.setOnClickListener(this); else updateDate.setEnabled(isEditable);
		// The year and time fields are only made visible here; nothing in this class hides them
		// again.
		if (question.isIncludeYear) {
			yearTextSeperator.setVisibility(VISIBLE);
			yearText.setVisibility(View.VISIBLE);
		}

		if(question.isIncludeTime) {
			timeContainer.setVisibility(VISIBLE);
		}

		setQuestionString(container);
		setupMediaActions();

		updateDateText();
	}

	/**
	 * Reads the first stored answer back into the text fields, using a pattern chosen by the
	 * question's flags. SimpleDateFormat.parse reads from the start and ignores trailing text, so
	 * a stored "03/07/2024 14:05" parsed with "MM/dd" gives day 07 and month 03.
	 */
	private void updateDateText() {

		if ((question.accountPossibleAnswers.size() > 0) ) {
			PossibleAnswer pA = question.accountPossibleAnswers.get(0);
			if ((pA!=null) && (!TextUtils.isEmpty(pA.answer))) {
				SimpleDateFormat sdf;
				if(question.isIncludeTime) {
					sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm",
							Locale.ENGLISH);
				} else {
					if (question.isIncludeYear) {
						sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
					}
					else {
						sdf = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
					}
				}

				// If parsing fails, this stays the current moment, so the current date is shown
				// and the question is still marked answered.
				Date date = new Date();
				try {
					date = sdf.parse(pA.answer);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Calendar c = Calendar.getInstance();
				c.setTime(date);
				dayText.setText(Utils.twoDigitString(c.get(Calendar.DAY_OF_MONTH)));
				// Calendar months run 0 to 11, hence the +1 for display.
				monthText.setText(Utils.twoDigitString(1 + c.get(Calendar.MONTH)));
				if (question.isIncludeYear) {
					yearText.setText(String.format(Locale.ENGLISH, "%d", c.get(Calendar.YEAR)));
				}

				if(question.isIncludeTime) {
					hoursText.setText(Utils.twoDigitString(c.get(Calendar.HOUR_OF_DAY)));
					minutesText.setText(Utils.twoDigitString(c.get(Calendar.MINUTE)));
				}

				question.isAnswered = true;
			}
		}
	}

	private void setupMediaActions() {
		image = (ImageButton) container
				.findViewById(R.id.inspection_picture_action);
		voice = (ImageButton) container
				.findViewById(R.id.inspection_voice_action);

		video = (ImageButton) container
				.findViewById(R.id.inspection_video_action);

		comments = (ImageButton) container
				.findViewById(R.id.inspection_comments_action);
		addContent = (ImageButton) container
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

	public void onClick(View v) {

		// The picker button opens the date dialog, and every click, including this one, is still
		// passed on to the base handler.
		if(v.getId() == R.id.update_date) {
			showDatePickerDialog();
		}
		super.onClick(v);
	}

	private void showDatePickerDialog() {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		// The picker starts at the current date, not the stored answer. The hours and minutes
		// captured here become the time dialog's defaults.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHours = c.get(Calendar.HOUR_OF_DAY);
		mMinutes = c.get(Calendar.MINUTE);

		// Create a new instance of DatePickerDialog and show it
		DatePickerDialog dlg = new DatePickerDialog(mContext, this, mYear, mMonth, mDay);
		// Reset so that the first onDateSet from this new dialog is accepted.
		dialogCount =0;
		dlg.show();
	}

	private void showTimePickerDialog() {
		// The final true selects the 24-hour view, matching the HH pattern used when saving.
		TimePickerDialog tDlg = new TimePickerDialog(mContext, this, mHours, mMinutes, true);
		tDlg.show();
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {

		// Only the first callback after showDatePickerDialog is handled. Any later one is ignored
		// until the counter is reset.
		if(dialogCount == 0) {
			mDay = day;
			mMonth = month;
			mYear = year;

			// With time included, saving waits for onTimeSet, so a cancelled time dialog stores
			// nothing.
			if (question.isIncludeTime) {
				showTimePickerDialog();
			} else {
				saveAndUpdateAnswer();
			}
			dialogCount++;
		}

	}

	/**
	 * The answer is first written into the question, then persisted, then clearSign runs, and
	 * finally the text fields are refreshed from the answer just stored.
	 */
	private void saveAndUpdateAnswer() {
		addAnswerToQuestion();
		saveInspection();
		clearSign();
		updateDateText();
	}

	private void addAnswerToQuestion() {
		// The same list is reused and handed to the question below, so the question's answer list
		// and this field are one object holding a single answer.
		answers.clear();
		PossibleAnswer possibleAnswer;

		if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0){
			possibleAnswer = question.accountPossibleAnswers.get(0);
		} else {
			possibleAnswer = null;
		}

		Calendar calendar = Calendar.getInstance();
		// Starting from the epoch leaves seconds and milliseconds at zero, which set() with these
		// arguments does not touch.
		calendar.setTimeInMillis(0);
		if (question.isIncludeTime) {
			calendar.set(mYear,mMonth, mDay, mHours, mMinutes);
		} else {
			calendar.set(mYear,mMonth, mDay);
		}

		Date date = calendar.getTime();
		// The full pattern is always written, whatever the flags. For example, 7 March 2024 14:05
		// becomes "03/07/2024 14:05", and updateDateText reads back only the part that its own
		// pattern covers.
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
		// An existing first answer object is updated in place, keeping its other fields. A new one
		// is made only when none exists.
		if (possibleAnswer == null) {
			possibleAnswer = new PossibleAnswer();
		}

		possibleAnswer.answer = df.format(date);
		possibleAnswer.value = true;

		answers.add(possibleAnswer);
		question.isAnswered = true;
		question.accountPossibleAnswers = answers;
	}

	@Override
	public void onTimeSet(TimePicker view, int mHours, int mMinutes) {
		this.mHours = mHours;
		this.mMinutes = mMinutes;

		saveAndUpdateAnswer();
	}

	@Override
	protected void setFailedBg() {
		// Context.getDrawable(int) exists from API 21. Older devices take the resource-id path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dateContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
		} else {
			dateContainer.setBackgroundResource(R.drawable.failed_answer_bg);
		}
	}

	@Override
	protected void resetQuestionBg() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A null drawable or resource id 0 both remove the background.
			dateContainer.setBackground(null);
		} else {
			dateContainer.setBackgroundResource(0);
		}
	}

}
