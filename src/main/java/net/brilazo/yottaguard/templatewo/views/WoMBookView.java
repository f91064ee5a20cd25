/*
 * Renders a measurement-book question as a table of work-order rows with a payment total, and lets
 * the user set the work order's rate and measurement type. init inflates the layout and binds the
 * rate field and measurement spinner to the application's current work order. It then builds the
 * table through setHeadings, setMainData and showTotalRow; refreshTableView clears the table and
 * repeats that build after each row change. Rows are added, edited and deleted through
 * AddTableRowActivity or a popup menu, with this view handed over through Session. Row changes and
 * rate changes are persisted with saveWorkOrder.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.pwo.adapters.MeasurementsAdapter;
import net.brilazo.yottaguard.templatewo.activities.AddTableRowActivity;
import net.brilazo.yottaguard.templatewo.activities.WoMediaActivity;
import net.brilazo.yottaguard.templatewo.model.TableViewAnswers;
import net.brilazo.yottaguard.templatewo.model.TableViewColoumns;
import net.brilazo.yottaguard.templatewo.model.TableViewPossibleAnswers;
import net.brilazo.yottaguard.templatewo.model.TableViewRows;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class WoMBookView extends WoBaseQuestionView implements View.OnClickListener {

    /**
     * Holds the heading row, one content row per model row, the total row and the separator views
     * between them; it is wiped and rebuilt on every refresh.
     */
    private TableLayout table;
    /**
     * Scroll container around the table, given a touch listener in setupScrollAction.
     */
    private NestedScrollView verticalHolder;
    private LinearLayout mainHolder;

    private LayoutInflater inflater;
    private WorkOrder currentWo;

    private Spinner measurementTypesSpinner;
    private EditText rateText;
    private TextView totalView;

    private MeasurementsAdapter measurementsAdapter;
    private Button addRow;
    /**
     * Model row last tapped or long-pressed, read by deleteRow and exposed through
     * getCurrentSelectedRow for row editing.
     */
    private TableViewRows currentSelectedRow;
    /**
     * Local copy of the work order's rate; a value of 0 blocks adding rows in addNewTableRow.
     */
    private double rateValue;

    /**
     * Row view currently highlighted, kept so the next tap can clear its background.
     */
    private View selectedTableRow;

    private RowAttachedListener rowAttachedListener;
    private Button editTable;

    public WoMBookView(Context context) {
        super(context);
        init();
    }

    public WoMBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoMBookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoMBookView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WoMBookView(Context context, TemplateQuestion templateQuestion) {
        super(context, templateQuestion);
        init();
    }

    /**
     * With no question there is nothing to render, so the view stays empty and none of the other
     * fields get set.
     */
    private void init() {
        if (question == null) return;
        inflater = LayoutInflater.from(mContext);


        mainHolder = (LinearLayout) inflate(mContext, R.layout.wo_question_mbook, this);
        addRow = mainHolder.findViewById(R.id.add_table_row);
        YottaApplication app = (YottaApplication) mContext.getApplicationContext();
        currentWo = app.getCurrentWO();

        verticalHolder = mainHolder.findViewById(R.id.table_vertical_scroll_view);
        table = mainHolder.findViewById(R.id.wo_table_question_layout);
        totalView = mainHolder.findViewById(R.id.totalValue);
        rateText = mainHolder.findViewById(R.id.work_rate);
        Spinner measurementsSpinner = mainHolder.findViewById(R.id.measure_type);
        measurementsAdapter = new MeasurementsAdapter(mContext);
        measurementsSpinner.setAdapter(measurementsAdapter);
        // Selection is applied before any item listener is attached, and only when the work order
        // already has an item type.
        if (currentWo.itemTypeId != null)
            measurementsSpinner.setSelection(measurementsAdapter.getPositionById(currentWo.itemTypeId));

        // The rate is shown with two decimals, so 12.5 appears as "12.50"; the text is set before
        // the TextWatcher below is attached, so filling the field does not itself trigger a save.
        rateValue = currentWo.rate;
        rateText.setText(String.format(Locale.ENGLISH, "%.2f", rateValue));
        rateText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Committing the rate on focus loss covers the case where the field is edited
                // without the watcher being attached.
                if (!hasFocus) {
                    setRateofWork(((EditText) v).getText().toString());
                }
            }
        });
        setQuestionString(mainHolder);
        // For non-editable questions the add button is hidden and never receives a click listener.
        if (question.isEditable) {
            addRow.setOnClickListener(this);
        }
        else {
            addRow.setVisibility(View.GONE);
        }


        // Rate and measurement type can be changed only while the work order is in the NEW state;
        // in any other state both controls are disabled.
        if (currentWo.state.getIndex() == WorkOrderState.NEW.getIndex()) {
            rateText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each keystroke reparses and saves the rate, so a partial entry such as "1."
                    // is stored as 1.0 and an empty field as 0.
                    setRateofWork(s.toString());
                }
            });
            measurementsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only the in-memory work order is updated here; no save is triggered by a
                    // spinner change.
                    currentWo.itemTypeId = measurementsAdapter.getItem(position).itemTypeId;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            rateText.setEnabled(false);
            measurementsSpinner.setEnabled(false);
        }


        // The table is built only after the rate and spinner are wired, and the touch handling is
        // attached last.
        setupTableData();
        setupScrollAction();
    }

    /**
     * Order matters: headings first, then one row per model row, then the totals, since each step
     * appends to the end of the table.
     */
    private void setupTableData() {
        setHeadings();
        setMainData();
        showTotalRow();
    }

    /**
     * The totals row is drawn only when at least one model row exists. It has no media cell, so it
     * holds one cell fewer than the heading row.
     */
    private void showTotalRow() {
        if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
            View view = inflater.inflate(R.layout.simple_horizontal_view, table, false);
            table.addView(view);
            TableRow row = (TableRow) inflater.inflate(R.layout.template_table_row, table, false);

            for (TableViewColoumns coloumns : question.tableViewColumns) {
                LinearLayout coloumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, row, false);
                TextView textView = coloumn.findViewById(R.id.coloumn_heading);
                // Columns that do not require a total still get a cell, left with the layout's
                // default text, so the remaining cells stay aligned under their headings.
                if (coloumns.isTotalRequired) {
                    double total = getTotalForColumn(coloumns.accountTemplateTableViewColumnId);

                    textView.setText(String.format(Locale.ENGLISH, "%.2f", total));
                }
                // The column with displayOrder 10 is left out of every visible row, here, in the
                // headings and in the content rows, so all three stay the same width.
                if (coloumns.displayOrder != 10)
                    row.addView(coloumn);
            }

            View separator = inflater.inflate(R.layout.coloumn_separator, row, false);
            row.addView(separator);
            table.addView(row);
            view = inflater.inflate(R.layout.simple_horizontal_view, table, false);
            table.addView(view);


        }
    }

    /**
     * Sums the answers in one column across all rows. Empty answers are skipped and unparseable
     * ones are logged and ignored; for example, answers "2", "abc" and "3.5" give 5.5.
     */
    private double getTotalForColumn(int accountTemplateTableViewColumnId) {
        double total = 0;
        if (question.tableViewRows != null) {
            for (TableViewRows tableViewRow : question.tableViewRows) {

                TableViewAnswers tableViewAnswers = getAnswerForColoumnInRow(tableViewRow, accountTemplateTableViewColumnId);
                if (tableViewAnswers != null && !TextUtils.isEmpty(tableViewAnswers.answer)) {
                    try {
                        total += Double.parseDouble(tableViewAnswers.answer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return total;
    }

    /**
     * Parses the rate text, falling back to 0 on empty or non-numeric input, then writes it to the
     * application's current work order and saves.
     */
    private void setRateofWork(String s) {
        try {
            rateValue = Double.parseDouble(s);
        } catch (Exception e) {
            rateValue = 0;
        }
        YottaApplication app = (YottaApplication) mContext.getApplicationContext();
        app.getCurrentWO().rate = rateValue;
        saveWorkOrder();
    }


    /**
     * Builds the heading row: one cell per visible column, then a final media cell that matches
     * the media cell appended to each content row by attachRowTable.
     */
    private void setHeadings() {
        View view = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(view);
        TableRow row = (TableRow) inflater.inflate(R.layout.template_table_row, table, false);
        for (TableViewColoumns coloumns : question.tableViewColumns) {
            LinearLayout coloumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, row, false);
            TextView textView = coloumn.findViewById(R.id.coloumn_heading);
            textView.setText(coloumns.columnHeader);
            if (coloumns.displayOrder != 10)
                row.addView(coloumn);
        }
        LinearLayout coloumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, row, false);
        TextView textView = coloumn.findViewById(R.id.coloumn_heading);
        textView.setText(R.string.media);
        row.addView(coloumn);
        View separator = inflater.inflate(R.layout.coloumn_separator, row, false);
        row.addView(separator);
        table.addView(row);
        view = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(view);
    }


    /**
     * Computes the payment as the sum over rows of quantity × rate. The quantity comes from a
     * content column and the rate from the hidden displayOrder 10 column, which defaults to 1. For
     * example, a row with quantity "3" and rate "2.5" adds 7.5, and a row with quantity "4" and no
     * rate answer adds 4.
     */
    private void setMainData() {
        double totalPayment = 0;
        // A non-empty row list marks the question answered, so rows loaded with the work order
        // also count as an answer.
        if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
            if (!question.isAnswered)
                question.isAnswered = true;
            // Rows are drawn in the same pass that sums the payment, which places them between the
            // headings and the totals row.
            for (TableViewRows tableViewRow : question.tableViewRows) {
                attachRowTable(tableViewRow);
                double quantity = 0;
                double rate = 1;
                for (TableViewColoumns coloumns : question.tableViewColumns) {
                    // With more than one content column, each parsed value overwrites the last, so
                    // the last content column with a numeric answer sets the quantity. A parse
                    // failure keeps the previous value.
                    if (coloumns.isContentColumn) {
                        TableViewAnswers tableViewAnswers = getAnswerForColoumnInRow(tableViewRow, coloumns.accountTemplateTableViewColumnId);
                        if (tableViewAnswers != null && !TextUtils.isEmpty(tableViewAnswers.answer)) {
                            try {
                                quantity = Double.parseDouble(tableViewAnswers.answer);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (coloumns.displayOrder == 10) {
                        TableViewAnswers tableViewAnswers = getAnswerForColoumnInRow(tableViewRow, coloumns.accountTemplateTableViewColumnId);
                        if (tableViewAnswers != null && !TextUtils.isEmpty(tableViewAnswers.answer)) {
                            try {
                                rate = Double.parseDouble(tableViewAnswers.answer);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                totalPayment += quantity * rate;
            }
        }
        // A zero payment leaves the label untouched only while there is no row list at all; once
        // rows have existed, an emptied table shows a zero total.
        if (totalPayment != 0f || question.tableViewRows != null)
            totalView.setText(String.format(Locale.ENGLISH, " Total Payment : %.2f", totalPayment));
    }


    /**
     * Appends a new model row, creating the list on first use, marks the question answered, saves,
     * and then rebuilds the whole table.
     */
    public void attachRowToView(TableViewRows row) {

        if (question.tableViewRows == null) {
            question.tableViewRows = new ArrayList<TableViewRows>();
        }
        question.tableViewRows.add(row);
        question.isAnswered = true;
        saveWorkOrder();
        refreshTableView();

    }

    /**
     * Each row goes through attachRowToView, so the work order is saved and the table rebuilt once
     * per row.
     */
    public void attachMultiRows(ArrayList<TableViewRows> rows) {
        for (TableViewRows row : rows) {
            attachRowToView(row);
        }
    }

    /**
     * Builds one content row. Each visible column gets a cell, followed by a media cell and a
     * separator. The model row is stored as the tag so click handlers can recover it.
     */
    private void attachRowTable(TableViewRows tableViewRow) {
        TableRow row = (TableRow) inflater.inflate(R.layout.template_table_content_row, table, false);

        for (TableViewColoumns coloumns : question.tableViewColumns) {
            TableViewAnswers tableViewAnswers = getAnswerForColoumnInRow(tableViewRow, coloumns.accountTemplateTableViewColumnId);
            LinearLayout coloumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, row, false);
            // A column with no answer in this row still gets an empty cell, keeping the row
            // aligned with the headings.
            if (tableViewAnswers != null) {

                // A signature column with either a stored answer or a local file is shown as a
                // bold green label. Its tag prefers the local file path over the answer, and
                // tapping it opens that value in ImagePreviewActivity.
                if (coloumns.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId() && (!TextUtils.isEmpty(tableViewAnswers.answer) || !TextUtils.isEmpty(tableViewAnswers.signatureLocalUrl))) {
                    TextView textView = coloumn.findViewById(R.id.wo_coloumn_content);
                    textView.setText(R.string.signature_text);
                    coloumn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Green));
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
                    textView.setTypeface(null, Typeface.BOLD);
                    if (tableViewAnswers.signatureLocalUrl != null)
                        textView.setTag(tableViewAnswers.signatureLocalUrl);
                    else
                        textView.setTag(tableViewAnswers.answer);
                    textView.setOnClickListener(this);
                } else {
                    if (tableViewAnswers.answer != null) {
                        // Date answers are reformatted with the column's year and time flags; all
                        // other answers are shown as stored.
                        if (coloumns.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                            TextView name = coloumn.findViewById(R.id.wo_coloumn_content);
                            name.setText(Utils.getDateStringForList(tableViewAnswers.answer, coloumns.isIncludeYear, coloumns.isIncludeTime));
                        } else {
                            TextView name = coloumn.findViewById(R.id.wo_coloumn_content);
                            name.setText(tableViewAnswers.answer);
                        }
                    } else {
                        // A null answer with a positive column id is resolved to the text of the
                        // matching possible answer, which may itself be null if no option matches.
                        if (tableViewAnswers.accountTemplateTableViewColumnId > 0) {
                            TextView name = coloumn.findViewById(R.id.wo_coloumn_content);
                            name.setText(getColumnDescription(tableViewAnswers.accountTemplateTableViewColumnId, tableViewAnswers.accountTemplateTableViewPossibleAnswerId));
                        }
                    }
                }
            }
            if (coloumns.displayOrder != 10)
                row.addView(coloumn);
        }

        // The media cell uses its own text view id, so onClick can tell it apart from the content
        // cells that share this layout.
        LinearLayout coloumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, row, false);
        TextView textView = coloumn.findViewById(R.id.wo_media_content);
        textView.setVisibility(View.VISIBLE);
        textView.setTag(tableViewRow);
        // Rows with any attachment get a green, bold media cell so they stand out from rows
        // without media.
        if (doesRowContainMedia(tableViewRow)) {
            coloumn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Green));
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            textView.setTypeface(null, Typeface.BOLD);
        }
        textView.setOnClickListener(this);

        View separator = inflater.inflate(R.layout.coloumn_separator, row, false);
        row.addView(separator);

        // Tap selection and the edit/delete popup are available only when the question is
        // editable; otherwise rows are display-only.
        if (question.isEditable) {
            row.setOnClickListener(tableRowOnClickListener);
            row.setOnLongClickListener(tableRowOnLongClickListener);
        }
        row.setTag(tableViewRow);
        table.addView(row);
        View view = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(view);
    }


    /**
     * True when any of the six before/after lists of images, audios or videos is non-empty. It
     * expects attachments and all six lists to be non-null.
     */
    private boolean doesRowContainMedia(TableViewRows tableViewRow) {
        return tableViewRow.attachments.images.before.size() > 0 || tableViewRow.attachments.images.after.size() > 0
                || tableViewRow.attachments.audios.before.size() > 0 || tableViewRow.attachments.audios.after.size() > 0
                || tableViewRow.attachments.videos.before.size() > 0 || tableViewRow.attachments.videos.after.size() > 0;
    }

    /**
     * Finds the first column with the given id, then scans all of its possible answers; if several
     * share the answer id, the last one's description wins. Returns null when the column or the
     * answer is not found.
     */
    private String getColumnDescription(int accountTemplateTableViewColumnId, int accountTemplateTableViewPossibleAnswerId) {
        TableViewColoumns tableViewColoumn = null;
        for (TableViewColoumns coloumns : question.tableViewColumns) {
            if (coloumns.accountTemplateTableViewColumnId == accountTemplateTableViewColumnId) {
                tableViewColoumn = coloumns;
                break;
            }
        }
        String description = null;
        if (tableViewColoumn != null)
            for (TableViewPossibleAnswers answers : tableViewColoumn.tableViewPossibleAnswers) {
                if (answers.accountTemplateTableViewPossibleAnswerId == accountTemplateTableViewPossibleAnswerId) {
                    description = answers.description;
                }
            }

        return description;
    }

    /**
     * Returns the first column with the given id, or null if none matches.
     */
    private TableViewColoumns getColumnForAnswer(int accountTemplateTableViewColumnId) {
        for (TableViewColoumns coloumns : question.tableViewColumns) {
            if (coloumns.accountTemplateTableViewColumnId == accountTemplateTableViewColumnId) {
                return coloumns;
            }
        }
        return null;
    }


    /**
     * On every touch, the scroll view's parent is told not to intercept, so the table can scroll
     * vertically inside an outer scrolling layout. Returning false lets the scroll view still
     * handle the event itself.
     */
    private void setupScrollAction() {
        verticalHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * A single handler serves the media cells, signature cells and add button, routed by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wo_media_content:
                openTableMedia(view);
                break;
            case R.id.wo_coloumn_content:
                openLinkInView(view);
                break;
            case R.id.add_table_row:
                addNewTableRow();
                break;
        }
    }

    /**
     * The tag is the signature path or answer set in attachRowTable; it is passed as a one-item
     * list under "IMAGE_PREVIEW_LIST".
     */
    private void openLinkInView(View view) {
        String link = (String) view.getTag();
        Intent i = new Intent(getContext(), ImagePreviewActivity.class);
        ArrayList<String> links = new ArrayList<>();
        links.add(link);
        i.putExtra("IMAGE_PREVIEW_LIST", links);
        getContext().startActivity(i);
    }

    /**
     * The tapped row and this view are placed in Session before WoMediaActivity starts, since the
     * intent itself carries only the mode, flow and edit flag.
     */
    private void openTableMedia(View view) {
        Session.setWoTableRow((TableViewRows) view.getTag());
        Session.setCurrentTemplateQuestion(this);
        startMediaActivity(YottaConstants.WORK_ORDER_MEDIA_MODE_PICTURE, WoMediaActivity.MEDIA_MODE_TABLE);
    }

    private void startMediaActivity(int mediaMode, int mediaFlow) {
        Intent i = new Intent(getContext(), WoMediaActivity.class);
        i.putExtra("WORK_ORDER_MEDIA_MODE", mediaMode);
        i.putExtra("INSPECTION_MEDIA_FLOW", mediaFlow);
        // Passes the view's isEditable field here, while the row controls in this class check
        // question.isEditable instead.
        i.putExtra("IS_EDIT_MODE", isEditable);
        getContext().startActivity(i);
    }


    /**
     * A row can be added only after a nonzero rate is entered; otherwise a toast asks for the
     * rate. This view is put in Session so the add-row screen can reach it.
     */
    private void addNewTableRow() {
        if (rateValue != 0) {
            Session.setCurrentTemplateQuestion(this);
            Intent i = new Intent(mContext, AddTableRowActivity.class);
            i.putExtra(AddTableRowActivity.MBOOK, true);
            mContext.startActivity(i);
        } else {
            Toast.makeText(mContext, R.string.enter_rate_text, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Keeps a single highlighted row: clears the previous row's background, highlights the tapped
     * one and records its model row as the current selection.
     */
    private OnClickListener tableRowOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedTableRow != null)
                selectedTableRow.setBackgroundResource(0);
            view.setBackgroundColor(mContext.getResources().getColor(R.color.blue_semi_transparent_pressed));
            selectedTableRow = view;
            currentSelectedRow = (TableViewRows) view.getTag();
        }
    };
    /**
     * A long press also records the selection, so the popup's edit and delete actions apply to the
     * pressed row even if it was never tapped.
     */
    private OnLongClickListener tableRowOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            currentSelectedRow = (TableViewRows) view.getTag();
            showRowEditDialog(view);
            return false;
        }
    };

    public TableViewRows getCurrentSelectedRow() {
        return currentSelectedRow;
    }

    /**
     * Anchors the edit/delete popup to the pressed row view.
     */
    private void showRowEditDialog(View view) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.wo_table_row_iten_edit_menu);
        popupMenu.setOnMenuItemClickListener(tableRowMenuItemClickListener);
        popupMenu.show();
    }

    private PopupMenu.OnMenuItemClickListener tableRowMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_edit_table_row:
                    editTableRow();
                    break;
                case R.id.action_delete_table_row:
                    showRowDeleteAlertDialog();
                    break;
            }
            return false;
        }
    };

    /**
     * Opens AddTableRowActivity in edit mode for the mbook table. The row to change is
     * currentSelectedRow, exposed through getCurrentSelectedRow.
     */
    private void editTableRow() {
        Session.setCurrentTemplateQuestion(this);
        Intent i = new Intent(mContext, AddTableRowActivity.class);
        i.putExtra("IS_EDIT_MODE", true);
        i.putExtra(AddTableRowActivity.MBOOK, true);
        mContext.startActivity(i);
    }

    /**
     * Deletion runs only after the user confirms; Cancel just closes the dialog.
     */
    private void showRowDeleteAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.delete_table_row);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteRow();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }

    /**
     * Removes the selected model row, rebuilds the table so totals reflect the removal, and then
     * saves. The previously highlighted view is dropped by the rebuild.
     */
    private void deleteRow() {
        question.tableViewRows.remove(currentSelectedRow);
        refreshTableView();
        saveWorkOrder();
    }

    /**
     * Used after a row was changed in place: redraws the table, then saves.
     */
    public void updateRow() {
        refreshTableView();
        saveWorkOrder();
    }

    /**
     * Removing all views first is required, because setupTableData only appends; without it every
     * refresh would duplicate the headings and rows.
     */
    public void refreshTableView() {
        table.removeAllViews();
        setupTableData();
    }


    /**
     * True as soon as any column has the LIST question type.
     */
    private boolean rowContainsListType() {
        for (TableViewColoumns coloumns : question.tableViewColumns) {
            if (coloumns.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every answer in the row, so when several answers share a column id the last one is
     * returned. Returns null when the row has no answer for that column.
     */
    private TableViewAnswers getAnswerForColoumnInRow(TableViewRows tableViewRow, int coloumnId) {
        TableViewAnswers tableViewAnswers = null;
        for (TableViewAnswers tableViewAnswer : tableViewRow.tableViewAnswers) {
            if (tableViewAnswer.accountTemplateTableViewColumnId == coloumnId) {
                tableViewAnswers = tableViewAnswer;
            }
        }
        return tableViewAnswers;
    }


    /**
     * Single callback for being told a row was attached.
     */
    public interface RowAttachedListener {
        void onRowAttached();
    }
}
