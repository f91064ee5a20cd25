package net.brilazo.yottaguard.inspection.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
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

public class TimeQuestionView extends BaseQuestionView implements View.OnClickListener,
		TimePickerDialog.OnTimeSetListener {

	private ArrayList<PossibleAnswer> answers = new ArrayList<>(); //list to store the answer
	
	int mHours, mMinutes;//to save Hours and Minutes
	
	TextView hoursText, minutesText, question_heading;
	
	private ImageView updateTime;
	private LinearLayout container;
	private LinearLayout timeContainer;

    public TimeQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public TimeQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public TimeQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public TimeQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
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
        container = (LinearLayout)inflate(context, R.layout.question_time, this);

        timeContainer = (LinearLayout)container.findViewById(R.id.timeContainer);
        hoursText = (TextView) timeContainer.findViewById(R.id.hours_text);
        minutesText = (TextView) timeContainer.findViewById(R.id.minutes_text);

        updateTime = (ImageView) timeContainer.findViewById(R.id.update_time);
        if(isEditable)
            updateTime.setOnClickListener(this);
        else
            updateTime.setEnabled(isEditable);

        setQuestionString(container);
        setupMediaActions();
        updateTimeText();
    }

    /**
     * Shows the time of the saved answer in the time text fields.
     */
    private void updateTimeText() {
        // Only the first possible answer holds the time. A text that does not parse as HH:mm is
        // caught, so the current time is shown instead.
        if (question.accountPossibleAnswers.size() > 0) {
            PossibleAnswer ans = question.accountPossibleAnswers.get(0);
            if (ans != null && !TextUtils.isEmpty(ans.answer)) {

                // A fixed English locale keeps the "HH:mm" format independent of the device
                // language, matching the format addAnswerToQuestion writes.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                Date date = new Date();
                try {
                    date = sdf.parse(ans.answer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Calendar c = Calendar.getInstance();
                c.setTime(date);
                hoursText.setText(Utils.twoDigitString(c.get(Calendar.HOUR_OF_DAY)));
                minutesText.setText(Utils.twoDigitString(c.get(Calendar.MINUTE)));

                // Set only when a non-empty stored time is found.
                question.isAnswered = true;
            }
        }
    }

    /**
     * Adds View actions for image, video, voice and text. This includes button set
     * handler.
     */
    private void setupMediaActions() {


        image = (ImageButton) container.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) container.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) container.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) container.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) container.findViewById(R.id.inspection_add_content);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        if (question.isFailedQuestion) setFailedBg();

        refreshMediaActions();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.update_time) {
            showTimePickerDialog();
        }
        super.onClick(v);
    }

    /**
     * Show dialog with current time, using this showing time picker to select time
     */
    private void showTimePickerDialog() {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        mHours = c.get(Calendar.HOUR_OF_DAY);
        mMinutes = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and show it
        new TimePickerDialog(mContext, this, mHours, mMinutes, true).show();
    }

    /**
     * Called when time is set on the dialog
     */
    @Override
    public void onTimeSet(TimePicker view, int hoursOfDay, int minute) {
        mHours = hoursOfDay;
        mMinutes = minute;
        // The answer is written before saving, so saveInspection stores the new time.
        // updateTimeText then reads the time back from the stored answer.
        addAnswerToQuestion();
        saveInspection();
        clearSign();
        updateTimeText();
    }
    
    
    /*
     * Stores the selected time as the answer of the question
     */
    private void addAnswerToQuestion() {
        // The saved entry is reused when present, so its other fields are kept. The question's
        // list is replaced by this single-entry list, and any further entries are dropped. The
        // entry is read before the clear, as the question may already hold this same list.
        PossibleAnswer ans;
        if(question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0)
            ans = question.accountPossibleAnswers.get(0);
        else
            ans = new PossibleAnswer();
        answers.clear();

        // Both parts are padded to two digits, e.g. 7 and 5 become "07:05", which the parse in
        // updateTimeText reads back.
        ans.answer =  String.format(Locale.ENGLISH, "%s:%s",
                Utils.twoDigitString(mHours),
                Utils.twoDigitString(mMinutes));
        answers.add(ans);
        ans.value = true;

        question.isAnswered = true;
        question.accountPossibleAnswers = answers;
    }

    @Override
    protected void setFailedBg() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            timeContainer.setBackground(
                    mContext.getDrawable(R.drawable.failed_answer_bg));
        else
            timeContainer.setBackgroundResource(R.drawable.failed_answer_bg);
    }

    @Override
    protected void resetQuestionBg() {
        // The time container has no default drawable, so resetting clears the background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            timeContainer.setBackground(null);
        else
            timeContainer.setBackgroundResource(0);
    }

}
