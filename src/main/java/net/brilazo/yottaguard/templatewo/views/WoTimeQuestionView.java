/*
 * Shows one time-of-day question as separate hour and minute texts, and lets editable questions
 * pick a new time from a 24-hour TimePickerDialog. The answer lives in the first PossibleAnswer of
 * the question as an hours:minutes string. onTimeSet writes it there, saves the work order and
 * redraws the texts by parsing that same string, so display and stored data come from one source.
 * Read-only questions get a disabled update icon instead.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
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
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.utils.Utils;

public class WoTimeQuestionView extends WoBaseQuestionView implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
	private LinearLayout timeQuestion, timeContainer;
	private ImageView updateTime;
	/**
	 * Reused list that becomes question.possibleAnswers after the first pick, always holding just
	 * the one answer object.
	 */
	private ArrayList<PossibleAnswer> answers = new ArrayList<PossibleAnswer>(); 

	TextView hoursText, minutesText;

	/**
	 * These hold the picker's start values, then the chosen time until addAnswerToQuestion formats
	 * them.
	 */
	int mHours, mMinutes;

	public WoTimeQuestionView(Context context) {
		super(context);
		init();
	}

	public WoTimeQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WoTimeQuestionView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public WoTimeQuestionView(Context context, TemplateQuestion question) {
		super(context, question);
		init();
	}

	public void init(){
		if (question == null) return;
		timeQuestion = (LinearLayout)inflate(mContext, R.layout.wo_question_time, this);
		timeContainer = (LinearLayout)timeQuestion.findViewById(R.id.timeContainer);
		hoursText = (TextView)timeContainer.findViewById(R.id.hours_text);
		minutesText = (TextView)timeContainer.findViewById(R.id.minutes_text); 
		updateTime = (ImageView)timeContainer.findViewById(R.id.update_time);
		if(question.isEditable){
			updateTime.setOnClickListener(this);

		}else{
			updateTime.setEnabled(false);
		}
		setQuestionString(timeQuestion);
		updateTimeText();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.update_time:
				showTimePickerDialog();
				break;
		}
	}
	private void showTimePickerDialog(){
		// The picker opens at the current device time, not at the stored answer.
		final Calendar c = Calendar.getInstance();
		mHours = c.get(Calendar.HOUR_OF_DAY);
		mMinutes = c.get(Calendar.MINUTE);

		// Launch Time Picker Dialog
		TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, this, mHours, mMinutes, true);
		timePickerDialog.show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mHours = hourOfDay;
		mMinutes = minute;
		addAnswerToQuestion();
		// The answer is stored before saving and redrawing, because updateTimeText reads it back
		// from possibleAnswers rather than from mHours and mMinutes.
		saveWorkOrder();
		updateTimeText();
	}

	private void updateTimeText(){
		// Nothing is drawn when the first answer is missing or its text is empty, so the layout's
		// own texts stay.
		if(question.possibleAnswers.size()>0){
			PossibleAnswer answerObject = question.possibleAnswers.get(0);
			if(answerObject!=null&&!TextUtils.isEmpty(answerObject.answer)){
				String dateformat = "HH:mm";
				SimpleDateFormat sdf = new SimpleDateFormat(dateformat, Locale.ENGLISH);
				Date dateResult = new Date();
				try {
					// If parsing fails, the exception is only printed and dateResult keeps the
					// current time, so the texts then show the present time.
					dateResult = sdf.parse(answerObject.answer);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dateResult);
				hoursText.setText(Utils.twoDigitString(calendar.get(Calendar.HOUR_OF_DAY)));
				minutesText.setText(Utils.twoDigitString(calendar.get(Calendar.MINUTE)));
			}
		}
	}
	
	private void addAnswerToQuestion() {
		PossibleAnswer answerObject = null;
		// A missing or empty list gets a fresh PossibleAnswer, so after this call the question
		// holds exactly one answer, marked with value true.
		if(question.possibleAnswers != null && question.possibleAnswers.size()>0){
			answerObject = question.possibleAnswers.get(0);
		}else{
			answerObject = new PossibleAnswer();
		}
		// question.possibleAnswers may be this same list, so read it before clearing
		answers.clear();
		answerObject.answer = String.format("%s:%s", Utils.twoDigitString(mHours), Utils.twoDigitString(mMinutes));
		answers.add(answerObject);
		answerObject.value = true;
		question.isAnswered = true;
		question.possibleAnswers = answers;
	}
}
