/*
 * Robolectric tests of order actions that take notes, each run through act(). act() picks a menu
 * action on an order screen, fills the notes of the named dialog fragment and waits for the screen
 * to finish. Results are checked on the server through Flow.reaches, which is given the order id
 * without the on-screen "TWO-" prefix, and Flow.history, whose entries read "from > to: notes".
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Reject, send back and return by the approver, cancel by the requester, each with notes.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesActionsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void approverRejectsSendsBackAndReturnsWithNotes() {
        WoHomeActivity home = Steps.open("two.approver");
        Steps.load(home);

        // The approver rejects 9001 from the pending list.
        act(Flow.open(home, R.id.nav_pending, "TWO-9001"), R.id.action_reject_workorder, "RejectDialogFragment", "Not our building");
        Flow.reaches("9001", 8);
        act(Flow.open(home, R.id.nav_pending, "TWO-9002"), R.id.action_sendback_workorder, "SendBackDialogFragment", "Check the cost first");
        // Flow.reaches returns the server's order, whose nextStepId after a send-back must be 1.
        assertEquals(1, Flow.reaches("9002", 1).get("nextStepId").getAsInt());
        // 9002 is opened again after the send-back, so this return acts on the state that step
        // left.
        act(Flow.open(home, R.id.nav_pending, "TWO-9002"), R.id.action_return_workorder, "ReturnDialogFragment", "Which gutter?");
        Flow.reaches("9002", 11);

        assertEquals(Arrays.asList("Open > Rejected: Not our building"), Flow.history("9001"));
        // Both actions on 9002 appear in the history, in the order they were taken.
        assertEquals(Arrays.asList("Pending > Open: Check the cost first", "Open > Returned: Which gutter?"), Flow.history("9002"));
    }

    @Test
    public void requesterCancelsASubmittedOrderWithNotes() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);

        // The requester cancels from the submitted list, not the pending one.
        act(Flow.open(home, R.id.nav_submitted, "TWO-9001"), R.id.action_cancel_workorder, "CancelDialogFragment", "Fixed it myself");

        Flow.reaches("9001", 9);
        assertEquals(Arrays.asList("Open > Cancelled: Fixed it myself"), Flow.history("9001"));
    }

    /** Picks the action, gives the notes and waits for the screen to close. */
    private static void act(TemplateWorkOrderActivity order, int action, String dialog, String notes) {
        Flow.menu(order, action);
        Flow.notes(order, dialog, notes);
        // The order screen finishing marks the action as accepted.
        TestApp.waitUntil(order::isFinishing);
        assertTrue(order.isFinishing());
    }
}
