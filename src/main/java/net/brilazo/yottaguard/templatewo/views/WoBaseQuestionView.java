/*
 * Holds what every question view shares: the TemplateQuestion being shown, the context used to
 * inflate layouts, and a listener that persists the work order. Subclasses inflate their layout
 * and then call setQuestionString to fill in the question text, the required marker and an
 * optional help icon. They call saveWorkOrder after each change to an answer.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.google.android.material.snackbar.Snackbar;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.listeners.SaveWorkOrderListener;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

public abstract class WoBaseQuestionView extends LinearLayout {
    protected TemplateQuestion question;
    protected boolean isEditable = true;
    protected TextView questionTxt;

    private SaveWorkOrderListener saveWorkOrderListener;
    /**
     * Set only by the question constructor. The other constructors leave both this and question
     * null, and the subclasses' init methods return early in that case.
     */
    protected Context mContext;

    public WoBaseQuestionView(Context context) {
        super(context);
    }

    public WoBaseQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WoBaseQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WoBaseQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WoBaseQuestionView(Context context, TemplateQuestion question) {
        super(context);
        this.question = question;
        this.mContext = context;
    }

    public TemplateQuestion getQuestion() {
        return question;
    }

    public void shortMessage(String message) {
    }

    public void setSaveWorkOrderListener(SaveWorkOrderListener saveWorkOrderListener) {
        this.saveWorkOrderListener = saveWorkOrderListener;
    }

    /**
     * setSaveWorkOrderListener must have been called first; with no listener this throws a
     * NullPointerException.
     */
    public void saveWorkOrder() {
        saveWorkOrderListener.saveWorkOrder();
    }

    /**
     * Does nothing if the layout has no wo_question view. When the question is required, the
     * layout must also contain question_isrequired_icon.
     */
    protected void setQuestionString(LinearLayout lyt) {
        questionTxt = lyt.findViewById(R.id.wo_question);
        if (questionTxt != null) {
            questionTxt.setText(question.description);
            questionTxt.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
            if (question.isRequired) {
                ((ImageView) lyt.findViewById(R.id.question_isrequired_icon)).setVisibility(VISIBLE);
            }
            setQuestionHelpText(questionTxt);
        }
    }

    /**
     * The question text becomes tappable, with a help icon, only when helpText is non-empty.
     */
    protected void setQuestionHelpText(TextView txtView) {
        if (!TextUtils.isEmpty(question.helpText)) {
            txtView.setOnClickListener(helpTextListener);
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_question_help, 0, 0, 0);
        }
    }

    /**
     * The same listener is also the Snackbar's Close action. The action view fails the id check,
     * so tapping it only dismisses the bar, which Snackbar does itself after an action click.
     */
    private View.OnClickListener helpTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.wo_question) {

                Snackbar.make(v, question.helpText, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.close, helpTextListener)
                        .show();
            }
        }
    };
}
