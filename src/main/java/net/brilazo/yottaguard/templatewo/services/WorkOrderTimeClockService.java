/*
 * Times work on one work order and stores each timed session as a time slot. A start carrying
 * WORK_ORDER_ID loads the order. A background handler then opens a slot at the current time, shows
 * an ongoing notification with a stop action, and starts a once-per-second tick counter on a
 * second handler. A local STOP_TIMER broadcast closes the slot with the stop time, tick count and
 * comment, saves it to the order, clears the notification, sends UPDATE_TIME and stops the
 * service. The order is held in a static field so other code can read it through getWorkOrder.
 */
package net.brilazo.yottaguard.templatewo.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTimeSlot;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class WorkOrderTimeClockService extends Service {

    private final static int MSG_START_TIMER = 1000;
    /**
     * Tick period in milliseconds. Each tick adds one to count, so count tracks roughly the
     * elapsed whole seconds.
     */
    private final static long TIME_BETWEEN_MESSAGES = 1000L;
    private static final String TAG = WorkOrderTimeClockService.class.getSimpleName();
    /**
     * Static so that getWorkOrder can expose the order being timed without a reference to the
     * service. Each start that carries an id replaces it.
     */
    private static WorkOrder workOrder;
    private Looper mServiceLooper;
    /**
     * Start id taken from the handler message, so stopTimerService stops the service only if no
     * newer start has come in.
     */
    private int stopServiceId;
    private ServiceHandler mServiceHandler;
    private WOController controller;
    private boolean stopTimer = false;
    /**
     * Number of ticks since the timer started, saved as the slot's duration.
     */
    private int count = 0;
    private WorkOrderTimeSlot timeSlot;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the service, not on the background thread. The first message is sent without delay.
     * A stop after about 2.5 seconds therefore sees ticks at 0, 1 and 2 and saves a count of 3.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once stopTimer is set, no further message is queued and the chain ends.
            if (msg.what == MSG_START_TIMER && !stopTimer) {
                count++;
                sendMessageDelayed(obtainMessage(MSG_START_TIMER), TIME_BETWEEN_MESSAGES);
            }
        }
    };

    private BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("STOP_TIMER")) {
                stopTimerService(intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new WOController(this);
        // This thread only runs startTimer. Ticks run on timerHandler, and LocalBroadcastManager
        // delivers the stop broadcast on the main thread.
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String workOrderId = intent.getStringExtra("WORK_ORDER_ID");
            // Unregistering first leaves a single registration of the receiver, however many times
            // the service is started.
            unregisterReceiver();
            registerReceiver();
            if (TextUtils.isEmpty(workOrderId)) {
                // An empty or missing id stops this service without starting a timer.
                stopService(intent);
            } else {
                // The order is loaded and stored before the message is posted, so startTimer finds
                // it set.
                workOrder = controller.getWorkOrderForWorkOrderId(workOrderId);
                Message msg = mServiceHandler.obtainMessage();
                msg.arg1 = startId;
                mServiceHandler.sendMessage(msg);
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        // Quitting the looper ends the HandlerThread created in onCreate.
        mServiceLooper.quit();
        YLog.d(TAG, "Timer Service Distroyed");
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WorkOrderTimeClockService.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static WorkOrder getWorkOrder() {
        return workOrder;
    }

    /**
     * Time-in uses the pattern yyyy-MM-dd'T'HH:mm:ss, the same one used for time-out. A queued
     * tick from an earlier chain is removed before the first new tick is sent.
     */
    private void startTimer() {
        timeSlot = new WorkOrderTimeSlot();
        timeSlot.templateWorkOrderId = workOrder.templateWorkOrderId;
        timeSlot.timeIn = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");

        showNotification();
        timerHandler.removeMessages(MSG_START_TIMER);
        Message msg = timerHandler.obtainMessage(MSG_START_TIMER);
        timerHandler.sendMessage(msg);
    }

    /**
     * Relies on startTimer having created timeSlot. Setting stopTimer keeps the tick handler from
     * scheduling again, and removeMessages drops any tick already queued.
     */
    private void stopTimerService(Intent intent) {
        stopTimer = true;
        timeSlot.timeOut = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
        timeSlot.duration = count;
        timeSlot.comment = intent.getStringExtra("WORK_ORDER_COMMENTS");

        workOrder.timeSlots.add(timeSlot);
        controller.saveWorkOrder(workOrder);

        timerHandler.removeMessages(MSG_START_TIMER);
        removeNotification();

        Intent updateIntent = new Intent("UPDATE_TIME");

        // The force-stop flag is passed on only when the stop broadcast carried it as true.
        if (intent.getBooleanExtra("WORK_ORDER_FORCE_STOPPED", false))
            updateIntent.putExtra("WORK_ORDER_FORCE_STOPPED", true);


        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);


        // Uses the start id saved by the handler, so a newer pending start keeps the service
        // alive.
        stopSelf(stopServiceId);
    }

    private void showNotification() {
        Intent notificationIntent = new Intent(this, TemplateWorkOrderActivity.class);
        notificationIntent.putExtra("WORK_ORDER_ID", workOrder.templateWorkOrderId);
        notificationIntent.putExtra("STOP_TIMER", true);
        // The stop action opens TemplateWorkOrderActivity with STOP_TIMER set instead of stopping
        // the timer directly. FLAG_UPDATE_CURRENT refreshes the extras of an existing pending
        // intent with request code 0.
        PendingIntent stopTimerIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The notification is ongoing, so the user cannot swipe it away while the timer runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, YottaConstants.INSPECTION_SUBMISSION_CHANNEL)
                .setSmallIcon(R.drawable.ic_yotta_timer)
                .setContentTitle(String.format("%s %s ", getString(R.string.work_order_number), workOrder.workOrderNumber))
                .setContentText(workOrder.workOrderSummary)
                .addAction(R.drawable.ic_color_picker_red, getString(R.string.stop_timer), stopTimerIntent)
                .setOngoing(true);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(YottaConstants.WORK_ORDER_TIMER_NOTIFICATION_ID, builder.build());
    }

    private void removeNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(YottaConstants.WORK_ORDER_TIMER_NOTIFICATION_ID);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task only clears the notification; the timer and the service keep running.
        removeNotification();
    }

    private void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(stopServiceReceiver, new IntentFilter("STOP_TIMER"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopServiceReceiver);
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            startTimer();
            stopServiceId = msg.arg1;
        }
    }
}
