/*
 * Builds the list of services once, in the constructor, from the profile held by the application.
 * It checks every YottaServicesAvailable constant against that profile's rights and keeps the
 * allowed ones. Rows show each service's string resource, and the item id is the service's index.
 */
package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.utils.Utils;

/**
 * Lists the services the signed-in user's rights allow, in the order the enum declares them.
 */
public class ServicesListAdapter extends YottaBaseAdapter {

    private List<YottaServicesAvailable> services;

    public ServicesListAdapter(Context context) {
        super(context);
        // The profile is read once here; rights that change later are not shown until a new
        // adapter is made.
        UserProfile profile = ((YottaApplication) context.getApplicationContext()).getProfile();
        services = new ArrayList<>();
        // values() keeps declaration order, so the rows follow the enum.
        for (YottaServicesAvailable service : YottaServicesAvailable.values()) {
            if (isServiceEnabled(profile, service)) {
                services.add(service);
            }
        }
    }

    /**
     * Each service is offered when any of its rights is set in the profile.
     */
    private boolean isServiceEnabled(UserProfile profile, YottaServicesAvailable service) {
        switch (service) {
            case YOTTA_INSPECTION:
                return Utils.inspectionsEnabled(profile.inspectionRights);
            case YOTTA_WORKORDER:
                return Utils.workOrderRightsEnabled(profile.workOrderRights);
            case YOTTA_TEMPLATEWORKORDER:
                return Utils.templateWORightsEnabled(profile.templateWORights);
            case YOTTA_PROJECTS:
                return Utils.projectWORightsEnabled(profile.pwoRights);
            case YOTTA_PROJECTINSPECTIONS:
                return Utils.projectInspectionsEnabled(profile.pInsRights);
            // Any constant with no case above is never listed.
            default:
                return false;
        }
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public YottaServicesAvailable getItem(int position) {
        return services.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the service's index, not its row position, so it stays the same whatever
        // services are filtered out.
        return getItem(position).getIndex();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        // getStringId is passed as a string resource id, which setText resolves.
        name.setText(getItem(position).getStringId());

        return convertView;
    }
}
