package net.brilazo.yottaguard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.brilazo.yottaguard.utils.YLog;

/**
 * Receives the service's pending intent; for now it only logs.
 */
public class CleanupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        YLog.d("Initiated from Pending Intent of Service", "This is where we re-login and launch Login activity");
    }
}
