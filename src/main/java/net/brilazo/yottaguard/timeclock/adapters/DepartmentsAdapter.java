/*
 * Feeds a list or spinner with departments. Each row inflates departments_item and shows the
 * department's name in title_text. The row id is the department's id, not its position. The list
 * passed in is held by reference, not copied, so later changes to it appear once the view is
 * refreshed.
 */
package net.brilazo.yottaguard.timeclock.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.timeclock.models.Department;

/**
 * Departments Adapter
 */

public class DepartmentsAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    protected Context mContext;

    private List<Department> departments;

    public DepartmentsAdapter(Context context, List<Department> data) {
        this.mContext = context;
        // A null context fails here, since the inflater is taken from it right away.
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.departments = data;
    }

    @Override
    public int getCount() {
        return departments.size();
    }

    @Override
    public Department getItem(int position) {
        return departments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Selection callbacks and getSelectedItemId give departmentId, not the index.
        return getItem(position).departmentId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.departments_item, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.title_text);
        tvTitle.setText(getItem(position).departmentName);

        return convertView;
    }
}
