/*
 * Feeds a list or spinner with sites, showing each siteName in the departments_item row layout.
 * Unlike the department and job adapters, row ids are plain positions, so a site can only be found
 * by its index. The list is held by reference, not copied.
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
import net.brilazo.yottaguard.timeclock.models.Site;

/**
 * Sites Adapter
 */

public class SitesAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    protected Context mContext;

    private List<Site> sites;

    public SitesAdapter(Context context, List<Site> data) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sites = data;
    }

    @Override
    public int getCount() {
        return sites.size();
    }

    @Override
    public Site getItem(int position) {
        return sites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so after the list is reordered an id refers to whichever site now
        // sits there.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.departments_item, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.title_text);
        tvTitle.setText(getItem(position).siteName);

        return convertView;
    }
}
