/*
 * Fills in a template work order through its real views, checking three things. The answers must
 * survive a restart, and dropdowns and numeric readings must record their answered and valid state
 * correctly. An approver must also see a pending order's answers read-only. A map renderer is
 * installed before each test and removed after it, so location questions draw into recorded maps
 * whose markers can be counted. Static helpers find a question view by its template question id,
 * type into fields and leave them, find and click labelled views, draw a signature and pick map
 * points.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import net.brilazo.yottaguard.MapRenderer;
import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.MapsActivity;
import net.brilazo.yottaguard.activities.SignatureActivity;
import net.brilazo.yottaguard.db.DbStoreHelper;
import net.brilazo.yottaguard.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.views.WoBaseQuestionView;
import net.brilazo.yottaguard.templatewo.views.WorkOrderLayout;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnswerTest {

    /**
     * Static so the helpers and assertions share the renderer installed for the current test;
     * setUp replaces it each time.
     */
    private static MapRenderer renderer;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        renderer = MapRenderer.install();
    }

    @After
    public void tearDown() throws Exception {
        // Uninstalling after every test keeps one test's recorded maps from reaching the next.
        MapRenderer.uninstall();
    }

    @Test
    public void everyQuestionKindIsAnsweredSavedAndShownAgainAfterARestart() throws Exception {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Steps.newDraft(home, "Burst pipe", 0);
        // Lets the new draft's question views be built before they are looked up.
        TestApp.settle();

        type(question(order, 7101), R.id.wo_text_answer, "Pipe split");
        type(question(order, 7102), R.id.wo_text_answer, "Replaced 1 m of pipe");
        // Radio and checkbox options are clicked by their visible label.
        click(question(order, 7103), "No");
        click(question(order, 7104), "Drill");
        ((Spinner) question(order, 7105).findViewById(R.id.wo_dropdown_options)).setSelection(2);
        // The spinner selection reaches the question through a listener, which needs a settle to
        // run.
        TestApp.settle();
        ((SeekBar) question(order, 7106).findViewById(R.id.wo_scale_answer)).setProgress(4);
        question(order, 7107).findViewById(R.id.update_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so month 2 with day 5 comes back as day text 05 and
        // month text 03.
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        question(order, 7108).findViewById(R.id.update_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) question(order, 7109).findViewById(R.id.temperature_key)).setText("Kitchen");
        ((EditText) question(order, 7109).findViewById(R.id.temperature_value)).setText("21");
        // The key and value are added to the list only when the add button is pressed, which gives
        // one list row after reopening.
        question(order, 7109).findViewById(R.id.wo_add_temperature).performClick();
        // The reading boxes use the plain ids 71101 and 71102 rather than resource ids.
        type(question(order, 7110), 71101, "125");
        type(question(order, 7110), 71102, "47");
        ((EditText) question(order, 7114).findViewById(R.id.wo_signature_name)).setText("Tina Tenant");
        question(order, 7114).findViewById(R.id.question_signature).performClick();
        sign(TestApp.next(SignatureActivity.class));
        // One point goes to the first location question and two to the second; the marker counts
        // after reopening are checked against these.
        pickLocations(order, question(order, 7116), new LatLng(39.8, -89.64));
        pickLocations(order, question(order, 7117), new LatLng(39.81, -89.65), new LatLng(39.82, -89.66));
        RatingBar rating = question(order, 7118).findViewById(R.id.rating_answer);
        // The rating bar takes focus and then two right-key presses, which read back as a rating
        // of 2.
        rating.requestFocus();
        rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Leaving with back saves the draft.
        order.onBackPressed();

        // Closing the shared database handle before relaunching makes the reopened screen read the
        // answers back from storage, as after a real restart.
        DbStoreHelper.getInstance(new WOController(home).getDefaultDbPath()).closeDb();
        WoHomeActivity again = (WoHomeActivity) TestApp.launch();
        // The saved draft is the only row, at position 0.
        Steps.tapRow(again, 0);
        TemplateWorkOrderActivity reopened = TestApp.next(TemplateWorkOrderActivity.class);

        assertEquals("Pipe split", text(question(reopened, 7101), R.id.wo_text_answer));
        assertEquals("Replaced 1 m of pipe", text(question(reopened, 7102), R.id.wo_text_answer));
        assertTrue(((RadioButton) find(question(reopened, 7103), "No")).isChecked());
        assertTrue(((CheckBox) find(question(reopened, 7104), "Drill")).isChecked());
        assertEquals(2, ((Spinner) question(reopened, 7105).findViewById(R.id.wo_dropdown_options)).getSelectedItemPosition());
        assertEquals("Scale: 5/10", text(question(reopened, 7106), R.id.rating_text));
        assertEquals("05/03/2024", text(question(reopened, 7107), R.id.day_text) + "/" + text(question(reopened, 7107), R.id.month_text)
                + "/" + text(question(reopened, 7107), R.id.year_text));
        assertEquals("09:05", text(question(reopened, 7108), R.id.hours_text) + ":" + text(question(reopened, 7108), R.id.minutes_text));
        assertEquals(1, ((ListView) question(reopened, 7109).findViewById(R.id.wo_temperature_answer)).getAdapter().getCount());
        assertEquals("125 47", text(question(reopened, 7110), 71101) + " " + text(question(reopened, 7110), 71102));
        assertEquals("Tina Tenant", text(question(reopened, 7114), R.id.wo_signature_name));
        TemplateQuestion signature = question(reopened, 7114).getQuestion();
        // The signature's local file must exist on disk, not just have a path.
        assertTrue(new java.io.File(signature.possibleAnswers.get(0).signatureLocalUrl).exists());
        // the reopened screen's two location questions get the newest maps, in their order
        List<MapRenderer.Map> maps = renderer.maps;
        assertEquals(1, maps.get(maps.size() - 2).markers.size());
        assertEquals(2, maps.get(maps.size() - 1).markers.size());
        // A zero tolerance demands the rating be exactly 2.
        assertEquals(2f, ((RatingBar) question(reopened, 7118).findViewById(R.id.rating_answer)).getRating(), 0f);
    }

    @Test
    public void aDropdownNobodyChoseFromGivesNoAnswerAndAWrongReadingIsInvalidUntilCorrected() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Steps.newDraft(home, "Burst pipe", 0);
        TestApp.settle();
        // The bad reading is typed first, so its invalid state is in place while the dropdown is
        // checked.
        type(question(order, 7110), 71101, "12a");

        TemplateQuestion urgency = question(order, 7105).getQuestion();
        // Before any selection the dropdown question is unanswered and its first possible answer
        // is false.
        assertFalse(urgency.isAnswered);
        assertFalse(urgency.possibleAnswers.get(0).value);
        ((Spinner) question(order, 7105).findViewById(R.id.wo_dropdown_options)).setSelection(1);
        TestApp.settle();
        assertTrue(urgency.isAnswered);
        assertTrue(urgency.possibleAnswers.get(0).value);
        assertEquals("The value entered for Water is not valid.", ((EditText) question(order, 7110).findViewById(71101)).getError().toString());
        // Reading the first NEW work order back from storage shows that the invalid value and its
        // flag were saved, not only displayed.
        TemplateQuestion readings = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0).questionCategories.get(0).questions.get(9);
        assertEquals("12a", readings.multiTextBoxes.get(0).value);
        assertFalse(readings.multiTextBoxes.get(0).isAnswerValid);

        // Retyping a plain number clears the error and marks the box valid.
        type(question(order, 7110), 71101, "12");
        assertNull(((EditText) question(order, 7110).findViewById(71101)).getError());
        assertTrue(question(order, 7110).getQuestion().multiTextBoxes.get(0).isAnswerValid);
    }

    @Test
    public void anApproverSeesAPendingOrderWithItsAnswersReadOnly() {
        WoHomeActivity home = Steps.open("two.approver");
        Steps.load(home);
        List<WorkOrder> pending = Steps.view(home, R.id.nav_pending);
        // The row index comes from the order numbers in the pending list, so the tap hits TWO-9002
        // wherever it sorts.
        Steps.tapRow(home, Steps.numbers(pending).indexOf("TWO-9002"));
        TemplateWorkOrderActivity order = TestApp.next(TemplateWorkOrderActivity.class);

        EditText answer = question(order, 7201).findViewById(R.id.wo_text_answer);
        assertEquals("Gutter cleared", answer.getText().toString());
        // Read-only here means the field is disabled while it still shows the requester's text.
        assertFalse(answer.isEnabled());
    }

    /**
     * Searches only the direct children of the work order layout and matches on the template
     * question id. A question nested deeper, or no question with that id, ends in an
     * AssertionError.
     */
    static WoBaseQuestionView question(TemplateWorkOrderActivity screen, int questionId) {
        WorkOrderLayout layout = screen.findViewById(R.id.work_order);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof WoBaseQuestionView && ((WoBaseQuestionView) view).getQuestion().accountTemplateQuestionId == questionId) {
                return (WoBaseQuestionView) view;
            }
        }
        throw new AssertionError("no question " + questionId);
    }

    /** Types into a field and leaves it, as the user moving on to the next question. */
    static void type(View question, int fieldId, String text) {
        // Focus is given before the text change and cleared after it, so any focus-loss handler
        // that saves or validates the answer runs.
        EditText field = question.findViewById(fieldId);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    static String text(View question, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) question.findViewById(id)).getText().toString();
    }

    static void click(View question, String label) {
        // A label that matches nothing gives a NullPointerException here, since find returns null.
        find(question, label).performClick();
    }

    /**
     * Depth-first: checks the view itself before its children and returns the first TextView whose
     * text equals the label, or null if none does. Buttons, radios and checkboxes match too,
     * because they extend TextView.
     */
    static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition also keeps a non-group view from being cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws a stroke on the pad and saves it. */
    static void sign(SignatureActivity pad) {
        View holder = pad.findViewById(R.id.signature_pad_holder);
        // The drawing view is the holder's first child.
        View canvas = ((ViewGroup) holder).getChildAt(0);
        // Measuring and laying out at 300 by 150 gives the canvas a size, so the touch points at
        // 20,20 and 200,100 land inside it.
        canvas.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 300, 150);
        // A down, a move and an up sharing one downTime form a single stroke.
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 100, 0));
        pad.findViewById(R.id.signature_save).performClick();
    }

    /** Opens the map of a location question, taps the points and saves them. */
    static void pickLocations(TemplateWorkOrderActivity screen, WoBaseQuestionView question, LatLng... points) throws Exception {
        question.findViewById(R.id.pick_location_btn).performClick();
        MapsActivity map = TestApp.next(MapsActivity.class);
        for (LatLng point : points) {
            // Each point is passed straight to the map screen's click handler.
            map.onMapClick(point);
        }
        // The select_location menu item saves the points and returns to the order.
        shadowOf(map).clickMenuItem(R.id.select_location);
    }
}
