/*
 * Feeds a list of pay periods to an Android list or spinner view and shows each period's payPeriod
 * text in a departments_item row. The list passed in is kept by reference, not copied, so later
 * changes to it appear after notifyDataSetChanged.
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
import net.brilazo.yottaguard.timeclock.models.PayPeriod;

/**
 * Pay periods Adapter
 */

public class PeriodsAdapter extends BaseAdapter {


    protected LayoutInflater inflater;
    protected Context mContext;

    private List<PayPeriod> payPeriods;

    public PeriodsAdapter(Context context, List<PayPeriod> data) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.payPeriods = data;
    }

    @Override
    public int getCount() {
        return payPeriods.size();
    }

    @Override
    public PayPeriod getItem(int position) {
        return payPeriods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view to reuse. A recycled row keeps its
        // layout and only has its title text replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.departments_item, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.title_text);
        tvTitle.setText(getItem(position).payPeriod);

        return convertView;
    }
}
