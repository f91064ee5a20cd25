/*
 * Stand-in for play-services-gcm's GcmNetworkManager (not served by any registry), written from the
 * app's calls: scheduling a task starts its GcmTaskService at once, or, for a task that needs a
 * network, as soon as one is connected; the service runs onRunTask off the main thread. Not the
 * real library.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    static final String EXTRA_TAG = "com.google.android.gms.gcm.TAG";

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onRunTask(new TaskParams(intent.getStringExtra(EXTRA_TAG)));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
