/*
 * Supplies a list view with measurement types loaded once from an ItemsController, showing each
 * one's description in a row and offering lookups from an item or an id back to its list position.
 */
package net.brilazo.yottaguard.pwo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.controller.ItemsController;
import net.brilazo.yottaguard.model.ListItem;
import net.brilazo.yottaguard.templatewo.model.MeasurementTypes;

public class MeasurementsAdapter extends YottaBaseAdapter {

    private ItemsController controller;
    int columnTag;

    private ArrayList<MeasurementTypes> list;
    LayoutInflater inflater;


    public MeasurementsAdapter(Context context) {
        super(context);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controller = new ItemsController(context);
        // Copying into a new ArrayList takes a snapshot at construction, so later changes to the
        // controller's collection do not reach this adapter.
        list = new ArrayList<>(controller.getMeasurements());
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MeasurementTypes getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when one is given and inflates the layout only otherwise.
        if (view == null) {
            view = inflater.inflate(R.layout.zone_list_adapter_item, parent, false);
        }

        TextView type = view.findViewById(R.id.zone_name);
        type.setText(getItem(position).description);

        return view;
    }


    public void setColumnTag(int columnTag) {
        this.columnTag = columnTag;
    }

    public int getPosition(ListItem item){
        return list.indexOf(item);
    }

    /**
     * Scans in order and returns the first index whose itemTypeId equals id ignoring case, so
     * "ABC" matches "abc"; returns -1 when none does.
     */
    public int getPositionById(String id){
        for (int j = 0; j < list.size(); j++) {
            if(list.get(j).itemTypeId.equalsIgnoreCase(id))
                return j;
        }

        return -1;
    }
}
