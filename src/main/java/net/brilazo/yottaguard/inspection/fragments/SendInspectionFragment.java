/*
 * Shows the last step of an inspection as a dialog where the user enters notes, the site in-charge
 * name and a signature, then submits or keeps a draft. The inspection comes from the application's
 * current inspection. Every save goes to the InspectionController and is also stored back into the
 * application, so both hold the same object. Editing the notes or the name after signing deletes
 * the signature image unless the inspection is flagged to keep it. A signature can only be
 * requested once both text fields are filled, and a valid online submission hands the work to
 * SubmitInspectionService and closes the host activity.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.SignatureActivity;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.events.UpdateList;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.services.SubmitInspectionService;
import net.brilazo.yottaguard.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

public class SendInspectionFragment extends DialogFragment {
    YottaApplication app;
    InspectionController controller;
    /**
     * Shared with the application: the dialog writes its fields directly and persists them through
     * saveInspection.
     */
    Inspection localInspection;

    private EditText notes;
    private EditText inchargeName;
    private ImageView signature;

    /**
     * Request code sent to SignatureActivity; onActivityResult also requires the custom result
     * code below rather than RESULT_OK.
     */
    public static final int INSPECTION_SIGNATURE_REQUEST_CODE = 12001;
    public static final int INSPECTION_SIGNATURE_RESULT_CODE = 12002;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mView = inflater.inflate(R.layout.fragment_send_inspection, null);
        builder.setView(mView)
                .setPositiveButton(R.string.save_submit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // submitInspection saves the draft even when validation or the network
                        // check fails, so entered text is kept.
                        submitInspection();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only non-empty text overwrites the stored values, so clearing a field
                        // before cancelling leaves the earlier note or name in place.
                        if (!TextUtils.isEmpty(notes.getText().toString())) {
                            localInspection.notes = notes.getText().toString();
                        }
                        if (!TextUtils.isEmpty(inchargeName.getText().toString())) {
                            localInspection.siteInchargeName = inchargeName.getText().toString();
                        }
                        saveInspection(localInspection);
                        getDialog().cancel();
                    }
                });
        app = (YottaApplication) getActivity().getApplication();
        builder.setMessage(app.getProfile().literals.lbl_message_submit_inspection);

        controller = new InspectionController(getActivity());
        // Must be read before the fields are filled below, because the watchers and the setText
        // calls read this object.
        localInspection = app.getCurrentInspection();

        notes = (EditText) mView.findViewById(R.id.inspection_notes);
        inchargeName = (EditText) mView.findViewById(R.id.inspection_acc);

        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a real change from the stored note counts. Restoring the stored text while
                // the dialog is built gives equal strings, so the signature is kept.
                if (!s.toString().equals(localInspection.notes)) {
                    // A signature made for the old text is discarded: the file is deleted, the
                    // path cleared and the placeholder shown, so a new signature is needed before
                    // submitting. The cleared path reaches storage only at the next
                    // saveInspection.
                    if (!localInspection.keepSignAfterModification && localInspection.siteInchargeLocalUrl != null) {
                        File imageFile = new File(localInspection.siteInchargeLocalUrl);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        localInspection.siteInchargeLocalUrl = null;
                        signature.setImageResource(R.drawable.sign);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        inchargeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as for the notes, compared against the stored in-charge name.
                if (!s.toString().equals(localInspection.siteInchargeName)) {
                    if (!localInspection.keepSignAfterModification && localInspection.siteInchargeLocalUrl != null) {
                        File imageFile = new File(localInspection.siteInchargeLocalUrl);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        localInspection.siteInchargeLocalUrl = null;
                        signature.setImageResource(R.drawable.sign);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Filling the fields fires the watchers registered above, but the text equals the stored
        // values, so they leave the signature alone.
        if (localInspection.notes != null) {
            notes.setText(localInspection.notes);
        }
        if (localInspection.siteInchargeName != null) {
            inchargeName.setText(localInspection.siteInchargeName);
        }

        signature = (ImageView) mView.findViewById(R.id.inspection_signature);
        // A stored path is loaded as an image; if the file is gone, setImageViewFromPath loads
        // nothing.
        if (localInspection.siteInchargeLocalUrl != null) {
            setImageViewFromPath(signature, localInspection.siteInchargeLocalUrl);
        } else {
            signature.setImageResource(R.drawable.sign);
        }

        signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signature starts only when none is stored and both fields are non-empty. A
                // stored one can be cleared by editing the text unless keepSignAfterModification
                // is set.
                if (TextUtils.isEmpty(localInspection.siteInchargeLocalUrl)) {
                    if (TextUtils.isEmpty(notes.getText().toString()) || TextUtils.isEmpty(inchargeName.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.incharge_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent inchargeSign = new Intent(getActivity(), SignatureActivity.class);
                        startActivityForResult(inchargeSign, INSPECTION_SIGNATURE_REQUEST_CODE);
                    }
                } else {
                    Toast.makeText(getActivity(), app.getProfile().literals.lbl_inspection_already_signed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Dialog dialog = builder.create();
        // A touch outside would close the dialog without running either button's save, so it is
        // turned off.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void submitInspection() {

        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            // Notes, name and signature path must all be non-empty. The toast names the first
            // missing one in the order notes, name, signature, and any text entered is still
            // saved.
            if (TextUtils.isEmpty(notes.getText().toString()) || TextUtils.isEmpty(localInspection.siteInchargeLocalUrl) || TextUtils.isEmpty(inchargeName.getText().toString())) {
                if (TextUtils.isEmpty(notes.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.invalid_comments, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(inchargeName.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.invalid_incharge_name, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(localInspection.siteInchargeLocalUrl)) {
                    Toast.makeText(getActivity(), R.string.incharge_signature_missing, Toast.LENGTH_SHORT).show();
                }
                if (!TextUtils.isEmpty(notes.getText().toString())) {
                    localInspection.notes = notes.getText().toString();
                }
                if (!TextUtils.isEmpty(inchargeName.getText().toString())) {
                    localInspection.siteInchargeName = inchargeName.getText().toString();
                }
                saveInspection(localInspection);
            } else {
                // All checks passed, so both fields are copied even though they are known to be
                // non-empty.
                localInspection.notes = notes.getText().toString();
                localInspection.siteInchargeName = inchargeName.getText().toString();
                UserProfile profile = app.getProfile();

                // Without a profile the creator and submitter fields keep their earlier values.
                if (profile != null) {
                    localInspection.createdBy = profile.userId;
                    localInspection.lastSubmittedBy = profile.userId;
                }

                // The flag is saved before the service starts, so the stored copy already shows
                // the submission in progress.
                localInspection.isSubmissionInProcess = true;
                saveInspection(localInspection);
                app.setCurrentInspection(localInspection);

                Intent subInspectionService =
                        new Intent(getActivity(), SubmitInspectionService.class);
                subInspectionService.putExtra("INSPECTION_SUBMISSION", YottaConstants.INSPECTION_SUBMIT);
                // From Android O a background app must start the service with
                // startForegroundService; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(subInspectionService);
                } else {
                    getActivity().startService(subInspectionService);
                }

                getDialog().cancel();
                // Closes the host activity after handing the submission to the service.
                getActivity().finish();
            }
        } else {
            // Offline, the draft is saved with the same non-empty rule as cancel, and nothing is
            // sent.
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            if (!TextUtils.isEmpty(notes.getText().toString())) {
                localInspection.notes = notes.getText().toString();
            }
            if (!TextUtils.isEmpty(inchargeName.getText().toString())) {
                localInspection.siteInchargeName = inchargeName.getText().toString();
            }
            saveInspection(localInspection);
            // Posts UpdateList on the default EventBus so subscribers can refresh after the draft
            // is saved.
            EventBus.getDefault().post(new UpdateList(true));
        }
    }

    /**
     * Persists through the controller, then sets the same object as the application's current
     * inspection.
     */
    private void saveInspection(Inspection sInspection) {
        controller.saveInspection(sInspection);
        app.setCurrentInspection(sInspection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs the custom result code and a non-null intent with a sign_path extra; the new path
        // is then shown and saved at once.
        if (requestCode == INSPECTION_SIGNATURE_REQUEST_CODE && resultCode == INSPECTION_SIGNATURE_RESULT_CODE && data != null) {
            String localUrl = data.getStringExtra("sign_path");
            if (localUrl != null) {
                localInspection.siteInchargeLocalUrl = localUrl;
                setImageViewFromPath(signature, localInspection.siteInchargeLocalUrl);
                saveInspection(localInspection);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setImageViewFromPath(ImageView mView, String mUrl)
    {
        // For a missing file nothing is loaded, leaving the view's current image. NO_CACHE makes
        // Picasso skip its memory cache, so the file on disk is read each time, and fit() scales
        // it to the view's size.
        File imageFile = new File(mUrl);
        if(imageFile.exists())
        {
            Picasso.with(getActivity())
                    .load(imageFile)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(mView);
        }
    }
}
