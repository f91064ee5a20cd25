/*
 * Shows ListItem descriptions in a list and filters them by text, as a source of suggestions for a
 * view that asks the adapter for its filter. The constructor keeps the given list for display and
 * copies it into tempItems, which every filter pass searches, so earlier narrowing never hides
 * items from a later query. publishResults then swaps the shown items through ArrayAdapter's clear
 * and add.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.model.ListItem;

public class ItemsAdapter extends ArrayAdapter<ListItem> {

	private ArrayList<ListItem> list;
	LayoutInflater inflater;
	int columnTag;
    /**
     * Copy taken at construction; it does not see items added to the shown list afterwards, so
     * later filter passes search only the original items.
     */
    private ArrayList<ListItem> tempItems;

	public ItemsAdapter(Context context, int resource, int textViewResourceId,
			ArrayList<ListItem> objects) {
		super(context, resource, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = objects;

        tempItems = new ArrayList<>(list);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ListItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.zone_list_adapter_item, parent, false);
		}			
		
		TextView itemName = (TextView) convertView.findViewById(R.id.zone_name);
		itemName.setText(getItem(position).description);
		
		return convertView;
	}
	
	public void setColumnTag(int tag)
	{
		this.columnTag = tag;
	}

	/**
	 * Finds an item by equals through indexOf, giving -1 when no entry matches.
	 */
	@Override
	public int getPosition(ListItem item) {
		return list.indexOf(item);
	}

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    android.widget.Filter nameFilter = new android.widget.Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            ListItem listItem = (ListItem) resultValue;
            return listItem.description;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test: "pump" matches "Main Pump" because
            // both sides are lowercased first. A null constraint returns empty results with count
            // 0.
            if (constraint != null) {
                ArrayList<ListItem> suggestions = new ArrayList<>();
                for (ListItem item : tempItems) {
                    if (item.description.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<ListItem> filterList = (ArrayList<ListItem>) results.values;
            // Only non-empty results replace the shown items; when nothing matches, or for a null
            // constraint, the previous items stay on screen.
            if (results != null && results.count > 0) {
                clear();
                for (ListItem listItem : filterList) {
                    add(listItem);
                    notifyDataSetChanged();
                }
            }
        }
    };
}
