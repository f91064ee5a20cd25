/*
 * Sends the cleanup broadcast after a full login and checks that it logs the user out. The login
 * screen is started as a new cleared task. The logged-in flag, the profile, the stored geo
 * locations and the registered fences are all gone, yet the saved login result keeps the user
 * name. The test walks the started activities until it reaches the login screen, then builds that
 * screen from the same intent.
 */
package net.brilazo.yottaguard.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.controller.GeoFenceController;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YottaConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanupReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        BackgroundHost.reboot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void theReLoginActionLogsOutAndBringsTheLoginScreen() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        TestApp.next(LoadingActivity.class);
        // Waiting for all three fences makes the later empty check prove that the cleanup removed
        // them.
        TestApp.waitUntil(() -> BackgroundHost.registeredFences().size() == 3);

        // The log-out broadcast the receiver is registered for.
        context.sendBroadcast(new Intent(YottaConstants.CLEANUP_TEXT).setPackage(context.getPackageName()));

        // Other activities may be started first, so each started intent is skipped until one names
        // LoginActivity.
        Intent started = TestApp.nextStarted();
        while (!LoginActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = TestApp.nextStarted();
        }
        // Masking with both flags compares only these two bits, so any other flags on the intent
        // do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        // Building the activity from the started intent shows that it really displays the login
        // button.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        assertNotNull(login.findViewById(R.id.login_layout_login_btn));
        assertFalse(PrefManager.getBool(context, "IS_LOGGED_IN", true));
        assertNull(new ProfileController(context).getProfile());
        assertTrue(new GeoFenceController(context).getAllGeoLocations().isEmpty());
        assertTrue(BackgroundHost.registeredFences().isEmpty());
        // The user name survives logout even though the profile is cleared.
        assertEquals("supervisor@yottaguard.test", new LoginController(context).getLoginResult().userName);
    }
}
