/*
 * Reports a stored work order to the server as started, then hands off to
 * InProgressBackgroundSubmitService. onStartCommand queues the WORK_ORDER_ID extra for a handler
 * on a background HandlerThread. The handler loads the order through WorkOrderController and sends
 * a START request carrying the APPROVED status index, with this service as the request's listener.
 * On success the order is flagged isUpdatedToProgress and saved, the follow-on service starts, and
 * an UPDATE_STATUS broadcast carries the order id. A failure is only logged, and an unauthorized
 * reply with an expired token posts a re-login notification.
 */
package net.brilazo.yottaguard.workorder.services;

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
import net.brilazo.yottaguard.utils.LooperQuitter;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.api.builder.WOActivityBuilder;
import net.brilazo.yottaguard.workorder.api.request.StartWorkOrderRequest;
import net.brilazo.yottaguard.workorder.api.result.WorkOrderActivityResult;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;
import net.brilazo.yottaguard.workorder.model.WorkOrderChangedStatus;

public class UpdateMyWorkOrderSubmitService extends Service implements OnRequestListener {

	private static final String TAG = UpdateMyWorkOrderSubmitService.class.getSimpleName();

	/**
	 * Overwritten by every onStartCommand; each stopSelf call passes this latest value, not the id
	 * of the start whose message is being handled.
	 */
	private int serviceId;
	private WorkOrderController workOrderController;
	private WorkOrder workOrder;
	private LooperQuitter looperQuitter;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public <T> void onRequestResult(DataResult<T> obj) {
		looperQuitter.requestEnded();

		// The flag records that the server accepted the start; it is saved before the follow-on
		// service is launched.
		workOrder.isUpdatedToProgress = true;
		workOrderController.saveWorkOrder(workOrder);

		UpdateMyWorkOrderSubmitService.this.stopSelf(serviceId);
		// stopSelf above does not end this callback, so the follow-on service start and the
		// broadcast still run.
		Intent intent = new Intent(getApplicationContext(), InProgressBackgroundSubmitService.class);
		startService(intent);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("UPDATE_STATUS").putExtra("WORK_ORDER_ID", workOrder.workOrderId));
	}

	@Override
	public <T> void onRequestStart() {
		YLog.d(TAG, "In Progress started");
		// mBuilder is created only here, when the request starts; userUnAuthorizedNotification
		// depends on this having run.
		mBuilder = new NotificationCompat.Builder(UpdateMyWorkOrderSubmitService.this, "submit_inspection");
	}

	@Override
	public <T> void onRequestFail(String errorMsg) {
		looperQuitter.requestEnded();
		// A failed request leaves the stored order unchanged.
		YLog.d(TAG, errorMsg);
		UpdateMyWorkOrderSubmitService.this.stopSelf(serviceId);
	}

	@Override
	public <T> void onRequestFail(DataResult<T> dataResult) {

	}

	@Override
	public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
		// The re-login notice is posted only when the stored login result shows an expired token;
		// either way the service stops.
		boolean isUserRemoved = Utils.hasUserTokenExpired(
				new LoginController(UpdateMyWorkOrderSubmitService.this).getLoginResult());
		if(isUserRemoved){
			userUnAuthorizedNotification();
		}
		UpdateMyWorkOrderSubmitService.this.stopSelf(serviceId);
	}

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private String workOrderId;

	@Override
	public void onCreate() {
		super.onCreate();
		// One background thread handles starts one at a time, in arrival order, off the main
		// thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		looperQuitter = new LooperQuitter(mServiceHandler);
	}

	@Override
	public void onDestroy() {
		looperQuitter.serviceDestroyed();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceId = startId;
		// Get the extra information from the intent
		Message msg = mServiceHandler.obtainMessage();
		// A START_STICKY restart can deliver a null intent; it becomes a null id, which makes the
		// handler stop the service.
		msg.obj = intent != null ? intent.getStringExtra("WORK_ORDER_ID") : null;
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
		return Service.START_STICKY;
	}

	/**
	 * With no id there is nothing to send, so the service stops at once.
	 */
	private void submitINPWorkOrders() {
		if(workOrderId != null) {
			workOrderController = new WorkOrderController(this);
			workOrder = workOrderController.getWorkOrderForWorkOrderId(workOrderId);
			submitWotoProgress(workOrder);
		} else {
			stopSelf(serviceId);
		}
	}
	private int lastStartId;
	private void submitWotoProgress(WorkOrder workOrder) {
		WorkOrderChangedStatus status = new WorkOrderChangedStatus();
		// The START request carries the APPROVED state's index as its status.
		status.statusId = WorkOrderState.APPROVED.getIndex();
		status.workOrderId = workOrder.workOrderId;
		StartWorkOrderRequest request = new StartWorkOrderRequest();
		request.requestDelegate = new WOActivityBuilder<WorkOrderActivityResult>(UpdateMyWorkOrderSubmitService.this,
				WorkOrderActivityResult.class);
		request.context = UpdateMyWorkOrderSubmitService.this;
		request.status = status;
		request.requestType = WOActivityBuilder.WOActivityType.START;
		// requestStarted is called before execute, so it precedes the requestEnded call in the
		// result and failure callbacks.
		looperQuitter.requestStarted();
		request.requestDelegate.execute(request);
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			workOrderId = (String) msg.obj;
			submitINPWorkOrders();

			lastStartId = msg.arg1;
		}
	}


	NotificationManager manager;


	/**
	 * Same scan as SubmitWorkOrderService.isServiceRunning, matching this class's name.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(UpdateMyWorkOrderSubmitService.class.getCanonicalName())) {
				return true;
			}
		}
		return false;
	}

	private NotificationCompat.Builder mBuilder;

	private void userUnAuthorizedNotification() {

		mBuilder.setProgress(100,100,false);
		mBuilder.setOngoing(false);

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		mBuilder.setSmallIcon(R.drawable.icn_guard_notification);

		style.bigText(this.getString(R.string.user_unauthorized_notification));
		mBuilder.setContentText(this.getString(R.string.user_unauthorized_notification));
		mBuilder.setStyle(style);

		Intent resultIntent = new Intent(this, LoginActivity.class).setAction(YottaConstants.CLEANUP_TEXT)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent notificationPI = PendingIntent.getActivity(this, YottaConstants.CLEANUP_REQUESTCODE, resultIntent, PendingIntent.FLAG_IMMUTABLE);
		mBuilder.addAction(0, this.getString(R.string.action_re_login), notificationPI);

		// The manager is looked up on first use and kept in the field.
		if (manager == null) {
			manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		manager.notify(YottaConstants.CLEANUP_NOTIFICATION_ID, mBuilder.build());
	}
}
