/*
 * Shows the activity history of the current work order in a pull-to-refresh list. onCreate takes
 * the work order from the application, wires the views in init, and loads data only when the order
 * has an account template id, otherwise showing the empty message. getData posts an asynchronous
 * request whose result comes back through getWoActivityListener, which fills a new adapter, shows
 * the empty message, or reports failures in a snackbar. The progress bar covers the first load and
 * the swipe spinner covers refreshes, and hideRefreshViews clears both on results and failures.
 */
package net.brilazo.yottaguard.templatewo.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.templatewo.adapters.WorkOrderActivityAdapter;
import net.brilazo.yottaguard.templatewo.api.builder.WorkOrderBuilder;
import net.brilazo.yottaguard.templatewo.api.request.GetWorkOrderActivityRequest;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderStatusActivity;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class WorkOrderDetailsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private WorkOrder workOrder;
    private TextView nodataTextView;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager lineraLayoutManage;
    private RecyclerView woActivityList;
    private WorkOrderActivityAdapter adapter;
    /**
     * Callbacks for the activity request; the TypeToken handed to WorkOrderBuilder in getData is
     * what makes entities a list of WorkOrderStatusActivity, so the unchecked cast below relies on
     * it.
     */
    private OnRequestListener getWoActivityListener=new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            // A null or unsuccessful result leaves the list untouched and only stops the spinners;
            // a successful one with no entries shows the empty message.
            if (dataResult != null && dataResult.successful &&
                    dataResult.entities != null) {
                if (dataResult.entities.size() > 0) {
                    // A fresh adapter replaces the old one on each successful load, swipe
                    // refreshes included.
                    adapter = new WorkOrderActivityAdapter(WorkOrderDetailsActivity.this,
                            (List<WorkOrderStatusActivity>) dataResult.entities);
                    woActivityList.setAdapter(adapter);

                } else {
                    setEmptyDataMessage();
                }
            }
            hideRefreshViews();
        }

        @Override
        public <T> void onRequestFail(String message) {
            hideRefreshViews();
            showSnackBar(message);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {
            hideRefreshViews();
            // The failure result must carry a model Error entity; another type makes this cast
            // throw.
            net.brilazo.yottaguard.model.Error error=(net.brilazo.yottaguard.model.Error)dataResult.entity;
            showSnackBar(error.message);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            // An expired token leads to the re-login dialog; other unauthorized results are shown
            // as a short toast of the result text.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(dataResult.toString());
            }
        }
    };
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_work_order_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        workOrder=getApp().getCurrentWO();

        init();
        if (!TextUtils.isEmpty(workOrder.accountTemplateId)) {
            getData(false);
        } else {
            setEmptyDataMessage();
        }


    }
    private void init(){
        toolbar.setTitle(getWoDisplayTitle());
        nodataTextView=(TextView)findViewById(R.id.nodata_view);
        woActivityList=(RecyclerView) findViewById(R.id.workorder_activity_list);
        swipeRefreshLayout=(SwipeRefreshLayout) findViewById(R.id.wo_activity_refresh);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        woActivityList.setHasFixedSize(true);
        lineraLayoutManage=new LinearLayoutManager(this);
        woActivityList.setLayoutManager(lineraLayoutManage);
        progress=(ProgressBar)findViewById(R.id.progress);
        swipeRefreshLayout.setOnRefreshListener(this);
    }
    private String getWoDisplayTitle() {
        if (workOrder == null) {
            return getTitle().toString();
        } else {
          // For a draft the title reads as the draft label, a colon, then the summary; any other
          // status shows only the work order number.
          if (workOrder.statusId == WorkOrderState.DRAFTS.getIndex()) {
                return String.format("%s: %s", getString(R.string.draft_workorders), workOrder.workOrderSummary);
            } else {
                return String.format("%s", workOrder.workOrderNumber);
            }
        }
    }
    /**
     * Shows the empty data message.
     */
    private void setEmptyDataMessage() {
        nodataTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        getData(true);
    }
    private void showSnackBar(String message) {
        // Anchored to the no-data view, which stays in the layout even while hidden.
        Snackbar.make(nodataTextView, message, Snackbar.LENGTH_LONG).show();
    }
    private void getData(boolean isRefresh) {
        // Checked again because swipe refreshes reach this method without passing through the
        // check in onCreate.
        if (!TextUtils.isEmpty(workOrder.accountTemplateId)) {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                // Initial loads show the progress bar; on a refresh it stays hidden because the
                // swipe spinner is already showing.
                progress.setVisibility(isRefresh ? View.GONE : View.VISIBLE);
                nodataTextView.setVisibility(View.GONE);
                GetWorkOrderActivityRequest dataRequest = new GetWorkOrderActivityRequest();
                // The id is read from the application's current work order again rather than from
                // the cached field.
                dataRequest.templateWorkOrderId=getApp().getCurrentWO().templateWorkOrderId;
                Type type = new TypeToken<List<WorkOrderStatusActivity>>() {
                }.getType();
                dataRequest.requestDelegate = new WorkOrderBuilder(getWoActivityListener,type);
                dataRequest.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_WORKORDER_ACTIVITY;
                dataRequest.context = this;
                DataApiAsyncTask dataApiAsyncTask = new DataApiAsyncTask(false, this, null);
                dataApiAsyncTask.execute(new AbstractDataRequest[]{dataRequest});
            } else {
                // Without a connection no request is sent, so the spinners are stopped here
                // instead of in the listener.
                hideRefreshViews();
                showSnackBar(getString(R.string.no_connection));
            }
        } else {
            setEmptyDataMessage();
        }
    }
    private void hideRefreshViews() {
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
