package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.model.Zone;

/**
 * Lists zones by description, either every stored zone or a given list.
 */
public class ZonesListAdapter extends YottaBaseAdapter {

    private List<Zone> list;

    public ZonesListAdapter(Context context) {
        super(context);
        list = new ArrayList<>(new ZoneController(context).getAllZones());
    }

    public ZonesListAdapter(Context context, List<Zone> zones) {
        super(context);
        list = zones;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Zone getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.zone_list_adapter_item, parent, false);
        }

        TextView zoneName = (TextView) convertView.findViewById(R.id.zone_name);
        zoneName.setText(getItem(position).description);

        return convertView;
    }

    /**
     * Position of the zone with this id, or -1 when none has it.
     */
    public int getPosition(String zoneId) {
        return getPositionById(zoneId);
    }

    /**
     * Position of a zone with the same id, or -1 for null or an unknown zone.
     */
    public int getPosition(Zone zone) {
        return zone == null ? -1 : getPositionById(zone.zoneId);
    }

    /**
     * Case-insensitive match on zoneId; returns the first match or -1.
     */
    public int getPositionById(String zoneId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).zoneId.equalsIgnoreCase(zoneId)) {
                return i;
            }
        }
        return -1;
    }
}
