/*
 * Robolectric tests of a technician's work on an order: starting it, timing work, and completing
 * it with a summary. Status changes reach the server through services that the test runs itself
 * with WorkOrderFlow.run, in the order the app starts them, and are then read from the server's
 * store. The timer runs on the main looper, moved forward by hand, and is stopped through its
 * notification's action, which opens the order screen again with the stop intent. complete drives
 * the summary dialog shared by the completion tests.
 */
package net.brilazo.yottaguard.workorder;

import static net.brilazo.yottaguard.workorder.WorkOrderFlow.menu;
import static net.brilazo.yottaguard.workorder.WorkOrderFlow.order;
import static net.brilazo.yottaguard.workorder.WorkOrderFlow.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.services.InProgressBackgroundSubmitService;
import net.brilazo.yottaguard.workorder.services.SubmitWorkOrderService;
import net.brilazo.yottaguard.workorder.services.UpdateMyWorkOrderSubmitService;
import net.brilazo.yottaguard.workorder.services.WorkOrderTimeClockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TechnicianTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    /** The summary of the complete menu item: extra minutes typed (or none), then OK. */
    static void complete(NewWorkOrderActivity order, String extraMinutes) {
        // extraMinutes goes into the summary's time field; an empty string adds no time.
        menu(order, R.id.wo_action_complete);
        AlertDialog summary = (AlertDialog) ((DialogFragment) order.getFragmentManager()
                .findFragmentByTag("WorkOrderSummaryFragment")).getDialog();
        ((EditText) summary.findViewById(R.id.wo_summary_time)).setText(extraMinutes);
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    @Test
    public void startsTimesAndCompletesAnOrder() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("technician");
        // WO-05002 is on the list the home screen shows first, so no drawer entry is picked.
        NewWorkOrderActivity order = WorkOrderFlow.tap(home.findViewById(R.id.workorder_list), "WO-05002");
        menu(order, R.id.wo_action_start);
        WorkOrderFlow.confirm();
        // The start is sent by both services, run in this order; the wait is on the local record's
        // isUpdatedToProgress flag.
        run(InProgressBackgroundSubmitService.class);
        run(UpdateMyWorkOrderSubmitService.class);
        TestApp.waitUntil(() -> new WorkOrderController(order).getWorkOrderForWorkOrderId("5002").isUpdatedToProgress);
        assertEquals(4, order("5002").get("statusId").getAsInt());

        order.findViewById(R.id.new_wo_start_timer).performClick();
        // Running the timer service posts notification 101.
        run(WorkOrderTimeClockService.class);
        NotificationManager notifications = (NotificationManager) order.getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.waitUntil(() -> shadowOf(notifications).getNotification(101) != null);
        Notification running = shadowOf(notifications).getNotification(101);
        // The expected title ends in a space after the number.
        assertEquals("Work order WO-05002 ", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's channel must exist on the manager.
        assertNotNull(notifications.getNotificationChannel(running.getChannelId()));
        // Moves the main looper on 95 seconds, the time later recorded as duration 95 and labor
        // 00.01.35.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));

        // the notification's stop action
        Intent stop = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(NewWorkOrderActivity.class, stop).setup();
        // The stop asks for a comment in an androidx AlertDialog whose custom view holds the
        // EditText as its first child.
        androidx.appcompat.app.AlertDialog comment = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) comment.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Replaced the starter");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        // After the comment the timer notification is gone and exactly one time slot is listed.
        assertNull(shadowOf(notifications).getNotification(101));
        assertEquals(1, ((ListView) order.findViewById(R.id.new_wo_time_slots)).getAdapter().getCount());

        // No extra minutes: the 95 recorded seconds are enough to complete.
        complete(order, "");
        run(SubmitWorkOrderService.class);
        TestApp.waitUntil(() -> order("5002").get("statusId").getAsInt() == 5);
        JsonObject completed = order("5002");
        // 95 seconds is 1 minute 35 seconds, written 00.01.35; the 30 extra minutes below give
        // 00.30.00.
        assertEquals("00.01.35", completed.get("laborHours").getAsString());
        JsonObject slot = completed.getAsJsonArray("timeSlots").get(0).getAsJsonObject();
        assertEquals(95, slot.get("duration").getAsInt());
        assertEquals("Replaced the starter", slot.get("comment").getAsString());
        // After completion the order is removed from the local store.
        TestApp.waitUntil(() -> new WorkOrderController(order).getWorkOrderForWorkOrderId("5002") == null);
    }

    @Test
    public void completingNeedsRecordedOrExtraTime() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("technician");
        NewWorkOrderActivity order = WorkOrderFlow.tap(WorkOrderFlow.show(home, WorkOrderDrawerOptions.INPROGRESS), "WO-05003");
        // With no recorded time and no extra minutes, completing is refused with the
        // no_time_work_order toast and the server status stays 4.
        complete(order, "");
        assertEquals(order.getString(R.string.no_time_work_order), ShadowToast.getTextOfLatestToast());
        assertEquals(4, order("5003").get("statusId").getAsInt());

        complete(order, "30");
        run(SubmitWorkOrderService.class);
        TestApp.waitUntil(() -> order("5003").get("statusId").getAsInt() == 5);
        assertEquals("00.30.00", order("5003").get("laborHours").getAsString());
    }

    @Test
    public void completingWaitsUntilTheServerHasTheStart() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("technician");
        NewWorkOrderActivity order = WorkOrderFlow.tap(home.findViewById(R.id.workorder_list), "WO-05002");
        menu(order, R.id.wo_action_start);
        WorkOrderFlow.confirm();
        // The timer panel shows right after the start, before any service has run.
        assertEquals(View.VISIBLE, order.findViewById(R.id.new_wo_timer_panel).getVisibility());
        menu(order, R.id.wo_action_complete);
        // Completing is refused while the server lacks the start: no summary fragment is added.
        assertNull(order.getFragmentManager().findFragmentByTag("WorkOrderSummaryFragment"));
        // the start is sent again; once the server has it, the order can be completed
        run(InProgressBackgroundSubmitService.class);
        run(UpdateMyWorkOrderSubmitService.class);
        TestApp.waitUntil(() -> order("5002").get("statusId").getAsInt() == 4);
        // Lets the screen take in the server's update before the menu is used again.
        TestApp.settle();
        menu(order, R.id.wo_action_complete);
        // With the start on the server, the summary dialog now opens.
        assertNotNull(order.getFragmentManager().findFragmentByTag("WorkOrderSummaryFragment"));
    }
}
