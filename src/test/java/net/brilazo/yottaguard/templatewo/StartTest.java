/*
 * Robolectric tests of a technician starting order 9006 from My tasks, checked on the server
 * through Flow and in the local database through WOController. Online, the server status moves to
 * 4 and the local order is flagged as updated. Offline, the local order turns INPROGRESS but stays
 * unsent, and CreateJobService schedules a job. Once the network is back and the update services
 * are run by hand, the server catches up and the scheduled flag clears.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.services.CreateJobService;
import net.brilazo.yottaguard.templatewo.services.InProgressUpdateService;
import net.brilazo.yottaguard.templatewo.services.UpdateWOSubmitService;
import net.brilazo.yottaguard.templatewo.services.UpdateWorkOrderService;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The technician starts an approved order, online and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void technicianStartsAnApprovedOrder() {
        WoHomeActivity home = Steps.open("two.technician");
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_mytasks, "TWO-9006");

        Flow.menu(order, R.id.start_work_order);
        // Confirms the start prompt.
        Flow.yes();

        // Starting opens a fresh order screen that shows the start/stop controls.
        TemplateWorkOrderActivity started = TestApp.next(TemplateWorkOrderActivity.class);
        assertEquals(View.VISIBLE, started.findViewById(R.id.wo_template_start_stop_content).getVisibility());
        assertEquals(Arrays.asList("Approved > In Progress"), Flow.history("9006"));
        assertEquals(4, Flow.order("9006").get("statusId").getAsInt());
        WorkOrder local = new WOController(home).getWorkOrderForWorkOrderId("9006");
        assertEquals(WorkOrderState.INPROGRESS, local.state);
        // The local flag records that the server accepted the start.
        assertTrue(local.isUpdatedToProgress);
    }

    @Test
    public void anOrderStartedOfflineIsSentByTheScheduledJobWhenTheNetworkIsBack() {
        Application app = RuntimeEnvironment.getApplication();
        WoHomeActivity home = Steps.open("two.technician");
        // The network is off before the order opens, so the start cannot reach the server.
        Flow.network(false);
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_mytasks, "TWO-9006");

        Flow.menu(order, R.id.start_work_order);
        Flow.yes();
        TestApp.next(TemplateWorkOrderActivity.class);
        // The job service is run by hand; the test then waits for it to store JOB_SCHEDULED as
        // true.
        Flow.run(CreateJobService.class);
        TestApp.waitUntil(() -> PrefManager.getBool(app, "JOB_SCHEDULED", false));
        WorkOrder local = new WOController(home).getWorkOrderForWorkOrderId("9006");
        assertEquals(WorkOrderState.INPROGRESS, local.state);
        assertFalse(local.isUpdatedToProgress);
        // The server still has the earlier status 3.
        assertEquals(3, Flow.order("9006").get("statusId").getAsInt());

        Flow.network(true);
        // The connectivity broadcast is sent by hand after the network is turned back on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The three services are run in this order to push the pending start to the server.
        Flow.run(UpdateWorkOrderService.class);
        Flow.run(InProgressUpdateService.class);
        Flow.run(UpdateWOSubmitService.class);

        Flow.reaches("9006", 4);
        TestApp.waitUntil(() -> new WOController(home).getWorkOrderForWorkOrderId("9006").isUpdatedToProgress);
        // Passing true as the default means the assertion only passes if false was actually
        // stored.
        assertFalse(PrefManager.getBool(app, "JOB_SCHEDULED", true));
    }
}
