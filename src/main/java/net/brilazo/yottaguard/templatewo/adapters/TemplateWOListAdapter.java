/*
 * Shows work orders in a RecyclerView, narrowed by status. The full list given to the constructor
 * is kept as list, and filterMyList rebuilds filteredList from it for the selected status; every
 * count, lookup and bind reads filteredList only. insert and setFilterToList rebuild it before
 * notifying the view, while remove edits filteredList alone. Each row shows a state badge, an id
 * and description chosen from the order's number and summary, a date, a project or site title, and
 * the assigned technician or submitter.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class TemplateWOListAdapter extends RecyclerView.Adapter<TemplateWoListHolder> {

    private Context mContext;
    /**
     * Source list shared with the caller; filteredList is rebuilt from it whenever the filter
     * changes or an order is inserted.
     */
    private List<WorkOrder> list;
    private ArrayList<WorkOrder> filteredList;
    /**
     * Status id to show; 0 or less shows every order.
     */
    private int selectedFilter = 0;

    public TemplateWOListAdapter(Context context, List<WorkOrder> list) {
        this.mContext = context;
        this.list = list;
        this.filteredList = new ArrayList<>();
        filterMyList(this.list);
    }

    /**
     * The position indexes the shown list; the source list keeps the order, so the next
     * setFilterToList or insert rebuilds it into view if it still matches.
     */
    public void remove(int position) {
        filteredList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The position indexes the source list, not the shown one, so while a filter is set it can
     * differ from the row where the order appears.
     */
    public void insert(int position, WorkOrder order) {
        // Adds to the source list, then rebuilds the shown list so the new item is shown when it
        // passes the current filter.
        list.add(position, order);
        filterMyList(list);
        notifyDataSetChanged();
    }

    public void setFilterToList(int selectedFilter) {
        this.selectedFilter = selectedFilter;
        filterMyList(list);
        notifyDataSetChanged();
    }

    /**
     * Example: with selectedFilter 3 only orders whose statusId is 3 are kept, in source order;
     * with 0 all orders are copied. Clearing first means calling it again never duplicates rows.
     */
    private void filterMyList(List<WorkOrder> list) {
        filteredList.clear();
        if (selectedFilter > 0) {
            for (WorkOrder temp : list) {
                if (temp.statusId == selectedFilter) {
                    filteredList.add(temp);
                }
            }
        } else {
            filteredList.addAll(list);
        }
    }

    public int getCount() {
        return filteredList.size();
    }

    public WorkOrder getItem(int position) {
        return filteredList.get(position);
    }

    /**
     * Compares the status id with each WorkOrderState index in turn and sets both background and
     * label; an id matching none gets the same look as DRAFTS.
     */
    private void setWorkOrderState(TextView woState, int stateId) {

        if (stateId == WorkOrderState.OPEN.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_open_state);
            woState.setText(R.string.submitted_indicator);
        } else if (stateId == WorkOrderState.PENDING.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_pending_state);
            woState.setText(R.string.pending_indicator);
        } else if (stateId == WorkOrderState.REJECTED.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_rejected_state);
            woState.setText(R.string.rejected_indicator);
        } else if (stateId == WorkOrderState.CANCELLED.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_cancelled_state);
            woState.setText(R.string.cancelled_indicator);
        } else if (stateId == WorkOrderState.CLOSED.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_closed_state);
            woState.setText(R.string.closed_indicator);
        } else if (stateId == WorkOrderState.INPROGRESS.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_inprogress_state);
            woState.setText(R.string.inprogress_indicator);
        } else if (stateId == WorkOrderState.APPROVED.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_approved_state);
            woState.setText(R.string.approved_indicator);
        } else if (stateId == WorkOrderState.COMPLETED.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_completed_state);
            woState.setText(R.string.completed_indicator);
        } else if (stateId == WorkOrderState.DELETED.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_completed_state);
            woState.setText(R.string.deleted_indicator);
        } else if (stateId == WorkOrderState.RETURNED.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_returned_state);
            woState.setText(R.string.return_indicator);
        } else if (stateId == WorkOrderState.REVIEWAL.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_reviewal_state);
            woState.setText(R.string.reviewal_indicator);
        } else if (stateId == WorkOrderState.DRAFTS.getIndex()) {
            woState.setBackgroundResource(R.drawable.service_local_state);
            woState.setText(R.string.drafts_indicator);
        } else {
            woState.setBackgroundResource(R.drawable.service_local_state);
            woState.setText(R.string.drafts_indicator);
        }
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public TemplateWoListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_order_list_item, parent, false);

        return new TemplateWoListHolder(view);
    }

    @Override
    public void onBindViewHolder(TemplateWoListHolder holder, int position) {
        WorkOrder item = filteredList.get(position);

        // The local icon shows only for local orders whose state is INPROGRESS or RETURNED; the
        // else branch hides it on recycled holders.
        if (item.isLocal && (item.state == WorkOrderState.INPROGRESS || item.state == WorkOrderState.RETURNED)) {
            holder.local.setVisibility(View.VISIBLE);
        } else {
            holder.local.setVisibility(View.GONE);
        }

        // The badge is chosen from statusId, while the local check above reads the state field.
        setWorkOrderState(holder.woState, item.statusId);

        // Without a work order number, the summary takes the id slot and the problem description
        // fills the description; with a number, the number and the summary are shown.
        holder.wo_id.setText(TextUtils.isEmpty(item.workOrderNumber)
                ? item.workOrderSummary : item.workOrderNumber);

        holder.description.setText(TextUtils.isEmpty(item.workOrderNumber)
                ? item.problemDescription : item.workOrderSummary);

        // Without a submitted date the time stamp is hidden, so a recycled holder never shows the
        // date left over from another order.
        if (item.submittedDate != null) {
            holder.timeStamp.setVisibility(View.VISIBLE);
            holder.timeStamp.setText(Utils.getFormatedDate(
                    item.submittedDate,
                    "dd-MMM-yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss"));
        } else {
            holder.timeStamp.setVisibility(View.GONE);
        }

        // The title is always visible, showing the project title for project orders and the site
        // otherwise.
        if (item.projectWorkOrderId != null) {
            holder.projectTitle.setText(item.projectTitle);
            holder.projectTitle.setVisibility(View.VISIBLE);
        } else {
            holder.projectTitle.setText(item.site);
            holder.projectTitle.setVisibility(View.VISIBLE);
        }

        // An assigned technician wins over the submitter; each branch sets both views' visibility
        // so a recycled holder shows at most one of them, and neither when both ids are 0 or less.
        if (item.assignedTo > 0) {
            holder.submitter.setVisibility(View.GONE);
            holder.technician.setVisibility(View.VISIBLE);
            holder.technician.setText(item.assignedToName);
        } else if (item.submittedBy > 0) {
            holder.technician.setVisibility(View.GONE);
            holder.submitter.setVisibility(View.VISIBLE);
            holder.submitter.setText(item.submittedByName);
        } else {
            holder.technician.setVisibility(View.GONE);
            holder.submitter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Ids are positions in the shown list, so they change when the filter changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
