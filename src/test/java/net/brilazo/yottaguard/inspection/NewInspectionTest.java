/*
 * Drives the inspection screens through Robolectric to check that a new inspection is created,
 * named, stored as a draft and edited again. Each test starts the server from TestApp and opens
 * the home screen. It presses the add button and works the metadata form that form() waits for.
 * pick() chooses spinner entries by their shown text and text() reads a label back. The first test
 * follows a draft from creation through the drafts list and back into the form. The second shows
 * that an empty name keeps the form open. The third changes the inspection model and confirms the
 * replacement dialog.
 */
package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionMetaDataActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.views.SignatureQuestionView;
import net.brilazo.yottaguard.inspection.views.TextQuestionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewInspectionTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test so that every test below has the server TestApp provides running
        // before any screen is opened.
        TestApp.startServer();
    }

    @Test
    public void aNewInspectionIsSavedAsADraftAndItsDetailsCanBeChanged() {
        InspectionHomeActivity home = Inspector.home();
        home.findViewById(R.id.inspection_add).performClick();
        InspectionMetaDataActivity form = form();
        // A new inspection is expected to arrive with a generated name starting with
        // "Inspections_", which the test then overwrites.
        assertTrue(text(form, R.id.inspection_name).startsWith("Inspections_"));
        // The zone is chosen before the site, and pick() settles in between, because the site
        // entries offered are expected to follow the chosen zone.
        pick(form, R.id.inspection_zone, "Harbour District");
        pick(form, R.id.inspection_site, "Harbour Tower");
        ((EditText) form.findViewById(R.id.inspection_name)).setText("Lobby check");
        // Pressing OK stores the inspection and is expected to open NewInspectionActivity for it.
        form.findViewById(R.id.inspection_meta_data_edit_ok).performClick();

        NewInspectionActivity inspection = Inspector.opened(NewInspectionActivity.class);
        // No model was picked, so the type label shows the form's default model.
        assertEquals("Building safety check", text(inspection, R.id.inspection_type));
        assertEquals("Harbour Tower", text(inspection, R.id.inspection_site));
        // The drafts list holding exactly this one name shows the new inspection was stored as a
        // draft.
        assertEquals(List.of("Lobby check"), Inspector.names(Inspector.showList(home, R.id.nav_insp_drafts)));

        // Reopening from the drafts list tests editing a saved draft rather than the one just
        // created.
        Inspector.tap(Inspector.showList(home, R.id.nav_insp_drafts), "Lobby check");
        inspection = Inspector.opened(NewInspectionActivity.class);
        shadowOf(inspection).clickMenuItem(R.id.action_edit_inspection);
        form = form();
        assertEquals("Lobby check", text(form, R.id.inspection_name));
        // The edit form must come back filled with the stored name and site.
        assertEquals("Harbour Tower", ((Spinner) form.findViewById(R.id.inspection_site)).getSelectedItem().toString());
        pick(form, R.id.inspection_zone, "North District");
        pick(form, R.id.inspection_site, "Maple Court");
        ((EditText) form.findViewById(R.id.inspection_name)).setText("Maple lobby check");
        form.findViewById(R.id.inspection_meta_data_edit_ok).performClick();

        inspection = Inspector.opened(NewInspectionActivity.class);
        assertEquals("Maple Court", text(inspection, R.id.inspection_site));
        // The stored record is read back through the controller; get(0) relies on this edited
        // draft being the only inspection in state 0, the state checked here.
        Inspection stored = new InspectionController(home).getInspectionsForState(0).get(0);
        assertEquals("Maple lobby check", stored.inspectionName);
        // The record keeps the chosen site's id, not the name shown in the spinner.
        assertEquals("12", stored.siteId);
        // Editing renames the draft in place: the list still holds a single entry, with the new
        // name.
        assertEquals(List.of("Maple lobby check"), Inspector.names(Inspector.showList(home, R.id.nav_insp_drafts)));
    }

    @Test
    public void anInspectionNeedsAName() {
        InspectionHomeActivity home = Inspector.home();
        home.findViewById(R.id.inspection_add).performClick();
        InspectionMetaDataActivity form = form();
        ((EditText) form.findViewById(R.id.inspection_name)).setText("");

        form.findViewById(R.id.inspection_meta_data_edit_ok).performClick();

        // The error toast text comes from the app profile's literals, so the check follows
        // whatever the profile supplies.
        assertEquals(home.getApp().getProfile().literals.lbl_error_no_inspection_name, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Neither a full nor a partial record may be written when the name is rejected.
        assertTrue(new InspectionController(home).getAllInspections().isEmpty());
    }

    @Test
    public void anotherModelReplacesTheAnswersOnceConfirmed() throws Exception {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity inspection = Inspector.newDraft(home, "Model change");
        // A signature file is attached to question 115 so the test can later check that the model
        // change removes it.
        SignatureQuestionView signature = Inspector.question(inspection, 115);
        File drawn = File.createTempFile("signature", ".png");
        signature.updateSignature(drawn.getPath());

        shadowOf(inspection).clickMenuItem(R.id.action_edit_inspection);
        InspectionMetaDataActivity form = form();
        pick(form, R.id.inspection_type, "Quick walk-through");
        form.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        // Changing the model asks for confirmation before the answers are replaced; the positive
        // button accepts.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        inspection = Inspector.opened(NewInspectionActivity.class);
        assertEquals("Quick walk-through", text(inspection, R.id.inspection_type));
        // Question 201 belongs only to the new model and question 115 only to the old one, so
        // together they show the question set was swapped.
        assertNotNull(Inspector.<TextQuestionView>question(inspection, 201));
        assertNull(Inspector.question(inspection, 115));
        // The old model's signature file is deleted along with its answer.
        assertFalse(drawn.exists());
    }

    private static InspectionMetaDataActivity form() {
        // TestApp.next() yields the next started activity of the given class.
        InspectionMetaDataActivity form = TestApp.next(InspectionMetaDataActivity.class);
        // The form's main container is shown only once its data has loaded, so the test waits
        // before touching any spinner.
        TestApp.waitUntil(() -> form.findViewById(R.id.main_container).isShown());
        return form;
    }

    private static void pick(Activity screen, int spinnerId, String item) {
        Spinner spinner = screen.findViewById(spinnerId);
        // A linear search over the entries, comparing each entry's toString() with the wanted
        // text.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                // Settling lets the selection listeners run before the caller reads or picks
                // anything that depends on them.
                TestApp.settle();
                return;
            }
        }
        // Failing loudly here stops a test from going on with a spinner left at its old selection.
        throw new AssertionError(item + " is not offered");
    }

    private static String text(Activity screen, int id) {
        // The cast to TextView also covers EditText fields, since EditText extends TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
