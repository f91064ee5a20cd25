package net.brilazo.yottaguard.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.api.request.UpdateUserTimeSlotRequest;
import net.brilazo.yottaguard.api.result.BaseResult;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.model.UserTimeSlot;
import net.brilazo.yottaguard.model.UserTimeSlotsModel;
import net.brilazo.yottaguard.utils.YLog;

/**
 * Uploads the unsynced user time slots and removes them from the local DB once the upload succeeds.
 */
public class UserDataSyncService extends Service {

    /**
     * Created once in onCreate; every start is posted to this handler's background looper, so the
     * network checks and DB reads never run on the main thread.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Only the latest start ID handled on the handler thread is kept; each stop path passes it to
     * stopSelf.
     */
    private int startId;
    /**
     * The last request sent; the success callback deletes only the slots inside it.
     */
    private volatile UpdateUserTimeSlotRequest updateTimeSlotRequest;
    private boolean destroyed;

    /**
     * OnRequestListener
     * Communication callback class for the RequestDelegate class
     */
    private OnRequestListener timeSlotsListener = new OnRequestListener() {
        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            YLog.d("Result", dataResult.toString());
            // Only the slots that were uploaded are deleted, so a slot left out because it has no
            // time out stays in the DB for a later run.
            if (updateTimeSlotRequest != null) {
                UserTimeSlotsController controller = new UserTimeSlotsController(UserDataSyncService.this);
                for (UserTimeSlot slot : updateTimeSlotRequest.model.timeSlots) {
                    // Delete TimeSlots from DB
                    controller.deleteTimeSlot(slot);
                }
                endRequest();
            }

            // stopSelf(int) stops the service only if no newer start has arrived since this ID was
            // recorded.
            stopSelf(startId);
        }

        @Override
        public <T> void onRequestFail(String message) {
            // On any failure the slots stay in the DB and are sent again by the next start.
            endRequest();
            stopSelf(startId);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {
            stopSelf(startId);
        }

        @Override
        public <T> void onRequestStart() {
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            stopSelf(startId);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Background priority keeps this work from competing with the UI thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread, so the work is handed off together with its
        // start ID.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Queued messages run first and a request in flight answers on this looper, so it quits once idle.
        mServiceHandler.post(this::quitWhenIdle);
        super.onDestroy();
    }

    private void endRequest() {
        updateTimeSlotRequest = null;
        quitWhenIdle();
    }

    private void quitWhenIdle() {
        if (destroyed && updateTimeSlotRequest == null) {
            mServiceHandler.getLooper().quit();
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            UserDataSyncService.this.startId = msg.arg1;
            updateUserEntries();
        }
    }

    private void updateUserEntries() {
        if (updateTimeSlotRequest != null) {
            return;
        }
        if (NetworkConnection.isConnectedToNetwork(this)) {
            List<UserTimeSlot> timeSlots = new UserTimeSlotsController(this).getUnSyncedTimeSlots();
            // Nothing unsynced, or only one slot still open, stops the service without uploading;
            // a lone slot is sent once it has its time out.
            if (timeSlots != null && (timeSlots.size() > 1 || timeSlots.size() == 1 && timeSlots.get(0).timeOut != null)) {
                UserTimeSlotsModel model = new UserTimeSlotsModel();
                model.timeSlots.addAll(timeSlots);
                // The last slot is left out while it has no time out yet
                if (model.timeSlots.get(model.timeSlots.size() - 1).timeOut == null) {
                    // Safe to remove because the list holds at least two slots, so at least one is
                    // still uploaded.
                    model.timeSlots.remove(model.timeSlots.size() - 1);
                }
                YLog.d("Time Slots", new Gson().toJson(model.timeSlots));
                updateTimeSlotRequest = new UpdateUserTimeSlotRequest();
                updateTimeSlotRequest.model = model;
                updateTimeSlotRequest.context = getApplicationContext();
                updateTimeSlotRequest.requestType = ProfileBuilder.ProfileRequestType.UPDATE_USERTIMESLOTS;
                updateTimeSlotRequest.requestDelegate = new ProfileBuilder<>(timeSlotsListener, BaseResult.class);
                updateTimeSlotRequest.requestDelegate.execute(updateTimeSlotRequest);
            } else {
                stopSelf(startId);
            }
        } else {
            stopSelf(startId);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops with the last recorded start ID when the app's task is removed.
        stopSelf(startId);
        super.onTaskRemoved(rootIntent);
    }
}
