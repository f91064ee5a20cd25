/*
 * Adapts a list of shifts for a selection view and labels each row with its shiftName, or with its
 * shift field when the name is empty. siteLevelShiftId serves as the row id, and getPositionById
 * maps such an id back to a row position.
 */
package net.brilazo.yottaguard.timeclock.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.timeclock.models.Shift;

/**
 * Shifts Adapter
 */

public class ShiftsAdapter extends BaseAdapter {


    protected LayoutInflater inflater;
    protected Context mContext;

    private List<Shift> shifts;

    public ShiftsAdapter(Context context, List<Shift> data) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shifts = data;
    }

    @Override
    public int getCount() {
        return shifts.size();
    }

    @Override
    public Shift getItem(int position) {
        return shifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because the row id is the shift's siteLevelShiftId, getPositionById can turn it back
        // into a position.
        return getItem(position).siteLevelShiftId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.departments_item, parent, false);
        }

        // TextUtils.isEmpty treats null and an empty name the same way, so either one falls back
        // to the shift field.
        if (TextUtils.isEmpty(getItem(position).shiftName)) {
            TextView tvTitle = (TextView) convertView.findViewById(R.id.title_text);
            tvTitle.setText(getItem(position).shift);
        } else {
            TextView tvTitle = (TextView) convertView.findViewById(R.id.title_text);
            tvTitle.setText(getItem(position).shiftName);
        }

        return convertView;
    }

    /**
     * Scans every shift without stopping early, so when ids repeat the last match wins. Returns -1
     * when nothing matches or the list is empty.
     */
    public int getPositionById(int id) {
        int pos = -1;
        for (int i = 0; i < shifts.size(); i++) {
            if (shifts.get(i).siteLevelShiftId == id) {
                pos = i;
            }
        }
        return pos;
    }
}
