/*
 * Shows a notification for each incoming Firebase data message, but only while the stored
 * "IS_LOGGED_IN" flag is true. The title and text come from the payload's "title" and "message"
 * entries, and any "workorder" or "inspection" JSON strings in the payload are parsed with Gson
 * after the notification is posted. Notification IDs come from a static counter in YottaConstants
 * that this class increments and wraps. When Firebase issues a new token, it is stored under
 * "gcm_token" and the default preferences flag "sentTokenToServer" is reset to false.
 */
package net.brilazo.yottaguard.gcm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class ResidentPushMessageListener extends FirebaseMessagingService {

    /**
     * Keys read from the RemoteMessage data map; a missing key yields null, and the code below
     * handles null for each of them.
     */
    private static final String PUSH_TITLE = "title";
    private static final String PUSH_MESSAGE = "message";

    private static final String WORKORDER_DETAILS = "workorder";

    private static final String INSPECTION_DETAILS = "inspection";

    public ResidentPushMessageListener() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message that arrives while logged out is dropped completely: no notification is posted
        // and no payload parsing runs.
        boolean isLoggedIn = PrefManager.getBool(this, "IS_LOGGED_IN", false);
        String wo = data.get(WORKORDER_DETAILS);
        String inspection = data.get(INSPECTION_DETAILS);
        if (isLoggedIn) {
            sendNotification(data.get(PUSH_TITLE), data.get(PUSH_MESSAGE), wo, inspection);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is written through PrefManager, but the sent flag goes to the default
        // SharedPreferences, so the two values live in separate preference stores.
        PrefManager.saveString(this, "gcm_token", token);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each new token sets this flag back to false, whatever its earlier value was.
        sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
    }

    private void sendNotification(String title, String msg, String wo, String inspection) {
        // A fresh ID for each message keeps notify() from replacing an earlier notification. The
        // counter wraps so it stays bounded: 19999 becomes 20000 and is used, while 20000 becomes
        // 20001 and is reset to 105.
        YottaConstants.PUSH_NOTIFICATION_ID++;
        if (YottaConstants.PUSH_NOTIFICATION_ID > 20000) {
            YottaConstants.PUSH_NOTIFICATION_ID = 105;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "message_inspection");
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle(title);
        // Only short titles are shown as given. A 14-character title is used, but a 15-character
        // or null title is replaced by the app name in both the collapsed and the expanded view.
        if (title != null && title.length() < 15) {
            bigText.setBigContentTitle(title);
            mBuilder.setContentTitle(title);
        } else {
            bigText.setBigContentTitle(getString(R.string.app_name));
            mBuilder.setContentTitle(getString(R.string.app_name));
        }
        mBuilder.setSmallIcon(R.drawable.icn_guard_notification);
        bigText.bigText(msg);
        mBuilder.setContentText(msg);
        mBuilder.setStyle(bigText);
        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);

        notificationManager.notify(YottaConstants.PUSH_NOTIFICATION_ID, mBuilder.build());
        // Payload parsing runs only after notify(), so a malformed JSON string cannot stop the
        // notification from appearing.
        if (wo != null) {
            updateLocalWorkOrder(wo);
        }
        if (inspection != null) {
            updateLocalInspection(inspection);
        }
    }

    private void updateLocalInspection(String inspeciton) {
        Inspection mInspection = new Gson().fromJson(inspeciton, Inspection.class);
    }

    private void updateLocalWorkOrder(String workOrder) {
        WorkOrder wo = new Gson().fromJson(workOrder, WorkOrder.class);
    }
}
