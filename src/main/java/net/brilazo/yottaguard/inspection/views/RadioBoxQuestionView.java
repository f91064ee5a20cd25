/*
 * Shows a single-choice question as a RadioGroup built from question.accountPossibleAnswers, with
 * one button tagged with each PossibleAnswer. init inflates the layout, adds the buttons, restores
 * the earlier selection and then wires the media buttons; isEditable decides whether listeners are
 * attached or the buttons are disabled. When a button is checked, onCheckedChanged rewrites each
 * answer's value flag, records the selected id and text, updates follow-ups and saves. The clear
 * link opens a confirmation dialog. Answering yes resets the selection, media, notes, failed state
 * and review codes of the question.
 */
package net.brilazo.yottaguard.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.InspectionUtils;
import net.brilazo.yottaguard.inspection.model.InspectionCodes;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Attachments;
import net.brilazo.yottaguard.model.Question;

/**
 * Esta clase despliega la vista para una pregunta del tipo radiobox.
 */
public class RadioBoxQuestionView extends BaseQuestionView implements
        RadioGroup.OnCheckedChangeListener {
    /**
     * Created in init. setRadioButtonPossibleAnswers uses it to inflate each radio button without
     * attaching it, before adding the button to the group.
     */
    private LayoutInflater inflater;
    private RadioGroup possibleAnswersHolder;
    private LinearLayout checkboxQuestionView;
    /**
     * Target of setFailedBg and resetQuestionBg; the failed background applies to the whole answer
     * area.
     */
    private LinearLayout questionContainer;
    /**
     * Clear-selection link. It is shown only while the group has a checked button and the view is
     * editable.
     */
    private TextView clear;

    public RadioBoxQuestionView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public RadioBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public RadioBoxQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public RadioBoxQuestionView(Context context, Question question,
                                boolean editable) {
        super(context);
        // Must be assigned before init, because setRadioButtonPossibleAnswers reads isEditable to
        // disable buttons and attach listeners.
        this.isEditable = editable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        // Returning here leaves inflater, the group and clear null, so the rest of the class needs
        // a view built with a question.
        if (question == null) return;
        // Inicializamos el inflater
        this.inflater = LayoutInflater.from(this.mContext);
        // Inflamos la vista del contenedor de los radio buttons
        this.checkboxQuestionView = (LinearLayout) inflate(context,
                R.layout.question_radiobutton, this);
        possibleAnswersHolder = (RadioGroup) checkboxQuestionView
                .findViewById(R.id.inspection_radio_question_options);
        questionContainer = (LinearLayout) checkboxQuestionView
                .findViewById(R.id.radio_container);
        clear = (TextView) checkboxQuestionView
                .findViewById(R.id.clear_selection);

        // Se añade la etiqueta con el texto de la pregunta
        setQuestionString(checkboxQuestionView);
        // Se agregan las respuestas posibles en forma de RadioButton
        setRadioButtonPossibleAnswers();
        // Se agregan las acciones que pueden desencadenar las respuestas
        setupMediaActions();
    }

    private void setRadioButtonPossibleAnswers() {
        RadioButton radioButton;
        // Button ids count up from 1000 in list order; three answers get 1000, 1001 and 1002.
        // selectedAnswerPositon stores one of these ids, so it points to a position in the list,
        // not to a particular answer.
        int id = 1000;

        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            // Se infla el elemento del radiobutton
            radioButton = (RadioButton) inflater.inflate(R.layout.radio_button,
                    possibleAnswersHolder, false);
            radioButton.setText(possibleAnswer.description);
            radioButton.setId(id++);
            radioButton.setTag(possibleAnswer);

            // This runs before the group listener is attached, so restoring stored values does not
            // trigger onCheckedChanged or a save. Any answer whose value is true marks the
            // question as answered.
            radioButton.setChecked(possibleAnswer.value);
            if (possibleAnswer.value) {
                question.isAnswered = true;
            }

            if (!isEditable) {
                radioButton.setEnabled(false);
            }

            // Agregamos el control al layout
            possibleAnswersHolder.addView(radioButton);
        }

        // Marcamos la respuesta que se contestó anteriormente
        if (possibleAnswersHolder.findViewById(question.selectedAnswerPositon) != null) {
            // The check runs only when a button has the stored id. The value 0 left by
            // clearRadioAnswer matches none, so nothing is restored.
            possibleAnswersHolder
                    .check(question.selectedAnswerPositon);
        }

        // The listener is attached after the restore, so only the user's later changes reach
        // onCheckedChanged.
        if (isEditable) {
            clear.setOnClickListener(this);
            possibleAnswersHolder.setOnCheckedChangeListener(this);
            // RadioGroup reports -1 when no button is checked, and in that case the clear link is
            // hidden.
            if (possibleAnswersHolder.getCheckedRadioButtonId() == -1) {
                clear.setVisibility(View.INVISIBLE);
            }
        } else {
            clear.setVisibility(View.INVISIBLE);
        }

    }

    private void setupMediaActions() {
        // Must run after inflation, because every button is looked up inside checkboxQuestionView.
        image = (ImageButton) checkboxQuestionView
                .findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) checkboxQuestionView
                .findViewById(R.id.inspection_voice_action);
        video = (ImageButton) checkboxQuestionView
                .findViewById(R.id.inspection_video_action);
        comments = (ImageButton) checkboxQuestionView
                .findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) checkboxQuestionView
                .findViewById(R.id.inspection_add_content);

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

    /**
     * Este metodo sirve para cambiar la posicion de la respuesta seleccionada
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        boolean refreshInspectionUI = false;
        RadioButton possibleAnswersButton = (RadioButton) group
                .findViewById(checkedId);

        // The button is null when the group reports no checked id, for example -1. In that case
        // only the clear link becomes visible.
        if (possibleAnswersButton != null) {
            PossibleAnswer possibleAnswerSelected = (PossibleAnswer) possibleAnswersButton
                    .getTag();
            // clearInspectionFollowUps runs on each answer that was true before its flag is
            // overwritten. Each such call replaces refreshInspectionUI with its own result.
            for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
                if (possibleAnswer.value) {
                    refreshInspectionUI = clearInspectionFollowUps(possibleAnswer);
                }
                // An answer's value becomes true only when its accountPossibleAnswerId equals the
                // id of the tagged answer.
                possibleAnswer.value = possibleAnswerSelected.accountPossibleAnswerId == possibleAnswer.accountPossibleAnswerId;
                question.isAnswered = true;
            }

            if (possibleAnswersButton.isChecked()) {
                question.selectedAnswerPositon = checkedId;
                question.answer = possibleAnswersButton.getText().toString();
                // updateInspectionFollowUps is written first so it always runs; || then keeps a
                // true result left by the clearing loop.
                refreshInspectionUI = updateInspectionFollowUps(possibleAnswerSelected) ||
                        refreshInspectionUI;
            }

            // The answer is saved and clearSign runs for every non-null selection. The whole
            // inspection is refreshed only when a follow-up call returned true.
            saveInspection();
            clearSign();
            if (refreshInspectionUI) {
                refreshInspectionUI();
            }
        }

        clear.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        //Acciones
        switch (v.getId()) {
            case R.id.clear_selection:
                showClearDialog();
                break;
        }

        // super.onClick runs after the switch for every view, including the clear link, so the
        // base class still handles the media buttons.
        super.onClick(v);
    }


    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            questionContainer
                    .setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            questionContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            questionContainer
                    .setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            questionContainer.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }


    private void clearRadioAnswer() {
        boolean refreshInspectionUI = false;
        InspectionUtils inspectionUtils = new InspectionUtils();
        // The listener is detached so that clearCheck below does not reach onCheckedChanged.
        possibleAnswersHolder.setOnCheckedChangeListener(null);
        // Button ids start at 1000, so 0 matches no button and the next init restores no
        // selection.
        question.selectedAnswerPositon = 0;
        question.isAnswered = false;
        // Stored media is deleted before attachments is replaced with an empty Attachments.
        inspectionUtils.deleteQuestionMedia(getQuestion());
        question.attachments = new Attachments();
        question.isFailedQuestion = false;
        question.notes = null;
        // notes was just set to null, so this always picks comments_drawable.
        comments.setImageResource(TextUtils.isEmpty(question.notes)
                ? R.drawable.comments_drawable
                : R.drawable.comments_added_drawable);
        resetQuestionBg();

        if (question.accountQuestionCodeReviews != null) {
            for (InspectionCodes inspectionCodes : question.accountQuestionCodeReviews) {
                inspectionCodes.value = false;
            }
        }

        possibleAnswersHolder.clearCheck();
        question.isAnswered = false;
        // clearInspectionFollowUps is called only for answers that were true, and the last such
        // call sets the refresh flag.
        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            if (possibleAnswer.value) {
                possibleAnswer.value = false;
                refreshInspectionUI = clearInspectionFollowUps(possibleAnswer);
            }
        }
        // Runs clearSign, then saves and refreshes the media buttons, and only then refreshes the
        // whole inspection if a follow-up changed.
        clearSign();
        saveInspection();
        refreshMediaActions();
        if (refreshInspectionUI) {
            refreshInspectionUI();
        }

        // The listener is attached again only after all state is reset; the clear link hides
        // because nothing is checked now.
        possibleAnswersHolder.setOnCheckedChangeListener(this);
        clear.setVisibility(View.INVISIBLE);
    }

    private void showClearDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.clear);
        alertDialog.setMessage(R.string.clear_message);
        // Only the positive button clears the answer; the negative button just closes the dialog.
        alertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Limpiamos la respuesta seleccionada
                        clearRadioAnswer();
                        dialog.dismiss();
                    }
                });
        alertDialog.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }
}
