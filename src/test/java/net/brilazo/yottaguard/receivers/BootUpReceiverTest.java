/*
 * Sends BOOT_COMPLETED to the boot receiver and checks that the stored site fences are registered
 * again, but only while the user is logged in. Setup logs in, waits for the three fences and then
 * resets the background host, so any registration seen afterwards comes from the boot broadcast.
 */
package net.brilazo.yottaguard.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        BackgroundHost.reboot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        TestApp.next(LoadingActivity.class);
        TestApp.waitUntil(() -> BackgroundHost.registeredFences().size() == 3);
        BackgroundHost.reboot();
    }

    @Test
    public void afterBootTheStoredSiteFencesAreRegisteredAgain() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        TestApp.waitUntil(() -> BackgroundHost.registeredFences().size() == 3);
        assertTrue(BackgroundHost.registeredFences().containsAll(Arrays.asList("11", "12", "21")));
        // Entering fence 21 and then finding a time slot for site 21 shows the re-registered
        // fences reach the transition handling, not just the registry.
        BackgroundHost.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "21");
        assertEquals("21", new UserTimeSlotsController(context).getAllTimeSlots().get(0).siteId);
    }

    @Test
    public void aLoggedOutUsersFencesAreNotRegistered() {
        // Only the stored login flag is changed; the rest of the logged-in data stays in place.
        PrefManager.saveBool(context, "IS_LOGGED_IN", false);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Settles instead of waiting, because the check is that nothing gets registered, which no
        // condition can wait for.
        TestApp.settle();
        assertTrue(BackgroundHost.registeredFences().isEmpty());
    }
}
