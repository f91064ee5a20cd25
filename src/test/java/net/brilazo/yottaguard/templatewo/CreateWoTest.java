/*
 * Robolectric tests in which a requester creates a draft from a template on the create screen and
 * later edits it through the same screen. fill and pick set the summary and the spinners by
 * position, and the create_wo menu item saves and opens the draft. The saved values are read back
 * from the local store with WOController.getAllWorkOrders for the NEW state. The edit screen must
 * come back with the saved positions, and saving it must change the same draft rather than add
 * one.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.db.DbStoreHelper;
import net.brilazo.yottaguard.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateWoTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void aDraftIsCreatedFromATemplateAndItsMetadataAndTemplateEditedAndSaved() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        home.findViewById(R.id.workorder_add).performClick();
        CreateTemplateWoActivity create = TestApp.next(CreateTemplateWoActivity.class);
        // Positions 1, 1, 0, 1 and 2 give the values asserted below: Quick fix, Maple Court,
        // Maintenance, Doors and windows and priorityId 3.
        fill(create, "Cracked tiles", 1, 1, 0, 1, 2);
        shadowOf(create).clickMenuItem(R.id.create_wo);
        TemplateWorkOrderActivity opened = TestApp.next(TemplateWorkOrderActivity.class);

        List<WorkOrder> drafts = Steps.shown(home);
        // The draft is listed under its summary.
        assertEquals(Arrays.asList("Cracked tiles"), Steps.numbers(drafts));
        WorkOrder draft = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0);
        assertEquals("Quick fix", draft.accountTemplate);
        assertEquals("Maple Court", draft.site);
        assertEquals("Maintenance", draft.department);
        assertEquals("Doors and windows", draft.workOrderCategory);
        assertEquals(3, draft.priorityId);
        assertEquals(1, draft.questionCategories.size());

        shadowOf(opened).clickMenuItem(R.id.edit_wo_metadata);
        CreateTemplateWoActivity edit = TestApp.next(CreateTemplateWoActivity.class);
        assertEquals("Cracked tiles", ((EditText) edit.findViewById(R.id.work_order_summary)).getText().toString());
        // selections reads six spinners with the zone second, so the five positions fill set come
        // back as 1, 0, 1, 0, 1, 2, with the zone at 0.
        assertEquals(Arrays.asList(1, 0, 1, 0, 1, 2), selections(edit));
        // The zone is picked before fill, whose site position 0 then gives Harbour Tower in the
        // Harbour District zone.
        pick(edit, R.id.work_order_zones, 1);
        fill(edit, "Cracked floor tiles", 0, 0, 1, 0, 1);
        // Saving with a new template asks for confirmation, which is accepted on the next line;
        // the second test keeps the template and saves with no dialog.
        shadowOf(edit).clickMenuItem(R.id.create_wo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.next(TemplateWorkOrderActivity.class);

        WorkOrder edited = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0);
        // The same id shows the edit rewrote the draft in place.
        assertEquals(draft.id, edited.id);
        assertEquals("Cracked floor tiles", edited.workOrderSummary);
        assertEquals("Site repair", edited.accountTemplate);
        // The new template brings two question categories where the first had one.
        assertEquals(2, edited.questionCategories.size());
        assertEquals("Harbour District", edited.zone);
        assertEquals("Harbour Tower", edited.site);
        assertEquals("Electrical", edited.department);
        assertEquals("Lighting", edited.workOrderCategory);
        assertEquals(2, edited.priorityId);
    }

    @Test
    public void anEditThatKeepsTheTemplateIsSavedToo() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        home.findViewById(R.id.workorder_add).performClick();
        CreateTemplateWoActivity create = TestApp.next(CreateTemplateWoActivity.class);
        fill(create, "Loose handrail", 0, 0, 0, 0, 0);
        shadowOf(create).clickMenuItem(R.id.create_wo);
        shadowOf(TestApp.next(TemplateWorkOrderActivity.class)).clickMenuItem(R.id.edit_wo_metadata);
        CreateTemplateWoActivity edit = TestApp.next(CreateTemplateWoActivity.class);
        // Template position 0 is kept, so no confirmation dialog comes up on save, and priority
        // position 1 gives Medium.
        fill(edit, "Loose handrail, 2nd floor", 0, 1, 0, 1, 1);
        shadowOf(edit).clickMenuItem(R.id.create_wo);
        TestApp.next(TemplateWorkOrderActivity.class);

        // The database handle is closed before the read, so the values below are read after the
        // connection the save used has been closed.
        DbStoreHelper.getInstance(new WOController(home).getDefaultDbPath()).closeDb();
        WorkOrder stored = new WOController(home).getAllWorkOrders(WorkOrderState.NEW).get(0);
        assertEquals("Loose handrail, 2nd floor", stored.workOrderSummary);
        assertEquals("Maple Court", stored.site);
        assertEquals("Doors and windows", stored.workOrderCategory);
        assertEquals("Medium", stored.priorityName);
    }

    /** Types the summary and picks template, site, department, category and priority by position. */
    static void fill(CreateTemplateWoActivity screen, String summary, int template, int site, int department, int category, int priority) {
        ((EditText) screen.findViewById(R.id.work_order_summary)).setText(summary);
        pick(screen, R.id.work_order_templates, template);
        pick(screen, R.id.work_order_sites, site);
        pick(screen, R.id.work_order_department, department);
        pick(screen, R.id.work_order_category, category);
        pick(screen, R.id.work_order_priority, priority);
    }

    /**
     * Settles after each selection, so the screen has handled one spinner before the next is set.
     */
    static void pick(CreateTemplateWoActivity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        TestApp.settle();
    }

    /**
     * Settles before reading, then returns the six selected positions in the fixed order of the
     * spinners array, which, unlike fill, includes the zone.
     */
    static List<Integer> selections(CreateTemplateWoActivity screen) {
        TestApp.settle();
        Integer[] positions = new Integer[6];
        int[] spinners = {R.id.work_order_templates, R.id.work_order_zones, R.id.work_order_sites, R.id.work_order_department,
                R.id.work_order_category, R.id.work_order_priority};
        for (int i = 0; i < spinners.length; i++) {
            positions[i] = ((Spinner) screen.findViewById(spinners[i])).getSelectedItemPosition();
        }
        return Arrays.asList(positions);
    }
}
