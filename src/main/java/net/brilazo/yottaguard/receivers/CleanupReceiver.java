package net.brilazo.yottaguard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.utils.YLog;

/**
 * Receives the USER_LOGOUT broadcast: logs the user out and brings the login screen. The
 * submission notifications' re-login action opens the login screen itself instead, since Android
 * 12 and later block a screen started from a receiver that a notification runs.
 */
public class CleanupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        YLog.d("Initiated from Pending Intent of Service", "This is where we re-login and launch Login activity");
        BaseActivity.clearUserData(context);
        Intent login = new Intent(context, LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(login);
    }
}
