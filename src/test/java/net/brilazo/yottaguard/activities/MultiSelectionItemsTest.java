/*
 * Checks the item picker's first use when no item catalogue is stored. A table question with one
 * list-type column is shown, a long press on its add-row button opens MultiSelectionItems, and
 * TestApp.pickItems(0, 0) returns the picker once an item is ticked. The test then matches the
 * picker's groups against the categories ItemsController stored and the server's catalogue, and
 * checks that the ticked item became the new row's answer.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.ItemsController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.model.TableViewColoumns;
import net.brilazo.yottaguard.inspection.views.InspectionTableView;
import net.brilazo.yottaguard.model.ItemCategory;
import net.brilazo.yottaguard.model.Question;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The item picker is opened by a long press on a table question's add-row button; its ticked
 * items becoming rows of each kind of table is tested with the tables (inspection and
 * templatewo TableRowsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectionItemsTest {

    private InspectionHomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
    }

    @Test
    public void withNothingStoredTheCatalogueIsDownloadedAndKept() {
        Question question = new Question();
        question.questionTypeId = QuestionTypes.TABLE_VIEW.getQuestionTypeId();
        // Starts with no answers and exactly one column, so the added row's first answer belongs
        // to that column.
        question.accountPossibleAnswers = new ArrayList<>();
        TableViewColoumns part = new TableViewColoumns();
        part.accountInspectionModelTableViewColumnId = 1;
        // A LIST column takes its value from the picked item, stored as the answer's itemName.
        part.questionTypeId = QuestionTypes.LIST.getQuestionTypeId();
        question.tableViewColumns = Arrays.asList(part);
        InspectionOnScreen.show(home, question, InspectionTableView.class).findViewById(R.id.add_table_row).performLongClick();

        MultiSelectionItems picker = TestApp.pickItems(0, 0);

        ExpandableListView list = picker.findViewById(R.id.items_list);
        List<ItemCategory> stored = new ItemsController(home).getAllListItems();
        // One picker group per stored category shows the downloaded catalogue was both shown and
        // kept.
        assertEquals(list.getExpandableListAdapter().getGroupCount(), stored.size());
        // The server's first category is compared with the first stored one, so the stored order
        // follows the served order.
        JsonObject served = TestApp.server.store().list("itemCategories").get(0).getAsJsonObject();
        assertEquals(served.get("itemCategoryName").getAsString(), stored.get(0).itemCategoryName);
        String firstItem = served.getAsJsonArray("items").get(0).getAsJsonObject().get("description").getAsString();
        assertEquals(firstItem, stored.get(0).items.get(0).description);
        // The first row's first answer holds the first item's description, matching the item
        // picked above.
        assertEquals(firstItem, question.tableViewRows.get(0).tableViewAnswers.get(0).itemName);
    }
}
