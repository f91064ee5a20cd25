/*
 * Dialog that summarises a template work order and submits or updates it. getInstance puts the
 * order id and a submission type into the arguments. onAttach loads the order from the local
 * controller, falling back to the application's current order. onCreateDialog fills site,
 * description, total duration, time slots and a progress bar. Submitting computes labour hours,
 * saves the order, starts SubmitTemplateWOService, broadcasts a local refresh and finishes the
 * host activity; offline, it only shows a toast.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.templatewo.adapters.WorkOrderTimeSlotsAdapter;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class WorkOrderSummaryFragment extends DialogFragment {


    /**
     * Values for the type argument. The positive button reads Submit only for INP_SUBMISSION and
     * Update otherwise, while only INP_UPDATE adds the in-progress update flag to the service
     * intent.
     */
    public static final int INP_SUBMISSION = 1;
    public static final int INP_UPDATE = 2;
    private static final String SUMMARY_WO_ID = "summary_woid";
    private static final String INPROGRESS_SUBMISSION_TYPE = "submissionType";
    private WorkOrder workOrder;
    private EditText cutomCount;
    private EditText summaryComments;
    private SeekBar progress;
    private WOController controller;
    private String woId;
    private TextView progressText;
    /**
     * True only when the id was found by the controller; only then do progress moves change
     * updatedProgress.
     */
    private boolean isLocalWorkOrder = false;
    private int updatedProgress;
    private int type;

    public static WorkOrderSummaryFragment getInstance(String woId, int type) {

        WorkOrderSummaryFragment summaryFragment = new WorkOrderSummaryFragment();
        Bundle args = new Bundle();
        args.putString(SUMMARY_WO_ID, woId);
        args.putInt(INPROGRESS_SUBMISSION_TYPE, type);
        summaryFragment.setArguments(args);
        return summaryFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any ClassCastException in this block, such as the cast of the application to
        // YottaApplication, is rethrown with the host activity's name in the message.
        try {
            controller = new WOController(getActivity());
            woId = getArguments().getString(SUMMARY_WO_ID);
            type = getArguments().getInt(INPROGRESS_SUBMISSION_TYPE);
            System.out.println("Work Order Received" + woId);
            // A null result means no local record for this id, so the order currently held by the
            // application is used instead.
            workOrder = controller.getWorkOrderForWorkOrderId(woId);
            if (workOrder != null) {
                isLocalWorkOrder = true;
            } else {
                workOrder = ((YottaApplication) getActivity().getApplication()).getCurrentWO();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WoSummaryListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_wo_summary, null);
        setupWoSummary(view);
        builder.setTitle(R.string.wo_summary);
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(type == INP_SUBMISSION ? R.string.submit : R.string.update,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                submitWo();
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WorkOrderSummaryFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    private void setupWoSummary(View view) {
        // With no order, none of the views are filled and the input fields stay unassigned.
        if (workOrder != null) {

            ((TextView) view.findViewById(R.id.wo_summary_site)).setText(workOrder.site);
            ((TextView) view.findViewById(R.id.wo_summary_description)).setText(workOrder.workOrderSummary);
            ((TextView) view.findViewById(R.id.wo_summary_duration)).setText(String.format("%s %s", getString(R.string.duration), Utils.getDurationString(workOrder.getTotalDuration())));
            cutomCount = (EditText) view.findViewById(R.id.wo_summary_time);
            summaryComments = (EditText) view.findViewById(R.id.wo_summary_comments);
            ((ListView) view.findViewById(R.id.wo_summary_time_slot_list)).setAdapter(new WorkOrderTimeSlotsAdapter(getActivity(), workOrder.timeSlots));
            progress = (SeekBar) view.findViewById(R.id.wo_progress);
            progress.setProgress(workOrder.percentageOfWorkDone);
            progress.setOnSeekBarChangeListener(progressChange);
            progressText = (TextView) view.findViewById(R.id.wo_progress_text);
            // The bar, its label and updatedProgress all start at the saved percentage, so
            // submitting without moving the bar keeps the old value.
            setProgress(workOrder.percentageOfWorkDone);
            updatedProgress = workOrder.percentageOfWorkDone;
        }
    }

    /**
     * Keeps progress from going below the saved percentage: with 40 saved, dragging to 25 snaps
     * back to 40, while dragging to 70 is kept. Only user moves are handled, so the setProgress
     * calls made here don't re-enter this branch.
     */
    private SeekBar.OnSeekBarChangeListener progressChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progressChanged, boolean fromUser) {
            YLog.d("Summary", "Fragment" + progressChanged + fromUser);
            if (fromUser) {
                if (progressChanged < workOrder.percentageOfWorkDone) {
                    progress.setProgress(workOrder.percentageOfWorkDone);
                    setProgress(workOrder.percentageOfWorkDone);
                } else {
                    progress.setProgress(progressChanged);
                    setProgress(progressChanged);
                    if (isLocalWorkOrder) {
                        updatedProgress = progressChanged;
                    }

                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void submitWo() {
        // The entry is multiplied by 60 and added to the timed total, so an entry of 15 adds 900.
        // Emptiness is tested before trimming, so only a truly empty field takes the else branch.
        // A non-integer entry makes Long.parseLong throw NumberFormatException.
        if (!TextUtils.isEmpty(cutomCount.getText().toString())) {
            workOrder.laborHours = Utils.getDurationString(workOrder.getTotalDuration() + Long.parseLong(cutomCount.getText().toString().trim()) * 60);
        } else {
            // With no extra entry and no recorded time, a toast is shown and the method returns
            // with the order unchanged.
            if (workOrder.getTotalDuration() == 0) {
                Toast.makeText(getActivity(), R.string.no_time_work_order, Toast.LENGTH_LONG).show();
                return;
            } else {
                workOrder.laborHours = Utils.getDurationString(workOrder.getTotalDuration());
            }
        }
        // Empty comments leave any existing notes on the order untouched.
        if (!TextUtils.isEmpty(summaryComments.getText())) {
            workOrder.notes = summaryComments.getText().toString();
        }

        // Offline, nothing is saved or started, but labour hours and notes already set above stay
        // on the in-memory order.
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            // The submission flag and final progress are written to the order and saved before the
            // service starts; the intent itself carries only the template id and the optional
            // update flag.
            workOrder.isWoInSubmission = true;
            workOrder.percentageOfWorkDone = updatedProgress;
            controller.saveWorkOrder(workOrder);
            Intent intent = new Intent(getActivity(), SubmitTemplateWOService.class);
            intent.putExtra("WORK_ORDER_ID", workOrder.templateWorkOrderId);
            if (type == INP_UPDATE) {
                intent.putExtra("WORK_ORDER_SUBMISSION", YottaConstants.WORK_ORDER_UPDATE_IN_PROGRESS);
            }
            getActivity().startService(intent);
            // Tells local receivers registered for UPDATE_RECEIVER to reload their local
            // work-order data.
            Intent resultIntent = new Intent("UPDATE_RECEIVER");
            resultIntent.putExtra("UPDATE_WO_LOCAL_DATA", true);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resultIntent);

            // Closes the host activity along with this dialog once the work is handed to the
            // service.
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection_error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the value against the bar's maximum; for example, 60 with a maximum of 100 gives
     * "Progress: 60/100". Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    public void setProgress(int progressChanged) {
        progressText.setText(String.format(Locale.ENGLISH, "Progress: %d/%d", progressChanged, progress.getMax()));
    }


}
