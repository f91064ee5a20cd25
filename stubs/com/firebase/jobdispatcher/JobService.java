/*
 * Stand-in for firebase-jobdispatcher (not served by any registry), written from the app's calls:
 * scheduling a job starts its JobService at once, or, for a job that needs a network, as soon as
 * one is connected. Not the real library.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * A job that returns false is done; one that returns true goes on until jobFinished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = new Job.Builder().setService(getClass()).setTag(intent.getStringExtra(EXTRA_TAG)).build();
        if (!onStartJob(new JobParameters(job, startId))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * A job that asks to be rescheduled runs again once a network is connected.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            GooglePlayDriver.waitForNetwork(getApplicationContext(), job.job);
        }
        stopSelf(job.startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
