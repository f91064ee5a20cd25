/*
 * Builds a question made of several labelled text boxes, one row per MultiTextBox of the question,
 * and keeps each box's value and validity flags in step with what the user types. Only the
 * constructor that takes a question builds anything; the others pass null to init, which returns
 * at once. When an editable box loses focus, its text is validated and written back to the
 * matching MultiTextBox, and the work order is saved. The box is found through the EditText's view
 * id, which is set from the box's own id; if two boxes share an id, the later one wins.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.MultiTextBox;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

/*
This is a custom view that's used in displaying multiple TextBoxes that are represented as questions.
 */

public class WoMultiTextView extends WoBaseQuestionView implements View.OnFocusChangeListener{

    private LinearLayout multiTextQuestion, multiTextContainer;
    /**
     * Created in init and used only by setMultiTextEntries to inflate the rows.
     */
    private LayoutInflater inflater;

    public WoMultiTextView(Context context) {
        super(context);
        init(null);
    }

    public WoMultiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public WoMultiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    public WoMultiTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(null);
    }

    /**
     * init must run before setQuestionString, because multiTextQuestion is null until the layout
     * is inflated.
     */
    public WoMultiTextView(Context context, TemplateQuestion question){
        super(context, question);
        init(question);
        setQuestionString(multiTextQuestion);
    }

    /**
     * A null question leaves the view empty and the layout fields null. Inflating with this view
     * as root attaches the layout and returns the root, which is then cast to LinearLayout.
     */
    public void init(TemplateQuestion question){
        if (question == null) return;
        inflater = LayoutInflater.from(mContext);
        multiTextQuestion = (LinearLayout) inflate(mContext, R.layout.wo_question_multitext, this);
        multiTextContainer = multiTextQuestion.findViewById(R.id.wo_multiText);

        setMultiTextEntries();
    }

    /**
     * Adds rows in list order, reading the question field set by the base constructor; an empty
     * list adds no rows.
     */
    private void setMultiTextEntries(){

        EditText dataEntry;
        TextView labelTxt;
        LinearLayout entry;

        for (MultiTextBox box : question.multiTextBoxes){
            // The row is inflated against the container but not attached, so it gets the
            // container's layout params and is added explicitly at the end of the loop.
            entry = (LinearLayout) inflater.inflate(R.layout.text_entry, multiTextContainer, false);
            labelTxt = entry.findViewById(R.id.multitext_label);
            dataEntry = entry.findViewById(R.id.multitext_entry);

            labelTxt.setText(box.labelName);
            // onFocusChange relies on this id to find the box again.
            dataEntry.setId(box.accountTemplateQuestionMultiTextBoxId);

            // Read-only questions get no focus listener, so their boxes never write back or save.
            if(question.isEditable) {
                dataEntry.setOnFocusChangeListener(this);
            }else {
                dataEntry.setEnabled(false);
            }

            // Only a stored non-empty value is shown and checked. The question then counts as
            // answered even if the value fails; a failure is marked only by the error text.
            if(!TextUtils.isEmpty(box.value)) {
                dataEntry.setText(box.value);

                if(!checkForValidAnswer(box.value, box.dataValidationId)){
                    setErrorText(dataEntry, question.customErrorText);
                } else {
                    box.isAnswerValid = true;
                }
                question.isAnswered = true;
            }

            multiTextContainer.addView(entry);
        }
    }

    /**
     * Losing focus commits the text. Gaining focus only re-checks the current text and clears
     * isAnswerValid if it fails, without saving.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus){

            EditText et = ((EditText)v);
            // -1 means no box has this view's id, and then nothing is updated.
            int selectionIndex = getIndexForSelection(et.getId());

            if(selectionIndex >= 0){
                String text = et.getText().toString();
                if (text != null && text.length() > 0) {

                    // Example: with dataValidationId 1, "12a" fails and shows the error, while
                    // "123" passes.
                    if (!checkForValidAnswer(text, question.multiTextBoxes.get(selectionIndex).dataValidationId)) {
                        String str = question.customErrorText != null ? question.customErrorText :
                                String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided),
                                        question.multiTextBoxes.get(selectionIndex).labelName,
                                        mContext.getResources().getString(R.string.not_valid));
                        et.setError(str);
                        // addAnswerToQuestion sets isAnswerValid to true and saves, so the false
                        // flag must be set after it, and the work order saved again to keep it.
                        addAnswerToQuestion(text, selectionIndex);
                        question.multiTextBoxes.get(selectionIndex).isAnswerValid = false;
                        saveWorkOrder();
                    } else {
                        et.setError(null);
                        question.multiTextBoxes.get(selectionIndex).isAnswered = true;
                        addAnswerToQuestion(text, selectionIndex);
                    }
                } else if (text == null || text.length() == 0) {
                    question.multiTextBoxes.get(selectionIndex).isAnswered = false;
                    addAnswerToQuestion(text, selectionIndex);
                }
            }
        } else {
            EditText et = ((EditText)v);
            int selectionIndex = getIndexForSelection(et.getId());

            if(selectionIndex >= 0){
                String value = et.getText().toString();
                if (value != null) {
                    if (!checkForValidAnswer(value, question.multiTextBoxes.get(selectionIndex).dataValidationId)) {
                        question.multiTextBoxes.get(selectionIndex).isAnswerValid = false;
                    }
                }
            }
        }
    }

    /**
     * Scans every box with no early exit, so a repeated id returns the later index; returns -1
     * when nothing matches.
     */
    private int getIndexForSelection(int id){
        int i, selectionPosition = -1;
        for(i = 0; i < question.multiTextBoxes.size(); i++){
            if(question.multiTextBoxes.get(i).accountTemplateQuestionMultiTextBoxId == id){
                selectionPosition = i;
            }
        }
        return selectionPosition;
    }

    /**
     * Id 1 accepts digits only, and id 2 rejects text made only of digits. Any other id accepts
     * everything, and a null answer always fails. Example: "42" passes 1 and fails 2, and "4b"
     * does the reverse.
     */
    private boolean checkForValidAnswer(String answer, int validationTypeId){

        if (answer != null) {
            switch (validationTypeId) {
                case 1:
                    return TextUtils.isDigitsOnly(answer);
                case 2:
                    return !TextUtils.isDigitsOnly(answer);
                default:
                    return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The local name shadows the question field and holds the selected MultiTextBox. Each call
     * marks the box valid and saves the work order.
     */
    private void addAnswerToQuestion(String answer, int selectionIndex){

        MultiTextBox question = this.question.multiTextBoxes.get(selectionIndex);
        question.value = answer;
        question.isAnswerValid = true;

        saveWorkOrder();
    }

    /**
     * Without custom error text, this joins data_provided, the question description and not_valid;
     * onFocusChange uses the box label instead.
     */
    private void setErrorText(TextView view, String errorText){
        view.setError(errorText == null ? String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided),
                question.description,
                mContext.getResources().getString(R.string.not_valid)) : errorText);
    }
}
