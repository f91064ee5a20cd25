/*
 * A Robolectric test has the technician start the timer on in-progress order TWO-9007 and run
 * WorkOrderTimeClockService by hand. It drives the service's looper and then the main looper
 * through 90 seconds, and checks the running notification. It stops the timer through the
 * notification's first action, types a comment in the stop dialog and checks the time slot saved
 * with the order.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTimeSlot;
import net.brilazo.yottaguard.templatewo.services.WorkOrderTimeClockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The technician times the work on an order in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeClockTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void theTimerRunsInItsNotificationStopsFromItAndTheTimeIsSavedWithTheOrder() throws Exception {
        WoHomeActivity home = Steps.open("two.technician");
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_inprogress, "TWO-9007");
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        order.findViewById(R.id.work_order_start_timer).performClick();
        // Flow.run returns the started service, and get() supplies the instance whose private
        // looper is read below.
        WorkOrderTimeClockService timer = Flow.run(WorkOrderTimeClockService.class).get();
        // the timer starts on the service's own thread, which then queues the first tick here
        Field serviceLooper = WorkOrderTimeClockService.class.getDeclaredField("mServiceLooper");
        // mServiceLooper is private, so reflection opens it; idling that looper runs the start
        // work that posts the notification.
        serviceLooper.setAccessible(true);
        shadowOf((Looper) serviceLooper.get(timer)).idle();
        assertNotNull(shadowOf(notifications).getNotification(101));
        // Idling the main looper for 90 seconds of scheduled time runs the ticks without real
        // waiting; the saved duration is checked against this span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Notification running = shadowOf(notifications).getNotification(101);
        assertEquals("Repair the fence", running.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotificationChannel(running.getChannelId()));
        // The stop action carries an immutable PendingIntent.
        assertTrue(shadowOf(running.actions[0].actionIntent).isImmutable());

        // Sending the action opens TemplateWorkOrderActivity, whose dialog takes the comment.
        running.actions[0].actionIntent.send();
        TemplateWorkOrderActivity stopping = TestApp.next(TemplateWorkOrderActivity.class);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.question_comment_content)).setText("Posts set");
        Flow.yes();

        List<WorkOrderTimeSlot> slots = new WOController(home).getWorkOrderForWorkOrderId("9007").timeSlots;
        assertEquals(1, slots.size());
        // The slot must last 90 or 91 seconds, so one second beyond the idled span is accepted.
        assertTrue(slots.get(0).duration >= 90 && slots.get(0).duration <= 91);
        assertEquals("Posts set", slots.get(0).comment);
        // Stopping the timer removes the notification.
        assertNull(shadowOf(notifications).getNotification(101));
        assertEquals(1, ((ListView) stopping.findViewById(R.id.work_order_timeslot_list)).getAdapter().getCount());
    }
}
