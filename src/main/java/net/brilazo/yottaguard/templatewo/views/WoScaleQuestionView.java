/*
 * Shows a scale question as a SeekBar whose positions, from 0 to scaleToValue minus
 * scaleFromValue, stand for the values scaleFromValue to scaleToValue, with a text line showing
 * the current value. The value is stored as the answer string of the question's first
 * PossibleAnswer. init converts the stored value to a bar position, and each later position change
 * converts back, updates the label and saves. Offsetting by scaleFromValue in both directions
 * keeps stored values on the question's own scale.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

/*
This is a custom view that's used in displaying Scale boxes that are represented as questions.
 */

public class WoScaleQuestionView extends WoBaseQuestionView implements SeekBar.OnSeekBarChangeListener {

    private LinearLayout scaleQuestionView;
    private SeekBar rating;
    private LayoutInflater inflater;
    private TextView ratingText;

    /**
     * A single-element list that replaces question.possibleAnswers after each change.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public WoScaleQuestionView(Context context) {
        super(context);
        init();
    }

    public WoScaleQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoScaleQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoScaleQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WoScaleQuestionView(Context context, TemplateQuestion question){
        super(context, question);
        init();
    }

    public void init(){
        if (question == null) return;
        scaleQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_scale, this);
        rating = scaleQuestionView.findViewById(R.id.wo_scale_answer);
        ratingText = scaleQuestionView.findViewById(R.id.rating_text);


        setQuestionString(scaleQuestionView);

        // Runs before the change listener is attached, so restoring the stored value does not
        // save.
        setScaleProgress();

        // Example: a scale from 1 to 10 gives a bar maximum of 9.
        rating.setMax(question.scaleToValue - question.scaleFromValue);

        if(question.isEditable) {
            rating.setOnSeekBarChangeListener(this);
        } else {
            rating.setEnabled(false);
        }

    }

    private void setScaleProgress(){
        List<PossibleAnswer> possibleAnswers = question.possibleAnswers;
        int progress = 0;

        if (possibleAnswers != null) {
            if (possibleAnswers.size() > 0) {
                String answer = possibleAnswers.get(0).answer;
                if (answer != null && answer.length() > 0) {
                    // Turns the stored value into a bar position; for example, "7" on a 1 to 10
                    // scale becomes 6. The answer must be a whole-number string; without one, the
                    // bar starts at 0, the lowest value on the scale.
                    progress = Integer.parseInt(answer) - question.scaleFromValue;
                    question.isAnswered = true;
                }
            }
        }


        rating.setProgress(progress);

        setScaling(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setScaling(progress);
        addAnswerToQuestion(progress);
        saveWorkOrder();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setScaling(int progress){
        // Shows the value on the question's own scale; for example, position 6 on a 1 to 10 scale
        // reads "Scale: 7/10".
        ratingText.setText(String.format("Scale: %d/%d", progress + question.scaleFromValue, question.scaleToValue));
    }

    private void addAnswerToQuestion(int answer) {
        PossibleAnswer holder;

        if (question.possibleAnswers != null) {
            if (question.possibleAnswers.size() > 0) {
                // Using the existing object
                holder = question.possibleAnswers.get(0);
            } else {
                holder = new PossibleAnswer();
            }
        } else {
            holder = new PossibleAnswer();
        }

        // Stores the scale value, not the bar position. The first existing answer is taken before
        // answers is cleared, because after the first change question.possibleAnswers is this same
        // list.
        holder.answer = String.format("%d", answer + question.scaleFromValue);
        answers.clear();
        answers.add(holder);
        holder.value = true;
        question.isAnswered = true;

        this.question.possibleAnswers = answers;

    }
}
