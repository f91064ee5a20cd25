/*
 * Holds a growing list of PossibleAnswer temperature readings. Rows show each reading's two fields
 * side by side. addTemp appends to the same list that getAllTemps returns, so the caller reads
 * back everything that was added.
 */
package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;

/**
 * Lists an inspection question's temperature readings as key/value rows: temperatureAnswer as the
 * key and answer as the value.
 */
public class TemperatureListAdapter extends YottaBaseAdapter {

    private List<PossibleAnswer> list;

    public TemperatureListAdapter(Context context, List<PossibleAnswer> list) {
        super(context);
        // A null list becomes a new empty one, so addTemp still works. In that case getAllTemps
        // returns this new list, not anything the caller holds.
        this.list = (list == null ? new ArrayList<PossibleAnswer>() : list);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PossibleAnswer getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.temperature_list_item, parent, false);
        }

        PossibleAnswer temperature = getItem(position);
        TextView key = (TextView) convertView.findViewById(R.id.tempereture_item_key);
        // The key column shows temperatureAnswer and the value column shows answer.
        key.setText(temperature.temperatureAnswer);

        TextView value = (TextView) convertView.findViewById(R.id.tempereture_item_value);
        value.setText(temperature.answer);

        return convertView;
    }

    public void addTemp(PossibleAnswer item) {
        // Appends to the list given to the constructor, so a caller that passed a list sees it
        // grow.
        list.add(item);
        // Redraws at once so the new reading shows in the list.
        notifyDataSetChanged();
    }

    /**
     * The live list the adapter shows, not a copy.
     */
    public List<PossibleAnswer> getAllTemps() {
        return list;
    }
}
