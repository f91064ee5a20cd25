/*
 * Shows work orders in a RecyclerView, choosing what to load from an index that comes first from
 * the fragment arguments and later from drawer navigation clicks. loadData resets the view state
 * and dispatches through loadOnlyWOData, either to a local WOController query or to a server
 * request that reports back to onRequestResult. For the assigned, in-progress and returned views,
 * server lists are first merged into the local store and the list is then redrawn from local data;
 * other views show the server list directly. A local broadcast triggers a reload, tapping a row
 * opens the work order, and swiping right opens its project.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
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
import net.brilazo.yottaguard.listeners.TemplateListTouchListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.pwo.activities.ProjectDetailsActivity;
import net.brilazo.yottaguard.pwo.adapters.PwoListAdapter;
import net.brilazo.yottaguard.pwo.enums.ProjectsDrawerOptions;
import net.brilazo.yottaguard.pwo.model.Project;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaguard.templatewo.api.builder.WorkOrderBuilder;
import net.brilazo.yottaguard.templatewo.api.request.GetWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

/**
 * Acts as the listener for its own work order requests, as the navigation listener of the host
 * WoHomeActivity and as the listener of the filter dialog.
 */
public class TemplateWOListFragment extends BaseFragment implements OnRequestListener, NavigationClickListener, WorkOrdersFilterFragment.WOFilterListener {

    /**
     * Action of the local broadcast that reloads this list; with the boolean extra
     * UPDATE_WO_LOCAL_DATA set, the in-progress and drafts views reread the local store instead of
     * calling the server.
     */
    public static final String WORKORDER_RECEIVER = "UPDATE_RECEIVER";
    private static final String TAG = TemplateWOListFragment.class.getSimpleName();
    /**
     * Argument key for the view index stored in fragmentType; TRIGGER below is the key for
     * fragmentTrigger.
     */
    public static final String TYPE = "WORKORDER_TYPE";
    public static final String TRIGGER = "WORKORDER_TRIGGER";
    /**
     * Trigger values checked in onRequestResult: WO_TRIGGER matches the view index against
     * WorkOrderDrawerOptions, PWO_TRIGGER against ProjectsDrawerOptions.
     */
    public static final int WO_TRIGGER = 1 ;
    public static final int PWO_TRIGGER = 2 ;
    private RecyclerView workorderList;
    private TextView noDataView;
    private TemplateWOListAdapter adapter;
    private PwoListAdapter pwoAdapter;
    private ProgressBar progress;
    /**
     * View index used as a WorkOrderDrawerOptions ordinal; -1 when the fragment has no arguments,
     * and replaced by the drawer position in onNavigationClick.
     */
    private int fragmentType;
    private int fragmentTrigger;
    /**
     * When true, onRequestResult drops server results; only the drafts view sets it, so a late
     * response for an earlier view can't overwrite the local drafts list.
     */
    private boolean ignoreResponse;
    /**
     * True from loadData until setDataToList or onRequestFail(String) clears it; while it is set,
     * drawer clicks change neither the view type nor start a load.
     */
    private boolean isLoadingData = false;
    private ItemTouchHelper itemTouchHelper;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Local work order store, created in onAttach, so every local query needs the fragment to be
     * attached first.
     */
    private WOController wc;

    /**
     * Puts the view index and trigger into the fragment arguments, which onCreate reads back and
     * which the framework keeps when it recreates the fragment.
     */
    public static Fragment getInstance(int type, int trigger) {
        Fragment fragment = new TemplateWOListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putInt(TRIGGER, trigger);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // With no arguments the type is -1 and the trigger is 0; a trigger of 0 matches neither
        // WO_TRIGGER nor PWO_TRIGGER, so onRequestResult then shows no server data.
        fragmentType = bundle == null ? -1 : bundle.getInt(TYPE);
        fragmentTrigger = bundle == null ? 0 : bundle.getInt(TRIGGER);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered on attach and unregistered in onDestroy; any broadcast with action
        // WORKORDER_RECEIVER reaches mMessageReceiver during that time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(WORKORDER_RECEIVER));
        wc = new WOController(getActivity());
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_templatewo_list_layout, container, false);
        workorderList = (RecyclerView) v.findViewById(R.id.workorder_list);
        // Taps are turned into list positions by TemplateListTouchListener and resolved against
        // the adapter field in onListItemClick.
        workorderList.addOnItemTouchListener(
                new TemplateListTouchListener(getActivity(), onListItemClick)
        );
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.wo_list_refresh);
        workorderList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        workorderList.setLayoutManager(llm);
        // Connects simpleItemTouchCallback, which allows right swipes only and no dragging.
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(workorderList);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        noDataView = (TextView) v.findViewById(R.id.nodata_view);
        ((WoHomeActivity)getActivity()).setNavigationClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // Without a valid view type there is nothing to load, so the pull is ignored.
                if(fragmentType < 0) {}
                else {
                    // Passing true keeps the central progress bar hidden because the swipe spinner
                    // already shows; setDataToList stops the spinner.
                    loadData(true);
                }
            }
        });
        return v;
    }

    private TemplateListTouchListener.OnItemClickListener onListItemClick =
            new TemplateListTouchListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    WorkOrder wo = adapter.getItem(position);
                    YLog.d("Wo Id", wo.templateWorkOrderId);
                    // A work order that is still being submitted can't be opened; the user only
                    // sees a toast.
                    if (wo.isWoInSubmission) {
                        shortToast(getString(R.string.wo_submission_inp));
                    } else {
                        checkAndOpenWorkOrder(wo);
                    }
                }
            };

    /**
     * Prefers the locally stored copy of the tapped work order, looked up by templateWorkOrderId,
     * so local changes are kept; with no id or no local copy, the list item itself is opened
     * through useSelectedWO.
     */
    private void checkAndOpenWorkOrder(WorkOrder wo) {
        if (wo.templateWorkOrderId != null) {
            WorkOrder workOrder = wc.getWorkOrderForWorkOrderId(wo.templateWorkOrderId);
            if (workOrder == null) {
                useSelectedWO(wo);
            } else {
                // Any state other than NEW, INPROGRESS or RETURNED is changed to VIEW with a fresh
                // WorkOrderMedia; for example, a local APPROVED or COMPLETED copy opens in VIEW
                // state.
                if (workOrder.state != WorkOrderState.NEW) {
                    if (workOrder.state != WorkOrderState.INPROGRESS) {
                        if (workOrder.state != WorkOrderState.RETURNED) {
                            workOrder.state = WorkOrderState.VIEW;
                            workOrder.media = new WorkOrderMedia();
                        }
                    }
                }
                YLog.d("Inside local", workOrder.templateWorkOrderId);
                YLog.d("Inside Local", "" + workOrder.statusId);
                // The changed state is saved to the store first; startWorkOrder passes no extras,
                // so the application's current work order has to be set before the activity
                // starts.
                wc.saveWorkOrder(workOrder);
                getYottaApplication().setCurrentWO(workOrder);
                startWorkOrder();
            }
        } else {
            useSelectedWO(wo);
        }
    }

    /**
     * Applies the same state rule as checkAndOpenWorkOrder, but the list item is not written to
     * the local store.
     */
    private void useSelectedWO(WorkOrder wo) {
        if (wo.state != WorkOrderState.NEW) {
            if (wo.state != WorkOrderState.INPROGRESS && wo.state != WorkOrderState.RETURNED) {
                wo.state = WorkOrderState.VIEW;
                wo.media = new WorkOrderMedia();
            }
        }
        getYottaApplication().setCurrentWO(wo);
        startWorkOrder();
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

    /**
     * Clears the adapter first so old rows vanish during the reload.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            workorderList.setAdapter(null);
            boolean isLocalUpdate = intent.getBooleanExtra("UPDATE_WO_LOCAL_DATA", false);
            // Local updates for the in-progress and drafts views reread the store without a server
            // call; every other case, including a local update for another view, runs a full
            // loadData with the central progress bar.
            if(isLocalUpdate && fragmentType == WorkOrderDrawerOptions.INPROGRESS.getIndex()) {
                setDataToList(getAllLocalInprogressWorkOrders());
            }else if(isLocalUpdate && fragmentType == WorkOrderDrawerOptions.DRAFTS.getIndex()) {
                setDataToList(getWorkOrdersList());
            }else {
                progress.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                loadData(false);
            }
        }
    };

    /**
     * Single entry point for every reload: it marks loading, hides the no-data text, resets
     * ignoreResponse and sets the host's action bar title before dispatching.
     */
    private void loadData(boolean fromPullToRefresh) {
        isLoadingData = true;
        if(!fromPullToRefresh) {
            progress.setVisibility(View.VISIBLE);
        }
        noDataView.setVisibility(View.GONE);
        // Cleared before each dispatch and set again only by the DRAFTS branch, so server results
        // are accepted for every other view.
        ignoreResponse = false;
        if(getActivity() != null) {
            ((WoHomeActivity) getActivity()).setActionBarTitle(R.string.yotta_workorder);
        }
        loadOnlyWOData();
    }

    private void loadOnlyWOData() {
        // fragmentType is used as an ordinal here and must be between 0 and values().length - 1,
        // while other checks compare it with getIndex(), so both numbers must agree for each
        // option.
        WorkOrderDrawerOptions types = WorkOrderDrawerOptions.values()[fragmentType];
        switch (types) {
            case ALL:
                getAllWorkOrders();
                break;
            case DRAFTS:
                // Drafts are the NEW work orders held only in the local store, so no request is
                // sent and any pending server result is dropped.
                ignoreResponse = true;
                setDataToList(getWorkOrdersList());
                break;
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
            case RETURNED:
                getReturnedWorkOrders();
                break;
            case PENDING_REVIEWALS:
                getPendingReviewals();
                break;
            case CLOSED:
                getClosedWorkOrders();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.template_wo_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The service selection is hidden when the profile has no inspection, project work order or
     * project inspection rights; template sync is hidden when the submit right is 0; the filter
     * shows only in the ALL view; with no profile all three are hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        UserProfile userProfile = getYottaApplication().getProfile();
        MenuItem serviceSelection = menu.findItem(R.id.service_selection);
        MenuItem syncTemplates = menu.findItem(R.id.update_templates);
        MenuItem filterData = menu.findItem(R.id.filter_data);
        if (userProfile != null) {
            if (!Utils.inspectionsEnabled(userProfile.inspectionRights) &&
                    !Utils.projectWORightsEnabled(userProfile.pwoRights) &&
                    !Utils.projectInspectionsEnabled(userProfile.pInsRights)) {
                serviceSelection.setVisible(false);
            }
            if (userProfile.templateWORights.submit == 0) {
                syncTemplates.setVisible(false);
            }
            if(fragmentType == WorkOrderDrawerOptions.ALL.getIndex()) {
                filterData.setVisible(true);
            }else {
                filterData.setVisible(false);
            }
        } else {
            serviceSelection.setVisible(false);
            syncTemplates.setVisible(false);
            filterData.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Template sync is delegated to the host's getZones; both items still fall through to the
        // superclass.
        if (item.getItemId() == R.id.update_templates) {
            ((WoHomeActivity)getActivity()).getZones();
        } else if(item.getItemId() == R.id.filter_data) {
            showFilters();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFilters() {
        // The dialog reports the chosen status back to onFilterSelected because this fragment is
        // set as its listener.
        WorkOrdersFilterFragment dialogFragment = WorkOrdersFilterFragment.newInstance();
        dialogFragment.setAssigneedListener(this);
        dialogFragment.show(getActivity().getFragmentManager(), "AssignDialogFragment");
    }

    /**
     * Returns the locally stored NEW work orders shown as drafts; the count is only logged.
     */
    private List<WorkOrder> getWorkOrdersList() {
        List<WorkOrder> workOrders = new WOController(getActivity()).getAllWorkOrders(WorkOrderState.NEW);
        YLog.d(TAG, "" + workOrders.size());
        return wc.getAllWorkOrders(WorkOrderState.NEW);
    }

    /**
     * The activity is started without extras, so callers set the application's current work order
     * first.
     */
    private void startWorkOrder() {
        Intent templateIntent = new Intent(getActivity(),
                                TemplateWorkOrderActivity.class);
        startActivity(templateIntent);
    }

    /**
     * Treats every result as Project entities and hands them to setProjectsToList; a failure
     * message only hides the progress bar and clears isLoadingData.
     */
    private OnRequestListener projectsListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            setProjectsToList((DataResult<Project>)result);
        }

        @Override
        public <T> void onRequestFail(String errorMsg) {
            progress.setVisibility(View.GONE);
            isLoadingData = false;
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // An expired token leads to the re-login dialog; any other unauthorized result is
            // shown as a toast of the result text.
            if(((BaseActivity)getActivity()).hasTokenExpired()) {
                ((BaseActivity)getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            }else {
                shortToast(result.toString());
            }
        }
    };

    /**
     * Results are dropped when ignoreResponse is set or the result is null. A successful result
     * with entities goes to the work order or project handler according to fragmentTrigger; any
     * other result shows the error_login text as a long toast.
     */
    @Override
    public <T> void onRequestResult(DataResult<T> result) {
        if ((!ignoreResponse) && (result != null)) {
            if ((result.successful) && (result.entities != null)) {
                if(fragmentTrigger == WO_TRIGGER) {
                    setWorkOrderData((List<WorkOrder>) result.entities);
                }else if(fragmentTrigger == PWO_TRIGGER) {
                    setWorkOrderForProjects((List<WorkOrder>)result.entities);
                }
            } else {
                longToast(getString(R.string.error_login));
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        }
    }

    /**
     * MYWORKORDERS and INPROGRESS merge the server list into the store and show local APPROVED or
     * INPROGRESS orders; RETURNED syncs the returned list; COMPLETED removes local copies of the
     * completed orders and shows the server list; every other view shows the server list as
     * received.
     */
    private void setWorkOrderData(List<WorkOrder> workOrders) {
        if(fragmentType == WorkOrderDrawerOptions.MYWORKORDERS.getIndex()) {
            checkToUpdateEntries(workOrders);
            setDataToList(getLocalAssignedWO());
        } else if(fragmentType == WorkOrderDrawerOptions.INPROGRESS.getIndex()) {
            checkToUpdateEntries(workOrders);
            setDataToList(getAllLocalInprogressWorkOrders());
        }else if(fragmentType == WorkOrderDrawerOptions.RETURNED.getIndex()) {
            updateLocalReturnedList(workOrders);
            setDataToList(getLocalReturnedWO());
        }else if(fragmentType == WorkOrderDrawerOptions.COMPLETED.getIndex()) {
            checkAndDeleteLocals(workOrders);
            setDataToList(workOrders);
        } else {
            setDataToList(workOrders);
        }
    }

    /**
     * Deletes every local APPROVED or INPROGRESS work order whose templateWorkOrderId equals,
     * case-sensitively, that of a completed server order; server ids must be non-null for the
     * comparison.
     */
    private void checkAndDeleteLocals(List<WorkOrder> workOrders) {
        List<WorkOrder> localList = getTechnicianWOList(false);
        for (WorkOrder order : workOrders){
            for (WorkOrder workOrder : localList){
                if(order.templateWorkOrderId.equals(workOrder.templateWorkOrderId)){
                    wc.deleteWorkOrder(workOrder);
                }
            }
        }
    }

    /**
     * Same as setWorkOrderData, but the view index is compared with ProjectsDrawerOptions and
     * there is no COMPLETED branch.
     */
    private void setWorkOrderForProjects(List<WorkOrder> workOrders) {
        if(fragmentType == ProjectsDrawerOptions.MYWORKORDERS.getIndex()) {
            checkToUpdateEntries(workOrders);
            setDataToList(getLocalAssignedWO());
        } else if(fragmentType == ProjectsDrawerOptions.INPROGRESS.getIndex()) {
            checkToUpdateEntries(workOrders);
            setDataToList(getAllLocalInprogressWorkOrders());
        }else if(fragmentType == ProjectsDrawerOptions.RETURNED.getIndex()) {
            updateLocalReturnedList(workOrders);
            setDataToList(getLocalReturnedWO());
        } else {
            setDataToList(workOrders);
        }
    }

    /**
     * Two passes keep the local RETURNED orders in line with the server list, with ids compared
     * ignoring case. For example, local {A, B} and server {B, C} deletes A, saves C and leaves B
     * unchanged.
     */
    private void updateLocalReturnedList(List<WorkOrder> workOrders) {
        boolean isOnServer;
        for(WorkOrder work : getLocalReturnedWO()){
            int i = 0;
            isOnServer = false;
            // The scan stops at the first match; isOnServer records whether the local order is still on
            // the server.
            while (i < workOrders.size() && !isOnServer){
                WorkOrder order = workOrders.get(i);
                if(work.templateWorkOrderId.equalsIgnoreCase(order.templateWorkOrderId)){
                    isOnServer = true;
                }
                i++;
            }
            if(!isOnServer){
                wc.deleteWorkOrder(work);
            }
        }

        // Reread after the deletions so the second pass compares against what is actually stored.
        List<WorkOrder> localReturnedList = getLocalReturnedWO();
        for (WorkOrder order : workOrders) {
            int i = 0;
            boolean isWOLocal = false;
            while (i < localReturnedList.size() && !isWOLocal) {
                WorkOrder tempWo = localReturnedList.get(i);
                if (order.templateWorkOrderId.equalsIgnoreCase(tempWo.templateWorkOrderId)) {
                    isWOLocal = true;
                }
                i++;
            }
            if (!isWOLocal) {
                // Only server orders whose statusId is the RETURNED index are marked RETURNED and
                // local; other new orders are saved with the state they arrived with.
                if (order.statusId == WorkOrderState.RETURNED.getIndex()) {
                    order.state = WorkOrderState.RETURNED;
                    order.isLocal = true;
                }
                wc.saveWorkOrder(order);
            }
        }
    }

    /**
     * Same two-pass sync for the local APPROVED, INPROGRESS and COMPLETED orders: local orders
     * missing from the server list are deleted, new server orders are saved, and matched ones are
     * updated when their status changed.
     */
    private void checkToUpdateEntries(List<WorkOrder> workOrders) {
        for(WorkOrder localWO : getTechnicianWOList(true)){
            int i = 0;
            boolean isOnServer = false;
            while (i < workOrders.size() && !isOnServer){
                WorkOrder order = workOrders.get(i);
                if(localWO.templateWorkOrderId.equalsIgnoreCase(order.templateWorkOrderId)){
                    isOnServer =true;
                }
                i++;
            }
            if(!isOnServer){
                wc.deleteWorkOrder(localWO);
            }
        }

        // Reread after the deletions so the removed orders don't count as already stored.
        ArrayList<WorkOrder> localList = getTechnicianWOList(true);
        for (WorkOrder order : workOrders) {
            int i = 0;
            boolean isWOLocal = false;
            // When isWOLocal ends true, tempWo is the matching local copy because the scan stops
            // right after the match; otherwise it is just the last one checked and is not used.
            WorkOrder tempWo = null;
            while (i < localList.size() && !isWOLocal) {
                tempWo = localList.get(i);
                if (order.templateWorkOrderId.equalsIgnoreCase(tempWo.templateWorkOrderId)) {
                    isWOLocal = true;
                }
                i++;
            }
            // New server orders get their local state from statusId: APPROVED maps to APPROVED,
            // INPROGRESS maps to INPROGRESS with isUpdatedToProgress set, and any other status is
            // saved unchanged.
            if (!isWOLocal) {
                if (order.statusId == WorkOrderState.APPROVED.getIndex()) {
                    order.state = WorkOrderState.APPROVED;
                }else if(order.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                    order.state = WorkOrderState.INPROGRESS;
                    order.isUpdatedToProgress = true;
                }
                wc.saveWorkOrder(order);
            }else {
                if(tempWo != null) {
                    // A local APPROVED order whose server status differs is saved again and moved
                    // to INPROGRESS only if the server reports INPROGRESS. A local COMPLETED order
                    // with a different server status is replaced by the server copy. Equal
                    // statuses leave the local copy and its edits untouched.
                    if(tempWo.statusId == WorkOrderState.APPROVED.getIndex() && tempWo.statusId != order.statusId) {
                        if(order.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                            tempWo.statusId = WorkOrderState.INPROGRESS.getIndex();
                            tempWo.state = WorkOrderState.INPROGRESS;
                            tempWo.isUpdatedToProgress = true;
                        }
                        wc.saveWorkOrder(tempWo);
                    }else if(tempWo.statusId == WorkOrderState.COMPLETED.getIndex() && tempWo.statusId != order.statusId){
                        wc.deleteWorkOrder(tempWo);
                        wc.saveWorkOrder(order);
                    }
                }
            }
        }
    }

    @Override
    public <T> void onRequestStart() {
    }

    /**
     * Hides the progress bar and clears isLoadingData so drawer navigation can start a new load.
     */
    @Override
    public <T> void onRequestFail(String errorMsg) {
        progress.setVisibility(View.GONE);
        isLoadingData = false;
    }

    @Override
    public <T> void onRequestFail(DataResult<T> result) {
        progress.setVisibility(View.GONE);
    }

    /**
     * The re-login dialog appears only while attached and with an expired token; otherwise nothing
     * is shown.
     */
    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {
        if((getActivity() != null) && (((BaseActivity)getActivity()).hasTokenExpired())) {
            ((BaseActivity)getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
        }
    }

    private List<WorkOrder> getAllLocalInprogressWorkOrders(){
        return wc.getAllWorkOrders(WorkOrderState.INPROGRESS);
    }

    /**
     * The views are updated only while the fragment is attached or visible, but isLoadingData is
     * always cleared. A non-empty list gets a new adapter, which taps, swipes and filters then
     * use; an empty list only shows the no-data text.
     */
    private void setDataToList(List<WorkOrder> workOrders) {
        if(isAdded() || isVisible()) {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (workOrders.size() > 0) {
                adapter = new TemplateWOListAdapter(getActivity(), workOrders);
                workorderList.setAdapter(adapter);
                noDataView.setVisibility(View.GONE);
            } else {
                adapter = null;
                workorderList.setAdapter(null);
                noDataView.setVisibility(View.VISIBLE);
            }
        }
        isLoadingData = false;
    }

    /**
     * The list is cleared at once, but while a load is running the click is otherwise ignored and
     * the view type stays the same; position is taken as the new view index.
     */
    @Override
    public void onNavigationClick(int position) {
        workorderList.setAdapter(null);
        if(!isLoadingData) {
            fragmentType = position;
            loadData(false);
        }
    }

    //get pending workorders
    private void getPendingWorkOrders(){
        // Each server fetch builds a GetWorkOrderRequest whose delegate is given this fragment as
        // listener and a Gson TypeToken, which keeps the List<WorkOrder> element type that erasure
        // would lose; requestType selects which list is fetched.
        GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
        Type listType = new TypeToken<List<WorkOrder>>(){}.getType();
        getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
        getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_PENDING_WO;
        getWorkOrderRequest.context = getActivity();
        new DataApiAsyncTask(true, getActivity(), null).execute(getWorkOrderRequest);
    }

    //get submitted workorders
     private void getSubmittedWorkOrders(){
        GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
        Type listType = new TypeToken<List<WorkOrder>>(){}.getType();
        getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
        getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_SUBMITTED_WO;
        getWorkOrderRequest.context = getActivity();
        new DataApiAsyncTask(false, getActivity(), null).execute(getWorkOrderRequest);
    }

    //get all workorders
    private void getAllWorkOrders(){
        GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
        Type listType = new TypeToken<List<WorkOrder>>(){}.getType();
        getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
        getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_ALL_WO;
        getWorkOrderRequest.context = getActivity();
        new DataApiAsyncTask(false, getActivity(), null).execute(getWorkOrderRequest);
    }

    //get my workorders
    private void getMyWorkOrders(){
        // Without a network the stored APPROVED orders are shown at once; with one, the server
        // result is merged in setWorkOrderData before display.
        if(NetworkConnection.isConnectedToNetwork(getActivity())) {
            GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
            Type listType = new TypeToken<List<WorkOrder>>() {
            }.getType();
            getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
            getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_MY_WORK_ORDERS;
            getWorkOrderRequest.context = getActivity();
            new DataApiAsyncTask(true, getActivity(), null).execute(getWorkOrderRequest);
        }else {
            setDataToList(getLocalAssignedWO());
        }
    }

    //get inprogress work orders
    private void getInProgressWorkOrders(){
        // Without a network the stored INPROGRESS orders are shown instead of sending a request.
        if(NetworkConnection.isConnectedToNetwork(getActivity())) {
            GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
            Type listType = new TypeToken<List<WorkOrder>>() {
            }.getType();
            getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
            getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_IN_PROGRESS_WO;
            getWorkOrderRequest.context = getActivity();
            new DataApiAsyncTask(true, getActivity(), null).execute(getWorkOrderRequest);
        }else{
            setDataToList(getAllLocalInprogressWorkOrders());
        }
    }

    //get completed workorders
    private void getCompletedWorkOrders(){
        // No local fallback: the completed list is filled only from the server response.
        GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
        Type listType = new TypeToken<List<WorkOrder>>(){}.getType();
        getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
        getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_COMPLETED_WO;
        getWorkOrderRequest.context = getActivity();
        new DataApiAsyncTask(true, getActivity(), null).execute(getWorkOrderRequest);
    }

    //get returned workorders
    private void getReturnedWorkOrders(){
        // Without a network the stored RETURNED orders are shown instead of sending a request.
        if(NetworkConnection.isConnectedToNetwork(getActivity())) {
            GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
            Type listType = new TypeToken<List<WorkOrder>>() {
            }.getType();
            getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
            getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_RETURNED;
            getWorkOrderRequest.context = getActivity();
            new DataApiAsyncTask(true, getActivity(), null).execute(getWorkOrderRequest);
        }else {
            setDataToList(getLocalReturnedWO());
        }
    }

    private void getPendingReviewals(){
        GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
        Type listType = new TypeToken<List<WorkOrder>>(){}.getType();
        getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
        getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_PENDIND_REVIEWALS;
        getWorkOrderRequest.context = getActivity();
        new DataApiAsyncTask(true, getActivity(), null).execute(getWorkOrderRequest);
    }

    //get closed workorders
    private void getClosedWorkOrders(){
        GetWorkOrderRequest getWorkOrderRequest = new GetWorkOrderRequest();
        Type listType = new TypeToken<List<WorkOrder>>(){}.getType();
        getWorkOrderRequest.requestDelegate = new WorkOrderBuilder<WorkOrder>(this, listType);
        getWorkOrderRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_CLOSED;
        getWorkOrderRequest.context = getActivity();
        new DataApiAsyncTask(true, getActivity(), null).execute(getWorkOrderRequest);
    }

    /**
     * Allows no dragging and right swipes only; the swipe never removes a row.
     */
    private ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // Restore the swiped row; a swiped work order with a project opens the project details
            int position = viewHolder.getAdapterPosition();
            // The list switches between a work order adapter and a project adapter, so the row is
            // restored through whichever one is on screen.
            if(workorderList.getAdapter() instanceof TemplateWOListAdapter) {
                adapter.notifyItemChanged(position);
                WorkOrder tempWos = adapter.getItem(position);
                // Work orders without a projectWorkOrderId only snap back into place.
                if(tempWos.projectWorkOrderId != null) {
                    YLog.d("Project Id", tempWos.projectWorkOrderId);
                    startPwoDetails(tempWos.projectWorkOrderId);
                }
            }else if(workorderList.getAdapter() instanceof PwoListAdapter) {
                pwoAdapter.notifyItemChanged(position);
            }
        }
    };

    /**
     * Combines the local APPROVED and INPROGRESS orders, plus COMPLETED ones when isMyWorkOrder is
     * true; the cast needs the store to return an ArrayList, which addAll then extends.
     */
    private ArrayList<WorkOrder> getTechnicianWOList(boolean isMyWorkOrder){
        ArrayList<WorkOrder> workOrders = (ArrayList<WorkOrder>)
                wc.getAllWorkOrders(WorkOrderState.APPROVED);
        workOrders.addAll(wc.getAllWorkOrders(WorkOrderState.INPROGRESS));
        if(isMyWorkOrder) {
            workOrders.addAll(wc.getAllWorkOrders(WorkOrderState.COMPLETED));
        }
        YLog.e(TAG, "MyWork Orders Size"+workOrders.size());
        return workOrders;
    }

    /**
     * The locally stored APPROVED orders make up the assigned list shown in the MYWORKORDERS view.
     */
    private List<WorkOrder> getLocalAssignedWO() {
        return wc.getAllWorkOrders(WorkOrderState.APPROVED);
    }

    /**
     * The locally stored RETURNED orders, both shown in the RETURNED view and used as the base for
     * updateLocalReturnedList.
     */
    private List<WorkOrder> getLocalReturnedWO() {
        return wc.getAllWorkOrders(WorkOrderState.RETURNED);
    }

    /*=============== For Projects===========================================*/


    private void setProjectsToList(DataResult<Project> projectsResult) {
        // Mirrors setDataToList for Project entities, swapping in a PwoListAdapter when the list
        // is non-empty and always clearing isLoadingData.
        List<Project> projects = projectsResult.entities;
        if(isAdded() || isVisible()) {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (projects.size() > 0) {
                pwoAdapter = new PwoListAdapter(getActivity(), projects);
                workorderList.setAdapter(pwoAdapter);
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
        isLoadingData = false;
    }

    /**
     * The project id is passed under the extra key project_selected.
     */
    private void startPwoDetails(String projectId) {
        Intent pwoDetailsIntent = new Intent(getActivity(), ProjectDetailsActivity.class);
        pwoDetailsIntent.putExtra("project_selected", projectId);
        startActivity(pwoDetailsIntent);
    }

    /**
     * Filters the current work order adapter in place without a reload; before the first non-empty
     * list there is no adapter and the filter is ignored.
     */
    @Override
    public void onFilterSelected(int status){
        if(adapter != null){
            adapter.setFilterToList(status);
        }
    }
}
