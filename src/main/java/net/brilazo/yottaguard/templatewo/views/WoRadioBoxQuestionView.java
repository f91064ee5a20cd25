/*
 * Shows a single-choice question as a RadioGroup with one button per PossibleAnswer and writes the
 * user's pick back into the question. The buttons are built from the stored answers and the saved
 * selection is restored before the change listener is attached, so restoring does not save. A new
 * pick records the button id and text, marks only the matching PossibleAnswer as chosen, and saves
 * the work order.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

/*
This is a custom view that's used in displaying radio buttons that are represented as questions.
 */


public class WoRadioBoxQuestionView extends WoBaseQuestionView implements RadioGroup.OnCheckedChangeListener {

    private LinearLayout checkboxQuestionView;
    private RadioGroup possibleAnswersHolder;
    private LayoutInflater inflater;

    public WoRadioBoxQuestionView(Context context) {
        super(context);
        init();
    }

    public WoRadioBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoRadioBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoRadioBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WoRadioBoxQuestionView(Context context, TemplateQuestion question){
        super(context, question);
        init();
    }

    /**
     * Returns at once without a question; it relies on the question field set by the base
     * constructor.
     */
    public void init(){
        if (question == null) return;
        inflater = LayoutInflater.from(mContext);
        checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_radiobutton, this);
        possibleAnswersHolder = checkboxQuestionView.findViewById(R.id.wo_radio_question_options);
        setQuestionString(checkboxQuestionView);
        setRadioButtonPossibleAnswers();
    }

    private void setRadioButtonPossibleAnswers(){
        RadioButton checkbox;
        // Button ids start at 1000 and rise by one per answer, so the third answer gets id 1002.
        // selectedAnswerPositon holds such an id, not a list index.
        int idCounter = 1000;

        for (PossibleAnswer pa : question.possibleAnswers){
            checkbox = (RadioButton) inflater.inflate(R.layout.radio_button, possibleAnswersHolder, false);
            checkbox.setText(pa.description);
            checkbox.setId(idCounter);
            // The tag carries the model object so that onCheckedChanged can tell which
            // PossibleAnswer was picked.
            checkbox.setTag(pa);
            checkbox.setChecked(pa.value);
            idCounter++;

            if(!question.isEditable) {
                checkbox.setEnabled(false);
            }

            possibleAnswersHolder.addView(checkbox);
        }

        // The saved id is restored only if a button with that id exists, which skips an unset or
        // out-of-range value.
        if (possibleAnswersHolder.findViewById(question.selectedAnswerPositon) != null) {
            possibleAnswersHolder.check(question.selectedAnswerPositon);
        }

        // Attached after check(), so the restore above does not call onCheckedChanged or save.
        if(super.isEditable)
            possibleAnswersHolder.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton button = group.findViewById(checkedId);
        question.selectedAnswerPositon = checkedId;
        // The answer text is the button label, or an empty string when no button has that id.
        question.answer = button != null ? button.getText().toString() : "";

        PossibleAnswer pa = (PossibleAnswer) button.getTag();

        // Answers are compared by id, so only the picked answer ends with value true and all
        // others false. Example: picking the answer with id 5 leaves only that one set.
        for(PossibleAnswer answer : question.possibleAnswers){
            answer.value = pa.accountTemplatePossibleAnswerId == answer.accountTemplatePossibleAnswerId;
            question.isAnswered = true;
        }

        saveWorkOrder();

    }
}
