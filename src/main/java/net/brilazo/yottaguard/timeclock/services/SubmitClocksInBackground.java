/*
 * Runs as a Firebase JobDispatcher job that uploads every locally stored Clock reading in one
 * request and deletes the readings once the server returns a result. onStartJob saves the job
 * parameters and runs updateUserEntries, which checks the network, loads the stored clocks, shows
 * an ongoing notification and passes the list to submitClockList. That method builds the request
 * and a SubmitListener that holds the same list, and the listener's callbacks finish the job
 * through the shared parameters field. With no network the job finishes and asks to be
 * rescheduled; with no stored clocks it finishes without a reschedule.
 */
package net.brilazo.yottaguard.timeclock.services;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.timeclock.api.request.ClockinOutListRequest;
import net.brilazo.yottaguard.timeclock.api.result.BaseResult;
import net.brilazo.yottaguard.timeclock.controller.ClockController;
import net.brilazo.yottaguard.timeclock.models.Clock;
import net.brilazo.yottaguard.utils.YLog;

public class SubmitClocksInBackground extends JobService {

    private static final String TAG = "JobSchedulerService";
    /**
     * Created in updateUserEntries and used again by deleteClock after the request returns.
     */
    private ClockController clockController;

    /**
     * Saved in onStartJob so that the later, asynchronous callbacks can finish this same job.
     */
    private JobParameters parameters;

    @Override
    public boolean onStartJob(JobParameters job) {
        YLog.d(TAG, "onStartJob:");
        this.parameters = job;
        updateUserEntries();
        // Returning true tells the dispatcher the work goes on after this method returns;
        // jobFinished is called once the upload ends or is skipped.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        YLog.d(TAG, "onStopJob:");
        // Returning false tells the dispatcher not to retry the job when the system stops it.
        return false;
    }


    /**
     * Sends only when a network connection exists and at least one clock is stored; otherwise it
     * ends the job at once.
     */
    private void updateUserEntries() {
        clockController = new ClockController(this);
        if(NetworkConnection.isConnectedToNetwork(this)) {
            clockController = new ClockController(this);
            List<Clock> currentClock = clockController.getAllClock();
            if(currentClock.size() > 0){
                // Shows the ongoing notification before the request starts, and the listener later
                // replaces it.
                showNotification(true, "Submitting");
                if(NetworkConnection.isConnectedToNetwork(this)){
                    submitClockList(currentClock);
                }else{
                    // Calling onStopJob here only logs. jobFinished with true asks the dispatcher
                    // to run the job again later.
                    onStopJob(parameters);
                    jobFinished(parameters, true);
                }
            }else{
                // Nothing is stored, so the job ends with false and no reschedule.
                onStopJob(parameters);
                jobFinished(parameters, false);
            }
        }else{
            // There is no connection, so the job finishes with true and the upload is tried again
            // later.
            onStopJob(parameters);
            jobFinished(parameters, true);
        }
    }

    // Sends all stored clock-ins/outs in one request; they are deleted locally on success.
    private void submitClockList(List<Clock> currentClock) {
        ClockinOutListRequest request = new ClockinOutListRequest();
        request.clockinout = currentClock;
        // The listener keeps the same list that is sent, so it deletes exactly these clocks and
        // not ones stored after the request began.
        request.requestDelegate = new ProfileBuilder<>(new SubmitListener(request.clockinout), BaseResult.class);
        request.requestType = ProfileBuilder.ProfileRequestType.ALL_CLOCK_IN_OUT;
        request.context = SubmitClocksInBackground.this;
        // Connectivity is checked once more just before sending. Without it the job is finished
        // for a reschedule.
        if(NetworkConnection.isConnectedToNetwork(this))
            request.requestDelegate.execute(request);
        else {
            onStopJob(parameters);
            jobFinished(parameters, true);
        }
    }

    /**
     * Receives the upload outcome and keeps the sent list so that a success removes those clocks
     * from local storage.
     */
    private class SubmitListener implements OnRequestListener {
        private List<Clock> clockinout;

        SubmitListener(List<Clock> currentClock) {
            this.clockinout = currentClock;
        }

        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // Any non-null result counts as success: each sent clock is deleted and a completed
            // notification replaces the ongoing one.
            if (result != null) {
                for(Clock clock: clockinout){
                    deleteClock(clock);
                }
                showNotification(false, "Successful");
            }
            // A reschedule is asked for only when the result is null, so a successful delete ends
            // the job with false.
            jobFinished(parameters, result == null);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestFail(String error) {
            // On failure the clocks stay stored, the error text is shown, and the job is
            // rescheduled so they are sent again.
            Log.d(TAG, "fail "+ error);
            showNotification(false, error);
            jobFinished(parameters, true);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            // Logs the returned entity and shows the result's text in the notification, while the
            // stored clocks are kept.
            Log.i(TAG, "fail " + result.entity);
            showNotification(false, result.toString());
        }
    }

    /**
     * Posts the single upload notification or replaces it. When ongoing it shows an indeterminate
     * bar, since setProgress gets (0, 0, true), and it cannot be swiped away. Otherwise
     * setProgress gets (100, 100, false), which draws a full bar.
     */
    private void showNotification(boolean ongoing, String message) {
        int progress = ongoing ? 0 : 100;
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "submit_inspection");
        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.icn_guard_notification);
        notificationBuilder.setProgress(progress, progress, ongoing);
        notificationBuilder.setOngoing(ongoing);
        // The fixed id 5000 makes each call replace the earlier notification instead of adding a
        // new one.
        notificationManager.notify(5000, notificationBuilder.build());
    }

    /**
     * Removes one sent clock from local storage through the controller made in updateUserEntries.
     */
    private void deleteClock(Clock clock) {
        clockController.deleteClock(clock);
    }
}
