/*
 * Inflates the setup layout and, while creating its view, asks the host InspectionHomeActivity to
 * run getInspectionEssentials.
 */
package net.brilazo.yottaguard.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;

/**
 * A simple {@link BaseFragment} subclass.
 */
public class YottaSetupFragment extends BaseFragment {


    public YottaSetupFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yotta_setup, container,false);
        // Runs every time the view is created, for example on returning from the back stack, not
        // just once.
        setUpYotta();
        return view;
    }

    public void setUpYotta(){
        // The cast requires the host to be InspectionHomeActivity; any other host throws
        // ClassCastException.
        final InspectionHomeActivity homeActivity = ((InspectionHomeActivity)getActivity());
        homeActivity.getInspectionEssentials();
    }

}
