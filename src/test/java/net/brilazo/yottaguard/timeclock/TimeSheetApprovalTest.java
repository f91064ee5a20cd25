/*
 * Covers self-approval changes on time sheets. Entries for today are seeded with `Clocking.today`,
 * accepted or rejected with the row toggles, and the changes are submitted. The tests also agree
 * with an ended pay period once every entry is accepted. Results are checked in the server store:
 * the returned seeded objects for today's entries, and the seeded records looked up by id for the
 * ended period. Turning off an accepted entry opens a comment dialog whose text is stored as the
 * employee's notes. `approveDialog` is shared with `TimeSheetRulesTest`.
 */
package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.timeclock.activities.TimeSheetsDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeSheetApprovalTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void acceptsAndRejectsEntriesAndSubmitsTheChanges() {
        // Seeds the Guard entry as not yet accepted and the Patrol lead entry as accepted, so each
        // toggle flips one entry the other way.
        JsonObject guard = Clocking.today(701, false);
        JsonObject lead = Clocking.today(702, true);
        TimeSheetsDetailsActivity details = Clocking.details(Clocking.timeSheets(), 0);

        Clocking.row(details, "Guard / REG").findViewById(R.id.approve_toggle_button).performClick();
        // Turning off the accepted lead entry opens the comment dialog used below.
        Clocking.row(details, "Patrol lead / REG").findViewById(R.id.approve_toggle_button).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.timesheet_comment_box)).setText("Left at 11:30");
        comment.findViewById(R.id.timesheet_comment_dialog_submit).performClick();
        // Submit changes appears only once an entry differs from what was loaded.
        assertTrue(details.findViewById(R.id.submit_changes).isShown());
        details.findViewById(R.id.submit_changes).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestApp.waitUntil(details::isFinishing);
        assertEquals(details.getString(R.string.timesheet_updated), ShadowToast.getTextOfLatestToast());
        // Both returned entries changed on the server: Guard is now accepted, and lead is rejected
        // with the comment as its notes.
        assertTrue(guard.get("isAccepted").getAsBoolean());
        assertFalse(lead.get("isAccepted").getAsBoolean());
        assertEquals("Left at 11:30", lead.get("employeeNotes").getAsString());
    }

    @Test
    public void agreesWithAnEndedTimeSheetOnceEveryEntryIsAccepted() {
        // Pay period 1 has ended, so the approve action is shown for it.
        TimeSheetsDetailsActivity details = Clocking.details(Clocking.timeSheets(), 1);
        assertTrue(details.findViewById(R.id.approve_timesheet).isShown());
        Clocking.row(details, "Guard / REG").findViewById(R.id.approve_toggle_button).performClick();
        // Toggling both rows accepts every entry in the period, which is what enables the agree
        // choice.
        Clocking.row(details, "Patrol lead / REG").findViewById(R.id.approve_toggle_button).performClick();

        Dialog approve = approveDialog(details);
        assertTrue(approve.findViewById(R.id.agree).isEnabled());
        approve.findViewById(R.id.agree).performClick();
        approve.findViewById(R.id.approve).performClick();

        TestApp.waitUntil(details::isFinishing);
        // The sheet and both daily values are seeded records found by their ids. After agreeing,
        // the sheet is marked agreed and both values are accepted.
        JsonObject sheet = TestApp.server.store().find("timeSheetEmployees", "timeSheetEmployeeId", "902");
        assertTrue(sheet.get("isAgree").getAsBoolean());
        assertTrue(TestApp.server.store().find("timeSheetDailyValues", "timeSheetDailyValueId", "8002").get("isAccepted").getAsBoolean());
        assertTrue(TestApp.server.store().find("timeSheetDailyValues", "timeSheetDailyValueId", "8003").get("isAccepted").getAsBoolean());
    }

    static Dialog approveDialog(TimeSheetsDetailsActivity details) {
        // Settles after the tap so the approve dialog is the latest dialog when it is fetched.
        details.findViewById(R.id.approve_timesheet).performClick();
        TestApp.settle();
        return ShadowDialog.getLatestDialog();
    }
}
