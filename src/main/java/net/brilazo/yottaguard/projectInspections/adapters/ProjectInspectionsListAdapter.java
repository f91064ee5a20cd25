/*
 * Backs a RecyclerView that lists project inspections, each row showing a coloured status badge
 * and two lines of text. The adapter keeps the caller's list by reference, and remove and insert
 * change that list directly before asking the view to redraw everything. onCreateViewHolder
 * inflates a row and wraps it in a PWoListHolder, and onBindViewHolder fills it from the
 * inspection at that position. The badge comes from setWorkOrderState, which compares the
 * inspection's numeric status with the indices of ProjectInspectionState.
 */
package net.brilazo.yottaguard.projectInspections.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.projectInspections.enums.ProjectInspectionState;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspection;

public class ProjectInspectionsListAdapter extends RecyclerView.Adapter<ProjectInspectionsListAdapter.PWoListHolder> {

    private Context mContext;
    private List<ProjectInspection> list;

    public ProjectInspectionsListAdapter(Context context, List<ProjectInspection> talentList) {

        mContext = context;
        list = talentList;
    }

    /**
     * Later items shift down one position, and a position outside the list throws
     * IndexOutOfBoundsException. notifyDataSetChanged rebinds every visible row, not just the
     * changed one.
     */
    public void remove(int position) {

        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Position may equal the list size to append, and anything larger throws
     * IndexOutOfBoundsException.
     */
    public void insert(int position, ProjectInspection talent) {

        list.add(position, talent);
        notifyDataSetChanged();
    }

    /**
     * The same count as getItemCount, for callers of this class. RecyclerView itself only calls
     * getItemCount.
     */
    public int getCount() {

        return list.size();
    }

    public ProjectInspection getItem(int position) {

        return list.get(position);
    }

    /**
     * Picks the badge background and text for a status. For example, statusId 4 matches CLOSED and
     * gets the closed drawable and text. A value that matches no state, such as 0, leaves the view
     * untouched, so a recycled row keeps the badge it showed before.
     */
    private void setWorkOrderState(TextView txt, int state) {

        if (state == ProjectInspectionState.OPEN.getIndex()) {

            txt.setBackgroundResource(R.drawable.project_open_state);
            txt.setText(R.string.submitted_indicator);
        } else if (state == ProjectInspectionState.IN_PROGRESS.getIndex()) {

            txt.setBackgroundResource(R.drawable.project_inprogress_state);
            txt.setText(R.string.inprogress_indicator);
        } else if (state == ProjectInspectionState.CLOSED.getIndex()) {

            txt.setBackgroundResource(R.drawable.project_closed_state);
            txt.setText(R.string.closed_indicator);
        } else if (state == ProjectInspectionState.COMPLETED.getIndex()) {

            txt.setBackgroundResource(R.drawable.project_completed_state);
            txt.setText(R.string.completed_indicator);
        } else if (state == ProjectInspectionState.DELETED.getIndex()) {

            txt.setBackgroundResource(R.drawable.project_cancelled_state);
            txt.setText(R.string.deleted_indicator);
        }
    }

    /**
     * Ids are positions, so an item's id changes when items before it are inserted or removed.
     */
    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public PWoListHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.project_list_item, parent, false);
        return (new PWoListHolder(view));
    }

    @Override
    public void onBindViewHolder(PWoListHolder holder, int position) {

        ProjectInspection entity = list.get(position);
        setWorkOrderState(holder.pwoState, entity.statusId);
        // With number "PI-12" and title "Roof", the rows read "PI-12" and "Roof". With a null or
        // empty number, they read the title and then the description.
        holder.pwo_id.setText(TextUtils.isEmpty(entity.projectInspectionNumber) ? entity.title : entity.projectInspectionNumber);
        holder.description.setText(TextUtils.isEmpty(entity.projectInspectionNumber) ? entity.description : entity.title);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Looks up the row's views once when the holder is created, so later binds only set their
     * content.
     */
    public class PWoListHolder extends RecyclerView.ViewHolder {

        TextView timeStamp;
        TextView pwo_id;
        TextView description;
        TextView pwoState;

        ImageView local;

        ImageView personPhoto;

        PWoListHolder(View view) {

            super(view);

            pwo_id = (TextView) view.findViewById(R.id.wo_id);
            description = (TextView) view.findViewById(R.id.wo_description);
            timeStamp = (TextView) view.findViewById(R.id.wo_timeStamp);
            pwoState = (TextView) view.findViewById(R.id.wo_state);
            local = (ImageView) view.findViewById(R.id.is_wo_local);
        }
    }
}
