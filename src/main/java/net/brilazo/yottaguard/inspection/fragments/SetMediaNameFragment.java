/*
 * Asks for a media item's name in a dialog that cannot be cancelled by back press or outside
 * touch, and reports the choice through a SaveNameListener set by the caller. The arguments give
 * the mode, an optional existing name and an index used to build a default name. Edit mode offers
 * Cancel, other modes offer Delete, and mode 100 adds an edit-image button. Save and that button
 * stay disabled while the name is empty. setSaveNameListener must be called before the dialog is
 * shown, because each button and onCancel call the listener directly.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.utils.YottaConstants;

public class SetMediaNameFragment extends DialogFragment {
    /**
     * Mode read from the MEDIA_MODE argument and returned unchanged in every callback.
     */
    private int requestCode;

    private EditText name;

    public static String MEDIA_INDEX = "media_index";
    private Dialog dialog;
    private SaveNameListener saveNameListener;

    public interface SaveNameListener {
        void onDialogPositiveClick(String mediaName, int requestCode);
        void onDialogNegativeClick(int requestCode);
        void onDialogNeutralClick(String mediaName, int requestCode);
    }

    public void setSaveNameListener(SaveNameListener mListener)
    {
        this.saveNameListener = mListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getArguments() must be set by the caller; the keys MEDIA_MODE, MEDIA_NAME and
        // MEDIA_INDEX are read from it.
        requestCode = getArguments().getInt("MEDIA_MODE");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mView = inflater.inflate(R.layout.fragment_set_name_alert, null);
        name = (EditText) mView.findViewById(R.id.media_name);
        String fName = getArguments().getString("MEDIA_NAME");
        int mIndex = getArguments().getInt(MEDIA_INDEX);
        // An existing name wins. Otherwise the mode picks a prefix, e.g. mode 200 with index 4
        // gives video_4, and Locale.ENGLISH keeps the digits ASCII. Other modes leave the field
        // empty, so onResume disables Save.
        if(fName != null)
        {
            name.setText(fName);
        }
        else
        {
            if(requestCode == 100)
            {
                name.setText(String.format(Locale.ENGLISH, "%s_%d", "image", mIndex));
            }
            else if(requestCode == 200)
            {
                name.setText(String.format(Locale.ENGLISH, "%s_%d", "video", mIndex));
            }
            else if(requestCode == 300)
            {
                name.setText(String.format(Locale.ENGLISH, "%s_%d", "audio", mIndex));
            }
        }
        // Attached after the initial text is set, because a watcher firing now would call
        // setChangeActions while the dialog field is still null.
        name.addTextChangedListener(textWatcher);
        builder.setView(mView);

        // Both branches send the same negative callback; only the message and button label differ.
        if(requestCode == YottaConstants.MEDIA_EDITMODE)
        {
            builder.setMessage(R.string.update_media_name);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Send the negative button event back to the listener
                    saveNameListener.onDialogNegativeClick(requestCode);
                }
            });
        }
        else
        {
            builder.setMessage(R.string.media_name);
            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Send the negative button event back to the listener
                    saveNameListener.onDialogNegativeClick(requestCode);
                }
            });
        }

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An empty name sends nothing, though the button is also disabled in that case.
                if(!TextUtils.isEmpty(name.getText()))
                {
                    // Send the positive button event back to the listener
                    saveNameListener.onDialogPositiveClick(name.getText().toString(), requestCode);
                }
            }
        });

        // The neutral button exists only in mode 100, which setChangeActions allows for.
        if(requestCode == 100)
        {
            builder.setNeutralButton(R.string.edit_image, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Send the neutral button event back to the listener
                    saveNameListener.onDialogNeutralClick(name.getText().toString(), requestCode);
                }
            });
        }

        builder.setCancelable(false);
        // Cancel is blocked on the builder's dialog and on the fragment, which controls the
        // dialog's cancelable state once shown.
        setCancelable(false);
        dialog = builder.create();

        return dialog;
    }

    /**
     * Initialised when the fragment is constructed, so it is ready before onCreateDialog attaches
     * it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setEditable(s.toString());
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Buttons exist only after the dialog is shown, which DialogFragment does in onStart
        // before onResume, so the empty-name state is applied here.
        if(name != null && TextUtils.isEmpty(name.getText())) {
            setChangeActions(false);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Any cancel is reported to the listener as a negative click.
        saveNameListener.onDialogNegativeClick(requestCode);
    }

    private void setEditable(String str)
    {
        if(TextUtils.isEmpty(str))
        {
            setChangeActions(false);
        }
        else
        {
            setChangeActions(true);
        }
    }

    /**
     * getButton returns null for a button that was never added, hence the check on the neutral
     * one.
     */
    private void setChangeActions(boolean responsiveness)
    {
        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(responsiveness);
        Button neutral = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        if(neutral != null) ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(responsiveness);
    }
}
