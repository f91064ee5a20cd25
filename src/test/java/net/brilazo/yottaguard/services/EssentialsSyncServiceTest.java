/*
 * Opens the home screen while offline and checks that the essentials are fetched once connectivity
 * returns. The bucket name on the server is changed first, so the new value appearing in the local
 * profile proves the fetch happened after the network came back and not at login.
 */
package net.brilazo.yottaguard.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EssentialsSyncServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void theHomeOpenedOfflineFetchesTheEssentialsOnceANetworkIsBack() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        TestApp.server.store().account(12).getAsJsonObject("applicationEssentials").addProperty("bucketName", "yottaguard-media-2");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the launch below cannot fetch; the original info is kept so it
        // can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(InspectionHomeActivity.class, TestApp.launch().getClass());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Changing the shadow's network info sends no broadcast on its own, so CONNECTIVITY_ACTION
        // is sent by hand to reach the receiver that queues the sync.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BackgroundHost.runNextService(EssentialsSyncService.class);

        TestApp.waitUntil(() -> "yottaguard-media-2".equals(new ProfileController(context).getEssentials().bucketName));
    }
}
