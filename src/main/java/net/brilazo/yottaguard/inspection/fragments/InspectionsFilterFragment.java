package net.brilazo.yottaguard.inspection.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionFiltersAdapter;

/**
 * This fragment is responsible to filter the inspection that need to display in list.
 */
public class InspectionsFilterFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView filterList;
    private InspectionFiltersAdapter adapter;
    private InspectionFilterListener changeListener;

    /**
     * This interface should be implemented by activity that need to get changes on filter selections.
     */
    public interface InspectionFilterListener {
        /**
         * This method is called whenever user select a value from filter list dialog
         *
         * @param index Selected filter index.
         */
        void onFilterSelected(int index);
    }

    /**
     * This must be called before the user taps an item, because onItemClick calls the listener
     * without a null check.
     */
    public void setAssigneedListener(InspectionFilterListener listener) {
        changeListener = listener;
    }

    /**
     * This method returns a new instance of InspectionsFilterFragment.
     *
     * @return instance of InspectionsFilterFragment
     */
    public static InspectionsFilterFragment newInstance() {
        InspectionsFilterFragment fragment = new InspectionsFilterFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_filter_list, container, false);
        filterList = (ListView) layout.findViewById(R.id.filter_list);
        adapter = new InspectionFiltersAdapter(getActivity());
        filterList.setAdapter(adapter);
        filterList.setOnItemClickListener(this);
        // The host must be an InspectionHomeActivity, because the dialog title comes from its
        // profile literals.
        getDialog().setTitle(((InspectionHomeActivity) getActivity()).getApp().getProfile().literals.lbl_action_filter_inspection);
        return layout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The filter's own index is reported, not the list position. The dialog then closes after
        // a single choice.
        int index = adapter.getItem(position).getIndex();
        changeListener.onFilterSelected(index);
        dismiss();
    }
}
