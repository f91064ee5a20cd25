/*
 * Sends one work order's status change to the server from a background thread and records the
 * result locally. onStartCommand posts each start's WORK_ORDER_ID to a HandlerThread, whose
 * handler loads the order and fires a request with this service as its listener. On success, the
 * order is marked isUpdatedToProgress and saved, UPDATE_STATUS is broadcast, and
 * InProgressUpdateService is started again to pick the next order. On failure or an unauthorized
 * reply the service stops, and in the unauthorized case it first notifies the user if the login
 * token has expired. workOrderId, workOrder and serviceId are fields shared by the handler message
 * and the later callbacks.
 */
package net.brilazo.yottaguard.templatewo.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.templatewo.api.builder.WOActivityBuilder;
import net.brilazo.yottaguard.templatewo.api.request.StartWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.api.result.WorkOrderActivityResult;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderChangedStatus;
import net.brilazo.yottaguard.utils.LooperQuitter;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class UpdateWOSubmitService extends Service implements OnRequestListener {
    private static final String TAG = UpdateWOSubmitService.class.getSimpleName();
    /**
     * Obtained once in onCreate and used only for the re-login notification.
     */
    NotificationManager manager;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private String workOrderId;
    private WOController workOrderController;
    /**
     * Holds the latest start id. stopSelf(serviceId) stops the service only if no newer start has
     * arrived, because Android compares the id with the most recent start.
     */
    private int serviceId;
    private NotificationCompat.Builder mBuilder;
    private int lastStartId;
    /**
     * Loaded in submitINPWorkOrders and read back in onRequestResult, where it is marked and
     * saved.
     */
    private WorkOrder workOrder;
    private LooperQuitter looperQuitter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Tells looperQuitter the service is ending. It received the handler in onCreate and is
        // also told when requests start and end.
        looperQuitter.serviceDestroyed();
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The work runs on a background-priority HandlerThread, which keeps the database reads and
        // request setup off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        looperQuitter = new LooperQuitter(mServiceHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceId = startId;
        // The id travels with the message, so each start sends its own work order.
        Message msg = mServiceHandler.obtainMessage();
        // A sticky restart after the process was killed can deliver a null intent. Then obj is
        // null and submitINPWorkOrders stops the service instead of loading an order.
        msg.obj = intent != null ? intent.getStringExtra("WORK_ORDER_ID") : null;
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service if its process is killed while the
        // service is started.
        return START_STICKY;
    }

    @Override
    public <T> void onRequestStart() {
        YLog.d(TAG, "In Progress started");
        // The builder is created only here, so userUnAuthorizedNotification depends on this
        // callback running before onRequestUnAuthorized.
        mBuilder = new NotificationCompat.Builder(this, "submit_inspection");
    }

    @Override
    public <T> void onRequestResult(DataResult<T> result) {
        // The order is flagged and saved before InProgressUpdateService starts. This ordering
        // makes the next scan skip this order and pick the following one.
        looperQuitter.requestEnded();
        workOrder.isUpdatedToProgress = true;
        workOrderController.saveWorkOrder(workOrder);
        stopSelf(serviceId);
        Intent intent = new Intent(getApplicationContext(), InProgressUpdateService.class);
        startService(intent);
        // Listeners for UPDATE_STATUS receive the id of the order whose status changed.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("UPDATE_STATUS").putExtra("WORK_ORDER_ID", workOrder.templateWorkOrderId));

    }

    @Override
    public <T> void onRequestFail(DataResult<T> result) {

    }

    @Override
    public <T> void onRequestFail(String message) {
        // On failure the order keeps isUpdatedToProgress false, so a later scan by
        // InProgressUpdateService can pick it up again.
        looperQuitter.requestEnded();
        YLog.d(TAG, message);
        stopSelf(serviceId);
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Copies the id from the message into the field that submitINPWorkOrders reads. The
            // handler thread handles messages one at a time.
            workOrderId = (String) msg.obj;
            submitINPWorkOrders();
            lastStartId = msg.arg1;
        }
    }


    /**
     * Getting inp work orders to make server request
     */
    private void submitINPWorkOrders() {
        if (workOrderId != null) {
            workOrderController = new WOController(this);
            workOrder = workOrderController.getWorkOrderForWorkOrderId(workOrderId);
            submitWotoProgress(workOrder);
        } else {
            stopSelf(serviceId);
        }
    }


    /**
     * Making server request to update wo status to "approved"
     */
    private void submitWotoProgress(WorkOrder workOrder) {
        // Builds a status change that asks for the APPROVED state index and carries the order's id
        // and next step id. The request goes out as a START activity with this service as its
        // listener. looperQuitter is told a request is in flight just before it executes.
        WorkOrderChangedStatus status = new WorkOrderChangedStatus();
        status.statusId = WorkOrderState.APPROVED.getIndex();
        status.templateWorkOrderId = workOrder.templateWorkOrderId;
        status.nextStepId = workOrder.nextStepId;

        StartWorkOrderRequest workOrderRequest = new StartWorkOrderRequest();
        workOrderRequest.requestDelegate = new WOActivityBuilder<>(this, WorkOrderActivityResult.class);
        workOrderRequest.context = this;
        workOrderRequest.status = status;
        workOrderRequest.requestType = WOActivityBuilder.WOActivityType.START;
        looperQuitter.requestStarted();
        workOrderRequest.requestDelegate.execute(workOrderRequest);
    }


    /**
     * Scans the services ActivityManager reports as running and matches this class by canonical
     * name. InProgressUpdateService and UpdateWorkOrderService call it to avoid starting a second
     * submit.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UpdateWOSubmitService.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {
        // The notification is shown only when the stored login token has expired. In either case
        // the service then stops for this start.
        if (Utils.hasUserTokenExpired(new LoginController(this).getLoginResult()))
            userUnAuthorizedNotification();
        stopSelf(serviceId);
    }


    /**
     * Posts a finished, dismissible notification. Its action opens LoginActivity with the
     * CLEANUP_TEXT action in a new task, clearing the old one. It uses the fixed cleanup
     * notification id, so a repeat replaces the earlier one.
     */
    private void userUnAuthorizedNotification() {
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        mBuilder.setSmallIcon(R.drawable.icn_guard_notification);

        bigTextStyle.bigText(getString(R.string.user_unauthorized_notification));
        mBuilder.setContentText(getString(R.string.user_unauthorized_notification));
        mBuilder.setStyle(bigTextStyle);
        Intent resultIntent = new Intent(this, LoginActivity.class).setAction(YottaConstants.CLEANUP_TEXT)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, YottaConstants.CLEANUP_REQUESTCODE, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.addAction(0, getString(R.string.action_re_login), resultPendingIntent);
        manager.notify(YottaConstants.CLEANUP_NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the user removes the app's task.
        stopSelf(serviceId);
        super.onTaskRemoved(rootIntent);
    }
}
