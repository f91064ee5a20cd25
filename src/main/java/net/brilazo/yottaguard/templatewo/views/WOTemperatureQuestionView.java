/*
 * Lets a user build a list of labelled temperature readings for one question. A label and a value
 * are typed into two fields and added as PossibleAnswer rows to a WOTemperatureListAdapter, and
 * the adapter's list is copied back into question.possibleAnswers before each save. A long press
 * on a row opens a dialog to edit that row's PossibleAnswer in place or remove it from
 * question.possibleAnswers, and each change is followed by saveWorkOrder. When the question is not
 * editable the add row is hidden and the dialog fields are disabled, so rows can only be viewed.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.adapters.WOTemperatureListAdapter;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;

public class WOTemperatureQuestionView extends WoBaseQuestionView implements
        View.OnClickListener, AdapterView.OnItemLongClickListener {

    private LinearLayout temperatureView;
    private EditText key, value;
    private ListView temperatureList;
    private ImageButton addTemperature;
    private WOTemperatureListAdapter adapter;

    public WOTemperatureQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WOTemperatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WOTemperatureQuestionView(Context context) {
        super(context);
        init();
    }

    public WOTemperatureQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init();
    }

    /**
     * Without a question nothing is inflated and every field stays null. The three framework
     * constructors always hit this case, since only the question constructor sets question and
     * mContext.
     */
    public void init() {
        if (question == null) return;
        temperatureView = (LinearLayout) inflate(mContext, R.layout.wo_question_temperature, this);
        addTemperature = (ImageButton) temperatureView.findViewById(R.id.wo_add_temperature);
        addTemperature.setOnClickListener(this);
        temperatureList = (ListView) temperatureView.findViewById(R.id.wo_temperature_answer);
        adapter = new WOTemperatureListAdapter(mContext, question.possibleAnswers);
        temperatureList.setAdapter(adapter);
        temperatureList.setOnItemLongClickListener(this);
        setupScrollAction();

        if (!question.isEditable) {
            temperatureView.findViewById(R.id.wo_add_new_temperature).setVisibility(GONE);
        }

        key = (EditText) temperatureView.findViewById(R.id.temperature_key);
        value = (EditText) temperatureView.findViewById(R.id.temperature_value);

        value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on an Enter key event, or on the IME
                // Done action even when event is null. Returning false leaves the keyboard's
                // default handling in place.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId ==
                        EditorInfo.IME_ACTION_DONE) {
                    addTemperature();
                }
                return false;
            }
        });
        setQuestionString(temperatureView);

    }

    /**
     * Installed only once the list has rows. The listener asks the enclosing parent not to
     * intercept touches, so the list can scroll inside a scrolling container. It returns false so
     * the ListView still handles the touch itself. addTemperature calls this again, so the first
     * added row turns it on.
     */
    private void setupScrollAction() {
        if (adapter.getCount() > 0) {
            temperatureList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }

    /**
     * Sizes a ListView to show every row without scrolling. Each row is measured with an
     * unspecified height, passing the previous row view back as the convert view, and the row
     * heights are summed with the dividers between rows. For example, three rows of 40 px with a 1
     * px divider give 120 + 2 = 122 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0;
             i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With an empty adapter this becomes 0. The summed rows are 0 and the divider count is
        // kept from going below zero.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Both fields must be non-empty or nothing happens. The value gets a degree sign, so typing 21
     * stores "21°", while the label goes in temperatureAnswer.
     */
    private void addTemperature() {
        if (TextUtils.isEmpty(key.getText().toString())) return;
        if (TextUtils.isEmpty(value.getText().toString())) return;

        PossibleAnswer temp = new PossibleAnswer();
        temp.answer = value.getText().toString() + "\u00B0";
        temp.temperatureAnswer = key.getText().toString();
        temp.value = true;
        temp.description = "";
        temp.weightage = 0;

        adapter.addTemp(temp);
        key.setText("");
        value.setText("");
        // The question's list is replaced with the adapter's, so the saved work order holds every
        // row, including the one just added.
        question.possibleAnswers = adapter.getAllTemps();
        question.isAnswered = true;
        // Focus goes back to the label field, ready for the next entry.
        key.requestFocus();
        saveWorkOrder();

        setupScrollAction();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.wo_add_temperature) {
            addTemperature();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes the adapter, so the dialog works on the same PossibleAnswer object the
        // row shows.
        PossibleAnswer temperature = adapter.getItem(position);
        showQuestionItemEditDialog(temperature, position);
        return false;
    }

    /**
     * Shows the row's label and value for editing. Cancel and Update exist only when the question
     * is editable. Delete is always shown, but in read-only mode it closes the dialog without
     * changing anything.
     */
    private void showQuestionItemEditDialog(final PossibleAnswer temperature, final int pos) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.edit_temp_title);
        View dialogView = inflate(mContext, R.layout.temperature_item_edit_dialog, null);
        // These locals hide the key and value fields, so the dialog never touches the add row's
        // inputs.
        final EditText key = (EditText) dialogView.findViewById(R.id.temperature_key);
        final EditText value = (EditText) dialogView.findViewById(R.id.temperature_value);
        key.setEnabled(question.isEditable);
        value.setEnabled(question.isEditable);
        key.setText(temperature.temperatureAnswer);
        value.setText(temperature.answer);
        alertDialogBuilder.setView(dialogView);
        if (question.isEditable) {
            alertDialogBuilder.setNeutralButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            alertDialogBuilder.setPositiveButton(R.string.update,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A blank field rejects the update and opens a fresh dialog for the
                            // same row, since pressing the button closes this one.
                            if (!TextUtils.isEmpty(key.getText()) && !TextUtils.isEmpty(value.getText())) {
                                temperature.temperatureAnswer = key.getText().toString();
                                // Run through getTemperatureValue so the edited value ends up with
                                // exactly one trailing degree sign from this step.
                                temperature.answer = getTemperatureValue(value.getText().toString());
                                adapter.notifyDataSetChanged();
                                saveWorkOrder();
                            } else {
                                showQuestionItemEditDialog(temperature, pos);
                            }

                        }
                    });
        }

        alertDialogBuilder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!question.isEditable) return;
                question.possibleAnswers.remove(temperature);
                adapter.notifyDataSetChanged();
                saveWorkOrder();
                key.setText("");
                value.setText("");
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Appends a degree sign only when none is present: "18" becomes "18°", while "18°" is returned
     * unchanged.
     */
    private String getTemperatureValue(String temperatureValue) {
        if (!temperatureValue.contains("°")) {
            temperatureValue += "°";
        }
        return temperatureValue;

    }

}
