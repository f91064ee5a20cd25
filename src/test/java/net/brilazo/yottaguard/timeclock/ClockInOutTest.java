/*
 * Robolectric tests of TimeClockActivity. Clocking.enter and Clocking.exit take a site id such as
 * "GEO-11-1", Clocking.clock presses clock-in or clock-out, and the tests check the buttons and
 * the records kept by TestApp.server.store(). The four cases are a normal in-and-out pair, a
 * clock-in the stopped server cannot take, the host position carried by a reading, and a clock-out
 * on return to the clock-in site after a visit to another site.
 */
package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.timeclock.models.WorkPlan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ClockInOutTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void clocksInAndOutOnline() {
        TimeClockActivity clock = Clocking.open();
        Clocking.enter("GEO-11-1");

        Clocking.clock(clock, R.id.clock_in);
        // The buttons swap only after the clock-in is processed, which is why the test waits
        // rather than asserting at once.
        TestApp.waitUntil(() -> clock.findViewById(R.id.clock_out).isEnabled());
        assertFalse(clock.findViewById(R.id.clock_in).isEnabled());

        Clocking.clock(clock, R.id.clock_out);
        TestApp.waitUntil(() -> clock.findViewById(R.id.clock_in).isEnabled());
        assertFalse(clock.findViewById(R.id.clock_out).isEnabled());

        // The day's sheet is found by timeSheetDate, which is today's yyyy-MM-dd date followed by
        // T00:00:00.
        JsonObject today = TestApp.server.store().find("timeSheetDailyValues", "timeSheetDate", LocalDate.now() + "T00:00:00");
        assertEquals("501", today.get("siteLevelShiftId").getAsString());
        assertEquals("701", today.get("jobTitleId").getAsString());
        JsonArray pairs = today.getAsJsonArray("clockInOuts");
        // Exactly one pair exists, and it has been closed with a clockOutTime.
        assertEquals(1, pairs.size());
        assertEquals(true, pairs.get(0).getAsJsonObject().has("clockOutTime"));
        JsonObject in = TestApp.server.store().list("timeClockReadings").get(0).getAsJsonObject();
        // A delta of 0 requires the coordinates to match exactly.
        assertEquals(39.799, in.get("latitude").getAsDouble(), 0);
        assertEquals(-89.644, in.get("longitude").getAsDouble(), 0);
    }

    @Test
    public void aClockTheServerDoesNotTakeIsReportedAndNotShownAsDone() {
        TimeClockActivity clock = Clocking.open();
        Clocking.enter("GEO-11-1");
        // The toast count is taken before the server stops, so the wait below sees only toasts
        // raised by the failed clock-in.
        int toasts = ShadowToast.shownToastCount();
        TestApp.server.stop();

        Clocking.clock(clock, R.id.clock_in);

        TestApp.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        // After the failure the buttons keep their first state: clock-in enabled and clock-out
        // disabled.
        assertTrue(clock.findViewById(R.id.clock_in).isEnabled());
        assertFalse(clock.findViewById(R.id.clock_out).isEnabled());
    }

    @Test
    public void aClockCarriesTheHostPositionOnceOneIsKnown() {
        // The position is set before the screen opens, and the reading carries all four decimals
        // of it.
        BackgroundHost.moveHostTo(39.7992, -89.6437);
        TimeClockActivity clock = Clocking.open();
        Clocking.enter("GEO-11-1");

        Clocking.clock(clock, R.id.clock_in);
        TestApp.waitUntil(() -> TestApp.server.store().list("timeClockReadings").size() == 1);

        JsonObject in = TestApp.server.store().list("timeClockReadings").get(0).getAsJsonObject();
        assertEquals(39.7992, in.get("latitude").getAsDouble(), 0);
        assertEquals(-89.6437, in.get("longitude").getAsDouble(), 0);
    }

    @Test
    public void backAtTheClockInSiteAfterAnotherSiteTheOpenClockInIsClockedOut() {
        TimeClockActivity clock = Clocking.open();
        Clocking.enter("GEO-11-1");
        Spinner plans = clock.findViewById(R.id.work_plan_items);
        // Plan 1 is chosen before clocking in; its department and job title are checked after the
        // return.
        plans.setSelection(1);
        TestApp.settle();
        Clocking.clock(clock, R.id.clock_in);
        TestApp.waitUntil(() -> clock.findViewById(R.id.clock_out).isEnabled());
        Clocking.exit("GEO-11-1");
        Clocking.enter("GEO-21-1");
        // At the other site clock-out is disabled, even though the clock-in is still open.
        assertFalse(clock.findViewById(R.id.clock_out).isEnabled());
        Clocking.exit("GEO-21-1");

        Clocking.enter("GEO-11-1");
        // Back at the first site the chosen plan is selected again, and clock-out is enabled once
        // more.
        assertEquals("Concierge", ((WorkPlan) plans.getSelectedItem()).department);
        assertTrue(clock.findViewById(R.id.clock_out).isEnabled());
        Clocking.clock(clock, R.id.clock_out);
        TestApp.waitUntil(() -> TestApp.server.store().list("timeClockReadings").size() == 2);

        JsonObject out = TestApp.server.store().list("timeClockReadings").get(1).getAsJsonObject();
        // The second reading has type 2, names the clock-in site and carries job title 711 of the
        // plan chosen earlier.
        assertEquals(2, out.get("timeClockReadingTypeId").getAsInt());
        assertEquals("GEO-11-1", out.get("geoLocationId").getAsString());
        assertEquals(711, out.get("jobTitleId").getAsInt());
    }
}
