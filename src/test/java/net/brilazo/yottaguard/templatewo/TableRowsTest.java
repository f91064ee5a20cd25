/*
 * Robolectric tests add, edit and delete rows in three table questions (7111, 7112 and 7113) of a
 * new draft. They then close the database, relaunch the home screen, reopen the draft and check
 * which rows were kept. Rows are entered in AddTableRowActivity, reached through TestApp.next
 * after a click on a question's add button, and stored with its save button. The static helpers
 * read the table back from the question's TableLayout. dataRows keeps rows tagged with a
 * TableViewRows, rows and cells turn those rows into visible texts, and totals reads the heading
 * cells of the last qualifying row. popupMenu finds a row's long-press pop-up among the window
 * manager's root views and stores its list in popupList, which menu then clicks.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.db.DbStoreHelper;
import net.brilazo.yottaguard.templatewo.activities.AddTableRowActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.TableViewRows;
import net.brilazo.yottaguard.templatewo.views.WoBaseQuestionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TableRowsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void rowsOfATableAStaticTableAndAnMBookAreAddedEditedAndDeleted() throws Exception {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Steps.newDraft(home, "Burst pipe", 0);
        // Pending work is settled before the question views are looked up.
        TestApp.settle();

        WoBaseQuestionView tasks = AnswerTest.question(order, 7111);
        tasks.findViewById(R.id.add_table_row).performClick();
        AddTableRowActivity row = TestApp.next(AddTableRowActivity.class);
        // Columns go by index: 0 is the task text, 1 the hours, 2 a spinner and 3 a date that is
        // picked by tapping its value view.
        text(row, 0, "Cut pipe");
        text(row, 1, "1.5");
        ((Spinner) row.findViewById(R.id.table_column_options)).setSelection(1);
        value(row, 3).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2024, 3, 2) is the second of April, which the row
        // shows month first as 04/02/2024.
        date.updateDate(2024, 3, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the picked date reach its field before the row is saved.
        TestApp.settle();
        row.findViewById(R.id.save_table_row).performClick();
        // This row leaves the spinner and date untouched, and it shows "Done" and an empty date.
        add(tasks, "Fit pipe", "2");
        assertEquals(Arrays.asList(Arrays.asList("Cut pipe", "1.5", "Open", "04/02/2024"), Arrays.asList("Fit pipe", "2", "Done", "")), rows(tasks));
        // The hours column is summed to two decimals, 1.5 + 2 = 3.50; the other heading cells of
        // the total row stay empty.
        assertEquals(Arrays.asList("", "", "3.50", "", "", ""), totals(tasks));

        // Editing reopens AddTableRowActivity with the row's values filled in, so column 1 reads
        // "1.5".
        menu(tasks, 0, R.id.action_edit_table_row);
        AddTableRowActivity edit = TestApp.next(AddTableRowActivity.class);
        assertEquals("1.5", ((EditText) field(edit, 1)).getText().toString());
        text(edit, 1, "3");
        edit.findViewById(R.id.save_table_row).performClick();
        // Row 1 is "Fit pipe"; the delete asks for confirmation, which confirm answers.
        menu(tasks, 1, R.id.action_delete_table_row);
        confirm();
        assertEquals(Arrays.asList(Arrays.asList("Cut pipe", "3", "Open", "04/02/2024")), rows(tasks));

        WoBaseQuestionView rooms = AnswerTest.question(order, 7112);
        // Question 7112 arrives with two rows already filled in and its add button hidden, so its
        // rows can be edited but none can be added.
        assertEquals(Arrays.asList(Arrays.asList("Kitchen", ""), Arrays.asList("Bathroom", "")), rows(rooms));
        assertEquals(View.GONE, rooms.findViewById(R.id.add_table_row).getVisibility());
        menu(rooms, 1, R.id.action_edit_table_row);
        AddTableRowActivity bathroom = TestApp.next(AddTableRowActivity.class);
        text(bathroom, 1, "Tiles cracked");
        bathroom.findViewById(R.id.save_table_row).performClick();
        // A row here offers a single pop-up entry, unlike 7111, where both edit and delete were
        // picked.
        assertEquals(1, popupMenu(rooms, 0).size());

        WoBaseQuestionView materials = AnswerTest.question(order, 7113);
        ((EditText) materials.findViewById(R.id.work_rate)).setText("12.5");
        materials.findViewById(R.id.add_table_row).performClick();
        AddTableRowActivity material = TestApp.next(AddTableRowActivity.class);
        // Tapping column 0's value opens a multi-choice list. Ticking items 0 and 1 and confirming
        // gives one row per item, each with the quantity typed in column 1.
        value(material, 0).performClick();
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        items.getListView().performItemClick(null, 0, 0);
        items.getListView().performItemClick(null, 1, 1);
        confirm();
        text(material, 1, "4");
        material.findViewById(R.id.save_table_row).performClick();
        assertEquals(Arrays.asList(Arrays.asList("Bolt", "4"), Arrays.asList("Hinge", "4")), rows(materials));
        // The total is the rate times the summed quantities: 12.5 × (4 + 4) = 100.00; after one
        // row is deleted it is 12.5 × 4 = 50.00.
        assertEquals(" Total Payment : 100.00", ((TextView) materials.findViewById(R.id.totalValue)).getText().toString());
        menu(materials, 0, R.id.action_delete_table_row);
        confirm();
        // The test relies on leaving with back to keep the draft before the relaunch.
        order.onBackPressed();

        // The database is closed so that the relaunched screen opens it again; the checks that
        // follow then test what was stored.
        DbStoreHelper.getInstance(new WOController(home).getDefaultDbPath()).closeDb();
        // Row 0 of the relaunched list is the draft just left.
        Steps.tapRow((WoHomeActivity) TestApp.launch(), 0);
        TemplateWorkOrderActivity reopened = TestApp.next(TemplateWorkOrderActivity.class);
        assertEquals(Arrays.asList(Arrays.asList("Cut pipe", "3", "Open", "04/02/2024")), rows(AnswerTest.question(reopened, 7111)));
        assertEquals(Arrays.asList(Arrays.asList("Kitchen", ""), Arrays.asList("Bathroom", "Tiles cracked")), rows(AnswerTest.question(reopened, 7112)));
        assertEquals(Arrays.asList(Arrays.asList("Hinge", "4")), rows(AnswerTest.question(reopened, 7113)));
        assertEquals(" Total Payment : 50.00", ((TextView) AnswerTest.question(reopened, 7113).findViewById(R.id.totalValue)).getText().toString());
    }

    @Test
    public void aLongPressOnAddTurnsTickedCatalogueItemsIntoRowsThatAreKept() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Steps.newDraft(home, "Burst pipe", 0);

        // A long press on add, unlike a click, goes to the item picker. Each ticked item becomes a
        // row with a quantity of 1.
        AnswerTest.question(order, 7120).findViewById(R.id.add_table_row).performLongClick();
        TestApp.pickItems(0, 0, 1);
        List<List<String>> parts = Arrays.asList(Arrays.asList("Bolt", "1"), Arrays.asList("Hinge", "1"));
        assertEquals(parts, rows(AnswerTest.question(order, 7120)));
        order.onBackPressed();

        DbStoreHelper.getInstance(new WOController(home).getDefaultDbPath()).closeDb();
        Steps.tapRow((WoHomeActivity) TestApp.launch(), 0);
        assertEquals(parts, rows(AnswerTest.question(TestApp.next(TemplateWorkOrderActivity.class), 7120)));
    }

    @Test
    public void aRowWithoutItsRequiredCellIsRefusedAndAnMBookTakesNoRowBeforeItsRate() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity order = Steps.newDraft(home, "Burst pipe", 0);
        TestApp.settle();

        WoBaseQuestionView tasks = AnswerTest.question(order, 7111);
        tasks.findViewById(R.id.add_table_row).performClick();
        AddTableRowActivity row = TestApp.next(AddTableRowActivity.class);
        text(row, 1, "2");
        // Only column 1 is filled, so the save is refused: the screen stays open, column 0's
        // TextInputLayout shows the error and no row is added.
        row.findViewById(R.id.save_table_row).performClick();
        assertFalse(row.isFinishing());
        assertEquals("This column must be filled in", ((TextInputLayout) ((ViewGroup) row.findViewById(R.id.table_row_columns)).getChildAt(0)).getError().toString());
        assertTrue(rows(tasks).isEmpty());

        // Without a rate, clicking add on 7113 shows the enter_rate_text toast and starts no
        // activity.
        AnswerTest.question(order, 7113).findViewById(R.id.add_table_row).performClick();
        assertEquals(ShadowToast.getTextOfLatestToast(), order.getString(R.string.enter_rate_text));
        assertNull(shadowOf(order).getNextStartedActivity());
    }

    /** Answers the last alert with its positive button. */
    static void confirm() {
        // The latest dialog may be either an AndroidX or a platform AlertDialog, so each kind is
        // cast separately before its positive button is pressed.
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        if (alert instanceof AlertDialog) {
            ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Settling applies the effects of the click before the caller makes its checks.
        TestApp.settle();
    }

    /** Adds a row of a task and its hours. */
    static void add(WoBaseQuestionView table, String task, String hours) {
        table.findViewById(R.id.add_table_row).performClick();
        AddTableRowActivity row = TestApp.next(AddTableRowActivity.class);
        text(row, 0, task);
        text(row, 1, hours);
        row.findViewById(R.id.save_table_row).performClick();
    }

    static View field(AddTableRowActivity screen, int column) {
        // Columns are children of table_row_columns in order, so the index is the column position;
        // table_column_text is the typed field of that column.
        return ((ViewGroup) screen.findViewById(R.id.table_row_columns)).getChildAt(column).findViewById(R.id.table_column_text);
    }

    static void text(AddTableRowActivity screen, int column, String text) {
        ((EditText) field(screen, column)).setText(text);
    }

    static View value(AddTableRowActivity screen, int column) {
        // table_column_value is the view tapped for cells that are chosen from a dialog rather
        // than typed.
        return ((ViewGroup) screen.findViewById(R.id.table_row_columns)).getChildAt(column).findViewById(R.id.table_column_value);
    }

    /** Long-presses a row and picks an entry of the menu that pops up. */
    static void menu(WoBaseQuestionView table, int row, int item) throws ReflectiveOperationException {
        // The entry's position in the pop-up adapter is the position clicked on popupList. A
        // missing entry fails with an AssertionError.
        List<MenuItem> items = popupMenu(table, row);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == item) {
                popupList.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no such entry");
    }

    /**
     * Holds the ListView of the pop-up that popupMenu opened most recently; menu clicks it, so it
     * is valid only right after a popupMenu call.
     */
    private static ListView popupList;

    /** Long-presses a row and returns the entries its pop-up menu lists. */
    static List<MenuItem> popupMenu(WoBaseQuestionView table, int row) throws ReflectiveOperationException {
        // Settling after the long press gives the pop-up window time to attach.
        dataRows(table).get(row).performLongClick();
        TestApp.settle();
        // A pop-up is its own window, not part of the activity's view tree. The code therefore
        // reads WindowManagerGlobal's private mViews list by reflection and takes the last root as
        // the newest window.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(windows);
        popupList = listIn((View) roots.get(roots.size() - 1));
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < popupList.getAdapter().getCount(); i++) {
            // Each adapter item of the pop-up list is cast to a MenuItem.
            items.add((MenuItem) popupList.getAdapter().getItem(i));
        }
        return items;
    }

    /**
     * Depth-first search that returns the first ListView found and null when there is none; the
     * loop condition skips leaves that are not ViewGroups.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<TableRow> dataRows(WoBaseQuestionView table) {
        TableLayout layout = table.findViewById(R.id.wo_table_question_layout);
        List<TableRow> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Children without a TableViewRows tag, such as the total row, are not data rows.
            if (layout.getChildAt(i).getTag() instanceof TableViewRows) {
                rows.add((TableRow) layout.getChildAt(i));
            }
        }
        return rows;
    }

    /** The texts of each row's cells, as the table shows them. */
    static List<List<String>> rows(WoBaseQuestionView table) {
        List<List<String>> rows = new ArrayList<>();
        for (TableRow row : dataRows(table)) {
            rows.add(cells(row));
        }
        return rows;
    }

    static List<String> cells(ViewGroup row) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView cell = row.getChildAt(i).findViewById(R.id.wo_coloumn_content);
            // Missing or hidden content views are skipped, so each list holds only the cells the
            // user sees, such as two per row in 7112.
            if (cell != null && cell.getVisibility() == View.VISIBLE) {
                cells.add(cell.getText().toString());
            }
        }
        return cells;
    }

    /** The total row: the last row of the table without a work-order row behind it. */
    static List<String> totals(WoBaseQuestionView table) {
        TableLayout layout = table.findViewById(R.id.wo_table_question_layout);
        List<String> totals = new ArrayList<>();
        // Scans from the last child backwards and stops at the first TableRow that has at least
        // one coloumn_heading cell; a TableRow with none does not end the scan.
        for (int i = layout.getChildCount() - 1; i >= 0 && totals.isEmpty(); i--) {
            if (layout.getChildAt(i) instanceof TableRow) {
                TableRow row = (TableRow) layout.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    TextView cell = row.getChildAt(j).findViewById(R.id.coloumn_heading);
                    if (cell != null) {
                        totals.add(cell.getText().toString());
                    }
                }
            }
        }
        return totals;
    }
}
