/*
 * Builds the work order drawer menu from the user's work order rights and renders each entry with
 * its localized name and a highlight on the selected row. updateOptionItems rebuilds the entry
 * list from the profile, getView reads that list, and setSelectedPos changes which row is drawn
 * pressed and redraws.
 */
package net.brilazo.yottaguard.workorder.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.model.WorkOrderRights;

public class WorkOrderNavigationListAdapter extends YottaBaseAdapter {

    private static final String TAG = WorkOrderNavigationListAdapter.class.getSimpleName();
    private List<WorkOrderDrawerOptions> items;
    private Context mContext;
    private UserProfile profile;
    private LayoutInflater inflater;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPos=-1;
    public WorkOrderNavigationListAdapter(Context context, UserProfile profile){

        super(context);
        this.mContext = context;
        this.profile = profile;

        if (mContext != null) {
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        updateOptionItems();
    }

    /**
     * Entries follow a fixed order: drafts and submitted when submit is positive, pending approval
     * when approve is positive, then my work orders, in progress and completed when assigned is
     * positive. For example, submit 1, approve 0 and assigned 2 give five entries. A null profile
     * gives an empty menu, and nothing here notifies observers, so a list already on screen keeps
     * its old rows until it is refreshed.
     */
    public void updateOptionItems(){
        try {
            items=new ArrayList<WorkOrderDrawerOptions>();
            if(profile!=null){
                WorkOrderRights rights=profile.workOrderRights;
                if (rights.submit > 0){
                    items.add(WorkOrderDrawerOptions.DRAFTS);
                    items.add(WorkOrderDrawerOptions.SUBMITTED);
                }
                if(rights.approve>0){
                    items.add(WorkOrderDrawerOptions.PENDING_APPROVAL);
                }
                if(rights.assigned>0){
                    items.add(WorkOrderDrawerOptions.MYWORKORDERS);
                    items.add(WorkOrderDrawerOptions.INPROGRESS);
                    items.add(WorkOrderDrawerOptions.COMPLETED);
                }
            }
        } catch (Exception e) {
            // The list was replaced before the try, so after a failure it keeps only the entries
            // added before it, possibly none.
            Log.e(TAG, "Failed to build work order drawer options", e);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getItemName(int position) {
        // Each drawer option supplies a string resource id, which is resolved against the current
        // resources on each call.
        return mContext.getResources().getString(items.get(position).getStringId());
    }

    @Override
    public WorkOrderDrawerOptions getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView=view;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.drawer_list_item, viewGroup, false);
        }
        ((TextView)rowView.findViewById(R.id.drawText)).setText(getItemName(i));

        // Both branches set a background colour, so a recycled row never keeps the highlight of an
        // earlier position.
        if( (selectedPos>-1) && selectedPos== i){
            rowView.setBackgroundColor(mContext.getResources().getColor(R.color.white_pressed));
        }
        else{
            rowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        return rowView;
    }

    public void setSelectedPos(int position){
        this.selectedPos=position;
        notifyDataSetChanged();
    }
}
