/*
 * Lists every WorkOrderFilters constant in declaration order, one row per constant, showing the
 * text of the string resource that each constant names.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.templatewo.enums.WorkOrderFilters;

public class FiltersListAdapter extends YottaBaseAdapter {

    private Context context;
    /**
     * Filled once from values(), so a row's position equals the constant's ordinal and adding a
     * constant adds a row.
     */
    private WorkOrderFilters[] options;

    public FiltersListAdapter(Context context) {
        super(context);
        this.context = context;
        options = WorkOrderFilters.values();
    }


    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public WorkOrderFilters getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.filter_list_item, parent, false);
        }

        WorkOrderFilters filter = getItem(position);

        final TextView filter_name = convertView.findViewById(R.id.filter_name);
        // getStringId gives a resource id, which is resolved against the context's resources, so
        // the label follows the current locale.
        filter_name.setText(context.getResources().getText(filter.getStringId()));

        return convertView;
    }
}
