/*
 * Dialog that lists work-order filters from FiltersListAdapter and reports the one tapped through
 * the listener set by setAssigneedListener, then dismisses itself.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.adapters.FiltersListAdapter;

public class WorkOrdersFilterFragment extends DialogFragment implements AdapterView.OnItemClickListener{
    /**
     * Must be set before the user taps a filter, as the tap calls it without a check.
     */
    private WOFilterListener changeListener;
    public void setAssigneedListener(WOFilterListener listener)
    {
        changeListener=listener;
    }

    private ListView filterList;
    private FiltersListAdapter adapter;

    public static WorkOrdersFilterFragment newInstance(){
        return  new WorkOrdersFilterFragment();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_filter_list,container,false);

        filterList=(ListView)view.findViewById(R.id.filter_list);
        adapter=new FiltersListAdapter(getActivity());


        filterList.setAdapter(adapter);
        filterList.setOnItemClickListener(this);
        // getDialog() is non-null only when the fragment is shown as a dialog, so this fragment
        // must be shown that way.
        this.getDialog().setTitle(R.string.action_filter_wo);
        return  view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reports the filter's own index from the adapter item, not the list position.
        int filterIndex=adapter.getItem(position).getIndex();
        changeListener.onFilterSelected(filterIndex);
        dismiss();
    }
    public interface WOFilterListener
    {
        void  onFilterSelected(int index);
    }
}
