/*
 * Builds an editable table with one row per selected list item, where each row holds one answer
 * per column of the table view's question. The constructor creates all rows up front and copies
 * the item's description into the answer of every LIST column. getView inflates a fresh row and
 * hands it to setupRowUI, which adds one child view per answer according to its column's question
 * type. Each row also carries a switch tagged with its position, so onCheckedChanged can write the
 * row's selected flag back into multiRows. No rows are added or removed after construction.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.model.TableViewAnswers;
import net.brilazo.yottaguard.inspection.model.TableViewColoumns;
import net.brilazo.yottaguard.inspection.model.TableViewRows;
import net.brilazo.yottaguard.inspection.views.InspectionTableView;
import net.brilazo.yottaguard.model.ListItem;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.utils.Utils;

public class MultiTableRowsAdapter extends YottaBaseAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * Index i holds the row built from items.get(i), which is why getCount can use the size of
     * items.
     */
    private List<TableViewRows> multiRows;
    private List<ListItem> items;
    private InspectionTableView tableview;
    private Question question;
    /**
     * Holds the question type id of a LIST column once one has been seen, and stays 0 when the
     * question has no LIST column.
     */
    private int mainQuestionId;


    public MultiTableRowsAdapter(Context context, InspectionTableView tableview, List<ListItem> selectedItems) {
        super(context);
        this.tableview = tableview;
        this.question = tableview.getQuestion();
        this.multiRows = new ArrayList<TableViewRows>();
        this.items = selectedItems;

        for (ListItem item : selectedItems) {
            TableViewRows row = new TableViewRows();

            for (TableViewColoumns column : question.tableViewColumns) {
                // Each answer is constructed from its column, so every row has one answer per
                // column, in column order.
                TableViewAnswers answer = new TableViewAnswers(column);

                if (column.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()) {
                    mainQuestionId = column.questionTypeId;
                    // Only LIST columns get a prefilled answer; answers for the other columns keep
                    // whatever the TableViewAnswers constructor sets.
                    answer.answer = item.description;

                }
                row.tableViewAnswers.add(answer);
            }
            multiRows.add(row);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TableViewRows getItem(int position) {
        return multiRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, because setupRowUI appends child views to the row container
        // and a recycled row would still hold the children added on an earlier call.
        convertView = inflater.inflate(R.layout.multi_row_table_adapter_item, parent, false);

        LinearLayout container = (LinearLayout) convertView.findViewById(R.id.row_container);
        TableViewRows rowItem = getItem(position);
        setupRowUI(rowItem, container, position);

        SwitchCompat row_checked_switch = (SwitchCompat) convertView.findViewById(R.id.checked_row_item);
        // The position stored as the tag lets this adapter, as the shared listener, find the row
        // in onCheckedChanged.
        row_checked_switch.setTag(Integer.valueOf(position));
        // The switch's checked state is set from row.isRowSelected before the listener is attached.
        row_checked_switch.setChecked(rowItem.isRowSelected);
        row_checked_switch.setOnCheckedChangeListener(this);
        return convertView;
    }

    private void setupRowUI(TableViewRows row, LinearLayout container, int position) {
        View view;
        for (TableViewAnswers answer : row.tableViewAnswers) {
            // Columns are looked up by id on the question, not by the answer's index in the row.
            TableViewColoumns column = getColumnForAnswer(answer.accountInspectionModelTableViewColumnId);

            if (column.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()) {
                // A LIST column is shown as a read-only header, with the column header as its
                // label and the item's description as its value, instead of as an input.
                if (mainQuestionId == column.questionTypeId) {
                    view = inflater.inflate(R.layout.multi_row_item_list_header, container, false);
                    ((TextView) view.findViewById(R.id.list_header_question)).setText(column.columnHeader);
                    ((TextView) view.findViewById(R.id.list_answer)).setText(answer.answer);

                    // The header is placed into a container looked up inside the row, while the
                    // input columns below are appended to the row container itself.
                    LinearLayout mainRowValueContainer = (LinearLayout) container.findViewById(R.id.main_row_value_container);
                    mainRowValueContainer.addView(view);
                }


            } else if (column.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                // In this branch the text comes from the column's possible answer at the row's
                // position, so the column needs at least as many possible answers as there are
                // rows.
                if (mainQuestionId == column.questionTypeId) {
                    view = inflater.inflate(R.layout.multi_row_item_spinner_header, container, false);
                    ((TextView) view.findViewById(R.id.spinner_header_question)).setText(column.columnHeader);

                    ((TextView) view.findViewById(R.id.spinner_answer)).setText(column.tableViewPossibleAnswers.get(position).description);
                    LinearLayout mainRowValueContainer = (LinearLayout) container.findViewById(R.id.main_row_value_container);
                    mainRowValueContainer.addView(view);
                } else {
                    // Otherwise the column becomes a spinner input, filled by initSpinnerView from
                    // the column's possible answers.
                    view = inflater.inflate(R.layout.wo_question_spinner, container, false);
                    container.addView(view);
                    initSpinnerView(view, answer, column);
                    view.setTag(column.accountInspectionModelTableViewColumnId);
                }
            } else if (column.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()) {
                view = inflater.inflate(R.layout.multi_row_question_text, container, false);
                container.addView(view);
                initTextView(view, answer, column);
                view.setTag(column.accountInspectionModelTableViewColumnId);
                EditText question_text = (EditText) view.findViewById(R.id.wo_text_answer);
                question_text.setTag(column.accountInspectionModelTableViewColumnId);

            } else if (column.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {

                view = inflater.inflate(R.layout.question_table_coloumn_date_view, container, false);

                container.addView(view);
                initTextView(view, answer, column);
                view.setTag(column.accountInspectionModelTableViewColumnId);
                EditText question_date = (EditText) view.findViewById(R.id.wo_date_answer);
                question_date.setTag(column.accountInspectionModelTableViewColumnId);
                // The date field is disabled so it cannot be typed into; the calendar icon next to
                // it carries the same column id as its tag.
                question_date.setEnabled(false);
                ImageView myCalendar = (ImageView) view.findViewById(R.id.update_date);
                myCalendar.setTag(column.accountInspectionModelTableViewColumnId);

            } else if (column.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
                // Time columns follow the same steps as text columns but use the time layout;
                // initTextView writes the stored answer without reformatting.
                view = inflater.inflate(R.layout.question_table_coloumn_time_view, container, false);
                container.addView(view);
                initTextView(view, answer, column);
                view.setTag(column.accountInspectionModelTableViewColumnId);
                EditText question_text = (EditText) view.findViewById(R.id.wo_text_answer);
                question_text.setTag(column.accountInspectionModelTableViewColumnId);

            }
        }
    }

    private TableViewColoumns getColumnForAnswer(int columnId) {
        for (TableViewColoumns column : question.tableViewColumns) {
            if (column.accountInspectionModelTableViewColumnId == columnId)
                return column;
        }
        return null;
    }

    /**
     * Shows the required icon and the header hint, then fills wo_text_answer. TEXT and TIME
     * answers go in as stored and DATE answers go through getDateFromAnswer. A layout with no
     * wo_text_answer view gets no value.
     */
    private void initTextView(View view, TableViewAnswers answer, TableViewColoumns column) {

        if (column.isRequired) {
            view.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);
        }
        TextInputLayout question_text_layout = (TextInputLayout) view.findViewById(R.id.wo_text_container);
        if (column.columnHeader != null) {
            // The hint stays as the layout defines it when the column has no header.
            question_text_layout.setHint(column.columnHeader);
        }
        TextInputEditText wo_text = (TextInputEditText) view.findViewById(R.id.wo_text_answer);
        if (wo_text != null) {
            if (column.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()) {
                wo_text.setText(answer.answer);
            } else if (column.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                wo_text.setText(getDateFromAnswer(answer.answer));
            } else if (column.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
                wo_text.setText(answer.answer);
            }
        }
    }

    private void initSpinnerView(View view, TableViewAnswers answer, TableViewColoumns column) {

        TextView question = (TextView) view.findViewById(R.id.wo_question);
        question.setText(column.columnHeader);

        Spinner spQuestionPossibleAnswers = (Spinner) view.findViewById(R.id.wo_dropdown_options);
        // The spinner opens on the saved possible answer, or on its first entry when none matches.
        setSpinnerPossibleAnswers(spQuestionPossibleAnswers, answer.accountInspectionModelTableViewPossibleAnswerId, column);

        if (column.isRequired) {
            view.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);
        }
    }

    private void setSpinnerPossibleAnswers(Spinner spPossibleAnswers,
                                           int possibleAnswerId, TableViewColoumns column) {

        // The possible answers become the spinner entries, and each entry shows the text
        // ArrayAdapter takes from that object.
        ArrayAdapter answerAdapter = new ArrayAdapter(mContext,
                android.R.layout.simple_list_item_1, column.tableViewPossibleAnswers);
        spPossibleAnswers.setAdapter(answerAdapter);
        // The loop does not stop at a match, so if several possible answers share the id, the last
        // one is selected.
        for (int i = 0; i < column.tableViewPossibleAnswers.size(); i++) {
            if (column.tableViewPossibleAnswers.get(i).accountInspectionModelTableViewPossibleAnswerId == possibleAnswerId)
                spPossibleAnswers.setSelection(i);
        }
    }

    private String getDateFromAnswer(String date) {
        // The conversion between the two patterns is done by Utils.getFormatedDate.
        return Utils.getFormatedDate(date, "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Finds a row's answer by column id with a linear search and returns null when the row has no
     * answer for that column.
     */
    private TableViewAnswers getTableAnswerFromRow(int columnId, TableViewRows row) {
        for (TableViewAnswers answer : row.tableViewAnswers) {
            if (answer.accountInspectionModelTableViewColumnId == columnId)
                return answer;
        }
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in getView is the row position, and unboxing it gives the index into
        // multiRows.
        int position = (Integer) buttonView.getTag();
        TableViewRows row = multiRows.get(position);
        // The row keeps the switch state in isRowSelected, which getView reads back the next time
        // the row is drawn.
        if (isChecked) {
            row.isRowSelected = true;
        } else {
            row.isRowSelected = false;
        }
    }
}
