/*
 * Robolectric tests of the work-order home screen, run against the local API server that setUp
 * starts before each test. An approver signs in to inspections, switches to the work-order service
 * and gets sites, departments and categories in the local store, plus the drawer lists. A
 * technician's server lists are merged into the local store. A relaunch picks up a department made
 * inactive on the server. A setup that fails because the server has stopped sends the user back to
 * the login screen.
 */
package net.brilazo.yottaguard.workorder;

import static net.brilazo.yottaguard.workorder.WorkOrderFlow.numbers;
import static net.brilazo.yottaguard.workorder.WorkOrderFlow.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.controller.SiteController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderHomeTest {
    /**
     * The Robolectric application, used to build controllers that read the local store the screens
     * fill.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void approverReachesTheServiceWithItsReferenceDataAndLists() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The approver lands on the inspection home first. settle lets pending work finish before
        // the options menu is read.
        InspectionHomeActivity inspections = TestApp.login("wo.approver@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        TestApp.settle();
        assertTrue(shadowOf(inspections).getOptionsMenu().findItem(R.id.service_selection).isVisible());
        WorkOrderHomeActivity home = TestApp.switchService(inspections, YottaServicesAvailable.YOTTA_WORKORDER, WorkOrderHomeActivity.class);
        // Waits for both the empty-state view and all four categories, so the reference-data
        // download has finished. Asserting earlier would race it.
        TestApp.waitUntil(() -> home.findViewById(R.id.nodata_view).getVisibility() == View.VISIBLE
                && new CategoryController(context).getAllCategories().size() == 4);

        assertEquals(3, new SiteController(context).getAllSites().size());
        assertEquals(2, new DepartmentsController(context).getAllDepartments().size());
        // Two of the four stored categories belong to department 1.
        assertEquals(2, new CategoryController(context).getCateogiesByDepartment(1).size());
        ListView drawer = home.findViewById(R.id.left_drawer);
        // An approver gets three drawer options, DRAFTS first, and the add button. Compare the
        // technician below.
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals(WorkOrderDrawerOptions.DRAFTS, drawer.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_workorder).getVisibility());
        // numbers gives the listed order numbers as one space-separated text. WO-05006 shows under
        // both SUBMITTED and PENDING_APPROVAL.
        assertEquals("WO-05006", numbers(show(home, WorkOrderDrawerOptions.SUBMITTED)));
        assertEquals("WO-05001 WO-05006", numbers(show(home, WorkOrderDrawerOptions.PENDING_APPROVAL)));
    }

    @Test
    public void technicianListsAreMergedIntoTheLocalStore() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("technician");
        ListView drawer = home.findViewById(R.id.left_drawer);
        // For a technician the drawer starts with MYWORKORDERS, the add button is hidden, and the
        // first list shows only WO-05002.
        assertEquals(WorkOrderDrawerOptions.MYWORKORDERS, drawer.getAdapter().getItem(0));
        assertEquals(View.GONE, home.findViewById(R.id.add_workorder).getVisibility());
        assertEquals("WO-05002", numbers(home.findViewById(R.id.workorder_list)));
        WorkOrderController store = new WorkOrderController(context);
        // The store is keyed by the plain id: "5002" is the order listed as "WO-05002".
        assertEquals(WorkOrderState.APPROVED, store.getWorkOrderForWorkOrderId("5002").state);
        WorkOrder started = store.getWorkOrderForWorkOrderId("5003");
        assertEquals(WorkOrderState.INPROGRESS, started.state);
        // The merge keeps 5003 in progress with its isUpdatedToProgress flag set.
        assertTrue(started.isUpdatedToProgress);

        // Each drawer option filters the list. Going back to MYWORKORDERS shows the first list
        // again.
        assertEquals("WO-05003", numbers(show(home, WorkOrderDrawerOptions.INPROGRESS)));
        assertEquals("WO-05004", numbers(show(home, WorkOrderDrawerOptions.COMPLETED)));
        assertEquals("WO-05002", numbers(show(home, WorkOrderDrawerOptions.MYWORKORDERS)));
    }

    @Test
    public void reopeningTheServiceReplacesTheDepartments() {
        WorkOrderFlow.open("requester");
        assertEquals(2, new DepartmentsController(context).getAllDepartments().size());
        // Locks the server's shared store while changing it, because the server answers requests
        // on its own threads.
        synchronized (TestApp.server.store()) {
            TestApp.server.store().find("departments", "departmentId", "2").addProperty("isActive", false);
        }
        // The relaunch opens the work-order home directly, the service used last. Waiting until
        // one department is left shows the stored list is replaced, not added to.
        assertEquals(WorkOrderHomeActivity.class, TestApp.launch().getClass());
        TestApp.waitUntil(() -> new DepartmentsController(context).getAllDepartments().size() == 1);
    }

    @Test
    public void aFailedSetupGoesBackToTheLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        InspectionHomeActivity inspections = TestApp.login("wo.requester@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        TestApp.settle();
        // Stopping the server after login makes the work-order setup requests fail.
        TestApp.server.stop();
        WorkOrderHomeActivity home = TestApp.switchService(inspections, YottaServicesAvailable.YOTTA_WORKORDER, WorkOrderHomeActivity.class);
        // The failed setup starts LoginActivity and finishes the work-order home.
        assertEquals(LoginActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
