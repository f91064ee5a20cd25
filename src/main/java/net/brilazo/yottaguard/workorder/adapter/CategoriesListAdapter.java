/*
 * Adapts a list of work order categories for a list view, showing each category's description in a
 * row. The count, items and ids are read straight from the list passed to the constructor, and
 * each row's id is the category's workOrderCategoryId rather than its position. getPosition maps
 * an id back to a row index.
 */
package net.brilazo.yottaguard.workorder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.workorder.model.WorkOrderCategories;

/**
 * Lists work order categories by description.
 */
public class CategoriesListAdapter extends YottaBaseAdapter {

    /**
     * Kept as the caller's reference, so a null list makes getCount throw NullPointerException.
     */
    private List<WorkOrderCategories> list;

    public CategoriesListAdapter(Context context, List<WorkOrderCategories> list) {
        super(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderCategories getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return getItem(i).workOrderCategoryId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        // Reuses the recycled row when the list view offers one and inflates only otherwise;
        // attachToRoot is false because the list view adds the row itself.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.zone_list_adapter_item, viewGroup, false);
        }

        TextView categoryName = (TextView) rowView.findViewById(R.id.zone_name);
        categoryName.setText(getItem(i).description);
        return rowView;
    }

    /**
     * Position of the category with this id, or -1 when none has it.
     */
    public int getPosition(int workOrderCategoryId) {
        // A linear scan where the first match wins, so with duplicate ids the lower index is
        // returned; for ids [4, 7, 9], id 7 gives 1 and id 5 gives -1.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).workOrderCategoryId == workOrderCategoryId) {
                return i;
            }
        }
        return -1;
    }
}
