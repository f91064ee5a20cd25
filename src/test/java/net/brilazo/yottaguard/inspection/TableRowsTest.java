/*
 * Robolectric tests that drive the table questions of a draft inspection through its screens:
 * adding rows through the row form, editing and deleting them, bulk-adding from a long press,
 * refusing a row that lacks a required column, lining up a stored row that skips columns, and a
 * table whose rows are fixed. Each test starts from a fresh draft named "Tables", and table()
 * looks questions 113 and 114 up on whatever screen is current. Persistence is checked by
 * reopening the draft through Inspector.reopen and reading the rebuilt views again. The private
 * helpers read what the table layout shows, and find the row form's controls by column header or
 * hint.
 */
package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.inspection.activities.AddTableRowActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.model.TableViewRows;
import net.brilazo.yottaguard.inspection.views.InspectionTableView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs under Robolectric, so activities, dialogs and views are real Android objects driven in the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class TableRowsTest {

    /**
     * Kept so Inspector.reopen can go back through the home screen.
     */
    private InspectionHomeActivity home;
    /**
     * Replaced on every reopen; table() always reads from this field, so later lookups see the
     * rebuilt screen rather than the old one.
     */
    private NewInspectionActivity screen;

    @Before
    public void setUp() throws Exception {
        // The server is started before the home screen is opened, so the first loads already reach
        // it.
        TestApp.startServer();
        home = Inspector.home();
        screen = Inspector.newDraft(home, "Tables");
    }

    @Test
    public void rowsAreAddedEditedAndDeletedAndKept() {
        table(113).findViewById(R.id.add_table_row).performClick();
        AddTableRowActivity form = TestApp.next(AddTableRowActivity.class);
        // Picking item 0 from the Part list dialog is expected to fill Quantity with "1" on its
        // own, as the next assert checks.
        value(form, "Part *").performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("1", field(form, "Quantity").getText().toString());
        ((Spinner) form.findViewById(R.id.table_column_options)).setSelection(1);
        value(form, "Checked on").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, and the shown date checked after reopening
        // depends on that.
        date.updateDate(2024, 4, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's callback write the date into the form before the row is saved.
        TestApp.settle();
        form.findViewById(R.id.save_table_row).performClick();
        // The form only finishes when the row passed its checks, so this proves the save was
        // accepted.
        assertTrue(form.isFinishing());
        table(113).findViewById(R.id.add_table_row).performClick();
        form = TestApp.next(AddTableRowActivity.class);
        value(form, "Part *").performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        form.findViewById(R.id.save_table_row).performClick();
        assertTrue(shown(table(113)).containsAll(List.of("Bolt", "Hinge", "2.00")));

        // Edits the first row (Bolt); its quantity becomes 3, which the final checks expect as "3"
        // and "3.00".
        rows(table(113)).get(0).findViewById(R.id.wo_edit).performClick();
        form = TestApp.next(AddTableRowActivity.class);
        field(form, "Quantity").setText("3");
        form.findViewById(R.id.save_table_row).performClick();
        // The second row is Hinge; the long press opens a popup, Delete is chosen, and the
        // confirmation is accepted.
        rows(table(113)).get(1).performLongClick();
        Inspector.choosePopupItem(screen.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        // Table 114 already holds rows with a Room answer, so editing row 0 opens a form prefilled
        // with "Kitchen".
        rows(table(114)).get(0).findViewById(R.id.wo_edit).performClick();
        form = TestApp.next(AddTableRowActivity.class);
        assertEquals("Kitchen", value(form, "Room").getText().toString());
        field(form, "Remarks").setText("Leaking tap");
        form.findViewById(R.id.save_table_row).performClick();

        // Reopening rebuilds every table from stored data, so the asserts below check that each
        // change was kept, not just shown.
        screen = Inspector.reopen(home, screen, "Tables");

        List<String> parts = shown(table(113));
        assertTrue(parts.containsAll(List.of("Bolt", "3", "Used", "05/02", "3.00")));
        assertFalse(parts.contains("Hinge"));
        // Only one row remains in the model after the delete, not a hidden second one.
        assertEquals(1, table(113).getQuestion().tableViewRows.size());
        assertTrue(shown(table(114)).containsAll(List.of("Kitchen", "Leaking tap", "Bathroom")));
    }

    @Test
    public void aLongPressOnAddTurnsTickedCatalogueItemsIntoRowsThatAreKept() {
        // A long press on Add, instead of a click, opens the catalogue picker; the items ticked
        // through TestApp.pickItems become two rows at once.
        table(113).findViewById(R.id.add_table_row).performLongClick();
        TestApp.pickItems(0, 0, 1);
        assertEquals(2, rows(table(113)).size());
        assertTrue(shown(table(113)).containsAll(List.of("Bolt", "Hinge", "1", "2.00")));

        screen = Inspector.reopen(home, screen, "Tables");

        assertEquals(2, rows(table(113)).size());
        assertTrue(shown(table(113)).containsAll(List.of("Bolt", "Hinge", "1", "2.00")));
    }

    @Test
    public void aRowNeedsItsRequiredColumns() {
        table(113).findViewById(R.id.add_table_row).performClick();
        AddTableRowActivity form = TestApp.next(AddTableRowActivity.class);

        // Saving with nothing chosen must be refused.
        form.findViewById(R.id.save_table_row).performClick();

        // The form stays open and the Part column carries an error.
        assertFalse(form.isFinishing());
        assertNotNull(value(form, "Part *").getError());
        // No row list was created at all: the model field is still null, not an empty list.
        assertNull(table(113).getQuestion().tableViewRows);
    }

    @Test
    public void aRowWithoutAnAnswerForAColumnKeepsItsOtherCellsUnderTheirHeadings() {
        // Seeds question 113 with one stored row that answers only two columns, 1131 with an item
        // name and 1133 with a possible-answer id.
        screen = Inspector.openInProgress(home, 113, "tableViewRows", "[{\"tableViewAnswers\": ["
                + "{\"accountInspectionModelTableViewColumnId\": 1131, \"itemName\": \"Bolt\"},"
                + "{\"accountInspectionModelTableViewColumnId\": 1133, \"accountInspectionModelTableViewPossibleAnswerId\": 11332}]}]");

        TableRow row = rows(table(113)).get(0);
        List<String> cells = new ArrayList<>();
        // Only visible content cells are read, in column order, so each entry's position is its
        // column.
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView cell = row.getChildAt(i).findViewById(R.id.wo_coloumn_content);
            if (cell != null && cell.getVisibility() == View.VISIBLE) {
                cells.add(cell.getText().toString());
            }
        }
        // Four columns: the two unanswered ones stay as empty cells between and after the answered
        // ones, instead of the later text moving left under the wrong heading.
        assertEquals(List.of("Bolt", "", "Used", ""), cells);
    }

    @Test
    public void staticRowsCannotBeAddedOrDeleted() {
        // Table 114 has no Add button for the user.
        assertFalse(table(114).findViewById(R.id.add_table_row).isShown());

        rows(table(114)).get(0).performLongClick();

        // A long press on a fixed row offers Edit only, with no Delete.
        assertEquals(List.of(screen.getString(R.string.edit)), Inspector.popupItems());
    }

    private InspectionTableView table(int question) {
        return Inspector.question(screen, question);
    }

    /** The table's rows holding answers, top to bottom. */
    private static List<TableRow> rows(InspectionTableView table) {
        // Header and Add rows are skipped: only children tagged with a TableViewRows model count
        // as answer rows.
        List<TableRow> rows = new ArrayList<>();
        ViewGroup layout = table.findViewById(R.id.inspection_table_question_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getTag() instanceof TableViewRows) {
                rows.add((TableRow) layout.getChildAt(i));
            }
        }
        return rows;
    }

    /** Every text the table shows. */
    private static List<String> shown(InspectionTableView table) {
        // Headings are collected too, so callers test with containsAll rather than exact lists.
        List<String> texts = new ArrayList<>();
        collect(table.findViewById(R.id.inspection_table_question_layout), texts);
        return texts;
    }

    /**
     * Walks the view tree depth first and keeps only TextViews that are shown on screen, in the
     * order they are met.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof check in the loop condition ends the loop at once for views that have no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The tap-to-choose value under a column header of the row form. */
    private static TextView value(AddTableRowActivity form, String header) {
        // Each child of the column container pairs a header label with a value view; the first
        // child whose header text equals the given one wins.
        ViewGroup columns = form.findViewById(R.id.table_row_columns);
        for (int i = 0; i < columns.getChildCount(); i++) {
            TextView label = columns.getChildAt(i).findViewById(R.id.table_column_header);
            if (label != null && header.contentEquals(label.getText())) {
                return columns.getChildAt(i).findViewById(R.id.table_column_value);
            }
        }
        // Failing with the header text names the missing column in the test report.
        throw new AssertionError(header);
    }

    /**
     * Text columns are TextInputLayouts found by their hint, and the EditText inside is returned
     * for reading or typing.
     */
    private static EditText field(AddTableRowActivity form, String hint) {
        ViewGroup columns = form.findViewById(R.id.table_row_columns);
        for (int i = 0; i < columns.getChildCount(); i++) {
            if (columns.getChildAt(i) instanceof TextInputLayout && hint.contentEquals(((TextInputLayout) columns.getChildAt(i)).getHint())) {
                return ((TextInputLayout) columns.getChildAt(i)).getEditText();
            }
        }
        throw new AssertionError(hint);
    }
}
