/*
 * Shows a list of inspection codes, each with its reference code, its description and a checkbox
 * bound to the code's value flag. Checking or unchecking a box writes the flag on the code object
 * itself. If a listener has been set, the code is then reported through onCodeAdded or
 * onCodeRemoved. The adapter keeps the caller's list reference, so flag changes are seen by the
 * caller and by getSelectedCodesCount.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.inspection.model.InspectionCodes;

public class QuestionCodesAdapter extends YottaBaseAdapter {

    private List<InspectionCodes> list;
    private CodeChangeListener codeChangeListener;
    /**
     * Defaults to false, so the two-argument constructor gives checkboxes that cannot be changed.
     */
    private boolean isCodesEditable;

    public void setCodeChangeListener(CodeChangeListener codeChangeListener) {
        this.codeChangeListener = codeChangeListener;
    }

    public QuestionCodesAdapter(Context context, List<InspectionCodes> list) {
        super(context);
        this.list = list;
    }

    public QuestionCodesAdapter(Context context, List<InspectionCodes> list, boolean isCodesEditable) {
        // Reuses the list-only constructor and then sets whether the checkboxes can be edited.
        this(context, list);
        this.isCodesEditable = isCodesEditable;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InspectionCodes getItem(int position) {
        return list.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.questions_code_item, parent, false);
        }

        InspectionCodes item = getItem(position);

        TextView questionCode = (TextView) convertView.findViewById(R.id.question_code);
        questionCode.setText(item.referenceCode);
        // ScrollingMovementMethod lets long codes and descriptions scroll inside their text views.
        questionCode.setMovementMethod(new ScrollingMovementMethod());

        TextView questionCodeDesc = (TextView) convertView.findViewById(R.id.code_description);
        questionCodeDesc.setText(item.description);
        questionCodeDesc.setMovementMethod(new ScrollingMovementMethod());

        CheckBox code_selected = (CheckBox) convertView.findViewById(R.id.code_selected);
        // The code object itself is the tag, so the listener always updates the item that this row
        // currently shows, even after the view is recycled for another position.
        code_selected.setTag(item);
        // This runs before the new listener is attached. The previous row's listener is cleared
        // first, so setting the state on a recycled view reports no change.
        code_selected.setOnCheckedChangeListener(null);
        code_selected.setChecked(item.value);
        // The box is disabled but never re-enabled here, which holds for recycled views because
        // the flag is the same for every row.
        if (!isCodesEditable) {
            code_selected.setEnabled(false);
        }
        code_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                InspectionCodes code = (InspectionCodes) buttonView.getTag();
                // The flag is written before the listener is called, so the callback already sees
                // the new value.
                code.value = isChecked;
                if (isChecked) {
                    if (codeChangeListener != null) {
                        codeChangeListener.onCodeAdded(code);
                    }
                } else {
                    if (codeChangeListener != null) {
                        codeChangeListener.onCodeRemoved(code);
                    }
                }
            }
        });

        return convertView;
    }

    public int getSelectedCodesCount() {
        int count = 0;
        // A null or empty list counts as zero.
        if (list != null && list.size() > 0) {
            for (InspectionCodes code : list) {
                if (code.value) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Receives each code the user toggles, after its value flag has been updated.
     */
    public interface CodeChangeListener {
        void onCodeAdded(InspectionCodes code);

        void onCodeRemoved(InspectionCodes code);
    }
}
