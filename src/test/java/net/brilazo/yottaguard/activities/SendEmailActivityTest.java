package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.ui.views.EmailSelectionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The e-mail screen's callers are the inspection screen's e-mail menu (InspectionFragment: extra
 * SEND_EMAIL 1 or 2, the app's current inspection) and the template work order's e-mail menu
 * (TemplateWorkOrderActivity: no extra, the app's current work order), both other helpers' screens:
 * these tests log in from the launcher, hold what those screens hold, and start this screen with
 * their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class SendEmailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void sendsTheInspectionToAPickedUserAndTheSiteGroups() throws Exception {
        SendEmailActivity screen = openForInspection(1);
        ListView groups = screen.findViewById(R.id.email_groups);

        pickSuggestion(screen, "Tom");
        // The site's default group (Riverside Management) comes ticked; the user adds the maintenance group.
        groups.getAdapter().getView(1, null, groups).performClick();
        send(screen, "Please check the boiler room.");

        JsonObject mail = onlyMailSent();
        assertEquals("inspection", mail.get("kind").getAsString());
        assertEquals(7, mail.get("inspectionId").getAsInt());
        assertEquals("[\"technician@yottaguard.test\"]", mail.get("emailIds").toString());
        assertEquals("[\"1\",\"2\"]", mail.get("groupIds").toString());
        assertEquals("Please check the boiler room.", mail.get("comments").getAsString());
        assertTrue(mail.get("recipients").toString().contains("maintenance@riverside.example"));
    }

    @Test
    public void sendsTheFailedQuestionsReportToATypedAddressWhenExternalAddressesAreAllowed() {
        SendEmailActivity screen = openForInspection(2);
        assertEquals(screen.getString(R.string.send_inspection_failed_pdf),
                ((TextView) screen.findViewById(R.id.title_email)).getText().toString());

        type(screen.findViewById(R.id.emails_autocomplete_text), "owner@riverside.example", ",");
        send(screen, "");

        JsonObject mail = onlyMailSent();
        assertEquals("failedQuestions", mail.get("kind").getAsString());
        assertEquals("[\"owner@riverside.example\"]", mail.get("emailIds").toString());
        assertEquals("[\"1\"]", mail.get("groupIds").toString());
    }

    @Test
    public void sendsATemplateWorkOrderToUsersOnlyAndDropsTypedOutsideAddresses() throws Exception {
        InspectionHomeActivity inspections = TestApp.login("two.requester@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        WoHomeActivity home = TestApp.switchService(inspections, YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER, WoHomeActivity.class);
        WorkOrder workOrder = new WorkOrder();
        workOrder.templateWorkOrderId = "31";
        ((YottaApplication) home.getApplication()).setCurrentWO(workOrder);
        SendEmailActivity screen = open(new Intent(home, SendEmailActivity.class));
        assertEquals(View.GONE, screen.findViewById(R.id.group_selection_container).getVisibility());

        EmailSelectionView users = screen.findViewById(R.id.emails_autocomplete_text);
        type(users, "someone@elsewhere.example", ",");
        assertEquals(0, users.getObjects().size());
        users.getText().clear();
        pickSuggestion(screen, "Anna");
        send(screen, "Parts ordered.");

        JsonObject mail = onlyMailSent();
        assertEquals("templateWorkOrder", mail.get("kind").getAsString());
        assertEquals("31", mail.get("templateWorkOrderId").getAsString());
        assertEquals("[\"two.approver@yottaguard.test\"]", mail.get("emailIds").toString());
    }

    @Test
    public void withNoUserAndNoGroupTickedNothingIsSent() {
        SendEmailActivity screen = openForInspection(1);
        ListView groups = screen.findViewById(R.id.email_groups);
        groups.getAdapter().getView(0, null, groups).performClick();

        shadowOf(screen).clickMenuItem(R.id.action_send_email);
        TestApp.settle();

        assertEquals(screen.getString(R.string.no_email_selected), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getFragmentManager().findFragmentByTag("EmailNotesFragment"));
        assertFalse(screen.isFinishing());
        assertEquals(0, TestApp.server.store().list("sentEmails").size());
    }

    @Test
    public void theScreenClosesWhenTheUsersCannotBeLoaded() {
        InspectionHomeActivity home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
        ((YottaApplication) home.getApplication()).setCurrentInspection(inspection());
        TestApp.server.stop();

        SendEmailActivity screen = Robolectric.buildActivity(SendEmailActivity.class,
                new Intent(home, SendEmailActivity.class).putExtra("SEND_EMAIL", 1)).setup().get();

        TestApp.waitUntil(screen::isFinishing);
    }

    private static SendEmailActivity openForInspection(int emailType) {
        InspectionHomeActivity home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
        ((YottaApplication) home.getApplication()).setCurrentInspection(inspection());
        SendEmailActivity screen = open(new Intent(home, SendEmailActivity.class).putExtra("SEND_EMAIL", emailType));
        ListView groups = screen.findViewById(R.id.email_groups);
        TestApp.waitUntil(() -> groups.getAdapter() != null);
        return screen;
    }

    /** A submitted inspection of Riverside Apartments. */
    private static Inspection inspection() {
        Inspection inspection = new Inspection();
        inspection.inspectionId = 7;
        inspection.siteId = "11";
        return inspection;
    }

    /** Opens the screen in a window that has the focus, as the front screen does, and waits for the users. */
    private static SendEmailActivity open(Intent intent) {
        SendEmailActivity screen = Robolectric.buildActivity(SendEmailActivity.class, intent).setup().windowFocusChanged(true).get();
        EmailSelectionView users = screen.findViewById(R.id.emails_autocomplete_text);
        TestApp.waitUntil(() -> users.getAdapter() != null);
        return screen;
    }

    /** Types at the cursor through the view's input connection, as the keyboard does. */
    private static void type(EmailSelectionView view, String... keys) {
        view.requestFocus();
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        for (String key : keys) {
            keyboard.commitText(key, 1);
        }
        TestApp.settle();
    }

    /** Types part of a name and taps the one suggestion the list then offers. */
    private static void pickSuggestion(Activity screen, String typed) throws Exception {
        EmailSelectionView users = screen.findViewById(R.id.emails_autocomplete_text);
        type(users, typed);
        TestApp.waitUntil(() -> users.getAdapter().getCount() == 1);
        // The host here keeps the window hidden, so the filter's drop-down is shown by hand.
        users.showDropDown();
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(users)).getListView().performItemClick(null, 0, 0);
    }

    /** Taps send, writes the comment in the notes dialog and sends. */
    private static void send(Activity screen, String comment) {
        shadowOf(screen).clickMenuItem(R.id.action_send_email);
        TestApp.settle();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.inspection_notes)).setText(comment);
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(screen::isFinishing);
    }

    private static JsonObject onlyMailSent() {
        JsonArray sent = TestApp.server.store().list("sentEmails");
        assertEquals(1, sent.size());
        return sent.get(0).getAsJsonObject();
    }
}
