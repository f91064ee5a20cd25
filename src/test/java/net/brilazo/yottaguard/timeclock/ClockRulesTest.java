/*
 * Exercises the clock screen's rules against the test server, which is started before each test.
 * The rules covered are: a clock-out against another job is refused, leaving and re-entering a
 * geofence clears and then restores an open clock-in, a second site offers only a clock-in, a
 * shift that starts later blocks both buttons, a denied location permission closes the screen, and
 * an offline relaunch shows the employee loaded earlier. Several tests start from `clockedIn`,
 * which opens the screen, enters the Riverside main-gate fence and clocks in. Geofence moves come
 * from `Clocking.enter` and `Clocking.exit`, and some tests edit the server's JSON store directly
 * before the screen reads it.
 */
package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.timeclock.models.Job;
import net.brilazo.yottaguard.timeclock.models.WorkPlan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class ClockRulesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the seeded employee, sites and shifts are in the store before
        // any screen logs in.
        TestApp.startServer();
    }

    @Test
    public void refusesAClockOutForAnotherJob() {
        TimeClockActivity clock = clockedIn(0);
        Spinner jobs = clock.findViewById(R.id.jobs_items);
        // The clock-in was made for job 0, so selecting the job at position 1 sets up a clock-out
        // for a job that has no open clock-in.
        jobs.setSelection(1);
        TestApp.settle();

        Clocking.clock(clock, R.id.clock_out);
        TestApp.settle();

        assertEquals("Please clock out for the previously clockedin job", ShadowToast.getTextOfLatestToast());
        // After the refusal the job spinner is back on the clocked-in "Guard" job, and the store
        // still holds only the clock-in reading.
        assertEquals("Guard", ((Job) jobs.getSelectedItem()).jobTitle);
        assertEquals(1, TestApp.server.store().list("timeClockReadings").size());
    }

    @Test
    public void leavingTheSiteClearsItAndComingBackRestoresTheOpenClockIn() {
        TimeClockActivity clock = clockedIn(1);

        // Leaving the fence blanks the site name and disables both buttons, even though a clock-in
        // is still open.
        Clocking.exit("GEO-11-1");
        assertEquals("", ((TextView) clock.findViewById(R.id.profile_site)).getText().toString());
        assertFalse(clock.findViewById(R.id.clock_in).isEnabled());
        assertFalse(clock.findViewById(R.id.clock_out).isEnabled());

        Clocking.enter("GEO-11-1");
        // Re-entering selects work plan 1 ("Concierge") and its job again, which shows the open
        // clock-in was remembered across the exit.
        assertEquals("Concierge", ((WorkPlan) ((Spinner) clock.findViewById(R.id.work_plan_items)).getSelectedItem()).department);
        assertEquals("Front desk", ((Job) ((Spinner) clock.findViewById(R.id.jobs_items)).getSelectedItem()).jobTitle);
        assertTrue(clock.findViewById(R.id.clock_out).isEnabled());
    }

    @Test
    public void atAnotherSiteWhileClockedInOnlyAClockInIsOffered() {
        TimeClockActivity clock = clockedIn(0);
        Clocking.exit("GEO-11-1");

        // A different fence id while clocked in at Riverside shows the other site and allows only
        // a clock-in there.
        Clocking.enter("GEO-21-1");

        assertEquals("Harbour Tower", ((TextView) clock.findViewById(R.id.profile_site)).getText().toString());
        assertTrue(clock.findViewById(R.id.clock_in).isEnabled());
        assertFalse(clock.findViewById(R.id.clock_out).isEnabled());
    }

    @Test
    public void noClockIsOfferedBeforeTheShiftStarts() {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        // Holds the store's lock while the seeded JSON is rewritten, the same lock the other tests
        // take before changing the store.
        synchronized (TestApp.server.store()) {
            // Path to the edited data: first employee, then first site, first work plan and first
            // shift. Every job title of that shift is changed.
            JsonObject shift = TestApp.server.store().list("employees").get(0).getAsJsonObject().getAsJsonArray("sites").get(0).getAsJsonObject()
                    .getAsJsonArray("workPlans").get(0).getAsJsonObject().getAsJsonArray("shifts").get(0).getAsJsonObject();
            for (JsonElement job : shift.getAsJsonArray("jobTitles")) {
                // The shift starts 3 hours and ends 11 hours after now. For example, at 09:00 the
                // shift runs 12:00–20:00, so entering the fence at 09:00 is early.
                job.getAsJsonObject().addProperty("shiftStartTime", LocalDateTime.now().plusHours(3).format(format));
                job.getAsJsonObject().addProperty("shiftEndTime", LocalDateTime.now().plusHours(11).format(format));
            }
        }
        TimeClockActivity clock = Clocking.open();

        Clocking.enter("GEO-11-1");

        assertEquals("You are early for Clock-In. Please wait for your shift time", ShadowToast.getTextOfLatestToast());
        assertFalse(clock.findViewById(R.id.clock_in).isEnabled());
        assertFalse(clock.findViewById(R.id.clock_out).isEnabled());
    }

    @Test
    public void closesWhenLocationIsDenied() {
        // No permissions are granted beforehand, so the screen's first request is for fine
        // location.
        TimeClockActivity clock = TestApp.login("clock@yottaguard.test", "clock123", TimeClockActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(clock).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // Feeds a denial back through the same request code the screen used.
        clock.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // A denial finishes the screen and shows the `fine_geo_location_denied` message.
        assertTrue(clock.isFinishing());
        assertEquals(clock.getString(R.string.fine_geo_location_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTheClockShowsTheEmployeeLoadedLastTime() {
        // One online session loads the employee, then the screen is closed before the network goes
        // off.
        Clocking.open().finish();
        Clocking.network(false);

        // A fresh launch while still logged in lands on the clock screen, and the profile and site
        // names come from data saved during the online session.
        Activity clock = TestApp.launch();

        assertEquals(TimeClockActivity.class, clock.getClass());
        assertEquals("Carla Clockwell (102)", ((TextView) clock.findViewById(R.id.profile_name)).getText().toString());
        Clocking.enter("GEO-11-1");
        assertEquals("Riverside Apartments", ((TextView) clock.findViewById(R.id.profile_site)).getText().toString());
    }

    /** The clock screen at the Riverside main gate, clocked in to the first job of the work plan at this position. */
    private static TimeClockActivity clockedIn(int workPlan) {
        TimeClockActivity clock = Clocking.open();
        Clocking.enter("GEO-11-1");
        ((Spinner) clock.findViewById(R.id.work_plan_items)).setSelection(workPlan);
        // Settles after the work-plan selection so the jobs for that plan are in place before
        // clocking in.
        TestApp.settle();
        Clocking.clock(clock, R.id.clock_in);
        // The clock-out button turning on marks the clock-in as done. Callers rely on this state.
        TestApp.waitUntil(() -> clock.findViewById(R.id.clock_out).isEnabled());
        return clock;
    }
}
