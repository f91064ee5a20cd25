/*
 * Picks one in-progress work order that has not yet been pushed to the server and passes its id to
 * UpdateWOSubmitService, which sends the request. The two services form a loop: after a successful
 * submit, UpdateWOSubmitService starts this service again, so orders go out one at a time until
 * none has isUpdatedToProgress false.
 */
package net.brilazo.yottaguard.templatewo.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class InProgressUpdateService extends IntentService {

    private static final String TAG = InProgressUpdateService.class.getSimpleName();

    public InProgressUpdateService() {
        super(InProgressUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WOController controller = new WOController(getApplicationContext());
        ArrayList<WorkOrder> orders = (ArrayList<WorkOrder>) controller.getAllWorkOrders(WorkOrderState.INPROGRESS);
        boolean isChanged = false;
        WorkOrder orderChanged = null;
        Log.i(TAG, "onHandleIntent In Progress Changes ");
        // The !isChanged condition ends the loop at the first order not yet updated. With flags
        // [true, false, false], only the second order is chosen, and the third waits for a later
        // pass.
        for (int i = 0; i < orders.size() && !isChanged; i++) {
            WorkOrder order = orders.get(i);
            if (!order.isUpdatedToProgress) {
                orderChanged = order;
                isChanged = true;
            }
        }
        // Nothing is started while a submit is already running, so each pass hands over at most
        // one order.
        if (!UpdateWOSubmitService.isServiceRunning(this) && orderChanged != null && isChanged) {
            Intent updateService = new Intent(getApplicationContext(), UpdateWOSubmitService.class);
            updateService.putExtra("WORK_ORDER_ID", orderChanged.templateWorkOrderId);
            startService(updateService);
        }
    }

    /**
     * Returns true if ActivityManager lists an InProgressUpdateService instance among the running
     * services.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (InProgressUpdateService.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
