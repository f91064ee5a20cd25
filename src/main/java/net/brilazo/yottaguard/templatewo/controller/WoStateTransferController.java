/*
 * Carries out work-order actions for a TemplateWorkOrderActivity, which must be the context given
 * to the constructor. Submission-style actions hand off to SubmitTemplateWOService through an
 * intent and then close the activity. Status changes build a request from the work order set by
 * setTemplateWorkOrder and run it on a DataApiAsyncTask. Those status requests share one listener,
 * which tells a start apart from the other actions by the isWorkOrderStarted flag. All listeners
 * share the progress dialog field pd, and a details fetch hands the server's work order back to
 * the activity.
 */
package net.brilazo.yottaguard.templatewo.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.api.builder.WOActivityBuilder;
import net.brilazo.yottaguard.templatewo.api.builder.WorkOrderBuilder;
import net.brilazo.yottaguard.templatewo.api.request.AssignWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.api.request.GetWorkOrderDetailsRequest;
import net.brilazo.yottaguard.templatewo.api.request.PutWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.api.request.StartWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.api.result.WorkOrderActivityResult;
import net.brilazo.yottaguard.templatewo.listeners.IWorkOrderStateTransferManager;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderAssignedStatus;
import net.brilazo.yottaguard.templatewo.model.WorkOrderChangedStatus;
import net.brilazo.yottaguard.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class WoStateTransferController implements IWorkOrderStateTransferManager {

    private Context mContext;
    private TemplateWorkOrderActivity activity;
    /**
     * Each listener's onRequestStart overwrites this, so only the most recently shown dialog can
     * be dismissed.
     */
    private ProgressDialog pd;
    private WorkOrder workOrder;
    /**
     * Set by startWo and read by the shared workOrderActivityListener to decide whether a success
     * means "now in progress" or "remove the local copy".
     */
    private boolean isWorkOrderStarted;

    /**
     * The context must be a TemplateWorkOrderActivity; any other context makes this cast throw
     * ClassCastException.
     */
    public WoStateTransferController(Context context) {
        mContext = context;
        activity = (TemplateWorkOrderActivity) mContext;
    }

    /**
     * Must be called before any status action or resubmitWo, since they read statusId,
     * templateWorkOrderId and related fields from this object.
     */
    public void setTemplateWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    @Override
    public void submitWo() {

        // No extras are added, so the service receives no work-order id or submission kind for a
        // plain submit.
        Intent intent = new Intent(activity, SubmitTemplateWOService.class);
        activity.startService(intent);
        activity.finish();
    }

    @Override
    public void updateWo() {

    }

    @Override
    public void resubmitWo() {

        Intent intent = new Intent(activity, SubmitTemplateWOService.class);
        // The id and the re-submit flag tell the service which stored work order to send and how.
        intent.putExtra("WORK_ORDER_ID", workOrder.templateWorkOrderId);
        intent.putExtra("WORK_ORDER_SUBMISSION", YottaConstants.WORK_ORDER_RE_SUBMIT);
        activity.startService(intent);
        activity.finish();
    }

    @Override
    public void approveWo() {

        Intent intent = new Intent(activity, SubmitTemplateWOService.class);
        intent.putExtra("WORK_ORDER_SUBMISSION", YottaConstants.WORK_ORDER_APPROVAL_SUBMIT);
        activity.startService(intent);
        activity.finish();
    }

    @Override
    public void deleteWo() {

    }

    @Override
    public void startWo() {

        // Setting the flag before the request runs lets the shared listener mark the work order in
        // progress when the reply arrives.
        isWorkOrderStarted = true;
        WorkOrderChangedStatus workOrderChangedStatus = new WorkOrderChangedStatus();
        workOrderChangedStatus.statusId = workOrder.statusId;
        workOrderChangedStatus.templateWorkOrderId = workOrder.templateWorkOrderId;

        StartWorkOrderRequest statusRequest = new StartWorkOrderRequest();
        statusRequest.context = activity;
        statusRequest.status = workOrderChangedStatus;

        // The request type lets the shared WOActivityBuilder know which server action to perform.
        statusRequest.requestType = WOActivityBuilder.WOActivityType.START;
        statusRequest.requestDelegate = new WOActivityBuilder<>(workOrderActivityListener, WorkOrderActivityResult.class);
        new DataApiAsyncTask(true, activity, null).execute(new AbstractDataRequest[]{statusRequest});
    }

    @Override
    public void reviewerReAssign() {

        Intent intent = new Intent(activity, SubmitTemplateWOService.class);
        intent.putExtra("WORK_ORDER_SUBMISSION", YottaConstants.WORK_ORDER_REASSIGNED_SUBMIT);
        activity.startService(intent);
        activity.finish();

    }

    @Override
    public void reviewCompleteWo(String nextStepId) {

        Intent intent = new Intent(activity, SubmitTemplateWOService.class);
        intent.putExtra("WORK_ORDER_SUBMISSION", YottaConstants.WORK_ORDER_REVIEWER_SUBMIT);
        activity.startService(intent);
        activity.finish();

    }

    @Override
    public void rejectWo(String comment) {

        // A reject carries the current status, the next step and the user's comment as notes.
        WorkOrderChangedStatus workOrderChangeStatus = new WorkOrderChangedStatus();
        workOrderChangeStatus.statusId = workOrder.statusId;
        workOrderChangeStatus.templateWorkOrderId = workOrder.templateWorkOrderId;
        workOrderChangeStatus.nextStepId = workOrder.nextStepId;
        workOrderChangeStatus.notes = comment;

        PutWorkOrderRequest request = new PutWorkOrderRequest();
        request.context = activity;
        request.status = workOrderChangeStatus;

        request.requestType = WOActivityBuilder.WOActivityType.REJECT;
        request.requestDelegate = new WOActivityBuilder<>(workOrderActivityListener, WorkOrderActivityResult.class);
        new DataApiAsyncTask(true, activity, null).execute(new AbstractDataRequest[]{request});
    }

    @Override
    public void returnWo(String comment) {

        // A return goes through AssignWorkOrderRequest, which also carries accountTemplateId,
        // unlike the other status payloads.
        WorkOrderAssignedStatus workOrderAssignedStatus = new WorkOrderAssignedStatus();
        workOrderAssignedStatus.statusId = workOrder.statusId;
        workOrderAssignedStatus.templateWorkOrderId = workOrder.templateWorkOrderId;
        workOrderAssignedStatus.accountTemplateId = workOrder.accountTemplateId;
        workOrderAssignedStatus.notes = comment;
        workOrderAssignedStatus.nextStepId = workOrder.nextStepId;

        AssignWorkOrderRequest request = new AssignWorkOrderRequest();
        request.context = activity;
        request.status = workOrderAssignedStatus;

        request.requestType = WOActivityBuilder.WOActivityType.RETURN;
        request.requestDelegate = new WOActivityBuilder<>(workOrderActivityListener, WorkOrderActivityResult.class);
        new DataApiAsyncTask(true, activity, null).execute(new AbstractDataRequest[]{request});
    }

    @Override
    public void sendBack(String comment) {

        // Send-back fills only the id and the comment; statusId and nextStepId stay at their
        // defaults.
        WorkOrderChangedStatus workOrderChangeStatus = new WorkOrderChangedStatus();
        workOrderChangeStatus.templateWorkOrderId = workOrder.templateWorkOrderId;
        workOrderChangeStatus.notes = comment;

        PutWorkOrderRequest request = new PutWorkOrderRequest();
        request.context = activity;
        request.status = workOrderChangeStatus;

        request.requestType = WOActivityBuilder.WOActivityType.SEND_BACK_APPROVED;
        request.requestDelegate = new WOActivityBuilder<>(workOrderActivityListener, WorkOrderActivityResult.class);
        new DataApiAsyncTask(true, activity, null).execute(new AbstractDataRequest[]{request});
    }

    @Override
    public void cancelWo(String comment) {

        // Cancel sends the same fields as reject but with the CANCEL request type.
        WorkOrderChangedStatus status = new WorkOrderChangedStatus();
        status.statusId = workOrder.statusId;
        status.templateWorkOrderId = workOrder.templateWorkOrderId;
        status.notes = comment;
        status.nextStepId = workOrder.nextStepId;

        PutWorkOrderRequest request = new PutWorkOrderRequest();
        request.context = activity;
        request.status = status;

        request.requestType = WOActivityBuilder.WOActivityType.CANCEL;
        request.requestDelegate = new WOActivityBuilder<>(workOrderActivityListener, WorkOrderActivityResult.class);
        new DataApiAsyncTask(true, activity, null).execute(new AbstractDataRequest[]{request});
    }

    @Override
    public void getWorkOrderDetails(String templateWoId){
        // The reply is parsed as a WorkOrder by WorkOrderBuilder and delivered to the
        // workOrderDetails listener below.
        GetWorkOrderDetailsRequest detailsRequest = new GetWorkOrderDetailsRequest();
        detailsRequest.templateWOId = templateWoId;
        detailsRequest.context = activity;
        detailsRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_WO_DETAILS;
        detailsRequest.requestDelegate = new WorkOrderBuilder<>(workOrderDetails, WorkOrder.class);
        new DataApiAsyncTask(true, activity, null).execute(new AbstractDataRequest[]{detailsRequest});
    }

    /**
     * Handles the details fetch: it shows a non-cancelable loading dialog, then on success gives
     * the fetched work order to the activity.
     */
    private OnRequestListener workOrderDetails = new OnRequestListener() {

        @Override
        public <T> void onRequestStart() {
            //loading
            pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
            pd.setCancelable(false);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            // This local shadows the field, so the controller's own workOrder is not replaced;
            // only the activity receives the new copy.
            WorkOrder workOrder = (WorkOrder) dataResult.entity;

            cancelProgress();
            activity.updateTemplateWorkOrder(workOrder);
        }

        @Override
        public <T> void onRequestFail(String error) {

            cancelProgress();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {

            cancelProgress();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            // The re-login prompt appears only when the activity reports an expired token; other
            // unauthorized replies produce no visible action.
            if (activity.hasTokenExpired()) {
                activity.showReLoginDialog(activity.getString(R.string.authorization_expired));
            }
        }

    };


    private OnRequestListener workOrderApproveListener = new OnRequestListener() {

        @Override
        public <T> void onRequestStart() {
            //loading
            pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
            pd.setCancelable(false);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {

            cancelProgress();
            activity.notifyWoChange();
            activity.finish();

        }

        @Override
        public <T> void onRequestFail(String error) {

            activity.displayError(error);
            cancelProgress();

        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {
            pd.cancel();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            if (activity.hasTokenExpired()) {
                activity.showReLoginDialog(activity.getString(R.string.authorization_expired));
            }
        }

    };

    /**
     * Shared by startWo, rejectWo, returnWo, sendBack and cancelWo; on success it always refreshes
     * and closes the activity.
     */
    private OnRequestListener workOrderActivityListener = new OnRequestListener() {

        @Override
        public <T> void onRequestStart() {
            //loading
            pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
            pd.setCancelable(false);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            pd.cancel();

            // After a start, the work order is stored as INPROGRESS, with statusId set to that
            // state's index, and a fresh TemplateWorkOrderActivity is opened. The flag is reset so
            // the next action through this listener takes the other branch.
            if(isWorkOrderStarted){
                workOrder.state = WorkOrderState.INPROGRESS;
                workOrder.statusId = WorkOrderState.INPROGRESS.getIndex();
                workOrder.isUpdatedToProgress = true;
                activity.saveWorkOrder(workOrder);
                isWorkOrderStarted = false;
                Intent intent = new Intent(activity, TemplateWorkOrderActivity.class);
                activity.startActivity(intent);
            }else {
                // For reject, return, send-back and cancel, the local copy is looked up by
                // templateWorkOrderId, and a delete is issued only when a stored copy exists.
                WOController controller = new WOController(mContext);
                WorkOrder savedWorkOrder = controller.getWorkOrderForWorkOrderId(workOrder.templateWorkOrderId);
                if(savedWorkOrder!= null){
                    controller.deleteWorkOrder(workOrder);
                }
            }
            // Both branches end here, so the activity always broadcasts the change and closes
            // after a successful reply.
            activity.notifyWoChange();
            activity.finish();

        }

        @Override
        public <T> void onRequestFail(String error) {

            pd.cancel();
            // Clearing the flag stops a failed start from being treated as a start when a later
            // reject or cancel succeeds.
            isWorkOrderStarted = false;
            // An empty or null server message falls back to the generic activity-failure string.
            if(TextUtils.isEmpty(error)){
                activity.displayError(activity.getString(R.string.activity_failure));
            }else {
                activity.displayError(error);
            }

        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {
            pd.cancel();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            if (activity.hasTokenExpired()) {
                activity.showReLoginDialog(activity.getString(R.string.authorization_expired));
            }
        }

    };

    /**
     * Dismisses the dialog only when one exists and is still showing, so it can run after a dialog
     * is already gone without error.
     */
    private void cancelProgress() {
        if (activity != null && pd != null && pd.isShowing()) {
            pd.cancel();
        }
    }

}
