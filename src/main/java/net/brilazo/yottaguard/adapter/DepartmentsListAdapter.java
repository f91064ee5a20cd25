/*
 * Shows a list of WorkOrderDepartments by description. It gives each department's id as its item
 * id, and getPosition maps a department id back to a row, for example to preselect a department.
 */
package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.workorder.model.WorkOrderDepartments;

/**
 * Lists work order departments by description.
 */
public class DepartmentsListAdapter extends YottaBaseAdapter {

    private List<WorkOrderDepartments> list;

    public DepartmentsListAdapter(Context context, List<WorkOrderDepartments> departments) {
        super(context);
        // Keeps the caller's list itself, so later changes to it show after a data-set refresh.
        list = departments;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderDepartments getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the departmentId, not the row position, so click listeners receive the
        // department id.
        return getItem(position).departmentId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Reuses the zone row layout and its zone_name text view.
            convertView = inflater.inflate(R.layout.zone_list_adapter_item, parent, false);
        }

        TextView departmentName = (TextView) convertView.findViewById(R.id.zone_name);
        departmentName.setText(getItem(position).description);

        return convertView;
    }

    /**
     * Position of the department with this id, or -1 when none has it.
     */
    public int getPosition(int departmentId) {
        // Linear scan comparing int ids with ==; a duplicate id resolves to its first row.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).departmentId == departmentId) {
                return i;
            }
        }
        return -1;
    }
}
