/*
 * Robolectric tests of the projects service, from login through the screens its users see. After
 * logging in and switching service, a test reaches the projects list, then drives the drawer's
 * task lists, a project's details with opening and creating a task, and the project's attachments.
 * Other tests check what a crew account is offered, that assigned and in-progress tasks still show
 * with no network, and what details show for a project the server has dropped. The shown helper
 * waits for a list's adapter before reading its ids, so calls to it also work as waits.
 */
package net.brilazo.yottaguard.pwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaguard.pwo.activities.ProjectAttachmentsActivity;
import net.brilazo.yottaguard.pwo.activities.ProjectDetailsActivity;
import net.brilazo.yottaguard.pwo.adapters.PwoAttachmentsAdapter;
import net.brilazo.yottaguard.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        // Location permission is granted before any screen opens, for every test of the class.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Logs in, picks the projects service and lets its first setup run; the projects list is shown. */
    private PWOHomeActivity openProjects(String user) {
        InspectionHomeActivity home = TestApp.login(user, "pass1234", InspectionHomeActivity.class);
        PWOHomeActivity projects = TestApp.switchService(home, YottaServicesAvailable.YOTTA_PROJECTS, PWOHomeActivity.class);
        // The value TestApp.load returns for the projects screen is checked as part of the first
        // setup.
        assertEquals(1005, TestApp.load(projects));
        return projects;
    }

    /**
     * Waits for the adapter first, so callers can use it right after a screen opens or inside
     * waitUntil.
     */
    private static List<String> shown(RecyclerView list) {
        TestApp.waitUntil(() -> list.getAdapter() != null);
        return TestApp.rowTexts(list, R.id.wo_id);
    }

    private ProjectDetailsActivity openFirstProject() {
        PWOHomeActivity projects = openProjects("projects@yottaguard.test");
        RecyclerView list = projects.findViewById(R.id.workorder_list);
        // Called only to wait for the list to load before a row is tapped.
        shown(list);
        TestApp.tapRow(list, 0);
        return TestApp.next(ProjectDetailsActivity.class);
    }

    @Test
    public void showsTheProjectsAndEachTaskListOfTheDrawer() {
        PWOHomeActivity projects = openProjects("projects@yottaguard.test");
        RecyclerView list = projects.findViewById(R.id.workorder_list);
        assertEquals(Arrays.asList("PWO-0501", "PWO-0502"), shown(list));

        NavigationView drawer = projects.findViewById(R.id.nav_view);
        assertEquals("Pia Planner", ((TextView) drawer.getHeaderView(0).findViewById(R.id.nav_profile_name)).getText().toString());
        List<String> lists = new ArrayList<>();
        // Starts at 1 to skip the first entry; hidden entries are skipped, and each visible list
        // is loaded and read in menu order.
        for (int i = 1; i < drawer.getMenu().size(); i++) {
            MenuItem item = drawer.getMenu().getItem(i);
            if (item.isVisible()) {
                drawer.getMenu().performIdentifierAction(item.getItemId(), 0);
                TestApp.settle();
                TestApp.waitUntil(() -> projects.findViewById(R.id.progress).getVisibility() == View.GONE);
                lists.add(item.getTitle() + ": " + TestApp.rowTexts(list, R.id.wo_id));
            }
        }
        // One task can appear in more than one list, for example in both Submitted and Pending
        // approval, and Draft starts empty.
        assertEquals(Arrays.asList(
                "All work orders: [TWO-9011, TWO-8001, TWO-8002, TWO-8003, TWO-8004, TWO-8005, TWO-8006, TWO-8007, TWO-8008, TWO-8011]",
                "Draft: []", "Submitted: [TWO-8001, TWO-8011]", "Returned: [TWO-8008]",
                "Pending approval: [TWO-9011, TWO-8001, TWO-8002, TWO-8011]", "My tasks: [TWO-8003]", "In progress: [TWO-8004]",
                "Completed: [TWO-8005]", "Pending review: [TWO-8005, TWO-8006]", "Closed: [TWO-8007]"), lists);
    }

    @Test
    public void projectDetailsOpenATaskAndTakeANewOne() {
        ProjectDetailsActivity details = openFirstProject();
        RecyclerView tasks = details.findViewById(R.id.workorder_list);
        // The project's task list holds nine tasks; the row at index 3 is the one opened next.
        assertEquals(Arrays.asList("TWO-9011", "TWO-8001", "TWO-8002", "TWO-8003", "TWO-8004", "TWO-8005", "TWO-8006", "TWO-8007", "TWO-8008"), shown(tasks));

        TestApp.tapRow(tasks, 3);
        TemplateWorkOrderActivity task = TestApp.next(TemplateWorkOrderActivity.class);
        // The task screen's title is the task's own title, not its id.
        assertEquals("Paint the lobby walls", task.getSupportActionBar().getTitle());

        details.findViewById(R.id.add_workorder_project).performClick();
        CreateTemplateWoActivity form = TestApp.next(CreateTemplateWoActivity.class);
        // The new-task form gets the project's id and title as intent extras.
        assertEquals("501", form.getIntent().getStringExtra("project_selected_Id"));
        assertEquals("Riverside Renovation", form.getIntent().getStringExtra("project_selected_title"));
        ((EditText) form.findViewById(R.id.work_order_summary)).setText("Replace the lobby mirror");
        // The create menu item saves the task and moves on to the task screen.
        shadowOf(form).clickMenuItem(R.id.create_wo);
        TestApp.next(TemplateWorkOrderActivity.class);

        // Back on the details screen, the list grows to ten rows and the new task comes first,
        // showing its summary in the row's id slot.
        TestApp.waitUntil(() -> shown(tasks).size() == 10);
        assertEquals("Replace the lobby mirror", shown(tasks).get(0));
    }

    @Test
    public void anAttachmentOpensOrIsDownloaded() {
        ProjectDetailsActivity details = openFirstProject();
        // The attachments button becomes visible only after details have loaded, so it is clicked
        // after that.
        TestApp.waitUntil(() -> details.findViewById(R.id.view_attachments).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.view_attachments).performClick();
        ProjectAttachmentsActivity attachments = TestApp.next(ProjectAttachmentsActivity.class);
        GridView grid = attachments.findViewById(R.id.pwo_attachments_grid);
        PwoAttachmentsAdapter files = (PwoAttachmentsAdapter) grid.getAdapter();
        assertEquals(2, files.getCount());
        assertEquals("Lobby plan.png", files.getItem(0).attachmentName);
        String image = files.getItem(0).uploadedAttachment;
        String sheet = files.getItem(1).uploadedAttachment;
        // Attachment links are built on the server's base address.
        assertTrue(image.startsWith(TestApp.server.getBaseUrl()));

        // The device has a viewer for the image, none for the spreadsheet.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.View";
        shadowOf(attachments.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(image)), viewer);

        // With a viewer present, tapping the image starts a view intent for its URI.
        grid.performItemClick(null, 0, 0);
        Intent opened = TestApp.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(image, opened.getDataString());

        // With no viewer, a snackbar appears; its action queues exactly one download, for the
        // spreadsheet's URI.
        grid.performItemClick(null, 1, 1);
        View decor = attachments.getWindow().getDecorView();
        TestApp.waitUntil(() -> decor.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) attachments.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(sheet, shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void aCrewMemberGetsOnlyHisTaskListsAndNoSetupDownload() {
        InspectionHomeActivity home = TestApp.login("projects.crew@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        // A crew account switches to the same service without the load step used by openProjects.
        PWOHomeActivity projects = TestApp.switchService(home, YottaServicesAvailable.YOTTA_PROJECTS, PWOHomeActivity.class);
        TestApp.settle();
        // No further screen was started, so no setup download runs for this account.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        NavigationView drawer = projects.findViewById(R.id.nav_view);
        List<String> offered = new ArrayList<>();
        // Starts at 0, unlike the owner's loop, and keeps only the entries this account can see.
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            if (drawer.getMenu().getItem(i).isVisible()) {
                offered.add(drawer.getMenu().getItem(i).getTitle().toString());
            }
        }
        assertEquals(Arrays.asList("My tasks", "In progress", "Completed"), offered);
        // The crew account's first list is empty, so the no-data view shows under the title
        // "Tasks".
        TestApp.waitUntil(() -> projects.findViewById(R.id.nodata_view).getVisibility() == View.VISIBLE);
        assertEquals("Tasks", projects.getSupportActionBar().getTitle());
    }

    @Test
    public void assignedTasksStayOnTheDeviceAndShowOffline() {
        PWOHomeActivity projects = openProjects("projects@yottaguard.test");
        RecyclerView list = projects.findViewById(R.id.workorder_list);
        shown(list);
        NavigationView drawer = projects.findViewById(R.id.nav_view);
        // My tasks are first loaded while online, which stores the assigned task on the device.
        drawer.getMenu().performIdentifierAction(R.id.nav_mytasks, 0);
        TestApp.settle();
        TestApp.waitUntil(() -> shown(list).equals(Collections.singletonList("TWO-8003")));

        ConnectivityManager network = (ConnectivityManager) projects.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection for the rest of the test.
        shadowOf(network).setActiveNetworkInfo(null);
        // With no network, the in-progress list still shows its task from the device.
        drawer.getMenu().performIdentifierAction(R.id.nav_inprogress, 0);
        TestApp.settle();
        assertEquals(Collections.singletonList("TWO-8004"), shown(list));
        TestApp.tapRow(list, 0);
        TestApp.next(TemplateWorkOrderActivity.class);
        // Opening the row sets the application's current work order to that task, keeping its id
        // and in-progress state.
        WorkOrder opened = ((YottaApplication) projects.getApplication()).getCurrentWO();
        assertEquals("8004", opened.templateWorkOrderId);
        assertEquals(WorkOrderState.INPROGRESS, opened.state);
    }

    @Test
    public void aProjectTheServerNoLongerHasShowsNothing() {
        PWOHomeActivity projects = openProjects("projects@yottaguard.test");
        RecyclerView list = projects.findViewById(R.id.workorder_list);
        shown(list);
        // The project is removed from the server's store, under its lock, after the list was
        // shown, so the tapped row is stale.
        synchronized (TestApp.server.store()) {
            TestApp.server.store().list("projects").remove(0);
        }
        TestApp.tapRow(list, 0);
        ProjectDetailsActivity details = TestApp.next(ProjectDetailsActivity.class);
        TestApp.waitUntil(() -> details.findViewById(R.id.progress).getVisibility() == View.GONE);
        // For a project the server no longer has, details show no task list and hide the add
        // button.
        assertNull(((RecyclerView) details.findViewById(R.id.workorder_list)).getAdapter());
        assertEquals(View.GONE, details.findViewById(R.id.add_workorder_project).getVisibility());
    }
}
