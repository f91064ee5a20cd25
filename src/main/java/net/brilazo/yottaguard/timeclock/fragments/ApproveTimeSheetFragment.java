/*
 * Dialog in which an employee agrees or disagrees with a timesheet and may add a comment; the
 * choice is handed to an OnApproveListener. setApproveEssentials must be called before the dialog
 * is created, because onCreateDialog reads isAllAgreed to set up the radio buttons. The approve
 * button also needs the listener to be set. When not everything is agreed, disagree starts out
 * selected. Disagreeing requires a non-empty comment, and agreeing does not.
 */
package net.brilazo.yottaguard.timeclock.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import net.brilazo.yottaguard.R;

public class ApproveTimeSheetFragment extends DialogFragment implements View.OnClickListener {

    private RadioButton isAgree, disAgree;
    private EditText comments;
    /**
     * Set by setApproveEssentials; onCreateDialog reads it to decide whether disagree is
     * preselected.
     */
    private boolean isAllAgreed;
    private OnApproveListener approveListener;

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.approve) {
            approveTimesheet();
        } else if (v.getId() == R.id.cancel_action) {
            closeKeyboard();
            getDialog().dismiss();
        }
    }

    /**
     * The comment is read and the keyboard hidden before any outcome, so a toast or the listener's
     * result is not covered by the keyboard.
     */
    private void approveTimesheet() {

        String comment = comments.getText().toString();
        closeKeyboard();

        // Disagree is checked first; with a blank comment, only a toast is shown and the listener
        // is not called, so the dialog stays open.
        if (disAgree.isChecked()) {
            if (TextUtils.isEmpty(comment)) {
                Toast.makeText(getActivity(), R.string.disagree_comments_message, Toast.LENGTH_SHORT).show();
            } else {
                approveListener.approveTimeSheet(false, comment);
            }
        } else if (isAgree.isChecked()) {
            approveListener.approveTimeSheet(true, comment);
        } else {
            Toast.makeText(getActivity(), R.string.approve_agree_message, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeKeyboard() {
        // Failures while hiding the keyboard, such as the fragment having no activity, are only
        // logged.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(comments.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setApproveEssentials(OnApproveListener listener, boolean isAllAgreed) {
        approveListener = listener;
        this.isAllAgreed = isAllAgreed;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View iview = inflater.inflate(R.layout.approve_timesheet, null);

        isAgree = (RadioButton) iview.findViewById(R.id.agree);
        disAgree = (RadioButton) iview.findViewById(R.id.disAgree);
        comments = (EditText) iview.findViewById(R.id.approve_comments);

        // With isAllAgreed, both buttons are enabled and nothing is preselected. Otherwise
        // disagree is enabled and checked, and agree keeps its state from the layout.
        if (isAllAgreed) {
            isAgree.setEnabled(true);
            disAgree.setEnabled(true);
        } else {
            disAgree.setEnabled(true);
            disAgree.setChecked(true);
        }

        // Both buttons route to onClick, which tells them apart by view id.
        iview.findViewById(R.id.approve).setOnClickListener(this);
        iview.findViewById(R.id.cancel_action).setOnClickListener(this);

        builder.setTitle(R.string.timesheet);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(iview);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface OnApproveListener {
        void approveTimeSheet(boolean isAgree, String comments);
    }

}
