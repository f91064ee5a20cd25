/*
 * Shows ItemCategory groups with their ListItems as checkable children. Tick state lives only in
 * checkedPositions, keyed by positions, not by items. setClicked changes it according to the
 * choice mode, and getChildView reads it through isChecked. Both setChoiceMode and setClicked call
 * notifyDataSetChanged so the list redraws.
 */
package net.brilazo.yottaguard.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.model.ItemCategory;
import net.brilazo.yottaguard.model.ListItem;

/**
 * Item categories as groups and their items as checkable children. The ticked children are kept
 * in checkedPositions: group position -> (child position -> checked).
 */
public class ItemsCategoriesExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private ArrayList<ItemCategory> categories;
    /**
     * Starts at CHOICE_MODE_NONE, so setClicked does nothing until setChoiceMode picks another
     * mode.
     */
    private int choiceMode = AbsListView.CHOICE_MODE_NONE;

    /**
     * Public so callers can read the ticks. Entries are stored by position, so they stay valid
     * only while categories and their items keep their order.
     */
    public SparseArray<SparseBooleanArray> checkedPositions = new SparseArray<>();

    public ItemsCategoriesExpandableAdapter(Context context, ArrayList<ItemCategory> categories) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
    }

    /**
     * CHOICE_MODE_SINGLE keeps one ticked child in all groups, CHOICE_MODE_MULTIPLE any number,
     * and CHOICE_MODE_NONE none.
     */
    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        // Changing mode drops every tick, including those made in the earlier mode.
        checkedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Ticks or unticks the child, as the choice mode allows.
     */
    public void setClicked(int groupPosition, int childPosition) {
        if (choiceMode == AbsListView.CHOICE_MODE_NONE) {
            return;
        }
        // The new state is worked out before SINGLE mode clears the map. Example: (1,2) is ticked
        // and is tapped again, so checked becomes false, the map is cleared, and (1,2)=false is
        // stored, which leaves nothing ticked. Tapping (0,3) gives true, clears the map, and
        // leaves only (0,3) ticked.
        boolean checked = !isChecked(groupPosition, childPosition);
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            checkedPositions.clear();
        }
        SparseBooleanArray children = checkedPositions.get(groupPosition);
        if (children == null) {
            children = new SparseBooleanArray();
            checkedPositions.put(groupPosition, children);
        }
        // A false entry is stored too, and isChecked treats it the same as a missing entry.
        children.put(childPosition, checked);
        notifyDataSetChanged();
    }

    private boolean isChecked(int groupPosition, int childPosition) {
        SparseBooleanArray children = checkedPositions.get(groupPosition);
        // SparseBooleanArray.get returns false for a key it does not hold.
        return children != null && children.get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A category may come without items.
        List<ListItem> items = getGroup(groupPosition).items;
        // Without this check a category with null items would throw when its children are counted.
        return items == null ? 0 : items.size();
    }

    @Override
    public ItemCategory getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public ListItem getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        name.setText(getGroup(groupPosition).itemCategoryName);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }

        CheckedTextView item = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        item.setText(getChild(groupPosition, childPosition).description);
        // The tick comes from checkedPositions, so recycled child views show the right state.
        item.setChecked(isChecked(groupPosition, childPosition));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets child rows take clicks so that a click handler can pass them to setClicked.
        return true;
    }
}
