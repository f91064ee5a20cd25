/*
 * Shows a list for one drawer option of the projects screen: either work orders fetched from the
 * server or local store, or the list of projects. The drawer option index held in fragmentType
 * picks the source in loadWOForProjects. Network replies come back through the OnRequestListener
 * methods, or through projectsListener for projects. Some options merge the reply into the local
 * store through WOController before showing what that store holds. setDataToList or
 * setProjectsToList then builds a fresh adapter and attaches it. Item taps, right swipes, local
 * broadcasts, drawer clicks and the filter dialog all read or replace the adapter attached at that
 * moment.
 */
package net.brilazo.yottaguard.pwo.fragments;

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
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.listeners.NavigationClickListener;
import net.brilazo.yottaguard.listeners.TemplateListTouchListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaguard.pwo.activities.ProjectDetailsActivity;
import net.brilazo.yottaguard.pwo.adapters.PwoListAdapter;
import net.brilazo.yottaguard.pwo.api.builder.ProjectsBuilder;
import net.brilazo.yottaguard.pwo.api.request.GetProjectsRequest;
import net.brilazo.yottaguard.pwo.enums.ProjectsDrawerOptions;
import net.brilazo.yottaguard.pwo.model.Project;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaguard.templatewo.api.builder.WorkOrderBuilder;
import net.brilazo.yottaguard.templatewo.api.request.GetWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrdersFilterFragment;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

/**
 * Acts as the listener for work order requests, for drawer navigation clicks from PWOHomeActivity,
 * and for the filter dialog. Project requests use the separate projectsListener instead.
 */
public class ProjectTasksListFragment extends BaseFragment implements OnRequestListener, NavigationClickListener, WorkOrdersFilterFragment.WOFilterListener {

    /**
     * Argument key for the drawer option index, read back into fragmentType in onCreate.
     */
    public static final String TYPE = "WORKORDER_TYPE";
    /**
     * Argument key for the trigger value; WO_TRIGGER and PWO_TRIGGER are the two values declared
     * for it.
     */
    public static final String TRIGGER = "WORKORDER_TRIGGER";
    /**
     * Action that the local broadcast receiver is registered for in onAttach; any local broadcast
     * with this action rebuilds the list.
     */
    public static final String WORKORDER_RECEIVER = "UPDATE_RECEIVER";

    public static final int WO_TRIGGER = 1;
    public static final int PWO_TRIGGER = 2;

    private static final String TAG = ProjectTasksListFragment.class.getSimpleName();

    /**
     * Adapter for work order rows. It is replaced on each non-empty setDataToList, and tap, swipe
     * and filter handling read it whenever the attached adapter is of its type.
     */
    private TemplateWOListAdapter adapter;

    /**
     * Adapter for project rows, replaced on each non-empty setProjectsToList and read only while
     * it is the attached adapter.
     */
    private PwoListAdapter pwoAdapter;

    private RecyclerView workorderList;

    /**
     * fragmentType is the drawer option index; it is -1 when no arguments were given and changes
     * on each accepted navigation click.
     */
    private int fragmentType, fragmentTrigger;

    private ProgressBar progress;

    private TextView noDataView;

    /**
     * True from the start of loadData until a result, failure or early return clears it; while
     * true, onNavigationClick does not start another load.
     */
    private boolean isLoadingData = false;

    /**
     * Set for the DRAFTS option so that a network reply still arriving from an earlier load is
     * dropped by onRequestResult; loadData clears it before each load.
     */
    private boolean ignoreResponse;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Built in onCreateView and attached to or detached from the list in loadWOForProjects,
     * depending on whether projects are shown.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Created in onAttach, so every local store call here relies on the fragment having been
     * attached first.
     */
    private WOController wc;


    /**
     * Creates a tasks list fragment for the given drawer option type and trigger.
     */
    public static Fragment getInstance(int type, int trigger) {
        // Type and trigger travel as fragment arguments so that onCreate can read them back,
        // including when the fragment is recreated.
        Fragment fragment = new ProjectTasksListFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putInt(TRIGGER, trigger);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Provide a custom implementation on the item click on the list
     */
    private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            // The branch follows whichever adapter is attached at the moment, so a tap is read
            // against the list currently on screen and not against fragmentType.
            if (workorderList.getAdapter() instanceof PwoListAdapter) {
                // The selected project is stored on the application object before the details
                // screen opens, alongside its id passed in the intent.
                Project project = pwoAdapter.getItem(position);
                getYottaApplication().setProjectWo(project);

                    startPwoDetails(project.projectWorkOrderId);
            } else if (workorderList.getAdapter() instanceof TemplateWOListAdapter) {
                WorkOrder wo = adapter.getItem(position);
                YLog.d("Wo Id", wo.templateWorkOrderId);
                // A work order flagged as being submitted is not opened; the user only gets a
                // toast.
                if (wo.isWoInSubmission)
                    shortToast(getString(R.string.wo_submission_inp));
                else
                    checkAndOpenWorkOrder(wo);

            }
        }
    };

    /**
     * Handler for received Intents of work order update
     **/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The old rows are cleared at once, so stale items can't be tapped while the list is
            // rebuilt.
            workorderList.setAdapter(null);
            // With the extra set, the INPROGRESS and DRAFTS options rebuild straight from the
            // local store with no network call; any other case runs a full reload with the spinner
            // shown.
            boolean isLocalWO = intent.getBooleanExtra("UPDATE_WO_LOCAL_DATA", false);
            if (isLocalWO && fragmentType == ProjectsDrawerOptions.INPROGRESS.getIndex()) {
                setDataToList(getAllLocalInprogressWorkOrders());
            } else if (isLocalWO && fragmentType == ProjectsDrawerOptions.DRAFTS.getIndex()) {
                setDataToList(getWorkOrdersList());
            } else {
                progress.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                loadData(false);
            }
        }
    };

    /**
     * Receives only the projects request started in getPwo, so project replies never pass through
     * the work order handling in onRequestResult.
     */
    private OnRequestListener projectsListener = new OnRequestListener() {
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // The unchecked cast relies on the projects request being built with a List<Project>
            // type token in getPwo.
            setProjectsToList((DataResult<Project>) result);
        }

        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestFail(String error) {
            // Failure hides both spinners and clears the loading flag, so a later navigation click
            // can start a new load.
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // An expired token brings up the re-login dialog; any other unauthorized reply is
            // shown as a toast of the result text.
            if (getActivity() != null && ((BaseActivity) getActivity()).hasTokenExpired()) {
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(result.toString());
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, and the defaults (-1 type, 0 trigger) are used
        // only when no arguments were set.
        Bundle args = getArguments();
        fragmentType = args == null ? -1 : args.getInt(TYPE);
        fragmentTrigger = args == null ? 0 : args.getInt(TRIGGER);

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onAttach(Activity activity) {
        // register the receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(WORKORDER_RECEIVER));
        // The receiver registered just above is paired with the unregister call in onDestroy.
        wc = new WOController(getActivity());

        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_templatewo_list_layout, container, false);

        workorderList = (RecyclerView) rootView.findViewById(R.id.workorder_list);
        // The item click listener is attached once here; it keeps working across adapter swaps
        // because it reads the adapter at tap time.
        TemplateListTouchListener listTouchListener = new TemplateListTouchListener(ProjectTasksListFragment.this.getActivity(), onListItemClick);
        workorderList.addOnItemTouchListener(listTouchListener);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.wo_list_refresh);

        workorderList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        workorderList.setLayoutManager(layoutManager);

        // Only created here; whether it is attached to the list is decided per load in
        // loadWOForProjects.
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);

        progress = (ProgressBar) rootView.findViewById(R.id.progress);

        // Registering this fragment with the host activity is what routes drawer clicks to
        // onNavigationClick, and the cast requires the host to be a PWOHomeActivity.
        noDataView = (TextView) rootView.findViewById(R.id.nodata_view);
        ((PWOHomeActivity) getActivity()).setNavigationClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The -1 type from missing arguments is not loaded, because loadWOForProjects uses
                // fragmentType as an index into the enum values.
                if (fragmentType >= 0) {
                    // Passing true keeps the centre progress bar hidden, since the swipe layout
                    // shows its own indicator.
                    loadData(true);
                }
            }
        });
        return rootView;
    }


    /**
     * Handles right swipes only (drag flags 0). For a work order row with a project id, the swipe
     * opens that project's details.
     */
    private ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder2) {
            // Reordering is never allowed.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            int position = viewHolder.getAdapterPosition();
            if (workorderList.getAdapter() instanceof TemplateWOListAdapter) {
                // Notifying the item redraws the swiped row back in place, so the row is not
                // removed from the list.
                adapter.notifyItemChanged(position);
                WorkOrder workOrder = adapter.getItem(position);
                if (workOrder.projectWorkOrderId != null) {
                    YLog.d("Project Id", workOrder.projectWorkOrderId);
                    startPwoDetails(workOrder.projectWorkOrderId);
                }
            } else if (workorderList.getAdapter() instanceof PwoListAdapter) {
                pwoAdapter.notifyItemChanged(position);
            }
        }

    };

    private void checkAndOpenWorkOrder(WorkOrder wo){
        // A work order with a template id is looked up in the local store first; when a stored
        // copy exists, it is opened in place of the list item.
        if(wo.templateWorkOrderId!=null) {
            WorkOrder workOrder = wc.getWorkOrderForWorkOrderId(wo.templateWorkOrderId);
            if (workOrder == null)
                useSelectedWO(wo);
            else {
                // Only NEW, INPROGRESS and RETURNED keep their state. Any other state is switched
                // to VIEW and given a new WorkOrderMedia before the work order is saved and
                // opened.
                if (!(workOrder.state == WorkOrderState.NEW || workOrder.state == WorkOrderState.INPROGRESS || workOrder.state == WorkOrderState.RETURNED)) {
                    workOrder.state = WorkOrderState.VIEW;
                    workOrder.media = new WorkOrderMedia();
                }
                YLog.d("Inside local", workOrder.templateWorkOrderId);
                YLog.d("Inside Local", "" + workOrder.statusId);
                // The local copy is saved before it becomes the application's current work order,
                // so the work order screen and the store hold the same state.
                wc.saveWorkOrder(workOrder);
                getYottaApplication().setCurrentWO(workOrder);
                startWorkOrder();
            }
        }else{
            useSelectedWO(wo);
        }
    }

    private void useSelectedWO(WorkOrder wo){
        // Same state rule as for a stored copy, but the list item itself is not saved to the local
        // store.
        if (!(wo.state == WorkOrderState.NEW || wo.state == WorkOrderState.INPROGRESS || wo.state == WorkOrderState.RETURNED)) {
            wo.state = WorkOrderState.VIEW;
            wo.media = new WorkOrderMedia();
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
        // Undoes the registration made in onAttach.
        LocalBroadcastManager.getInstance(ProjectTasksListFragment.this.getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    /**
     * Loads the tasks for the current drawer option.
     */
    private void loadData(boolean isSwipe) {

        // The flag is set before any branch below, and every path that ends a load (setDataToList,
        // setProjectsToList, the failure callbacks) clears it again.
        isLoadingData = true;
        if (!isSwipe) {
            progress.setVisibility(View.VISIBLE);
        }

        noDataView.setVisibility(View.GONE);
        // Cleared on every load; only the DRAFTS branch sets it again.
        ignoreResponse = false;

        // The tasks title is set for every option except PWO, which sets the projects title inside
        // loadWOForProjects.
        if (fragmentType != ProjectsDrawerOptions.PWO.getIndex() && getActivity() != null) {
            ((PWOHomeActivity) getActivity()).setActionBarTitle(R.string.tasks_title);
        }
        loadWOForProjects();
    }

    private void loadWOForProjects() {
        // fragmentType is used here as a position in the enum's values, so it must lie between 0
        // and values().length - 1, or an ArrayIndexOutOfBoundsException follows.
        ProjectsDrawerOptions projectsDrawerOptions = ProjectsDrawerOptions.values()[fragmentType];
        switch (projectsDrawerOptions) {
            case DRAFTS:
                // Drafts come only from the local store (NEW tasks), so any network reply still
                // pending from an earlier option is ignored.
                ignoreResponse = true;
                setDataToList(getWorkOrdersList());
                break;
            case SUBMITTED:
                getSubmittedWorkOrders();
                break;
            case ALL:
                getAllWorkOrders();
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
            case PENDING_REVIEWALS:
                getPendingReviewals();
                break;
            case RETURNED:
                getReturnedWorkOrders();
                break;
            case CLOSED:
                getClosedWorkOrders();
                break;
            case PENDING_APPROVAL:
                getPendingWorkOrders();
                break;
            case PWO:
                if (getActivity() != null) {
                    ((PWOHomeActivity) getActivity()).setActionBarTitle(R.string.projects_title);
                }
                getPwo();
                break;
        }
        // Swipe to open a project applies only to work order rows, so the helper is detached while
        // projects are shown.
        if (projectsDrawerOptions == ProjectsDrawerOptions.PWO) {
            itemTouchHelper.attachToRecyclerView(null);
        } else {
            itemTouchHelper.attachToRecyclerView(workorderList);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.template_wo_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        UserProfile userProfile = getYottaApplication().getProfile();

        MenuItem selectService = menu.findItem(R.id.service_selection);
        MenuItem getTemplate = menu.findItem(R.id.update_templates);
        MenuItem filter = menu.findItem(R.id.filter_data);

        if (userProfile != null) {
            // The service selection item stays visible only when at least one of the inspection,
            // template work order or project inspection rights is enabled.
            if (!(Utils.inspectionsEnabled(userProfile.inspectionRights) ||
                    Utils.templateWORightsEnabled(userProfile.templateWORights) ||
                    Utils.projectInspectionsEnabled(userProfile.pInsRights))) {
                selectService.setVisible(false);
            }

            // Reading templateWORights.submit assumes the profile carries that rights object.
            if (userProfile.templateWORights.submit == 0) {
                getTemplate.setVisible(false);
            }

            // The filter item is shown only on the ALL option, the one whose list the filter
            // dialog narrows.
            if(fragmentType==ProjectsDrawerOptions.ALL.getIndex())
                filter.setVisible(true);
            else
                filter.setVisible(false);
        } else {
            selectService.setVisible(false);
            getTemplate.setVisible(false);
            filter.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The cast needs the host activity to be a PWOHomeActivity, which performs the template
        // update through getZones.
        if (item.getItemId() == R.id.update_templates) {
            ((PWOHomeActivity) getActivity()).getZones();
        }else if(item.getItemId() == R.id.filter_data)
            showFilters();

        // The call reaches the superclass for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    private List<WorkOrder> getWorkOrdersList() {
        // Drafts are the local work orders in the NEW state.
        return wc.getTasksForState(WorkOrderState.NEW);
    }

    /**
     * Opens the current work order screen
     */
    private void startWorkOrder() {
        Intent startIntent = new Intent(getActivity(), TemplateWorkOrderActivity.class);
        startActivity(startIntent);
    }


    @Override
    public <T> void onRequestStart() {

    }


    @Override
    public <T> void onRequestResult(DataResult<T> result) {
        // A reply arriving after a DRAFTS load has set ignoreResponse is dropped, as is a null
        // result.
        if (!ignoreResponse && result != null) {
            if (result.successful && result.entities != null) {
                // The unchecked cast relies on every work order request here being built with a
                // List<WorkOrder> type token.
                List<WorkOrder> workOrderList = (List<WorkOrder>) result.entities;
                setWorkOrderForProjects(workOrderList);
            } else {
                // Any unsuccessful reply, or one with no entities, shows the R.string.error_login
                // message and ends the load.
                longToast(getString(R.string.error_login));
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        }
    }

    private void setWorkOrderData(List<WorkOrder> workOrderList) {

        // Branches on WorkOrderDrawerOptions indexes, while setWorkOrderForProjects makes the same
        // choice using ProjectsDrawerOptions indexes.
        if (fragmentType == WorkOrderDrawerOptions.MYWORKORDERS.getIndex()) {
            checkToUpdateEntries(workOrderList);
            setDataToList(getLocalAssignedWO());
        } else if (fragmentType == WorkOrderDrawerOptions.INPROGRESS.getIndex()) {
            checkToUpdateEntries(workOrderList);
            setDataToList(getAllLocalInprogressWorkOrders());
        } else if (fragmentType == WorkOrderDrawerOptions.RETURNED.getIndex()) {
            updateLocalReturnedList(workOrderList);
            setDataToList(getLocalReturnedWO());
        } else {
            setDataToList(workOrderList);
        }
    }

    private void setWorkOrderForProjects(List<WorkOrder> workOrderList) {

        // MYWORKORDERS and INPROGRESS merge the reply into the local technician list and then show
        // a local state. RETURNED merges into the returned list. Every other option shows the
        // server list as it came.
        if (fragmentType == ProjectsDrawerOptions.MYWORKORDERS.getIndex()) {
            checkToUpdateEntries(workOrderList);
            setDataToList(getLocalAssignedWO());
        } else if (fragmentType == ProjectsDrawerOptions.INPROGRESS.getIndex()) {
            checkToUpdateEntries(workOrderList);
            setDataToList(getAllLocalInprogressWorkOrders());
        } else if (fragmentType == ProjectsDrawerOptions.RETURNED.getIndex()) {
            updateLocalReturnedList(workOrderList);
            setDataToList(getLocalReturnedWO());
        } else {
            setDataToList(workOrderList);
        }
    }

    /**
     * Makes the local RETURNED set match the server list by template id, compared without case.
     * For example, local {A, B} and remote {B, C}: the first pass deletes A, and the second pass
     * saves C.
     */
    private void updateLocalReturnedList(List<WorkOrder> remoteWOList) {
        //first delete those which are not available in remote table
        List<WorkOrder> localWOList = getLocalReturnedWO();
        for (WorkOrder localWO : localWOList) {
            // The flag named deleted becomes true when a matching remote id is found, and the
            // local work order is deleted only if it stays false.
            boolean deleted = false;

            for (int i = 0; i < remoteWOList.size() && !deleted; i++) {
                WorkOrder remoteWO = remoteWOList.get(i);
                // Compares template ids, so every local and remote entry here must have a non-null
                // id, or a NullPointerException follows.
                if (localWO.templateWorkOrderId.equalsIgnoreCase(remoteWO.templateWorkOrderId)) {
                    deleted = true;
                    break;
                }
            }
            if (!deleted)
                wc.deleteWorkOrder(localWO);
        }

        // The local list is read again so that entries deleted in the first pass are not treated
        // as matches.
        localWOList = getLocalReturnedWO();
        for (WorkOrder remoteWO : remoteWOList) {
            boolean saved = false;

            for (int i = 0; i < localWOList.size() && !saved; i++) {
                WorkOrder localWO = localWOList.get(i);
                if (remoteWO.templateWorkOrderId.equalsIgnoreCase(localWO.templateWorkOrderId)) {
                    saved = true;
                    break;
                }
            }
            if (!saved) {
                // A new remote entry is marked RETURNED and local only when its statusId equals
                // the RETURNED index; otherwise it is saved as it came.
                if (remoteWO.statusId == WorkOrderState.RETURNED.getIndex()) {
                    remoteWO.state = WorkOrderState.RETURNED;
                    remoteWO.isLocal = true;
                }
                wc.saveWorkOrder(remoteWO);
            }

        }
    }

    /**
     * Syncs the local APPROVED, INPROGRESS, COMPLETED and VIEW work orders with the server list.
     * Local entries missing from the server are deleted, new remote ones are saved, and entries
     * whose statusId differs are reconciled by the local status.
     */
    private void checkToUpdateEntries(List<WorkOrder> remoteWOList) {
        //first delete those which are not available in remote table
        List<WorkOrder> localWOList = getTechnicianWOList(true);
        for (WorkOrder localWO : localWOList) {
            boolean deleted = false;

            for (int i = 0; i < remoteWOList.size() && !deleted; i++) {
                WorkOrder remoteWO = remoteWOList.get(i);
                if (localWO.templateWorkOrderId.equalsIgnoreCase(remoteWO.templateWorkOrderId)) {
                    deleted = true;
                    break;
                }
            }
            if (!deleted)
                wc.deleteWorkOrder(localWO);
        }

        // Read again so that the second pass only compares against entries that survived the
        // deletions.
        localWOList = getTechnicianWOList(true);
        for (WorkOrder remoteWO : remoteWOList) {
            boolean saved = false;
            // After the loop, localWO holds the matching entry when saved is true; it is only read
            // in that case.
            WorkOrder localWO = null;
            for (int i = 0; i < localWOList.size() && !saved; i++) {
                localWO = localWOList.get(i);
                if (remoteWO.templateWorkOrderId.equalsIgnoreCase(localWO.templateWorkOrderId)) {
                    saved = true;
                    break;
                }
            }
            if (!saved) {
                // A new remote entry gets its state from statusId: APPROVED stays APPROVED, and
                // INPROGRESS is also flagged isUpdatedToProgress. Any other statusId is saved with
                // its state unchanged.
                if (remoteWO.statusId == WorkOrderState.APPROVED.getIndex())
                    remoteWO.state = WorkOrderState.APPROVED;
                else if (remoteWO.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                    remoteWO.state = WorkOrderState.INPROGRESS;
                    remoteWO.isUpdatedToProgress = true;
                }
                wc.saveWorkOrder(remoteWO);

            } else {
                // For example, a local APPROVED entry whose remote copy is INPROGRESS is promoted
                // in place and saved. A local COMPLETED or VIEW entry is replaced outright by the
                // remote copy. Local entries in any other status are left as they are.
                if (localWO != null && localWO.statusId != remoteWO.statusId) {
                    if (localWO.statusId == WorkOrderState.APPROVED.getIndex()) {
                        if (remoteWO.statusId == WorkOrderState.INPROGRESS.getIndex()) {
                            localWO.statusId = WorkOrderState.INPROGRESS.getIndex();
                            localWO.state = WorkOrderState.INPROGRESS;
                            localWO.isUpdatedToProgress = true;
                        }
                        // Saved even when the remote status is not INPROGRESS, in which case the
                        // local entry is written back unchanged.
                        wc.saveWorkOrder(localWO);
                    } else if (localWO.statusId == WorkOrderState.COMPLETED.getIndex()) {
                        wc.deleteWorkOrder(localWO);
                        wc.saveWorkOrder(remoteWO);
                    } else if (localWO.statusId == WorkOrderState.VIEW.getIndex()) {
                        wc.deleteWorkOrder(localWO);
                        wc.saveWorkOrder(remoteWO);
                    }
                }
            }
        }
    }


    @Override
    public <T> void onRequestFail(String error) {
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        isLoadingData = false;
    }

    @Override
    public <T> void onRequestFail(DataResult<T> result) {
        // Only the progress bar is hidden here. The swipe indicator and isLoadingData are left as
        // they were.
        progress.setVisibility(View.GONE);
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {
        // Unlike projectsListener, an unauthorized reply with a token that has not expired shows
        // nothing.
        if (getActivity() != null) {
            if (((BaseActivity) getActivity()).hasTokenExpired()) {
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            }
        }
    }

    private List<WorkOrder> getAllLocalInprogressWorkOrders() {
        return wc.getTasksForState(WorkOrderState.INPROGRESS);
    }

    private void setDataToList(List<WorkOrder> workOrderList) {

        // check if application has moved on to a different activity
        // task list would no longer be needed

        if (!this.isAdded() && !this.isVisible()) {
            // The loading flag is still cleared on this early return, so navigation can start new
            // loads later.
            isLoadingData = false;
            return;
        }

        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // An empty list shows the no-data view and detaches any adapter still attached.
        if (workOrderList.size() > 0) {
            // A new adapter is built on every call; the adapter field then points at the list that
            // taps, swipes and filters act on.
            adapter = new TemplateWOListAdapter(getActivity(), workOrderList);
            workorderList.setAdapter(adapter);
            noDataView.setVisibility(View.GONE);
        } else {
            workorderList.setAdapter(null);
            noDataView.setVisibility(View.VISIBLE);
        }
        isLoadingData = false;
    }

    @Override
    public void onNavigationClick(int type) {
        // The list is cleared on every click, but while a load is running the new type is dropped
        // and no reload starts.
        workorderList.setAdapter(null);
        if (!isLoadingData) {
            this.fragmentType = type;
            loadData(false);
        }
    }

    private void getPendingWorkOrders() {
        GetWorkOrderRequest request = new GetWorkOrderRequest();
        // The anonymous TypeToken subclass keeps the List<WorkOrder> element type at runtime,
        // which the builder needs to parse the reply into work orders.
        Type workOrderType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        // Passing this as the listener sends the reply to onRequestResult and the failure
        // callbacks of this fragment.
        request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
        request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_PENDING_WO;
        request.context = getActivity();
        DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(true, getActivity(), null);
        // The request runs asynchronously; nothing on screen changes until a callback or
        // setDataToList runs.
        dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
    }

    private void getSubmittedWorkOrders() {
        GetWorkOrderRequest request = new GetWorkOrderRequest();
        Type workOrderType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
        request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_SUBMITTED_WO;
        request.context = getActivity();
        DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(false, getActivity(), null);
        dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
    }

    private void getAllWorkOrders() {
        GetWorkOrderRequest request = new GetWorkOrderRequest();
        Type workOrderType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
        request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_ALL_WO;
        request.context = getActivity();
        DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(false, getActivity(), null);
        dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
    }

    private void getMyWorkOrders() {
        // When offline, the local APPROVED list is shown straight away and no request is made.
        if(NetworkConnection.isConnectedToNetwork(getActivity())) {
            GetWorkOrderRequest request = new GetWorkOrderRequest();
            Type workOrderType = new TypeToken<List<WorkOrder>>() {
            }.getType();
            request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
            request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_MY_WORK_ORDERS;
            request.context = getActivity();
            DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(true, getActivity(), null);
            dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
        }else{
            setDataToList(getLocalAssignedWO());
        }
    }

    private void getInProgressWorkOrders() {
        // When offline, the local INPROGRESS list is shown; online, the reply is merged in by
        // checkToUpdateEntries before display.
        if(NetworkConnection.isConnectedToNetwork(getActivity())) {
            GetWorkOrderRequest request = new GetWorkOrderRequest();
            Type workOrderType = new TypeToken<List<WorkOrder>>() {
            }.getType();
            request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
            request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_IN_PROGRESS_WO;
            request.context = getActivity();
            DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(true, getActivity(), null);
            dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
        }else{
            setDataToList(getAllLocalInprogressWorkOrders());
        }
    }

    private void getPwo() {
        GetProjectsRequest request = new GetProjectsRequest();
        Type pwoType = new TypeToken<List<Project>>() {
        }.getType();
        // projectsListener, not this, receives the reply, so it is shown by setProjectsToList.
        request.requestDelegate = new ProjectsBuilder(projectsListener, pwoType);
        request.requestType = ProjectsBuilder.ProjectsRequestType.GET_ALL_PROJECTS;
        request.context = getActivity();
        DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(true, getActivity(), null);
        dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
    }

    private void getCompletedWorkOrders() {
        GetWorkOrderRequest request = new GetWorkOrderRequest();
        Type workOrderType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
        request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_COMPLETED_WO;
        request.context = getActivity();
        DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(true, getActivity(), null);
        dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
    }

    private void getReturnedWorkOrders() {
        // When offline, the local RETURNED list is shown; online, the reply is merged in by
        // updateLocalReturnedList.
        if(NetworkConnection.isConnectedToNetwork(getActivity())) {
            GetWorkOrderRequest request = new GetWorkOrderRequest();
            Type workOrderType = new TypeToken<List<WorkOrder>>() {
            }.getType();
            request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
            request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_RETURNED;
            request.context = getActivity();
            DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(true, getActivity(), null);
            dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
        }else{
            setDataToList(getLocalReturnedWO());
        }

    }

    private void getPendingReviewals() {
        GetWorkOrderRequest request = new GetWorkOrderRequest();
        Type workOrderType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
        request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_PENDIND_REVIEWALS;
        request.context = getActivity();
        DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(true, getActivity(), null);
        dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
    }

    private void getClosedWorkOrders() {
        GetWorkOrderRequest request = new GetWorkOrderRequest();
        Type workOrderType = new TypeToken<List<WorkOrder>>() {
        }.getType();
        request.requestDelegate = new WorkOrderBuilder(this, workOrderType);
        request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_CLOSED;
        request.context = getActivity();
        DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(true, getActivity(), null);
        dataApiAsyncTask.execute(new AbstractDataRequest[]{request});
    }

    private ArrayList<WorkOrder> getTechnicianWOList(boolean forComplete) {
        // The cast requires getTasksForState to return an ArrayList; the later lists are appended
        // to it in the order APPROVED, INPROGRESS, COMPLETED (only if forComplete), VIEW.
        ArrayList<WorkOrder> workOrderList = (ArrayList<WorkOrder>) wc.getTasksForState(WorkOrderState.APPROVED);
        workOrderList.addAll(wc.getTasksForState(WorkOrderState.INPROGRESS));
        if (forComplete)
            workOrderList.addAll(wc.getTasksForState(WorkOrderState.COMPLETED));
        workOrderList.addAll(wc.getTasksForState(WorkOrderState.VIEW));
        YLog.e(TAG, "MyWork Orders Size" + workOrderList.size());
        return workOrderList;
    }

    private List<WorkOrder> getLocalAssignedWO() {
        // Assigned work orders are the local ones in the APPROVED state.
        return wc.getTasksForState(WorkOrderState.APPROVED);
    }

    private List<WorkOrder> getLocalReturnedWO() {
        return wc.getTasksForState(WorkOrderState.RETURNED);
    }


    private void setProjectsToList(DataResult<Project> result) {

        // An unsuccessful reply, or one without a list, is shown as an empty list.
        List<Project> projectList = result.successful && result.entities != null ? result.entities : new ArrayList<Project>();

        // check if application has moved on to a different activity
        // task list would no longer be needed
        if (!this.isAdded() && !this.isVisible()) {
            // Cleared on the early return too, matching setDataToList.
            isLoadingData = false;
            return;
        }

        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // An empty projects list shows the no-data view and detaches any adapter still attached.
        if (projectList.size() > 0) {
            // The project adapter replaces any work order adapter, which switches the tap and
            // swipe branches to their project cases.
            pwoAdapter = new PwoListAdapter(getActivity(), projectList);
            workorderList.setAdapter(pwoAdapter);
            noDataView.setVisibility(View.GONE);
        } else {
            workorderList.setAdapter(null);
            noDataView.setVisibility(View.VISIBLE);
        }
        isLoadingData = false;
    }

    private void startPwoDetails(String projectId) {
        Intent startIntent = new Intent(getActivity(), ProjectDetailsActivity.class);
        // The project id travels under the "project_selected" extra for ProjectDetailsActivity to
        // read.
        startIntent.putExtra("project_selected", projectId);
        startActivity(startIntent);
    }

    private void showFilters(){
        WorkOrdersFilterFragment dialogFragment = WorkOrdersFilterFragment.newInstance();
        dialogFragment.setAssigneedListener(this);
        // Shown through the activity's framework fragment manager; the choice comes back through
        // onFilterSelected.
        dialogFragment.show(getActivity().getFragmentManager(), "AssignDialogFragment");
    }

    @Override
    public void onFilterSelected(int filterId) {
        // The filter applies only to the work order adapter, and does nothing before the first
        // non-empty work order list has been shown.
        if(adapter!=null)
            adapter.setFilterToList(filterId);
    }
}
