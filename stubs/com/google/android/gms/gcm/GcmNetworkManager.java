/*
 * Stand-in for play-services-gcm's GcmNetworkManager (not served by any registry), written from the
 * app's calls: scheduling a task starts its GcmTaskService at once, or, for a task that needs a
 * network, as soon as one is connected; the service runs onRunTask off the main thread. Not the
 * real library.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class GcmNetworkManager {

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(final Task task) {
        if (task.requiredNetwork != Task.NETWORK_STATE_CONNECTED || isConnected()) {
            start(task);
            return;
        }
        BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (isConnected()) {
                    context.unregisterReceiver(this);
                    start(task);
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

    private void start(Task task) {
        context.startService(new Intent(context, task.service).putExtra(GcmTaskService.EXTRA_TAG, task.tag));
    }

    private boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
