/*
 * Robolectric tests of creating work orders as a requester: the add button, the kind chosen in the
 * create dialog, the form filled field by field, then save or submit from the menu. Saved drafts
 * are read back through WorkOrderController with state NEW and through the home list, where
 * WorkOrderFlow.numbers writes each as "draft" since it has no number yet. create and type are
 * shared with SubmitWorkOrderTest.
 */
package net.brilazo.yottaguard.workorder;

import static net.brilazo.yottaguard.workorder.WorkOrderFlow.menu;
import static net.brilazo.yottaguard.workorder.WorkOrderFlow.numbers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.fragments.CreateWorkOrderFragment;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewWorkOrderTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    /** The add button, then the kind of order (0 quick, 1 detailed). */
    static NewWorkOrderActivity create(WorkOrderHomeActivity home, int kind) {
        home.findViewById(R.id.add_workorder).performClick();
        // The create dialog fragment exists only after the click has been processed, so it is
        // looked up after settling.
        TestApp.settle();
        CreateWorkOrderFragment dialog = WorkOrderFlow.fragment(home, CreateWorkOrderFragment.class);
        ((ListView) dialog.getView().findViewById(R.id.service_list)).performItemClick(null, kind, kind);
        // The activity the row click started.
        return TestApp.next(NewWorkOrderActivity.class);
    }

    /**
     * Sets the text directly, with no key events; the view must be an EditText on the form.
     */
    static void type(NewWorkOrderActivity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    @Test
    public void createsADetailedAndAQuickDraft() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("requester");
        NewWorkOrderActivity detailed = create(home, 1);
        assertEquals(View.VISIBLE, detailed.findViewById(R.id.new_wo_detailed_fields).getVisibility());
        ((Spinner) detailed.findViewById(R.id.new_wo_site)).setSelection(2);
        ((Spinner) detailed.findViewById(R.id.new_wo_department)).setSelection(1);
        // The category choices follow the site and department picked, so the spinner is read only
        // after settling; these picks leave 2 categories.
        TestApp.settle();
        Spinner categories = detailed.findViewById(R.id.new_wo_category);
        assertEquals(2, categories.getCount());
        categories.setSelection(1);
        ((Spinner) detailed.findViewById(R.id.new_wo_priority)).setSelection(2);
        type(detailed, R.id.new_wo_description, "Sockets spark in the kitchen");
        type(detailed, R.id.new_wo_location_line1, "Flat 12");
        type(detailed, R.id.new_wo_requested_by, "Nora Tenant");
        type(detailed, R.id.new_wo_email, "nora@example.test");
        type(detailed, R.id.new_wo_entry_notes, "Key at the desk");
        ((CheckBox) detailed.findViewById(R.id.new_wo_entry_permission)).setChecked(true);
        menu(detailed, R.id.wo_action_save);
        // Saving a draft finishes the form.
        assertTrue(detailed.isFinishing());

        NewWorkOrderActivity quick = create(home, 0);
        assertEquals(View.GONE, quick.findViewById(R.id.new_wo_detailed_fields).getVisibility());
        type(quick, R.id.new_wo_description, "Bulb out in the stairwell");
        menu(quick, R.id.wo_action_save);

        // The assertions expect the detailed draft, saved first, at index 0 and the quick one at
        // index 1.
        List<WorkOrder> drafts = new WorkOrderController(home).getAllWorkOrders(WorkOrderState.NEW);
        assertEquals(2, drafts.size());
        WorkOrder saved = drafts.get(0);
        // Site and department come back as names, category and priority as ids, the seeded values
        // for the positions picked above.
        assertEquals("Harbour Tower", saved.siteName);
        assertEquals("Electrical", saved.departmentName);
        assertEquals(22, saved.workOrderCategoryId);
        assertEquals(3, saved.priorityId);
        assertEquals("Nora Tenant", saved.requestedBy);
        // The checked entry-permission box is stored as permission id 1.
        assertEquals(1, saved.workOrderPermissionId);
        assertFalse(saved.isQuickWorkOrder);
        assertTrue(drafts.get(1).isQuickWorkOrder);
        // The quick form picked no department, yet the draft carries one.
        assertEquals("Maintenance", drafts.get(1).departmentName);
        assertEquals("draft draft", numbers(home.findViewById(R.id.workorder_list)));

        // a draft opens again as it was saved
        ((ListView) home.findViewById(R.id.workorder_list)).performItemClick(null, 0, 0);
        NewWorkOrderActivity reopened = TestApp.next(NewWorkOrderActivity.class);
        assertEquals("Sockets spark in the kitchen", ((EditText) reopened.findViewById(R.id.new_wo_description)).getText().toString());
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.new_wo_category)).getSelectedItemPosition());
    }

    @Test
    public void refusesAnOrderWithoutDescription() {
        WorkOrderHomeActivity home = WorkOrderFlow.open("requester");
        NewWorkOrderActivity form = create(home, 0);
        // Spaces only count as an empty description.
        type(form, R.id.new_wo_description, "   ");
        menu(form, R.id.wo_action_save);
        // Submit is refused as well as save: the form stays open, shows summary_error on the
        // field, and no order is stored at all.
        menu(form, R.id.wo_action_submit);
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.summary_error), ((EditText) form.findViewById(R.id.new_wo_description)).getError().toString());
        assertTrue(new WorkOrderController(home).getAllWorkOrders().isEmpty());
    }
}
