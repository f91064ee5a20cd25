/*
 * Shows a list of work orders with a progress bar and an add button, and hands the chosen or newly
 * created work order to NewWorkOrderActivity. onCreateView wires the list and button, then starts
 * loading based on whether the application already holds a user profile. A list tap marks the
 * order as VIEW, and an add tap creates and saves a fresh order. Both store the order as the
 * application's current work order before starting the activity. Request callbacks toggle the
 * progress bar, toast errors and offer re-login when the token has expired.
 */
package net.brilazo.yottaguard.templatewo.fragments;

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
import net.brilazo.yottaguard.api.result.ProfileResult;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderListAdapter;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class WorkOrderFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnRequestListener,View.OnClickListener{
    private WorkOrderListAdapter adapter;
    private ListView workOrders;
    private ProgressBar progressBar;
    private ImageButton newWorkOrder;

    /**
     * Separate callbacks for the profile request. A result is only acted on when it is non-null,
     * successful and carries an entity, which is cast to ProfileResult. Unlike the fragment's own
     * handler, an unauthorized response with an unexpired token is toasted.
     */
    private OnRequestListener profileBuilderHandler = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            manageProgressBar(View.VISIBLE);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            if (dataResult == null || !dataResult.successful || dataResult.entity == null) {
                return;
            }

            boolean bool = ((ProfileResult) dataResult.entity).successful;
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {
        }

        @Override
        public <T> void onRequestFail(String errorMessage) {
            manageProgressBar(View.GONE);
            shortToast(errorMessage);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            // The host activity must be a BaseActivity; any other host makes this cast throw
            // ClassCastException.
            if (((BaseActivity) getActivity()).hasTokenExpired()) {
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(dataResult.toString());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.work_order_layout, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.work_order_progress);
        newWorkOrder=(ImageButton) view.findViewById(R.id.add_workorder);
        setHasOptionsMenu(true);
        workOrders = (ListView) view.findViewById(R.id.work_orders);
        workOrders.setOnItemClickListener(this);
        newWorkOrder.setOnClickListener(this);
        // INVISIBLE keeps the bar's layout space until the first request starts, whereas request
        // endings use GONE.
        manageProgressBar(View.INVISIBLE);
        getUserWorkOrders();
        return view;
    }

    /**
     * A profile already cached in the application goes straight to the work-order load; otherwise
     * the profile is fetched first.
     */
    private void getUserWorkOrders() {
        UserProfile profile = getYottaApplication().getProfile();
        if (profile != null) {
            getWorkOrders(profile);
        } else {
            getProfile();
        }
    }

    private void getWorkOrders(UserProfile profile) {
    }

    private void getProfile() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WorkOrder workOrder = adapter.getItem(position);
        // The order is switched to VIEW before being published as current, so the opened activity
        // sees it in that state.
        workOrder.state=WorkOrderState.VIEW;
        getYottaApplication().setCurrentWorkOrder(workOrder);
        startWorkOrder();

    }

    /**
     * The intent carries no extras; the activity gets its order only from the application's
     * current work order set just before.
     */
    private void startWorkOrder() {
        startActivity(new Intent(getActivity(),NewWorkOrderActivity.class));
    }

    @Override
    public <T> void onRequestStart() {
        manageProgressBar(View.VISIBLE);
    }

    @Override
    public <T> void onRequestResult(DataResult<T> dataResult) {
        manageProgressBar(View.GONE);
    }

    @Override
    public <T> void onRequestFail(DataResult<T> dataResult) {

    }

    @Override
    public <T> void onRequestFail(String errorMessage) {
        manageProgressBar(View.GONE);
        shortToast(errorMessage);

    }

    /**
     * Only an expired token triggers the re-login dialog; other unauthorized results are ignored
     * here.
     */
    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
        if (((BaseActivity) getActivity()).hasTokenExpired()) {
            ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
        }
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE, and must only be called after onCreateView has
     * assigned progressBar.
     */
    public void manageProgressBar(int visibilityStatus) {
        progressBar.setVisibility(visibilityStatus);
    }

    @Override
    public void onClick(View v) {
        // Only the add button is handled; clicks from any other view fall through the switch and
        // do nothing.
        switch (v.getId()) {
            case R.id.add_workorder:

                final YottaApplication application=(YottaApplication)getActivity().getApplication();
                // The new order is made current and passed to the controller's save before the
                // activity starts, so it is in place when the activity opens.
                WorkOrder  workOrder = application.createWorkOrder();
                application.setCurrentWorkOrder(workOrder);
                WorkOrderController controller=new WorkOrderController(getActivity());
                controller.saveWorkOrder(workOrder);
                startWorkOrder();
                break;
        }
    }
}
