package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.timeclock.controller.ClockController;
import net.brilazo.yottaguard.timeclock.services.SubmitClocksInBackground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        network(false);

        Clocking.clock(clock, R.id.clock_in);
        TestApp.settle();
        assertTrue(clock.findViewById(R.id.clock_out).isEnabled());
        ClockController clocks = new ClockController(app);
        assertEquals(1, clocks.getAllClock().size());
        assertEquals(0, TestApp.server.store().list("timeClockReadings").size());

        network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.settle();
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(SubmitClocksInBackground.class.getName(), job.getComponent().getClassName());
        Robolectric.buildService(SubmitClocksInBackground.class, job).create().startCommand(0, 1);

        TestApp.waitUntil(() -> clocks.getAllClock().isEmpty());
        assertEquals(1, TestApp.server.store().list("timeClockReadings").size());
        assertEquals("1", TestApp.server.store().list("timeClockReadings").get(0).getAsJsonObject().get("timeClockReadingTypeId").getAsString());
    }

    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
