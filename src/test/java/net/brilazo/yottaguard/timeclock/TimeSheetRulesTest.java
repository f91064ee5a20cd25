/*
 * Checks the rules that guard time-sheet changes. A rejection cannot be submitted without a
 * comment, and cancelling it leaves the entry accepted. Disagreeing with an ended period needs
 * comments, and the comments are stored on the sheet. An already agreed period is shown read-only.
 * Each test reaches the details screen through `Clocking.timeSheets` and `Clocking.details` and
 * checks results in the server store.
 */
package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ToggleButton;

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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeSheetRulesTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void aRejectionNeedsACommentAndCancellingKeepsTheEntry() {
        // The Guard entry starts accepted, so its toggle turns it off and asks for a comment.
        JsonObject guard = Clocking.today(701, true);
        TimeSheetsDetailsActivity details = Clocking.details(Clocking.timeSheets(), 0);
        Clocking.row(details, "Guard / REG").findViewById(R.id.approve_toggle_button).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();

        comment.findViewById(R.id.timesheet_comment_dialog_submit).performClick();
        // Submitting an empty comment keeps the dialog open and marks the comment box with an
        // error.
        assertTrue(comment.isShowing());
        assertEquals("Please enter your employeeNotes", ((EditText) comment.findViewById(R.id.timesheet_comment_box)).getError().toString());

        comment.findViewById(R.id.timesheet_comment_dialog_cancel).performClick();
        // Advances the main looper 600 ms so the cancelled dialog's dismissal completes.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(comment.isShowing());
        // After the cancel, the toggle is checked again, nothing is pending to submit and the
        // server entry is still accepted.
        assertTrue(((ToggleButton) Clocking.row(details, "Guard / REG").findViewById(R.id.approve_toggle_button)).isChecked());
        assertFalse(details.findViewById(R.id.submit_changes).isShown());
        assertTrue(guard.get("isAccepted").getAsBoolean());
    }

    @Test
    public void aDisagreementNeedsAComment() {
        TimeSheetsDetailsActivity details = Clocking.details(Clocking.timeSheets(), 1);
        Dialog approve = TimeSheetApprovalTest.approveDialog(details);
        // The approve dialog opens with agree disabled and disagree selected when the entries of
        // period 1 have not been toggled first.
        assertFalse(approve.findViewById(R.id.agree).isEnabled());
        assertTrue(((RadioButton) approve.findViewById(R.id.disAgree)).isChecked());

        // Approving with no comments shows `disagree_comments_message` and leaves the screen open.
        approve.findViewById(R.id.approve).performClick();
        assertEquals(details.getString(R.string.disagree_comments_message), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());

        ((EditText) approve.findViewById(R.id.approve_comments)).setText("16 Jan ended at 16:00");
        // With comments entered, the disagreement goes through and the sheet stores the comments
        // as its notes.
        approve.findViewById(R.id.approve).performClick();
        TestApp.waitUntil(details::isFinishing);
        JsonObject sheet = TestApp.server.store().find("timeSheetEmployees", "timeSheetEmployeeId", "902");
        assertFalse(sheet.get("isAgree").getAsBoolean());
        assertEquals("16 Jan ended at 16:00", sheet.get("employeeNotes").getAsString());
    }

    @Test
    public void anAgreedTimeSheetIsReadOnly() {
        // Pay period 2 is one already agreed.
        TimeSheetsDetailsActivity details = Clocking.details(Clocking.timeSheets(), 2);

        View row = Clocking.row(details, "Guard / REG");
        // Its rows cannot be toggled or commented on, and the approve action is hidden.
        assertFalse(row.findViewById(R.id.approve_toggle_button).isEnabled());
        assertFalse(row.findViewById(R.id.job_comments).isShown());
        assertFalse(details.findViewById(R.id.approve_timesheet).isShown());
    }
}
