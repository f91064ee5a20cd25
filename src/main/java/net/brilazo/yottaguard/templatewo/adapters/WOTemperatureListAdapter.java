/*
 * Shows a list of PossibleAnswer pairs, each row with temperatureAnswer as key and answer as
 * value, and lets callers append entries and read the whole list back.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;

public class WOTemperatureListAdapter extends YottaBaseAdapter {
	
	private List<PossibleAnswer> list;	

	public WOTemperatureListAdapter(Context context, List<PossibleAnswer> list) {
		super(context);
		// A null list becomes an empty one, so getCount and addTemp work without a null check.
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
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.temperature_list_item, parent, false);
		}
		
		PossibleAnswer tempreture = getItem(position);
		TextView key = (TextView) convertView.findViewById(R.id.tempereture_item_key);
		key.setText(tempreture.temperatureAnswer);
		
		TextView value = (TextView) convertView.findViewById(R.id.tempereture_item_value);
		value.setText(tempreture.answer);
		
		return convertView;
	}

	/**
	 * Appends to the end and redraws; the list is the one passed in, so the caller's list grows
	 * too.
	 */
	public void addTemp(PossibleAnswer item) {
		list.add(item);
		notifyDataSetChanged();		
	}
         
	/**
	 * Returns the live list rather than a copy, so entries added by addTemp are included.
	 */
	public List<PossibleAnswer> getAllTemps()
	{
		return list;
	}
}
