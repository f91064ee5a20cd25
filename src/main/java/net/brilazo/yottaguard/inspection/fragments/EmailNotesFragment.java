/*
 * Shows an alert dialog, titled with the email string and built from the
 * fragment_result_inspection layout, where the user types notes. newInstance stores an int state
 * in the argument bundle, and onCreateDialog reads it back into fragmentState. Pressing send hands
 * that state and the typed text to the registered EmailNotesChangeListener, while cancel only
 * cancels the dialog. A listener must be set through setEmailNotesChangeListener before send is
 * pressed, because the send handler calls it directly.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.brilazo.yottaguard.R;

public class EmailNotesFragment extends DialogFragment {
    /**
     * Bundle key that newInstance writes and onCreateDialog reads, so both must keep using this
     * same constant.
     */
    private static final String INSPECTION_STATE = "insepction_state";
    public static final int ALLOW_EMAILS=0;
    public static final int ALLOW_GROUPS=1;
    private EmailNotesChangeListener changeListener;
    private int fragmentState;
    private EditText notes;
    public interface EmailNotesChangeListener {
        void onActivityChanged(int inspectionState, String notes);
    }

    public void setEmailNotesChangeListener(EmailNotesChangeListener listener) {
        changeListener=listener;
    }
    public EmailNotesFragment() {
        // Required empty public constructor
    }
    /**
     * Keeps the state in the arguments, which Android restores when it recreates the fragment,
     * whereas plain fields such as fragmentState are not restored.
     */
    public static EmailNotesFragment newInstance(int state) {
        EmailNotesFragment fragment=new EmailNotesFragment();
        Bundle bundle= new Bundle();
        bundle.putInt(INSPECTION_STATE,state);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        fragmentState=getArguments().getInt(INSPECTION_STATE);

        LayoutInflater inflater=getActivity().getLayoutInflater();
        //set the title
        builder.setTitle(getResources().getString(R.string.email));

        View view=inflater.inflate(R.layout.fragment_result_inspection,null);
        builder.setView(view).setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the state back unchanged; for example, newInstance(1) delivers 1 along
                // with the notes text.
                changeListener.onActivityChanged(fragmentState,notes.getText().toString());
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                EmailNotesFragment.this.getDialog().cancel();
            }
        });
        // The EditText is looked up after the buttons are wired; this works because the send
        // handler reads notes only when clicked, which is after this assignment.
        notes=(EditText) view.findViewById(R.id.inspection_notes);
        return builder.create();
    }
}
