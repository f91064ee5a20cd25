package net.brilazo.yottaguard.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;

/**
 * Multiple Answers Question View, showing the possible answers in a drop down.
 */
public class SpinnerQuestionView extends BaseQuestionView implements AdapterView.OnItemSelectedListener {

    /**
     * Root of the inflated question_dropdown layout; the spinner, its holder and the media buttons
     * are all looked up inside it.
     */
    private LinearLayout        spinnerQuestionView;

    // Answer view used to lay out the spinner options along with the other properties common to all
    // the questions.
    private Spinner             spinner;
    private LinearLayout        spinnerHolder;
    /**
     * Spinner fires onItemSelected once for the initial selection after the listener is attached.
     * This flag skips that first call, so no answer is stored or saved for it.
     */
    private boolean             isSpinnerLoaded = false;

    public SpinnerQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public SpinnerQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;

        if (question == null) return;
        spinnerQuestionView = (LinearLayout)inflate(context, R.layout.question_dropdown, this);
        spinner = (Spinner)spinnerQuestionView.findViewById(R.id.inspection_dropdown_options);
        spinnerHolder = (LinearLayout)spinnerQuestionView.findViewById(R.id.spinner_holder);
        setQuestionString(spinnerQuestionView);
        setSpinnerPossibleAnswers();
        setupMediaActions();
    }

    /**
     * The adapter is backed directly by question.accountPossibleAnswers, so position in the
     * spinner equals index in that list. The list is used directly, so a null list fails here.
     */
    private void setSpinnerPossibleAnswers() {

        // Retrieve the possible answers and build an adapter containing those values. A blank
        // first entry stands for "nothing chosen", so the first real answer can be picked too.
        List<PossibleAnswer> entries = new ArrayList<>(question.accountPossibleAnswers);
        entries.add(0, new PossibleAnswer());
        ArrayAdapter<PossibleAnswer> adapter = new ArrayAdapter<>(
                mContext,
                android.R.layout.simple_list_item_1,
                entries
        );

        // Set the spinner adapter and set the selected position according to the value
        spinner.setAdapter(adapter);
        // When no answer has value true, the returned answer is null, getPosition returns -1, and
        // setSelection(-1) leaves the blank first entry.
        spinner.setSelection(adapter.getPosition(findPossibleAnswerPosition(question.accountPossibleAnswers)));

        // Disable and enable the spinner according to the question is editable or not
        if (isEditable) {
            spinner.setOnItemSelectedListener(this);
        } else {
            spinner.setEnabled(false);
        }
    }

    /**
     * Returns the last answer marked true, not the first, if several are marked. Any match sets
     * isAnswered as a side effect.
     */
    private PossibleAnswer findPossibleAnswerPosition(List<PossibleAnswer> possibleAnswers) {
         PossibleAnswer possibleAnswer = null;
         for (int i = 0; i < possibleAnswers.size(); i++) {
             if (possibleAnswers.get(i).value) {
                 possibleAnswer = possibleAnswers.get(i);
                 question.isAnswered = true;
             }
         }
        return possibleAnswer;
    }

    private void setupMediaActions() {

        image = (ImageButton)spinnerQuestionView.findViewById(R.id.inspection_picture_action);                // Add picture
        voice = (ImageButton)spinnerQuestionView.findViewById(R.id.inspection_voice_action);                  // Add voice
        video = (ImageButton)spinnerQuestionView.findViewById(R.id.inspection_video_action);                  // Add video
        comments = (ImageButton)spinnerQuestionView.findViewById(R.id.inspection_comments_action);            // Add comments
        addContent = (ImageButton)spinnerQuestionView.findViewById(R.id.inspection_add_content);              // Hide or Show the add content icons along with the linear layout

        // Listen for click events on the image, voice, video, comments and plus views
        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        // Set the failed question icons and any already existing text or voice records.
        if (question.isFailedQuestion) setFailedBg();
        refreshMediaActions();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // This also runs for the automatic initial selection, which is not a user choice, so it
        // is skipped.
        if (!isSpinnerLoaded) {
            isSpinnerLoaded = true;
            return;
        }
        PossibleAnswer answer = (PossibleAnswer) parent.getItemAtPosition(position);
        int selectAnswerId = answer.accountPossibleAnswerId;
        question.answer = answer.description;

        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            // Matching is by accountPossibleAnswerId, so answers that share an id are selected
            // together.
            boolean value = position > 0 && (selectAnswerId == possibleAnswer.accountPossibleAnswerId);
            possibleAnswer.value = value;
            question.isAnswered = position > 0;
        }

        // Saving the inspection so the data persist.
        saveInspection();

        if (isSpinnerLoaded) {
            // Clearing the sign icon
            clearSign();
        } else {
            isSpinnerLoaded = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinnerHolder.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            spinnerHolder.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unlike the other question views, resetting restores the edit text background instead
            // of clearing it, because the holder needs that frame in its normal state.
            spinnerHolder.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            spinnerHolder.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }
}
