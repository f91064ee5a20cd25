/*
 * Shows the activity history of the current inspection, taken from the application object, in a
 * RecyclerView with pull-to-refresh. The first load and each swipe refresh both go through
 * getData. getData asks InspectionBuilder for GET_INSPECTION_DETAILS only when the inspection id
 * is positive and the device is online. In every other case it shows the no-data message or a
 * snackbar. A successful non-empty result replaces the adapter, and an empty one shows the no-data
 * view. The result and failure callbacks hide both loading indicators.
 */
package net.brilazo.yottaguard.inspection.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionActivityAdapter;
import net.brilazo.yottaguard.inspection.api.builder.InspectionBuilder;
import net.brilazo.yottaguard.inspection.api.request.GetInsectionDetailsRequest;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.InspectionStatusActivity;

public class InspectionDetailsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private TextView nodataTextView;
    private RecyclerView activityList;
    private LinearLayoutManager lineraLayoutManage;
    private Inspection inspection;
    private InspectionActivityAdapter adapter;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // inspection is dereferenced on the id check below, so getCurrentInspection must return a
        // value here.
        inspection = getApp().getCurrentInspection();
        // init must run before getData, because getData and the callbacks use the views it looks
        // up.
        init();
        // Ids of 0 or below mean there is nothing to fetch, so the no-data text is shown instead
        // of making a request.
        if (inspection.inspectionId > 0) {
            getData(false);
        } else {
            setEmptyDataMessage();
        }
    }

    private void init() {
        // The toolbar shows the inspection name, or the activity title when there is no
        // inspection.
        toolbar.setTitle(getWoDisplayTitle());
        nodataTextView = (TextView) findViewById(R.id.nodata_view);
        activityList = (RecyclerView) findViewById(R.id.workorder_activity_list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.wo_activity_refresh);
        activityList.setHasFixedSize(true);
        lineraLayoutManage = new LinearLayoutManager(this);
        activityList.setLayoutManager(lineraLayoutManage);
        progress = (ProgressBar) findViewById(R.id.progress);
        // A swipe calls onRefresh on this activity, which reloads with isPullToRefresh set to
        // true.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private String getWoDisplayTitle() {
        if (inspection == null) {
            return getTitle().toString();
        } else {
            return inspection.inspectionName;
        }
    }

    private void setEmptyDataMessage() {
        nodataTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        getData(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_work_order_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /**
     * Anchored to the no-data view, which is found in init, so init must run before any snackbar
     * is shown.
     */
    private void showSnackBar(String message) {
        Snackbar.make(nodataTextView, message, Snackbar.LENGTH_LONG).show();
    }

    private void getData(boolean isPullToRefresh) {
        // Checked again here because onRefresh reaches getData without going through onCreate's
        // check.
        if (inspection.inspectionId > 0) {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                // During a pull-to-refresh the swipe spinner already shows progress, so the
                // central bar stays hidden. On the first load the bar is shown.
                progress.setVisibility(isPullToRefresh ? View.GONE : View.VISIBLE);
                // Any earlier no-data message is hidden while the new request runs.
                nodataTextView.setVisibility(View.GONE);
                GetInsectionDetailsRequest request = new GetInsectionDetailsRequest();
                // Locale.ENGLISH keeps Western digits whatever the device locale, so id 42 is
                // always sent as "42".
                request.inspectionId = String.format(Locale.ENGLISH, "%d", inspection.inspectionId);
                Type returnType = new TypeToken<List<InspectionStatusActivity>>() {

                }.getType();
                request.requestDelegate = new InspectionBuilder<>(getActivityListener, returnType);
                request.requestType = InspectionBuilder.InspectionRequestType.GET_INSPECTION_DETAILS;
                request.context = this;
                new DataApiAsyncTask(false, this, null).execute(request);
            } else {
                showSnackBar(getString(R.string.no_connection));
                // Without a network the swipe spinner is stopped, so a pull-to-refresh does not
                // spin forever.
                hideRefreshViews();
            }
        } else {
            setEmptyDataMessage();
            hideRefreshViews();
        }
    }

    private OnRequestListener getActivityListener = new OnRequestListener() {

        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // The adapter is replaced only when the result is successful and has entities. A
            // successful result with null entities leaves the current list and message unchanged,
            // and zero entities shows the no-data view.
            if (result != null) {
                if (result.successful) {
                    if (result.entities != null) {
                        if (result.entities.size() > 0) {
                            adapter = new InspectionActivityAdapter(InspectionDetailsActivity.this, (List<InspectionStatusActivity>) result.entities);
                            activityList.setAdapter(adapter);
                        } else {
                            setEmptyDataMessage();
                        }
                    }
                }
            }
            // Runs for every result, including a null or unsuccessful one, so the indicators never
            // stay visible after a reply.
            hideRefreshViews();
        }

        @Override
        public <T> void onRequestFail(String message) {
            InspectionDetailsActivity.this.hideRefreshViews();
            InspectionDetailsActivity.this.showSnackBar(message);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            InspectionDetailsActivity.this.hideRefreshViews();
            // On this failure path the result's entity is cast to the app's Error model, and its
            // message is shown in the snackbar.
            InspectionDetailsActivity.this.showSnackBar(((net.brilazo.yottaguard.model.Error) result.entity).message);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // An expired token opens the re-login dialog; otherwise the unauthorized result's
            // string form is shown as a toast.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(result.toString());
            }
        }
    };

    /**
     * Hides both indicators whichever one was shown, so callers need not know whether the load was
     * a refresh.
     */
    private void hideRefreshViews() {
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up/home button closes the screen and reports the event as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
