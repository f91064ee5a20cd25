/*
 * BaseAdapter that shows WorkOrderTimeSlot entries, one row each, with formatted time-in and
 * time-out stamps, the comment or "N/A", and a duration. The stored duration is used when it is
 * positive. Otherwise the duration is worked out from the gap between the two stamps, in seconds,
 * and it is left blank if either stamp is missing. Rows are reused, so every field is set on every
 * call.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTimeSlot;
import net.brilazo.yottaguard.utils.Utils;

public class WorkOrderTimeSlotsAdapter extends YottaBaseAdapter {
	private List<WorkOrderTimeSlot> list;
	private LayoutInflater inflater;

	public WorkOrderTimeSlotsAdapter(Context con, List<WorkOrderTimeSlot> list) {
		super(con);
		this.list = list;
		this.inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public WorkOrderTimeSlot getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View v, ViewGroup par) {
		// Recycled rows are reused as they come; time fields are cleared when the slot has no
		// value, so they do not show a previous row's text.
		if (v == null) {
			v = inflater.inflate(R.layout.work_order_time_slot_item, par, false);
		}

		WorkOrderTimeSlot workOrderTimeSlot = getItem(pos);

		TextView timeInView, timeOutView, commentView, durationView;

		// The views are looked up on every call; no holder is kept on the row.
		timeInView = (TextView) v.findViewById(R.id.wo_time_in);
		timeOutView = (TextView) v.findViewById(R.id.wo_timeout);
		commentView = (TextView) v.findViewById(R.id.wo_time_slot_comment);
		durationView = (TextView) v.findViewById(R.id.wo_time_duration);

		// Each stamp goes to Utils.getFormatedDate along with the two patterns; a null stamp
		// clears the field.
		if (workOrderTimeSlot.timeIn != null)
			timeInView.setText(Utils.getFormatedDate(workOrderTimeSlot.timeIn, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss"));
		else
			timeInView.setText("");
		if (workOrderTimeSlot.timeOut != null)
			timeOutView.setText(Utils.getFormatedDate(workOrderTimeSlot.timeOut, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss"));
		else
			timeOutView.setText("");
		// A null or empty comment shows "N/A".
		commentView.setText(TextUtils.isEmpty(workOrderTimeSlot.comment) ? "N/A" : workOrderTimeSlot.comment);
		// Zero or a negative stored duration falls through to working the duration out from the
		// stamps.
		if (workOrderTimeSlot.duration > 0) {
			durationView.setText(Utils.getDurationString(workOrderTimeSlot.duration));
		} else {
			// No stored duration: derive it from the time-in and time-out stamps
			if (!TextUtils.isEmpty(workOrderTimeSlot.timeIn) && !TextUtils.isEmpty(workOrderTimeSlot.timeOut)) {
				// Example: stamps that parse 90 minutes apart give a gap of 5,400,000 ms, which
				// becomes 5400 seconds. toSeconds truncates toward zero, so 1,999 ms becomes 1,
				// and a time-out earlier than the time-in gives a negative count.
				long timeGap = Utils.getDateFromString(workOrderTimeSlot.timeOut).getTime() - Utils.getDateFromString(workOrderTimeSlot.timeIn).getTime();
				durationView.setText(Utils.getDurationString(TimeUnit.MILLISECONDS.toSeconds(timeGap)));
			} else {
				// Cleared when either stamp is missing, so a reused row does not keep an old
				// duration.
				durationView.setText("");
			}
		}
		return v;
	}
}
