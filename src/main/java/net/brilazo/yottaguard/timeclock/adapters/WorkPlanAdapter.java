/*
 * Adapts a list of work plans for a selection view and shows each plan's department in a recycled
 * departments_item row. Row ids and position lookups use different fields of WorkPlan, so an id
 * from getItemId is not the key that getPositionById expects.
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
import net.brilazo.yottaguard.timeclock.models.WorkPlan;

/**
 * Departments Adapter
 */

public class WorkPlanAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    protected Context mContext;

    private List<WorkPlan> workPlans;

    public WorkPlanAdapter(Context context, List<WorkPlan> data) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.workPlans = data;
    }

    @Override
    public int getCount() {
        return workPlans.size();
    }

    @Override
    public WorkPlan getItem(int position) {
        return workPlans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is jobTitleId, while getPositionById searches by departmentId.
        return getItem(position).jobTitleId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view; otherwise the existing row is
        // reused and relabelled.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.departments_item, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.title_text);
        tvTitle.setText(getItem(position).department);

        return convertView;
    }

    /**
     * Returns the first position whose departmentId equals id, or -1 when no plan matches or the
     * list is empty.
     */
    public int getPositionById(int id) {
        for (int i = 0; i < workPlans.size(); i++) {
            if (workPlans.get(i).departmentId == id) {
                return i;
            }
        }
        return -1;
    }
}
