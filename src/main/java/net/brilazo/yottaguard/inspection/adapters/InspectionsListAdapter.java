/*
 * Shows inspections in a RecyclerView through InspectionListHolder rows, with an optional filter
 * on the inspection flag. The full list is kept as given, and filterMyList rebuilds filteredList
 * from it; getItem, getItemCount and binding all read filteredList. setFilterToList changes the
 * filter, refilters and redraws. Each row shows a name, a site, a state badge chosen from the
 * flag, a re-inspection marker and, for project inspections, the project title.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.Inspection;

public class InspectionsListAdapter extends RecyclerView.Adapter<InspectionListHolder> {
    private List<Inspection> inspectionList;
    private ArrayList<Inspection> filteredList;
    private Context mContext;
    /**
     * A value of 0 or below shows every inspection. A positive value keeps only inspections whose
     * flag equals it.
     */
    private int selectedFilter = 0;

    public InspectionsListAdapter(Context context, List<Inspection> inspections) {
        this.mContext = context;
        // A null list becomes an empty one. A non-null list is kept by reference, so items the
        // caller adds appear only after setFilterToList runs the filter again.
        this.inspectionList = inspections == null? new ArrayList<Inspection>(): inspections;
        filteredList = new ArrayList<>();
        filterMyList(inspectionList);
    }

    public Inspection getItem(int pos) {
        return filteredList.get(pos);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public InspectionListHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.inspection_type_adapter_item, viewGroup, false);
        return new InspectionListHolder(v);
    }
    @Override
    public void onBindViewHolder(InspectionListHolder holder, int pos) {
        Inspection i = getItem(pos);

        // A null inspectionName falls back to description. An empty one is shown as is.
        String name = i.inspectionName != null ? i.inspectionName : i.description;
        holder.inspection_name.setText(name);
        holder.inspection_details.setText(i.site);

        TextView textView = holder.inspectionState;
        setInspectionState(textView, i.flag);

        // A positive parent id marks this inspection as a re-inspection of another one.
        if (i.parentInspectionId > 0)
            holder.reinspectionIndicator.setVisibility(View.VISIBLE);
        else
            holder.reinspectionIndicator.setVisibility(View.GONE);

        // The title shows only when both the project id and the title are set.
        if (i.projectInspectionId != null && i.projectTitle != null){
            holder.projectTitle.setText(i.projectTitle);
            holder.projectTitle.setVisibility(View.VISIBLE);
        } else {
            holder.projectTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public void setFilterToList(int filter) {
        this.selectedFilter = filter;
        filterMyList(inspectionList);
        notifyDataSetChanged();
    }

    /**
     * Maps a flag to a badge background and label. -1, 0 and any unlisted value show drafts, -2
     * and 5 share in-progress, 1 shows submitted, 2 pending, 3 re-inspection and 4 approved.
     */
    private void setInspectionState(TextView textView, int flag) {
        switch (flag) {
            case -2:
                textView.setBackgroundResource(R.drawable.service_inprogress_state);
                textView.setText(R.string.inprogress_indicator);
                break;
            case -1:
                textView.setBackgroundResource(R.drawable.service_local_state);
                textView.setText(R.string.drafts_indicator);
                break;
            case 0:
                textView.setBackgroundResource(R.drawable.service_local_state);
                textView.setText(R.string.drafts_indicator);
                break;
            case 1:
                textView.setBackgroundResource(R.drawable.service_open_state);
                textView.setText(R.string.submitted_indicator);
                break;
            case 2:
                textView.setBackgroundResource(R.drawable.service_pending_state);
                textView.setText(R.string.pending_indicator);
                break;
            case 3:
                textView.setBackgroundResource(R.drawable.service_rejected_state);
                textView.setText(R.string.reinspection_indicator);
                break;
            case 4:
                textView.setBackgroundResource(R.drawable.service_approved_state);
                textView.setText(R.string.approved_indicator);
                break;
            case 5:
                textView.setBackgroundResource(R.drawable.service_inprogress_state);
                textView.setText(R.string.inprogress_indicator);
                break;
            default:
                textView.setBackgroundResource(R.drawable.service_local_state);
                textView.setText(R.string.drafts_indicator);
                break;
        }
    }

    /**
     * Called with inspectionList each time. For example, with flags 0, 2, 2, 4 and filter 2, two
     * items remain; with filter 0, all four do. Negative flags such as -2 can only show
     * unfiltered, since a filter below 1 keeps everything.
     */
    private void filterMyList( List<Inspection> inspections) {
        filteredList.clear();

        if (selectedFilter > 0) {
            for (Inspection inspection : inspections) {
                if (inspection.flag == selectedFilter) {
                    filteredList.add(inspection);
                }
            }
        } else {
            filteredList.addAll(inspections);

        }
    }
}
