package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The requester deletes a draft, and the local copy of a returned order; nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteLocalTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void requesterDeletesADraftWithItsMedia() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity draft = Steps.newDraft(home, "Wrong site", 1);
        WorkOrder order = ((YottaApplication) draft.getApplication()).getCurrentWO();
        Flow.photo(order.media.images.before, "Blurred");
        File photo = new File(order.media.images.before.get(0).localPath);

        Flow.menu(draft, R.id.delete_workorder);
        Flow.yes();

        assertTrue(draft.isFinishing());
        assertFalse(photo.exists());
        assertTrue(new WOController(home).getAllWorkOrders(WorkOrderState.NEW).isEmpty());
        assertEquals(11, TestApp.server.store().list("templateWorkOrders").size());
    }

    @Test
    public void requesterDiscardsTheLocalChangesOfAReturnedOrder() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity returned = Flow.open(home, R.id.nav_returned, "TWO-9003");
        Flow.answerFirstText(returned, "Unit 4B");
        returned.findViewById(R.id.wo_text_answer).clearFocus();
        assertEquals("Unit 4B", SubmitTest.question(new WOController(home).getWorkOrderForWorkOrderId("9003"), 7201).answer);

        Flow.menu(returned, R.id.delete_workorder);
        Flow.yes();

        assertTrue(returned.isFinishing());
        returned = Flow.open(home, R.id.nav_returned, "TWO-9003");
        assertEquals("", ((EditText) returned.findViewById(R.id.wo_text_answer)).getText().toString());
        assertEquals(11, Flow.order("9003").get("statusId").getAsInt());
        assertTrue(Flow.history("9003").isEmpty());
    }
}
