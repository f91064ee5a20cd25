/*
 * Robolectric tests of submitting a new quick order with one picture, through to the server.
 * submitNew fills the form, takes a picture through the media screen and a fake camera app, then
 * submits and confirms. The test then runs SubmitWorkOrderService itself, as Android would, and
 * waits on the server's store or on a notification. A successful submission leaves no local draft
 * and deletes the picture file; a refused one keeps both and posts a failure notification.
 */
package net.brilazo.yottaguard.workorder;

import static net.brilazo.yottaguard.workorder.WorkOrderFlow.numbers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderMediaActivity;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.fragments.WorkOrderImageFrament;
import net.brilazo.yottaguard.workorder.services.SubmitWorkOrderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SubmitWorkOrderTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        // The camera app must be registered before the media screen sends its capture intent.
        WorkOrderFlow.installCamera();
    }

    /** A quick order with a description and one picture, submitted and confirmed. */
    static void submitNew(WorkOrderHomeActivity home, String description, File[] picture) throws Exception {
        NewWorkOrderActivity form = NewWorkOrderTest.create(home, 0);
        NewWorkOrderTest.type(form, R.id.new_wo_description, description);
        WorkOrderMediaActivity media = WorkOrderMediaTest.openMedia(form, R.id.new_wo_add_picture);
        // Tab 0 holds images; add_media_before starts the capture intent that
        // WorkOrderFlow.capture answers.
        WorkOrderMediaTest.tab(media, 0, WorkOrderImageFrament.class).findViewById(R.id.add_media_before).performClick();
        picture[0] = WorkOrderFlow.capture(media);
        TestApp.nextStarted();
        media.finish();
        // The media screen's result reaches the form by hand, as cancelled with no data; the
        // picture file is already written.
        shadowOf(form).receiveResult(media.getIntent(), Activity.RESULT_CANCELED, null);
        WorkOrderFlow.menu(form, R.id.wo_action_submit);
        WorkOrderFlow.confirm();
        assertTrue(form.isFinishing());
    }

    @Test
    public void submitsANewOrderWithItsPicture() throws Exception {
        WorkOrderHomeActivity home = WorkOrderFlow.open("requester");
        File[] picture = new File[1];
        submitNew(home, "Front gate does not lock", picture);
        // Builds and starts the service from the intent the submit left, since Robolectric does
        // not run it alone.
        WorkOrderFlow.run(SubmitWorkOrderService.class);
        TestApp.waitUntil(() -> WorkOrderFlow.order("5007") != null);

        JsonObject order = WorkOrderFlow.order("5007");
        assertEquals("Front gate does not lock", order.get("problemDescription").getAsString());
        assertEquals(1, order.get("statusId").getAsInt());
        assertEquals(110, order.get("submittedBy").getAsInt());
        String url = order.getAsJsonArray("attachments").get(0).getAsJsonObject().get("uploadedAttachment").getAsString();
        // The object key is what follows yottaguard-media/ in the URL; for example
        // .../yottaguard-media/12/workorders/photos/a.jpg gives 12/workorders/photos/a.jpg.
        String key = url.substring(url.indexOf("yottaguard-media/") + "yottaguard-media/".length());
        assertTrue(key.startsWith("12/workorders/photos/"));
        synchronized (TestApp.server.store()) {
            // The uploaded object must exist with at least one byte.
            assertTrue(TestApp.server.store().object("yottaguard-media", key).length > 0);
        }
        TestApp.waitUntil(() -> new WorkOrderController(home).getAllWorkOrders().isEmpty());
        // Once the local draft is gone, the picture file must be deleted too.
        assertFalse(picture[0].exists());
        TestApp.settle(); // the service's reload broadcast reloads the list on screen first
        // endsWith, since other submitted orders may come first; the new number follows WO-05005.
        assertTrue(numbers(WorkOrderFlow.show(home, WorkOrderDrawerOptions.SUBMITTED)).endsWith("WO-05005 WO-05007"));
    }

    @Test
    public void aRefusedSubmissionGoesBackToTheDrafts() throws Exception {
        WorkOrderHomeActivity home = WorkOrderFlow.open("requester");
        synchronized (TestApp.server.store()) {
            // the site the form offers first is closed on the server meanwhile
            TestApp.server.store().find("sites", "siteId", "11").addProperty("isActive", "False");
        }
        File[] picture = new File[1];
        submitNew(home, "Front gate does not lock", picture);
        WorkOrderFlow.run(SubmitWorkOrderService.class);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Until notification 102 is posted, title gives null and the wait keeps going.
        TestApp.waitUntil(() -> home.getString(R.string.submit_wo_failed).equals(title(shadowOf(notifications).getNotification(102))));

        // Still six orders on the server: the refused one was not added.
        assertEquals(6, TestApp.server.store().list("workOrders").size());
        assertEquals(1, new WorkOrderController(home).getAllWorkOrders(WorkOrderState.NEW).size());
        // The refused draft keeps its picture file.
        assertTrue(picture[0].exists());
        TestApp.settle();
        assertEquals("draft", numbers(home.findViewById(R.id.workorder_list)));
    }

    /**
     * Null when no notification has that id; String.valueOf turns a missing title into the text
     * "null", which never equals the expected title.
     */
    private static String title(Notification notification) {
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
