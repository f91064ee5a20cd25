package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ItemsController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.model.TableViewAnswers;
import net.brilazo.yottaguard.inspection.model.TableViewColoumns;
import net.brilazo.yottaguard.inspection.views.InspectionTableView;
import net.brilazo.yottaguard.model.ItemCategory;
import net.brilazo.yottaguard.model.ListItem;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.views.WoTableView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The item picker's caller is a table question (InspectionTableView.addMultipleRows, which nothing
 * in the code calls yet): it puts its view in Session and starts the picker with SERVICE_MODE 1801,
 * as these tests do with the question on the inspection screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectionItemsTest {

    private InspectionHomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
    }

    /** The catalogue as the first run's download stores it. */
    @Test
    public void tickedCatalogueItemsBecomeRowsOfTheTableQuestion() {
        new ItemsController(home).saveItems(catalogue());
        Question question = new Question();
        question.questionTypeId = QuestionTypes.TABLE_VIEW.getQuestionTypeId();
        question.accountPossibleAnswers = new ArrayList<>();
        question.tableViewColumns = Arrays.asList(column(1, QuestionTypes.LIST, false, false),
                column(2, QuestionTypes.TEXT, true, false), column(3, QuestionTypes.TEXT, false, true));
        Session.setCurrentQuestion(InspectionOnScreen.show(home, question, InspectionTableView.class));

        MultiSelectionItems picker = open(1801);
        ExpandableListView list = picker.findViewById(R.id.items_list);
        list.expandGroup(0);
        list.expandGroup(1);
        tick(list, 0, 1);
        tick(list, 1, 0);
        picker.findViewById(R.id.save_items).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(2, question.tableViewRows.size());
        assertRow(question.tableViewRows.get(0).tableViewAnswers, "Ball valve 1/2\"", "1", "12.50");
        assertRow(question.tableViewRows.get(1).tableViewAnswers, "LED tube 4ft", "1", "7.25");
        assertEquals(2, new InspectionController(home).getAllInspections().get(0)
                .accountQuestionCategories.get(0).accountQuestions.get(0).tableViewRows.size());
    }

    @Test
    public void withNothingStoredTheCatalogueIsDownloadedAndKept() {
        Question question = new Question();
        question.questionTypeId = QuestionTypes.TABLE_VIEW.getQuestionTypeId();
        question.accountPossibleAnswers = new ArrayList<>();
        question.tableViewColumns = Arrays.asList(column(1, QuestionTypes.LIST, false, false));
        Session.setCurrentQuestion(InspectionOnScreen.show(home, question, InspectionTableView.class));

        MultiSelectionItems picker = open(1801);
        ExpandableListView list = picker.findViewById(R.id.items_list);
        TestApp.waitUntil(() -> list.getExpandableListAdapter() != null);
        list.expandGroup(0);
        tick(list, 0, 0);
        picker.findViewById(R.id.save_items).performClick();

        List<ItemCategory> stored = new ItemsController(home).getAllListItems();
        assertEquals(list.getExpandableListAdapter().getGroupCount(), stored.size());
        JsonObject served = TestApp.server.store().list("itemCategories").get(0).getAsJsonObject();
        assertEquals(served.get("itemCategoryName").getAsString(), stored.get(0).itemCategoryName);
        String firstItem = served.getAsJsonArray("items").get(0).getAsJsonObject().get("description").getAsString();
        assertEquals(firstItem, stored.get(0).items.get(0).description);
        assertEquals(firstItem, question.tableViewRows.get(0).tableViewAnswers.get(0).itemName);
    }

    @Test
    public void aWorkOrderTableGetsItsRowsWithQuantityTen() {
        new ItemsController(home).saveItems(catalogue());
        TemplateQuestion question = new TemplateQuestion();
        question.tableViewColumns = Arrays.asList(new WoColumn(QuestionTypes.LIST, false, false),
                new WoColumn(QuestionTypes.TEXT, true, false), new WoColumn(QuestionTypes.TEXT, false, true));
        boolean[] saved = new boolean[1];
        WoTableView table = new WoTableView(home, question);
        table.setSaveWorkOrderListener(() -> saved[0] = true);
        Session.setCurrentTemplateQuestion(table);

        MultiSelectionItems picker = open(1802);
        ExpandableListView list = picker.findViewById(R.id.items_list);
        list.expandGroup(0);
        tick(list, 0, 0);
        picker.findViewById(R.id.save_items).performClick();

        List<net.brilazo.yottaguard.templatewo.model.TableViewAnswers> row = question.tableViewRows.get(0).tableViewAnswers;
        assertEquals("Copper pipe 15mm", row.get(0).answer);
        assertEquals("10", row.get(1).answer);
        assertEquals("3.10", row.get(2).answer);
        assertTrue(saved[0]);
    }

    private MultiSelectionItems open(int serviceMode) {
        MultiSelectionItems picker = Robolectric.buildActivity(MultiSelectionItems.class,
                new Intent(home, MultiSelectionItems.class).putExtra("SERVICE_MODE", serviceMode)).setup().get();
        TestApp.settle();
        return picker;
    }

    /** A tap on a catalogue item of an expanded category. */
    private static void tick(ExpandableListView list, int group, int child) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), position, child);
    }

    private static void assertRow(List<TableViewAnswers> answers, String item, String quantity, String price) {
        assertEquals(item, answers.get(0).itemName);
        assertEquals(quantity, answers.get(1).answer);
        assertEquals(price, answers.get(2).answer);
    }

    private static TableViewColoumns column(int id, QuestionTypes type, boolean quantity, boolean price) {
        TableViewColoumns column = new TableViewColoumns();
        column.accountInspectionModelTableViewColumnId = id;
        column.questionTypeId = type.getQuestionTypeId();
        column.isQuantityColumn = quantity;
        column.isPriceColumn = price;
        column.columnHeader = type.getDescription();
        return column;
    }

    /** A work-order table column. */
    private static final class WoColumn extends net.brilazo.yottaguard.templatewo.model.TableViewColoumns {
        WoColumn(QuestionTypes type, boolean quantity, boolean price) {
            questionTypeId = type.getQuestionTypeId();
            isQuantityColumn = quantity;
            isPriceColumn = price;
        }
    }

    static List<ItemCategory> catalogue() {
        return Arrays.asList(category(1, "Plumbing", item("101", "Copper pipe 15mm", "3.10"), item("102", "Ball valve 1/2\"", "12.50")),
                category(2, "Electrical", item("201", "LED tube 4ft", "7.25")));
    }

    private static ItemCategory category(int id, String name, ListItem... items) {
        ItemCategory category = new ItemCategory();
        category.itemCategoryId = id;
        category.itemCategoryName = name;
        category.items = new ArrayList<>(Arrays.asList(items));
        return category;
    }

    private static ListItem item(String id, String description, String price) {
        ListItem item = new ListItem();
        item.itemId = id;
        item.description = description;
        item.price = price;
        return item;
    }
}
