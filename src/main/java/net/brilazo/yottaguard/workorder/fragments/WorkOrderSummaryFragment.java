/*
 * Shows a summary of a work order before it is completed. On OK it records labor time and marks
 * the order COMPLETED in the local store; when online, it also starts SubmitWorkOrderService and
 * tells WorkOrderListFragment to reload. onAttach looks the work order up by the id argument and
 * falls back to the application's current work order when the local store has none. onCreateDialog
 * fills the summary views from that order, and submitWo reads the extra-minutes field set up
 * there.
 */
package net.brilazo.yottaguard.workorder.fragments;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderTimeSlotsAdapter;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;
import net.brilazo.yottaguard.workorder.services.SubmitWorkOrderService;

public class WorkOrderSummaryFragment extends DialogFragment {
    private EditText cutomCount;
    private WorkOrderController controller;
    /**
     * Argument key holding the work order id given to getInstance.
     */
    public static final String SUMMARY_WO_ID = "summary_woid";
    private WorkOrder workOrder;
    private String woId;
    private boolean isLocalWorkOrder = false;

    public static WorkOrderSummaryFragment getInstance(String woId) {
        WorkOrderSummaryFragment fragment = new WorkOrderSummaryFragment();
        Bundle args = new Bundle();
        args.putString(SUMMARY_WO_ID, woId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            controller = new WorkOrderController(getActivity());
            woId = getArguments().getString(SUMMARY_WO_ID);
            System.out.println("Work Order Received" + woId);
            // A record from the local store takes precedence; isLocalWorkOrder records that the
            // order came from the store rather than from the application.
            workOrder = controller.getWorkOrderForWorkOrderId(woId);
            if(workOrder != null) {
                isLocalWorkOrder = true;
            }
            else
                workOrder = ((YottaApplication)getActivity().getApplication()).getCurrentWorkOrder();
        } catch (ClassCastException e) {
            // Any ClassCastException raised above, such as from casting the application to
            // YottaApplication, is rethrown with a message that names the host activity.
            throw new ClassCastException(activity.toString()
                    + " must implement WoSummaryListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_wo_summary, null);
        setupWoSummary(v);
        builder.setTitle(R.string.wo_summary);
        builder.setView(v)
                // Add action buttons
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                submitWo();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                WorkOrderSummaryFragment.this.getDialog().cancel();
                            }
                        });
        return builder.create();
    }

    private void setupWoSummary(View view) {
        // With no work order the summary views stay empty and cutomCount stays unset.
        if(workOrder != null){
            ((TextView)view.findViewById(R.id.wo_summary_site)).setText(workOrder.siteName);
            ((TextView)view.findViewById(R.id.wo_summary_description)).setText
                    (workOrder.problemDescription);
            ((TextView)view.findViewById(R.id.wo_summary_duration)).setText(String
                    .format("%s %s", getString(R.string.duration),Utils.getDurationString(workOrder.getTotalDuration())));
            cutomCount = (EditText)view.findViewById(R.id.wo_summary_time);
            ListView timeSlotList = (ListView)view.findViewById(R.id.wo_summary_time_slot_list);
            // Each recorded time slot of the work order is listed below the total duration.
            timeSlotList.setAdapter(new WorkOrderTimeSlotsAdapter(getActivity(), workOrder.timeSlots));
        }
    }
    private void submitWo(){
        // The typed extra minutes are added to the recorded total (seconds) before formatting; the
        // field must hold a whole number, or parseLong throws.
        if(!TextUtils.isEmpty(cutomCount.getText().toString())) {
            // Example: a total of 3600 and 15 typed minutes give 3600 + 15 * 60 = 4500, which is
            // then formatted.
            workOrder.laborHours = Utils
                    .getDurationString(workOrder.getTotalDuration() + Long.parseLong(cutomCount
                            .getText().toString().trim()) * 60);
        }
        else {
            // With no extra minutes, a work order with no recorded time is refused: a toast
            // appears and nothing is saved or sent, though the dialog still closes.
            if(workOrder.getTotalDuration() == 0){
                Toast.makeText(getActivity(), R.string.no_time_work_order,
                        Toast.LENGTH_LONG).show();
                return;
            }
            workOrder.laborHours = Utils
                    .getDurationString(workOrder.getTotalDuration());
        }
        // The order is saved as COMPLETED before the network check, so offline the local record is
        // completed even though nothing is submitted.
        workOrder.state = WorkOrderState.COMPLETED;
        controller.saveWorkOrder(workOrder);
        if(NetworkConnection.isConnectedToNetwork(getActivity())) {
            Intent i = new Intent(getActivity(), SubmitWorkOrderService.class);
            i.putExtra("WORK_ORDER_ID", workOrder.workOrderId);
            getActivity().startService(i);
            // The broadcast follows the save, so a list reload it starts reads the updated local
            // record; the host activity is then finished.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(WorkOrderListFragment.WORKORDER_RECEIVER));
            getActivity().finish();
            Toast.makeText(getActivity(), getString(R.string.submitting_work_order), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
