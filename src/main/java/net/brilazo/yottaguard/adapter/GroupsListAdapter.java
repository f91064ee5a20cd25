/*
 * Shows GroupEmailList entries as checkable rows. Taps change the selected flag on the group
 * objects from the caller's list, so the list is the only place selection is stored.
 * getSelectedGroups later collects the ids of the flagged groups.
 */
package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.brilazo.yottaguard.model.GroupEmailList;

/**
 * Lists email groups with a check mark each. A tap toggles the group's isGroupSelected flag, which
 * getSelectedGroups reads back.
 */
public class GroupsListAdapter extends YottaBaseAdapter {

    private List<GroupEmailList> groups;

    public GroupsListAdapter(Context context, List<GroupEmailList> groups) {
        super(context);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public GroupEmailList getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is groupId, not the row position.
        return getItem(position).groupId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }

        // Final so the click listener below can capture the group and the view of this row.
        final GroupEmailList group = getItem(position);
        final CheckedTextView groupName = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        groupName.setText(group.groupName);
        // The check mark comes from the model each time, so a recycled row shows its new group's
        // state.
        groupName.setChecked(group.isGroupSelected);
        // A new listener is set on every getView call, so a recycled view toggles the group it now
        // shows, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the caller's object directly, so any other holder of the list sees the
                // new flag.
                group.isGroupSelected = !group.isGroupSelected;
                groupName.setChecked(group.isGroupSelected);
            }
        });

        return convertView;
    }

    /**
     * Returns the ids, as strings, of the groups that are selected now.
     */
    public Collection<String> getSelectedGroups() {
        // Ids follow list order. The result is empty when nothing is selected.
        List<String> selected = new ArrayList<>();
        for (GroupEmailList group : groups) {
            if (group.isGroupSelected) {
                selected.add(String.valueOf(group.groupId));
            }
        }
        return selected;
    }
}
