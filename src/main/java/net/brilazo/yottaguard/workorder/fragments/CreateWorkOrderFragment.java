/*
 * Dialog that lets the user pick a work order type from a single-choice list and then opens the
 * work order editor. A tap creates a new work order through the application and marks it NEW. It
 * then sets the quick flag from the chosen row and stores the order as the application's current
 * work order. Only after that does it start NewWorkOrderActivity with a type code.
 */
package net.brilazo.yottaguard.workorder.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class CreateWorkOrderFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Row positions in the work_order_type string array; a tap on any row past these two starts no
     * activity.
     */
    private static final int QUICK_WO = 0;
    private static final int DETAILED_WO = 1;
    ListView myList;

    public static CreateWorkOrderFragment newInstance() {
        return new CreateWorkOrderFragment();
    }

    public CreateWorkOrderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_change, null, false);
        myList = (ListView) view.findViewById(R.id.service_list);
        getDialog().setTitle(getResources().getString(R.string.work_order_type));
        myList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice,
                getResources().getStringArray(R.array.work_order_type)));
        myList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        myList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The dialog is dismissed first, but the host activity is still read afterwards to reach
        // the application.
        dismiss();
        final YottaApplication application = (YottaApplication) getActivity().getApplication();
        final WorkOrder currentWorkOrder = application.createWorkOrder();
        currentWorkOrder.state = WorkOrderState.NEW;
        if (position == QUICK_WO) {
            currentWorkOrder.isQuickWorkOrder = true;
            // Only the type code goes in the intent; the work order itself is held by the
            // application as its current work order.
            application.setCurrentWorkOrder(currentWorkOrder);
            // Code 1001 marks a quick work order and 1002 a detailed one in the "work_order_type"
            // extra.
            startWorkOrder(1001);
        } else if (position == DETAILED_WO) {
            currentWorkOrder.isQuickWorkOrder = false;
            application.setCurrentWorkOrder(currentWorkOrder);
            startWorkOrder(1002);
        }
    }

    private void startWorkOrder(int woId) {
        final Intent newWo = new Intent(getActivity(), NewWorkOrderActivity.class);
        newWo.putExtra("work_order_type", woId);
        startActivity(newWo);
    }
}
