/*
 * Checks the service picker against TestApp's server: which services a login's rights offer, that
 * every home list's menu opens the picker, and what choosing an entry does. TestApp.switchService
 * carries one home to another service's home, and the tests chain it across the homes. openPicker
 * clicks the service_selection menu item and waits until the ServicesChangeFragment, found under
 * its simple class name tag, has a view. offered reads the entries back from the list's adapter in
 * display order.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.adapter.ServicesListAdapter;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.fragments.ServicesChangeFragment;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaguard.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicePickerTest {

    @Before
    public void setUp() throws Exception {
        // Each test logs in against a freshly started server.
        TestApp.startServer();
    }

    @Test
    public void theChosenServiceOpensAndTheNextStartOpensItAgain() {
        InspectionHomeActivity inspections = TestApp.login("projects@yottaguard.test", "pass1234", InspectionHomeActivity.class);

        TestApp.switchService(inspections, YottaServicesAvailable.YOTTA_PROJECTS, PWOHomeActivity.class);

        // Switching finishes the old home, and the next launch opens the chosen service's home, so
        // the choice is kept across starts.
        assertTrue(inspections.isFinishing());
        assertEquals(PWOHomeActivity.class, TestApp.launch().getClass());
    }

    @Test
    public void onlyTheServicesTheRightsAllowAreOffered() {
        InspectionHomeActivity requester = TestApp.login("two.requester@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        // assertEquals on lists compares order, so the adapter must list inspection first and
        // template work orders second, with nothing else.
        assertEquals(Arrays.asList(YottaServicesAvailable.YOTTA_INSPECTION, YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER),
                offered(openPicker(requester)));
    }

    @Test
    public void theInspectionAndProjectListsOpenThePicker() {
        InspectionHomeActivity inspections = TestApp.login("projects@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        PWOHomeActivity projects = TestApp.switchService(inspections, YottaServicesAvailable.YOTTA_PROJECTS, PWOHomeActivity.class);
        // Each switch goes through the current home's own picker, so one chain covers the
        // inspection, project and project-inspection homes.
        ProjectInspectionHomeActivity projectInspections = TestApp.switchService(projects,
                YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS, ProjectInspectionHomeActivity.class);
        TestApp.switchService(projectInspections, YottaServicesAvailable.YOTTA_INSPECTION, InspectionHomeActivity.class);
    }

    @Test
    public void theTemplateWorkOrderListOpensThePicker() {
        InspectionHomeActivity requester = TestApp.login("two.requester@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        WoHomeActivity workOrders = TestApp.switchService(requester, YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER, WoHomeActivity.class);
        TestApp.switchService(workOrders, YottaServicesAvailable.YOTTA_INSPECTION, InspectionHomeActivity.class);
    }

    @Test
    public void theWorkOrderListOpensThePicker() {
        InspectionHomeActivity requester = TestApp.login("wo.requester@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        WorkOrderHomeActivity workOrders = TestApp.switchService(requester, YottaServicesAvailable.YOTTA_WORKORDER, WorkOrderHomeActivity.class);
        TestApp.switchService(workOrders, YottaServicesAvailable.YOTTA_INSPECTION, InspectionHomeActivity.class);
    }

    @Test
    public void choosingTheServiceInUseOnlyClosesThePicker() {
        InspectionHomeActivity inspections = TestApp.login("projects@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        ServicesChangeFragment picker = openPicker(inspections);
        ListView list = picker.getView().findViewById(R.id.service_list);
        // Drains the activities the home started on its own, so the final assertNull sees only
        // what the click starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the home's own start-up requests
        }

        // Row 0 is taken as the service already in use, here inspections.
        list.performItemClick(null, 0, 0);
        TestApp.settle();

        // The picker is removed, the home stays, and no activity is started.
        assertNull(inspections.getSupportFragmentManager().findFragmentByTag(ServicesChangeFragment.class.getSimpleName()));
        assertFalse(inspections.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static ServicesChangeFragment openPicker(FragmentActivity home) {
        shadowOf(home).clickMenuItem(R.id.service_selection);
        // A one-element array lets the lambda store the fragment it found, since a lambda can only
        // capture effectively final locals.
        ServicesChangeFragment[] shown = new ServicesChangeFragment[1];
        // Waits for both the fragment being added and its view being created, because the callers
        // read the list from getView().
        TestApp.waitUntil(() -> (shown[0] = (ServicesChangeFragment) home.getSupportFragmentManager()
                .findFragmentByTag(ServicesChangeFragment.class.getSimpleName())) != null && shown[0].getView() != null);
        return shown[0];
    }

    private static List<YottaServicesAvailable> offered(ServicesChangeFragment picker) {
        ServicesListAdapter adapter = (ServicesListAdapter) ((ListView) picker.getView().findViewById(R.id.service_list)).getAdapter();
        List<YottaServicesAvailable> services = new ArrayList<>();
        // Collects the items in adapter order, which the rights test compares as an ordered list.
        for (int i = 0; i < adapter.getCount(); i++) {
            services.add(adapter.getItem(i));
        }
        return services;
    }
}
