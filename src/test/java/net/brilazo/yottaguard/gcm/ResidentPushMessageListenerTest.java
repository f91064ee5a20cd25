/*
 * Drives the push-message service directly: Robolectric builds it, a RemoteMessage is handed to
 * it, and the shadow of the notification manager shows what was posted. Whether anything appears
 * depends on a user having logged in through TestApp against the local test server started before
 * each test. A new push token is expected in preferences under "gcm_token" first. After a login,
 * it is expected on the server as an active device for that user.
 */
package net.brilazo.yottaguard.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResidentPushMessageListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Its Robolectric shadow records every notification the service posts, and the assertions read
     * them from there.
     */
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Logins and device registration in these tests go to this local server.
        TestApp.startServer();
    }

    /** FCM hands the service each data message as a RemoteMessage made from the message's bundle. */
    private void deliver(String title, String message) {
        Bundle data = new Bundle();
        // "from" is set along with the data fields, as in a real data message.
        data.putString("from", "1000000000");
        data.putString("title", title);
        data.putString("message", message);
        // A freshly created service gets each message, and onMessageReceived is called directly
        // rather than through FCM delivery.
        Robolectric.buildService(ResidentPushMessageListener.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aLoggedInUserSeesTheMessageOnItsChannel() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);

        deliver("Site alert", "Door left open at Riverside Apartments");

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification must be posted on the "message_inspection" channel.
        assertEquals("message_inspection", shown.get(0).getChannelId());
        assertEquals("Site alert", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door left open at Riverside Apartments", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aLongTitleGivesWayToTheAppName() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);

        deliver("Inspection approved", "Maple Court passed");

        // With the title "Inspection approved" the notification shows the app name instead, while
        // the shorter "Site alert" above is kept as sent.
        assertEquals(context.getString(R.string.app_name),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void nothingIsShownToALoggedOutUser() {
        // No login happens first, so the message must be dropped.
        deliver("Site alert", "Door left open at Riverside Apartments");

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsKeptAndRegisteredForTheUserWhoLogsIn() {
        // The token arrives before anyone is logged in, so it can only be kept locally at this
        // point.
        Robolectric.buildService(ResidentPushMessageListener.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PrefManager.getString(context, "gcm_token", null));

        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);

        // Registration happens asynchronously after login, so the test polls the server's store
        // until a device row with this token appears.
        TestApp.waitUntil(() -> !TestApp.server.store().where("userDevices", "deviceToken", "fcm-token-1").isEmpty());
        JsonObject device = TestApp.server.store().where("userDevices", "deviceToken", "fcm-token-1").get(0);
        // The device is tied to the id the test server gives the supervisor account.
        assertEquals(104, device.get("userId").getAsInt());
        assertTrue(device.get("isActive").getAsBoolean());
    }
}
