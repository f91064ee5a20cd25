/*
 * Robolectric tests of what an approver and a submitter do with an open work order, driven through
 * the real screens against the server TestApp starts. Each test logs in with WorkOrderFlow.open,
 * picks a drawer list, opens one order by its number and works the options menu. The notes helper
 * fills the notes dialog raised by the reject and cancel items. Results are read from the server's
 * store, always under a lock on the store object, through WorkOrderFlow.order and lastComment.
 */
package net.brilazo.yottaguard.workorder;

import static net.brilazo.yottaguard.workorder.WorkOrderFlow.menu;
import static net.brilazo.yottaguard.workorder.WorkOrderFlow.menuShows;
import static net.brilazo.yottaguard.workorder.WorkOrderFlow.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.model.User;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApproverTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void assignsAnOpenOrderToATechnician() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("approver");
        NewWorkOrderActivity order = WorkOrderFlow.tap(WorkOrderFlow.show(home, WorkOrderDrawerOptions.PENDING_APPROVAL), "WO-05001");
        // The approver sees reject but not cancel here; theSubmitterCancelsItsOpenOrder checks the
        // opposite case.
        assertTrue(menuShows(order, R.id.wo_action_reject));
        assertFalse(menuShows(order, R.id.wo_action_cancel));
        menu(order, R.id.wo_action_assign);
        // The assign dialog is found by its tag on the platform fragment manager, not the support
        // one that WorkOrderFlow.fragment searches.
        DialogFragment assign = (DialogFragment) order.getFragmentManager().findFragmentByTag("AssignDialogFragment");
        ListView users = assign.getView().findViewById(R.id.workorder_user_assignes);
        // The user list fills in later; calling getCount before the adapter exists would throw.
        TestApp.waitUntil(() -> users.getAdapter() != null);
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            // Every row with this user name is clicked; if none matches, nothing is clicked and
            // the screen is not expected to finish.
            if ("wo.technician@yottaguard.test".equals(((User) users.getAdapter().getItem(i)).userName)) {
                users.performItemClick(null, i, i);
            }
        }
        // Assigning finishes the screen, so waiting for that puts the store checks after the
        // assignment.
        TestApp.waitUntil(order::isFinishing);

        assertEquals(3, order("5001").get("statusId").getAsInt());
        assertEquals(112, order("5001").get("assignedTo").getAsInt());
        // Only WO-05006 is left in the reloaded pending list, so the assigned order has left it.
        assertEquals("WO-05006", WorkOrderFlow.numbers(WorkOrderFlow.show(home, WorkOrderDrawerOptions.PENDING_APPROVAL)));
    }

    /** The notes dialog of a menu item: the notes typed, then its positive button. */
    static void notes(NewWorkOrderActivity order, int item, String text) {
        // menu asserts the item is visible first, so a hidden reject or cancel fails here.
        menu(order, item);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) order.getFragmentManager().findFragmentByTag("NotesDialogFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.inspection_notes)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work started by the click run before the caller asserts.
        TestApp.settle();
    }

    @Test
    public void rejectingNeedsNotes() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("approver");
        NewWorkOrderActivity order = WorkOrderFlow.tap(WorkOrderFlow.show(home, WorkOrderDrawerOptions.PENDING_APPROVAL), "WO-05006");
        // Two spaces count as no notes: the screen stays open and the status stays 1.
        notes(order, R.id.wo_action_reject, "  ");
        assertFalse(order.isFinishing());
        assertEquals(1, order("5006").get("statusId").getAsInt());

        notes(order, R.id.wo_action_reject, "Duplicate of WO-05001");
        TestApp.waitUntil(order::isFinishing);
        assertEquals(8, order("5006").get("statusId").getAsInt());
        assertEquals("Duplicate of WO-05001", lastComment("5006"));
    }

    @Test
    public void theSubmitterCancelsItsOpenOrder() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("requester");
        NewWorkOrderActivity order = WorkOrderFlow.tap(WorkOrderFlow.show(home, WorkOrderDrawerOptions.SUBMITTED), "WO-05001");
        assertFalse(menuShows(order, R.id.wo_action_assign));
        notes(order, R.id.wo_action_cancel, "Fixed it myself");
        TestApp.waitUntil(order::isFinishing);
        assertEquals(9, order("5001").get("statusId").getAsInt());
        assertEquals("Fixed it myself", lastComment("5001"));
    }

    /**
     * Keeps the comments of the last matching workOrderActivities record in list order, or null
     * when none matches; a record missing workOrderId or comments makes getAsString throw.
     */
    private static String lastComment(String workOrderId) {
        String comment = null;
        // The same lock on the store object that the other store reads in these tests take.
        synchronized (TestApp.server.store()) {
            for (JsonElement activity : TestApp.server.store().list("workOrderActivities")) {
                JsonObject record = activity.getAsJsonObject();
                if (workOrderId.equals(record.get("workOrderId").getAsString())) {
                    comment = record.get("comments").getAsString();
                }
            }
        }
        return comment;
    }
}
