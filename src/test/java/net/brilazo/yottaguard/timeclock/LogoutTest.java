/*
 * Checks that logging out from the clock screen ends the session and that a different user signing
 * in next registers the device with the push token received earlier. A token is delivered, the
 * clock employee logs in and sends it, then logs out through the menu. The login screen started by
 * the logout is built from that intent, and a second user signs in, confirms the different-user
 * prompt and reaches the inspection home. The server must then hold exactly one active device row
 * for that user, carrying the same token.
 */
package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.gcm.ResidentPushMessageListener;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void logsOutFromTheTimeClockAndTheNextUserRegistersTheDevice() {
        // The push token arrives before anyone logs in, so it must be kept until a user can
        // register it.
        Robolectric.buildService(ResidentPushMessageListener.class).get().onNewToken("push-token-3");
        TimeClockActivity clock = Clocking.open();
        // The `sentTokenToServer` flag shows the token was sent for the first user before logout
        // begins.
        TestApp.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(clock).getBoolean("sentTokenToServer", false));

        assertTrue(shadowOf(clock).getOptionsMenu().findItem(R.id.logout).isVisible());
        shadowOf(clock).clickMenuItem(R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The logout hands control to the login screen through a started intent, and the test
        // builds that screen from this intent.
        Intent next = TestApp.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(clock.isFinishing());
        // The default passed is true, so only a stored false passes this check.
        assertFalse(PrefManager.getBool(clock, "IS_LOGGED_IN", true));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TestApp.signIn(login, "two.requester@yottaguard.test", "pass1234");
        // Signing in as another user raises the `sign_diff_user` prompt, which must be confirmed
        // to continue.
        TestApp.waitUntil(() -> clock.getString(R.string.sign_diff_user).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.next(InspectionHomeActivity.class);
        // Waits for exactly one device row for user "120", so a missing or duplicated registration
        // both fail.
        TestApp.waitUntil(() -> TestApp.server.store().where("userDevices", "userId", "120").size() == 1);
        JsonObject device = TestApp.server.store().where("userDevices", "userId", "120").get(0);
        assertEquals("push-token-3", device.get("deviceToken").getAsString());
        assertTrue(device.get("isActive").getAsBoolean());
    }
}
