/*
 * Shows a temperature question as a list of key/value entries, each stored as a PossibleAnswer in
 * the question's accountPossibleAnswers. init inflates the layout and binds a
 * TemperatureListAdapter to the saved entries. It also wires the add button, the value field's
 * Enter/Done action and long-press editing. It does nothing when no question is given, which is
 * what the three framework constructors pass. Adding, editing and deleting each end with
 * saveInspection and clearSign, so every change is saved and the signature is cleared. isAnswered
 * follows whether entries exist.
 */
package net.brilazo.yottaguard.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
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
import net.brilazo.yottaguard.adapter.TemperatureListAdapter;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;

/**
 * Clicks on its own add button are handled here and passed on to the base class for the media
 * buttons set up in setupMediaActions; long presses on list rows open the edit dialog.
 */
public class TemperatureQuestionView extends BaseQuestionView implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    private LinearLayout temperatureView;
    private ListView temperatureList;
    private EditText key, value;
    private TemperatureListAdapter adapter;
    private ImageButton addTemperature;

    public TemperatureQuestionView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public TemperatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public TemperatureQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Base class construct to initiate this view
     *
     * @param context
     * @param question
     * @param isEditable
     */
    public TemperatureQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable is set before init because init reads it to hide the add row, and
        // addTemperature and the edit dialog read it later.
        this.isEditable = isEditable;
        init(context, question);
    }

    /**
     * Common method to make all initial settings
     *
     * @param context
     * @param question
     */
    public void init(Context context, Question question) {
        this.question = question;
        mContext = context;

        // Without a question nothing is inflated and every view field of this class stays null.
        if (question == null) return;
        temperatureView = (LinearLayout) inflate(context,
                R.layout.question_temperature, this);

        addTemperature = (ImageButton) temperatureView.findViewById(R.id.inspection_add_temperature);
        addTemperature.setOnClickListener(this);

        temperatureList = (ListView) temperatureView
                .findViewById(R.id.inspection_temperature_answer);
        // The adapter gets the question's saved entries, so temperatures recorded earlier are
        // listed as soon as the view opens.
        adapter = new TemperatureListAdapter(mContext,
                question.accountPossibleAnswers);
        temperatureList.setAdapter(adapter);
        temperatureList.setOnItemLongClickListener(this);


        // A question with saved entries counts as answered; an empty list leaves isAnswered as it
        // was.
        if (question.accountPossibleAnswers.size() > 0) {
            question.isAnswered = true;
        }

        // Called after the adapter is set, since it reads adapter.getCount().
        setupScrollAction();

        // Read-only views hide the whole add row, so neither the key/value fields nor the add
        // button can be reached.
        if (!isEditable) {
            temperatureView.findViewById(R.id.inspection_add_new_temperature).setVisibility(GONE);
        }

        key = (EditText) temperatureView
                .findViewById(R.id.temperature_key);
        value = (EditText) temperatureView
                .findViewById(R.id.temperature_value);
        // Enter from a key event or the IME Done action adds the entry; if the callback fires
        // again for the same key, both fields are already cleared and addTemperature returns
        // early. Returning false leaves the default editor handling in place.
        value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    addTemperature();
                }

                return false;
            }
        });

        // The media buttons are looked up inside temperatureView, so this must follow the inflate
        // above.
        setupMediaActions();
        setQuestionString(temperatureView);
    }

    /**
     * Only when the list has rows does it install a touch listener that stops the parent from
     * intercepting touches, so the inner ListView can scroll; returning false keeps normal list
     * handling. With an empty list nothing is set, which is why addTemperature calls this again.
     */
    private void setupScrollAction() {
        if (adapter.getCount() > 0) {
            temperatureList.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }

    /**
     * Sizes a ListView to show all rows at once: each row is measured with an unspecified height
     * and the heights are summed, plus one divider between each pair. For example, three rows of
     * 40 px with a 2 px divider give 120 + 2 × 2 = 124 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Only the first row gets explicit layout params; later getView calls receive the
            // previous view back as convertView.
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Math.max keeps the divider term at zero for an empty adapter, where count - 1 would be
        // -1.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Adds View actions for image, video, voice and text. This includes button set
     * handler.
     */
    private void setupMediaActions() {


        image = (ImageButton) temperatureView.findViewById(R.id.inspection_picture_action);
        voice = (ImageButton) temperatureView.findViewById(R.id.inspection_voice_action);
        video = (ImageButton) temperatureView.findViewById(R.id.inspection_video_action);
        comments = (ImageButton) temperatureView.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) temperatureView.findViewById(R.id.inspection_add_content);

        image.setOnClickListener(this);
        voice.setOnClickListener(this);
        video.setOnClickListener(this);
        comments.setOnClickListener(this);
        addContent.setOnClickListener(this);

        // A question already marked failed gets the failed background on the list during setup.
        if (question.isFailedQuestion) setFailedBg();

        refreshMediaActions();
    }

    /**
     * Set value of temperatures.
     */
    private void addTemperature() {

        // Both fields must be non-empty; otherwise nothing happens and the typed text stays in
        // place.
        if (TextUtils.isEmpty(key.getText().toString())) return;
        if (TextUtils.isEmpty(value.getText().toString())) return;

        // Read-only views never add an entry, even when this is reached through the editor action.
        if (!isEditable) return;

        PossibleAnswer answer = new PossibleAnswer();
        // The value is stored with the 0x00B0 character appended, and the key field goes to
        // temperatureAnswer; the remaining fields get value true, weightage 0 and an empty
        // description.
        answer.answer = value.getText().toString() + "" +
                (char) 0x00B0;
        answer.temperatureAnswer = key.getText().toString();
        answer.value = true;
        answer.description = "";
        answer.weightage = 0;
        adapter.addTemp(answer);

        key.setText("");
        value.setText("");

        // The question's list is replaced with the adapter's entries, so the saved inspection
        // includes the new one.
        question.accountPossibleAnswers = adapter.getAllTemps();
        question.isAnswered = true;

        // Focus returns to the key field, ready for the next entry.
        key.requestFocus();
        saveInspection();
        clearSign();
        // Run again so the scroll touch listener is installed once the list has its first row.
        setupScrollAction();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.inspection_add_temperature) {
            addTemperature();
        }

        super.onClick(v);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        final PossibleAnswer temperature = adapter.getItem(position);
        final int pos = position;
        showQuestionItemEditDialog(temperature, pos);
        return false;
    }

    /**
     * Shows a dialog to edit or delete the given temperature entry.
     *
     * @param temperature
     *            Temperature entry to edit.
     * @param pos
     *            Position of the entry in the list.
     */

    private void showQuestionItemEditDialog(final PossibleAnswer temperature, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.edit_temp_title);
        View dialogView = inflate(mContext, R.layout.temperature_item_edit_dialog, null);
        // These dialog fields are locals that shadow the view's key and value fields, so the
        // clearing done in the delete action only touches the dialog.
        final EditText key = (EditText) dialogView.findViewById(R.id.temperature_key);
        final EditText value = (EditText) dialogView.findViewById(R.id.temperature_value);

        // Read-only views still open the dialog, but with disabled fields and no Cancel or Update
        // button.
        key.setEnabled(isEditable);
        value.setEnabled(isEditable);

        key.setText(temperature.temperatureAnswer);
        // The stored answer is shown as it is, including its 0x00B0 suffix.
        value.setText(temperature.answer);

        builder.setView(dialogView);

        if (isEditable) {
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On empty input a toast is shown and the dialog is opened again for the same
                    // entry, because pressing a dialog button closes this one.
                    if (!TextUtils.isEmpty(key.getText())
                            && !TextUtils.isEmpty(value.getText())) {
                        temperature.temperatureAnswer = key.getText().toString();
                        // getTemperatureValue adds the 0x00B0 suffix only when it is missing, so
                        // an unchanged value does not get a second one.
                        temperature.answer = getTemperatureValue(value.getText().toString());
                        // The entry is changed in place, so a refresh is enough and no new list is
                        // built.
                        adapter.notifyDataSetChanged();
                        saveInspection();
                        clearSign();
                    } else {
                        shortToast(mContext.getString(R.string.enter_valid_temperature));
                        showQuestionItemEditDialog(temperature, pos);
                    }
                }
            });
        }
        // Delete is added in every mode but does nothing in read-only views, where pressing it
        // only closes the dialog.
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isEditable) return;
                // When the last entry is removed, the question is no longer marked answered.
                question.accountPossibleAnswers.remove(temperature);
                if (question.accountPossibleAnswers.size() == 0) {
                    question.isAnswered = false;
                }
                adapter.notifyDataSetChanged();
                saveInspection();
                clearSign();
                key.setText("");
                value.setText("");
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Appends the 0x00B0 character only when the string does not already contain it anywhere; for
     * example "21" gains it, while a value that already holds it is returned unchanged.
     */
    private String getTemperatureValue(String value) {
        if(!value.contains(((char) 0x00B0) + "")) {
            value = value + "" + ((char) 0x00B0);
        }
        return value;
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable(int) exists from API 21 on, so older versions fall back to
        // setBackgroundResource.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            temperatureList.setBackground(
                    mContext.getDrawable(R.drawable.failed_answer_bg));
        else
            temperatureList.setBackgroundResource(R.drawable.failed_answer_bg);
    }

    @Override
    protected void resetQuestionBg() {
        // Restores the normal list background, using the same API-level split as setFailedBg.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            temperatureList.setBackground(
                    mContext.getDrawable(R.drawable.edit_txt_bg));
        else
            temperatureList.setBackgroundResource(R.drawable.edit_txt_bg);
    }

}
