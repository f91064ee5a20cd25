/*
 * Covers the user data sync service from three entry points: the repeating alarm set while the
 * site fences are registered, and direct starts with a revoked token or with no network. A closed
 * visit is uploaded and removed only in the first case. In the other two the service stops itself,
 * the visit stays on the device and the server receives nothing.
 */
package net.brilazo.yottaguard.services;

import static net.brilazo.yottaguard.services.DataSyncJobServiceTest.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UserDataSyncServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so each test gets its own controller over the
     * application context.
     */
    private final UserTimeSlotsController controller = new UserTimeSlotsController(context);

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        BackgroundHost.reboot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void theHalfHourAlarmSetWithTheSiteFencesUploadsAClosedVisit() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        TestApp.next(LoadingActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm is set during the login's loading step, so the test waits for it before
        // inspecting it.
        TestApp.waitUntil(() -> alarms.peekNextScheduledAlarm() != null);
        // Only the repeat interval is checked, not the first trigger time.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());
        // The visit is stored after the alarm exists, so its upload can only come from the alarm
        // firing.
        controller.saveTimeSlot(slot("21", "2026-08-03T07:00:00", "2026-08-03T07:45:00"));

        // Firing the alarm queues the service, and running it performs the upload.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        BackgroundHost.runNextService(UserDataSyncService.class);

        // An empty local list means the visit was deleted after a successful upload.
        TestApp.waitUntil(() -> controller.getAllTimeSlots().isEmpty());
        assertEquals("21", TestApp.server.store().where("userTimeSlots", "userId", "104").get(0).get("siteId").getAsString());
    }

    @Test
    public void aRefusedUploadKeepsTheVisitsForTheNextRun() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        LoginController login = new LoginController(context);
        LoginResult revoked = login.getLoginResult();
        // Replacing the stored access token makes the server refuse the upload.
        revoked.access_token = "revoked";
        login.saveLogin(revoked);
        controller.saveTimeSlot(slot("11", "2026-08-03T08:00:00", "2026-08-03T09:30:00"));
        // get() returns the started service so the test can poll whether it stopped itself.
        UserDataSyncService service = Robolectric.buildService(UserDataSyncService.class).create().startCommand(0, 1).get();

        // Stopping itself marks the end of the run; only after that do the kept slot and the empty
        // server table mean anything.
        TestApp.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, controller.getAllTimeSlots().size());
        assertTrue(TestApp.server.store().list("userTimeSlots").isEmpty());
    }

    @Test
    public void offlineNothingIsSentAndTheVisitsStay() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        // With no active network the service is expected to skip the upload entirely.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.saveTimeSlot(slot("11", "2026-08-03T08:00:00", "2026-08-03T09:30:00"));
        UserDataSyncService service = Robolectric.buildService(UserDataSyncService.class).create().startCommand(0, 1).get();

        TestApp.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, controller.getAllTimeSlots().size());
        assertTrue(TestApp.server.store().list("userTimeSlots").isEmpty());
    }
}
