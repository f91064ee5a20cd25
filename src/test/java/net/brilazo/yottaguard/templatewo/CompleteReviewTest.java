/*
 * Robolectric tests for the technician's update and complete actions and the reviewer's close
 * action, run against the test server setUp starts. Each action fills a dialog, the summary one
 * through summary or the notes one through Flow.notes. Flow.run then starts the queued submission
 * service, and the outcome is read from the server. The technician's two steps run in order on one
 * order, and the order is reopened from the in-progress list before the second.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderSummaryFragment;
import net.brilazo.yottaguard.templatewo.services.SubmitTemplateWOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The technician updates and completes an order in progress; the reviewer closes a completed one.
 */
@RunWith(RobolectricTestRunner.class)
public class CompleteReviewTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void technicianUpdatesAnOrderInProgressAndThenCompletesIt() {
        WoHomeActivity home = Steps.open("two.technician");

        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_inprogress, "TWO-9007");
        Flow.menu(order, R.id.update_inprogress_workorder);
        summary(order, "30", "Posts set");
        Flow.run(SubmitTemplateWOService.class);
        // An update keeps statusId at 4, so the wait is on the history gaining its first step
        // rather than on a status change.
        TestApp.waitUntil(() -> Flow.history("9007").size() == 1);
        assertEquals(4, Flow.order("9007").get("statusId").getAsInt());

        order = Flow.open(home, R.id.nav_inprogress, "TWO-9007");
        Flow.menu(order, R.id.action_submit_inprogress_workorder);
        summary(order, "15", "Fence repaired");
        Flow.run(SubmitTemplateWOService.class);

        JsonObject completed = Flow.reaches("9007", 5);
        // Only the 15 minutes of the completing summary are stored, as "00.15.00"; the 30 typed at
        // the update are not added to it.
        assertEquals("00.15.00", completed.get("laborHours").getAsString());
        assertEquals(Arrays.asList("In Progress > In Progress: Posts set", "In Progress > Completed: Fence repaired"), Flow.history("9007"));
    }

    @Test
    public void reviewerClosesACompletedOrderWithNotes() {
        WoHomeActivity home = Steps.open("two.reviewer");
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_reviewals, "TWO-9008");

        Flow.menu(order, R.id.action_close_workorder);
        Flow.notes(order, "ReviewDialogFragment", "Drain runs free");
        Flow.run(SubmitTemplateWOService.class);

        // Status 7 is the one the history records as Closed.
        Flow.reaches("9008", 7);
        assertEquals(Arrays.asList("Completed > Closed: Drain runs free"), Flow.history("9008"));
    }

    /** Types the extra minutes and comments into the summary dialog and confirms it. */
    private static void summary(TemplateWorkOrderActivity order, String minutes, String comments) {
        // The summary dialog is found by the fragment class's simple name and confirmed with its
        // positive button.
        DialogFragment dialog = (DialogFragment) order.getFragmentManager().findFragmentByTag(WorkOrderSummaryFragment.class.getSimpleName());
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.wo_summary_time)).setText(minutes);
        ((EditText) alert.findViewById(R.id.wo_summary_comments)).setText(comments);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }
}
