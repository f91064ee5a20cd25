/*
 * Stores one closed and one open visit for a logged-in user, starts the upload job and runs the
 * sync service it hands the work to. It then checks that only the closed visit reached the server
 * and only the open one remains on the device. The slot factory is shared with
 * UserDataSyncServiceTest through a static import.
 */
package net.brilazo.yottaguard.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.model.UserTimeSlot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSyncJobServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    /**
     * Builds an unsaved visit; a null timeOut marks the visit as still open.
     */
    static UserTimeSlot slot(String siteId, String timeIn, String timeOut) {
        UserTimeSlot slot = new UserTimeSlot();
        slot.siteId = siteId;
        slot.timeIn = timeIn;
        slot.timeOut = timeOut;
        return slot;
    }

    @Test
    public void theJobUploadsTheClosedVisitsAndKeepsTheOneStillOpen() {
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        UserTimeSlotsController controller = new UserTimeSlotsController(context);
        controller.saveTimeSlot(slot("11", "2026-08-03T08:00:00", "2026-08-03T09:30:00"));
        controller.saveTimeSlot(slot("12", "2026-08-03T10:00:00", null));

        // The job dispatcher starts the job the geofence receiver scheduled.
        Robolectric.buildService(DataSyncJobService.class).create().startCommand(0, 1);
        // The upload itself is done by the queued UserDataSyncService, which is run explicitly
        // here.
        BackgroundHost.runNextService(UserDataSyncService.class);

        // Local slots drop from two to one once the closed visit is uploaded and removed.
        TestApp.waitUntil(() -> controller.getAllTimeSlots().size() == 1);
        // Server rows are looked up by the logged-in user's id.
        List<JsonObject> sent = TestApp.server.store().where("userTimeSlots", "userId", "104");
        assertEquals(1, sent.size());
        assertEquals("11", sent.get(0).get("siteId").getAsString());
        assertEquals("2026-08-03T09:30:00", sent.get(0).get("timeOut").getAsString());
        assertEquals("12", controller.getAllTimeSlots().get(0).siteId);
    }
}
