/*
 * Checks the setup data stored by the first login: zones, sites, inspection models, list items and
 * measurements. The menu entry downloads the models again through the loading screen. When the
 * server is stopped, loading ends with result code 0 and the stored models stay. A user without
 * the submit right gets no models, no loading screen and no add button. modelNames reads the
 * stored models' descriptions in stored order.
 */
package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ItemsController;
import net.brilazo.yottaguard.controller.SiteController;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.model.InspectionModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InspectionSetupTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void theFirstLoginDownloadsTheSetupDataAndTheMenuDownloadsItAgain() {
        InspectionHomeActivity home = Inspector.home();
        Context app = RuntimeEnvironment.getApplication();
        // The counts match the test server's fixed data.
        assertEquals(2, new ZoneController(app).getAllZones().size());
        assertEquals(3, new SiteController(app).getAllSites().size());
        assertEquals(List.of("Building safety check", "Quick walk-through"), modelNames());
        assertEquals(1, new ItemsController(app).getAllListItems().size());
        assertEquals(2, new ItemsController(app).getMeasurements().size());

        synchronized (TestApp.server.store()) {
            // A copy of the second server model, with id "4" and a new description, is added so
            // the next download brings a third model.
            JsonObject added = TestApp.server.store().list("inspectionModels").get(1).getAsJsonObject().deepCopy();
            added.addProperty("accountInspectionModelId", "4");
            added.addProperty("description", "Night patrol");
            TestApp.server.store().list("inspectionModels").add(added);
        }
        shadowOf(home).clickMenuItem(R.id.update_InspectionModels);
        // Runs the loading screen that the menu item starts from the home screen.
        LoadingActivity loading = Inspector.runLoading(home);

        // A finished download ends with result code 1006, and the new model follows the stored
        // two.
        assertEquals(1006, shadowOf(loading).getResultCode());
        assertEquals(List.of("Building safety check", "Quick walk-through", "Night patrol"), modelNames());
    }

    @Test
    public void aFailedDownloadEndsTheLoadingAndKeepsTheStoredModels() {
        InspectionHomeActivity home = Inspector.home();
        TestApp.server.stop();

        shadowOf(home).clickMenuItem(R.id.update_InspectionModels);
        LoadingActivity loading = Inspector.runLoading(home);

        // 0 is Activity.RESULT_CANCELED, and the two models stored at login stay.
        assertEquals(0, shadowOf(loading).getResultCode());
        assertEquals(2, modelNames().size());
    }

    @Test
    public void aUserWithoutTheSubmitRightGetsNoModelsAndNoAddButton() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InspectionHomeActivity home = TestApp.login("wo.requester@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        TestApp.settle();

        // No activity is started after login, so no model download is shown.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.findViewById(R.id.inspection_add).isShown());
        assertEquals(0, modelNames().size());
    }

    private static List<String> modelNames() {
        List<String> names = new ArrayList<>();
        for (InspectionModel model : new InspectionController(RuntimeEnvironment.getApplication()).getModelsforInspections()) {
            names.add(model.description);
        }
        return names;
    }
}
