/*
 * Shows a table-type inspection question as a grid: a heading row, one row per answered table row,
 * an optional totals row, and a media column at the end of each row. The whole grid is rebuilt
 * from question.tableViewRows and question.tableViewColumns whenever rows are added, edited or
 * deleted. Adding and editing happen in other activities, which reach this view through
 * Session.setCurrentQuestion and then call attachRowToView or updateRow. Deleting happens here.
 * Each change ends with a rebuild, clearSign and saveInspection. The data row last tapped,
 * long-pressed or chosen through its edit cell is kept in currentSelectedRow, and edit and delete
 * act on that row.
 */
package net.brilazo.yottaguard.inspection.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.activities.MultiSelectionItems;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.InspectionUtils;
import net.brilazo.yottaguard.inspection.activities.AddTableRowActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaguard.inspection.model.TableViewAnswers;
import net.brilazo.yottaguard.inspection.model.TableViewColoumns;
import net.brilazo.yottaguard.inspection.model.TableViewPossibleAnswers;
import net.brilazo.yottaguard.inspection.model.TableViewRows;
import net.brilazo.yottaguard.model.Attachments;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YottaConstants;

public class InspectionTableView extends BaseQuestionView {


    private LayoutInflater inflater;
    private TableLayout table;
    /**
     * The TableRow view that is currently highlighted, so the next tap can clear its background
     * before highlighting another row.
     */
    private View selectedTableRow;
    /**
     * The data row that edit and delete act on. It is set by a tap, by a long press or by an edit
     * cell, and getCurrentSelectedRow exposes it to callers.
     */
    private TableViewRows currentSelectedRow;
    /**
     * The scroll container that gets the failed-answer background, rather than the whole question
     * view.
     */
    private ScrollView verticalHolder;
    private LinearLayout mainHolder;

    private RowAttachedListener rowAttachedListener;

    /**
     * Highlights a tapped row and records its TableViewRows tag as the selection. The row's tag is
     * set in attachRowTable.
     */
    private View.OnClickListener tableRowOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedTableRow != null) {
                selectedTableRow.setBackgroundResource(0);
            }
            view.setBackgroundColor(mContext.getResources().getColor(R.color.blue_semi_transparent_pressed));
            selectedTableRow = view;
            currentSelectedRow = (TableViewRows) view.getTag();
        }
    };

    /**
     * Long press selects the row and opens the edit/delete popup. Returning false leaves the press
     * unconsumed, so on release Android also delivers the row's click, which highlights the row.
     */
    private View.OnLongClickListener tableRowOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            currentSelectedRow = (TableViewRows) view.getTag();
            showRowEditDialog(view);
            return false;
        }
    };

    private PopupMenu.OnMenuItemClickListener tableRowMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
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

    public InspectionTableView(Context context) {
        super(context);
        init();
    }

    public InspectionTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InspectionTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InspectionTableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * question and isEditable must be assigned before init, because init returns early on a null
     * question and reads isEditable. setupMediaActions must run after init, because it looks its
     * buttons up in mainHolder, which init inflates.
     */
    public InspectionTableView(Context context, Question question, boolean isEditable) {
        super(context);
        this.question = question;
        this.isEditable = isEditable;
        init();
        setupMediaActions();
    }

    /**
     * Wires the base view's picture, voice, video, comment and add-content buttons to this view's
     * onClick. Their ids match none of the cases there, so those clicks are handled only by
     * super.onClick.
     */
    private void setupMediaActions() {
        image = mainHolder.findViewById(R.id.inspection_picture_action);
        voice = mainHolder.findViewById(R.id.inspection_voice_action);
        video = mainHolder.findViewById(R.id.inspection_video_action);
        comments = mainHolder.findViewById(R.id.inspection_comments_action);
        addContent = mainHolder.findViewById(R.id.inspection_add_content);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        if (question.isFailedQuestion) {
            setFailedBg();
        }

        refreshMediaActions();
    }


    /**
     * Does nothing while question is null, so any constructor that does not set a question first
     * leaves the view empty. Otherwise it inflates the layout into this view and builds the table.
     */
    private void init() {
        if (question == null) return;
        inflater = LayoutInflater.from(mContext);
        mainHolder = (LinearLayout) inflate(mContext, R.layout.question_table, this);
        Button addRowButton = mainHolder.findViewById(R.id.add_table_row);
        verticalHolder = mainHolder.findViewById(R.id.table_vertical_scroll_view);
        table = mainHolder.findViewById(R.id.inspection_table_question_layout);
        setQuestionString(mainHolder);

        // Rows can be added only when the view is editable and the question is not STATIC. A long
        // press on the add button opens multi-selection instead, and returning true there keeps
        // the plain click from firing as well.
        if (isEditable && question.questionTypeId != QuestionTypes.STATIC.getQuestionTypeId()) {
            addRowButton.setOnClickListener(this);
            addRowButton.setOnLongClickListener(button -> { addMultipleRows(); return true; });
        } else {
            addRowButton.setVisibility(View.GONE);
        }
        setupTableData();
    }

    /**
     * The order matters because every step appends to the same TableLayout: headings first, then
     * the data rows, then totals at the bottom.
     */
    private void setupTableData() {
        // The totals row is only shown when at least one column requires a total
        boolean isRowContainstotal = setHeadings();
        setMainData();
        if (isRowContainstotal) {
            showTotalRow();
        }
    }

    /**
     * Builds a totals row aligned with the heading row. It adds an empty leading cell when
     * editable, to sit under the edit column, and an empty trailing media cell and separator.
     * Columns without isTotalRequired get a blank cell. Nothing is added when there are no rows.
     */
    private void showTotalRow() {
        if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
            View firstDividerView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
            table.addView(firstDividerView);
            TableRow tableRow = (TableRow) inflater.inflate(R.layout.template_table_row, table, false);
            if (isEditable)
                tableRow.addView((LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRow, false));
            for (TableViewColoumns tableViewColoumns : question.tableViewColumns) {
                LinearLayout tableRowHeader = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRow, false);
                TextView tableHeaderView = tableRowHeader.findViewById(R.id.coloumn_heading);
                if (tableViewColoumns.isTotalRequired) {
                    double totalValue = getTotalForColumn(tableViewColoumns.accountInspectionModelTableViewColumnId);
                    // Locale.ENGLISH keeps '.' as the decimal separator on any device, so totals
                    // of 3 and 4.5 show as "7.50".
                    tableHeaderView.setText(String.format(Locale.ENGLISH, "%.2f", totalValue));
                }
                tableRow.addView(tableRowHeader);
            }
            LinearLayout mediaHeader = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, tableRow, false);
            tableRow.addView(mediaHeader);
            View addRowSeparator = inflater.inflate(R.layout.coloumn_separator, tableRow, false);
            tableRow.addView(addRowSeparator);
            table.addView(tableRow);
            View lastDividerView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
            table.addView(lastDividerView);
        }
    }

    /**
     * Sums a column's answers across all rows. Missing, empty and non-numeric answers are skipped,
     * so the answers "2", "abc" and "" give 2.0. Zero rows give 0.0.
     */
    private double getTotalForColumn(int columnId) {
        double total = 0d;
        if (question.tableViewRows != null) {
            for (TableViewRows rowItem : question.tableViewRows) {
                TableViewAnswers tableViewAnswer = getAnswerForColoumnInRow(rowItem, columnId);
                if (tableViewAnswer != null && !TextUtils.isEmpty(tableViewAnswer.answer)) {
                    try {
                        double answer = Double.parseDouble(tableViewAnswer.answer);
                        total = total + answer;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return total;
    }


    /**
     * Appends the heading row between two dividers. It returns true if any column needs a total,
     * and that tells setupTableData whether to add the totals row.
     */
    private boolean setHeadings() {
        boolean isTotalNeeded = false;
        View firstDividerView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(firstDividerView);
        TableRow headingrow = (TableRow) inflater.inflate(R.layout.template_table_row, table, false);
        // The empty edit-column heading is added only when data rows exist. That matches
        // attachRowTable, which adds an edit cell to every row when editable.
        if (isEditable && question.tableViewRows != null && question.tableViewRows.size() > 0)
            headingrow.addView((LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, headingrow, false));
        for (TableViewColoumns item : question.tableViewColumns) {
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, headingrow, false);
            TextView headingView = linearLayout.findViewById(R.id.coloumn_heading);
            headingView.setText(item.columnHeader);
            headingrow.addView(linearLayout);
            if (item.isTotalRequired && !isTotalNeeded) {
                isTotalNeeded = true;
            }
        }
        LinearLayout mediaHeading = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, headingrow, false);
        TextView mediaHeadingView = mediaHeading.findViewById(R.id.coloumn_heading);
        mediaHeadingView.setText(R.string.media);
        headingrow.addView(mediaHeading);
        View addRowSeparator = inflater.inflate(R.layout.coloumn_separator, headingrow, false);
        headingrow.addView(addRowSeparator);
        table.addView(headingrow);
        View lastDividerView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(lastDividerView);
        return isTotalNeeded;
    }

    /**
     * Having at least one row is enough to count the question as answered. The row index goes
     * through so that attachRowTable can stripe alternate rows.
     */
    private void setMainData() {

        if (question.tableViewRows != null && question.tableViewRows.size() > 0) {

            if (!question.isAnswered) {
                question.isAnswered = true;
            }

            for (int i = 0; i < question.tableViewRows.size(); i++) {
                TableViewRows rowItem = question.tableViewRows.get(i);
                attachRowTable(rowItem, i);
            }
        }

    }

    /**
     * Public entry used after a new row is created elsewhere. It creates the row list on first
     * use, marks the question answered, rebuilds the table and then calls clearSign and
     * saveInspection, the same sequence that deleteRow and updateRow use.
     */
    public void attachRowToView(TableViewRows tableViewRow) {

        if (question.tableViewRows == null) {
            question.tableViewRows = new ArrayList<>();
        }
        question.tableViewRows.add(tableViewRow);
        question.isAnswered = true;
        refreshTableView();
        clearSign();
        saveInspection();
    }

    /**
     * Inflates one data row. It adds an optional edit cell, one cell per column in heading order,
     * a media cell and a separator. The row view is tagged with its TableViewRows so the click and
     * long-click listeners can recover it.
     */
    private void attachRowTable(TableViewRows item, int rowIndex) {
        TableRow headingrow = (TableRow) inflater.inflate(R.layout.template_table_content_row, table, false);
        if (isEditable) {
            LinearLayout editItem = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, headingrow, false);
            TextView editTextView = editItem.findViewById(R.id.wo_edit);
            editTextView.setText(mContext.getString(R.string.edit));
            editTextView.setVisibility(View.VISIBLE);
            editTextView.setTag(item);
            editItem.findViewById(R.id.wo_coloumn_content).setVisibility(View.GONE);
            headingrow.addView(editItem);
            editTextView.setOnClickListener(this);
        }
        for (TableViewColoumns coloumn : question.tableViewColumns) {
            TableViewAnswers answer = getAnswerForColoumnInRow(item, coloumn.accountInspectionModelTableViewColumnId);
            LinearLayout contentItem = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, headingrow, false);
            String answerText = null;
            // A column with no answer in this row gets an empty cell, so later cells stay under
            // their headings.
            if (answer != null) {
                // A signature cell is filled and made clickable when either a server answer or a
                // local signature file exists. The tags let openLinkInView find the column and row
                // again.
                if (coloumn.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId() && (!TextUtils.isEmpty(answer.answer) || !TextUtils.isEmpty(answer.signatureLocalUrl))) {
                    TextView textView = contentItem.findViewById(R.id.wo_coloumn_content);
                    answerText = getContext().getString(R.string.signature_text);
                    textView.setText(answerText);
                    contentItem.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Green));
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTag(R.id.columnTag, coloumn);
                    textView.setTag(R.id.rowTag, item);
                    textView.setOnClickListener(InspectionTableView.this);
                } else if (coloumn.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId() && !TextUtils.isEmpty(answer.answer) && !TextUtils.isEmpty(answer.temperatureAnswer)) {
                    TextView textView = contentItem.findViewById(R.id.wo_coloumn_content);
                    // For location columns temperatureAnswer holds the latitude and answer the longitude
                    String latLong = String.format(Locale.ENGLISH, "%s , %s", answer.temperatureAnswer, answer.answer);
                    textView.setText(latLong);
                    textView.setTag(R.id.columnTag, coloumn);
                    textView.setTag(R.id.rowTag, item);
                    textView.setOnClickListener(InspectionTableView.this);
                } else if (coloumn.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                    TableViewPossibleAnswers possibleAnswers = getPossibleAnswerForId(coloumn.tableViewPossibleAnswers, answer.accountInspectionModelTableViewPossibleAnswerId);
                    if (possibleAnswers != null) {
                        TextView textView = contentItem.findViewById(R.id.wo_coloumn_content);
                        textView.setText(possibleAnswers.description);
                    }
                } else if (coloumn.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()) {
                    TextView textView = contentItem.findViewById(R.id.wo_coloumn_content);
                    textView.setText(answer.itemName);
                } else {
                    if (!TextUtils.isEmpty(answer.answer)) {
                        if (coloumn.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                            TextView textView = contentItem.findViewById(R.id.wo_coloumn_content);
                            textView.setText(Utils.getDateStringForList(answer.answer, coloumn.isIncludeYear, coloumn.isIncludeTime));
                        } else {
                            TextView textView = contentItem.findViewById(R.id.wo_coloumn_content);
                            textView.setText(answer.answer);
                        }
                    } else {
                        // With no answer text, the cell falls back to the description of the
                        // answer's possible-answer id in its column. That lookup returns null when
                        // nothing matches, which leaves the cell blank.
                        if (answer.accountInspectionModelTableViewColumnId > 0) {
                            TextView textView = contentItem.findViewById(R.id.wo_coloumn_content);
                            textView.setText(getColumnDescription(answer.accountInspectionModelTableViewColumnId, answer.accountInspectionModelTableViewPossibleAnswerId));
                        }
                    }
                }
            }
            headingrow.addView(contentItem);
        }
        LinearLayout contentItem = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, headingrow, false);
        TextView mediaTextView = contentItem.findViewById(R.id.wo_media_content);
        mediaTextView.setVisibility(View.VISIBLE);
        mediaTextView.setTag(item);
        // Any image, audio or video marks the media cell green. The attachments object and its
        // three lists are read without null checks, so they must be non-null for every row.
        if (item.attachments.images.size() > 0 || item.attachments.audios.size() > 0 || item.attachments.videos.size() > 0) {
            contentItem.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Green));
            mediaTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mediaTextView.setTypeface(null, Typeface.BOLD);
        }
        mediaTextView.setOnClickListener(this);
        contentItem.findViewById(R.id.wo_coloumn_content).setVisibility(View.GONE);
        headingrow.addView(contentItem);
        View addRowSeparator = inflater.inflate(R.layout.coloumn_separator, headingrow, false);
        headingrow.addView(addRowSeparator);
        // Rows can only be selected, edited or deleted when the view is editable.
        if (isEditable) {
            headingrow.setOnClickListener(tableRowOnClickListener);
            headingrow.setOnLongClickListener(tableRowOnLongClickListener);
        }
        headingrow.setTag(item);

        // Odd indexes (1, 3, 5...) get the alternate colour, which gives striping starting from
        // the second row.
        if (rowIndex % 2 > 0) {
            headingrow.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alternate_row_color));
        }
        table.addView(headingrow);
        View lastDividerView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(lastDividerView);
    }


    /**
     * Returns the first possible answer with the given id, or null when none matches.
     */
    private TableViewPossibleAnswers getPossibleAnswerForId(List<TableViewPossibleAnswers> possibleAnswers, int possibleAnswerId) {
        for (TableViewPossibleAnswers item : possibleAnswers) {
            if (item.accountInspectionModelTableViewPossibleAnswerId == possibleAnswerId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reached only from signature and location cells, the only content cells given a click
     * listener. A signature opens the preview with the local file if present, else the stored
     * answer. A location opens Google Maps at latitude temperatureAnswer and longitude answer.
     */
    private void openLinkInView(View view) {
        TableViewColoumns column = (TableViewColoumns) view.getTag(R.id.columnTag);
        TableViewRows row = (TableViewRows) view.getTag(R.id.rowTag);
        TableViewAnswers answer = getAnswerForColoumnInRow(row, column.accountInspectionModelTableViewColumnId);
        if (column.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            Intent imagePreviewIntent = new Intent(getContext(), ImagePreviewActivity.class);
            ArrayList<String> previewList = new ArrayList<>();
            if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                previewList.add(answer.signatureLocalUrl);
            } else {
                previewList.add(answer.answer);
            }
            imagePreviewIntent.putExtra("IMAGE_PREVIEW_LIST", previewList);
            getContext().startActivity(imagePreviewIntent);
        } else if (column.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
            String stringUrl = String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s(Selected Location)", answer.temperatureAnswer, answer.answer);
            Uri location = Uri.parse(stringUrl);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
            mapIntent.setPackage("com.google.android.apps.maps");
            mContext.startActivity(mapIntent);
        }
    }

    /**
     * There is no break, so if a row holds several answers for one column, the last one wins. It
     * returns null when the column has no answer in the row.
     */
    private TableViewAnswers getAnswerForColoumnInRow(TableViewRows row, int accountInspectionModelTableViewColumnId) {
        TableViewAnswers answerValue = null;
        for (TableViewAnswers item : row.tableViewAnswers) {
            if (item.accountInspectionModelTableViewColumnId == accountInspectionModelTableViewColumnId) {
                answerValue = item;
            }
        }
        return answerValue;
    }


    /**
     * Finds the first column with the id, then the description of its matching possible answer,
     * taking the last match if there are duplicates. It returns null if either lookup fails.
     */
    private String getColumnDescription(int columnId, int possibleAnswerId) {
        TableViewColoumns selectedColumn = null;
        for (TableViewColoumns column : question.tableViewColumns) {
            if (column.accountInspectionModelTableViewColumnId == columnId) {
                selectedColumn = column;
                break;
            }
        }
        String possibleAnswerValue = null;
        if (selectedColumn != null) {
            for (TableViewPossibleAnswers item : selectedColumn.tableViewPossibleAnswers) {
                if (item.accountInspectionModelTableViewPossibleAnswerId == possibleAnswerId) {
                    possibleAnswerValue = item.description;
                }
            }
        }
        return possibleAnswerValue;
    }


    /**
     * Dispatches on the view id for table cells and the add button. Every click, including these,
     * is then passed to super.onClick, which handles the media action buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wo_media_content:
                openTableMedia(v);
                break;
            case R.id.wo_coloumn_content:
                openLinkInView(v);
                break;
            case R.id.wo_edit:
                // The edit cell carries its row as a tag, so the selection is set here before
                // editTableRow, which relies on currentSelectedRow.
                currentSelectedRow = (TableViewRows) v.getTag();
                editTableRow();
                break;
            case R.id.add_table_row:
                addNewTableRow();
                break;
        }
        super.onClick(v);
    }

    /**
     * The media activity in table mode reads the row and this question from Session, so both must
     * be stored before it starts.
     */
    private void openTableMedia(View view) {
        TableViewRows item = (TableViewRows) view.getTag();
        Session.setInspectionTableRow(item);
        Session.setCurrentQuestion(this);
        startMediaActivity(YottaConstants.INSPECTION_MEDIA_MODE_PICTURE, InspectionMediaActivity.INSPECTION_MEDIA_MODE_TABLE);
    }

    private void addNewTableRow() {
        Session.setCurrentQuestion(this);
        Intent addRowIntent = new Intent(mContext, AddTableRowActivity.class);
        mContext.startActivity(addRowIntent);
    }

    private void addMultipleRows() {
        Session.setCurrentQuestion(this);
        Intent addRowIntent = new Intent(mContext, MultiSelectionItems.class);
        addRowIntent.putExtra("SERVICE_MODE", YottaConstants.INSPECTION_MODE);
        mContext.startActivity(addRowIntent);
    }

    public TableViewRows getCurrentSelectedRow() {
        return currentSelectedRow;
    }

    /**
     * STATIC questions let a row be edited but not deleted, in the same way that they hide the
     * add-row button.
     */
    private void showRowEditDialog(View view) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(R.menu.wo_table_row_iten_edit_menu);
        if (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            popup.getMenu().findItem(R.id.action_delete_table_row).setVisible(false);
        }
        popup.setOnMenuItemClickListener(tableRowMenuItemClickListener);
        popup.show();
    }

    /**
     * Edit mode only flags the activity. The row to edit comes from currentSelectedRow via
     * getCurrentSelectedRow on the view stored in Session.
     */
    private void editTableRow() {
        Session.setCurrentQuestion(this);
        Intent intent = new Intent(mContext, AddTableRowActivity.class);
        intent.putExtra("IS_EDIT_MODE", true);
        mContext.startActivity(intent);
    }

    private void showRowDeleteAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.delete_table_row);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteRow();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Local files are deleted before the row leaves the list, while its attachments and answers
     * can still be read. The rebuild then drops the row from the screen.
     */
    private void deleteRow() {
        deleteMediaForCurrentRow(currentSelectedRow);
        question.tableViewRows.remove(currentSelectedRow);
        refreshTableView();
        clearSign();
        saveInspection();
    }

    /**
     * Deletes the row's attached media files and the local signature file of the signature column
     * that InspectionUtils finds. A row without a signature answer skips the second step.
     */
    private void deleteMediaForCurrentRow(TableViewRows currentSelectedRow) {
        Attachments allAttachments = currentSelectedRow.attachments;
        deleteMedia(allAttachments);
        InspectionUtils utils = new InspectionUtils();
        TableViewColoumns signatureColumn = utils.getColumnForQuestiontype(question.tableViewColumns, QuestionTypes.SIGNATURE.getQuestionTypeId());
        if (signatureColumn != null) {
            TableViewAnswers signatureAnswer = utils.getAnswerForColumnInRow(currentSelectedRow.tableViewAnswers, signatureColumn.accountInspectionModelTableViewColumnId);
            if (signatureAnswer != null) {
                Utils.deleteFile(signatureAnswer.signatureLocalUrl);
            }
        }
    }

    private void deleteMedia(Attachments allAttachments) {
        for (Media media : allAttachments.images) {
            Utils.deleteFile(media.localPath);
        }
        for (Media media : allAttachments.audios) {
            Utils.deleteFile(media.localPath);
        }
        for (Media media : allAttachments.videos) {
            Utils.deleteFile(media.localPath);
        }
    }

    /**
     * Called after a row has been changed in place. Rebuilding re-inflates every row, so the old
     * highlight is lost, while currentSelectedRow still refers to the edited data row.
     */
    public void updateRow() {
        refreshTableView();
        clearSign();
        saveInspection();
    }

    public void refreshTableView() {
        table.removeAllViews();
        setupTableData();
    }

    /**
     * Context.getDrawable(int) exists only from Lollipop on, so older versions set the resource id
     * directly.
     */
    @SuppressWarnings("deprecation")
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            verticalHolder.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            verticalHolder.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            verticalHolder.setBackground(null);
        } else {
            verticalHolder.setBackgroundResource(0);
        }
    }

    private boolean rowContainsListType() {
        for (TableViewColoumns rowItem : question.tableViewColumns) {
            if (rowItem.questionTypeId == QuestionTypes.LIST.getQuestionTypeId())
                return true;
        }
        return false;
    }

    public interface RowAttachedListener{
        public void onRowAttached();
    }
}
