/*
 * Robolectric tests, one per rule, each run against the test server setUp starts. An action is
 * attempted under a condition that must stop it, and the test checks that the screen stays open,
 * that no service is queued, or that the server's status and history are unchanged. The
 * failed-submission test also breaks the server's template list, checks the failure notification
 * and the kept draft, then restores the list and retries.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderAssignFragment;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderSummaryFragment;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the workflow rests on: required answers, notes, recorded time, comments on a
 * reassignment, a refused action, a failed submission and its retry, the local in-progress copy.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowRulesTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void anOrderWithoutItsRequiredAnswerIsNotSubmitted() {
        // Taken first, so an equal count at the end shows nothing reached the server.
        int seeded = TestApp.server.store().list("templateWorkOrders").size();
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity draft = Steps.newDraft(home, "Something broke", 0);

        Flow.menu(draft, R.id.action_submit_wo);
        Flow.yes();

        assertEquals("Please answer all required questions.", Flow.snackbar(draft));
        // A null next started service means the submission service was never queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        WorkOrder kept = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0);
        // The kept draft is not left marked as in submission.
        assertFalse(kept.isWoInSubmission);
        assertEquals(seeded, TestApp.server.store().list("templateWorkOrders").size());
    }

    @Test
    public void blankNotesAreRefused() {
        WoHomeActivity home = Steps.open("two.approver");
        Steps.load(home);
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_pending, "TWO-9001");

        Flow.menu(order, R.id.action_reject_workorder);
        // Three spaces are refused like empty notes: a toast appears and the screen stays open.
        Flow.notes(order, "RejectDialogFragment", "   ");

        assertEquals("Please enter notes.", ShadowToast.getTextOfLatestToast());
        assertFalse(order.isFinishing());
        // Status 1 and an empty history show nothing was sent.
        assertEquals(1, Flow.order("9001").get("statusId").getAsInt());
        assertTrue(Flow.history("9001").isEmpty());
    }

    @Test
    public void anActionTheServerRefusesLeavesTheOrderOpenAndSaysSo() {
        WoHomeActivity home = Steps.open("two.approver");
        Steps.load(home);
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_pending, "TWO-9001");
        // The store is changed under its own lock, the same one Flow.order and Flow.history take.
        synchronized (TestApp.server.store()) {
            // the requester cancelled it meanwhile
            TestApp.server.store().find("templateWorkOrders", "templateWorkOrderId", "9001").addProperty("statusId", 9);
        }

        Flow.menu(order, R.id.action_return_workorder);
        Flow.notes(order, "ReturnDialogFragment", "Which window?");

        // The refusal comes back from the server, so the test waits for the snackbar before
        // checking that status 9 is untouched.
        TestApp.waitUntil(() -> Flow.snackbar(order) != null);
        assertFalse(order.isFinishing());
        assertEquals(9, Flow.order("9001").get("statusId").getAsInt());
        assertTrue(Flow.history("9001").isEmpty());
    }

    @Test
    public void aFailedSubmissionKeepsTheDraftAndTheRetrySendsItsPhotoOnce() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity draft = Steps.newDraft(home, "Loose tile", 1);
        Flow.photo(((YottaApplication) draft.getApplication()).getCurrentWO().media.images.before, "Tile");
        JsonArray templates = TestApp.server.store().list("templates");
        JsonElement retired;
        synchronized (TestApp.server.store()) {
            // Removing the second template from the server makes this submission fail. The
            // template is kept in retired and put back before the retry, at the end of the list,
            // since add appends.
            retired = templates.remove(1);
        }
        Flow.menu(draft, R.id.action_submit_wo);
        Flow.yes();
        Flow.run(SubmitTemplateWOService.class);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 102 must carry the failure title, and its channel must exist on the
        // manager.
        TestApp.waitUntil(() -> shadowOf(notifications).getNotification(102) != null && "Work order submission failed".equals(
                shadowOf(notifications).getNotification(102).extras.getString(Notification.EXTRA_TITLE)));
        assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getNotification(102).getChannelId()));
        WorkOrder kept = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0);
        assertFalse(kept.isWoInSubmission);

        synchronized (TestApp.server.store()) {
            templates.add(retired);
        }
        // The draft is found again in the drafts view under its summary.
        draft = Flow.open(home, R.id.nav_drafts, "Loose tile");
        Flow.menu(draft, R.id.action_submit_wo);
        Flow.yes();
        Flow.run(SubmitTemplateWOService.class);

        // The retried order reaches status 1 as 9012 with one attachment, so the photo is not sent
        // twice.
        assertEquals(1, Flow.reaches("9012", 1).getAsJsonArray("attachments").size());
    }

    @Test
    public void anOrderIsNotCompletedWithoutRecordedTime() {
        WoHomeActivity home = Steps.open("two.technician");
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_inprogress, "TWO-9007");

        Flow.menu(order, R.id.action_submit_inprogress_workorder);
        // The summary is confirmed with no time typed.
        DialogFragment summary = (DialogFragment) order.getFragmentManager().findFragmentByTag(WorkOrderSummaryFragment.class.getSimpleName());
        ((AlertDialog) summary.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();

        assertEquals("No time has been recorded for this work order.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A toast refuses it, no service is queued and the order stays at status 4.
        assertEquals(4, Flow.order("9007").get("statusId").getAsInt());
    }

    @Test
    public void aReassignmentNeedsAComment() {
        WoHomeActivity home = Steps.open("two.reviewer");
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_reviewals, "TWO-9008");
        Flow.menu(order, R.id.action_reassign_workorder);
        WorkOrderAssignFragment dialog = (WorkOrderAssignFragment) order.getFragmentManager().findFragmentByTag("AssignDialogFragment");
        // The list must be shown before assign is pressed, so the refusal tested is the missing
        // comment, not a missing list.
        TestApp.waitUntil(() -> dialog.getView().findViewById(R.id.workorder_user_assignes).getVisibility() == View.VISIBLE);

        dialog.getView().findViewById(R.id.assign).performClick();
        TestApp.settle();

        // The snackbar lives in the dialog's own window, so it is looked up there rather than
        // through Flow.snackbar on the order screen; the status stays at 5.
        TextView message = dialog.getDialog().getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Please enter a comment.", message.getText().toString());
        assertFalse(order.isFinishing());
        assertEquals(5, Flow.order("9008").get("statusId").getAsInt());
    }

    @Test
    public void theTechnicianDeletesTheLocalCopyOfAnOrderInProgress() {
        WoHomeActivity home = Steps.open("two.technician");
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_inprogress, "TWO-9007");
        // Deleting the local copy finishes the screen without a snackbar and leaves the server's
        // status at 4.
        Flow.menu(order, R.id.delete_inprogress_workorder);
        Flow.yes();

        assertTrue(order.isFinishing());
        assertNull(Flow.snackbar(order));
        assertEquals(4, Flow.order("9007").get("statusId").getAsInt());
    }
}
