/*
 * Robolectric test of the requester's path from the submitted list to an order's details screen,
 * where the recorded steps are checked. It then continues to the email screen, where a recipient
 * is picked from the autocomplete and the mail is sent with notes. The sent mail is checked in the
 * test server's store of sent emails, not on screen.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.SendEmailActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.activities.WorkOrderDetailsActivity;
import net.brilazo.yottaguard.templatewo.adapters.WorkOrderActivityAdapter;
import net.brilazo.yottaguard.ui.views.EmailSelectionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The requester views the history of an order and e-mails it.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryEmailTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void requesterViewsTheHistoryOfAClosedOrderAndEmailsIt() throws ReflectiveOperationException {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_submitted, "TWO-9010");

        Flow.menu(order, R.id.action_work_order_details);
        WorkOrderDetailsActivity details = TestApp.next(WorkOrderDetailsActivity.class);
        RecyclerView steps = details.findViewById(R.id.workorder_activity_list);
        // The step list's adapter is set asynchronously, so the test waits before casting it.
        TestApp.waitUntil(() -> steps.getAdapter() != null);
        WorkOrderActivityAdapter adapter = (WorkOrderActivityAdapter) steps.getAdapter();
        // Five recorded steps; index 4, the last, is the closing step checked below.
        assertEquals(5, adapter.getItemCount());
        assertEquals("Closed", adapter.getItem(4).toStatus);
        assertEquals("Looks good", adapter.getItem(4).notes);
        assertEquals("Rex Checker", adapter.getItem(4).recordedByName);

        Flow.menu(order, R.id.action_work_order_email);
        // The email screen is built from the intent the order screen started; focusing its window
        // lets the autocomplete take input.
        SendEmailActivity email = Robolectric.buildActivity(SendEmailActivity.class, TestApp.nextStarted()).setup().windowFocusChanged(true).get();
        EmailSelectionView users = email.findViewById(R.id.emails_autocomplete_text);
        TestApp.waitUntil(() -> users.getAdapter() != null);
        users.requestFocus();
        // Text goes in through an input connection, as a soft keyboard's would.
        InputConnection keyboard = users.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("Anna", 1);
        // Waits until filtering on "Anna" leaves exactly one suggestion.
        TestApp.waitUntil(() -> users.getAdapter().getCount() == 1);
        users.showDropDown(); // shown by hand: the host keeps the window hidden
        // mPopup is AutoCompleteTextView's private popup; reflection reaches its list so row 0 can
        // be clicked, which is why the test declares ReflectiveOperationException.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(users)).getListView().performItemClick(null, 0, 0);
        shadowOf(email).clickMenuItem(R.id.action_send_email);
        // Settling lets the notes dialog opened by the send action appear before it is filled.
        TestApp.settle();
        Flow.notes(email, "EmailNotesFragment", "For your records");
        // The screen finishing marks the send as done.
        TestApp.waitUntil(email::isFinishing);

        JsonObject mail = TestApp.server.store().list("sentEmails").get(0).getAsJsonObject();
        assertEquals("9010", mail.get("templateWorkOrderId").getAsString());
        // Recipients are compared as JSON text, so both the address and its quoting must match
        // exactly.
        assertEquals("[\"two.approver@yottaguard.test\"]", mail.get("recipients").toString());
        assertEquals("For your records", mail.get("comments").getAsString());
    }
}
