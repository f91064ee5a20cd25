/*
 * Builds a one-row editing form for the current work-order table question and writes the form back
 * to that table on save. onCreate takes the question view from Session, and in edit mode it also
 * takes the selected row. initUi then keeps a working cell for every column in cellAnswers and an
 * input for every shown column in cellViews, both keyed by column id. Pickers, child screens and
 * the list download write into cellAnswers and redraw through refreshCell; pendingColumn remembers
 * the target column across an asynchronous result. saveRow reads the inputs into the cells and
 * validates them, and only then changes the table.
 */
package net.brilazo.yottaguard.templatewo.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.activities.MapsActivity;
import net.brilazo.yottaguard.activities.SignatureActivity;
import net.brilazo.yottaguard.controller.ItemsController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.api.builder.TableListBuilder;
import net.brilazo.yottaguard.inspection.api.request.AllTableListRequest;
import net.brilazo.yottaguard.templatewo.WorkorderUtils;
import net.brilazo.yottaguard.templatewo.model.TableViewAnswers;
import net.brilazo.yottaguard.templatewo.model.TableViewColoumns;
import net.brilazo.yottaguard.templatewo.model.TableViewPossibleAnswers;
import net.brilazo.yottaguard.templatewo.model.TableViewRows;
import net.brilazo.yottaguard.model.ItemCategory;
import net.brilazo.yottaguard.model.ListItem;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.views.WoBaseQuestionView;
import net.brilazo.yottaguard.templatewo.views.WoMBookView;
import net.brilazo.yottaguard.templatewo.views.WoTableView;
import net.brilazo.yottaguard.utils.TextValidationsUtil;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YottaConstants;

/**
 * Form for one row of the current work-order table question. It needs Session's current work-order
 * question to be a WoTableView, or a WoMBookView when started with MBOOK. One input is built per
 * column of the question, by the column's type; with IS_EDIT_MODE the inputs start from the
 * table's selected row. Save adds a new row through attachRowToView (several rows through
 * attachMultiRows in an MBook), or writes the inputs into the selected row and calls updateRow.
 */
public class AddTableRowActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Boolean extra: the table is a measurement book (WoMBookView). Its rate column (display order
     * 10) is not shown and takes the work order's rate, and its content columns must be numbers.
     */
    public static final String MBOOK = "MBOOK";
    /**
     * Display order that marks the rate column of an MBook, as WoMBookView reads it.
     */
    private static final int MBOOK_RATE_DISPLAY_ORDER = 10;

    /**
     * Exactly one of tableView and mBookView is set in onCreate, chosen by the MBOOK extra. Every
     * later branch on isMBook relies on the matching one being non-null.
     */
    private WoTableView tableView;
    private WoMBookView mBookView;
    /**
     * Taken from the current question view. Its tableViewColumns set the order of the inputs, of
     * the working cells and of the cells in every row that is saved.
     */
    private TemplateQuestion question;
    private boolean isEditMode;
    private boolean isMBook;
    /**
     * The row being edited; null when a new row is added.
     */
    private TableViewRows selectedRow;
    private LinearLayout columnsContainer;
    /**
     * Finds a row's cell for a column id, both when the selected row is loaded and when it is
     * written back.
     */
    private WorkorderUtils utils;
    /**
     * Working copy of each cell by column id. The pickers write into it and save copies it into the
     * row, so leaving the screen without saving changes nothing.
     */
    private Map<Integer, TableViewAnswers> cellAnswers = new HashMap<>();
    /**
     * Input view for each column id. The MBook rate column gets no entry, which is how saveRow
     * knows to skip it; refreshCell expects an entry that holds a table_column_value view.
     */
    private Map<Integer, View> cellViews = new HashMap<>();
    /**
     * Column whose signature or map screen is open; its result is written to this column.
     */
    private TableViewColoumns pendingColumn;
    /**
     * Flat list of all stored items. Dialog positions index into it, so it is rebuilt before each
     * list dialog and after a download.
     */
    private List<ListItem> listItems;
    /**
     * Items picked for the list column of a new MBook row; each one becomes a row of its own.
     */
    private List<ListItem> selectedItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        isEditMode = getIntent().getBooleanExtra(YottaConstants.IS_EDIT_MODE, false);
        isMBook = getIntent().getBooleanExtra(MBOOK, false);
        WoBaseQuestionView currentQuestion = Session.getCurrentWoQuestion();
        // A null current question also fails these checks.
        if (isMBook && currentQuestion instanceof WoMBookView) {
            mBookView = (WoMBookView) currentQuestion;
        } else if (!isMBook && currentQuestion instanceof WoTableView) {
            tableView = (WoTableView) currentQuestion;
        } else {
            // Without a matching question view there is no table to write into, so the screen
            // cannot be built.
            throw new IllegalStateException("Current Question Must be a Table Question.");
        }
        question = currentQuestion.getQuestion();
        utils = new WorkorderUtils();
        if (isEditMode) {
            // Edit mode needs a selected row. Without one the screen closes before initUi, so no
            // form is built.
            selectedRow = isMBook ? mBookView.getCurrentSelectedRow() : tableView.getCurrentSelectedRow();
            if (selectedRow == null) {
                finish();
                return;
            }
        }
        getSupportActionBar().setTitle(isEditMode ? R.string.edit_table_row_title : R.string.add_table_row_title);
        initUi();
    }

    @Override
    protected int getLayoutResource() {
        // initUi looks up table_row_columns and save_table_row in this layout, so both must be
        // present in it.
        return R.layout.activity_add_table_row;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initUi() {
        columnsContainer = findViewById(R.id.table_row_columns);
        // Columns are handled in the question's order, which is also the order of the inputs on
        // screen and of the cells in a new row.
        for (TableViewColoumns column : question.tableViewColumns) {
            // Each column gets a fresh cell, even in edit mode. Saved values are copied into it,
            // so the selected row stays untouched until saveRow writes back.
            TableViewAnswers cell = new TableViewAnswers(column);
            if (isEditMode) {
                TableViewAnswers savedCell = utils.getAnswerForColumnInRow(selectedRow.tableViewAnswers,
                        column.accountTemplateTableViewColumnId);
                if (savedCell != null) {
                    copyCell(savedCell, cell);
                }
            }
            // The cell is registered before the rate check below, so the rate column is still part
            // of every row that save assembles.
            cellAnswers.put(column.accountTemplateTableViewColumnId, cell);
            // Example: a work-order rate of 12.5 gives the answer "12.50". Locale.ENGLISH keeps
            // the decimal point whatever the device locale is.
            if (isMBook && column.displayOrder == MBOOK_RATE_DISPLAY_ORDER) {
                // The rate is entered on the MBook itself, and a saved row takes the work order's
                // current rate.
                cell.answer = String.format(Locale.ENGLISH, "%.2f", getApp().getCurrentWO().rate);
                continue;
            }
            View input = createColumnInput(column, cell);
            // Registered here so that refreshCell, setListItem and saveRow can find the input by
            // column id.
            cellViews.put(column.accountTemplateTableViewColumnId, input);
            columnsContainer.addView(input);
        }
        findViewById(R.id.save_table_row).setOnClickListener(this);
    }

    /**
     * Spinner columns get a drop-down of their possible answers; date, time, signature, location
     * and list columns a value that opens a picker; label columns a read-only value; every other
     * type a text field.
     */
    private View createColumnInput(TableViewColoumns column, TableViewAnswers cell) {
        LayoutInflater inflater = getLayoutInflater();
        // A required column gets a trailing asterisk, for example "Qty *".
        String header = column.isRequired ? column.columnHeader + " *" : column.columnHeader;
        int type = column.questionTypeId;
        if (type == QuestionTypes.SPINNER.getQuestionTypeId()) {
            View view = inflater.inflate(R.layout.table_row_column_spinner, columnsContainer, false);
            ((TextView) view.findViewById(R.id.table_column_header)).setText(header);
            Spinner options = view.findViewById(R.id.table_column_options);
            // Without possible answers the drop-down stays empty and reports no selected position,
            // which saveRow then treats as unanswered.
            List<TableViewPossibleAnswers> possibleAnswers = column.tableViewPossibleAnswers != null
                    ? column.tableViewPossibleAnswers : new ArrayList<TableViewPossibleAnswers>();
            // ArrayAdapter labels each entry with the object's toString().
            options.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, possibleAnswers));
            // Selects the entry whose id matches the cell's. When none matches, the spinner keeps
            // its first entry, so saving records the first possible answer.
            for (int i = 0; i < possibleAnswers.size(); i++) {
                if (possibleAnswers.get(i).accountTemplateTableViewPossibleAnswerId
                        == cell.accountTemplateTableViewPossibleAnswerId) {
                    options.setSelection(i);
                }
            }
            return view;
        } else if (type == QuestionTypes.DATE.getQuestionTypeId() || type == QuestionTypes.TIME.getQuestionTypeId()
                || type == QuestionTypes.SIGNATURE.getQuestionTypeId() || type == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
                || type == QuestionTypes.LIST.getQuestionTypeId() || type == QuestionTypes.LABEL.getQuestionTypeId()) {
            View view = inflater.inflate(R.layout.table_row_column_value, columnsContainer, false);
            ((TextView) view.findViewById(R.id.table_column_header)).setText(header);
            TextView value = view.findViewById(R.id.table_column_value);
            // The value view shows display text, while the cell keeps the stored form; a stored
            // date, for example, is reformatted by getCellText.
            value.setText(getCellText(column, cell));
            // Label cells hold the fixed text of a static row and are never changed here.
            if (type != QuestionTypes.LABEL.getQuestionTypeId()) {
                // The tag carries the column to onClick, which picks the picker by the column's
                // type.
                value.setTag(column);
                value.setOnClickListener(this);
            } else {
                // Removes any hint the layout gives, since a label never takes input.
                value.setHint(null);
            }
            return view;
        } else {
            TextInputLayout view = (TextInputLayout) inflater.inflate(R.layout.table_row_column_text, columnsContainer, false);
            view.setHint(header);
            TextInputEditText text = view.findViewById(R.id.table_column_text);
            if (type == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else if ((column.isDataValidationRequired && column.dataValidationId == 1)
                    || column.isQuantityColumn || column.isPriceColumn || (isMBook && column.isContentColumn)) {
                // Numeric keyboard for validation type 1 (number), for quantity and price columns,
                // and for MBook content columns. Multi-line columns are matched first, so they
                // always keep the text keyboard.
                text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            // In edit mode this is the saved text; saveRow reads it back into the cell.
            text.setText(cell.answer);
            return view;
        }
    }

    /**
     * Text shown for a picker cell, in the same form the table shows it.
     */
    private String getCellText(TableViewColoumns column, TableViewAnswers cell) {
        // The geo-location branch joins latitude and then longitude, for example "1.500000 ,
        // 2.250000", and shows nothing unless both are set. Time cells and all other types show
        // the raw answer.
        int type = column.questionTypeId;
        if (type == QuestionTypes.DATE.getQuestionTypeId()) {
            // An empty date shows as blank instead of being passed to Utils.getDateStringForList.
            return TextUtils.isEmpty(cell.answer) ? "" :
                    Utils.getDateStringForList(cell.answer, column.isIncludeYear, column.isIncludeTime);
        } else if (type == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            // Either an uploaded signature in answer or a local file in signatureLocalUrl counts
            // as signed.
            return (!TextUtils.isEmpty(cell.answer) || !TextUtils.isEmpty(cell.signatureLocalUrl))
                    ? getString(R.string.signature_text) : "";
        } else if (type == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
            // Location cells hold the latitude in temperatureAnswer and the longitude in answer.
            return (!TextUtils.isEmpty(cell.answer) && !TextUtils.isEmpty(cell.temperatureAnswer))
                    ? String.format(Locale.ENGLISH, "%s , %s", cell.temperatureAnswer, cell.answer) : "";
        } else if (type == QuestionTypes.LIST.getQuestionTypeId()) {
            // This may be null when the cell has no item. TextView shows null as empty, and
            // saveRow's required check treats it as empty.
            return cell.itemName;
        }
        return cell.answer;
    }

    private void refreshCell(TableViewColoumns column) {
        // Only picker columns have a table_column_value view, so this is called only for them.
        View view = cellViews.get(column.accountTemplateTableViewColumnId);
        TextView value = view.findViewById(R.id.table_column_value);
        value.setText(getCellText(column, cellAnswers.get(column.accountTemplateTableViewColumnId)));
        // Clears any required error that saveRow set, now that a value has been picked.
        value.setError(null);
    }

    @Override
    public void onClick(View v) {
        // The save button and every picker value view share this handler. Picker views carry their
        // column in the tag set by createColumnInput.
        if (v.getId() == R.id.save_table_row) {
            saveRow();
        } else if (v.getId() == R.id.table_column_value) {
            TableViewColoumns column = (TableViewColoumns) v.getTag();
            int type = column.questionTypeId;
            if (type == QuestionTypes.DATE.getQuestionTypeId()) {
                showDatePicker(column);
            } else if (type == QuestionTypes.TIME.getQuestionTypeId()) {
                showTimePicker(column);
            } else if (type == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                startSignature(column);
            } else if (type == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
                startLocationSelection(column);
            } else if (type == QuestionTypes.LIST.getQuestionTypeId()) {
                showListItems(column);
            }
        }
    }

    /**
     * Opens on the stored date, or today. Dates are stored as "MM/dd/yyyy HH:mm" like date
     * questions; the time is asked for only when the column includes it.
     */
    private void showDatePicker(final TableViewColoumns column) {
        final TableViewAnswers cell = cellAnswers.get(column.accountTemplateTableViewColumnId);
        final Calendar calendar = Calendar.getInstance();
        // An empty or unparseable stored value leaves the calendar at the current moment, so the
        // picker opens on today.
        if (!TextUtils.isEmpty(cell.answer)) {
            try {
                calendar.setTime(new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).parse(cell.answer));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                // A column that includes time gets a second dialog, which opens on the stored or
                // current time. Without time the answer is set to midnight.
                if (column.isIncludeTime) {
                    new TimePickerDialog(AddTableRowActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hours, int minutes) {
                            setDateAnswer(column, year, month, day, hours, minutes);
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                } else {
                    setDateAnswer(column, year, month, day, 0, 0);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setDateAnswer(TableViewColoumns column, int year, int month, int day, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        // DatePicker and Calendar both count months from zero, so no shift is needed; the format
        // then prints month 0 as "01".
        calendar.set(year, month, day, hours, minutes);
        cellAnswers.get(column.accountTemplateTableViewColumnId).answer =
                new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(calendar.getTime());
        refreshCell(column);
    }

    /**
     * Times are stored as "HH:mm" like time questions.
     */
    private void showTimePicker(final TableViewColoumns column) {
        // The picker opens on the current time, not on the stored answer.
        Calendar calendar = Calendar.getInstance();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hours, int minutes) {
                cellAnswers.get(column.accountTemplateTableViewColumnId).answer = String.format(Locale.ENGLISH,
                        "%s:%s", Utils.twoDigitString(hours), Utils.twoDigitString(minutes));
                refreshCell(column);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * The signature screen returns the saved file as "sign_path".
     */
    private void startSignature(TableViewColoumns column) {
        // Remembered so that onActivityResult knows which cell gets the signature.
        pendingColumn = column;
        Intent intent = new Intent(this, SignatureActivity.class);
        // The request code doubles as the signature_type extra.
        intent.putExtra("signature_type", YottaConstants.WORKORDER_TABLE_SIGNATURE);
        startActivityForResult(intent, YottaConstants.WORKORDER_TABLE_SIGNATURE);
    }

    /**
     * The map in mode 1806 returns the tapped point as LOCATION_LATITUDE and LOCATION_LONGITUDE; it
     * is the only mode in which MapsActivity hands the point back, so work-order tables use it too.
     */
    private void startLocationSelection(TableViewColoumns column) {
        pendingColumn = column;
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra(YottaConstants.MAP_SELECTION_MODE, true);
        intent.putExtra(YottaConstants.SERVICE_MODE, YottaConstants.INSPECTION_TABLE_MAP);
        // onActivityResult matches this request code to read the chosen point back.
        startActivityForResult(intent, YottaConstants.WORKORDER_TABLE_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no result data or no remembered column there is nothing to write.
        if (data == null || pendingColumn == null) {
            return;
        }
        TableViewAnswers cell = cellAnswers.get(pendingColumn.accountTemplateTableViewColumnId);
        // A signature is accepted with any result code, as long as a non-empty path comes back.
        if (requestCode == YottaConstants.WORKORDER_TABLE_SIGNATURE) {
            String signPath = data.getStringExtra(YottaConstants.SIGN_PATH);
            if (!TextUtils.isEmpty(signPath)) {
                // A new local signature replaces the uploaded one, so it is uploaded on submission.
                cell.signatureLocalUrl = signPath;
                cell.answer = null;
                refreshCell(pendingColumn);
            }
        } else if (requestCode == YottaConstants.WORKORDER_TABLE_LOCATION && resultCode == RESULT_OK) {
            // Both coordinates are formatted with "%f", which gives six decimals: 12.5 becomes
            // "12.500000". A missing extra gives 0.
            cell.temperatureAnswer = String.format(Locale.ENGLISH, "%f",
                    data.getDoubleExtra(YottaConstants.LOCATION_LATITUDE, 0));
            cell.answer = String.format(Locale.ENGLISH, "%f", data.getDoubleExtra(YottaConstants.LOCATION_LONGITUDE, 0));
            refreshCell(pendingColumn);
        }
        // Cleared so that a later, unrelated result is not written into this column.
        pendingColumn = null;
    }

    /**
     * Items come from the local store; when none are stored and the device is online they are
     * downloaded and stored first.
     */
    private void showListItems(TableViewColoumns column) {
        // Rebuilt from the store on each tap, so items saved by an earlier download are picked up.
        listItems = getStoredListItems();
        if (listItems.size() > 0) {
            showListItemsDialog(column);
        } else if (NetworkConnection.isConnectedToNetwork(this)) {
            // Held across the download so the result listener can open the dialog for this column.
            pendingColumn = column;
            AllTableListRequest allListItemsRequest = new AllTableListRequest();
            allListItemsRequest.context = this;
            // TypeToken carries the generic type List<ItemCategory>, which a plain class literal
            // cannot express.
            Type resultType = new TypeToken<List<ItemCategory>>() {
            }.getType();
            // The builder reports to itemsListResultListener, which stores the items and then
            // opens the dialog.
            allListItemsRequest.requestDelegate = new TableListBuilder<>(itemsListResultListener, resultType);
            allListItemsRequest.requestType = TableListBuilder.TableListRequestType.GET_ALL_LIST_ITEMS;
            new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{allListItemsRequest});
        } else {
            shortToast(R.string.no_list_items);
        }
    }

    /**
     * Flattens every category's items in category order and skips null categories or item lists.
     * The result is never null, so callers can test its size.
     */
    private List<ListItem> getStoredListItems() {
        List<ListItem> items = new ArrayList<>();
        List<ItemCategory> categories = new ItemsController(this).getAllListItems();
        if (categories != null) {
            for (ItemCategory category : categories) {
                if (category.items != null) {
                    items.addAll(category.items);
                }
            }
        }
        return items;
    }

    private void showListItemsDialog(final TableViewColoumns column) {
        // A new MBook row may take several items. An edited row stays one item, so it uses the
        // single-choice dialog.
        if (isMBook && !isEditMode) {
            showMultiListItemsDialog(column);
            return;
        }
        final TableViewAnswers cell = cellAnswers.get(column.accountTemplateTableViewColumnId);
        String[] names = new String[listItems.size()];
        // -1 leaves no entry checked, which happens when the cell has no item or its item is no
        // longer stored.
        int checkedItem = -1;
        for (int i = 0; i < listItems.size(); i++) {
            names[i] = listItems.get(i).description;
            // Matched by itemId rather than by description.
            if (listItems.get(i).itemId != null && listItems.get(i).itemId.equals(cell.itemId)) {
                checkedItem = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(column.columnHeader)
                .setSingleChoiceItems(names, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes names, and names was built from listItems in the same
                        // order.
                        setListItem(column, listItems.get(which));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * A new MBook row may take several items; save then adds one row per item. With a single item
     * the form behaves as for any table.
     */
    private void showMultiListItemsDialog(final TableViewColoumns column) {
        String[] names = new String[listItems.size()];
        final boolean[] checkedItems = new boolean[listItems.size()];
        for (int i = 0; i < listItems.size(); i++) {
            names[i] = listItems.get(i).description;
            // Pre-checks what was chosen last time; contains compares through ListItem.equals.
            checkedItems[i] = selectedItems.contains(listItems.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle(column.columnHeader)
                .setMultiChoiceItems(names, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only this local array changes while the dialog is open. selectedItems is
                        // rebuilt on OK, so cancelling keeps the previous choice.
                        checkedItems[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedItems.clear();
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i]) {
                                selectedItems.add(listItems.get(i));
                            }
                        }
                        // One item behaves like the single-choice picker. Several items leave
                        // itemId empty and show a count: three items give "3 " followed by the
                        // items_selected text, and saveRow later splits them into rows. No item
                        // clears the cell.
                        if (selectedItems.size() == 1) {
                            setListItem(column, selectedItems.get(0));
                        } else if (selectedItems.size() > 1) {
                            TableViewAnswers cell = cellAnswers.get(column.accountTemplateTableViewColumnId);
                            cell.itemId = null;
                            cell.itemName = String.format(Locale.ENGLISH, "%d %s", selectedItems.size(),
                                    getString(R.string.items_selected));
                            cell.answer = cell.itemName;
                            refreshCell(column);
                        } else {
                            TableViewAnswers cell = cellAnswers.get(column.accountTemplateTableViewColumnId);
                            cell.itemId = null;
                            cell.itemName = null;
                            cell.answer = null;
                            refreshCell(column);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The list cell takes the item's id and description. As with rows built from several items, an
     * empty quantity column gets 1 and an empty price column the item's price.
     */
    private void setListItem(TableViewColoumns listColumn, ListItem item) {
        TableViewAnswers cell = cellAnswers.get(listColumn.accountTemplateTableViewColumnId);
        cell.itemId = item.itemId;
        cell.itemName = item.description;
        cell.answer = item.description;
        refreshCell(listColumn);
        // Prefills only empty text inputs, so typed values survive; picker columns, drop-downs and
        // the list column itself are skipped. The text fields are filled rather than the cells,
        // because saveRow reads the cells from those fields.
        for (TableViewColoumns column : question.tableViewColumns) {
            View view = cellViews.get(column.accountTemplateTableViewColumnId);
            if (column.questionTypeId == QuestionTypes.LIST.getQuestionTypeId() || !(view instanceof TextInputLayout)) {
                continue;
            }
            TextInputEditText text = view.findViewById(R.id.table_column_text);
            if (TextUtils.isEmpty(text.getText())) {
                if (column.isQuantityColumn) {
                    text.setText(String.format(Locale.ENGLISH, "%d", 1));
                } else if (column.isPriceColumn) {
                    text.setText(item.price);
                }
            }
        }
    }

    /**
     * Callbacks for the list download started in showListItems. Each one closes the progress
     * dialog and clears pendingColumn.
     */
    private OnRequestListener itemsListResultListener = new OnRequestListener() {

        // Created in onRequestStart; the other callbacks assume it exists.
        ProgressDialog pd;

        @Override
        public <T> void onRequestStart() {
            // The dialog is indeterminate and not cancelable, so the form is blocked until a
            // callback closes it.
            pd = ProgressDialog.show(AddTableRowActivity.this, "", getString(R.string.loading), true, false);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            pd.cancel();
            // When the download is unsuccessful or has no entities, listItems stays the empty list
            // from showListItems, and the toast below is shown.
            if (result != null && result.successful && result.entities != null) {
                // The stored set is replaced by the downloaded one.
                ItemsController itemsController = new ItemsController(AddTableRowActivity.this);
                itemsController.deleteAllItems();
                // entities is cast to the type named by the TypeToken in showListItems.
                itemsController.saveItems((List<ItemCategory>) result.entities);
                listItems = getStoredListItems();
            }
            // pendingColumn is still the column tapped before the download, because it is cleared
            // only after this check.
            if (listItems != null && listItems.size() > 0 && pendingColumn != null) {
                showListItemsDialog(pendingColumn);
            } else {
                shortToast(R.string.no_list_items);
            }
            // Cleared after every outcome, so a later signature or map result cannot reuse the
            // column.
            pendingColumn = null;
        }

        @Override
        public <T> void onRequestFail(String message) {
            pd.cancel();
            pendingColumn = null;
            shortToast(message);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            pd.cancel();
            pendingColumn = null;
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            pd.cancel();
            pendingColumn = null;
            // An expired token leads to the re-login dialog; any other refusal just shows the
            // result text.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(result.toString());
            }
        }
    };

    /**
     * Reads the text and drop-down inputs into the working cells and checks required and validated
     * columns. Only a complete, valid form is written to the table.
     */
    private void saveRow() {
        // Every column is checked without stopping at the first error, so each bad input shows its
        // error at once.
        boolean isValid = true;
        for (TableViewColoumns column : question.tableViewColumns) {
            TableViewAnswers cell = cellAnswers.get(column.accountTemplateTableViewColumnId);
            View view = cellViews.get(column.accountTemplateTableViewColumnId);
            if (view == null) {
                // The MBook rate column has no input; its cell is already filled.
                continue;
            }
            if (view instanceof TextInputLayout) {
                TextInputLayout textContainer = (TextInputLayout) view;
                String text = ((TextInputEditText) view.findViewById(R.id.table_column_text)).getText().toString();
                textContainer.setError(null);
                // The cell takes the untrimmed text even when that text fails a check. The table
                // changes only if the whole form passes.
                cell.answer = text;
                // Whitespace-only text counts as empty, so "  " fails a required column but is
                // accepted in any other column.
                if (TextUtils.isEmpty(text.trim())) {
                    if (column.isRequired) {
                        textContainer.setError(getString(R.string.table_column_required));
                        isValid = false;
                    }
                } else if (isMBook && column.isContentColumn && !isNumber(text)) {
                    // The MBook multiplies content columns by the rate, so they must be numbers.
                    textContainer.setError(String.format("%s %s %s", getString(R.string.data_provided),
                            column.columnHeader, getString(R.string.not_valid)));
                    isValid = false;
                } else if (column.isDataValidationRequired && !validateAnswer(text, column)) {
                    // A column's custom error text is used in place of the generic message.
                    textContainer.setError(column.customErrorText != null ? column.customErrorText :
                            String.format("%s %s %s", getString(R.string.data_provided), column.columnHeader,
                                    getString(R.string.not_valid)));
                    isValid = false;
                }
            } else if (column.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                Spinner options = view.findViewById(R.id.table_column_options);
                int position = options.getSelectedItemPosition();
                // A missing selection, which the spinner reports as -1, leaves the cell's id as it
                // was. It fails the form only for a required column.
                if (column.tableViewPossibleAnswers != null && position >= 0
                        && position < column.tableViewPossibleAnswers.size()) {
                    cell.accountTemplateTableViewPossibleAnswerId = column.tableViewPossibleAnswers
                            .get(position).accountTemplateTableViewPossibleAnswerId;
                } else if (column.isRequired) {
                    isValid = false;
                }
            } else if (column.isRequired && column.questionTypeId != QuestionTypes.LABEL.getQuestionTypeId()
                    && TextUtils.isEmpty(getCellText(column, cell))) {
                ((TextView) view.findViewById(R.id.table_column_value)).setError(getString(R.string.table_column_required));
                // Picker cells are judged by their shown text, so a signature held only as a local
                // file counts as filled. Label cells are never required here.
                isValid = false;
            }
        }
        if (!isValid) {
            Snackbar.make(columnsContainer, R.string.enter_valid_data, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Edit mode copies each working cell into the row's own cell, which keeps that cell's ids,
        // so the row object in the table stays the same one.
        if (isEditMode) {
            for (TableViewColoumns column : question.tableViewColumns) {
                TableViewAnswers cell = cellAnswers.get(column.accountTemplateTableViewColumnId);
                TableViewAnswers savedCell = utils.getAnswerForColumnInRow(selectedRow.tableViewAnswers,
                        column.accountTemplateTableViewColumnId);
                // A column with no cell in the saved row gets the working cell itself.
                if (savedCell == null) {
                    selectedRow.tableViewAnswers.add(cell);
                } else {
                    // A replaced local signature file is no longer referenced by the row.
                    if (savedCell.signatureLocalUrl != null && !savedCell.signatureLocalUrl.equals(cell.signatureLocalUrl)) {
                        // The file is deleted only when the path changed; keeping the same path
                        // keeps the file.
                        Utils.deleteFile(savedCell.signatureLocalUrl);
                    }
                    copyCell(cell, savedCell);
                }
            }
            if (isMBook) {
                // The row was changed in place, so the view only has to redraw it.
                mBookView.updateRow();
            } else {
                tableView.updateRow();
            }
        } else if (isMBook && selectedItems.size() > 1) {
            // Several picked items become one row each, added together through attachMultiRows.
            // Example: items A and B with quantity "2" give two rows, each with quantity 2 and the
            // price of its own item.
            ArrayList<TableViewRows> rows = new ArrayList<>();
            for (ListItem item : selectedItems) {
                rows.add(createRowForItem(item));
            }
            mBookView.attachMultiRows(rows);
        } else {
            // Otherwise the working cells themselves form the new row, in column order. The screen
            // finishes right after, so nothing else changes them.
            TableViewRows row = new TableViewRows();
            for (TableViewColoumns column : question.tableViewColumns) {
                row.tableViewAnswers.add(cellAnswers.get(column.accountTemplateTableViewColumnId));
            }
            if (isMBook) {
                mBookView.attachRowToView(row);
            } else {
                tableView.attachRowToView(row);
            }
        }
        // Reached only after the table has been changed; an invalid form returns earlier.
        finish();
    }

    /**
     * One row of a several-item MBook entry: a copy of the form's cells, with the item in the list
     * column and the item's price in price columns.
     */
    private TableViewRows createRowForItem(ListItem item) {
        TableViewRows row = new TableViewRows();
        for (TableViewColoumns column : question.tableViewColumns) {
            // Each row gets fresh cells, so the rows share no cell objects with each other or with
            // the form.
            TableViewAnswers cell = new TableViewAnswers(column);
            copyCell(cellAnswers.get(column.accountTemplateTableViewColumnId), cell);
            if (column.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()) {
                cell.itemId = item.itemId;
                cell.itemName = item.description;
                cell.answer = item.description;
            } else if (column.isPriceColumn) {
                // The item's price replaces any typed price, so each row carries the price of its
                // own item.
                cell.answer = item.price;
            } else if (column.isQuantityColumn && TextUtils.isEmpty(cell.answer)) {
                // An empty quantity becomes 1; a typed quantity is kept for every row.
                cell.answer = String.format(Locale.ENGLISH, "%d", 1);
            }
            row.tableViewAnswers.add(cell);
        }
        return row;
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3", "-0.5",
     * "NaN" and "Infinity", so all of these count as numbers.
     */
    private boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Validation types as text questions use them: for text 1 number, 2 text, 3 pattern; for
     * paragraphs 2 length and 3 pattern. An unknown type counts as invalid.
     */
    private boolean validateAnswer(String answer, TableViewColoumns column) {
        // Paragraph columns accept only validation types 2 and 3; for them, type 1 (number) falls
        // through to false.
        TextValidationsUtil validations = new TextValidationsUtil();
        if (column.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            switch (column.dataValidationId) {
                case 2:
                    return validations.isValidParagraphText(answer, column.paragraphTextValidationId,
                            column.paragraphValidationNumber);
                case 3:
                    return validations.isValidParagraphRegularExpression(answer, column.regularExpressionValidationId,
                            column.validationPattern);
            }
            return false;
        }
        switch (column.dataValidationId) {
            case 1:
                return validations.isValidNumber(answer, column.numberValidationId, column.validationNumber,
                        column.validationNumberTo);
            case 2:
                return validations.isValidText(answer, column.textValidationId, column.validationText);
            case 3:
                return validations.isValidRegularExpression(answer, column.regularExpressionValidationId,
                        column.validationPattern);
        }
        return false;
    }

    /**
     * Copies the values of a cell; the ids tying it to its column and row stay as they are.
     */
    private void copyCell(TableViewAnswers from, TableViewAnswers to) {
        // Used in three ways: to load a saved cell into the form, to write the form back into a
        // saved cell, and to seed the rows made for each item.
        to.answer = from.answer;
        to.notes = from.notes;
        to.temperatureAnswer = from.temperatureAnswer;
        to.signatureLocalUrl = from.signatureLocalUrl;
        to.itemId = from.itemId;
        to.itemName = from.itemName;
        to.accountTemplateTableViewPossibleAnswerId = from.accountTemplateTableViewPossibleAnswerId;
    }
}
