/*
 * Checks the clock screen's first start without pre-granted permissions and the choices shown
 * after a fence is entered. Fine location, read storage and write storage are requested one at a
 * time, each after the previous one is granted. The employee's name then appears, with clock-in
 * disabled until a site is entered. Entering the car-park fence at Riverside fills the site,
 * location, work-plan, shift and job spinners and enables clock-in.
 */
package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.timeclock.models.Job;
import net.brilazo.yottaguard.timeclock.models.Shift;
import net.brilazo.yottaguard.timeclock.models.WorkPlan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndSiteTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void showsTheEmployeeAndTheChoicesOfTheSiteEntered() {
        // Logs in without granting anything first, so the screen has to ask for each permission.
        TimeClockActivity clock = TestApp.login("clock@yottaguard.test", "clock123", TimeClockActivity.class);
        ShadowActivity screen = shadowOf(clock);
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Each loop step expects the next permission in this order. A grant is followed by the
            // request for the following permission.
            ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            screen.grantPermissions(permission);
            // The permission is granted in the shadow and the result is delivered, so the state
            // and the callback agree.
            clock.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        TestApp.waitUntil(() -> ((TextView) clock.findViewById(R.id.profile_name)).length() > 0);
        assertEquals("Carla Clockwell (102)", ((TextView) clock.findViewById(R.id.profile_name)).getText().toString());
        // Clock-in stays off until a fence is entered.
        assertFalse(clock.findViewById(R.id.clock_in).isEnabled());

        // GEO-11-2 is the Riverside car-park fence, unlike the main-gate fence GEO-11-1 used in
        // the other tests.
        Clocking.enter("GEO-11-2");

        assertEquals("Riverside Apartments", ((TextView) clock.findViewById(R.id.profile_site)).getText().toString());
        assertEquals("Riverside car park", ((TextView) clock.findViewById(R.id.job_location)).getText().toString());
        Spinner plans = clock.findViewById(R.id.work_plan_items);
        Spinner shifts = clock.findViewById(R.id.shift_items);
        Spinner jobs = clock.findViewById(R.id.jobs_items);
        // Two work plans, two shifts and two jobs are offered, with the first of each ("Security",
        // "Full day", "Guard") preselected.
        assertEquals(2, plans.getCount());
        assertEquals("Security", ((WorkPlan) plans.getSelectedItem()).department);
        assertEquals(2, shifts.getCount());
        assertEquals("Full day", ((Shift) shifts.getSelectedItem()).shiftName);
        assertEquals("Guard", ((Job) jobs.getSelectedItem()).jobTitle);
        assertEquals(2, jobs.getCount());
        assertTrue(clock.findViewById(R.id.clock_in).isEnabled());
    }
}
