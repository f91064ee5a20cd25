/*
 * Lets the user tick several catalogue items grouped in categories and turns each ticked item into
 * a table row for the current table question. onCreate uses SERVICE_MODE to bind either the
 * inspection table view or the work-order table view from Session, and throws if the current
 * question is not that kind of table. getTableList reads stored categories through
 * ItemsController. When none are stored and the device is online, it fetches them, replaces the
 * stored set and builds the list on success. The floating button walks the adapter's checked
 * positions and builds one row per ticked item, filling list, quantity and price columns from that
 * item.
 */
package net.brilazo.yottaguard.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.adapter.ItemsCategoriesExpandableAdapter;
import net.brilazo.yottaguard.adapter.MultiItemListAdapter;
import net.brilazo.yottaguard.controller.ItemsController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.api.builder.TableListBuilder;
import net.brilazo.yottaguard.inspection.api.request.AllTableListRequest;
import net.brilazo.yottaguard.inspection.model.TableViewAnswers;
import net.brilazo.yottaguard.inspection.model.TableViewColoumns;
import net.brilazo.yottaguard.inspection.model.TableViewRows;
import net.brilazo.yottaguard.inspection.views.InspectionTableView;
import net.brilazo.yottaguard.model.ItemCategory;
import net.brilazo.yottaguard.model.ListItem;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.views.WoTableView;
import net.brilazo.yottaguard.utils.PrintSparseArrays;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class MultiSelectionItems extends BaseActivity{

    private ExpandableListView itemsCategoriesView;
    /**
     * Its checkedPositions are what saveRows reads to find the ticked items.
     */
    private ItemsCategoriesExpandableAdapter categoriesAdapter;
    private boolean isEdit;
    private ItemsController itemsController;
    /**
     * Group and child indices here must line up with the adapter positions, because saveRows
     * indexes this list with them.
     */
    private ArrayList<ItemCategory> listItems;
    private MultiItemListAdapter mAdapter;
    private InspectionTableView inspectionTableView;
    /**
     * Only one of the two row lists is allocated, depending on serviceMode.
     */
    private ArrayList<TableViewRows> inspectionTableRows;
    private ArrayList<net.brilazo.yottaguard.templatewo.model.TableViewRows> workOrderTableRows;
    private Question inspectionQuestion;
    /**
     * 1801 binds the inspection table and 1802 the work-order table; any other value binds
     * neither, and no rows are built.
     */
    private int serviceMode;
    private WoTableView workOrderTableView;
    private TemplateQuestion templateQuestion;
    private ListView itemsView;
    private ListView tableRows;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_multi_items;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(getString(R.string.add_items));
        serviceMode = getIntent().getIntExtra("SERVICE_MODE", 0);
        itemsController = new ItemsController(this);
        // Fails fast so the row builders can rely on a table question and its columns.
        if(serviceMode == YottaConstants.INSPECTION_MODE){
            if(Session.getCurrentQuestion() instanceof InspectionTableView){
                inspectionTableView = (InspectionTableView)Session.getCurrentQuestion();
                inspectionQuestion = inspectionTableView.getQuestion();
                inspectionTableRows = new ArrayList<TableViewRows>();
            }else{
                throw new IllegalStateException("Current Question Must be a Table Question.");
            }
        }else if(serviceMode == YottaConstants.WORKORDER_MODE){
            if(Session.getCurrentWoQuestion() instanceof WoTableView){
                workOrderTableView = (WoTableView)Session.getCurrentWoQuestion();
                templateQuestion = workOrderTableView.getQuestion();
                workOrderTableRows = new ArrayList<>();
            }else{
                throw new IllegalStateException("Current Question Must be a Table Question.");
            }
        }
        getTableList();
    }

    private void getTableList(){
        // Stored items are used first; the network is tried only when the store is empty.
        listItems = new ArrayList<>(itemsController.getAllListItems());
        if(listItems != null && listItems.size() > 0){
            initUi();
        }else{
            // With an empty store and no connection, nothing is fetched and no list is built.
            if (NetworkConnection.isConnectedToNetwork(this)) {
                AllTableListRequest allListItemsRequest = new AllTableListRequest();
                allListItemsRequest.context = this;
                // The Gson type token tells the builder how to parse the response body.
                Type resultType = new TypeToken<List<ItemCategory>>() {
                }.getType();
                allListItemsRequest.requestDelegate = new TableListBuilder(itemsListResultListener,
                        resultType);
                allListItemsRequest.requestType = TableListBuilder.TableListRequestType.GET_ALL_LIST_ITEMS;
                // The request runs off the main thread; its outcome is reported through
                // itemsListResultListener.
                DataApiAsyncTask task = new DataApiAsyncTask(true, this, null);
                task.execute(new AbstractDataRequest[]{allListItemsRequest});
            }
        }
        // The button is wired whether or not the list was built.
        setupFabButton();
    }

    private void setupFabButton(){
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.save_items);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRows(view);
            }
        });
    }

    /**
     * onRequestStart shows a progress dialog that the result and failure callbacks cancel; the pd
     * field carries the dialog between those calls.
     */
    private OnRequestListener itemsListResultListener = new OnRequestListener() {

        ProgressDialog pd;

        @Override
        public <T> void onRequestResult(DataResult<T> requestResult) {
            if (requestResult != null) {
                // Deleting before saving leaves the store holding only the latest response.
                itemsController.deleteAllItems();
                itemsController.saveItems((List<ItemCategory>) requestResult.entities);
                listItems = new ArrayList<>((List<ItemCategory>) requestResult.entities);
                if(listItems != null && listItems.size() > 0){
                    initUi();
                }
            }
            pd.cancel();
        }

        @Override
        public <T> void onRequestStart() {
            pd = ProgressDialog.show(MultiSelectionItems.this, "",
                    getString(R.string.loading), true, false);
        }

        @Override
        public <T> void onRequestFail(String error) {
            pd.cancel();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            pd.cancel();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // An expired token prompts a new login; any other unauthorized result is shown as a
            // toast.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(result.toString());
            }
        }
    };

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the expandable list over listItems in multiple-choice mode; each child click toggles
     * that position in the adapter.
     */
    public void initUi(){
        itemsCategoriesView = (ExpandableListView) findViewById(R.id.items_list);
        categoriesAdapter = new ItemsCategoriesExpandableAdapter(this, listItems);
        itemsCategoriesView.setAdapter(categoriesAdapter);
        categoriesAdapter.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        itemsCategoriesView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                categoriesAdapter.setClicked(groupPosition,childPosition);
                // Returning false lets the list carry on with its default click handling.
                return false;
            }
        });
   }

    private void saveRows(View view){
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        // Maps a group position to a SparseBooleanArray of child positions; for example, group 2
        // with {0: true, 3: false} adds only listItems.get(2).items.get(0).
        if (categoriesAdapter == null) {
            return;
        }
        SparseArray<SparseBooleanArray> parseArray = categoriesAdapter.checkedPositions;
        YLog.d("Parse Array", PrintSparseArrays.sparseArrayToString(parseArray));
        // Iterates by index and uses keyAt, so only groups and children present in the sparse
        // arrays are visited.
        for (int itemGroup = 0;itemGroup < parseArray.size();itemGroup ++){
            SparseBooleanArray childArray = parseArray.valueAt(itemGroup);
            if (childArray != null) {
                for (int itemChild = 0;itemChild < childArray.size();itemChild ++){
                    if(childArray.valueAt(itemChild)){
                        addItemToRows(listItems.get(parseArray.keyAt(itemGroup)).items.get(childArray.keyAt(itemChild)));
                    }
                }
            }
        }

        // The built rows become rows of the table question that opened this screen.
        if(serviceMode == YottaConstants.WORKORDER_MODE){
            int rows = workOrderTableRows.size();
            for (net.brilazo.yottaguard.templatewo.model.TableViewRows row : workOrderTableRows) workOrderTableView.attachRowToView(row);
        }else if(serviceMode == YottaConstants.INSPECTION_MODE){
            int rows = inspectionTableRows.size();
            for (TableViewRows row : inspectionTableRows) inspectionTableView.attachRowToView(row);
        }
        finish();
    }

    /**
     * Sends the item to the builder that matches the mode; other modes add nothing.
     */
    private void addItemToRows(ListItem item) {
        if(serviceMode == YottaConstants.INSPECTION_MODE){
            TableViewRows rows = createNewTableRowForInspection(item);
            inspectionTableRows.add(rows);
        }else if(serviceMode == YottaConstants.WORKORDER_MODE){
            net.brilazo.yottaguard.templatewo.model.TableViewRows templateRows = createNewTableRowForWO(item);
            workOrderTableRows.add(templateRows);
        }
    }

    /**
     * Produces one answer per question column, in column order. The list column receives the
     * item's description and id. A non-list quantity column receives "1", and a non-list price
     * column receives the item's price formatted with %s.
     */
    private TableViewRows createNewTableRowForInspection(ListItem item){
        TableViewRows row = new TableViewRows();
        for (TableViewColoumns column: inspectionQuestion.tableViewColumns) {
            TableViewAnswers answer = new TableViewAnswers(column);
            if(column.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()){
                answer.answer = item.description;
                answer.itemId = item.itemId;
                answer.itemName = item.description;
            }
            // List columns are excluded so the item description set above is not overwritten.
            if(column.questionTypeId != QuestionTypes.LIST.getQuestionTypeId() && column.isQuantityColumn){
                    answer.answer = String.format(Locale.ENGLISH, "%d", 1);
            }
            if(column.questionTypeId != QuestionTypes.LIST.getQuestionTypeId() && column.isPriceColumn){
                answer.answer = String.format(Locale.ENGLISH, "%s", item.price);
            }
            row.tableViewAnswers.add(answer);
        }
        return row;
    }

    /**
     * Uses the work-order column types. Unlike the inspection builder, quantity and price flags
     * are applied to every column, including the list column.
     */
    private net.brilazo.yottaguard.templatewo.model.TableViewRows createNewTableRowForWO(ListItem item){
        net.brilazo.yottaguard.templatewo.model.TableViewRows row = new net.brilazo.yottaguard.templatewo.model.TableViewRows();
        for (net.brilazo.yottaguard.templatewo.model.TableViewColoumns column: templateQuestion.tableViewColumns) {
            net.brilazo.yottaguard.templatewo.model.TableViewAnswers answer = new net.brilazo.yottaguard.templatewo.model.TableViewAnswers(column);
            if(column.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()){
                answer.answer = item.description;
                answer.itemId = item.itemId;
                answer.itemName = item.description;
            }
            if(column.isQuantityColumn){
                answer.answer = String.format(Locale.ENGLISH, "%d", 1);
            }
            if(column.isPriceColumn){
                answer.answer = String.format(Locale.ENGLISH, "%s", item.price);
            }
            row.tableViewAnswers.add(answer);
        }
        return row;
    }
}
