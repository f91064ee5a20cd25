/*
 * Shows a list of inspection status records in a RecyclerView, one row per
 * InspectionStatusActivity, giving who recorded it, when, the workflow status reached and any
 * notes. The two row labels are read from resources once in the constructor, so each bind only
 * prefixes them to the status name and notes. StatusHolder caches the four text views of a row, so
 * onBindViewHolder only sets text and visibility.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaguard.utils.Utils;

public class InspectionActivityAdapter  extends RecyclerView.Adapter<InspectionActivityAdapter.StatusHolder> {
    private Context mContext;
    private List<InspectionStatusActivity> list;
    private String currentStatus;
    private String notes;

    public InspectionActivityAdapter(Context context, List<InspectionStatusActivity> statuses) {
        mContext = context;
        list = statuses;
        currentStatus = mContext.getString(R.string.current_status);
        notes = mContext.getString(R.string.notes);
    }

    /**
     * Helpers for callers outside RecyclerView. They read the same list as getItemCount and throw
     * for a position outside 0 to size minus one.
     */
    public int getCount() {
        return list.size();
    }

    public InspectionStatusActivity getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public InspectionActivityAdapter.StatusHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.inspection_activity_status_item, viewGroup, false);
        return new InspectionActivityAdapter.StatusHolder(v);
    }

    /**
     * Inner class, so inside it currentStatus and notes mean the TextViews. In onBindViewHolder
     * the same bare names still mean the adapter's label strings.
     */
    public class StatusHolder extends RecyclerView.ViewHolder {
        public TextView recorderName;
        public TextView recordDate;
        public TextView currentStatus;
        public TextView notes;

        public StatusHolder(View v) {
            super(v);
            recorderName = (TextView) v.findViewById(R.id.inspection_recorded_by_name);
            recordDate = (TextView) v.findViewById(R.id.inspection_status_recorded_date);
            currentStatus = (TextView) v.findViewById(R.id.inspection_current_status);
            notes = (TextView) v.findViewById(R.id.inspection_status_notes);
        }
    }

    /**
     * Every branch that hides a view also shows it again, because holders are recycled. The
     * current status text is cleared when the status name is empty, so nothing from the recycled
     * row remains.
     */
    public void onBindViewHolder(InspectionActivityAdapter.StatusHolder statusHolder, int position) {
        InspectionStatusActivity statusActivity = list.get(position);
        // Appending an empty string turns the value into text, so a null name is shown as the word
        // null.
        statusHolder.recorderName.setText(statusActivity.recordedByName + "");

        if(!TextUtils.isEmpty(statusActivity.workFlowStatusName) ) {
            // With label L and status name Open, the row reads "L Open".
            statusHolder.currentStatus.setText(String.format("%s %s", currentStatus, statusActivity.workFlowStatusName));
        } else {
            statusHolder.currentStatus.setText("");
        }

        if (!TextUtils.isEmpty(statusActivity.notes)) {
            statusHolder.notes.setText(String.format(Locale.ENGLISH, "%s %s", notes, statusActivity.notes));
            statusHolder.notes.setVisibility(View.VISIBLE);
        } else {
            statusHolder.notes.setVisibility(View.GONE);
        }

        // The raw recordedDate and both patterns go to Utils, which does the parsing and
        // formatting. One pattern is day-month-year and the other a yyyy-MM-dd'T'HH:mm:ss
        // timestamp.
        statusHolder.recordDate.setText(Utils.getFormatedDate(statusActivity.recordedDate, "dd-MMM-yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
