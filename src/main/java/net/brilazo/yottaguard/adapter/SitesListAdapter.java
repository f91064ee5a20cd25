/*
 * Shows Site entries by description, either loaded for a zone through SiteController or taken from
 * the caller. getPositionById maps a site id back to its row, for example to restore a selection.
 */
package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.controller.SiteController;
import net.brilazo.yottaguard.model.Site;

/**
 * Lists sites by description, either the stored sites of one zone or a given list.
 */
public class SitesListAdapter extends YottaBaseAdapter {

    private List<Site> list;

    public SitesListAdapter(Context context, String zoneId) {
        super(context);
        // Sites are loaded once here and are not reloaded if the stored sites change later.
        list = new SiteController(context).getSitesByZone(zoneId);
    }

    public SitesListAdapter(Context context, List<Site> sites) {
        super(context);
        // Uses the caller's list as it is, not a copy.
        list = sites;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Site getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is only the position; use getItem(position).siteId for the site itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Shares the zone row layout and its zone_name text view.
            convertView = inflater.inflate(R.layout.zone_list_adapter_item, parent, false);
        }

        TextView siteName = (TextView) convertView.findViewById(R.id.zone_name);
        siteName.setText(getItem(position).description);

        return convertView;
    }

    /**
     * Case-insensitive match on siteId; returns the first match or -1.
     */
    public int getPositionById(String siteId) {
        for (int i = 0; i < list.size(); i++) {
            // A null siteId argument matches nothing, since equalsIgnoreCase returns false for
            // null, so the result is -1.
            if (list.get(i).siteId.equalsIgnoreCase(siteId)) {
                return i;
            }
        }
        return -1;
    }
}
