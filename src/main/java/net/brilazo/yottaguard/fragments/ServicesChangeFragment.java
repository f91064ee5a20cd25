/*
 * Dialog that lists the available services. Tapping the service already saved under
 * "SERVICE_IN_USE" just closes the dialog. Tapping another one saves its index, starts that
 * service's home activity and finishes the host activity, so the new home screen replaces the old
 * one.
 */
package net.brilazo.yottaguard.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.ServicesListAdapter;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaguard.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;

/**************************************************************************
 * ServicesChange Fragment,Fragment class for loading the Services Dialog.
 */
public class ServicesChangeFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Single-choice list backed by servicesListAdapter, which supplies the service entry for each
     * position.
     */
    ListView myList;
    private ServicesListAdapter servicesListAdapter;

    public static ServicesChangeFragment newInstance() {
        return new ServicesChangeFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog window, not a container, hosts the view.
        View view = inflater.inflate(R.layout.fragment_service_change, null, false);
        myList = (ListView) view.findViewById(R.id.service_list);
        // getDialog() is non-null only while the fragment is shown as a dialog; embedding it as a
        // plain fragment would throw here.
        getDialog().setTitle("Services Available");
        servicesListAdapter = new ServicesListAdapter(getActivity());
        myList.setAdapter(servicesListAdapter);
        myList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        myList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
        // Dismisses first, so the dialog closes whether or not the service changes.
        dismiss();
        // When nothing is saved yet, the YOTTA_INSPECTION index is the default. So on first use,
        // tapping the inspection service returns here without starting anything.
        if (PrefManager.getInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex())
                == servicesListAdapter.getItem(position).getIndex())
            return;
        // Each branch saves the index before starting the activity, so the new home screen can
        // already read the chosen service.
        if (servicesListAdapter.getItem(position).getIndex() ==
                YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
            PrefManager.saveInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
            startActivity(new Intent(getActivity(), InspectionHomeActivity.class));
        } else if (servicesListAdapter.getItem(position).getIndex()
                == YottaServicesAvailable.YOTTA_WORKORDER.getIndex()) {
            PrefManager.saveInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_WORKORDER.getIndex());
            startActivity(new Intent(getActivity(), WorkOrderHomeActivity.class));
        } else if (servicesListAdapter.getItem(position).getIndex()
                == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            PrefManager.saveInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
            startActivity(new Intent(getActivity(), WoHomeActivity.class));
        } else if (servicesListAdapter.getItem(position).getIndex()
                == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            PrefManager.saveInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_PROJECTS.getIndex());
            startActivity(new Intent(getActivity(), PWOHomeActivity.class));
        } else if (servicesListAdapter.getItem(position).getIndex()
                == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            PrefManager.saveInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex());
            startActivity(new Intent(getActivity(), ProjectInspectionHomeActivity.class));
        }
        // Runs for any choice different from the saved one. If no branch matched, the host still
        // closes without starting a replacement activity.
        getActivity().finish();


    }
}
