/*
 * One Robolectric test: a requester makes a draft, gives it a photo on disk, deletes it through
 * the menu and confirms. The test then checks that the screen finishes, the photo file is gone, no
 * NEW order is left locally and the server's order count is unchanged.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * The requester deletes a draft (a returned copy takes the same path); nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteLocalTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void requesterDeletesADraftWithItsMedia() {
        // Counted before anything happens, so an equal count at the end shows no order reached the
        // server.
        int seeded = TestApp.server.store().list("templateWorkOrders").size();
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity draft = Steps.newDraft(home, "Wrong site", 1);
        WorkOrder order = ((YottaApplication) draft.getApplication()).getCurrentWO();
        // The photo is added straight to the current order's before images, so the delete has a
        // real file to remove.
        Flow.photo(order.media.images.before, "Blurred");
        File photo = new File(order.media.images.before.get(0).localPath);

        Flow.menu(draft, R.id.delete_workorder);
        Flow.yes();

        assertTrue(draft.isFinishing());
        assertFalse(photo.exists());
        assertTrue(new WOController(home).getAllWorkOrders(WorkOrderState.NEW).isEmpty());
        assertEquals(seeded, TestApp.server.store().list("templateWorkOrders").size());
    }
}
