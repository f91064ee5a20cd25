/*
 * Shows one project's details and its work orders, fetched from the server by the id passed in the
 * starting intent. onCreate registers a local broadcast receiver so that any
 * PROJECT_UPDATE_RECEIVER broadcast reruns the fetch, builds the views, then starts the request.
 * The request listener fills the header, colours the app bar by status, and lists local drafts for
 * the project ahead of the server's work orders. The loaded project is kept in a field and in the
 * app object, where ProjectAttachmentsActivity reads it. Tapping a work order prefers a locally
 * saved copy with the same template id, then opens it in TemplateWorkOrderActivity.
 */
package net.brilazo.yottaguard.pwo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.listeners.TemplateListTouchListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.pwo.api.builder.ProjectsBuilder;
import net.brilazo.yottaguard.pwo.api.request.GetSingleProjectRequest;
import net.brilazo.yottaguard.pwo.enums.ProjectState;
import net.brilazo.yottaguard.pwo.model.Project;
import net.brilazo.yottaguard.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class ProjectDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key holding the id of the project this screen loads.
     */
    public static final String PROJECT_SELECTED = "project_selected";
    /**
     * Local broadcast action; sending it makes this screen fetch the project again.
     */
    public static final String PROJECT_UPDATE_RECEIVER = "PROJECT_UPDATE_RECEIVER";

    /**
     * Stays null until the first successful fetch; getWoDisplayTitle falls back to the activity
     * title while it is null.
     */
    private Project projectwo;
    private String selected_project_id;
    private RecyclerView workorderList;
    private TextView noDataView;
    private ProgressBar progress;
    /**
     * Rebuilt on every setDataToList call with a non-empty list; the item click listener reads
     * work orders from it by position.
     */
    private TemplateWOListAdapter adapter;
    private UserProfile profile;
    private WOController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        selected_project_id = getIntent().getStringExtra(PROJECT_SELECTED);
        controller = new WOController(this);
        profile = getApp().getProfile();
        // Registered before the first fetch and unregistered only in onDestroy, so broadcasts
        // reach this screen for its whole lifetime, including while another screen is on top.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReciever, new IntentFilter(PROJECT_UPDATE_RECEIVER));
        // setupUi must run before getProjectDetails, which clears the adapter of the list view
        // that setupUi looks up.
        setupUi();
        getProjectDetails();
    }

    /**
     * Maps statusId to a colour and applies it to the app bar and both scrims, so the expanded and
     * collapsed bar match. STARTED uses the approved colour, and a statusId that matches none of
     * the five states gets the open colour, the same as OPEN.
     */
    private void setupStateColor(AppBarLayout appBarLayout, CollapsingToolbarLayout collapsingToolbarLayout) {
        int color;
        if (projectwo.statusId == ProjectState.OPEN.getIndex()) {
            color = ContextCompat.getColor(this, R.color.open);
        } else if (projectwo.statusId == ProjectState.STARTED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.approved);
        } else if (projectwo.statusId == ProjectState.IN_PROGRESS.getIndex()) {
            color = ContextCompat.getColor(this, R.color.inprogress);
        } else if (projectwo.statusId == ProjectState.COMPLETED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.completed);
        } else if (projectwo.statusId == ProjectState.CANCELLED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.cancelled);
        } else {
            color = ContextCompat.getColor(this, R.color.open);
        }
        appBarLayout.setBackgroundColor(color);
        collapsingToolbarLayout.setContentScrimColor(color);
        collapsingToolbarLayout.setStatusBarScrimColor(color);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReciever);
        super.onDestroy();
    }

    private void getProjectDetails(){
        // Clearing the adapter first removes the old rows while the refresh is loading.
        workorderList.setAdapter(null);
        GetSingleProjectRequest request = new GetSingleProjectRequest();
        request.requestDelegate=new ProjectsBuilder(projectDetails,Project.class);
        request.requestType= ProjectsBuilder.ProjectsRequestType.GET_PROJECT_DETAILS;
        request.projectWorkOrderId = selected_project_id;
        request.context = this;
        // Runs the request off the main thread; the listener below receives the start, result and
        // failure callbacks.
        new DataApiAsyncTask(false,this,null).execute(request);
    }

    private OnRequestListener projectDetails =new OnRequestListener(){

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            showProgress(false);
            // A result whose entity is null leaves the screen unchanged apart from hiding the
            // progress bar.
            Project projects = (Project) result.entity;
            if(projects!=null) {
                // Local drafts for this project are listed together with the server's work orders
                List<WorkOrder> localWos = getWorkOrderForProject(projects.projectWorkOrderId);
                // updateUI runs before the list is set here, so the combined list below replaces
                // the server-only list that updateUI may have shown.
                updateUI(projects);
                if(localWos!=null){
                    // Drafts come first and the server's work orders are appended after them; the
                    // list returned for the drafts is changed in place.
                    if(projects.workOrders!=null) localWos.addAll(projects.workOrders);
                    setDataToList(localWos);
                }else{
                    // Reached when no draft list comes back; projectwo was just set by updateUI,
                    // so this is the fetched project's own work order list.
                    if(projectwo.workOrders!=null) setDataToList(projectwo.workOrders);
                }
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            shortToast(result.toString());
        }

        @Override
        public <T> void onRequestFail(String message) {
            // Only this failure callback hides the progress bar.
            showProgress(false);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // An expired token asks the user to log in again; any other unauthorized result only
            // shows a toast.
            if(hasTokenExpired())showReLoginDialog(getString(R.string.authorization_expired));
            else shortToast(result.toString());
        }

        @Override
        public <T> void onRequestStart() {
            showProgress(true);
        }
    };


    private void setupUi(){
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        // projectwo is still null here, so the activity's own title shows until updateUI sets the
        // project title.
        collapsingToolbarLayout.setTitle(getWoDisplayTitle());
        noDataView=findViewById(R.id.nodata_view);
        progress=findViewById(R.id.progress);
        workorderList=findViewById(R.id.workorder_list);
        workorderList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        workorderList.setLayoutManager(mLayoutManager);
        workorderList.addOnItemTouchListener(new TemplateListTouchListener(this, onListItemClick));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateUI(Project projectwo) {
        // Stored in the app object so that ProjectAttachmentsActivity can read the project without
        // an intent extra.
        getApp().setProjectWo(projectwo);
        this.projectwo = projectwo;
        ((TextView) findViewById(R.id.project_title)).setText(projectwo.title);
        ((TextView) findViewById(R.id.project_description)).setText(projectwo.description);
        ((TextView) findViewById(R.id.submitted_date)).setText(Utils.getFormatedDate(projectwo.createdDate,"dd / MMM / yyyy","yyyy-MM-dd'T'HH:mm:ss"));
        ((TextView) findViewById(R.id.project_owner)).setText(projectwo.projectOwner);
        // The empty view set here is overwritten by the listener's later setDataToList call when
        // drafts exist.
        if (projectwo.workOrders!=null && projectwo.workOrders.size()>0) {
            noDataView.setVisibility(View.GONE);
            setDataToList(projectwo.workOrders);
        }else{
            noDataView.setVisibility(View.VISIBLE);
        }
        AppBarLayout appBarLayout=findViewById(R.id.app_bar);
        CollapsingToolbarLayout collapsingToolbarLayout=findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setTitle(getWoDisplayTitle());
        setupStateColor(appBarLayout,collapsingToolbarLayout);
        FloatingActionButton addWorkOrderButton=findViewById(R.id.add_workorder_project);
        FloatingActionButton viewAttachments=findViewById(R.id.view_attachments);
        // The add button appears only when the profile's pwoRights.submit equals 1. When the
        // button is hidden, its anchor is cleared first, because CoordinatorLayout controls the
        // visibility of anchored views and could otherwise show it again.
        if(projectwo!=null && profile!=null && profile.pwoRights.submit==1) {
            addWorkOrderButton.setVisibility(View.VISIBLE);
            addWorkOrderButton.setOnClickListener(this);
        }else{
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) addWorkOrderButton.getLayoutParams();
            lp.setAnchorId(View.NO_ID);
            addWorkOrderButton.setLayoutParams(lp);
            addWorkOrderButton.setVisibility(View.GONE);
        }
        // The attachments button appears only when the project has at least one attachment; it is
        // hidden the same way as the add button.
        if(projectwo!=null && profile!=null && projectwo.attachments.size()>0) {
            viewAttachments.setVisibility(View.VISIBLE);
            viewAttachments.setOnClickListener(this);
        }else{
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) viewAttachments.getLayoutParams();
            lp.setAnchorId(View.NO_ID);
            viewAttachments.setLayoutParams(lp);
            viewAttachments.setVisibility(View.GONE);
        }
    }

    private String getWoDisplayTitle(){
        return projectwo==null?this.getTitle().toString():projectwo.title;
    }

    /**
     * An empty list keeps the previous adapter and only shows the empty view; a non-empty list
     * gets a new adapter.
     */
    private void setDataToList(List<WorkOrder> projectWOs) {
        if(projectWOs.size()>0) {
            adapter = new TemplateWOListAdapter(this, projectWOs);
            workorderList.setAdapter(adapter);
            noDataView.setVisibility(View.GONE);
        }else{
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up a locally saved copy by templateWorkOrderId. When one exists it replaces the tapped
     * server copy, is saved back after any state change, and becomes the current work order. For
     * example, a local copy in COMPLETED becomes VIEW with empty media, while one in INPROGRESS
     * keeps its state and media, so unfinished local edits continue.
     */
    private void checkAndOpenWorkOrder(WorkOrder selectedWO){
        if(selectedWO.templateWorkOrderId!=null) {
            WorkOrder localWO = controller.getWorkOrderForWorkOrderId(selectedWO.templateWorkOrderId);
            if (localWO == null) {
                useSelectedWO(selectedWO);
            } else {
                // Only NEW, INPROGRESS and RETURNED stay editable; any other state is opened
                // read-only as VIEW with its media reset.
                if (localWO.state != WorkOrderState.NEW
                        && localWO.state != WorkOrderState.INPROGRESS
                        && localWO.state != WorkOrderState.RETURNED) {
                    localWO.state = WorkOrderState.VIEW;
                    localWO.media = new WorkOrderMedia();
                }
                controller.saveWorkOrder(localWO);
                getApp().setCurrentWO(localWO);
                startWorkOrder();
            }
        }else{
            useSelectedWO(selectedWO);
        }
    }

    /**
     * Applies the same state rule as for local copies, but the server copy is not saved locally.
     */
    private void useSelectedWO(WorkOrder selectedWO){
        if(selectedWO.state!=WorkOrderState.NEW
                && selectedWO.state!=WorkOrderState.INPROGRESS
                && selectedWO.state!=WorkOrderState.RETURNED){
            selectedWO.state=WorkOrderState.VIEW;
            selectedWO.media = new WorkOrderMedia();
        }
        getApp().setCurrentWO(selectedWO);
        startWorkOrder();
    }

    /**
     * TemplateWorkOrderActivity gets no extras; it works on the work order set through
     * setCurrentWO just before.
     */
    private void startWorkOrder(){
        Intent intent=new Intent(this, TemplateWorkOrderActivity.class);
        startActivity(intent);
    }

    private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The position indexes the adapter built from the list last passed to setDataToList.
            WorkOrder selectedWO = adapter.getItem(position);
            // A work order still being submitted is not reopened; only a toast is shown.
            if(selectedWO.isWoInSubmission){
                shortToast(getString(R.string.wo_submission_inp));
            }else {
                checkAndOpenWorkOrder(selectedWO);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver updateReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reruns the full fetch, which clears the list and shows the progress bar again.
            getProjectDetails();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_workorder_project:
                Intent intent = new Intent(this, CreateTemplateWoActivity.class);
                // The project id and title go out under literal keys, not under this class's
                // PROJECT_SELECTED constant.
                intent.putExtra("project_selected_Id", projectwo.projectWorkOrderId);
                intent.putExtra("project_selected_title", projectwo.title);
                startActivity(intent);
                break;
            case R.id.view_attachments:
                // No extras are passed; the attachments screen reads the project stored in the app
                // object by updateUI.
                Intent attachments = new Intent(this, ProjectAttachmentsActivity.class);
                startActivity(attachments);
                break;
        }
    }

    private List<WorkOrder> getWorkOrderForProject(String projectWOId){
        // Builds a new controller instead of using the field; both are created from this activity.
        WOController controller = new WOController(this);
        return controller.getDraftsForProject(projectWOId);
    }

    private void showProgress(boolean show){
        if(show) progress.setVisibility(View.VISIBLE);
        else progress.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}
