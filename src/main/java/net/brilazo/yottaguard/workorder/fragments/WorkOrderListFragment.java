/*
 * Shows one category of work orders in a list and reloads it when the user picks another drawer
 * entry or a local broadcast arrives. fragmentType indexes WorkOrderDrawerOptions.values().
 * loadData maps it either to a read of locally stored drafts or to an asynchronous server request,
 * whose reply comes back to this fragment through the OnRequestListener callbacks. For the
 * assigned and in-progress categories, onRequestResult first reconciles the server list with the
 * local store in checkToUpdateEntries and then shows the local records, so the list matches what
 * was saved. isLoadingData, loadingType and ignoreResponse keep one load running at a time and
 * make a late reply for an older category trigger a reload instead of being shown. Tapping a row
 * stores that work order on the application and opens the work order screen.
 */
package net.brilazo.yottaguard.workorder.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.listeners.NavigationClickListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderListAdapter;
import net.brilazo.yottaguard.workorder.api.builder.WorkOrderBuilder;
import net.brilazo.yottaguard.workorder.api.request.GetWorkOrderRequest;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;
import net.brilazo.yottaguard.workorder.model.WorkOrderMedia;

public class WorkOrderListFragment extends BaseFragment implements View.OnClickListener,
        OnRequestListener, NavigationClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = WorkOrderListFragment.class.getSimpleName();
    private ListView workorderList;
    private TextView noDataView;
    private ProgressBar progress;
    private Context context;
    private WorkOrderController wc;
    private static final int NEW_INSPECTION_CODE = 1000;
    public static final String TYPE = "WORKORDER_TYPE";
    /**
     * Position in WorkOrderDrawerOptions.values() of the category to show; it is 0 when the
     * fragment has no arguments, and navigation clicks change it.
     */
    private int fragmentType;
    /**
     * Shadowed by a local variable of the same name in checkToUpdateEntries.
     */
    private ArrayList<WorkOrder> assignedList;
    private WorkOrderListAdapter adapter;
    /**
     * True from the start of loadData until a result or failure is handled; while it is set,
     * navigation clicks only change fragmentType.
     */
    private boolean isLoadingData = false;
    /**
     * Set for drafts, which are read locally, so a network reply still in flight from an earlier
     * load is dropped instead of replacing them.
     */
    private boolean ignoreResponse;
    /**
     * The category the running load was started for; onRequestResult compares it with fragmentType
     * to spot replies that belong to an older choice.
     */
    private int loadingType;
    /**
     * Action of the local broadcast that makes this list reload; WorkOrderSummaryFragment sends it
     * after completing a work order.
     */
    public static final String WORKORDER_RECEIVER = "UPDATE_RECEIVER";
    public static final int UPDATE_DATA = 1001;
    private ImageButton addWorkOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments, or without the TYPE key, getInt yields 0 and the first drawer option
        // is used.
        fragmentType = (bundle == null) ? 0 : bundle.getInt(TYPE);
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered on attach and removed in onDestroy; between the two, every WORKORDER_RECEIVER
        // broadcast clears the list and reloads the current category.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter(WORKORDER_RECEIVER));
        // Controller over the local work order store, used for drafts, offline lists and the
        // reconciliation in checkToUpdateEntries.
        wc = new WorkOrderController(getActivity());
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workorder_list_layout, container, false);
        context = getActivity();
        workorderList = (ListView) v.findViewById(R.id.workorder_list);
        addWorkOrder = (ImageButton) v.findViewById(R.id.add_workorder);
        addWorkOrder.setOnClickListener(this);
        workorderList.setOnItemClickListener(this);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        // The host must be WorkOrderHomeActivity or this cast throws; the fragment registers
        // itself there so drawer choices reach onNavigationClick.
        WorkOrderHomeActivity workOrderHomeActivity = (WorkOrderHomeActivity) getActivity();
        noDataView = (TextView) v.findViewById(R.id.nodata_view);
        workOrderHomeActivity.setNavigationClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void loadData() {
        isLoadingData = true;
        progress.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        ignoreResponse = false;
        loadingType = fragmentType;
        // values() is indexed directly by fragmentType, so the value must lie within the enum's
        // range or this throws ArrayIndexOutOfBoundsException.
        WorkOrderDrawerOptions option = WorkOrderDrawerOptions.values()[fragmentType];
        switch (option)
        {   case DRAFTS:
            {   ignoreResponse = true;
                // Drafts are the locally stored NEW work orders, so no request is made and the
                // list fills right away.
                setDataToList(getWorkOrdersList());
                break;
            }
            case SUBMITTED:
                getSubmittedWorkOrders();
                break;
            case PENDING_APPROVAL:
                getPendingWorkOrders();
                break;
            case MYWORKORDERS:
                getMyWorkOrders();
                break;
            case INPROGRESS:
                getInProgressWorkOrders();
                break;
            case COMPLETED:
                getCompletedWorkOrders();
                break;
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The old adapter is removed first because setDataToList keeps whatever adapter is set
            // when the new result is empty.
            workorderList.setAdapter(null);
            progress.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            loadData();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        UserProfile profile = getYottaApplication().getProfile();
        // The menu appears only when the profile grants at least one of inspection, template work
        // order or project work order rights.
        if(Utils.inspectionsEnabled(profile
                .inspectionRights) || Utils
                .templateWORightsEnabled(profile.templateWORights) || Utils.projectWORightsEnabled(profile.pwoRights)) {
            inflater.inflate(R.menu.workorder_main_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private List<WorkOrder> getWorkOrdersList()
    {
        return wc.getAllWorkOrders(WorkOrderState.NEW);
    }

    private void startWorkOrder() {
        Intent intent = new Intent(getActivity(), NewWorkOrderActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.add_workorder) {
            createNewWorkOrder();
        }
    }

    private void createNewWorkOrder() {
        FragmentManager fm = getFragmentManager();
        CreateWorkOrderFragment createWorkOrderFragment = CreateWorkOrderFragment.newInstance();
        createWorkOrderFragment.show(fm, "dialog");
    }
    @Override
    public <Result> void onRequestStart() {
    }


    @Override
    public <Result> void onRequestResult(DataResult<Result> result) {
        // The reply belongs to a category the user has since left. It is discarded and a load for
        // the current fragmentType starts, because onNavigationClick did not start one while this
        // load was running.
        if (loadingType != fragmentType) {
            loadData();
            return;
        }
        if(!ignoreResponse) {
            if (result != null) {
                // A reply that is not marked successful, or that has no entities, takes the error
                // branch.
                if (result.successful && result.entities != null) {
                    // For these two categories the server list is merged into the local store and
                    // the list is then read back from it; other categories show the server
                    // entities as received.
                    if (fragmentType == WorkOrderDrawerOptions.MYWORKORDERS.getIndex()) {
                        checkToUpdateEntries((List<WorkOrder>) result.entities);
                        setDataToList(getLocalAssignedWO());
                    } else if (fragmentType == WorkOrderDrawerOptions.INPROGRESS.getIndex()) {
                        checkToUpdateEntries((List<WorkOrder>) result.entities);
                        setDataToList(getAllLocalInprogressWorkOrders());
                    } else
                        setDataToList((List<WorkOrder>) result.entities);
                } else {
                        longToast(getString(R.string.error_login));
                        progress.setVisibility(View.GONE);
                        isLoadingData = false;
                }
            }
        }
    }

    /**
     * Deletes local work orders no longer returned by the server, saves new ones
     * and moves approved ones to in progress when the server says so.
     */
    private void checkToUpdateEntries(List<WorkOrder> result)
    {
        // Local approved, in-progress and completed work orders, compared against the server list
        // by id, ignoring case.
        ArrayList<WorkOrder> assignedList = getTechnicianWOList(true);
        boolean isPresent = false;
        // First pass: a local order whose id matches no server id is deleted. Example: with local
        // A and B and server B and C, A is deleted.
        for(WorkOrder order : assignedList)
        {
            isPresent = false;
            for(int i = 0 ;i < result.size() && !isPresent; i++)
            {
                WorkOrder temp = result.get(i);
                if(order.workOrderId.equalsIgnoreCase(temp.workOrderId))
                    isPresent = true;
            }
            if(!isPresent)
            {
                wc.deleteWorkOrder(order);
            }
        }

        // Second pass: in the example, C is new and is saved with a state taken from its statusId;
        // B is saved again only if it is locally approved and the server reports a different
        // status. Ids must be non-null or equalsIgnoreCase throws.
        for(WorkOrder order : result)
        {
            WorkOrder existingWo = null;
            isPresent = false;
            for(int i = 0 ;i < assignedList.size() && !isPresent; i++)
            {
                WorkOrder temp = assignedList.get(i);
                if(order.workOrderId.equalsIgnoreCase(temp.workOrderId)) {
                    isPresent = true;
                    existingWo = temp;
                }
            }
            if(!isPresent) {
                // A new order whose statusId is neither approved nor in progress is saved without
                // its state being set here.
                if (order.statusId == WorkOrderState.APPROVED.getIndex())
                    order.state = WorkOrderState.APPROVED;
                else if (order.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                    order.state = WorkOrderState.INPROGRESS;
                    order.isUpdatedToProgress = true;
                }
                wc.saveWorkOrder(order);
            }else {
                if(existingWo != null && existingWo.statusId == WorkOrderState
                        .APPROVED.getIndex() && existingWo.statusId != order
                        .statusId){
                    // Only a move to in progress changes the local record; for any other new
                    // server status the approved record is saved unchanged.
                    if (order.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                        existingWo.statusId =(WorkOrderState.INPROGRESS.getIndex());
                        existingWo.state = WorkOrderState.INPROGRESS;
                        existingWo.isUpdatedToProgress = true;
                    }
                    wc.saveWorkOrder(existingWo);
                }
            }
        }
    }

    @Override
    public <Result> void onRequestFail(String message) {
        // Failure ends the load without touching the list, so whatever it showed before stays.
        progress.setVisibility(View.GONE);
        isLoadingData = false;
    }

    @Override
    public <Result> void onRequestFail(DataResult<Result> result) {
        progress.setVisibility(View.GONE);
        isLoadingData = false;
        shortToast(result.message);
    }

    @Override
    public <Result> void onRequestUnAuthorized(DataResult<Result> result) {
        BaseActivity activity = (BaseActivity) getActivity();

        // A re-login dialog appears only when the activity reports an expired token.
        if (activity.hasTokenExpired()) {
            activity.showReLoginDialog(getString(R.string.authorization_expired));
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter is the one last set by setDataToList, so position indexes the list currently
        // shown.
        WorkOrder workOrder =adapter.getItem(position);
        // Any order that is neither NEW nor INPROGRESS is switched to VIEW state and given an
        // empty WorkOrderMedia before it becomes the current work order.
        if (workOrder.state != WorkOrderState.NEW && workOrder.state !=
                WorkOrderState.INPROGRESS){
            workOrder.state = WorkOrderState.VIEW;
            workOrder.media = new WorkOrderMedia();
        }
        getYottaApplication().setCurrentWorkOrder(workOrder);
        startWorkOrder();
    }
    private List<WorkOrder> getAllLocalInprogressWorkOrders(){
        return wc.getAllWorkOrders(WorkOrderState.INPROGRESS);
    }
    private List<WorkOrder> getAllLocalCompletedWorkOrders(){
        return wc.getAllWorkOrders(WorkOrderState.COMPLETED);
    }

    private void setDataToList(List<WorkOrder> result)
    {
        // Views are touched only while the fragment is attached or visible, but isLoadingData is
        // cleared either way so later navigation can load again.
        if(isAdded() || isVisible()) {
            progress.setVisibility(View.GONE);
            // An empty result shows the no-data text and leaves the current adapter in place;
            // result must not be null.
            if (result.size() > 0) {
                adapter = new WorkOrderListAdapter(getActivity(), result);
                workorderList.setAdapter(adapter);
                noDataView.setVisibility(View.GONE);
            } else
                noDataView.setVisibility(View.VISIBLE);
        }
        isLoadingData = false;
    }

    @Override
    public void onNavigationClick(int fragmentType){
        // The list is cleared right away, even when the new load is deferred to the reply of the
        // running one.
        workorderList.setAdapter(null);
        this.fragmentType = fragmentType;
        // A click during a load only changes fragmentType; the running load's reply then
        // starts a load for the new type.
        if(!isLoadingData)
        loadData();
    }

    private void getPendingWorkOrders()
    {
        // Each request method binds a WorkOrderBuilder to this fragment with a TypeToken for
        // List<WorkOrder>, so the reply arrives in onRequestResult with entities of that list
        // type; among them only requestType and the task flag differ.
        GetWorkOrderRequest getWoRequest = new GetWorkOrderRequest();
        Type returnType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        getWoRequest.requestDelegate = new WorkOrderBuilder<>(this, returnType);
        getWoRequest.requestType = WorkOrderBuilder.WorkOrderRequest.GET_PENDING_WO;
        getWoRequest.context = getActivity();

        DataApiAsyncTask asyncShow = new DataApiAsyncTask(true, getActivity(), null);
        asyncShow.execute(new AbstractDataRequest[]{getWoRequest});
    }

    private void getSubmittedWorkOrders()
    {
        GetWorkOrderRequest getWoRequest = new GetWorkOrderRequest();
        Type returnType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        getWoRequest.requestDelegate = new WorkOrderBuilder<>(this, returnType);
        getWoRequest.requestType = WorkOrderBuilder.WorkOrderRequest.GET_SUBMITTED_WO;
        getWoRequest.context = getActivity();

        // This request passes false as the first DataApiAsyncTask argument, where the other
        // requests pass true.
        DataApiAsyncTask asyncShow = new DataApiAsyncTask(false, getActivity(), null);
        asyncShow.execute(new AbstractDataRequest[]{getWoRequest});
    }



    private List<WorkOrder> getLocalAssignedWO()
    {
        // Assigned work orders are the locally stored APPROVED ones.
        return wc.getAllWorkOrders(WorkOrderState.APPROVED);
    }



    private void getMyWorkOrders()
    {
        // Offline, the assigned list falls back to local approved work orders; the pending,
        // submitted and completed lists make their request without this check.
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            GetWorkOrderRequest getWoRequest = new GetWorkOrderRequest();
            Type returnType = new TypeToken<List<WorkOrder>>() {
            }.getType();
            getWoRequest.requestDelegate = new WorkOrderBuilder<>(this, returnType);
            getWoRequest.requestType = WorkOrderBuilder.WorkOrderRequest.GET_MY_WORKORDERS;
            getWoRequest.context = getActivity();

            DataApiAsyncTask asyncShow = new DataApiAsyncTask(true, getActivity(), null);
            asyncShow.execute(new AbstractDataRequest[]{getWoRequest});
        }
        else {
            setDataToList(getLocalAssignedWO());
        }
    }

    private void getInProgressWorkOrders()
    {
        // Offline, the locally stored in-progress work orders are shown instead.
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            GetWorkOrderRequest getWoRequest = new GetWorkOrderRequest();
            Type returnType = new TypeToken<List<WorkOrder>>() {
            }.getType();
            getWoRequest.requestDelegate = new WorkOrderBuilder<>(this, returnType);
            getWoRequest.requestType = WorkOrderBuilder.WorkOrderRequest.GET_INPROGRESS_WO;
            getWoRequest.context = getActivity();

            DataApiAsyncTask asyncShow = new DataApiAsyncTask(true, getActivity(), null);
            asyncShow.execute(new AbstractDataRequest[]{getWoRequest});
        }
        else {
            setDataToList(getAllLocalInprogressWorkOrders());
        }
    }

    private void getCompletedWorkOrders()
    {
        GetWorkOrderRequest getWoRequest = new GetWorkOrderRequest();
        Type returnType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        getWoRequest.requestDelegate = new WorkOrderBuilder<>(this, returnType);
        getWoRequest.requestType = WorkOrderBuilder.WorkOrderRequest.GET_COMPLETED_WO;
        getWoRequest.context = getActivity();

        DataApiAsyncTask asyncShow = new DataApiAsyncTask(true, getActivity(), null);
        asyncShow.execute(new AbstractDataRequest[]{getWoRequest});
    }
    public void showAddWOButton(){
        // Public so the host can reveal the add button; nothing else in this class changes its
        // visibility.
        addWorkOrder.setVisibility(View.VISIBLE);
    }

    private ArrayList<WorkOrder> getTechnicianWOList(boolean includeCompleted){
        // The controller's list is cast to ArrayList and extended in place with in-progress orders
        // and, when includeCompleted is set, completed ones.
        ArrayList<WorkOrder> myWorkOrders = (ArrayList<WorkOrder>) wc.getAllWorkOrders
                (WorkOrderState.APPROVED);

       List<WorkOrder> inprogressOrders = wc.getAllWorkOrders(WorkOrderState.INPROGRESS);
        myWorkOrders.addAll(inprogressOrders);
        if(includeCompleted){
            List<WorkOrder> completedOrders = wc.getAllWorkOrders
                    (WorkOrderState.COMPLETED);
            myWorkOrders.addAll(completedOrders);
        }

        YLog.e(TAG, "MyWork Orders Size" + myWorkOrders.size());
        return myWorkOrders;
    }

}
