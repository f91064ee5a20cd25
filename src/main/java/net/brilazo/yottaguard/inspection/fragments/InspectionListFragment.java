/*
 * Shows one list of inspections at a time, chosen by fragmentType, an index into
 * InspectionDrawerOptions, and reloads it whenever loadData runs. loadData is reached from
 * navigation clicks, pull-to-refresh, activity results and UpdateList events, and it either starts
 * a server request through DataApiAsyncTask or has the background ServiceHandler read inspections
 * stored through InspectionController. Server answers come back through OnRequestListener
 * callbacks wrapped by forShownType, and background reads come back to the main thread through
 * postIfCurrent and myRunnable; both paths end in setDataToList, which swaps the adapter or shows
 * the no-data view. fragmentType, ignoreResponse and localInspections are shared across these
 * paths and threads, and the EventBus registration and HandlerThread live from onAttach/onCreate
 * until onDetach.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.enums.InspectionDrawerOptions;
import net.brilazo.yottaguard.events.UpdateList;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaguard.inspection.api.builder.InspectionBuilder;
import net.brilazo.yottaguard.inspection.api.request.AllInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ApprovedInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.InProgressInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.PendingInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ReInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.SubmittedInspectionRequest;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.listeners.NavigationClickListener;
import net.brilazo.yottaguard.listeners.TemplateListTouchListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionDetailsActivity;
import net.brilazo.yottaguard.projectInspections.adapters.ProjectInspectionsListAdapter;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspection;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the listener for host navigation (onNavigationClick), for list requests (the
 * OnRequestListener methods), and for the filter dialog (onFilterSelected).
 */
public class InspectionListFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnRequestListener, NavigationClickListener, InspectionsFilterFragment.InspectionFilterListener{

    private static final String TAG = InspectionListFragment.class.getSimpleName();
    private InspectionController controller;
    private InspectionsListAdapter adapter;
    /**
     * Argument key under which the host passes the starting drawer option index.
     */
    public static final String TYPE = "INSPECTION_TYPE";
    /**
     * Index into InspectionDrawerOptions.values(), so any value outside that array makes loadData
     * and ServiceHandler throw; forShownType and postIfCurrent compare it with a captured copy to
     * drop late results.
     */
    private int fragmentType;
    /**
     * Set true by loadData for types read only from local storage (DRAFTS, offline IN_PROGRESS) so
     * server answers that still arrive are not shown; loadData resets it to false first.
     */
    private boolean ignoreResponse;
    private TextView noDataView;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeRefreshLayout;
    private UserProfile profile;
    private RecyclerView inspectionList;
    /**
     * Request code that lets onActivityResult pick out results of NewInspectionActivity.
     */
    private static final int NEW_INSPECTION_CODE = 1000;
    /**
     * Background thread for local storage reads and the in-progress merge; started in onCreate and
     * quit in onDetach.
     */
    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    /**
     * Written on the background thread by ServiceHandler and read on the main thread by
     * myRunnable; loadData sets it to null so an older read is not shown.
     */
    private List<Inspection> localInspections;
    /**
     * Bound to the main looper so background results can be handed back to touch views.
     */
    private Handler mainHandler;

    /**
     * Handles row taps reported by TemplateListTouchListener; what happens depends on which
     * adapter the list currently holds.
     */
    private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // With no adapter set (the list is cleared while loading) neither check matches and
            // the tap does nothing.
            if(inspectionList.getAdapter() instanceof  InspectionsListAdapter) {
                Inspection selectedInspection = adapter.getItem(position);
                // flags -1 and -2 block opening while the submission is handled
                if(selectedInspection.flag == -1 || selectedInspection.flag == -2){
                    shortToast(profile.literals.lbl_insp_submission);
                }else {
                    // For flags 1 and 2 the stored copy is checked: for example a stored copy with
                    // isSubmissionInProcess true shows the submission toast, while no stored copy
                    // or one not in submission opens the inspection.
                    if (selectedInspection.flag == 1 || selectedInspection.flag == 2) {
                        Inspection currentInspection = getInspectionById(selectedInspection.inspectionId);
                        if (currentInspection == null || !currentInspection.isSubmissionInProcess) {
                            openSelectedInspection(selectedInspection);
                        } else {
                            if(currentInspection == null)openSelectedInspection(selectedInspection);
                            else shortToast(profile.literals.lbl_insp_submission);
                        }
                    } else {
                        // Any other flag value, such as 0, opens the inspection at once.
                        openSelectedInspection(selectedInspection);
                    }
                }
            }
            else if (inspectionList.getAdapter() instanceof ProjectInspectionsListAdapter){
                // Project rows carry their own id, which is passed on to the details screen.
                ProjectInspection item = ((ProjectInspectionsListAdapter) inspectionList.getAdapter()).getItem(position);
                startPwoDetails(item.projectInspectionId);
            }
        }
    };

    private void startPwoDetails(String inspectionId) {
        YLog.d(TAG, "Projects item clicked");
        // The id travels under the "project_selected" extra.
        Intent intent = new Intent(getActivity(), ProjectInspectionDetailsActivity.class);
        intent.putExtra("project_selected", inspectionId);
        startActivity(intent);
    }

    /**
     * Listener used only by getAllInspections, so ALL answers skip the fragment's own
     * onRequestResult handling, such as its error toast and in-progress fallback.
     */
    private OnRequestListener allInspectionsReceiver = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {

            // A non-null but empty entity list still reaches setDataToList, which then shows the
            // no-data view.
            if (!ignoreResponse && result != null && result.successful && result.entities != null) {
                List<Inspection> list = new ArrayList<>();
                // The entities are copied into a new ArrayList so the adapter gets its own list
                // object.
                list.addAll((List<Inspection>)result.entities);
                setDataToList(list);
            } else if (!ignoreResponse) {
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // An expired token leads to the re-login dialog; otherwise the result's text is shown.
            if(getActivity() != null && ((BaseActivity)getActivity()).hasTokenExpired()){
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            }
            else shortToast(result.toString());
        }

        @Override
        public <T> void onRequestFail(String result) {
            progress.setVisibility(View.GONE);
        }
    };

    @Override
    public void onAttach(Context activity) {
        // Registration is needed for onMessage to receive UpdateList events and is paired with the
        // unregister in onDetach.
        EventBus.getDefault().register(this);
        super.onAttach(activity);
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // A single background looper runs the ServiceHandler messages one after another, in the
        // order they were sent.
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // getActivity is non-null here because onCreate runs after onAttach.
        mainHandler = new Handler(getActivity().getMainLooper());
        // Without arguments the list starts on ALL; with arguments but no TYPE key, Bundle.getInt
        // gives 0.
        fragmentType = bundle == null ? InspectionDrawerOptions.ALL.getIndex() : bundle.getInt(TYPE);
        controller = new InspectionController(getActivity());
        // The profile is taken from the application cache first; if it is absent it is loaded
        // through ProfileController and stored back for later readers.
        profile = getYottaApplication().getProfile();
        if (profile == null) {
            profile = new ProfileController(getActivity()).getProfile();
            getYottaApplication().setProfile(profile);
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_list_layout, container, false);
        inspectionList = (RecyclerView) view.findViewById(R.id.inspections_list);
        // Row taps come through this touch listener and onListItemClick, not through the adapter.
        inspectionList.addOnItemTouchListener(new TemplateListTouchListener(getActivity(),onListItemClick));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById( R.id.inspection_list_refresh);
        inspectionList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        inspectionList.setLayoutManager(layoutManager);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        noDataView = (TextView) view.findViewById(R.id.nodata_view);
        ((InspectionHomeActivity) getActivity()).setNavigationClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true keeps the progress bar hidden, because the swipe indicator already
                // shows the load.
                if(fragmentType >= 0)
                    loadData(true);
            }
        });
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inspection_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs again after every loadData, because loadData calls invalidateOptionsMenu, so the
        // filter item follows the type that is currently shown.
        if (getActivity() != null) {
            if (profile != null) {
                menu.findItem(R.id.update_InspectionModels).setTitle(profile.literals.lbl_action_updateModels);
                // Service selection is hidden only when no other service's rights are enabled.
                if(!Utils.templateWORightsEnabled(profile.templateWORights)
                        && !Utils.workOrderRightsEnabled(profile.workOrderRights)
                        && !Utils.projectWORightsEnabled(profile.pwoRights)
                        && !Utils.projectInspectionsEnabled(profile.pInsRights)){
                    menu.findItem(R.id.service_selection).setVisible(false);
                }
                // The filter acts on the current InspectionsListAdapter, and it is offered only
                // for the ALL list.
                if(fragmentType == InspectionDrawerOptions.ALL.getIndex()) {
                    menu.findItem(R.id.show_filters).setTitle(profile.literals.lbl_action_filter_inspection);
                    menu.findItem(R.id.show_filters).setVisible(true);
                }
                else {
                    menu.findItem(R.id.show_filters).setVisible(false);
                }
                // Users whose inspection submit right is 0 cannot refresh inspection models.
                if (profile.inspectionRights.submit == 0) menu.findItem(R.id.update_InspectionModels).setVisible(false);
            } else {
                menu.findItem(R.id.show_filters).setVisible(false);
                menu.findItem(R.id.update_InspectionModels).setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Scans every stored inspection; ids of 0 or below never match, so an id of 0 always returns
     * null, and if several share an id the last one wins.
     */
    private Inspection getInspectionById(int inspectionId) {
        Inspection selectedInspection = null;
        List<Inspection> inspections = controller.getAllInspections();
        for (Inspection inspection : inspections) {
            if(inspection.inspectionId > 0 && inspection.inspectionId == inspectionId){
                selectedInspection = inspection;
            }
        }
        return selectedInspection;
    }

    private void openSelectedInspection(Inspection selectedInspection) {
        // The inspection is handed over through the application object rather than the intent
        // extras.
        getYottaApplication().setCurrentInspection(selectedInspection);
        startActivityForResult(new Intent(getActivity(), NewInspectionActivity.class), NEW_INSPECTION_CODE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.update_InspectionModels:
                ((InspectionHomeActivity)getActivity()).getInspectionEssentials();
                break;
            case R.id.show_filters:
                showFilters();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears any earlier state and then starts the load path for the current fragmentType.
     */
    private void loadData(boolean pullToRefereshUpdate) {
        noDataView.setVisibility(View.GONE);
        ignoreResponse = false;
        // Nulling this makes a background read queued for an earlier load show nothing when
        // myRunnable runs.
        localInspections = null;
        if (!pullToRefereshUpdate) progress.setVisibility(View.VISIBLE);
        InspectionDrawerOptions drawerOption = InspectionDrawerOptions.values()[fragmentType];
        switch (drawerOption){
            case ALL:
                getAllInspections();
                break;
            case DRAFTS:
                // Drafts exist only locally, so they are read on the background thread; msg.what
                // carries the type so that postIfCurrent can check it again later.
                ignoreResponse = true;
                Message msg = mServiceHandler.obtainMessage();
                msg.what = fragmentType;
                mServiceHandler.sendMessage(msg);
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
                // When online, the server answer goes through onRequestResult and is merged with
                // local storage; when offline, the stored in-progress inspections are shown
                // directly on the main thread.
                if (NetworkConnection.isConnectedToNetwork(getActivity())) getInProgressInspections();
                else {
                    ignoreResponse = true;
                    setDataToList(getLocalInprogressInspections());
                }
                break;
        }
        // Updates the menu so the filter item matches the newly selected type.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * AdapterView click path with the same flag rules as onListItemClick, except that the stored
     * copy is looked up with controller.getInspection; it also shows the flag in a toast first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Inspection selectedInspection = adapter.getItem(position);
        shortToast("Inspection details" + selectedInspection.flag);
        if(selectedInspection.flag == -1 || selectedInspection.flag == -2){
            shortToast(profile.literals.lbl_insp_submission);
        }else {
            if (selectedInspection.flag == 1 || selectedInspection.flag == 2) {
                Inspection currentInspection = controller.getInspection(selectedInspection.inspectionId);
                if (currentInspection == null || !currentInspection.isSubmissionInProcess) {
                    openSelectedInspection(selectedInspection);
                } else {
                    if(currentInspection == null)openSelectedInspection(selectedInspection);
                    else
                        shortToast(profile.literals.lbl_insp_submission);
                }
            } else {
                openSelectedInspection(selectedInspection);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of NewInspectionActivity are handled here.
        if(requestCode == NEW_INSPECTION_CODE){
            if(resultCode == Activity.RESULT_CANCELED){
                YLog.d(TAG, "new Inspection canceled");
            }
            else if (resultCode == YottaConstants.UPDATE_INSPECTION_DATA){
                // Clearing the adapter first keeps stale rows from showing while the list reloads.
                inspectionList.setAdapter(null);
                loadData(false);
            }
            else if (resultCode != Activity.RESULT_OK) {
                YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
            }

        }
    }

    @Override
    public <T> void onRequestStart() {

    }

    @Override
    public <T> void onRequestResult(DataResult<T> result) {

        // A null result is ignored, as is any answer that arrives while ignoreResponse is set.
        if (!ignoreResponse && result != null){
            if (result.successful && result.entities != null) {
                // In-progress answers are not shown directly: the list is cleared and the server
                // list is sent to the background thread, which merges it into local storage and
                // then shows the stored copies.
                if(fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()){
                    inspectionList.setAdapter(null);
                    // Skips the background merge once the fragment is no longer attached.
                    if (isAdded()) {
                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = fragmentType;
                        msg.obj = (List<Inspection>)result.entities;
                        mServiceHandler.sendMessage(msg);
                    }
                }
                else setDataToList((List<Inspection>) result.entities);
            } else {
                longToast(getString(R.string.error_data_parsing));
                progress.setVisibility(View.GONE);
                if(fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()) setDataToList(getLocalInprogressInspections());
            }
        }
    }

    @Override
    public <T> void onRequestFail(String message) {
        // Only IN_PROGRESS falls back to stored inspections after a plain-text failure; other
        // types just hide the progress bar.
        progress.setVisibility(View.GONE);
        if(fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()) {
            longToast(getString(R.string.error_data_parsing));
            setDataToList(getLocalInprogressInspections());
        }
    }

    @Override
    public <T> void onRequestFail(DataResult<T> result) {
        progress.setVisibility(View.GONE);
        // Shows the server's failure message from the result.
        shortToast(result.message);
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {
        // Nothing is done once the fragment is detached.
        if (getActivity() == null) return;
        if(((BaseActivity) getActivity()).hasTokenExpired()){
            ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
        }
        else shortToast(result.toString());
    }

    /**
     * The list getters all follow this pattern: a Gson TypeToken for List<Inspection>, a builder
     * delegate wrapped by forShownType, a request type, the activity as context, and a
     * DataApiAsyncTask run.
     */
    private void getPendingApprovalInspections() {
        PendingInspectionRequest request = new PendingInspectionRequest();
        Type requestType = new TypeToken<List<Inspection>>() {
        }.getType();
        // Each list request reports to this fragment through its OnRequestListener methods, while
        // its type is shown, and they are checked against ignoreResponse.
        request.requestDelegate = new InspectionBuilder<>(forShownType(this), requestType);
        request.requestType = InspectionBuilder.InspectionRequestType.GET_PENDING_INSPECTIONS;
        request.context = getActivity();
        DataApiAsyncTask task = new DataApiAsyncTask(true, getActivity(), null);
        task.execute(new AbstractDataRequest[]{request});
    }

    private void getSubmittedInspections() {
        SubmittedInspectionRequest request = new SubmittedInspectionRequest();
        Type requestType = new TypeToken<List<Inspection>>() {
        }.getType();
        request.requestDelegate = new InspectionBuilder<>(forShownType(this), requestType);
        request.requestType = InspectionBuilder.InspectionRequestType.GET_SUBMITTED_INSPECTIONS;
        request.context = getActivity();
        DataApiAsyncTask task = new DataApiAsyncTask(true, getActivity(), null);
        task.execute(new AbstractDataRequest[]{request});
    }

    private void getInProgressInspections() {
        InProgressInspectionRequest request = new InProgressInspectionRequest();
        Type requestType = new TypeToken<List<Inspection>>() {
        }.getType();
        request.requestDelegate = new InspectionBuilder<>(forShownType(this), requestType);
        request.requestType = InspectionBuilder.InspectionRequestType.GET_IN_PROGRESSLIST;
        request.context = getActivity();
        DataApiAsyncTask task = new DataApiAsyncTask(true, getActivity(), null);
        task.execute(new AbstractDataRequest[]{request});
    }

    private void getApprovedInspections() {
        ApprovedInspectionRequest request = new ApprovedInspectionRequest();
        Type requestType = new TypeToken<List<Inspection>>() {
        }.getType();
        request.requestDelegate = new InspectionBuilder<>(forShownType(this), requestType);
        request.requestType = InspectionBuilder.InspectionRequestType.GET_APPROVED_INSPECTIONS;
        request.context = getActivity();
        DataApiAsyncTask task = new DataApiAsyncTask(true, getActivity(), null);
        task.execute(new AbstractDataRequest[]{request});
    }

    private void getReInspections() {
        ReInspectionRequest request = new ReInspectionRequest();
        Type requestType = new TypeToken<List<Inspection>>() {
        }.getType();
        request.requestDelegate = new InspectionBuilder<>(forShownType(this), requestType);
        request.requestType = InspectionBuilder.InspectionRequestType.GET_RE_INSPECTIONS;
        request.context = getActivity();
        DataApiAsyncTask task = new DataApiAsyncTask(true, getActivity(), null);
        task.execute(new AbstractDataRequest[]{request});
    }


    /**
     * Hands a list answer on only while the list still shows the type it was asked for, so a late
     * answer of a type picked earlier is dropped.
     */
    private OnRequestListener forShownType(final OnRequestListener listener) {
        // The type is captured when the request starts. For example, if ALL is requested and the
        // user switches to DRAFTS before the answer arrives, the captured index no longer equals
        // fragmentType and the answer is dropped.
        final int type = fragmentType;
        return new OnRequestListener() {
            @Override
            public <T> void onRequestStart() {
                listener.onRequestStart();
            }

            @Override
            public <T> void onRequestResult(DataResult<T> result) {
                if (type == fragmentType) listener.onRequestResult(result);
            }

            @Override
            public <T> void onRequestFail(String message) {
                if (type == fragmentType) listener.onRequestFail(message);
            }

            @Override
            public <T> void onRequestFail(DataResult<T> result) {
                if (type == fragmentType) listener.onRequestFail(result);
            }

            // Unauthorized answers are passed on whatever type is shown, so an expired-token
            // dialog still appears.
            @Override
            public <T> void onRequestUnAuthorized(DataResult<T> result) {
                listener.onRequestUnAuthorized(result);
            }
        };
    }

    private void getAllInspections() {
        AllInspectionRequest request = new AllInspectionRequest();
        Type requestType = new TypeToken<List<Inspection>>() {
        }.getType();
        // ALL answers go to allInspectionsReceiver instead of to the fragment itself.
        request.requestDelegate = new InspectionBuilder<>(forShownType(allInspectionsReceiver), requestType);
        request.requestType = InspectionBuilder.InspectionRequestType.GET_ALL_INSPECTIONS;
        request.context = getActivity();
        DataApiAsyncTask task = new DataApiAsyncTask(true, getActivity(), null);
        task.execute(new AbstractDataRequest[]{request});
    }


    private void setDataToList(List<Inspection> list){
        // Returns early only when the fragment is neither added nor visible.
        if(!isAdded() && !isVisible()) return;
        // An empty list shows the no-data view. A filled one builds a new adapter, which
        // onFilterSelected and the click paths then use.
        // The refresh indicator is stopped for an empty result as well.
        swipeRefreshLayout.setRefreshing(false);
        if(list.size() > 0) {
            progress.setVisibility(View.GONE);
            // Each load builds a new adapter object, and onFilterSelected acts on that new object.
            adapter = new InspectionsListAdapter(getActivity(), list);
            inspectionList.setAdapter(adapter);
            noDataView.setVisibility(View.GONE);
        }
        else{
            inspectionList.setAdapter(null);
            progress.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNavigationClick(int fragmentType) {
        // The old rows are removed before the new type loads.
        inspectionList.setAdapter(null);
        // The parameter hides the field with the same name, so this.fragmentType is needed to
        // store the new type.
        this.fragmentType = fragmentType;
        loadData(false);
    }


    // Drops local in-progress inspections missing on the server and stores new server ones locally.
    private void updateInprogressInspections(List<Inspection> inspections) {
        // Runs on the background thread. For example, with stored ids {3, 7} and server ids {7,
        // 9}, inspection 3 is deleted, 9 is saved with isLocal set, and 7 is left as it is.
        List<Inspection> localInspections = controller.getInspectionsForState(5);
        YLog.d("Local list"+localInspections.size(), "Server List"+inspections.size());

        for (Inspection localInspection : localInspections) {
            boolean match = false;
            // The loop stops at the first match; a stored inspection whose id is 0 or below never
            // matches and is therefore deleted.
            for (int i = 0; i < inspections.size() && !match; i++) {
                Inspection server = inspections.get(i);
                if (localInspection.inspectionId > 0 && (localInspection.inspectionId == server.inspectionId)){
                    match = true;
                }
            }
            if (!match) {
                controller.deleteInspection(localInspection);
            }
        }

        for (Inspection inspection : inspections) {
            // Only inspections with no stored copy are saved, so existing stored copies are not
            // overwritten by server data.
            if (controller.getInspection(inspection.inspectionId) == null) {
                inspection.isLocal = true;
                controller.saveInspection(inspection);
            }
        }
    }

    @Override
    public void onFilterSelected(int filterId) {
        // Before any list has loaded there is no adapter, and the chosen filter is ignored.
        if(adapter != null) {
            adapter.setFilterToList(filterId);
        }
    }

    /**
     * Runs on the HandlerThread; msg.what holds the drawer type index, and for IN_PROGRESS msg.obj
     * holds the server list.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            InspectionDrawerOptions drawerOption = InspectionDrawerOptions.values()[msg.what];
            switch (drawerOption){
                case DRAFTS:
                    // Reads local drafts off the main thread; the result reaches the main thread
                    // through postIfCurrent.
                    localInspections = getDraftsForInspection();
                    postIfCurrent(msg.what);
                    break;
                case IN_PROGRESS:
                    List<Inspection> inspections = (List<Inspection>) msg.obj;
                    updateInprogressInspections(inspections);
                    // Shows the stored in-progress copies after the merge, rather than the raw
                    // server list.
                    localInspections = getLocalInprogressInspections();
                    postIfCurrent(msg.what);
                    // Other drawer types are not handled here and produce no result.
                    break;
            }

        }
    }
     /**
      * Shows whatever the background handler last placed in localInspections, unless loadData
      * has dropped it since.
      */
     Runnable myRunnable = new Runnable() {
         @Override
         public void run() {
             if (localInspections != null) setDataToList(localInspections);
         }
     };

    /**
     * The check runs later on the main thread. For example, if a DRAFTS read is posted and the
     * user switches to ALL before it runs, fragmentType no longer equals the posted type and
     * nothing is shown.
     */
    private void postIfCurrent(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fragmentType == type) myRunnable.run();
            }
        });
    }


    private void showTimeClock() {
        // requireActivity throws if the fragment is not attached.
        Intent timeClockIntent = new Intent(requireActivity(), TimeClockActivity.class);
        startActivity(timeClockIntent);
    }

    private void showFilters() {
        InspectionsFilterFragment fragment = InspectionsFilterFragment.newInstance();
        // The dialog reports the chosen filter back through onFilterSelected.
        fragment.setAssigneedListener(this);
        fragment.show(requireActivity().getSupportFragmentManager(),"InspectionFilterFragment");
    }

    /**
     * The in-progress list holds the state 5 inspections followed by the state -2 inspections,
     * read on whichever thread calls it.
     */
    private List<Inspection> getLocalInprogressInspections(){
        List<Inspection> list = new ArrayList<>();
        List<Inspection> inProgressInspection = controller.getInspectionsForState(5);
        List<Inspection> offlineInProgressInspection = controller.getInspectionsForState(-2);
        list.addAll(inProgressInspection);
        list.addAll(offlineInProgressInspection);
        return list;
    }

    /**
     * The drafts list holds the state 0 inspections followed by the state -1 inspections.
     */
    private List<Inspection> getDraftsForInspection(){
        List<Inspection> list = new ArrayList<>();
        List<Inspection> drafts = controller.getInspectionsForState(0);
        List<Inspection> failedDrafts = controller.getInspectionsForState(-1);
        list.addAll(drafts);
        list.addAll(failedDrafts);
        return list;
    }

    /**
     * A local update for IN_PROGRESS or DRAFTS re-reads local storage on the main thread; any
     * other event runs a full loadData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(UpdateList updateList) {
        inspectionList.setAdapter(null);
        if(updateList.localUpdate && fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex())
            setDataToList(getLocalInprogressInspections());
        else if(updateList.localUpdate && fragmentType == InspectionDrawerOptions.DRAFTS.getIndex()) {
            setDataToList(getDraftsForInspection());
        }
        else
            loadData(false);
    }

    @Override
    public void onDetach() {
        // Must mirror the registration in onAttach; quitting the thread discards any messages
        // still queued on it.
        EventBus.getDefault().unregister(this);
        thread.quit();
        super.onDetach();
    }
}
