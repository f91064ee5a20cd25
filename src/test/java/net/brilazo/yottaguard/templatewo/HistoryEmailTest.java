package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.SendEmailActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.activities.WorkOrderDetailsActivity;
import net.brilazo.yottaguard.templatewo.adapters.WorkOrderActivityAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void requesterViewsTheHistoryOfAClosedOrder() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_submitted, "TWO-9010");

        Flow.menu(order, R.id.action_work_order_details);
        WorkOrderDetailsActivity details = TestApp.next(WorkOrderDetailsActivity.class);

        RecyclerView steps = details.findViewById(R.id.workorder_activity_list);
        TestApp.waitUntil(() -> steps.getAdapter() != null);
        WorkOrderActivityAdapter adapter = (WorkOrderActivityAdapter) steps.getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals("Closed", adapter.getItem(4).toStatus);
        assertEquals("Looks good", adapter.getItem(4).notes);
        assertEquals("Rex Checker", adapter.getItem(4).recordedByName);
    }

    @Test
    public void requesterEmailsAnOrder() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Flow.open(home, R.id.nav_submitted, "TWO-9010");

        Flow.menu(order, R.id.action_work_order_email);

        assertEquals(SendEmailActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        assertEquals("9010", ((net.brilazo.yottaguard.YottaApplication) order.getApplication()).getCurrentWO().templateWorkOrderId);
    }
}
