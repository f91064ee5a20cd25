/*
 * Screen for adding rows to the table question held in Session. onCreate requires Session's
 * current question to be an InspectionTableView and throws otherwise. When online, it fetches the
 * item list through AllTableListRequest, TableListBuilder and DataApiAsyncTask. The listener
 * stores the entities in listItems and then builds the UI. Offline, the UI is built at once and
 * listItems stays null. The progress dialog is created in onRequestStart and cancelled by the
 * result and failure callbacks, so those callbacks depend on start having run first.
 */
package net.brilazo.yottaguard.inspection.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.inspection.api.builder.TableListBuilder;
import net.brilazo.yottaguard.inspection.api.request.AllTableListRequest;
import net.brilazo.yottaguard.inspection.views.InspectionTableView;
import net.brilazo.yottaguard.model.ItemCategory;
import net.brilazo.yottaguard.model.ListItem;
import net.brilazo.yottaguard.model.Question;

public class AddMultipleRowsActivity extends BaseActivity {
    private List<ItemCategory> listItems;
    private boolean isEdit;
    private InspectionTableView tableView;
    private Question question;
    private ListView tableRows;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // Read from the IS_EDIT_MODE extra, which defaults to false when the extra is absent.
        isEdit = getIntent().getBooleanExtra("IS_EDIT_MODE", false);
        // instanceof is false for null, so a missing current question also throws here instead of
        // failing later on the cast.
        if (!(Session.getCurrentQuestion() instanceof InspectionTableView)) {
            throw new IllegalStateException("Current Question Must be a Table Question.");
        }
        // The cast is safe because of the check above. The question is then taken from the table
        // view itself.
        tableView = (InspectionTableView) Session.getCurrentQuestion();
        question = tableView.getQuestion();
        getTableList();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_multiple_rows;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    private void setupFabButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.save);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRows(view);
            }
        });
    }

    /**
     * Runs only from the offline branch or the result callback, so findViewById is reached after
     * the layout from getLayoutResource is in place.
     */
    private void initUi() {
        setupFabButton();
        tableRows = (ListView) findViewById(R.id.rows_list);
    }

    private void saveRows(View view) {
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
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

    private void getTableList() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            AllTableListRequest addressRequest = new AllTableListRequest();
            addressRequest.context = this;
            // The anonymous TypeToken subclass keeps the generic type List<ListItem> available at
            // runtime for the builder to deserialize into.
            Type returnType = new TypeToken<List<ListItem>>() {
            }.getType();
            addressRequest.requestDelegate = new TableListBuilder<>(itemsListResultListener, returnType);
            addressRequest.requestType = TableListBuilder.TableListRequestType.GET_ALL_LIST_ITEMS;
            new DataApiAsyncTask(true, this, null).execute(addressRequest);
        } else {
                // Without a network the screen still builds its UI, but with no items loaded.
                initUi();
        }
    }

    /**
     * The listener keeps the dialog in its own field pd, which lives as long as this activity's
     * listener instance.
     */
    private OnRequestListener itemsListResultListener = new OnRequestListener() {
        ProgressDialog pd;
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // A null result skips both the list assignment and the UI setup, but the dialog is
            // still cancelled below.
            if (result != null) {
                listItems = (List<ItemCategory>) result.entities;
                // The UI is set up even when the list is empty.
                initUi();
            }
            pd.cancel();
        }

        @Override
        public <T> void onRequestStart() {
            pd = ProgressDialog.show(AddMultipleRowsActivity.this, "", AddMultipleRowsActivity.this.getString(R.string.loading), true, false);
        }

        @Override
        public <T> void onRequestFail(String message) {
            pd.cancel();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            pd.cancel();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // For an unauthorized reply, an expired token leads to the re-login dialog; otherwise
            // the result's string form is shown as a toast.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            } else {
                shortToast(result.toString());
            }
        }
    };

}
