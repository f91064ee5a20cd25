/*
 * Supplies the rows of a filter list, one per InspectionFilters constant in the enum's declaration
 * order, each showing that filter's label. Rows reuse convertView and the inflater inherited from
 * YottaBaseAdapter. Most labels come from string resources, while the re-inspection label comes
 * from the signed-in profile's literals.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.enums.InspectionFilters;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;

public class InspectionFiltersAdapter extends YottaBaseAdapter {
    private InspectionFilters []options;
    private Context context;

    public InspectionFiltersAdapter(Context ctx) {
        super(ctx);
        context = ctx;
        options = InspectionFilters.values();
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public InspectionFilters getItem(int i) {
        return options[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View V =  convertView;
        if (convertView == null) {
            V = inflater.inflate(R.layout.filter_list_item, parent, false);
        }
        InspectionFilters option = getItem(position);
        // The re-inspection row is matched by index and its text is read through
        // InspectionHomeActivity, so the adapter must be built with that activity as its context
        // or this cast fails.
        if(option.getIndex() == InspectionFilters.RE_INSPECTION.getIndex()) {
            TextView filterName = V.findViewById(R.id.filter_name);
            filterName.setText(((InspectionHomeActivity) context).getApp().getProfile().literals.lbl_re_inspection_title);
        } else {
            TextView filterName = V.findViewById(R.id.filter_name);
            filterName.setText(context.getResources().getText(option.getStringId()));
        }

        return V;
    }
}
