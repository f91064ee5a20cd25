/*
 * Shows a single date answer, optionally with year and time, and lets the user replace it through
 * a date picker followed by an optional time picker. The stored form is one PossibleAnswer whose
 * answer text is "MM/dd/yyyy HH:mm"; updateDateText parses it back into the day, month, year, hour
 * and minute fields. Picking a date either saves at once or, when the question includes time,
 * opens the time picker, and onTimeSet then saves. Both paths go through saveAndUpdateAnswer,
 * which stores the answer, saves the work order and refreshes the text. The picked values travel
 * between the callbacks in mYear, mMonth, mDay, mHours and mMinutes.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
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

public class WoDateQuestionView extends WoBaseQuestionView implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private LinearLayout dateQuestionView;
    private LinearLayout dateContainer, timeContainer;
    TextView dayText, monthText, yearText, yearTextSeperator, question_heading;
    TextView hoursText, minutesText;
    private ImageView updateDate;
    /**
     * Filled in by the picker callbacks. mMonth is zero-based as in Calendar, so March is 2.
     */
    int mYear, mMonth, mDay, mHours, mMinutes;
    /**
     * Lets onDateSet act only once per opened date picker. It is reset to 0 each time the picker
     * is shown.
     */
    int dialogCount = 0;
    /**
     * After the first save this list becomes question.possibleAnswers, so the question and the
     * view share it.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<PossibleAnswer>();

    public WoDateQuestionView(Context context) {
        super(context);
        // Passes null, which leaves the view empty, so only the question constructor builds it.
        init(null);
    }

    public WoDateQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public WoDateQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    public WoDateQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(null);
    }

    public WoDateQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init(question);
    }

    /**
     * The parameter hides the question field. The other methods read the field, which the question
     * constructor has already set to the same object.
     */
    public void init(TemplateQuestion question) {
        if (question == null) return;
        dateQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_date, this);
        dateContainer = dateQuestionView.findViewById(R.id.dateContainer);
        dayText = dateContainer.findViewById(R.id.day_text);
        monthText = dateContainer.findViewById(R.id.month_text);
        yearText = dateContainer.findViewById(R.id.year_text);
        yearTextSeperator = dateContainer.findViewById(R.id.year_text_seperator);
        updateDate = dateContainer.findViewById(R.id.update_date);
        timeContainer = (LinearLayout) dateContainer.findViewById(R.id.datetimeContainer);
        hoursText = timeContainer.findViewById(R.id.hours_text);
        minutesText = timeContainer.findViewById(R.id.minutes_text);

        // These today values are overwritten each time the picker opens, so they only matter until
        // then.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        setQuestionString(dateQuestionView);

        if (question.isIncludeYear) {
            yearTextSeperator.setVisibility(VISIBLE);
            yearText.setVisibility(VISIBLE);
        }

        if (question.isIncludeTime) {
            timeContainer.setVisibility(VISIBLE);
        }

        updateDateText();

        if (question.isEditable) {
            updateDate.setOnClickListener(this);
        } else {
            updateDate.setClickable(false);
            updateDate.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.update_date) {
            showDatePickerDialog();
        }

    }

    /**
     * The picker always opens on today's date, not on the stored answer.
     */
    private void showDatePickerDialog() {

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datepickerDialog = new DatePickerDialog(mContext, this, mYear, mMonth, mDay);
        dialogCount = 0;
        datepickerDialog.show();
    }

    private void showTimePickerDialog() {
        final Calendar c = Calendar.getInstance();
        mHours = c.get(Calendar.HOUR_OF_DAY);
        mMinutes = c.get(Calendar.MINUTE);
        // Create a new instance of TimePickerDialog and show it
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, this, mHours, mMinutes, true);
        timePickerDialog.show();
    }


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Any further call for the same dialog is ignored until showDatePickerDialog resets the
        // counter.
        if(dialogCount == 0) {
            mDay = dayOfMonth;
            mMonth = monthOfYear;
            mYear = year;

            if (question.isIncludeTime) {
                showTimePickerDialog();
            } else {
                saveAndUpdateAnswer();
            }
            dialogCount++;
        }

    }

    private void saveAndUpdateAnswer() {
        addAnswerToQuestion();
        saveWorkOrder();
        updateDateText();
    }

    /**
     * Only the first answer is shown. If parsing fails, d keeps the current time, so today's date
     * is displayed instead.
     */
    private void updateDateText() {
        if (question.possibleAnswers.size() > 0) {
            PossibleAnswer selectedAnswer = question.possibleAnswers.get(0);
            if (selectedAnswer != null && !TextUtils.isEmpty(selectedAnswer.answer)) {

                SimpleDateFormat dateFormat;
                // The parse pattern must match what addAnswerToQuestion stored. Parsing
                // "MM/dd/yyyy HH:mm" text with "MM/dd/yyyy" reads just the leading date, since
                // SimpleDateFormat ignores trailing text.
                if (question.isIncludeTime) {
                    dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
                } else if (question.isIncludeYear) {
                    dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                } else {
                    dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                }
                Date d = new Date();
                try {
                    d = dateFormat.parse(selectedAnswer.answer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);

                dayText.setText(Utils.twoDigitString(calendar.get(Calendar.DAY_OF_MONTH)));
                // Calendar months are zero-based, so a month index of 6 is passed on as 7.
                monthText.setText(Utils.twoDigitString(calendar.get(Calendar.MONTH) + 1));
                if (question.isIncludeYear) {
                    yearText.setText(String.format(Locale.ENGLISH, "%d", calendar.get(Calendar.YEAR)));
                }

                if (question.isIncludeTime) {
                    hoursText.setText(Utils.twoDigitString(calendar.get(Calendar.HOUR_OF_DAY)));
                    minutesText.setText(Utils.twoDigitString(calendar.get(Calendar.MINUTE)));
                }
            }
        }
    }

    /**
     * The first existing answer object is reused so its other fields survive. It is read before
     * answers.clear(), which matters because after the first save question.possibleAnswers is this
     * same list.
     */
    private void addAnswerToQuestion() {
        PossibleAnswer selectedAnswer = null;
        if (question.possibleAnswers != null && question.possibleAnswers
                .size() > 0) {
            selectedAnswer = question.possibleAnswers.get(0);
        }

        Calendar calendar = Calendar.getInstance();
        // Resetting to 0 clears the seconds and milliseconds that getInstance took from the
        // current time. The set calls below, which stop at minutes, do not touch them.
        calendar.setTimeInMillis(0);
        if (question.isIncludeTime)
            calendar.set(mYear, mMonth, mDay, mHours, mMinutes);
        else
            calendar.set(mYear, mMonth, mDay);

        Date d = calendar.getTime();
        // One pattern is used whatever the question includes, so stored answers always have the
        // same shape.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);

        if (selectedAnswer == null) selectedAnswer = new PossibleAnswer();
        selectedAnswer.answer = format.format(d);
        selectedAnswer.value = true;
        answers.clear();
        answers.add(selectedAnswer);
        question.isAnswered = true;
        question.possibleAnswers = answers;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The date part comes from the earlier onDateSet call, which has already filled mYear,
        // mMonth and mDay.
        mHours = hourOfDay;
        mMinutes = minute;
        saveAndUpdateAnswer();
    }
}
