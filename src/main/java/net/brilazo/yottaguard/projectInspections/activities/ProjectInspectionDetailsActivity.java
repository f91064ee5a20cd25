/*
 * Shows one project inspection fetched by id, with its header fields, a colour for its state and
 * its inspections merged with local drafts. onCreate reads the id from the PROJECT_SELECTED extra,
 * registers a local receiver for PROJECT_UPDATE_RECEIVER, builds the views and starts the request.
 * Each broadcast repeats the request, and onDestroy unregisters the receiver. The result reaches
 * projectDetails, which stores the project on the app object through updateUI and fills the list
 * with drafts from InspectionController placed ahead of the server's inspections. Tapping a row,
 * the add button or the attachments button puts the relevant object on the app object and starts
 * the next activity.
 */
package net.brilazo.yottaguard.projectInspections.activities;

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
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.listeners.TemplateListTouchListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.projectInspections.api.builder.ProjectInspectionsBuilder;
import net.brilazo.yottaguard.projectInspections.api.request.GetSingleProjectInspectionRequest;
import net.brilazo.yottaguard.projectInspections.enums.ProjectInspectionState;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspection;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class ProjectInspectionDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the id of the project to load; the id is sent unchanged in the details
     * request.
     */
    public static final String PROJECT_SELECTED = "project_selected";

    /**
     * Local broadcast action; any broadcast of it inside the app makes this screen reload the
     * project.
     */
    public static final String PROJECT_UPDATE_RECEIVER = "PROJECT_INSPECTION_UPDATE_RECEIVER";

    private RecyclerView inspectionList;
    private String selected_project_id;
    private TextView noDataView;
    private ProjectInspection projectInspection;
    private ProgressBar progress;
    private InspectionsListAdapter adapter;
    private InspectionController controller;

    /**
     * Read once in onCreate; its pInsRights.submit value decides whether the add button is shown.
     */
    private UserProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        selected_project_id = getIntent().getStringExtra(PROJECT_SELECTED);
        controller = new InspectionController(this);
        profile = getApp().getProfile();
        // Registered before the first load, and paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReciever, new IntentFilter(PROJECT_UPDATE_RECEIVER));

        // setupUi must run before getProjectDetails, because the request first clears the adapter
        // of inspectionList, which setupUi assigns.
        setupUi();
        getProjectDetails();
    }

    /**
     * Maps statusId to a colour: for example, a statusId equal to COMPLETED.getIndex() puts
     * R.color.completed on the app bar, the content scrim and the status bar scrim. Any id that
     * matches no state falls back to the open colour. It relies on projectInspection, which
     * updateUI assigns before calling it.
     */
    private void setupStateColor(AppBarLayout appBarLayout, CollapsingToolbarLayout toolbarLayout) {

        int color = 0;

        if (projectInspection.statusId == ProjectInspectionState.OPEN.getIndex()) {
            color = ContextCompat.getColor(this, R.color.open);
        } else if (projectInspection.statusId == ProjectInspectionState.DELETED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.cancelled);
        } else if (projectInspection.statusId == ProjectInspectionState.IN_PROGRESS.getIndex()) {
            color = ContextCompat.getColor(this, R.color.inprogress);
        } else if (projectInspection.statusId == ProjectInspectionState.COMPLETED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.completed);
        } else if (projectInspection.statusId == ProjectInspectionState.CLOSED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.closed);
        } else {
            color = ContextCompat.getColor(this, R.color.open);
        }

        appBarLayout.setBackgroundColor(color);
        toolbarLayout.setContentScrimColor(color);
        toolbarLayout.setStatusBarScrimColor(color);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReciever);
        super.onDestroy();

    }

    private BroadcastReceiver updateReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reload clears the list and requests the project again.
            getProjectDetails();
        }
    };

    private void getProjectDetails() {
        // Removes the old rows while the new request is pending.
        inspectionList.setAdapter(null);
        GetSingleProjectInspectionRequest request = new GetSingleProjectInspectionRequest();
        // The builder pairs the projectDetails listener with ProjectInspection.class, and the
        // listener casts result.entity to that type.
        request.requestDelegate = new ProjectInspectionsBuilder<>(projectDetails, ProjectInspection.class);
        request.requestType = ProjectInspectionsBuilder.ProjectsRequestType.GET_PROJECT_DETAILS;
        request.projectId = selected_project_id;
        request.context = this;
        // Runs the request; its callbacks arrive in projectDetails through the delegate set above.
        new DataApiAsyncTask(false, this, null).execute(request);
    }

    private void setupUi() {
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        // No project is loaded yet at this point, so the activity title is shown; updateUI sets
        // the project title later.
        toolbarLayout.setTitle(getWoDisplayTitle());
        noDataView = (TextView) findViewById(R.id.nodata_view);
        progress = (ProgressBar) findViewById(R.id.progress);
        inspectionList = (RecyclerView) findViewById(R.id.workorder_list);
        inspectionList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        inspectionList.setLayoutManager(llm);
        // The touch listener reports the tapped position to onListItemClick.
        inspectionList.addOnItemTouchListener(new TemplateListTouchListener(this, onListItemClick));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateUI(ProjectInspection projectInspection) {

        // Stored on the app object so that the attachments screen and createNewInspection can read
        // it.
        getApp().setProjectInspection(projectInspection);
        this.projectInspection = projectInspection;

        TextView title = (TextView) findViewById(R.id.project_title);
        title.setText(projectInspection.title);

        TextView description = (TextView) findViewById(R.id.project_description);
        description.setText(projectInspection.description);

        // Parses createdDate with the pattern yyyy-MM-dd'T'HH:mm:ss and shows it as dd / MMM /
        // yyyy.
        String strDate = Utils.getFormatedDate(projectInspection.createdDate, "dd / MMM / yyyy", "yyyy-MM-dd'T'HH:mm:ss");
        TextView submittedDate = (TextView) findViewById(R.id.submitted_date);
        submittedDate.setText(strDate);

        TextView projectOwner = (TextView) findViewById(R.id.project_owner);
        projectOwner.setText(projectInspection.projectOwner);

        // Shows the server inspections at first; projectDetails may then replace them with the
        // list merged with drafts.
        if (projectInspection.inspections != null && projectInspection.inspections.size() > 0) {
            noDataView.setVisibility(View.GONE);
            setDataToList(projectInspection.inspections);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        toolbarLayout.setTitle(getWoDisplayTitle());
        setupStateColor(appBarLayout, toolbarLayout);

        FloatingActionButton addWo = (FloatingActionButton) findViewById(R.id.add_workorder_project);
        FloatingActionButton viewAttachments = (FloatingActionButton) findViewById(R.id.view_attachments);

        // The add button is shown only when the profile's submit right equals 1. Otherwise its
        // CoordinatorLayout anchor is cleared before it is hidden, so that the layout stops
        // placing it against the anchor view.
        if (this.projectInspection != null && this.profile != null && this.profile.pInsRights.submit == 1) {
            addWo.setVisibility(View.VISIBLE);
            addWo.setOnClickListener(this);
        } else {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) addWo.getLayoutParams();
            params.setAnchorId(View.NO_ID);
            addWo.setLayoutParams(params);
            addWo.setVisibility(View.GONE);
        }
        // The attachments button is shown only when the project has at least one attachment, and
        // it is hidden the same way as the add button.
        if((this.projectInspection != null) && (this.profile != null) && (this.projectInspection.attachments.size() > 0)) {
            viewAttachments.setVisibility(View.VISIBLE);
            viewAttachments.setOnClickListener(this);
        } else {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewAttachments.getLayoutParams();
            params.setAnchorId(View.NO_ID);
            viewAttachments.setLayoutParams(params);
            viewAttachments.setVisibility(View.GONE);
        }
    }

    private String getWoDisplayTitle() {
        // Falls back to the activity title until a project has been loaded.
        return projectInspection == null ? getTitle().toString() : projectInspection.title;
    }

    /**
     * Each call builds a new adapter and replaces the field that onListItemClick reads. A null or
     * empty list only shows the no-data view and leaves the adapter as it was.
     */
    private void setDataToList(List<Inspection> inspections) {

        if (inspections != null && inspections.size() > 0) {
            adapter = new InspectionsListAdapter(this, inspections);
            inspectionList.setAdapter(adapter);
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    private OnRequestListener projectDetails = new OnRequestListener() {
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // Progress is hidden even when the entity is null, and in that case nothing else
            // changes.
            showProgress(false);
            ProjectInspection entity = (ProjectInspection) result.entity;
            if (entity != null) {
                // Drafts are fetched by the server project id and then take the server inspections
                // appended to them: for example, 2 drafts and 3 server items give a list of 5,
                // with the drafts at positions 0 and 1.
                List<Inspection> drafts = getLocalInspectionsForProject(entity.projectInspectionId);
                updateUI(entity);
                if (drafts != null && drafts.size() > 0) {
                    if(entity.inspections != null) {
                        drafts.addAll(entity.inspections);
                    }
                    setDataToList(drafts);
                } else {
                    // Reads the field that updateUI has just set to entity.
                    setDataToList(projectInspection.inspections);
                }
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            noDataView.setVisibility(View.VISIBLE);
        }

        @Override
        public <T> void onRequestStart() {
            showProgress(true);
        }

        @Override
        public <T> void onRequestFail(String errorMsg) {
            showProgress(false);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // An expired token opens the re-login dialog; any other unauthorized result is shown
            // as a toast of its text.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(result.toString());
            }
        }
    };

    private TemplateListTouchListener.OnItemClickListener onListItemClick = new TemplateListTouchListener.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            // Positions index the list of the most recent adapter, which after a merge includes
            // the drafts.
            Inspection wo = adapter.getItem(position);
            openInspection(wo);
        }
    };

    private void openInspection(Inspection wo) {
        // The chosen inspection is handed over through the app object, not through the intent.
        getApp().setCurrentInspection(wo);
        startActivity(new Intent(this, NewInspectionActivity.class));
    }

    private void useSelectedWO(WorkOrder wo) {

        if (wo.state != WorkOrderState.NEW && wo.state != WorkOrderState.INPROGRESS
                && wo.state != WorkOrderState.RETURNED) {
            wo.state = WorkOrderState.VIEW;
            wo.media = new WorkOrderMedia();
        }
        getApp().setCurrentWO(wo);
        startWorkOrder();
    }

    private void startWorkOrder() {
        Intent intent = new Intent(this, TemplateWorkOrderActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The buttons get this listener only when updateUI has made them visible.
        switch (view.getId()) {
            case R.id.add_workorder_project:
                createNewInspection();
                break;
            case R.id.view_attachments:
                startActivity(new Intent(this, ProjectInspectionAttachmentsActivity.class));
                break;
        }
    }

    private List<Inspection> getLocalInspectionsForProject(String projectId) {
       // Builds a new controller for each call and returns its drafts for the given project id.
       return new InspectionController(this).getDraftsForProject(projectId);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    private void showProgress(boolean show) {
        if (show) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    private void createNewInspection() {
        // Before starting NewInspectionActivity, three values are set on the app object: no
        // current inspection, the for-project flag and this project.
        getApp().setCurrentInspection(null);
        getApp().setInspectionForProject(true);
        getApp().setProjectInspection(projectInspection);
        startActivity(new Intent(this, NewInspectionActivity.class));
    }
}
