/*
 * Exercises question rules in a draft named "Rules": follow-up visibility, the submit checks for
 * required and valid answers, weighted scoring, comments, codes, the fail flag and the signer's
 * name. Questions are found by id through Inspector.question(). find() returns a child view of a
 * question, and option() returns the first view in a question that shows a given text. Tests that
 * check persistence call Inspector.reopen() and read the Question model of the reopened screen.
 */
package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.views.BaseQuestionView;
import net.brilazo.yottaguard.inspection.views.SignatureQuestionView;
import net.brilazo.yottaguard.model.Question;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QuestionRulesTest {

    private InspectionHomeActivity home;
    private NewInspectionActivity screen;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        home = Inspector.home();
        screen = Inspector.newDraft(home, "Rules");
    }

    @Test
    public void aFollowUpQuestionShowsForItsAnswerAndIsClearedWithIt() {
        // Follow-up question 110 is not on screen until question 103 is answered "No".
        assertNull(Inspector.question(screen, 110));
        option(103, "No").performClick();
        EditText followUp = find(110, R.id.inspection_txt_answer);
        followUp.setText("The east stairs");
        // The Question object is kept because its view disappears once the follow-up is hidden.
        Question hidden = Inspector.question(screen, 110).getQuestion();

        option(103, "Yes").performClick();

        assertNull(Inspector.question(screen, 110));
        // Hiding the follow-up also clears its answer, so a stale answer cannot stay behind.
        assertNull(hidden.answer);
        assertFalse(hidden.isQuestionVisible);
    }

    @Test
    public void submittingWaitsForTheRequiredAndValidAnswers() {
        // Submitting with nothing answered is refused with the toast for missing required answers.
        shadowOf(screen).clickMenuItem(R.id.action_submit_inspection);
        assertEquals(screen.getString(R.string.mandatory_string), ShadowToast.getTextOfLatestToast());

        Inspector.type(find(101, R.id.inspection_txt_answer), "Pat");
        option(103, "Yes").performClick();
        Inspector.type(find(112, R.id.inspection_multiText).findViewById(1121), "1234");
        // 500 is out of the allowed range, so the field shows an error and the next submit is
        // refused for an invalid answer, even though every required answer is given.
        Inspector.type(find(111, R.id.inspection_txt_answer), "500");
        assertNotNull(((TextInputLayout) find(111, R.id.text_container)).getError());
        shadowOf(screen).clickMenuItem(R.id.action_submit_inspection);
        assertEquals(screen.getString(R.string.valid_answers_string), ShadowToast.getTextOfLatestToast());

        // An in-range value clears the field's error and marks the answer valid again.
        Inspector.type(find(111, R.id.inspection_txt_answer), "12");
        assertNull(((TextInputLayout) find(111, R.id.text_container)).getError());
        assertTrue(Inspector.question(screen, 111).getQuestion().isAnswerValid);
        // Neither refused submit may start a service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aNegativeWeightLowersTheCategoryScore() {
        option(104, "Extinguisher").performClick();
        option(104, "Broken alarm").performClick();

        // The label reads earned over possible points; with the negatively weighted option also
        // chosen, the earned part is expected to drop to 1.
        assertEquals("1/14", ((TextView) screen.findViewById(R.id.inspection_question_category_points)).getText().toString());
    }

    @Test
    public void commentsCodesAndTheFailFlagAreKept() {
        find(101, R.id.inspection_comments_action).performClick();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.question_comment_content)).setText("Spoke to the tenant");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        find(101, R.id.inspection_add_content).performClick();
        // The add-content button opens a popup, and the codes entry opens the codes dialog.
        Inspector.choosePopupItem(screen.getString(R.string.codes_list_title));
        AlertDialog codes = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = codes.findViewById(R.id.codes_listView);
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.code_selected)).performClick();
        codes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        find(101, R.id.inspection_add_content).performClick();
        Inspector.choosePopupItem(screen.getString(R.string.fail_question));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();

        screen = Inspector.reopen(home, screen, "Rules");

        Question question = Inspector.question(screen, 101).getQuestion();
        assertEquals("Spoke to the tenant", question.notes);
        // Only the code that was ticked is set; the first one stays false.
        assertFalse(question.accountQuestionCodeReviews.get(0).value);
        assertTrue(question.accountQuestionCodeReviews.get(1).value);
        assertTrue(question.isFailedQuestion);
    }

    @Test
    public void theSignersNameIsKeptWhenTypedAfterSigning() throws Exception {
        // The signature is set before the name is typed, the order whose name must still survive
        // reopening.
        BaseQuestionView signature = Inspector.question(screen, 115);
        File drawn = File.createTempFile("signature", ".png");
        ((SignatureQuestionView) signature).updateSignature(drawn.getPath());
        ((EditText) find(115, R.id.inspection_signature_name)).setText("Carl Caretaker");

        screen = Inspector.reopen(home, screen, "Rules");

        assertEquals("Carl Caretaker", ((TextView) find(115, R.id.inspection_signature_name)).getText().toString());
    }

    private <V extends View> V find(int question, int view) {
        // The return type is inferred from the assignment, so callers get the view type they
        // expect without a cast.
        return Inspector.question(screen, question).findViewById(view);
    }

    private View option(int question, String option) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the option, ignoring case; the
        // first match is taken, and an empty result fails with an index exception.
        Inspector.question(screen, question).findViewsWithText(found, option, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
