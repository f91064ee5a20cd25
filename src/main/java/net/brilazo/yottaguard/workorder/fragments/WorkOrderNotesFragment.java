/*
 * Shows a notes dialog whose title and confirm button depend on the type argument, one of the four
 * action constants, and reports the typed notes back through WOActivityChangeListener. newInstance
 * stores the type in the arguments, and onCreateDialog reads it and builds the dialog.
 * setWOChangeListener must be called before the user confirms, because the positive button calls
 * the listener without checking it.
 */
package net.brilazo.yottaguard.workorder.fragments;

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

/**
 * Dialog that asks for notes when a work order is rejected, cancelled,
 * returned or reviewed, and passes them to the change listener.
 */
public class WorkOrderNotesFragment extends DialogFragment {
    /**
     * Action codes passed to newInstance and handed back to the listener as fragmentId.
     */
    public static final int REJECT_WORKORDER = 1;
    public static final int CANCEL_WORKORDER = 2;
    public static final int RETURN_WORKORDER = 3;
    public static final int REVIEW_COMPLETED_WORKORDER = 4;
    private static final String WORKORDER_TYPE = "WOTYPE";
    private WOActivityChangeListener changeListener;
    private EditText notes;
    private int fragmentState;
    public interface WOActivityChangeListener {
        void onActivityChanged(int fragmentId, String notes);
    }

    public WorkOrderNotesFragment() {
    }
    public void setWOChangeListener(WOActivityChangeListener listener){
        changeListener = listener;
    }
    public static WorkOrderNotesFragment newInstance(int type)
    {
        final WorkOrderNotesFragment workOrderNotesFragment = new WorkOrderNotesFragment();
        Bundle args = new Bundle();
        args.putInt(WORKORDER_TYPE, type);
        workOrderNotesFragment.setArguments(args);
        return workOrderNotesFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String buttonText = null;
        fragmentState = getArguments().getInt(WORKORDER_TYPE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A type other than the four constants leaves the title unset and the confirm button text
        // null.
        if (fragmentState == REJECT_WORKORDER) {
            builder.setTitle(getResources().getString(R.string.reject_wo));
            buttonText = getResources().getString(R.string.reject);
        } else if (fragmentState == CANCEL_WORKORDER) {
            builder.setTitle(getResources().getString(R.string.cancel_wo));
            buttonText = getResources().getString(R.string.yes);
        }
        else if (fragmentState == REVIEW_COMPLETED_WORKORDER){
            builder.setTitle(getResources().getString(R.string.review_wo));
            buttonText = getResources().getString(R.string.approve);
        }else if(fragmentState == RETURN_WORKORDER){
            builder.setTitle(getResources().getString(R.string.return_wo));
            buttonText = getResources().getString(R.string.returnWo);
        }
        View view = inflater.inflate(R.layout.fragment_result_inspection, null);
        builder.setView(view).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Notes that are blank after trimming show a toast instead of reaching the
                        // listener, and the dialog still closes, since builder buttons dismiss it.
                        // Non-blank notes are passed on untrimmed.
                        String notesText = notes.getText().toString();
                        if(notesText.trim().length() > 0)
                        changeListener.onActivityChanged(fragmentState,notes.getText().toString());
                        else{
                            Toast.makeText(getActivity(), R.string.notes_invalid_wo,
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                }).setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No cancels the dialog without calling the listener.
                WorkOrderNotesFragment.this.getDialog().cancel();
            }
        });
        // The click handler is attached before notes is looked up, but it reads the field only on
        // a click, by which time the field is set.
        notes = (EditText) view.findViewById(R.id.inspection_notes);
        return builder.create();
    }
}
