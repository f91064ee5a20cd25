/*
 * Lists work order time slots, and each row shows a formatted time in and time out, a comment and
 * a duration. Rows are recycled, and every field is rewritten on each bind. Date formatting and
 * duration text come from Utils.
 */
package net.brilazo.yottaguard.workorder.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.model.WorkOrderTimeSlot;

public class WorkOrderTimeSlotsAdapter extends YottaBaseAdapter{

    private List<WorkOrderTimeSlot> list;
    private LayoutInflater inflater;

    public WorkOrderTimeSlotsAdapter(Context activity, List<WorkOrderTimeSlot> list){
        super(activity);
        this.list=list;
        this.inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderTimeSlot getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View rowView = view;
        TextView timeInView;
        TextView timeOutView;
        TextView commentView;
        TextView durationView;
        if (rowView == null) {
            // Only a new row is inflated; a recycled one is reused as it is and then refilled
            // below.
            rowView = inflater.inflate(R.layout.work_order_time_slot_item, viewGroup, false);
        }

        WorkOrderTimeSlot timeSlot = getItem(i);
        timeInView=(TextView) rowView.findViewById(R.id.wo_time_in);
        timeOutView= (TextView) rowView.findViewById(R.id.wo_timeout);
        commentView=(TextView) rowView.findViewById(R.id.wo_time_slot_comment);
        durationView=(TextView) rowView.findViewById(R.id.wo_time_duration);
        // Time in and time out use the same pair of patterns, one to the minute with a short month
        // name and one with seconds, so both columns read alike.
        timeInView.setText(Utils.getFormatedDate(timeSlot.timeIn,"dd-MMM-yyyy HH:mm","yyyy-MM-dd HH:mm:ss"));
        timeOutView.setText(Utils.getFormatedDate(timeSlot.timeOut,"dd-MMM-yyyy HH:mm","yyyy-MM-dd HH:mm:ss"));
        // A null or empty comment shows as "N/A" instead of leaving the field blank.
        commentView.setText(TextUtils.isEmpty(timeSlot.comment) ? "N/A" : timeSlot.comment);
        // The duration value goes through Utils.getDurationString, which supplies the text shown.
        durationView.setText(Utils.getDurationString(timeSlot.duration));
        return rowView;
    }
}
