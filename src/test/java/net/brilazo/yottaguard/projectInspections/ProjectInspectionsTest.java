/*
 * Robolectric tests of the project-inspection service, from login through the screens its users
 * see. After logging in and switching service, a test reaches the projects list, then drives the
 * drawer's inspection lists, a project's details, a new inspection started for that project and
 * its submission, and the project's attachments. Other tests check what a crew account is offered,
 * and how the in-progress list behaves when the server cannot be reached. The fields home and list
 * are set by openProjectInspections and shared with showList, so that helper is only called after
 * a service switch. The fake server's store is changed directly, under its own lock, to make the
 * server's answers change during a test.
 */
package net.brilazo.yottaguard.projectInspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionAttachmentsActivity;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionDetailsActivity;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaguard.projectInspections.adapters.ProjectInspectionFilesAdapter;
import net.brilazo.yottaguard.services.SubmitInspectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectInspectionsTest {

    /**
     * Set by the service switch and read by showList and the drawer checks.
     */
    private ProjectInspectionHomeActivity home;
    /**
     * The projects list of the home screen; showList reads inspection names from the same view
     * once a drawer list is chosen.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        // Location permission is granted before any screen opens, for every test of the class.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Logs in, picks the project-inspection service and lets its first setup run; the projects list is shown. */
    private void openProjectInspections(String user) {
        InspectionHomeActivity start = TestApp.login(user, "pass1234", InspectionHomeActivity.class);
        home = TestApp.switchService(start, YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS, ProjectInspectionHomeActivity.class);
        // The value TestApp.load returns for the home screen is checked as part of the first
        // setup.
        assertEquals(1006, TestApp.load(home));
        list = home.findViewById(R.id.inspections_list);
        // The adapter only appears once the list has loaded, so reading rows earlier would see
        // nothing.
        TestApp.waitUntil(() -> list.getAdapter() != null);
    }

    private ProjectInspectionDetailsActivity openFirstProject() {
        openProjectInspections("projects@yottaguard.test");
        TestApp.tapRow(list, 0);
        ProjectInspectionDetailsActivity details = TestApp.next(ProjectInspectionDetailsActivity.class);
        // Details load in the background; the progress view going away marks the end.
        TestApp.waitUntil(() -> details.findViewById(R.id.progress).getVisibility() == View.GONE);
        return details;
    }

    /** Picks a list from the drawer and returns the inspection names it shows once loaded. */
    private List<String> showList(int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Settling runs the drawer's posted work, and waiting for the progress view to hide
        // ensures the list shows the new filter before it is read.
        TestApp.settle();
        TestApp.waitUntil(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
        return TestApp.rowTexts(list, R.id.inspection_name);
    }

    @Test
    public void showsTheProjectsAndEachInspectionListOfTheDrawer() {
        openProjectInspections("projects@yottaguard.test");
        assertEquals(Arrays.asList("PI-0601", "PI-0602"), TestApp.rowTexts(list, R.id.wo_id));

        NavigationView drawer = home.findViewById(R.id.nav_view);
        List<String> lists = new ArrayList<>();
        // Starts at 1 to skip the first menu entry; every other entry must be visible to this
        // account, and each is opened in turn.
        for (int i = 1; i < drawer.getMenu().size(); i++) {
            MenuItem item = drawer.getMenu().getItem(i);
            assertTrue(item.isVisible());
            lists.add(item.getTitle() + ": " + showList(item.getItemId()));
        }
        // An inspection can appear in only one of these lists here, and Drafts starts empty.
        assertEquals(Arrays.asList(
                "All: [Lobby walk, Stairwell walk, Roof walk, Basement walk, Car park walk]", "Drafts: []",
                "In progress: [Car park walk]", "Submitted: [Lobby walk]", "Pending approval: [Stairwell walk]",
                "Re-inspections: [Roof walk]", "Approved: [Basement walk]"), lists);

        home.findViewById(R.id.inspection_add).performClick();
        // Add only starts the new-inspection screen; the test reads the started intent instead of
        // running that screen.
        assertEquals(NewInspectionActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
    }

    @Test
    public void detailsStartAnInspectionForTheProjectAndTheListsFollowItsSubmission() {
        ProjectInspectionDetailsActivity details = openFirstProject();
        RecyclerView inspections = details.findViewById(R.id.workorder_list);
        assertEquals(Arrays.asList("Lobby walk", "Stairwell walk", "Roof walk", "Basement walk", "Car park walk"),
                TestApp.rowTexts(inspections, R.id.inspection_name));

        details.findViewById(R.id.add_workorder_project).performClick();
        NewInspectionActivity form = TestApp.next(NewInspectionActivity.class);
        YottaApplication app = (YottaApplication) form.getApplication();
        // Starting from details marks the inspection as belonging to project 601 in the
        // application state.
        assertTrue(app.isInspectionForProject());
        assertEquals("601", app.getProjectInspection().projectInspectionId);
        // The form shows its main container only after it is ready, so the name is typed after
        // that.
        TestApp.waitUntil(() -> form.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        // The metadata form is the fragment in new_inspection_container; its OK button creates the
        // inspection.
        View metaData = form.getSupportFragmentManager().findFragmentById(R.id.new_inspection_container).getView();
        ((EditText) metaData.findViewById(R.id.inspection_name)).setText("Lift lobby walk");
        metaData.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        // The details list of the project refreshes by itself; the new inspection becomes its
        // sixth and first row.
        TestApp.waitUntil(() -> TestApp.rowTexts(inspections, R.id.inspection_name).size() == 6);
        assertEquals("Lift lobby walk", TestApp.rowTexts(inspections, R.id.inspection_name).get(0));
        // Both screens are closed, so the drawer actions below run on the home screen.
        form.finish();
        details.finish();

        // Back home, the new draft is submitted from the drafts list, which then follows the submission.
        assertEquals(Collections.singletonList("Lift lobby walk"), showList(R.id.nav_insp_drafts));
        TestApp.tapRow(list, 0);
        NewInspectionActivity draft = TestApp.next(NewInspectionActivity.class);
        TestApp.waitUntil(() -> "Lift lobby walk".equals(((TextView) draft.findViewById(R.id.inspection_name)).getText().toString()));
        // Submitting asks for confirmation first; the positive button starts the submission.
        shadowOf(draft).clickMenuItem(R.id.action_submit_inspection);
        TestApp.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        // Robolectric does not run started services, so the submission intent is taken and the
        // service is run by hand with one start command.
        Intent submission = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SubmitInspectionService.class, submission).create().startCommand(0, 1);
        // Once submitted, the drafts list is empty: it shows the no-data view and drops its
        // adapter.
        TestApp.waitUntil(() -> list.getAdapter() == null && home.findViewById(R.id.nodata_view).getVisibility() == View.VISIBLE);
        // The submitted list follows: the new inspection now sits after the one that was already
        // submitted.
        assertEquals(Arrays.asList("Lobby walk", "Lift lobby walk"), showList(R.id.nav_insp_submitted));
    }

    @Test
    public void anAttachmentOpensOrIsDownloaded() {
        ProjectInspectionDetailsActivity details = openFirstProject();
        details.findViewById(R.id.view_attachments).performClick();
        ProjectInspectionAttachmentsActivity attachments = TestApp.next(ProjectInspectionAttachmentsActivity.class);
        GridView grid = attachments.findViewById(R.id.pwo_attachments_grid);
        ProjectInspectionFilesAdapter files = (ProjectInspectionFilesAdapter) grid.getAdapter();
        // The first project carries two attachments, an image first.
        assertEquals(2, files.getCount());
        assertEquals("Floor plan.png", files.getItem(0).attachmentName);
        String image = files.getItem(0).uploadedAttachment;
        String document = files.getItem(1).uploadedAttachment;

        // The device has a viewer for the image, none for the document.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.View";
        shadowOf(attachments.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(image)), viewer);

        // With a viewer present, tapping the image starts a view intent for its URI.
        grid.performItemClick(null, 0, 0);
        assertEquals(image, TestApp.nextStarted().getDataString());

        // With no viewer, a snackbar appears instead; its action queues a download of the
        // document's URI.
        grid.performItemClick(null, 1, 1);
        View decor = attachments.getWindow().getDecorView();
        TestApp.waitUntil(() -> decor.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) attachments.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(document, shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void aProjectWithoutAttachmentsOffersNone() {
        openProjectInspections("projects@yottaguard.test");
        // The second project is opened; its details leave the attachments button hidden because
        // the project has none.
        TestApp.tapRow(list, 1);
        ProjectInspectionDetailsActivity details = TestApp.next(ProjectInspectionDetailsActivity.class);
        // The project loads in the background, so the test waits until the application holds it.
        TestApp.waitUntil(() -> ((YottaApplication) details.getApplication()).getProjectInspection() != null);
        assertEquals("602", ((YottaApplication) details.getApplication()).getProjectInspection().projectInspectionId);
        assertEquals(0, ((YottaApplication) details.getApplication()).getProjectInspection().attachments.size());
        assertEquals(View.GONE, details.findViewById(R.id.view_attachments).getVisibility());
    }

    @Test
    public void aCrewMemberStartsOnAllInspectionsWithoutSetupDownload() {
        // A crew account switches to the same service without the load step used by
        // openProjectInspections.
        InspectionHomeActivity start = TestApp.login("projects.crew@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        home = TestApp.switchService(start, YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS, ProjectInspectionHomeActivity.class);
        TestApp.settle();
        // No further screen was started, so no setup download runs for this account.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        NavigationView drawer = home.findViewById(R.id.nav_view);
        List<String> offered = new ArrayList<>();
        // Starts at 0, unlike the owner's loop, and keeps only the entries this account can see.
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            if (drawer.getMenu().getItem(i).isVisible()) {
                offered.add(drawer.getMenu().getItem(i).getTitle().toString());
            }
        }
        assertEquals(Arrays.asList("All", "Pending approval", "Approved"), offered);
        list = home.findViewById(R.id.inspections_list);
        TestApp.waitUntil(() -> list.getAdapter() != null);
        // The crew account's All list holds only the inspection waiting for approval.
        assertEquals(Collections.singletonList("Stairwell walk"), TestApp.rowTexts(list, R.id.inspection_name));
    }

    @Test
    public void inProgressInspectionsFollowTheServerAndShowWhenItFails() {
        openProjectInspections("projects@yottaguard.test");
        assertEquals(Collections.singletonList("Car park walk"), showList(R.id.nav_insp_inprogress));

        // The same list request now fails; the list still shows the inspection from the earlier
        // load instead of emptying.
        System.setProperty("yotta.api.url", "http://127.0.0.1:1"); // no server answers there
        assertEquals(Collections.singletonList("Car park walk"), showList(R.id.nav_insp_inprogress));

        // The server address is restored before the change below, so the next load reaches the
        // server.
        System.setProperty("yotta.api.url", TestApp.server.getBaseUrl());
        // The store is locked while it is changed, as the server thread may read it at the same
        // time.
        synchronized (TestApp.server.store()) {
            TestApp.server.store().find("inspections", "inspectionId", "7005").addProperty("flag", 2);
        }
        // After the server changed the inspection's flag, reloading drops it from the in-progress
        // list.
        assertEquals(Collections.emptyList(), showList(R.id.nav_insp_inprogress));
    }
}
