/*
 * Feeds a list or spinner with jobs, reusing the departments_item row layout to show each job
 * title. The row id is the job's jobTitleId. getPositionById maps such an id back to an index, so
 * a caller can preselect a stored job. The list is held by reference, not copied.
 */
package net.brilazo.yottaguard.timeclock.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.timeclock.models.Job;

/**
 * Jobs Adapter
 */

public class JobsAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    protected Context mContext;

    private List<Job> jobs;

    public JobsAdapter(Context context, List<Job> data) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.jobs = data;
    }

    @Override
    public int getCount() {
        return jobs.size();
    }

    @Override
    public Job getItem(int position) {
        return jobs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are jobTitleId values, the same ids that getPositionById searches for.
        return getItem(position).jobTitleId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.departments_item, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.title_text);
        tvTitle.setText(getItem(position).jobTitle);

        return convertView;
    }

    /**
     * Returns the index of the job whose jobTitleId equals id, or -1 if none matches.
     */
    public int getPositionById(int id) {
        // Linear scan where the first match wins: ids [4, 7, 4] with id 4 give 0, and id 9 gives
        // -1.
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).jobTitleId == id) {
                return i;
            }
        }
        return -1;
    }
}
