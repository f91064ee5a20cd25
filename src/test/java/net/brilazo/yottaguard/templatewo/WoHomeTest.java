/*
 * Robolectric tests of the home screen for the requester, approver and technician roles. They
 * check the set-up data a load stores (templates, departments and categories), the visible drawer
 * entries of each role, and the lists read from the server and from the local store. They also
 * cover the approver's status filter, reading technician lists while offline, and later starts
 * that download only the missing set-up data. drawer and descriptions turn the navigation menu and
 * the templates into string lists for comparison.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrdersFilterFragment;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WoHomeTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void requesterGetsSetUpDataTheDrawerOfTheRightsAndTheListsOfServerAndStore() {
        WoHomeActivity home = Steps.open("two.requester");
        // Steps.load's result differs from case to case: 1005 here and after update_templates,
        // 1003 after templates are deleted, 1004 after departments and categories are deleted.
        assertEquals(1005, Steps.load(home));

        WOController store = new WOController(home);
        assertEquals(Arrays.asList("Site repair", "Quick fix"), descriptions(store.getTemplatesForMaintenance()));
        assertTrue(new DepartmentsController(home).getAllDepartments().size() >= 2);
        assertEquals(2, new CategoryController(home).getCateogiesByDepartment(1).size());

        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Rosa Asker", ((TextView) header.findViewById(R.id.nav_profile_name)).getText().toString());
        // The requester sees three drawer entries, and the add button is visible.
        assertEquals(Arrays.asList("Draft", "Submitted", "Returned"), drawer(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.workorder_add).getVisibility());

        // The first list is empty, so nodata_view is shown.
        assertTrue(Steps.shown(home).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.nodata_view).getVisibility());
        // Nine orders are submitted; TWO-9003 is not among them and appears under Returned, on the
        // server list and in the local store alike.
        assertEquals(Arrays.asList("TWO-9001", "TWO-9002", "TWO-9004", "TWO-9005", "TWO-9006", "TWO-9007", "TWO-9008", "TWO-9009", "TWO-9010"),
                Steps.numbers(Steps.view(home, R.id.nav_submitted)));
        assertEquals(Arrays.asList("TWO-9003"), Steps.numbers(Steps.view(home, R.id.nav_returned)));
        assertEquals(Arrays.asList("TWO-9003"), Steps.numbers(store.getAllWorkOrders(net.brilazo.yottaguard.workorder.enums.WorkOrderState.RETURNED)));
    }

    @Test
    public void approverSeesEveryOrderFirstAndFiltersThemByStatus() {
        WoHomeActivity home = Steps.open("two.approver");
        Steps.load(home);
        assertEquals(Arrays.asList("All work orders", "Draft", "Submitted", "Returned", "Pending approval"), drawer(home));
        // The approver's first list shows all ten orders.
        assertEquals(10, Steps.shown(home).size());

        shadowOf(home).clickMenuItem(R.id.filter_data);
        TestApp.settle();
        // The filter dialog is a platform fragment, found by the tag "AssignDialogFragment".
        WorkOrdersFilterFragment filters = (WorkOrdersFilterFragment) home.getFragmentManager().findFragmentByTag("AssignDialogFragment");
        ListView options = filters.getView().findViewById(R.id.filter_list);
        // Choosing filter position 3 leaves only TWO-9002.
        options.performItemClick(null, 3, 3);
        assertEquals(Arrays.asList("TWO-9002"), Steps.numbers(Steps.shown(home)));

        assertEquals(Arrays.asList("TWO-9001", "TWO-9002"), Steps.numbers(Steps.view(home, R.id.nav_pending)));
    }

    @Test
    public void technicianListsAreKeptInTheLocalStoreAndShownFromItOffline() {
        WoHomeActivity home = Steps.open("two.technician");
        // The technician's first list shows TWO-9006, while TWO-9007 is stored as INPROGRESS with
        // isUpdatedToProgress set.
        assertEquals(Arrays.asList("TWO-9006"), Steps.numbers(Steps.shown(home)));
        WorkOrder started = new WOController(home).getWorkOrderForWorkOrderId("9007");
        assertEquals(WorkOrderState.INPROGRESS, started.state);
        assertTrue(started.isUpdatedToProgress);

        // With no active network the device counts as offline, so the lists shown next can only
        // come from the local store.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("TWO-9007"), Steps.numbers(Steps.view(home, R.id.nav_inprogress)));
        assertEquals(Arrays.asList("TWO-9006"), Steps.numbers(Steps.view(home, R.id.nav_mytasks)));
    }

    @Test
    public void aLaterStartDownloadsOnlyTheSetUpDataThatIsMissing() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        WOController store = new WOController(home);
        // With the templates deleted, the next launch loads again and restores both of them.
        store.deleteAllWOTemplates();
        assertEquals(1003, Steps.load(TestApp.launch()));
        assertEquals(2, store.getTemplatesForMaintenance().size());

        new DepartmentsController(home).deleteAllDepartments();
        new CategoryController(home).deleteAllCategories();
        assertEquals(1004, Steps.load(TestApp.launch()));
        assertEquals(2, new CategoryController(home).getCateogiesByDepartment(1).size());

        // A start with every piece of set-up data present launches no activity; the
        // update_templates menu entry then forces a full load.
        WoHomeActivity again = (WoHomeActivity) TestApp.launch();
        TestApp.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(again).clickMenuItem(R.id.update_templates);
        assertEquals(1005, Steps.load(again));
    }

    /** The titles of the drawer entries the user sees, in their order. */
    private static List<String> drawer(WoHomeActivity home) {
        // Hidden entries are skipped, and the visible ones keep the menu's order.
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        List<String> visible = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).isVisible()) {
                visible.add(drawer.getItem(i).getTitle().toString());
            }
        }
        return visible;
    }

    private static List<String> descriptions(List<net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate> templates) {
        List<String> names = new ArrayList<>();
        for (net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate template : templates) {
            names.add(template.description);
        }
        return names;
    }
}
