/*
 * Exercises geofence transitions end to end after a login has registered the site fences.
 * Simulated enter and exit events create and then close a time slot, and the exit schedules the
 * upload job. A time-clock user's screen shows the entered site, and the pre-Android-O intent
 * service records a visit the same way. An event carrying a Play services error stores nothing.
 * Each test logs in by itself, so setup only starts the server, resets the background host and
 * grants location permission.
 */
package net.brilazo.yottaguard.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.model.UserTimeSlot;
import net.brilazo.yottaguard.services.DataSyncJobService;
import net.brilazo.yottaguard.services.GeofenceTransitionsIntentService;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        BackgroundHost.reboot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void enteringAndLeavingASiteStoresItsTimeSlotThenSchedulesTheUpload() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        TestApp.next(LoadingActivity.class);
        // Waiting for fence 11 specifically guarantees that the transition below targets a
        // registered fence.
        TestApp.waitUntil(() -> BackgroundHost.registeredFences().contains("11"));

        BackgroundHost.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "11");
        List<UserTimeSlot> slots = new UserTimeSlotsController(context).getAllTimeSlots();
        assertEquals(1, slots.size());
        assertEquals("11", slots.get(0).siteId);
        // An enter opens the slot: time in is set and time out is still null.
        assertNotNull(slots.get(0).timeIn);
        assertNull(slots.get(0).timeOut);

        BackgroundHost.transition(Geofence.GEOFENCE_TRANSITION_EXIT, "11");
        slots = new UserTimeSlotsController(context).getAllTimeSlots();
        // The exit updates the same slot instead of adding a second one, so the count stays at
        // one.
        assertEquals(1, slots.size());
        assertNotNull(slots.get(0).timeOut);
        // Running the queued DataSyncJobService confirms that the exit scheduled the upload.
        BackgroundHost.runNextService(DataSyncJobService.class);
    }

    @Test
    public void forATimeClockUserEnteringAFenceShowsItsSiteOnTheClockScreen() {
        // The time-clock login also needs the external storage permissions, on top of the location
        // one granted in setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TimeClockActivity clock = TestApp.login("clock@yottaguard.test", "clock123", TimeClockActivity.class);
        // Time-clock fences carry ids shaped differently from the supervisor's plain site ids.
        TestApp.waitUntil(() -> BackgroundHost.registeredFences().contains("GEO-11-2"));

        BackgroundHost.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "GEO-11-2");

        assertEquals("Riverside Apartments", ((TextView) clock.findViewById(R.id.profile_site)).getText().toString());
    }

    @Test
    public void beforeAndroidOTheIntentServiceRecordsTheVisitTheSameWay() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        TestApp.next(LoadingActivity.class);
        TestApp.waitUntil(() -> BackgroundHost.registeredFences().contains("12"));

        // The event intent is pointed at the intent service instead of the receiver, so the same
        // payload exercises the older delivery path.
        Intent event = BackgroundHost.event(Geofence.GEOFENCE_TRANSITION_ENTER, "12")
                .setClass(context, GeofenceTransitionsIntentService.class);
        // startCommand calls onStartCommand with flags 0 and start id 1. An intent service handles
        // the intent off the calling thread, hence the wait below.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, event).create().startCommand(0, 1);

        TestApp.waitUntil(() -> new UserTimeSlotsController(context).getAllTimeSlots().size() == 1);
        assertEquals("12", new UserTimeSlotsController(context).getAllTimeSlots().get(0).siteId);
    }

    @Test
    public void anEventPlayServicesReportsAsAnErrorStoresNothing() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        TestApp.next(LoadingActivity.class);
        TestApp.waitUntil(() -> BackgroundHost.registeredFences().contains("11"));

        // Play services geofencing reads an error from the gms_error_code extra, so this event
        // parses as failed with GEOFENCE_NOT_AVAILABLE.
        context.sendBroadcast(BackgroundHost.event(Geofence.GEOFENCE_TRANSITION_ENTER, "11")
                .setClass(context, GeofenceTransitionsReceiver.class)
                .putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));

        // Settles instead of waiting, since the expectation is an absence.
        TestApp.settle();
        assertTrue(new UserTimeSlotsController(context).getAllTimeSlots().isEmpty());
    }
}
