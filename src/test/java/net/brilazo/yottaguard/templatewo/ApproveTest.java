/*
 * Robolectric tests for the approve and reassign actions, each run against the test server that
 * setUp starts. A test opens a role's home screen through Steps, opens an order from a drawer list
 * with Flow.open, picks a menu action, and the shared assign helper fills the dialog that action
 * shows. Flow.run then takes the service start the app recorded and runs it, and the result is
 * checked on the server's copy through Flow.reaches and Flow.history.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.model.User;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderAssignFragment;
import net.brilazo.yottaguard.templatewo.services.SubmitTemplateWOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The approver approves an order and assigns it to a technician from the site's technicians; the
 * reviewer reassigns a completed one.
 */
@RunWith(RobolectricTestRunner.class)
public class ApproveTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void approverApprovesAndAssignsATechnician() {
        WoHomeActivity home = Steps.open("two.approver");
        Steps.load(home);
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_pending, "TWO-9001");

        Flow.menu(order, R.id.action_approve_workorder);
        assign(order, "Toby Wrench", "Glass first");
        Flow.run(SubmitTemplateWOService.class);

        // The server order is looked up by "9001" while the list shows "TWO-9001". Status 3 is the
        // one the history below records as Approved, and the reassign test reaches it too.
        JsonObject approved = Flow.reaches("9001", 3);
        assertEquals(122, approved.get("assignedTo").getAsInt());
        assertEquals(1, approved.getAsJsonArray("technicians").size());
        assertEquals(Arrays.asList("Open > Approved: Glass first"), Flow.history("9001"));
    }

    @Test
    public void assignPressedWhileTheTechniciansCouldNotLoadDoesNothing() {
        WoHomeActivity home = Steps.open("two.approver");
        Steps.load(home);
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_pending, "TWO-9001");
        // The network is removed only after the order is open, so the order loads but the
        // technician list for the assign dialog cannot.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Flow.menu(order, R.id.action_approve_workorder);
        WorkOrderAssignFragment dialog = (WorkOrderAssignFragment) order.getFragmentManager().findFragmentByTag("AssignDialogFragment");
        // Assign is pressed with no technician picked and no comment typed, so the dialog must
        // stay up and the screen must not finish.
        dialog.getView().findViewById(R.id.assign).performClick();
        TestApp.settle();

        assertTrue(dialog.isVisible());
        assertFalse(order.isFinishing());
    }

    @Test
    public void reviewerReassignsACompletedOrderWithAComment() {
        WoHomeActivity home = Steps.open("two.reviewer");
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_reviewals, "TWO-9008");

        Flow.menu(order, R.id.action_reassign_workorder);
        assign(order, "Toby Wrench", "The drain still smells");
        Flow.run(SubmitTemplateWOService.class);

        Flow.reaches("9008", 3);
        assertEquals(Arrays.asList("Completed > Approved: The drain still smells"), Flow.history("9008"));
    }

    /** Picks the technician (unless already picked) in the assign dialog once the list has loaded, types the comment and assigns. */
    static void assign(TemplateWorkOrderActivity order, String technician, String comment) {
        WorkOrderAssignFragment dialog = (WorkOrderAssignFragment) order.getFragmentManager().findFragmentByTag("AssignDialogFragment");
        ListView users = dialog.getView().findViewById(R.id.workorder_user_assignes);
        // The rows exist only once the list is shown with an adapter, so clicking before that
        // would find nothing to pick.
        TestApp.waitUntil(() -> users.getVisibility() == View.VISIBLE && users.getAdapter() != null);
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            User user = (User) users.getAdapter().getItem(i);
            // Every row whose userName matches and is not yet marked selected is clicked. An
            // existing selection is left as it is, and two unselected rows with the same name
            // would both be clicked.
            if (user.userName.equals(technician) && !user.isUserSelected) {
                users.performItemClick(null, i, i);
            }
        }
        ((EditText) dialog.getView().findViewById(R.id.assignee_comments)).setText(comment);
        dialog.getView().findViewById(R.id.assign).performClick();
        TestApp.settle();
        // A successful assign finishes the order screen, while a refused one, as in the test
        // above, leaves it open.
        assertTrue(order.isFinishing());
    }
}
