/*
 * A dialog that collects notes when an inspection is approved, sent for re-inspection or returned.
 * newInstance puts the state, id and step into the fragment arguments, and onCreateDialog uses the
 * state to choose the title and button label. When notes are entered, the positive button hands
 * the state and the notes to the listener from setInspectionChangeListener, which must be set
 * before that button is pressed.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.model.UserProfile;

public class InspectionNotesFragment extends DialogFragment {

    /**
     * These values are the state passed to newInstance and handed back to onActivityChanged.
     */
    public static final int APPROVE_INSPECTION = 1;
    public static final int RE_INSPECTION = 2;
    public static final int RETURN_INSPECTION = 3;

    private static final String INSPECTION_STATE = "insepction_state";
    private static final String INSPECTION_ID = "insepction_id";
    private static final String INSPECTION_STEP = "insepction_step";
    private InspectionActivityChangeListener changeListener;
    private UserProfile profile;



    public InspectionNotesFragment() {
        super();
    }

    public void setInspectionChangeListener(InspectionActivityChangeListener listener){

        changeListener=listener;
    }

    /**
     * The values go into the fragment arguments rather than fields, so onCreateDialog can read
     * them after the fragment is recreated.
     */
    public static InspectionNotesFragment newInstance(int state, int id, int next) {
        InspectionNotesFragment fragment = new InspectionNotesFragment();

        Bundle args = new Bundle();
        args.putInt(INSPECTION_STATE, state);
        args.putInt(INSPECTION_ID, id);
        args.putInt(INSPECTION_STEP, next);

        fragment.setArguments(args);
        return fragment;
    }

    private EditText notes;
    private int fragmentState;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A state other than the three constants leaves the title unset and the button label null.
        fragmentState=getArguments().getInt(INSPECTION_STATE);
        String buttonName=null;
        profile=((YottaApplication)getActivity().getApplication()).getProfile();
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if(fragmentState==APPROVE_INSPECTION){
            builder.setTitle(profile.literals.lbl_approve_inspection);
            buttonName=getResources().getString(R.string.approve);
        }else if(fragmentState==RE_INSPECTION) {

            builder.setTitle(profile.literals.lbl_re_inspect);
            buttonName=profile.literals.lbl_re_inspect;

        }else if(fragmentState==RETURN_INSPECTION) {

            builder.setTitle(profile.literals.lbl_return_inspection);
            buttonName=getResources().getString(R.string.return_w);
        }

        //Inflate and set the layout for the dialog
        //Pass null as the parent view because its going in the dialog layout
        View view=inflater.inflate(R.layout.fragment_result_inspection, null);
        builder.setView(view)
                .setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Notes that are empty or only whitespace are rejected with a toast.
                        // Otherwise the untrimmed text is passed on with the state.
                        if(notes.getText().toString().trim().length()>0) {
                            changeListener.onActivityChanged(fragmentState, notes.getText().toString());
                        }else{

                            Toast.makeText(getActivity(),profile.literals.lbl_notes_invalid,Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });
        // The field is set before the dialog is returned, so it is ready by the time any button is
        // clicked.
        notes=(EditText)view.findViewById(R.id.inspection_notes);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The host implements this to act on the chosen state; the first argument is one of the three
     * state constants.
     */
    public interface InspectionActivityChangeListener{
        //Called with the dialog's state and the entered notes
        void onActivityChanged(int activity, String notes);
    }
}
