/*
 * Shows work orders as rows with number, problem description, submitted date, a state badge and a
 * local flag. The list passed in is kept by reference; remove and insert change it in place and
 * then notify observers so the view redraws. getView reuses a recycled row when given one and sets
 * every field on each call, so nothing from an earlier item survives. setWorkOrderState maps the
 * numeric statusId to a badge background and label.
 */
package net.brilazo.yottaguard.workorder.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class WorkOrderListAdapter extends BaseAdapter {

    private List<WorkOrder> list;
    private Context mContext;
    private LayoutInflater inflater;

    public WorkOrderListAdapter(Context activity, List<WorkOrder> list){

        mContext = activity;
        // The inflater is only obtained when a context is given; getView relies on it to build new
        // rows.
        if (mContext!=null){
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        this.list=list;
    }

    /**
     * Changes the caller's list as well, since it is the same object. The position must be in
     * range, or List.remove throws before the notify.
     */
    public void remove(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }


    /**
     * Valid positions run from 0 to the current size; insert(size, workOrder) appends at the end.
     * Later rows shift down by one.
     */
    public void insert(int position, WorkOrder workorder){
        list.add(position, workorder);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrder getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so after insert or remove the same work order reports a
        // different id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        TextView descriptionView;
        TextView timeStampView;
        TextView stateView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.work_order_list_item, viewGroup, false);
        }
         // Views are looked up on every bind because no holder is cached on the row.
         descriptionView = (TextView) rowView.findViewById(R.id.wo_description);
         timeStampView = (TextView) rowView.findViewById(R.id.wo_timeStamp);
        stateView = (TextView) rowView.findViewById(R.id.wo_state);

        WorkOrder workOrder = getItem(i);
        //  Setting the icn_local submitted flag
        rowView.findViewById(R.id.is_wo_local).setVisibility(workOrder.isLocal && workOrder.state == WorkOrderState.INPROGRESS ?
                                                                    View.VISIBLE : View.GONE);
        ((TextView)rowView.findViewById(R.id.wo_id)).setText(TextUtils.isEmpty(workOrder.workOrderNumber) ?
                mContext.getString(R.string.draft_workorders) : workOrder.workOrderNumber);
                // A work order with no number is labelled with the draft string in the id field
                // set just above.
                descriptionView.setText(workOrder.problemDescription);
                // With no submittedDate the timestamp is cleared.
                if(workOrder.submittedDate!=null)
                    timeStampView.setText(Utils.getFormatedDate(workOrder.submittedDate,"dd-MMM-yyyy","yyyy-MM-dd'T'HH:mm:ss"));
                else
                    timeStampView.setText("");
                // The local flag above uses the state enum, but the badge uses the numeric
                // statusId, so the two can disagree for the same work order.
                setWorkOrderState(stateView,workOrder.statusId);
        return rowView;
    }

    private void  setWorkOrderState(TextView stateView, int statusId){
        // Branches are tried in order and the first statusId equal to an enum index wins. A
        // statusId matching none of the seven states, for example one with no enum index, gets the
        // draft badge.
        if (statusId==WorkOrderState.OPEN.getIndex()) {
            stateView.setBackgroundResource(R.drawable.service_open_state);
            stateView.setText(R.string.submitted_indicator);
        } else if (statusId==WorkOrderState.REJECTED.getIndex()) {
            stateView.setBackgroundResource(R.drawable.service_rejected_state);
            stateView.setText(R.string.rejected_indicator);
        } else if (statusId==WorkOrderState.CANCELLED.getIndex()) {
            stateView.setBackgroundResource(R.drawable.service_cancelled_state);
            stateView.setText(R.string.cancelled_indicator);
        } else if (statusId==WorkOrderState.CLOSED.getIndex()) {
            stateView.setBackgroundResource(R.drawable.service_closed_state);
            stateView.setText(R.string.closed_indicator);
        } else if (statusId==WorkOrderState.INPROGRESS.getIndex()) {
            stateView.setBackgroundResource(R.drawable.service_inprogress_state);
            stateView.setText(R.string.inprogress_indicator);
        } else if (statusId==WorkOrderState.APPROVED.getIndex()) {
            stateView.setBackgroundResource(R.drawable.service_approved_state);
            stateView.setText(R.string.approved_indicator);
        } else if (statusId==WorkOrderState.COMPLETED.getIndex()) {
            stateView.setBackgroundResource(R.drawable.service_completed_state);
            stateView.setText(R.string.completed_indicator);
        } else {
            //  Drafts
            stateView.setBackgroundResource(R.drawable.service_local_state);
            stateView.setText(R.string.drafts_indicator);
        }

    }
}
