/*
 * Checks the inspection lists that the home screen's drawer shows against the test server's fixed
 * data. Each drawer entry lists the inspector's inspections in one state, and the approved entry
 * is only offered to the supervisor. A filter narrows the all list, and pulling down reloads it.
 * Two tests switch lists while an earlier load is still under way, and check that its late result
 * is neither shown nor stored. Inspector.showList picks a drawer entry and returns the loaded
 * RecyclerView, whose rows Inspector.names reads.
 */
package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.model.Inspection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InspectionListsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void eachDrawerEntryListsTheInspectorsInspectionsInThatState() {
        InspectionHomeActivity home = Inspector.home();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // The default inspector lacks the approved entry; the supervisor test below sees it.
        assertFalse(drawer.getMenu().findItem(R.id.nav_insp_approved).isVisible());

        // The all list holds the other five lists' inspections, including ones that appear in two
        // states, in this order.
        assertEquals(Arrays.asList("Riverside March check", "Maple Court walk-through", "Harbour Tower check",
                "Riverside February check", "Maple Court January check", "Riverside boiler room"),
                Inspector.names(Inspector.showList(home, R.id.nav_insp_all)));
        assertEquals(Arrays.asList("Riverside March check", "Maple Court walk-through"),
                Inspector.names(Inspector.showList(home, R.id.nav_insp_submitted)));
        assertEquals(Arrays.asList("Maple Court walk-through", "Harbour Tower check"),
                Inspector.names(Inspector.showList(home, R.id.nav_insp_pending)));
        assertEquals(Arrays.asList("Riverside February check"),
                Inspector.names(Inspector.showList(home, R.id.nav_insp_reinspection)));
        assertEquals(Arrays.asList("Riverside boiler room"),
                Inspector.names(Inspector.showList(home, R.id.nav_insp_inprogress)));
        assertTrue(Inspector.names(Inspector.showList(home, R.id.nav_insp_drafts)).isEmpty());
        // An empty list shows the no-data view.
        assertEquals(View.VISIBLE, home.findViewById(R.id.nodata_view).getVisibility());
    }

    @Test
    public void aDraftsResultStillQueuedWhenAnotherListIsPickedIsDropped() throws Exception {
        InspectionHomeActivity home = Inspector.home();
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag("inspection_list");
        // The list fragment's private "thread" field is reached by reflection to run its looper by
        // hand.
        Field thread = fragment.getClass().getDeclaredField("thread");
        thread.setAccessible(true);

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_insp_drafts, 0);
        // the drafts are read on the list's own thread, which then queues them for the main thread
        shadowOf(((HandlerThread) thread.get(fragment)).getLooper()).idle();

        // The drafts result queued above must not replace the submitted list picked after it.
        assertEquals(Arrays.asList("Riverside March check", "Maple Court walk-through"),
                Inspector.names(Inspector.showList(home, R.id.nav_insp_submitted)));
    }

    @Test
    public void aSubmittedListAnsweringAfterTheInProgressListWasPickedIsNotTakenForIt() {
        InspectionHomeActivity home = Inspector.home();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_insp_submitted, 0);

        assertEquals(Arrays.asList("Riverside boiler room"),
                Inspector.names(Inspector.showList(home, R.id.nav_insp_inprogress)));
        // The late submitted response must not be stored as in-progress inspections, checked here
        // with id 501.
        assertNull(new InspectionController(home).getInspection(501));
    }

    @Test
    public void theApprovedListIsOfferedWithTheApprovedRight() {
        // The supervisor account has the right that shows the approved entry.
        InspectionHomeActivity home = Inspector.home("supervisor@yottaguard.test", "super123");

        assertEquals(Arrays.asList("Harbour Tower January check"),
                Inspector.names(Inspector.showList(home, R.id.nav_insp_approved)));
    }

    @Test
    public void theFilterNarrowsTheAllListToOneState() {
        InspectionHomeActivity home = Inspector.home();
        RecyclerView list = Inspector.showList(home, R.id.nav_insp_all);

        shadowOf(home).clickMenuItem(R.id.show_filters);
        DialogFragment[] filters = new DialogFragment[1];
        // Waits until the filter dialog is attached and its view is built. The one-element array
        // lets the lambda hand the fragment out.
        TestApp.waitUntil(() -> (filters[0] = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("InspectionFilterFragment")) != null && filters[0].getView() != null);
        ListView options = filters[0].getView().findViewById(R.id.filter_list);
        // Clicks the row whose label is the "pending" string; the view argument is unused here.
        options.performItemClick(null, position(options, home.getString(R.string.pending)), 0);
        TestApp.settle();

        // The same RecyclerView, shown before filtering, now holds only the pending inspections.
        assertEquals(Arrays.asList("Maple Court walk-through", "Harbour Tower check"), Inspector.names(list));
    }

    @Test
    public void pullingDownLoadsTheListAgain() throws Exception {
        InspectionHomeActivity home = Inspector.home();
        RecyclerView list = Inspector.showList(home, R.id.nav_insp_reinspection);
        // The server's store is edited under its lock so the server does not read it mid-change.
        synchronized (TestApp.server.store()) {
            for (JsonElement inspection : TestApp.server.store().list("inspections")) {
                // Every server inspection gets flag 1, after which the reloaded reinspection list
                // is empty and shows the no-data view.
                inspection.getAsJsonObject().addProperty("flag", 1);
            }
        }

        SwipeRefreshLayout refresh = home.findViewById(R.id.inspection_list_refresh);
        pullDown(refresh);
        TestApp.waitUntil(() -> home.findViewById(R.id.nodata_view).getVisibility() == View.VISIBLE);

        // The refresh indicator is cleared once the reload finishes.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void theInProgressListReplacesTheStoredInProgressInspectionsWithTheServers() {
        InspectionHomeActivity home = Inspector.home();
        InspectionController store = new InspectionController(home);
        Inspection gone = new Inspection();
        gone.inspectionId = 490;
        // A stored in-progress inspection (flag 5) that the server does not list.
        gone.flag = 5;
        gone.inspectionName = "Deleted on the server";
        store.saveInspection(gone);

        Inspector.showList(home, R.id.nav_insp_inprogress);

        // The stored one is gone, and the server's inspection 506 is now stored and marked local.
        assertNull(store.getInspection(490));
        assertTrue(store.getInspection(506).isLocal);
    }

    /**
     * Rows are either a TextView or hold one with id filter_name. A label that is not offered
     * fails the test.
     */
    private static int position(ListView options, String text) {
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            View row = options.getAdapter().getView(i, null, options);
            TextView label = row instanceof TextView ? (TextView) row : row.findViewById(R.id.filter_name);
            if (text.contentEquals(label.getText())) {
                return i;
            }
        }
        throw new AssertionError(text + " is not offered");
    }

    /** A finger dragging the list down from its top. */
    private static void pullDown(SwipeRefreshLayout refresh) throws ReflectiveOperationException {
        // Down at y=100, moves from y=120 to 400 in 20-pixel steps, and up at 400: a 300-pixel
        // drag. Event times advance by y milliseconds.
        long now = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 240, 400, 0));
        // The layout must be refreshing once released, or the drag did not trigger it.
        assertTrue(refresh.isRefreshing());
        // The spinner's animation hands over to the listener at its end; animations are not drawn
        // here, so the hand-over is made directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }
}
