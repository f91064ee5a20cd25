/*
 * Robolectric tests that open the media screen of a work order, or of one table row, choose the
 * show-locations menu item and compare the markers drawn on the map screen with the pictures'
 * geotags. Before each test, setUp starts the test server, installs a MapRenderer that markers()
 * later reads, and grants storage reading; tearDown uninstalls the renderer. The third test moves
 * BackgroundHost between two captures, so each picture takes the host's position at that moment.
 * It then reopens the database and checks that the saved coordinates match the markers.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TableRow;

import com.google.android.gms.maps.model.MarkerOptions;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.MapRenderer;
import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.MapsActivity;
import net.brilazo.yottaguard.db.DbStoreHelper;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.activities.WoMediaActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.Image;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeotagMapTest {

    /**
     * Static so the static markers() helper can reach it; setUp replaces it with a freshly
     * installed renderer before every test.
     */
    private static MapRenderer renderer;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        renderer = MapRenderer.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, undoing the install made in setUp.
        MapRenderer.uninstall();
    }

    @Test
    public void theMapOfAWorkOrdersPicturesMarksEachGeotaggedOne() throws Exception {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        Steps.view(home, R.id.nav_submitted);
        // The first submitted order is the one whose seeded pictures carry the two geotags
        // expected below.
        Steps.tapRow(home, 0);
        TemplateWorkOrderActivity order = TestApp.next(TemplateWorkOrderActivity.class);
        order.findViewById(R.id.work_order_add_picture).performClick();
        WoMediaActivity media = TestApp.next(WoMediaActivity.class);
        // Page 0 of the media screen is the pictures page.
        MediaTest.page(media, 0);
        shadowOf(media).clickMenuItem(R.id.show_locations);
        MapsActivity map = TestApp.next(MapsActivity.class);
        // Each string is title, space, then latitude and longitude as built by markers(); list
        // equality also checks the order the markers were added.
        assertEquals(Arrays.asList("Window frame 39.7991,-89.6442", "Glass on the floor 39.7993,-89.6439"), markers(map));
    }

    @Test
    public void theMapOfATableRowsPicturesMarksItsGeotaggedOne() throws Exception {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        Steps.view(home, R.id.nav_submitted);
        Steps.tapRow(home, 0);
        TemplateWorkOrderActivity order = TestApp.next(TemplateWorkOrderActivity.class);
        // Takes the first data row of the table question found by 7111 on the order screen.
        TableRow row = TableRowsTest.dataRows(AnswerTest.question(order, 7111)).get(0);
        // The second-to-last cell of the row holds that row's media control, so the media screen
        // opened here shows only that row's pictures.
        row.getChildAt(row.getChildCount() - 2).findViewById(R.id.wo_media_content).performClick();
        WoMediaActivity media = TestApp.next(WoMediaActivity.class);
        MediaTest.page(media, 0);
        shadowOf(media).clickMenuItem(R.id.show_locations);

        assertEquals(Arrays.asList("Frame corner 39.7992,-89.6441"), markers(TestApp.next(MapsActivity.class)));
    }

    @Test
    public void picturesTakenOnAWorkOrderAreGeotaggedWhereTheHostIsAndMarkedOnItsMap() throws Exception {
        // Capture intents need an activity to resolve to before the camera button can be used.
        MediaTest.installCamera();
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Steps.newDraft(home, "Burst pipe", 1);
        order.findViewById(R.id.work_order_add_picture).performClick();
        WoMediaActivity media = TestApp.next(WoMediaActivity.class);
        // The host is moved before each capture, so "Split pipe" is tagged 39.78,-89.65 and
        // "Stopcock" 39.8,-89.62.
        BackgroundHost.moveHostTo(39.78, -89.65);
        MediaTest.takePicture(media, "Split pipe");
        BackgroundHost.moveHostTo(39.8, -89.62);
        MediaTest.takePicture(media, "Stopcock");
        shadowOf(media).clickMenuItem(R.id.show_locations);

        // Coordinates print through Java's double formatting, so 39.80 appears as "39.8".
        assertEquals(Arrays.asList("Split pipe 39.78,-89.65", "Stopcock 39.8,-89.62"), markers(TestApp.next(MapsActivity.class)));
        // Closes the database held for the default path before a new controller reads the draft
        // back.
        DbStoreHelper.getInstance(new WOController(home).getDefaultDbPath()).closeDb();
        List<String> saved = new ArrayList<>();
        // The draft made above is the first order in the NEW state.
        for (Image image : new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0).media.images.before) {
            saved.add(image.attachmentName + " " + image.latitude + "," + image.longitude);
        }
        assertEquals(Arrays.asList("Split pipe 39.78,-89.65", "Stopcock 39.8,-89.62"), saved);
        // A connected location client is required: the pictures must be tagged without this toast
        // appearing.
        assertFalse(ShadowToast.showedToast("Google API Client not connected!"));
    }

    /** The markers the map screen puts on the map once it is ready. */
    static List<String> markers(MapsActivity map) {
        List<String> markers = new ArrayList<>();
        // Reads the most recent rendering of the renderer installed in setUp, in the order its
        // markers were added.
        for (MarkerOptions marker : renderer.newest().markers) {
            markers.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        return markers;
    }
}
