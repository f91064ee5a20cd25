/*
 * Answers each kind of question on a new draft through its own views, reopens the draft, and reads
 * every answer back from the views and from each question's list of possible answers. Setup starts
 * the test server, installs the map renderer (removed again in tearDown), logs in as an inspector
 * and opens a new draft named "Answers". Questions are addressed by their ids from 101 to 119, and
 * their views by resource id, through the small lookup helpers at the bottom. Signature and map
 * screens are never run: the test checks the intent that would start them, then calls the waiting
 * question view back through Session.getCurrentQuestion(), as a returned result would.
 */
package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import net.brilazo.yottaguard.MapRenderer;
import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.MapsActivity;
import net.brilazo.yottaguard.activities.SignatureActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.views.BaseQuestionView;
import net.brilazo.yottaguard.inspection.views.LocationQuestionView;
import net.brilazo.yottaguard.inspection.views.MultiLocationQuestionView;
import net.brilazo.yottaguard.inspection.views.SignatureQuestionView;
import net.brilazo.yottaguard.model.Question;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionsTest {

    /**
     * The logged-in home screen, which Inspector.reopen needs to open the draft again.
     */
    private InspectionHomeActivity home;
    /**
     * The draft's screen. It is replaced on reopen, so every lookup reads this field afresh.
     */
    private NewInspectionActivity screen;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        // Paired with MapRenderer.uninstall in tearDown so it does not carry over to other tests.
        MapRenderer.install();
        home = Inspector.home();
        screen = Inspector.newDraft(home, "Answers");
    }

    @After
    public void tearDown() throws Exception {
        MapRenderer.uninstall();
    }

    @Test
    public void everyQuestionTypeKeepsItsAnswerWhenTheInspectionIsOpenedAgain() throws Exception {
        type(101, "Pat");
        type(102, "Wide glass doors");
        click(103, "Yes");
        click(104, "Extinguisher");
        click(104, "First aid kit");
        choose(105, "Fair");
        ((SeekBar) find(106, R.id.inspection_scale_answer)).setProgress(250);
        // Clicking the update control opens a date picker, fetched as the latest dialog.
        find(107, R.id.update_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March, read back below as "03".
        date.updateDate(2024, 2, 15);
        // Pressing the positive button is what delivers the date to the question.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        find(108, R.id.update_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Set to 9:30, and read back below with zero padding as "09" and "30".
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) find(109, R.id.temperature_key)).setText("Fridge");
        ((EditText) find(109, R.id.temperature_value)).setText("4");
        // Adding turns the key and value into an answer, read back below as "4°" with "Fridge" in
        // temperatureAnswer.
        find(109, R.id.inspection_add_temperature).performClick();
        ViewGroup boxes = find(112, R.id.inspection_multiText);
        // The text boxes are children of the multi-text container, found by the ids 1121 and 1122.
        type(boxes.findViewById(1121), "1234");
        type(boxes.findViewById(1122), "567");
        ((EditText) find(115, R.id.inspection_signature_name)).setText("Carl Caretaker");
        // An empty temporary file whose path is handed to the question as the signature image.
        File signature = File.createTempFile("signature", ".png");
        find(115, R.id.question_signature).performClick();
        // The signature screen must be asked for signature type 12004.
        assertEquals(12004, started(SignatureActivity.class).getIntExtra("signature_type", 0));
        ((SignatureQuestionView) Session.getCurrentQuestion()).updateSignature(signature.getPath());
        find(117, R.id.pick_location_btn).performClick();
        // Single-location questions open the map in selection mode.
        assertTrue(started(MapsActivity.class).getBooleanExtra("MAP_SELECTION_MODE", false));
        ((LocationQuestionView) Session.getCurrentQuestion()).setSelectedLocation(new LatLng(39.8, -89.64), true);
        find(118, R.id.pick_location_btn).performClick();
        // The multi-location question opens the map with MAP_MULTI_LOCATIONS set, and two points
        // are then passed back.
        assertTrue(started(MapsActivity.class).getBooleanExtra("MAP_MULTI_LOCATIONS", false));
        ((MultiLocationQuestionView) Session.getCurrentQuestion()).showSelectedLocations(
                new ArrayList<>(Arrays.asList(new LatLng(39.81, -89.65), new LatLng(39.82, -89.66))), true);
        RatingBar rating = find(119, R.id.rating_answer);
        // Four right-arrow key presses move the rating bar to four stars, checked after reopening.
        for (int star = 0; star < 4; star++) {
            rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // The category's points are read once everything is answered, and must be unchanged after
        // reopening.
        assertEquals("12/14", ((TextView) screen.findViewById(R.id.inspection_question_category_points)).getText().toString());

        screen = Inspector.reopen(home, screen, "Answers");

        assertEquals("Pat", text(101, R.id.inspection_txt_answer));
        assertEquals("Wide glass doors", text(102, R.id.inspection_txt_answer));
        assertTrue(checked(103, "Yes"));
        assertTrue(checked(104, "Extinguisher") && checked(104, "First aid kit") && !checked(104, "Broken alarm"));
        assertEquals("Fair", ((Spinner) find(105, R.id.inspection_dropdown_options)).getSelectedItem().toString());
        assertEquals("Scale: 300/500", text(106, R.id.rating_text));
        assertEquals(250, ((SeekBar) find(106, R.id.inspection_scale_answer)).getProgress());
        assertEquals(List.of("03", "15", "2024"), List.of(text(107, R.id.month_text), text(107, R.id.day_text), text(107, R.id.year_text)));
        assertEquals("09:30", text(108, R.id.hours_text) + ":" + text(108, R.id.minutes_text));
        // The temperature is stored with a degree sign added.
        assertEquals("4\u00b0", answers(109).get(0).answer);
        assertEquals("Fridge", answers(109).get(0).temperatureAnswer);
        assertEquals("1234", ((EditText) find(112, R.id.inspection_multiText).findViewById(1121)).getText().toString());
        assertEquals("567", ((EditText) find(112, R.id.inspection_multiText).findViewById(1122)).getText().toString());
        assertEquals("Carl Caretaker", text(115, R.id.inspection_signature_name));
        assertEquals(signature.getPath(), answers(115).get(0).signatureLocalUrl);
        // The latitude 39.8 is stored as text with six decimals, "39.800000", in
        // temperatureAnswer.
        assertEquals("39.800000", answers(117).get(0).temperatureAnswer);
        // One possible answer for each of the two picked locations.
        assertEquals(2, answers(118).size());
        assertEquals(4f, ((RatingBar) find(119, R.id.rating_answer)).getRating(), 0f);
        assertEquals("12/14", ((TextView) screen.findViewById(R.id.inspection_question_category_points)).getText().toString());
    }

    @Test
    public void aTimeSetTwiceKeepsTheAnswerItWasStoredWith() {
        // Opens an inspection already in progress whose question 108 has the stored answer "08:00"
        // with id 9108.
        screen = Inspector.openInProgress(home, 108, "accountPossibleAnswers",
                "[{\"inspectionAnswerId\": 9108, \"answer\": \"08:00\", \"value\": true}]");

        // The time is set twice, to 9:15 and then 10:15.
        for (int hour : new int[]{9, 10}) {
            find(108, R.id.update_time).performClick();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(hour, 15);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        // The last time set wins, and it is written into the stored answer, which keeps its id
        // 9108 rather than being replaced.
        assertEquals("10:15", answers(108).get(0).answer);
        assertEquals(9108, answers(108).get(0).inspectionAnswerId);
    }

    /**
     * The view type is inferred from the caller's target, so a wrong view type fails with a
     * ClassCastException where the result is used.
     */
    private <V extends View> V find(int question, int view) {
        BaseQuestionView questionView = Inspector.question(screen, question);
        return questionView.findViewById(view);
    }

    private String text(int question, int view) {
        return ((TextView) find(question, view)).getText().toString();
    }

    /**
     * Returns the question's own list of possible answers, which holds what has been answered so
     * far.
     */
    private List<net.brilazo.yottaguard.inspection.model.PossibleAnswer> answers(int question) {
        Question answered = Inspector.question(screen, question).getQuestion();
        return answered.accountPossibleAnswers;
    }

    private void type(int question, String text) {
        type(find(question, R.id.inspection_txt_answer), text);
    }

    private static void type(EditText field, String text) {
        Inspector.type(field, text);
    }

    private void click(int question, String option) {
        option(question, option).performClick();
    }

    private boolean checked(int question, String option) {
        return ((CompoundButton) option(question, option)).isChecked();
    }

    /**
     * findViewsWithText can also match plain labels, so the first CompoundButton with the text is
     * taken. An option that is not offered fails the test.
     */
    private View option(int question, String option) {
        ArrayList<View> found = new ArrayList<>();
        Inspector.question(screen, question).findViewsWithText(found, option, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof CompoundButton) {
                return view;
            }
        }
        throw new AssertionError(option + " is not offered");
    }

    /**
     * Spinner items are matched by their toString text. TestApp.settle runs before returning so
     * the selection has taken effect for later steps.
     */
    private void choose(int question, String option) {
        Spinner spinner = find(question, R.id.inspection_dropdown_options);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (option.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                TestApp.settle();
                return;
            }
        }
        throw new AssertionError(option + " is not offered");
    }

    private static Intent started(Class<? extends Activity> screen) {
        // Takes the next recorded activity start and checks it targets the expected class before
        // returning its intent.
        Intent intent = TestApp.nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
