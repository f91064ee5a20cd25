/*
 * Lists the user's work orders and opens NewWorkOrderActivity either to view a tapped order or to
 * edit a newly created one. The chosen order is handed over by making it the application's current
 * work order, which the detail screens read back. As a request listener, it shows the progress bar
 * when a request starts and hides it on a result or on a failure message. On an unauthorized
 * response it asks the host activity for a re-login dialog if the token has expired.
 */
package net.brilazo.yottaguard.workorder.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderListAdapter;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class WorkOrderFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnRequestListener, View.OnClickListener {
    private ListView workOrders;
    private WorkOrderListAdapter adapter;
    private ProgressBar progressBar;
    private ImageButton newWorkOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_order_layout, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.work_order_progress);
        newWorkOrder = (ImageButton) view.findViewById(R.id.add_workorder);
        setHasOptionsMenu(true);
        workOrders = (ListView) view.findViewById(R.id.work_orders);
        workOrders.setOnItemClickListener(this);
        newWorkOrder.setOnClickListener(this);
        // The spinner stays hidden until onRequestStart shows it.
        manageProgressBar(View.INVISIBLE);
        getUserWorkOrders();
        return view;
    }

    /**
     * Fetches orders when the application already holds a profile, and otherwise goes through
     * getProfile first.
     */
    private void getUserWorkOrders() {
        UserProfile profile = getYottaApplication().getProfile();
        if (profile != null) {
            getWorkOrders(profile);
        } else {
            getProfile();
        }
    }

    private void getProfile() {
    }

    private void getWorkOrders(UserProfile profile) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WorkOrder workOrder = adapter.getItem(position);
        // Setting VIEW before the order becomes current lets the detail screens read the mode.
        // Because VIEW is not NEW, the audio page then builds its after section.
        workOrder.state = WorkOrderState.VIEW;
        getYottaApplication().setCurrentWorkOrder(workOrder);
        startWorkOrder();
    }

    private void startWorkOrder() {
        Intent workOrder = new Intent(getActivity(), NewWorkOrderActivity.class);
        startActivity(workOrder);
    }

    @Override
    public <T> void onRequestResult(DataResult<T> result) {
        manageProgressBar(View.GONE);
    }

    /**
     * Takes one of the View visibility constants: VISIBLE, INVISIBLE or GONE.
     */
    public void manageProgressBar(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public <T> void onRequestStart() {
        manageProgressBar(View.VISIBLE);
    }

    @Override
    public <T> void onRequestFail(DataResult<T> result) {

    }

    @Override
    public <T> void onRequestFail(String message) {
        // The spinner is hidden and the message is shown as a short toast.
        manageProgressBar(View.GONE);
        shortToast(message);
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {
        // Casts the host to BaseActivity. If the token has not expired, the response is ignored.
        if (((BaseActivity) getActivity()).hasTokenExpired()) {
            ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_workorder) {
            YottaApplication yotta = (YottaApplication) getActivity().getApplication();
            // The application creates the new order and makes it current, and WorkOrderController
            // saves it before the editor activity opens.
            WorkOrder workOrder = yotta.createWorkOrder();
            yotta.setCurrentWorkOrder(workOrder);
            new WorkOrderController(getActivity())
                    .saveWorkOrder(workOrder);
            startWorkOrder();
        }
    }
}
