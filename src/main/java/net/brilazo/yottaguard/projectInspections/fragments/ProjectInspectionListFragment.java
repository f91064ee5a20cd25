/*
 * Shows one of several inspection lists in a single RecyclerView and switches between them when
 * the drawer picks a new list type. The stored type index picks a source in loadData: a server
 * request through DataApiAsyncTask, local storage through InspectionController, or a merge of both
 * for in-progress items. Responses come back to one of three listeners, and each fills the list
 * through setDataToList or setProjectsToList. A local broadcast, the swipe-to-refresh gesture and
 * a result from the inspection screen each start the same reload path. The ignoreResponse flag
 * lets local-only modes drop late server responses.
 */
package net.brilazo.yottaguard.projectInspections.fragments;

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
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.enums.InspectionDrawerOptions;
import net.brilazo.yottaguard.events.UpdateList;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaguard.inspection.api.builder.InspectionBuilder;
import net.brilazo.yottaguard.inspection.api.request.AllInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ApprovedInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.InProgressInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.PendingInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ReInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.SubmittedInspectionRequest;
import net.brilazo.yottaguard.inspection.fragments.InspectionsFilterFragment;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.listeners.NavigationClickListener;
import net.brilazo.yottaguard.listeners.TemplateListTouchListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionDetailsActivity;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaguard.projectInspections.adapters.ProjectInspectionsListAdapter;
import net.brilazo.yottaguard.projectInspections.api.builder.ProjectInspectionsBuilder;
import net.brilazo.yottaguard.projectInspections.api.request.GetProjectInspectionsRequest;
import net.brilazo.yottaguard.projectInspections.enums.ProjectInspectionsDrawerOptions;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspection;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own request listener for the pending, submitted, in-progress, approved and
 * re-inspection requests. It also receives drawer clicks from the host activity and filter choices
 * from the filter dialog.
 */
public class ProjectInspectionListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, OnRequestListener, NavigationClickListener, InspectionsFilterFragment.InspectionFilterListener {

    /**
     * Log tag shared by the debug and warning calls below.
     */
    private static final String TAG = ProjectInspectionListFragment.class.getSimpleName();
    /**
     * Argument key read in onCreate to choose which list the fragment starts on.
     */
    public static final String TYPE = "INSPECTION_TYPE";

    /**
     * The single list view. Its adapter is swapped between the inspection adapter, the project
     * adapter and null, depending on the active mode.
     */
    private RecyclerView inspectionList;
    /**
     * Kept in step with the list's adapter by setDataToList. Click, swipe and filter code read
     * rows from it by adapter position.
     */
    private InspectionsListAdapter adapter;
    /**
     * Set only by setProjectsToList. The swipe callback uses it when the project adapter is
     * showing.
     */
    private ProjectInspectionsListAdapter pwoAdapter;
    /**
     * Assigned in onCreateView. getInspectionsList depends on it, so that method only works after
     * the view exists.
     */
    private Context context;
    private InspectionController controller;
    /**
     * Request code sent with the new-inspection screen and checked in onActivityResult.
     */
    private static final int NEW_INSPECTION_CODE = 1000;
    /**
     * Reset to false at the start of every loadData call. It is set to true only for the
     * local-only modes (drafts, and in-progress while offline). This lets a server response that
     * arrives later from an earlier request be dropped instead of overwriting the local list.
     * projectsListener does not check it.
     */
    private boolean ignoreResponse;
    /**
     * Index into ProjectInspectionsDrawerOptions.values(). loadData uses it as an array index, so
     * it must be a valid ordinal when a load starts.
     */
    private int fragmentType;
    private ProgressBar progress;
    private TextView noDataView;
    private ItemTouchHelper itemTouchHelper;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Handles row taps through the touch listener. It branches on the adapter type currently
     * attached, because the same view shows either kind of row.
     */
    private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (inspectionList.getAdapter() instanceof InspectionsListAdapter){
               // Reads from the adapter field, which setDataToList attached as the list's adapter,
               // so the position matches the row that was tapped.
               Inspection inspection = adapter.getItem(position);
                // The inspection screen is given its subject through shared application state, not
                // intent extras, so this must be set before the activity starts.
                getYottaApplication().setCurrentInspection(inspection);
                Intent intent = new Intent(getActivity(), NewInspectionActivity.class);
                startActivityForResult(intent, NEW_INSPECTION_CODE);
            }else if(inspectionList.getAdapter() instanceof ProjectInspectionsListAdapter){
                ProjectInspection projectInspection = ((ProjectInspectionsListAdapter)inspectionList.getAdapter()).getItem(position);
                // Project rows open the details screen with only the project inspection id, which
                // startPwoDetails sends as an extra.
                startPwoDetails(projectInspection.projectInspectionId);
            }
        }
    };

    /**
     * Listener used only by the ALL request. Unlike the fragment's own onRequestResult, it does
     * not check the success flag or merge into local storage. It shows the returned entities
     * directly unless ignoreResponse is set.
     */
    private OnRequestListener allInspectionsReceiver = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            if(!ignoreResponse) {
                // Copies the entities into a fresh list so the adapter gets its own list object,
                // not the result's.
                List<Inspection> inspectionList = new ArrayList<Inspection>();
                inspectionList.addAll((List<Inspection>) result.entities);
                setDataToList(inspectionList);
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            // On failure only the spinner is hidden. The list keeps whatever it showed before and
            // no message is shown.
            progress.setVisibility(View.GONE);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {

            // Checks for a null activity before casting. This covers a response that arrives after
            // the fragment has been detached.
            if (getActivity() != null && ((BaseActivity) getActivity()).hasTokenExpired()) {
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(result.toString());
            }
        }

        @Override
        public <T> void onRequestFail(String message) {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Registered in onAttach for the "SUBMIT_RECEIVER" action and unregistered in onDestroy. It
     * clears the list and reloads it in response to that broadcast.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Clears the rows first, so stale items are not visible while the new data loads.
            inspectionList.setAdapter(null);
            // When the sender sets the UPDATE_LOCAL_DATA extra and the current mode is IN_PROGRESS
            // or DRAFTS, the list is rebuilt straight from local storage without a network call.
            // In every other case it falls through to a full loadData.
            if(intent.getBooleanExtra("UPDATE_LOCAL_DATA", false) &&
                    fragmentType == ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex()){
                setDataToList(getLocalInprogressInspections());
            }else if(intent.getBooleanExtra("UPDATE_LOCAL_DATA", false) &&
            fragmentType == ProjectInspectionsDrawerOptions.DRAFTS.getIndex()){
                setDataToList(getDraftsForInspection());
            }else {
                loadData(false);
            }
        }
    };

    /**
     * The inspection screens and the submission service post UpdateList; it reloads the list as
     * the "SUBMIT_RECEIVER" broadcast does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(UpdateList updateList) {
        mMessageReceiver.onReceive(getActivity(), new Intent().putExtra("UPDATE_LOCAL_DATA", updateList.localUpdate));
    }

    /**
     * Listener for the project inspections request. It casts the generic result to
     * ProjectInspection, which matches the TypeToken given to the builder in
     * getProjectInspections.
     */
    private OnRequestListener projectsListener = new OnRequestListener() {
        @Override
        public <T> void onRequestResult(DataResult<T> result) {

            if (fragmentType != ProjectInspectionsDrawerOptions.PROJECTS.getIndex()) {
                return;
            }
            DataResult<ProjectInspection> dataResult = (DataResult<ProjectInspection>) result;
            setProjectsToList(dataResult);
            // Stops the pull-to-refresh spinner whether or not any projects came back.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // Casts the host activity to BaseActivity to decide between a re-login dialog and a
            // plain message.
            if (getActivity() != null && ((BaseActivity) getActivity()).hasTokenExpired()) {
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(result.toString());
            }
        }

        @Override
        public <T> void onRequestFail(String message) {
            // A string failure hides both spinners and shows the message, so the user is not left
            // waiting on a spinner.
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            shortToast(message);
        }

        @Override
        public <T> void onRequestStart() {

        }

    };

    /**
     * Registers the broadcast receiver before calling the superclass. Registration therefore lasts
     * from attach until onDestroy.
     */
    @Override
    public void onAttach(Activity activity) {

        // This registers mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mMessageReceiver, new IntentFilter("SUBMIT_RECEIVER"));
        EventBus.getDefault().register(this);

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments the fragment falls back to the ALL index from InspectionDrawerOptions.
        // With arguments it reads the index stored under TYPE, and getInt returns 0 if that key is
        // absent.
        fragmentType = args == null ? InspectionDrawerOptions.ALL.getIndex() : args.getInt(TYPE);
        // This controller is the local store for drafts, in-progress items and the server merge.
        controller = new InspectionController(getActivity());
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inspection_list_layout,
                container, false);
        context = getActivity();
        inspectionList = v.findViewById(R.id.inspections_list);
        // Taps are detected by a touch listener on the RecyclerView, since RecyclerView has no
        // built-in item click callback.
        inspectionList.addOnItemTouchListener(new TemplateListTouchListener(getActivity(),
                onListItemClick));
        swipeRefreshLayout = v.findViewById(R.id.inspection_list_refresh);
        inspectionList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        inspectionList.setLayoutManager(linearLayoutManager);
        progress = v.findViewById(R.id.progress);
        noDataView = v.findViewById(R.id.nodata_view);

        // simpleItemTouchCallback is a field initialiser. It already exists here because all field
        // initialisers run in the constructor, before any lifecycle method.
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        ((ProjectInspectionHomeActivity)getActivity()).setNavigationClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh goes through loadData(true), which leaves the centre spinner
                        // hidden because the refresh layout shows its own indicator.
                        if(fragmentType >= 0)
                            loadData(true);

                    }
                });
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
        // Unregister the submit receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the inspection menu, whose items are shown or hidden later in onPrepareOptionsMenu.
        inflater.inflate(R.menu.inspection_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (getActivity() != null) {
            YLog.d(TAG, "Inside Inspection List Fragment");
            UserProfile userProfile = getYottaApplication().getProfile();
            if (userProfile != null) {
                // The service selection item is hidden only when none of the three rights
                // (template work orders, project work orders, inspections) is enabled. One enabled
                // right keeps it visible.
                if (!Utils.templateWORightsEnabled(userProfile.templateWORights) &&
                                !Utils.projectWORightsEnabled(userProfile.pwoRights) && !Utils.inspectionsEnabled(userProfile.inspectionRights)) {
                    menu.findItem(R.id.service_selection).setVisible(false);
                }
                // Filters are offered only in the ALL list. onFilterSelected applies them to the
                // inspection adapter only.
                if(fragmentType == ProjectInspectionsDrawerOptions.ALL.getIndex()){
                    menu.findItem(R.id.show_filters).setVisible(true);
                }else {
                    menu.findItem(R.id.show_filters).setVisible(false);
                }
                // A submit right of exactly 0 hides the update item. Any other value leaves the
                // item as the menu defines it.
                if(userProfile.pInsRights.submit == 0){
                    menu.findItem(R.id.update_InspectionModels).setVisible(false);
                }

            } else {
                // With no profile loaded, all three items that depend on rights are hidden.
                menu.findItem(R.id.show_filters).setVisible(false);
                menu.findItem(R.id.update_InspectionModels).setVisible(false);
                menu.findItem(R.id.service_selection).setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }
    /**
     * Opens the details screen with the id under the "project_selected" extra. No result is
     * expected back.
     */
    private void startPwoDetails(String projectId) {
        YLog.d(TAG, "Projects item clicked");
        Intent intent = new Intent(getActivity(), ProjectInspectionDetailsActivity.class);
        intent.putExtra("project_selected", projectId);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the two menu items. Every item, handled here or not, still goes to the
        // superclass for the return value.
        switch (item.getItemId()) {
            case R.id.show_filters:
                showFilters();
                break;
            case R.id.update_InspectionModels:
                // Asks the host activity to fetch inspection essentials, which again assumes the
                // host is ProjectInspectionHomeActivity.
                ProjectInspectionHomeActivity activity = (ProjectInspectionHomeActivity)getActivity();
                activity.getInspectionEssentials();
                break;
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * Central reload. It resets the view state, sends the current mode to its data source,
     * refreshes the menu and sets swipe handling. Network modes fill the list later from a
     * listener, and local modes fill it right away.
     */
    private void loadData(boolean isRefresh) {
        noDataView.setVisibility(View.GONE);
        // Cleared before the switch, so a network mode accepts its response. Local-only branches
        // set it back to true below.
        ignoreResponse = false;
        // A refresh already shows the pull-to-refresh indicator, so the centre spinner is shown
        // only for other loads.
        if(!isRefresh)
            progress.setVisibility(View.VISIBLE);

        // Example: fragmentType 2 selects values()[2]. A value outside the enum's range throws
        // ArrayIndexOutOfBoundsException here.
        ProjectInspectionsDrawerOptions option = ProjectInspectionsDrawerOptions.values()[fragmentType];
        switch (option) {
            case ALL:
                getAllInspections();
                break;
            case PROJECTS:
                getProjectInspections();
                break;
            case DRAFTS:
                // Drafts come only from local storage. Setting the flag makes a response still
                // pending from an earlier mode get dropped.
                ignoreResponse = true;
                setDataToList(getDraftsForInspection());
                break;
            case SUBMITTED:
                getSubmittedInspections();
                break;
            case PENDING_APPROVAL:
                getPendingApprovalInspections();
                break;
            case APPROVED:
                getApprovedInspections();
                break;
            case RE_INSPECTIONS:
                getReInspections();
                break;
            case IN_PROGRESS:
                // Online, the in-progress list is fetched and merged in onRequestResult. Offline,
                // the locally stored in-progress and error items are shown.
                if(NetworkConnection.isConnectedToNetwork(getActivity())) {
                    getInProgressInspections();
                }else{
                    ignoreResponse = true;
                    setDataToList(getLocalInprogressInspections());
                }
                break;
            default:
                break;
        }
        // Rebuilds the menu so the filter item's visibility follows the new mode.
        getActivity().invalidateOptionsMenu();
        // Project rows get no swipe action. Every other mode attaches the right-swipe helper to
        // the list.
        if(option == ProjectInspectionsDrawerOptions.PROJECTS){
            itemTouchHelper.attachToRecyclerView(null);
        }else {
            itemTouchHelper.attachToRecyclerView(inspectionList);
        }
    }

    /**
     * Requests every project inspection. The TypeToken subclass keeps the generic
     * List<ProjectInspection> type so the response can be deserialised into that list.
     */
    private void getProjectInspections() {

        GetProjectInspectionsRequest request = new GetProjectInspectionsRequest();
        Type responseType = new TypeToken<List<ProjectInspection>>() {
        }.getType();
        request.requestDelegate = new ProjectInspectionsBuilder(projectsListener, responseType);
        request.requestType = ProjectInspectionsBuilder.ProjectsRequestType.GET_ALL_PROJECTS;
        request.context = getActivity();
        DataApiAsyncTask getProjectsTask = new DataApiAsyncTask(true, getActivity(), null);
        // The response arrives asynchronously in projectsListener, not in this fragment's own
        // listener methods.
        getProjectsTask.execute(request);

    }

    /**
     * Builds a new controller from the context field, so it needs onCreateView to have run first.
     */
    private List<Inspection> getInspectionsList() {
        return new InspectionController(context).getAllInspections();
    }

    /**
     * AdapterView click path. It opens the tapped inspection the same way the touch listener does,
     * through the shared current inspection and NEW_INSPECTION_CODE.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Inspection inspection = adapter.getItem(position);
        getYottaApplication().setCurrentInspection(inspection);
        Intent intent = new Intent(getActivity(), NewInspectionActivity.class);
        startActivityForResult(intent, NEW_INSPECTION_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the new-inspection screen are handled. Other request codes are passed
        // to the superclass only.
        if (requestCode == NEW_INSPECTION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Nothing to do on success
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "new Inspection canceled");
            } else if(resultCode == YottaConstants.UPDATE_INSPECTION_DATA){
                inspectionList.setAdapter(null);
                loadData(false);
            }else {
                // Any other result code is logged and shown to the user with the code included.
                YLog.w(TAG, "Photo captured error (code "+resultCode+")");
                shortToast("Cannot send message, error accured (code="+resultCode+"), please try again!");
            }
        }


    }

    /**
     * Result handler for the pending, submitted, in-progress, approved and re-inspection requests.
     * Results arriving after a switch to a local-only mode are dropped because ignoreResponse is
     * set.
     */
    @Override
    public <T> void onRequestResult(DataResult<T> result) {
        if (!ignoreResponse) {
            if (result != null) {
                if (result.successful
                        && result.entities != null) {
                    // In-progress results are first merged into local storage. The list then shows
                    // the local view, so locally held error items appear next to the server ones.
                    if(fragmentType == ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex()){
                        updateInprogressInspections((List<Inspection>) result.entities);
                        setDataToList(getLocalInprogressInspections());
                    }else {
                        setDataToList((List<Inspection>) result.entities);
                    }
                } else {
                    // An unsuccessful result or one with null entities shows a parsing error.
                    // In-progress mode still falls back to its local items.
                    longToast(getString(R.string.error_data_parsing));
                    progress.setVisibility(View.GONE);
                    if(fragmentType == ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex()){
                        setDataToList(getLocalInprogressInspections());
                    }
                }
            }
        }
    }

    @Override
    public <T> void onRequestStart() {

    }

    @Override
    public <T> void onRequestFail(DataResult<T> result) {
        // Only hides the spinner. The list is left as it was.
        progress.setVisibility(View.GONE);
    }

    @Override
    public <T> void onRequestFail(String message) {
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        
        // For the in-progress list, the local in-progress and error items are shown after the error message.
        if (fragmentType == ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex()) {
            longToast(getString(R.string.error_data_parsing));
            setDataToList(getLocalInprogressInspections());
        }

    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {
        // Same handling as the other listeners. An expired token opens the re-login dialog;
        // otherwise the result's string form is shown as a toast.
        if (getActivity() != null && ((BaseActivity) getActivity()).hasTokenExpired()) {
            ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
        } else {
            shortToast(result.toString());
        }

    }

    /**
     * This and the next four methods differ only in request class and request type. Each routes
     * its response to this fragment's listener methods, with the TypeToken giving the element type
     * for deserialisation.
     */
    private void getPendingApprovalInspections() {

        PendingInspectionRequest pendingInspectionRequest = new PendingInspectionRequest();
        Type responseType = new TypeToken<List<Inspection>>() {
        }.getType();
        pendingInspectionRequest.requestDelegate = new InspectionBuilder(this, responseType);
        pendingInspectionRequest.requestType = InspectionBuilder.InspectionRequestType.GET_PENDING_INSPECTIONS;
        pendingInspectionRequest.context = getActivity();
        DataApiAsyncTask getInspectionTask = new DataApiAsyncTask(true, getActivity(), null);
        getInspectionTask.execute(pendingInspectionRequest);

    }

    private void getSubmittedInspections() {

        SubmittedInspectionRequest submittedInspectionRequest = new SubmittedInspectionRequest();
        Type responseType = new TypeToken<List<Inspection>>() {
        }.getType();
        submittedInspectionRequest.requestDelegate = new InspectionBuilder(this, responseType);
        submittedInspectionRequest.requestType = InspectionBuilder.InspectionRequestType.GET_SUBMITTED_INSPECTIONS;
        submittedInspectionRequest.context = getActivity();
        DataApiAsyncTask getInspectionTask = new DataApiAsyncTask(true, getActivity(), null);
        getInspectionTask.execute(submittedInspectionRequest);

    }

    private void getInProgressInspections() {

        InProgressInspectionRequest inProgressInspectionRequest = new InProgressInspectionRequest();
        Type responseType = new TypeToken<List<Inspection>>() {
        }.getType();
        inProgressInspectionRequest.requestDelegate = new InspectionBuilder(this, responseType);
        inProgressInspectionRequest.requestType = InspectionBuilder.InspectionRequestType.GET_IN_PROGRESSLIST;
        inProgressInspectionRequest.context = getActivity();
        DataApiAsyncTask getInspectionTask = new DataApiAsyncTask(true, getActivity(), null);
        getInspectionTask.execute(inProgressInspectionRequest);

    }

    private void getApprovedInspections() {

        ApprovedInspectionRequest approvedInspectionRequest = new ApprovedInspectionRequest();
        Type responseType = new TypeToken<List<Inspection>>() {
        }.getType();
        approvedInspectionRequest.requestDelegate = new InspectionBuilder(this, responseType);
        approvedInspectionRequest.requestType = InspectionBuilder.InspectionRequestType.GET_APPROVED_INSPECTIONS;
        approvedInspectionRequest.context = getActivity();
        DataApiAsyncTask getInspectionTask = new DataApiAsyncTask(true, getActivity(), null);
        getInspectionTask.execute(approvedInspectionRequest);

    }

    private void getReInspections() {

        ReInspectionRequest reInspectionRequest = new ReInspectionRequest();
        Type responseType = new TypeToken<List<Inspection>>() {
        }.getType();
        reInspectionRequest.requestDelegate = new InspectionBuilder(this, responseType);
        reInspectionRequest.requestType = InspectionBuilder.InspectionRequestType.GET_RE_INSPECTIONS;
        reInspectionRequest.context = getActivity();
        DataApiAsyncTask getInspectionTask = new DataApiAsyncTask(true, getActivity(), null);
        getInspectionTask.execute(reInspectionRequest);

    }

    /**
     * The only inspection request that uses allInspectionsReceiver instead of this fragment. Its
     * results therefore skip the success check and the in-progress merge.
     */
    private void getAllInspections() {

        AllInspectionRequest allInspectionRequest = new AllInspectionRequest();
        Type responseType = new TypeToken<List<Inspection>>() {
        }.getType();
        allInspectionRequest.requestDelegate = new InspectionBuilder(allInspectionsReceiver, responseType);
        allInspectionRequest.requestType = InspectionBuilder.InspectionRequestType.GET_ALL_INSPECTIONS;
        allInspectionRequest.context = getActivity();
        DataApiAsyncTask getInspectionTask = new DataApiAsyncTask(true, getActivity(), null);
        getInspectionTask.execute(allInspectionRequest);

    }

    /**
     * Shared sink for every inspection list. It does nothing when the fragment is neither added
     * nor visible, which guards late callbacks. A non-empty list gets a fresh adapter. An empty
     * list detaches the adapter and shows the no-data view.
     */
    private void setDataToList(List<Inspection> displayList) {

        if (isAdded() || isVisible()) {
            if (displayList.size() > 0) {
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // A new adapter per call replaces the one the click, swipe and filter code read
                // from, so the adapter field always matches the displayed rows.
                adapter = new InspectionsListAdapter(getActivity(), displayList);
                inspectionList.setAdapter(adapter);
                noDataView.setVisibility(View.GONE);
            } else {
                inspectionList.setAdapter(null);
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Drawer selection from the host activity. It stores the new index before loadData, because
     * loadData reads fragmentType to pick the source.
     */
    @Override
    public void onNavigationClick(int fragmentType) {
        inspectionList.setAdapter(null);
        this.fragmentType = fragmentType;
        loadData(false);

    }


    /**
     * No drag directions and right swipe only. Dragging is disabled, so onMove is never asked to
     * reorder rows.
     */
    private ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Restore the swiped item and open its project details if it has one
            int position = viewHolder.getAdapterPosition();
            if(inspectionList.getAdapter() instanceof InspectionsListAdapter) {
                // Rebinding the swiped row puts it back in place, so a swipe never removes an item
                // from the list.
                adapter.notifyItemChanged(position);
                Inspection inspection = adapter.getItem(position);
                // Only inspections with a project inspection id open the details screen. Others
                // just spring back.
                if(inspection.projectInspectionId != null) {
                    YLog.d("Project Id", inspection.projectInspectionId);
                    startPwoDetails(inspection.projectInspectionId);
                }

            }else if (inspectionList.getAdapter() instanceof ProjectInspectionsListAdapter){
                pwoAdapter.notifyItemChanged(position);
            }

        }
    };


    /**
     * Two-pass sync. Pass one deletes each local item from the in-progress group whose id is not
     * positive or not on the server. Pass two saves each server item whose id is not found among
     * all local inspections. Example: local {3, 7, 0} and server {3, 9} gives 7 and 0 deleted and
     * 9 saved as local.
     */
    private void updateInprogressInspections(List<Inspection> server_inspections){
        List<Inspection> local_inspections = controller.getInspectionsForProject(5);
        YLog.d("Local list"+local_inspections.size(), "Server List"+server_inspections.size());
        for(Inspection inspection: local_inspections){
            boolean isServerInspection = false;
            for (int i = 0; i < server_inspections.size() && !isServerInspection; i++) {
                Inspection serverInspection = server_inspections.get(i);
                // Ids of zero or less never match, so local items without a positive id are always
                // deleted in this pass.
                if (inspection.inspectionId > 0 && inspection.inspectionId == serverInspection.inspectionId) {
                    isServerInspection = true;
                }
            }
            if(!isServerInspection){
                controller.deleteInspection(inspection);
            }
        }

        // The comparison re-reads all inspections, not just the in-progress group. A server item
        // already stored locally in any group is therefore not saved again.
        List<Inspection> localInspections = controller.getAllInspections();
        for(Inspection inspection: server_inspections){
            boolean isLocalInspection = false;
            for (int i = 0; i < localInspections.size() && !isLocalInspection; i++) {
                Inspection localInspection = localInspections.get(i);
                if (localInspection != null
                        && localInspection.inspectionId == inspection.inspectionId) {
                    isLocalInspection = true;
                }
            }
            if(!isLocalInspection){
                // Marks the copy as locally held before saving, so later local queries can tell it
                // apart.
                inspection.isLocal = true;
                controller.saveInspection(inspection);
            }
        }
    }


    @Override
    public void onFilterSelected(int filterModel) {
        if(adapter != null) {
            adapter.setFilterToList(filterModel);
        }
    }

    private void showFilters() {
        // Registers this fragment as the dialog's listener so the choice returns through
        // onFilterSelected.
        InspectionsFilterFragment filterFragment = InspectionsFilterFragment.newInstance();
        filterFragment.setAssigneedListener(this);
        filterFragment.show(requireActivity().getSupportFragmentManager(), "InspectionFilterFragment");

    }
    /**
     * Shows the project inspections in the list.
     */

    private void setProjectsToList(DataResult<ProjectInspection> dataResult) {
        // Takes the project entities without a null check, so the result must carry a list, even
        // an empty one.
        List<ProjectInspection> inspections = dataResult.entities;
        // Both spinners stop before the size check. An empty result shows the no-data view and
        // leaves the current adapter unchanged.
        if (isAdded() || isVisible()) {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (inspections.size() > 0) {
                pwoAdapter = new ProjectInspectionsListAdapter(getActivity(), inspections);
                inspectionList.setAdapter(pwoAdapter);
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Concatenates two local groups from the controller, the first query's items followed by the
     * second's. This is the list shown for in-progress mode offline and after a merge.
     */
    private List<Inspection> getLocalInprogressInspections(){
        List<Inspection> inProgressinspections = new ArrayList<>();
        List<Inspection> inspectionList = controller.getInspectionsForProject(5);
        inProgressinspections.addAll(inspectionList);
        List<Inspection> errorInspectionList = controller.getInspectionsForProject(-2);
        inProgressinspections.addAll(errorInspectionList);
        return inProgressinspections;
    }
    /**
     * Drafts are two local groups joined in query order. They are read from the controller on
     * every call, never cached.
     */
    private List<Inspection> getDraftsForInspection(){
        ArrayList<Inspection> draftInspections = new ArrayList<>();
        draftInspections.addAll(controller.getInspectionsForProject(0));
        draftInspections.addAll(controller.getInspectionsForProject(-1));
        return draftInspections;
    }

}
