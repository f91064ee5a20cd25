/*
 * Shows the status history of a work order in a RecyclerView, one row per WorkOrderStatusActivity
 * in the given list. Each row shows who recorded it and when, plus optional lines for the new
 * status, the old status and notes, each prefixed with a localized label. The labels are read from
 * resources once in the constructor and reused on every bind.
 */
package net.brilazo.yottaguard.templatewo.adapters;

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
import net.brilazo.yottaguard.templatewo.model.WorkOrderStatusActivity;
import net.brilazo.yottaguard.utils.Utils;

public class WorkOrderActivityAdapter extends RecyclerView.Adapter<WorkOrderActivityAdapter.WoStatusHolder> {
	
	private Context mContext;
    private List<WorkOrderStatusActivity> list;
    /**
     * Label prefixes from string resources, captured for the context's locale at construction.
     */
    private String from, to, notes;

	public WorkOrderActivityAdapter(Context context, List<WorkOrderStatusActivity> list) {
		this.mContext = context;
		this.list = list;
		this.from = this.mContext.getString(R.string.from);
        this.to = this.mContext.getString(R.string.to);
        this.notes = this.mContext.getString(R.string.notes);
	}

	public int getCount() {
		return list.size();
	}

	public WorkOrderStatusActivity getItem(int position) {
		return list.get(position);
	}

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
		return position;
	}

    @Override
    public WoStatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.workorder_activity_status_item, parent, false);

        return new WoStatusHolder(view);
    }

    @Override
    public void onBindViewHolder(WoStatusHolder holder, int position) {
        WorkOrderStatusActivity item = list.get(position);

        // Appending an empty string turns the value into a String, so a null name shows as the
        // text null.
        holder.recorderName.setText(item.recordedByName + "");

        // Each optional line is shown only when its text is non-empty and hidden otherwise, so a
        // recycled holder never keeps the text of an earlier row. Example: the to label with
        // status Closed gives the label, a space, then Closed.
        if (!TextUtils.isEmpty(item.toStatus)) {
            holder.toStatus.setVisibility(View.VISIBLE);
            holder.toStatus.setText(String.format("%s %s", this.to, item.toStatus));
        } else {
            holder.toStatus.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.fromStatus)) {
            holder.fromStatus.setVisibility(View.VISIBLE);
            holder.fromStatus.setText(String.format("%s %s", this.from, item.fromStatus));
        } else {
            holder.fromStatus.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.notes)) {
            holder.notes.setVisibility(View.VISIBLE);
            // Locale.ENGLISH fixes the formatting rules for this line only; the two %s values are
            // inserted unchanged.
            holder.notes.setText(String.format(Locale.ENGLISH,"%s %s", this.notes, item.notes));
        } else {
            holder.notes.setVisibility(View.GONE);
        }

        // The date is set on every bind with no empty check, so each row always overwrites the
        // previous date.
        holder.recordDate.setText(Utils.getFormatedDate(
                item.recordedDate,
                "dd-MMM-yyyy",
                "yyyy-MM-dd'T'HH:mm:ss"));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Caches the five text views of one row so binds do not search the layout again; as an inner
     * class each holder is tied to its adapter instance.
     */
    public class WoStatusHolder extends RecyclerView.ViewHolder {
        public TextView recorderName;
        public TextView recordDate;
        public TextView toStatus;
        public TextView fromStatus;
        public TextView notes;

        public WoStatusHolder(View view) {
            super(view);
            recorderName = view.findViewById(R.id.wo_status_recorded_by_name);
            recordDate = view.findViewById(R.id.wo_status_recorded_date);
            toStatus = view.findViewById(R.id.wo_status_to_status);
            fromStatus = view.findViewById(R.id.wo_status_from_status);
            notes = view.findViewById(R.id.wo_status_notes);
        }
    }
}
