/*
 * Feeds a RecyclerView with project work orders, one row per Project in a list shared with the
 * caller. Each bind sets a state badge from the project's status and fills two text fields, whose
 * contents depend on whether a work order number exists. remove and insert change the shared list
 * and then refresh every row.
 */
package net.brilazo.yottaguard.pwo.adapters;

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
import net.brilazo.yottaguard.pwo.enums.ProjectState;
import net.brilazo.yottaguard.pwo.model.Project;

public class PwoListAdapter extends RecyclerView.Adapter<PwoListAdapter.PWoListHolder> {

    private Context mContext;
    private List<Project> list;

    public PwoListAdapter(Context context, List<Project> list) {
        mContext = context;
        this.list = list;
    }


    /**
     * notifyDataSetChanged rebinds all rows rather than signalling the single change, and position
     * must lie within the list or List.remove throws.
     */
    public void remove(int position){
        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Valid positions run from 0 to the list size, and the list size appends at the end.
     */
    public void insert(int position, Project workOrder){
        list.add(position, workOrder);
        notifyDataSetChanged();
    }


    public int getCount() {
        return list.size();
    }

    public Project getItem(int position) {
        return list.get(position);
    }

    /**
     * Compares the status against each ProjectState index in turn. A status matching none of the
     * five leaves the badge's background and text as they were, which on a recycled row is
     * whatever the earlier project set.
     */
    private void setWorkOrderState(TextView holder, int state) {

        if (state == ProjectState.OPEN.getIndex()) {
            holder.setBackgroundResource(R.drawable.project_open_state);
            holder.setText(R.string.submitted_indicator);

        } else if (state == ProjectState.STARTED.getIndex()) {
            holder.setBackgroundResource(R.drawable.project_approved_state);
            holder.setText(R.string.started_indicator);

        } else if (state == ProjectState.IN_PROGRESS.getIndex()) {
            holder.setBackgroundResource(R.drawable.project_inprogress_state);
            holder.setText(R.string.inprogress_indicator);

        } else if (state == ProjectState.COMPLETED.getIndex()) {
            holder.setBackgroundResource(R.drawable.project_completed_state);
            holder.setText(R.string.completed_indicator);

        } else if (state == ProjectState.CANCELLED.getIndex()) {
            holder.setBackgroundResource(R.drawable.project_cancelled_state);
            holder.setText(R.string.cancelled_indicator);

        } 
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public PWoListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_list_item, parent, false);
        return new PWoListHolder(v);
    }

    @Override
    public void onBindViewHolder(PWoListHolder holder, int position) {

        Project p = list.get(position);
        setWorkOrderState(holder.pwoState, p.statusId);
        // With a work order number, the rows read number then title; without one, they read title
        // then description. For example, an empty number with title "Roof" puts "Roof" on top and
        // the description below it.
        holder.pwo_id.setText(TextUtils.isEmpty(p.projectWorkOrderNumber) ? p.title : p.projectWorkOrderNumber);
        holder.description.setText(TextUtils.isEmpty(p.projectWorkOrderNumber) ? p.description : p.title);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The id is the position, so an item's id changes whenever insert or remove shifts the rows.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks up the row's views once per holder, so each bind reuses them without searching the
     * layout again.
     */
    public class PWoListHolder extends RecyclerView.ViewHolder{
        ImageView local;
        ImageView personPhoto;
        TextView pwo_id;
        TextView description;
        TextView timeStamp;
        TextView pwoState;

        PWoListHolder(View pwo_View) {
            super(pwo_View);

            pwo_id = (TextView)pwo_View.findViewById(R.id.wo_id);
            description = (TextView)pwo_View.findViewById(R.id.wo_description);
            timeStamp = (TextView)pwo_View.findViewById(R.id.wo_timeStamp);
            pwoState = (TextView) pwo_View.findViewById(R.id.wo_state);
            local = (ImageView) pwo_View.findViewById(R.id.is_wo_local);
        }
    }

}
