/*
 * Shows a question whose answer is one choice from a dropdown. The spinner lists
 * question.possibleAnswers behind a blank first entry and starts on the entry marked value = true.
 * When the user picks an item, only the entries with its id are marked, question.answer takes its
 * description, isAnswered shows whether a real entry was picked, and the work order is saved. A
 * question that is not editable gets a disabled spinner with no listener.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

public class WoSpinnerQuestion extends WoBaseQuestionView implements AdapterView.OnItemSelectedListener {

    /**
     * Holds a copy of possibleAnswers with the blank entry at index 0, so adapter position p is
     * list index p - 1.
     */
    private ArrayAdapter<PossibleAnswer> adapter;

    //Views
    private LinearLayout spinnerQuestionView;
    private Spinner spinner;
    /**
     * Starts true so the first onItemSelected call is ignored; it is never set back to true.
     */
    private boolean isShowingSelection = true;

    public WoSpinnerQuestion(Context context) {

        super(context);
        init();
    }

    public WoSpinnerQuestion(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public WoSpinnerQuestion(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public WoSpinnerQuestion(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public WoSpinnerQuestion(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    public void init()
    {
        this.question = question;

        // With no question nothing is inflated and the spinner stays null.
        if (question == null) return;
        spinnerQuestionView = (LinearLayout) inflate(mContext, R.layout.wo_question_spinner, this);
        spinner = (Spinner) spinnerQuestionView.findViewById(R.id.wo_dropdown_options);

        setQuestionString(spinnerQuestionView);

        setSpinnerPossibleAnswers(mContext);
    }

    private void setSpinnerPossibleAnswers(Context context) {
        // A blank first entry stands for "nothing chosen", so the first real entry can be picked too.
        List<PossibleAnswer> entries = new ArrayList<>(question.possibleAnswers);
        entries.add(0, new PossibleAnswer());
        adapter = new ArrayAdapter<PossibleAnswer>(mContext, android.R.layout.simple_list_item_1, entries);

        spinner.setAdapter(adapter);

        // If no entry is marked, getPosition(null) returns -1 and the spinner is handed that
        // position, so it keeps the blank entry.
        spinner.setSelection(adapter.getPosition(findPossibleAnswerPosition(question.possibleAnswers)));

        if(question.isEditable) {
            spinner.setOnItemSelectedListener(this);
        }
        else
        {
            spinner.setEnabled(false);
        }
    }

    /**
     * Returns the marked entry itself, not an index; if several are marked the last one wins, and
     * it returns null when none is.
     */
    private PossibleAnswer findPossibleAnswerPosition(List<PossibleAnswer> possibleAnswers) {

        PossibleAnswer selectedAnswer = null;

        for(int i = 0; i < possibleAnswers.size(); i++)
        {
            if(possibleAnswers.get(i).value)
            {
                selectedAnswer = possibleAnswers.get(i);
            }
        }

        return selectedAnswer;
    }

    /**
     * Spinner also fires this for the selection it shows when first laid out; that call is not the
     * user's choice, so it marks no answer. Choosing the blank entry clears the answer.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (isShowingSelection) {
            isShowingSelection = false;
            return;
        }

        // Example: with answers [A, B] the adapter holds [blank, A, B]; picking position 2 reads
        // B's id, marks B, unmarks A and sets isAnswered true. Picking position 0 unmarks all and
        // sets it false.
        int selectedAnswerId = adapter.getItem(position).accountTemplatePossibleAnswerId;

        question.answer = adapter.getItem(position).description;

        for(PossibleAnswer answer : question.possibleAnswers)
        {
            answer.value = position > 0 && selectedAnswerId == answer.accountTemplatePossibleAnswerId;

            // Set inside the loop, so an empty answer list leaves isAnswered unchanged.
            question.isAnswered = position > 0;
        }

        // Saved on every user pick, the blank entry included.
        saveWorkOrder();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
