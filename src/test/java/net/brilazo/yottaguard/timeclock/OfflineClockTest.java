/*
 * Covers clocks made while offline. They are stored locally through `ClockController`, the clock
 * screen updates as if each had been sent, and they are uploaded when connectivity returns.
 * `networkBackRunsTheJob` turns the network on, broadcasts the connectivity change and then runs
 * the started `SubmitClocksInBackground` service by hand. One test checks that a successful upload
 * empties local storage. Another removes the employee so the server refuses the upload, and checks
 * that the clock is kept. A third checks that an offline clock-in still enables the clock-out when
 * a clock date from an earlier day is saved.
 */
package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.timeclock.controller.ClockController;
import net.brilazo.yottaguard.timeclock.services.SubmitClocksInBackground;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineClockTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void storesAnOfflineClockAndSendsItWhenTheNetworkIsBack() {
        Application app = RuntimeEnvironment.getApplication();
        TimeClockActivity clock = Clocking.open();
        Clocking.enter("GEO-11-1");
        // The fence is entered while still online, and the network is cut only afterwards, just
        // before clocking.
        Clocking.network(false);

        Clocking.clock(clock, R.id.clock_in);
        TestApp.settle();
        // The screen moves to the clock-out state even though nothing reached the server.
        assertTrue(clock.findViewById(R.id.clock_out).isEnabled());
        ClockController clocks = new ClockController(app);
        assertEquals(1, clocks.getAllClock().size());
        // One clock is held locally and the server store has no readings yet.
        assertEquals(0, TestApp.server.store().list("timeClockReadings").size());

        networkBackRunsTheJob();

        // Local storage empties only after the background job has sent the clock.
        TestApp.waitUntil(() -> clocks.getAllClock().isEmpty());
        assertEquals(1, TestApp.server.store().list("timeClockReadings").size());
        // Checks the reading type id that the uploaded clock carries.
        assertEquals("1", TestApp.server.store().list("timeClockReadings").get(0).getAsJsonObject().get("timeClockReadingTypeId").getAsString());
    }

    @Test
    public void keepsTheStoredClocksWhenTheServerRefusesThem() {
        Application app = RuntimeEnvironment.getApplication();
        TimeClockActivity clock = Clocking.open();
        Clocking.enter("GEO-11-1");
        Clocking.network(false);
        Clocking.clock(clock, R.id.clock_in);
        TestApp.settle();
        synchronized (TestApp.server.store()) {
            // Removing the seeded employee from the store makes the server refuse the upload.
            TestApp.server.store().list("employees").remove(0);
        }

        networkBackRunsTheJob();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the job's notification no longer says "Submitting", which marks the end of
        // the attempt.
        TestApp.waitUntil(() -> !"Submitting".equals(shadowOf(notifications).getNotification(5000).extras.getString(Notification.EXTRA_TEXT)));
        // After the refusal, the stored clock is still there for a later retry.
        assertEquals(1, new ClockController(app).getAllClock().size());
        assertEquals(0, TestApp.server.store().list("timeClockReadings").size());
    }

    @Test
    public void anOfflineClockInOnALaterDayOffersTheClockOut() {
        TimeClockActivity clock = Clocking.open();
        // Saves a clock date from an earlier day before entering the fence and clocking in
        // offline.
        PrefManager.saveString(clock, "CLOCK_DATE", "2024-01-16T16:30:00");
        Clocking.enter("GEO-11-1");
        Clocking.network(false);

        Clocking.clock(clock, R.id.clock_in);
        TestApp.settle();

        // The clock-out is offered and the clock-in is not, despite the saved earlier date.
        assertTrue(clock.findViewById(R.id.clock_out).isEnabled());
        assertFalse(clock.findViewById(R.id.clock_in).isEnabled());
    }

    /** The network comes back: the dispatcher starts the job it holds, which the host then runs. */
    private static void networkBackRunsTheJob() {
        Application app = RuntimeEnvironment.getApplication();
        // The network must be reported as connected before the broadcast, or the app's receiver
        // would see no network.
        Clocking.network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.settle();
        // The connectivity broadcast should leave a started-service intent for the upload job.
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(SubmitClocksInBackground.class.getName(), job.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is created and given
        // one start command here.
        Robolectric.buildService(SubmitClocksInBackground.class, job).create().startCommand(0, 1);
    }
}
