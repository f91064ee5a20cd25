/*
 * Dialog that collects notes for one work-order action and reports them back. newInstance stores
 * the action code in the arguments. onCreateDialog reads that code to pick the title and
 * positive-button label, inflates a notes field, and wires the buttons. Confirming with non-blank
 * notes passes the code and the text to the listener set by setWOChangeListener; blank notes only
 * show a toast, and the negative button cancels.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.brilazo.yottaguard.R;

public class WorkOrderNotesFragment extends DialogFragment {
    private static final String WORKORDER_TYPE = "WOTYPE";
    /**
     * Action codes 1 to 5, passed to newInstance and returned unchanged to onActivityChanged so
     * the listener knows which action the notes belong to.
     */
    public static final int REJECT_WORKORDER=1;
    public static final int CANCEL_WORKORDER=2;
    public static final int RETURN_WORKORDER=3;
    public static final int REVIEW_COMPLETED_WORKORDER=4;
    public static final int SENDBACK_WORKORDER=5;
    /**
     * Must be set before the user confirms with non-blank notes, because the positive button calls
     * it without a check.
     */
    private WOActivityChangeListener changeListener;

    public void setWOChangeListener(WOActivityChangeListener listener)
    {
        changeListener=listener;
    }
    private EditText notes;
    private int fragmentState;

    public static WorkOrderNotesFragment newInstance(int woType) {

        WorkOrderNotesFragment fragment = new WorkOrderNotesFragment();
        Bundle args = new Bundle();
        args.putInt(WORKORDER_TYPE, woType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder inspectionNotes = new AlertDialog.Builder(getActivity());
        // A code outside 1 to 5 matches no branch, leaving no title and a null label for the
        // positive button.
        fragmentState=getArguments().getInt(WORKORDER_TYPE);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();


        String action=null;

        if (fragmentState == REJECT_WORKORDER) {
            inspectionNotes.setTitle(getResources()
                    .getString(R.string.reject_wo));
            action = getResources().getString(R.string.reject);
        } else if(fragmentState==CANCEL_WORKORDER) {
            inspectionNotes.setTitle(getResources().getString(R.string.cancel_wo));
            action=getResources().getString(R.string.yes);
        }
        else if(fragmentState==REVIEW_COMPLETED_WORKORDER)
        {
            inspectionNotes.setTitle(getResources().getString(R.string.close_wo));
            action=getResources().getString(R.string.approve);
        }
        else if(fragmentState==RETURN_WORKORDER)
        {
            inspectionNotes.setTitle(getResources().getString(R.string.return_wo));
            action=getResources().getString(R.string.returnWo);
        }
        else if(fragmentState==SENDBACK_WORKORDER)
        {
            inspectionNotes.setTitle(getResources().getString(R.string.sendback_wo));
            action=getResources().getString(R.string.sendBackWo);
        }

        View v=inflater.inflate(R.layout.fragment_result_inspection, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        inspectionNotes.setView(v)
                // Add action buttons
                .setPositiveButton(action,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Trimming makes whitespace-only notes count as empty, yet the
                                // untrimmed text is what gets passed on; for example "  ok " is
                                // sent as "  ok ". The dialog closes either way, as AlertDialog
                                // buttons dismiss it by default.
                                if(notes.getText().toString().trim().length()>0) {
                                    changeListener.onActivityChanged(fragmentState,notes.getText().toString());
                                }
                                else
                                    Toast.makeText(
                                            getActivity(),
                                            R.string.notes_invalid_wo,
                                            Toast.LENGTH_SHORT).show();

                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                WorkOrderNotesFragment.this.getDialog().cancel();
                            }
                        });
        // Looked up here, before the dialog is created, and read later by the positive button's
        // listener.
        notes=(EditText)v.findViewById(R.id.inspection_notes);
        return inspectionNotes.create();
    }
    /**
     * Implemented by the caller to receive the action code and the entered notes.
     */
    public interface WOActivityChangeListener
    {
        void  onActivityChanged(int fragmentState,String notes);
    }
}
