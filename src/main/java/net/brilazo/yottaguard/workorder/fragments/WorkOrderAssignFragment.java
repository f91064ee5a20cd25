/*
 * Dialog that loads the users a work order can be assigned to and reports the one the user taps.
 * On creation it shows a spinner and sends an assignee request through DataApiAsyncTask. The reply
 * comes back through its OnRequestListener callbacks, which hide the spinner and fill the list. A
 * row tap passes that user's id to the listener set with setAssigneedListener and closes the
 * dialog.
 */
package net.brilazo.yottaguard.workorder.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.model.User;
import net.brilazo.yottaguard.workorder.adapter.AssigneeUserListAdapter;
import net.brilazo.yottaguard.workorder.api.builder.WOActivityBuilder;
import net.brilazo.yottaguard.workorder.api.request.WorkOrderAssigneeUsersRequest;

public class WorkOrderAssignFragment extends DialogFragment implements OnRequestListener, AdapterView.OnItemClickListener {
    
    private ListView assigneeList;
    private AssigneeUserListAdapter adapter;
    /**
     * Holds the last loaded users; row positions index into it directly.
     */
    private ArrayList<User> userList;
    /**
     * Must be set before any row is tapped, because onItemClick calls it with no null check.
     */
    private WOActivityAssignListener changeListener;
    private ProgressBar pb;
    
    public void setAssigneedListener(WOActivityAssignListener listener) {
        this.changeListener = listener;
    }
    
    public static WorkOrderAssignFragment newInstance() {
        return new WorkOrderAssignFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pView = inflater.inflate(R.layout.fragment_assign_workorder, container, false);
        assigneeList = (ListView) pView.findViewById(R.id.workorder_user_assignes);
        pb = (ProgressBar) pView.findViewById(R.id.progress);
        getAssigneeList();
        getDialog().setTitle(getResources().getString(R.string.approve_wo));
        return pView;
    }
    
    private void getAssigneeList() {
        pb.setVisibility(View.VISIBLE);
        assigneeList.setVisibility(View.GONE);
        final WorkOrderAssigneeUsersRequest request = new WorkOrderAssigneeUsersRequest();
        // The type token tells the builder to parse the reply as a list of User.
        final Type type = new TypeToken<List<User>>() {
        }.getType();
        request.requestDelegate = new WOActivityBuilder<>(this, type);
        request.requestType = WOActivityBuilder.WOActivityType.GET_ASSIGNEE;
        request.context = getActivity();
        DataApiAsyncTask task = new DataApiAsyncTask(true, getActivity(), null);
        task.execute(new AbstractDataRequest[]{request});
    }
    
    @Override
    public <T> void onRequestStart() {
    
    }
    
    @Override
    public <T> void onRequestResult(DataResult<T> result) {
        pb.setVisibility(View.GONE);
        // The entities are cast to ArrayList, so the parsed list must be of that class. When it is
        // null or the fragment is detached, no adapter is set, but the list is still made visible.
        userList = (ArrayList<User>) result.entities;
        if (userList != null && getActivity() != null) {
            adapter = new AssigneeUserListAdapter(getActivity(), userList);
            assigneeList.setAdapter(adapter);
            assigneeList.setOnItemClickListener(this);
        }
        assigneeList.setVisibility(View.VISIBLE);
    }
    
    /**
     * Both failure callbacks only hide the spinner; the list stays hidden and no retry is made.
     */
    @Override
    public <T> void onRequestFail(String response) {
        pb.setVisibility(View.GONE);
    }
    
    @Override
    public <T> void onRequestFail(DataResult<T> result) {
        pb.setVisibility(View.GONE);
    }
    
    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {
        // The host activity must be a BaseActivity; the re-login prompt appears only when its
        // token has expired, and the spinner is left as it is.
        if (((BaseActivity) getActivity()).hasTokenExpired()) {
            ((BaseActivity) getActivity()).showReLoginDialog
                    (getString(R.string.authorization_expired));
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into userList, the same list the adapter was built from.
        changeListener.onWorkOrderAssigned(userList.get(position).userId);
        dismiss();
    }
    
    public interface WOActivityAssignListener {
        public void onWorkOrderAssigned(int userId);
    }
}
