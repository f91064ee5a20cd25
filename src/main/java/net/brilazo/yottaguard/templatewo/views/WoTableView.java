/*
 * Shows a work-order table question as a TableLayout: a heading row, one content row per entry in
 * question.tableViewRows, and a totals row when any column asks for one. Every rebuild clears the
 * table and regenerates it from the question's data, so that list is the single source of truth.
 * Adding, editing and media happen in other activities: this view stores itself, and for media the
 * row, in Session before starting them. The public attachRowToView and updateRow then save and
 * rebuild. The currentSelectedRow field is shared: row clicks, long clicks and edit cells set it,
 * and editing, deleting and getCurrentSelectedRow read it.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.activities.MultiSelectionItems;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.templatewo.WorkorderUtils;
import net.brilazo.yottaguard.templatewo.activities.AddTableRowActivity;
import net.brilazo.yottaguard.templatewo.activities.WoMediaActivity;
import net.brilazo.yottaguard.templatewo.model.Media;
import net.brilazo.yottaguard.templatewo.model.TableViewAnswers;
import net.brilazo.yottaguard.templatewo.model.TableViewColoumns;
import net.brilazo.yottaguard.templatewo.model.TableViewPossibleAnswers;
import net.brilazo.yottaguard.templatewo.model.TableViewRows;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YottaConstants;

/**
 * Column order in every row is an optional leading edit cell, one cell per question column, a
 * media cell, then a separator, so heading, content and totals rows must add cells in this same
 * order to stay aligned.
 */
public class WoTableView extends WoBaseQuestionView implements View.OnClickListener {

    /**
     * Holds every row of the grid, including the thin horizontal separator views added between
     * rows, and is emptied by refreshTableView.
     */
    private TableLayout table;
    private LayoutInflater inflater;
    private NestedScrollView verticalHolder;
    private WorkorderUtils utils;

    /**
     * Row chosen by the last click, long click or edit tap; it must be set before editTableRow or
     * deleteRow runs.
     */
    private TableViewRows currentSelectedRow;

    public WoTableView(Context context) {
        super(context);
        init();
    }

    public WoTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WoTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WoTableView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    /**
     * With no question nothing is inflated and the view fields stay null, so later calls such as
     * refreshTableView need a view built with a question.
     */
    private void init() {

        if (question == null) return;
        inflater = LayoutInflater.from(mContext);

        View v = inflate(mContext, R.layout.wo_question_table, this);
        LinearLayout mainHolder = (LinearLayout) v;
        Button addTableRow = (Button) mainHolder.findViewById(R.id.add_table_row);
        verticalHolder = (NestedScrollView) mainHolder.findViewById(R.id.table_vertical_scroll_view);
        table = (TableLayout) mainHolder.findViewById(R.id.wo_table_question_layout);

        setQuestionString(mainHolder);
        utils = new WorkorderUtils();

        // Static questions and non-editable questions hide the add button entirely, so neither
        // single nor multiple rows can be added.
        if (question.isEditable && question.questionTypeId != QuestionTypes.STATIC.getQuestionTypeId()) {
            addTableRow.setOnClickListener(this);
            // A long press opens a multi-selection screen instead of the single-row form;
            // returning true consumes it so the plain click does not also fire.
            addTableRow.setOnLongClickListener(button -> { addMultipleRows(); return true; });
        } else {
            addTableRow.setVisibility(GONE);
        }

        // The table must be filled before scrolling is set up, and verticalHolder is only assigned
        // by the inflation above.
        setupTableData();
        setupScrollAction();
    }

    /**
     * Headings are built first because setHeadings reports whether any column needs a total; the
     * totals row is appended last, below all content rows.
     */
    private void setupTableData() {
        boolean isTotalRequired = setHeadings();
        setMainData();

        if(isTotalRequired) {
            showTotalRow();
        }
    }

    /**
     * Builds a footer row shaped like the heading row, with blank cells where no total is needed
     * and a two-decimal sum where one is.
     */
    private void showTotalRow() {
        if (question.tableViewRows == null || question.tableViewRows.size() <= 0) {
            return;
        }

        View horizontal = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(horizontal);

        TableRow tableRowHeaders = (TableRow) inflater.inflate(R.layout.template_table_row, table, false);

        // The leading blank cell matches the edit column in content rows; this row only exists
        // when rows exist, so it lines up with the heading row's matching condition.
        if (question.isEditable) {
            LinearLayout coloumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRowHeaders, false);
            tableRowHeaders.addView(coloumn);
        }

        for (TableViewColoumns coloumn : question.tableViewColumns) {
            LinearLayout coloumnLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRowHeaders, false);
            TextView coloumnHeaderTextView = coloumnLayout.findViewById(R.id.coloumn_heading);
            // For example, answers "2.5", "4" and "1" in a total column give 7.5, shown as "7.50";
            // Locale.ENGLISH keeps the decimal point independent of the device locale.
            if(coloumn.isTotalRequired) {
                double totalForColum = getTotalForColumn(coloumn.accountTemplateTableViewColumnId);
                coloumnHeaderTextView.setText(String.format(Locale.ENGLISH, "%.2f", totalForColum));
            }
            tableRowHeaders.addView(coloumnLayout);
        }

        // Blank media cell and separator keep the footer the same width as the heading and content
        // rows.
        LinearLayout mediaColoumnLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRowHeaders, false);
        tableRowHeaders.addView(mediaColoumnLayout);

        View verticalView = inflater.inflate(R.layout.coloumn_separator, tableRowHeaders, false);
        tableRowHeaders.addView(verticalView);
        table.addView(tableRowHeaders);

        View horizontal2 = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(horizontal2);
    }

    /**
     * Sums the numeric answers of one column across all rows; empty or missing answers are skipped
     * and unparsable ones are logged and ignored. For example "3", "", "abc", "1.5" add up to 4.5,
     * and no rows give 0.
     */
    private double getTotalForColumn(int columnId) {
        double totalForColoum = 0;

        if(question.tableViewRows != null) {
            for (TableViewRows row : question.tableViewRows) {
                TableViewAnswers columnAnswer = utils.getAnswerForColumnInRow(row.tableViewAnswers, columnId);
                if (columnAnswer != null && !TextUtils.isEmpty(columnAnswer.answer)) {
                    try {
                        totalForColoum += Double.parseDouble(columnAnswer.answer);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return totalForColoum;
    }

    /**
     * Adds the heading row framed by two horizontal lines and returns true when at least one
     * column has isTotalRequired set, which decides whether showTotalRow runs.
     */
    private boolean setHeadings() {
        View horizontal = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(horizontal);

        TableRow tableRowHeaders = (TableRow) inflater.inflate(R.layout.template_table_row, table, false);

        // The blank edit heading is added only when content rows will carry an edit cell, so an
        // empty editable table shows no extra column.
        if (question.isEditable && question.tableViewRows != null  && question.tableViewRows.size() > 0) {
            LinearLayout coloumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRowHeaders, false);
            tableRowHeaders.addView(coloumn);
        }

        boolean isTotalRequired = false;

        for (TableViewColoumns coloumn : question.tableViewColumns) {
            LinearLayout coloumnLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRowHeaders, false);
            TextView coloumnHeaderTextView = coloumnLayout.findViewById(R.id.coloumn_heading);
            coloumnHeaderTextView.setText(coloumn.columnHeader);
            tableRowHeaders.addView(coloumnLayout);

            if(coloumn.isTotalRequired && !isTotalRequired) {
                isTotalRequired = true;
            }
        }

        // The media heading always follows the question columns, matching the media cell each
        // content row appends.
        LinearLayout mediaColoumnLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRowHeaders, false);
        TextView mediaHeaderTextView = mediaColoumnLayout.findViewById(R.id.coloumn_heading);
        mediaHeaderTextView.setText(R.string.media);
        tableRowHeaders.addView(mediaColoumnLayout);

        View verticalView = inflater.inflate(R.layout.coloumn_separator, tableRowHeaders, false);
        tableRowHeaders.addView(verticalView);
        table.addView(tableRowHeaders);

        View horizontal2 = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(horizontal2);

        return isTotalRequired;
    }

    /**
     * Adds one content row per stored row; with no rows nothing is drawn below the headings.
     */
    private void setMainData() {
        if (question.tableViewRows == null || question.tableViewRows.size() <= 0) {
            return;
        }
        // Having any rows counts as an answer, so loaded data marks the question answered.
        if(!question.isAnswered) {
            question.isAnswered = true;
        }
        // Read from table view rows
        for (int i = 0; i < question.tableViewRows.size(); i++) {
            attachRowTable(question.tableViewRows.get(i), i);
        }

    }

    /**
     * Appends a finished row, marks the question answered, persists, then redraws the whole table
     * so the new row and any totals appear.
     */
    public void attachRowToView(TableViewRows row) {
        if (question.tableViewRows == null) {
            question.tableViewRows = new ArrayList<>();
        }

        question.tableViewRows.add(row);
        question.isAnswered = true;

        saveWorkOrder();
        refreshTableView();
    }

    /**
     * Builds one content row. The index only decides the alternating background, and the row
     * object is stored as a tag so click handlers can find it again.
     */
    private void attachRowTable(final TableViewRows row, int index) {
        TableRow tableRow = (TableRow) inflater.inflate(R.layout.template_table_content_row, table, false);
        // The edit cell reuses the content layout but hides its normal text view and shows the
        // wo_edit view, whose tag carries the row for onClick.
        if (question.isEditable) {
            LinearLayout editColoumnLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, tableRow, false);
            TextView rowContentTextView = editColoumnLayout.findViewById(R.id.wo_edit);
            rowContentTextView.setText(mContext.getString(R.string.edit));
            rowContentTextView.setVisibility(VISIBLE);
            rowContentTextView.setTag(row);
            View checkboxColoumn = editColoumnLayout.findViewById(R.id.wo_coloumn_content);
            checkboxColoumn.setVisibility(View.GONE);
            tableRow.addView(editColoumnLayout);
            rowContentTextView.setOnClickListener(this);
        }

        for (TableViewColoumns coloumn : question.tableViewColumns) {

            // Cells with no matching answer still get an empty cell so later columns stay aligned.
            TableViewAnswers answer = utils.getAnswerForColumnInRow(row.tableViewAnswers
                    , coloumn.accountTemplateTableViewColumnId);

            LinearLayout coloumnLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, tableRow, false);
            if (answer != null) {

                TextView rowContentTextView = (TextView) coloumnLayout.findViewById(R.id.wo_coloumn_content);

                // Signatures show a green bold label instead of raw data whenever a remote answer
                // or a local file path exists, and the column and row tags let openLinkInView find
                // the answer on tap.
                if(coloumn.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()
                        && (!TextUtils.isEmpty(answer.answer) || !TextUtils.isEmpty(answer.signatureLocalUrl))) {
                    rowContentTextView.setText(R.string.signature_text);
                    coloumnLayout.setBackgroundColor(ContextCompat.getColor(getContext()
                            , R.color.Green));
                    rowContentTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
                    rowContentTextView.setTypeface(null, Typeface.BOLD);
                    rowContentTextView.setTag(R.id.columnTag, coloumn);
                    rowContentTextView.setTag(R.id.rowTag, row);
                    rowContentTextView.setOnClickListener(this);

                } else if(coloumn.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
                        && !TextUtils.isEmpty(answer.answer)
                        && !TextUtils.isEmpty(answer.temperatureAnswer)) {

                    // Geo cells need both parts; they are shown as temperatureAnswer followed by
                    // answer, the same order used for the map query when tapped.
                    rowContentTextView.setText(String.format(Locale.ENGLISH
                            ,"%s , %s", answer.temperatureAnswer, answer.answer));

                    rowContentTextView.setTag(R.id.columnTag, coloumn);
                    rowContentTextView.setTag(R.id.rowTag, row);
                    rowContentTextView.setOnClickListener(this);

                } else if(coloumn.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                    // Spinner answers store a possible-answer id; the cell shows that option's
                    // description and stays blank if the id is not in the column's list.
                    TableViewPossibleAnswers possibleAnswer = getPossibleAnswerForId(coloumn.tableViewPossibleAnswers
                            , answer.accountTemplateTableViewPossibleAnswerId);

                    if(possibleAnswer != null) {
                        rowContentTextView.setText(possibleAnswer.description);
                    }
                } else if(coloumn.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()) {
                    // List answers show the stored item name, not the answer text.
                    rowContentTextView.setText(answer.itemName);
                } else if (!TextUtils.isEmpty(answer.answer)) {
                    // Dates are reformatted using the column's flags for showing the year and the
                    // time.
                    if(coloumn.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                        String dateString = Utils.getDateStringForList(answer.answer, coloumn.isIncludeYear, coloumn.isIncludeTime);
                        rowContentTextView.setText(dateString);
                    } else {
                        rowContentTextView.setText(answer.answer);
                    }
                } else {

                    // With no answer text, the cell falls back to the description of the chosen
                    // possible answer of the column the answer points to; no match leaves the text
                    // null and the cell blank.
                    if(answer.accountTemplateTableViewColumnId > 0) {
                        rowContentTextView.setText(getColumnDescription(answer.accountTemplateTableViewColumnId
                                , answer.accountTemplateTableViewPossibleAnswerId));
                    }
                }
            }
            tableRow.addView(coloumnLayout);
        }

        // Finally add media
        LinearLayout mediaLinearLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, tableRow, false);
        // The media cell is a separate text view with its own id, so onClick routes it to
        // openTableMedia using the row tag.
        TextView rowContentTextView = (TextView) mediaLinearLayout.findViewById(R.id.wo_media_content);
        rowContentTextView.setVisibility(View.VISIBLE);
        rowContentTextView.setTag(row);

        // Turns the cell green and bold when any of the six before or after media lists is
        // non-empty.
        if(doesRowContainMedia(row)) {
            mediaLinearLayout.setBackgroundColor(ContextCompat.getColor(getContext()
                    , R.color.Green));
            rowContentTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            rowContentTextView.setTypeface(null, Typeface.BOLD);
        }

        rowContentTextView.setOnClickListener(this);
        View checkboxColoumn = mediaLinearLayout.findViewById(R.id.wo_coloumn_content);
        checkboxColoumn.setVisibility(View.GONE);
        tableRow.addView(mediaLinearLayout);

        View verticalView = inflater.inflate(R.layout.coloumn_separator, tableRow, false);
        tableRow.addView(verticalView);

        // Only editable tables react to taps and long presses on the row itself, for selection and
        // the edit or delete menu.
        if (question.isEditable) {
            tableRow.setOnClickListener(tableRowOnClickListener);
            tableRow.setOnLongClickListener(tableRowOnLongClickListener);
        }

        tableRow.setTag(row);

        // Odd indices get the alternate colour, so the second, fourth and later rows are shaded.
        if (index % 2 > 0) {
            tableRow.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alternate_row_color));
        }

        table.addView(tableRow);
        View horizontal = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(horizontal);
    }

    /**
     * Returns the first option whose id matches, or null when none does; the list must not be
     * null.
     */
    private TableViewPossibleAnswers getPossibleAnswerForId(List<TableViewPossibleAnswers> possibleAnswersList
            , int possibleAnswerId) {
        TableViewPossibleAnswers possibleAnswer = null;
        for (TableViewPossibleAnswers possibleAnswers : possibleAnswersList) {
            if(possibleAnswers.accountTemplateTableViewPossibleAnswerId == possibleAnswerId){
                possibleAnswer = possibleAnswers;
                break;
            }
        }

        return possibleAnswer;
    }

    /**
     * Requires attachments and all six lists to be non-null; true when any one of them holds an
     * item.
     */
    private boolean doesRowContainMedia(TableViewRows row) {
        WorkOrderMedia media = row.attachments;
        if(media.images.before.size() > 0 || media.images.after.size() > 0
                || media.audios.before.size() > 0
                || media.audios.after.size() > 0
                || media.videos.before.size() > 0
                || media.videos.after.size() > 0) {

            return true;

        } else {
            return false;
        }
    }

    /**
     * Finds the column by id, then the option by id; if several options share the id the last one
     * wins, and a missing column or option gives null.
     */
    private String getColumnDescription(int columnId, int selectedAnswerId) {
        String columnDescription = null;

        TableViewColoumns column = null;
        for (TableViewColoumns coloumn : question.tableViewColumns) {
            if(coloumn.accountTemplateTableViewColumnId == columnId) {
                column = coloumn;
                break;
            }
        }

        if(column != null) {
            for(TableViewPossibleAnswers possibleAnswers : column.tableViewPossibleAnswers){
                if(possibleAnswers.accountTemplateTableViewPossibleAnswerId == selectedAnswerId){
                    columnDescription = possibleAnswers.description;
                }
            }
        }

        return columnDescription;
    }

    private void setupScrollAction() {
        // Keep parent scroll containers from intercepting the table's scroll gestures
        verticalHolder.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the scroll view still handle the gesture itself after the
                // parent has been told not to intercept it.
                return false;
            }
        });
    }

    /**
     * Dispatch is by view id: the add button, a row's media cell, a signature or geo cell (which
     * use the content id), or a row's edit cell.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_table_row:
                addNewTableRow();
                break;
            case R.id.wo_media_content:
                openTableMedia(v);
                break;
            case R.id.wo_coloumn_content:
                openLinkInView(v);
                break;
            case R.id.wo_edit:
                // The edit cell carries its row as a plain tag, so it becomes the selection before
                // the edit screen opens.
                currentSelectedRow = (TableViewRows) v.getTag();
                editTableRow();
                break;
        }
    }

    /**
     * Only signature and geo columns set click listeners on content cells, so only those two types
     * are handled here.
     */
    private void openLinkInView(View v) {
        TableViewColoumns column = (TableViewColoumns) v.getTag(R.id.columnTag);
        TableViewRows row = (TableViewRows) v.getTag(R.id.rowTag);

        TableViewAnswers answer = getAnswerForColoumnInRow(row, column.accountTemplateTableViewColumnId);
        if(column.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            Intent intent = new Intent(getContext(), ImagePreviewActivity.class);
            ArrayList<String> signatureList = new ArrayList<>();
            // A local signature file is preferred; otherwise the stored answer is passed to the
            // preview screen.
            if(!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                signatureList.add(answer.signatureLocalUrl);
            } else {
                signatureList.add(answer.answer);
            }
            intent.putExtra("IMAGE_PREVIEW_LIST", signatureList);
            getContext().startActivity(intent);
        } else if(column.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
            // For example temperatureAnswer "12.5" and answer "45.1" give
            // geo:0,0?q=12.5,45.1(Selected Location), a search centred on those coordinates with a
            // label.
            Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s(Selected Location)"
                    , answer.temperatureAnswer, answer.answer));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricting the intent to the maps package sends it to that app instead of showing a
            // chooser.
            mapIntent.setPackage("com.google.android.apps.maps");
            mContext.startActivity(mapIntent);
        }
    }

    /**
     * Scans every answer of the row, so if two answers share the column id the last one is
     * returned; null when none matches.
     */
    private TableViewAnswers getAnswerForColoumnInRow(TableViewRows row
            , int columnId) {

        TableViewAnswers coloumnAnswer = null;
        for (TableViewAnswers answer : row.tableViewAnswers) {
            if (answer.accountTemplateTableViewColumnId == columnId) {
                coloumnAnswer = answer;
            }
        }

        return coloumnAnswer;
    }

    /**
     * The form screen finds this question through Session, so it is registered before the activity
     * starts.
     */
    private void addNewTableRow() {
        Session.setCurrentTemplateQuestion(this);
        Intent intent = new Intent(mContext, AddTableRowActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Same Session hand-off as a single add, with a flag telling the selection screen it serves
     * work orders.
     */
    private void addMultipleRows() {
        Session.setCurrentTemplateQuestion(this);
        Intent intent = new Intent(mContext, MultiSelectionItems.class);
        intent.putExtra("SERVICE_MODE", YottaConstants.WORKORDER_MODE);
        mContext.startActivity(intent);
    }

    /**
     * Highlights the tapped row and clears the previous highlight, so at most one row appears
     * selected, and records its data as the current row.
     */
    private OnClickListener tableRowOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (selectedTableRow != null) {
                // Setting resource 0 removes the background drawn by the previous selection.
                selectedTableRow.setBackgroundResource(0);
            }

            v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue_semi_transparent_pressed));

            selectedTableRow = v;
            currentSelectedRow = (TableViewRows) v.getTag();
        }
    };

    /**
     * Lets the screens started from here read the row being edited.
     */
    public TableViewRows getCurrentSelectedRow() {
        return currentSelectedRow;
    }

    /**
     * The view last highlighted by a tap, used only to undo its highlight on the next tap.
     */
    private View selectedTableRow;

    /**
     * Records the row before showing the menu, because both edit and delete act on
     * currentSelectedRow.
     */
    private OnLongClickListener tableRowOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            currentSelectedRow = (TableViewRows) v.getTag();
            showRowEditDialog(v);
            // Returning false leaves the event unconsumed, so the ordinary click listener may also
            // run and highlight the row.
            return false;
        }
    };

    /**
     * Routes the popup's two actions; both rely on currentSelectedRow set by the long click.
     */
    private PopupMenu.OnMenuItemClickListener tableRowMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete_table_row:
                    showRowDeleteAlertDialog();
                    break;
                case R.id.action_edit_table_row:
                    editTableRow();
                    break;
            }
            return false;
        }
    };

    private void showRowEditDialog(View v) {

        PopupMenu popup = new PopupMenu(mContext, v);
        popup.inflate(R.menu.wo_table_row_iten_edit_menu);

        // Static tables keep their rows, so the delete action is hidden while edit stays
        // available.
        if(question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()){
            MenuItem menuItem = popup.getMenu().findItem(R.id.action_delete_table_row);
            menuItem.setVisible(false);
        }
        popup.setOnMenuItemClickListener(tableRowMenuItemClickListener);
        popup.show();
    }

    /**
     * Opens the same form as adding, with IS_EDIT_MODE set; the row to edit is read from
     * currentSelectedRow through this view in Session.
     */
    private void editTableRow() {
        Session.setCurrentTemplateQuestion(this);
        Intent intent = new Intent(mContext, AddTableRowActivity.class);
        intent.putExtra("IS_EDIT_MODE", true);
        mContext.startActivity(intent);
    }

    /**
     * Deletion only happens on the positive button; cancel just closes the dialog.
     */
    private void showRowDeleteAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.delete_table_row);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRow();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Attachment files are deleted before the row is removed from the list, then the table is
     * redrawn and the work order saved.
     */
    private void deleteRow() {
        deleteAttachmentsForRow(currentSelectedRow.attachments);
        question.tableViewRows.remove(currentSelectedRow);
        refreshTableView();
        saveWorkOrder();
    }

    /**
     * Deletes the local file of every before and after image, audio and video of the row; all six
     * lists must be non-null.
     */
    private void deleteAttachmentsForRow(WorkOrderMedia attachments) {
        for (Media media : attachments.images.before) {
            Utils.deleteFile(media.localPath);
        }
        for (Media media : attachments.audios.before) {
            Utils.deleteFile(media.localPath);
        }
        for (Media media : attachments.videos.before) {
            Utils.deleteFile(media.localPath);
        }
        for (Media media : attachments.images.after) {
            Utils.deleteFile(media.localPath);
        }
        for (Media media : attachments.audios.after) {
            Utils.deleteFile(media.localPath);
        }
        for (Media media : attachments.videos.after) {
            Utils.deleteFile(media.localPath);
        }
    }

    /**
     * Redraws and saves after a row has been changed in place.
     */
    public void updateRow() {
        refreshTableView();
        saveWorkOrder();
    }

    /**
     * A full rebuild: every heading, content, total and separator view is discarded and recreated
     * from the question data.
     */
    public void refreshTableView() {
        table.removeAllViews();
        setupTableData();
    }

    /**
     * The media screen reads both the row and this question from Session, so both are set before
     * it starts in picture mode with the table flow.
     */
    private void openTableMedia(View v) {
        Session.setWoTableRow((TableViewRows) v.getTag());
        Session.setCurrentTemplateQuestion(this);
        startMediaActivity(YottaConstants.WORK_ORDER_MEDIA_MODE_PICTURE, WoMediaActivity.MEDIA_MODE_TABLE);
    }

    /**
     * Passes the base view's isEditable flag so the media screen can allow or block changes.
     */
    private void startMediaActivity(int mediaMode, int mediaFlow) {
        Intent intent = new Intent(getContext(), WoMediaActivity.class);
        intent.putExtra("WORK_ORDER_MEDIA_MODE", mediaMode);
        intent.putExtra("INSPECTION_MEDIA_FLOW", mediaFlow);
        intent.putExtra("IS_EDIT_MODE", isEditable);
        getContext().startActivity(intent);
    }
}
