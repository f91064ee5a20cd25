/*
 * Supplies the navigation drawer's rows, each an InspectionDrawerOptions entry whose label comes
 * from string resources. updateOptionItems builds the entry list from the profile's inspection
 * rights. getView draws each row, with a pressed-style background for the position set by
 * setSelectedPos.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.enums.InspectionDrawerOptions;
import net.brilazo.yottaguard.inspection.model.InspectionRights;
import net.brilazo.yottaguard.model.UserProfile;

public class InspectionNavigationListAdapter extends YottaBaseAdapter {
    private List<InspectionDrawerOptions> items;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * -1 means no row is highlighted. The value is a position in items, not an option.
     */
    private int selectedPos = -1;
    private UserProfile profile;

    public InspectionNavigationListAdapter(Context context, UserProfile pr) {
        super(context);
        this.mContext = context;
        this.profile = pr;
        if (this.mContext != null) {
            this.inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        updateOptionItems();
    }

    /**
     * When the profile is non-null, ALL is always first. It is followed, in fixed order, by DRAFTS
     * and SUBMITTED, PENDING_APPROVAL, RE_INSPECTIONS and APPROVED, each when the matching right
     * is above zero. For example, submit 1, pending 0, reInspection 2 and approved 0 give ALL,
     * DRAFTS, SUBMITTED, RE_INSPECTIONS. A null profile gives an empty list. Exceptions are caught
     * and dropped, so a null rights object leaves just ALL. Observers are not notified here, so a
     * caller that rebuilds a shown list calls notifyDataSetChanged.
     */
    public void updateOptionItems() {
        try {
            items = new ArrayList<>();
            if (profile != null) {
                InspectionRights rights = profile.inspectionRights;
                items.add(InspectionDrawerOptions.ALL);
                if(rights.submit > 0) {
                    items.add(InspectionDrawerOptions.DRAFTS);
                    items.add(InspectionDrawerOptions.SUBMITTED);
                }

                if (rights.pending > 0) {
                    items.add(InspectionDrawerOptions.PENDING_APPROVAL);
                }

                if (rights.reInspection > 0) {
                    items.add(InspectionDrawerOptions.RE_INSPECTIONS);
                }

                if (rights.approved > 0) {
                    items.add(InspectionDrawerOptions.APPROVED);
                }
            }
        } catch (Exception err) {

        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getItemName(int pos) {
        return this.mContext.getResources().getString(this.items.get(pos).getStringId());
    }

    @Override
    public InspectionDrawerOptions getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.drawText);
        String itemName = this.getItemName(position);
        textView.setText(itemName);
        // Both branches set the background, so a recycled row never keeps another row's highlight.
        if(selectedPos > -1 && selectedPos == position) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white_pressed));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        return convertView;
    }

    public void setSelectedPos(int position) {
        this.selectedPos = position;
        notifyDataSetChanged();
    }
}
