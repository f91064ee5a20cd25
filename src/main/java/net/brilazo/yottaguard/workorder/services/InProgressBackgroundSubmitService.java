/*
 * Runs each intent on an IntentService worker thread. It loads the locally stored in-progress work
 * orders and finds the first one not yet updated to progress. It then starts
 * UpdateMyWorkOrderSubmitService with that order's id, so each run hands off at most one order.
 */
package net.brilazo.yottaguard.workorder.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class InProgressBackgroundSubmitService extends IntentService {

    private static final String TAG = InProgressBackgroundSubmitService.class.getSimpleName();

    public InProgressBackgroundSubmitService(){
        super(InProgressBackgroundSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // get all in progress workorder
        WorkOrderController workOrderController = new WorkOrderController(getApplicationContext());
        List<WorkOrder> workOrderList = workOrderController.getAllWorkOrders(WorkOrderState.INPROGRESS);

        Log.i(TAG, "onHandleIntent In Progress Changes ");

        // stop at the first work order not yet updated to in progress on the server
        WorkOrder inProgressWorkOrder = null;
        boolean isSyncRequired = false;
        // The loop stops once isSyncRequired is true, so the first match is kept. For example,
        // flags [true, false, true] stop at index 1. If no order matches, the variable holds the
        // last order instead.
        for (int i=0; i<workOrderList.size() && !isSyncRequired; i++){
            inProgressWorkOrder = workOrderList.get(i);
            isSyncRequired = !inProgressWorkOrder.isUpdatedToProgress;
        }

        // Nothing is started while the sync service runs, when the list was empty, or when no
        // order needs a sync.
        if (!UpdateMyWorkOrderSubmitService.isServiceRunning(this) && inProgressWorkOrder != null && isSyncRequired) {
            Intent syncIntent = new Intent(this.getApplicationContext(), UpdateMyWorkOrderSubmitService.class);
            syncIntent.putExtra("WORK_ORDER_ID", inProgressWorkOrder.workOrderId);
            startService(syncIntent);
        }
    }
}
