/*
 * Stand-in for firebase-jobdispatcher (not served by any registry), written from the app's calls:
 * scheduling a job starts its JobService at once, or, for a job that needs a network, as soon as
 * one is connected. Not the real library.
 */
package com.firebase.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(Job job) {
        if (job.needsNetwork() && !isConnected(context)) {
            waitForNetwork(context, job);
        } else {
            start(context, job);
        }
    }

    static void start(Context context, Job job) {
        context.startService(new Intent(context, job.getService()).putExtra(JobService.EXTRA_TAG, job.getTag()));
    }

    static void waitForNetwork(final Context context, final Job job) {
        BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (isConnected(context)) {
                    context.unregisterReceiver(this);
                    start(context, job);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(networkReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(networkReceiver, filter);
        }
    }

    static boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
