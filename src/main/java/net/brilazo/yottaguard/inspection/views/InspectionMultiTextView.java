/*
 * Builds a question view with one labelled text entry per multi-text box of the question, fills in
 * stored values, checks them and writes edits back into the box model before saving. init inflates
 * the layout, then setMultiTextEntries builds the rows and wires focus and text listeners, and
 * setupMediaActions hooks the media buttons to this view's click handling. Follow-up questions
 * save on every text change through the TextWatcher; other questions save when an entry loses
 * focus after an edit, tracked by the shared isTextEdited flag. Checks use dataValidationId: 1
 * requires digits only and 2 rejects digits only.
 */
package net.brilazo.yottaguard.inspection.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaguard.model.Question;

public class InspectionMultiTextView extends BaseQuestionView
        implements View.OnFocusChangeListener {
    private LinearLayout multiTextQuestion;
    private LinearLayout multiTextContainer;
    private LayoutInflater inflater;
    private ArrayList<EditText> editViews;
    /**
     * Set true by the text watcher after any change in any entry; onFocusChange saves only once
     * this is true.
     */
    private boolean isTextEdited = false;

    public InspectionMultiTextView(Context context) {
        super(context);
        init();
    }


    public InspectionMultiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public InspectionMultiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public InspectionMultiTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public InspectionMultiTextView(Context context, Question questionItem, boolean isEditable) {
        super(context);
        // Both fields must be set before init, because init returns at once when question is null
        // and the row setup reads isEditable.
        this.isEditable = isEditable;
        question = questionItem;
        init();
        // Runs after init so that multiTextQuestion has already been inflated.
        setQuestionString(multiTextQuestion);
    }

    public void init() {
        // Without a question there are no boxes to build, so the view stays empty.
        if (question == null) return;
        inflater = LayoutInflater.from(mContext);

        multiTextQuestion = (LinearLayout) inflate(mContext,
                R.layout.question_multitext, this);

        multiTextContainer = (LinearLayout)
                multiTextQuestion.findViewById(R.id.inspection_multiText);

        setMultiTextEntries();
        // Must follow the container lookup, since setFailedBg sets the background on
        // multiTextContainer.
        setupMediaActions();
    }

    private void setupMediaActions() {
        image = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) multiTextQuestion.findViewById(R.id.inspection_add_content);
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

    private void setMultiTextEntries() {
        LinearLayout multiTextRow;
        // With no boxes the loop below never runs, so editViews stays null.
        if (question.multiTextBoxes.size() > 0) {
            editViews = new ArrayList<>();
        }
        for (InspectionMultiTextBox mtBox : question.multiTextBoxes) {
            multiTextRow = (LinearLayout) inflater.inflate(R.layout.text_entry,
                    multiTextContainer, false);
            TextView label = (TextView) multiTextRow.findViewById(R.id.multitext_label);
            EditText editText = (EditText) multiTextRow.findViewById(R.id.multitext_entry);
            label.setText(mtBox.labelName);
            // Giving the EditText the box id lets getIndexForSelection map a view back to its box.
            editText.setId(mtBox.accountQuestionMultiTextboxId);
            if (mtBox.isRequired) {
                multiTextRow.findViewById(R.id.text_required).setVisibility(VISIBLE);
            } else {
                multiTextRow.findViewById(R.id.text_required).setVisibility(GONE);
            }
            if (isEditable) {
                editText.setOnFocusChangeListener(this);
            } else {
                editText.setEnabled(false);
            }

            // A restored value is checked, but the box and question are marked answered even when
            // it fails; isAnswerValid is then left unchanged.
            if (!TextUtils.isEmpty(mtBox.value)) {
                editText.setText(mtBox.value);
                if (!checkForValidAnswer(mtBox.value, mtBox.dataValidationId)) {
                    setErrorText(editText, question.customErrorText);
                } else {
                    mtBox.isAnswerValid = true;
                }
                mtBox.isAnswered = true;
                question.isAnswered = true;
            }

            // The watcher is added after setText, so restoring a stored value neither saves nor
            // sets isTextEdited.
            if (isEditable) {
                editText.addTextChangedListener(answerWatcher);
            }
            editViews.add(editText);
            multiTextContainer.addView(multiTextRow);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Losing focus is when non-follow-up entries commit their text; follow-up entries already
        // saved on each change.
        if (!b) {
            if (!question.isFollowUpQuestion && isTextEdited) {
                saveAnswerToText((EditText) view);
            }
        } else {
            // Gaining focus re-checks the current text, and it can only turn isAnswerValid to
            // false, never to true.
            EditText editText = (EditText) view;
            int index = getIndexForSelection(editText.getId());
            if (index >= 0) {
                String answer = editText.getText().toString();
                if (answer != null) {
                    if (!checkForValidAnswer(answer,
                            question.multiTextBoxes.get(index).dataValidationId)) {
                        question.multiTextBoxes.get(index).isAnswerValid = false;
                    }
                }
            }
        }
    }

    /**
     * Maps the entry to its box and stores the text on one of three paths, each of which saves
     * through addAnswerToQuestion.
     */
    private void saveAnswerToText(EditText editText) {
        int index = getIndexForSelection(editText.getId());
        if (index >= 0) {
            String answer = editText.getText().toString();
            if (!TextUtils.isEmpty(answer)) {
                if (checkForValidAnswer(answer,
                        question.multiTextBoxes.get(index).dataValidationId)) {
                    question.multiTextBoxes.get(index).isAnswered = true;
                    addAnswerToQuestion(answer, index);
                } else {
                    setErrorText(editText, question.customErrorText);
                    addAnswerToQuestion(answer, index);
                    question.multiTextBoxes.get(index).isAnswerValid = false;
                    saveInspection();
                }
            } else {
                // Cleared text marks the box unanswered but still stores the empty value, which
                // addAnswerToQuestion marks valid.
                question.multiTextBoxes.get(index).isAnswered = false;
                addAnswerToQuestion(answer, index);
            }
            clearSign();
        }
    }

    private TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The Editable is matched by identity against each entry to find which EditText
            // changed.
            if (question.isFollowUpQuestion) {
                for (EditText editText : editViews) {
                    if (s == editText.getEditableText()) {
                        saveAnswerToText(editText);
                    }
                }
            }
            isTextEdited = true;
        }
    };

    /**
     * Returns the last box whose id matches, or -1 when none does, and callers then skip the save.
     */
    private int getIndexForSelection(int id) {
        int index = -1;
        for (int i = 0; i < question.multiTextBoxes.size(); i++) {
            InspectionMultiTextBox mtBox = question.multiTextBoxes.get(i);
            if (mtBox.accountQuestionMultiTextboxId == id) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Example: "123" passes with id 1 and fails with id 2, while "12.5" fails with id 1. Any other
     * id accepts every non-null text, and an empty string passes id 1 because isDigitsOnly is true
     * for it.
     */
    private boolean checkForValidAnswer(String answer, int dataValidationId) {
        boolean isValidAnswer = true;
        if (answer != null) {
            switch (dataValidationId) {
                case 1:
                    isValidAnswer = TextUtils.isDigitsOnly(answer);
                    break;
                case 2:
                    isValidAnswer = !TextUtils.isDigitsOnly(answer);
                    break;
                default:
                    break;
            }
        } else {
            isValidAnswer = false;
        }
        return isValidAnswer;
    }

    /**
     * Always marks the box valid and saves; the invalid path in saveAnswerToText overrides the
     * flag afterwards.
     */
    private void addAnswerToQuestion(String answer, int index) {
        InspectionMultiTextBox mtBox = question.multiTextBoxes.get(index);
        mtBox.value = answer;
        mtBox.isAnswerValid = true;
        saveInspection();
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void setFailedBg() {
        // Context.getDrawable(int) exists only from API 21, so older devices use the resource
        // setter instead.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            multiTextContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            multiTextContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void resetQuestionBg() {
        // Same API 21 split as setFailedBg, restoring the normal entry background.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            multiTextContainer.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            multiTextContainer.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }

    private void setErrorText(TextView editText, String customErrorText) {
        // A custom error text wins; otherwise the message is built as the data-provided string,
        // then the question description, then the not-valid string.
        editText.setError(customErrorText != null ? customErrorText :
                String.format("%s %s %s",
                        mContext.getResources().getString(R.string.data_provided),
                        question.description,
                        mContext.getResources().getString(R.string.not_valid)));
    }
}
