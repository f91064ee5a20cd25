/*
 * Runs a work-order time clock as a started service. onStartCommand loads the work order named by
 * the WORK_ORDER_ID extra into a static field and posts the start id to a background handler. That
 * handler opens a new time slot, shows an ongoing notification and starts a one-second tick loop.
 * A local "STOP_TIMER" broadcast closes the slot with its end time, elapsed seconds and comment,
 * appends it to the work order and saves it through the controller. It then cancels the ticks and
 * the notification, broadcasts "UPDATE_TIME" and stops the service. Stopping relies on startTimer
 * having run first, because it reads timeSlot and startTime.
 */
package net.brilazo.yottaguard.workorder.services;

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
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.model.WorkOrder;
import net.brilazo.yottaguard.workorder.model.WorkOrderTimeSlot;

public class WorkOrderTimeClockService extends Service {

	private static final String TAG = WorkOrderTimeClockService.class.getSimpleName();
	/**
	 * Static, so getWorkOrder lets other classes read the order last loaded by onStartCommand
	 * without binding to the service.
	 */
	private static WorkOrder workOrder;
	private static final int MSG_START_TIMER = 1000;
	private static final long TIME_BETWEEN_MESSAGES = 1000;

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private int stopServiceId;
	private WorkOrderController controller;
	private boolean stopTimer = false;
	private WorkOrderTimeSlot timeSlot;
	/**
	 * Goes up by one per tick while the timer runs; the saved duration comes from startTime, not
	 * from this count.
	 */
	private int count = 0;
	/**
	 * Set from elapsedRealtime in startTimer; it is the base that stopTimerService subtracts to
	 * get the duration.
	 */
	private long startTime;

	private Handler timerHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Each tick posts the next one a second later, so the loop lasts until stopTimer is
			// set or stopTimerService removes the pending message.
			if(msg.what == MSG_START_TIMER){
				if(!stopTimer){
					count++;
					sendMessageDelayed(obtainMessage(MSG_START_TIMER), TIME_BETWEEN_MESSAGES);
				}
			}
		}
	};


	private BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("STOP_TIMER")){
				stopTimerService(intent);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		controller = new WorkOrderController(this);
		// Start messages are handled on this background thread rather than the main thread;
		// onDestroy quits its looper.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {			
			String workOrderId = intent.getStringExtra("WORK_ORDER_ID");
			// Starting broadcast receiver
			registerReceiver();
			// With a missing or empty id, no order is loaded and no timer starts; the service asks
			// to be stopped with the incoming intent.
			if(TextUtils.isEmpty(workOrderId)){
				stopService(intent);				
			}else{
				workOrder = controller.getWorkOrderForWorkOrderId(workOrderId);
				Message msg = mServiceHandler.obtainMessage();
				// The start id travels in arg1 so ServiceHandler can keep it for the later
				// stopSelf call.
				msg.arg1 = startId;
				mServiceHandler.sendMessage(msg);
			}			
		}
		// If the system kills the service it is not restarted, so a slot that was never stopped is
		// never saved.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
		mServiceLooper.quit();
		YLog.d(TAG, "Timer Service Distroyed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final class ServiceHandler extends Handler{

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			startTimer();
			stopServiceId = msg.arg1;	
		}		
	}

	/**
	 * A method to check service is running or not.
	 * @param context
	 * @return <code>true</code>If service is running otherwise false.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
			// A service counts as running only if its class name equals this class's canonical
			// name.
			if (runningServiceInfo.service.getClassName().equals(WorkOrderTimeClockService.class.getCanonicalName())) {
				return true;
			}
		}
		return false;
	}

	public static WorkOrder getWorkOrder(){
		return workOrder;
	}

	/**
	 * Starting time clock service
	 */
	private void startTimer(){
		timeSlot = new WorkOrderTimeSlot();
		timeSlot.workOrderId = workOrder.workOrderId;
		timeSlot.timeIn = Utils.getCurrentTime();
		startTime = SystemClock.elapsedRealtime();
		// Notification
		showNotification();
		// Timer
		Message msg = timerHandler.obtainMessage(MSG_START_TIMER);
		timerHandler.sendMessage(msg);
	}

	/**
	 * Stopping time clock service
	 */
	private void stopTimerService(Intent intent){
		stopTimer = true;
		timeSlot.timeOut = Utils.getCurrentTime();
		// duration is recorded in seconds of elapsed real time, which, unlike the tick count, goes
		// on while the device sleeps.
		timeSlot.duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		timeSlot.comment = intent.getStringExtra("WORK_ORDER_COMMENTS");
		workOrder.timeSlots.add(timeSlot);
		//Save in db
		controller.saveWorkOrder(workOrder);
		//Remove the handler
		timerHandler.removeMessages(MSG_START_TIMER);
		//Remove notification
		removeNotification();
		//Send broadcast
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UPDATE_TIME"));
		// stopSelf with a start id ends the service only if no newer start command has come in
		// since that id was stored.
		stopSelf(stopServiceId);
	}

	/**
	 * Showing notification with stop button
	 */
	private void showNotification(){
		Intent intent = new Intent(this, NewWorkOrderActivity.class);
		intent.putExtra("WORK_ORDER_ID", workOrder.workOrderId);
		intent.putExtra("STOP_TIMER", true);
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent gets these
		// extras. The stop action therefore opens NewWorkOrderActivity for the current order with
		// STOP_TIMER true, rather than broadcasting the stop directly.
		PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "submit_inspection")
		.setSmallIcon(R.drawable.ic_yotta_timer)
		.setContentTitle(String.format("%s %s ",getString(R.string.work_order_number),workOrder.workOrderNumber))
		.setContentText(workOrder.problemDescription)
		.addAction(R.drawable.ic_color_picker_red, getString(R.string.stop_timer), notifyPendingIntent)
		.setOngoing(true);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(YottaConstants.WORK_ORDER_TIMER_NOTIFICATION_ID, builder.build());		
	}

	/**
	 * Removing notification if exists
	 */
	private void removeNotification(){
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(YottaConstants.WORK_ORDER_TIMER_NOTIFICATION_ID);
	}

	/**
	 * Starting the broadcast receiver
	 */
	private void registerReceiver(){
		IntentFilter receiverFilter = new IntentFilter("STOP_TIMER");
		// Unregistering first means repeated start commands leave a single registration of the
		// receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopServiceReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(stopServiceReceiver, receiverFilter);
	}

	/**
	 * Stopping the broadcast receiver
	 */
	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopServiceReceiver);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Only the notification is removed here; the open slot is neither closed nor saved.
		removeNotification();
	}
}
