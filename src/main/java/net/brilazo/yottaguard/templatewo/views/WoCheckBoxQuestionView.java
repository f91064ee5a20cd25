/*
 * Renders a multiple-choice question as one checkbox per PossibleAnswer, each tagged with its
 * answer object. Toggling a box writes its state straight into that object's value, marks the
 * question answered and saves the work order. In read-only mode the boxes are disabled and get no
 * listener.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

public class WoCheckBoxQuestionView extends WoBaseQuestionView implements
        CompoundButton.OnCheckedChangeListener {

    private LinearLayout checkboxQuestionView;
    private LinearLayout possibleAnswersHolder;
    private LayoutInflater inflater;


    public WoCheckBoxQuestionView(Context context) {
        super(context);
        init();
    }

    public WoCheckBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoCheckBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoCheckBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WoCheckBoxQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init() {
        if (question == null) return;
        inflater = LayoutInflater.from(mContext);
        checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_checkbox, this);
        possibleAnswersHolder = (LinearLayout) checkboxQuestionView.findViewById(R.id.wo_checkbox_question_options);
        setQuestionString(checkboxQuestionView);
        setCheckBoxPossibleAnswers();
    }

    private void setCheckBoxPossibleAnswers() {
        for (PossibleAnswer possibleAnswer : question.possibleAnswers) {
            // Inflated without attaching so the holder's layout params apply; the box is added
            // explicitly below.
            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.check_box, possibleAnswersHolder, false);
            checkBox.setText(possibleAnswer.description);
            // The checked state is set before the listener is attached, so restoring a saved
            // answer neither marks the question answered nor triggers a save.
            checkBox.setChecked(possibleAnswer.value);
            if (question.isEditable) {
                checkBox.setOnCheckedChangeListener(this);
            } else {
                checkBox.setEnabled(false);
            }

            // The tag links the box back to its model object, which onCheckedChanged updates.
            checkBox.setTag(possibleAnswer);
            possibleAnswersHolder.addView(checkBox);

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((PossibleAnswer) buttonView.getTag()).value = isChecked;
        question.isAnswered = true;
        saveWorkOrder();
    }
}
