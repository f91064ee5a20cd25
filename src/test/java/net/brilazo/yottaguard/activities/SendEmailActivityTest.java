/*
 * Drives the send-email screen end to end under Robolectric against the local server that TestApp
 * starts before each test. A test logs in, walks a home list to the record, takes its e-mail menu
 * item, picks recipients, fills the notes dialog, and then reads back what the server stored under
 * "sentEmails". fromInspection and openSubmittedInspection reach the screen from a submitted
 * inspection, while runLoading, tapRow, type, pickSuggestion and send imitate the user's taps and
 * keys. The helpers wait with TestApp.waitUntil for loads that finish asynchronously, so each must
 * run after the state it waits on can arise.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.ui.views.EmailSelectionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Each caller's e-mail menu opens this screen, reached from the launcher: a submitted inspection's
 * two e-mail items (InspectionFragment) and a template work order's (TemplateWorkOrderActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class SendEmailActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, and the assertions that count "sentEmails" (one mail, or none)
        // expect the store to begin without any sent mail.
        TestApp.startServer();
        // The homes ask for the location; the user allows it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void sendsTheInspectionFromItsEmailMenuToAPickedUserAndTheSiteGroups() throws Exception {
        SendEmailActivity screen = fromInspection(R.id.action_inspection_email);
        ListView groups = screen.findViewById(R.id.email_groups);

        pickSuggestion(screen, "Tom");
        // The site's default group (Riverside Management) comes ticked; the user adds the maintenance group.
        groups.getAdapter().getView(1, null, groups).performClick();
        send(screen, "Please check the boiler room.");

        // onlyMailSent also asserts that the send produced exactly one stored mail.
        JsonObject mail = onlyMailSent();
        assertEquals("inspection", mail.get("kind").getAsString());
        assertEquals(501, mail.get("inspectionId").getAsInt());
        // Only the picked user's address is in emailIds; the ticked group shows up in groupIds,
        // and its address is checked in recipients instead.
        assertEquals("[\"technician@yottaguard.test\"]", mail.get("emailIds").toString());
        // Group "1" is the default one that comes ticked, and "2" is the second row the test
        // clicked.
        assertEquals("[\"1\",\"2\"]", mail.get("groupIds").toString());
        assertEquals("Please check the boiler room.", mail.get("comments").getAsString());
        assertTrue(mail.get("recipients").toString().contains("maintenance@riverside.example"));
    }

    @Test
    public void sendsTheFailedQuestionsReportToATypedAddressWhenExternalAddressesAreAllowed() {
        // The submitted inspection has a failed answer on the server.
        JsonObject submitted = TestApp.server.store().find("inspections", "inspectionId", "501");
        // deepCopy gives an independent tree, so flagging a question below changes only this
        // inspection's categories and not the model stored on the server.
        JsonArray categories = TestApp.server.store().find("inspectionModels", "accountInspectionModelId", "1")
                .getAsJsonArray("accountQuestionCategories").deepCopy();
        // Marks the first question of the first category as failed.
        categories.get(0).getAsJsonObject().getAsJsonArray("accountQuestions").get(0).getAsJsonObject().addProperty("isFailedQuestion", true);
        submitted.add("accountQuestionCategories", categories);
        submitted.addProperty("isHavingFailedQuestions", true);
        SendEmailActivity screen = fromInspection(R.id.action_inspection_email_failed);
        assertEquals(screen.getString(R.string.send_inspection_failed_pdf),
                ((TextView) screen.findViewById(R.id.title_email)).getText().toString());

        // The trailing "," is committed as its own key and ends the token, which turns the typed
        // text into a chosen address; here outside addresses are allowed, so it reaches emailIds.
        type(screen.findViewById(R.id.emails_autocomplete_text), "owner@riverside.example", ",");
        send(screen, "");

        JsonObject mail = onlyMailSent();
        assertEquals("failedQuestions", mail.get("kind").getAsString());
        assertEquals("[\"owner@riverside.example\"]", mail.get("emailIds").toString());
        // Nothing but the default group was left ticked, so groupIds holds "1" alone.
        assertEquals("[\"1\"]", mail.get("groupIds").toString());
    }

    /** The e-mail menu of a template work order (TemplateWorkOrderActivity) opens this screen for it. */
    @Test
    public void sendsATemplateWorkOrderFromItsEmailMenuToUsersOnlyAndDropsTypedOutsideAddresses() throws Exception {
        InspectionHomeActivity inspections = TestApp.login("two.approver@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        WoHomeActivity home = TestApp.switchService(inspections, YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER, WoHomeActivity.class);
        // Must follow switchService: the new home starts the first-run set-up screen, and its
        // result has to be handed back before the list is used.
        runLoading(home);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_pending, 0);
        TestApp.waitUntil(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
        tapRow(home.findViewById(R.id.workorder_list), "TWO-9002");
        TemplateWorkOrderActivity order = TestApp.next(TemplateWorkOrderActivity.class);
        shadowOf(order).clickMenuItem(R.id.action_work_order_email);
        SendEmailActivity screen = TestApp.next(SendEmailActivity.class);
        EmailSelectionView users = screen.findViewById(R.id.emails_autocomplete_text);
        // The user adapter is set only once the users are loaded, so typing before that would have
        // no suggestions to filter.
        TestApp.waitUntil(() -> users.getAdapter() != null);
        // A template work order offers no group selection, so the group container is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.group_selection_container).getVisibility());

        type(users, "someone@elsewhere.example", ",");
        // With users only, the comma leaves no chosen address behind.
        assertEquals(0, users.getObjects().size());
        // Clears the field so that the next filter works on "Rosa" alone.
        users.getText().clear();
        pickSuggestion(screen, "Rosa");
        send(screen, "Parts ordered.");

        JsonObject mail = onlyMailSent();
        assertEquals("templateWorkOrder", mail.get("kind").getAsString());
        assertEquals("9002", mail.get("templateWorkOrderId").getAsString());
        assertEquals("[\"two.requester@yottaguard.test\"]", mail.get("emailIds").toString());
    }

    @Test
    public void withNoUserAndNoGroupTickedNothingIsSent() {
        SendEmailActivity screen = fromInspection(R.id.action_inspection_email);
        ListView groups = screen.findViewById(R.id.email_groups);
        // Row 0 is the default group that comes ticked; clicking it unticks it, which leaves no
        // user and no group.
        groups.getAdapter().getView(0, null, groups).performClick();

        shadowOf(screen).clickMenuItem(R.id.action_send_email);
        TestApp.settle();

        // Instead of the notes dialog a toast appears, the screen stays open, and the server store
        // stays empty.
        assertEquals(screen.getString(R.string.no_email_selected), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getFragmentManager().findFragmentByTag("EmailNotesFragment"));
        assertFalse(screen.isFinishing());
        assertEquals(0, TestApp.server.store().list("sentEmails").size());
    }

    @Test
    public void theScreenClosesWhenTheUsersCannotBeLoaded() {
        NewInspectionActivity inspection = openSubmittedInspection();
        // Stopped only after the inspection has loaded, so that only the screen's own user request
        // meets a dead server.
        TestApp.server.stop();

        shadowOf(inspection).clickMenuItem(R.id.action_inspection_email);
        SendEmailActivity screen = TestApp.next(SendEmailActivity.class);

        // The screen closes itself when its user request fails; the test passes once it is
        // finishing.
        TestApp.waitUntil(screen::isFinishing);
    }

    /** The inspector opens the submitted "Riverside March check" (site Riverside) and takes the e-mail item. */
    private static SendEmailActivity fromInspection(int menuItem) {
        shadowOf(openSubmittedInspection()).clickMenuItem(menuItem);
        SendEmailActivity screen = TestApp.next(SendEmailActivity.class);
        EmailSelectionView users = screen.findViewById(R.id.emails_autocomplete_text);
        ListView groups = screen.findViewById(R.id.email_groups);
        // Both adapters are waited for, so the users and the groups are loaded before any test
        // touches them.
        TestApp.waitUntil(() -> users.getAdapter() != null && groups.getAdapter() != null);
        return screen;
    }

    private static NewInspectionActivity openSubmittedInspection() {
        InspectionHomeActivity home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
        runLoading(home);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_insp_submitted, 0);
        TestApp.waitUntil(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
        tapRow(home.findViewById(R.id.inspections_list), "Riverside March check");
        NewInspectionActivity inspection = TestApp.next(NewInspectionActivity.class);
        // The screen asks the server for the whole inspection; its progress goes once that is answered.
        TestApp.waitUntil(() -> inspection.findViewById(R.id.progress).getVisibility() == View.GONE);
        return inspection;
    }

    /** Runs the first-run set-up screen the home started and hands its result back. */
    private static void runLoading(Activity home) {
        // nextStarted returns the intent the home started, and building LoadingActivity from that
        // same intent lets the result be matched to it below.
        Intent setUp = TestApp.nextStarted();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, setUp).setup().get();
        TestApp.waitUntil(loading::isFinishing);
        // Passes the loading screen's result code back to the home with no data, as the home's
        // onActivityResult would receive it.
        shadowOf(home).receiveResult(setUp, shadowOf(loading).getResultCode(), null);
    }

    /** Taps the list's row showing the text, as a finger does. */
    private static void tapRow(RecyclerView list, String text) {
        // Without a measure and layout at a fixed 480x1600 size, the RecyclerView would have no
        // rows bound or sized, and findViewsWithText would find nothing to tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match; the test relies on exactly one row showing the text.
        View row = found.get(0);
        // Climbs from the matched text view to the list's direct child, which is the whole row the
        // list handles touches for.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        long now = SystemClock.uptimeMillis();
        // Centre of the row: a row with top 100 and height 80 gives y = 100 + 40 = 140.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // A DOWN followed by an UP 50 ms later at the same point reads as a tap, not a scroll or a
        // long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types at the cursor through the view's input connection, as the keyboard does. */
    private static void type(EmailSelectionView view, String... keys) {
        view.requestFocus();
        // commitText takes the same route as a soft keyboard, so the view's own handling of typed
        // text, such as the comma token and filtering, sees each key.
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        for (String key : keys) {
            keyboard.commitText(key, 1);
        }
        // Lets the work posted by the typed text run before the caller checks the view.
        TestApp.settle();
    }

    /** Types part of a name and taps the one suggestion the list then offers. */
    private static void pickSuggestion(Activity screen, String typed) throws Exception {
        EmailSelectionView users = screen.findViewById(R.id.emails_autocomplete_text);
        type(users, typed);
        // The filter runs asynchronously, so the test waits until exactly one suggestion remains
        // before it taps position 0.
        TestApp.waitUntil(() -> users.getAdapter().getCount() == 1);
        // The host here keeps the window hidden, so the filter's drop-down is shown by hand.
        users.showDropDown();
        // AutoCompleteTextView keeps its drop-down in a private field; reflection reaches its
        // ListView so the item click goes through the view's own selection path.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(users)).getListView().performItemClick(null, 0, 0);
    }

    /** Taps send, writes the comment in the notes dialog and sends. */
    private static void send(Activity screen, String comment) {
        shadowOf(screen).clickMenuItem(R.id.action_send_email);
        // Settling lets the notes dialog appear, so that getLatestDialog returns it and not an
        // older dialog.
        TestApp.settle();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.inspection_notes)).setText(comment);
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After sending, the screen finishes; waiting for that makes the store's contents final
        // before the caller checks them.
        TestApp.waitUntil(screen::isFinishing);
    }

    private static JsonObject onlyMailSent() {
        JsonArray sent = TestApp.server.store().list("sentEmails");
        assertEquals(1, sent.size());
        return sent.get(0).getAsJsonObject();
    }
}
