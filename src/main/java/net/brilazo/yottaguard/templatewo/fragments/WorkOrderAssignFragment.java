/*
 * Lets the user pick one or more technicians for the current work order, held by the application,
 * with an optional comment. On creation the technicians already on that work order seed the
 * selection. An async request then loads the site's assignable users into the list while a
 * progress bar shows. Taps toggle selection through the adapter. The assign button turns the
 * selected users into Technician records and passes them to the registered
 * WOActivityAssignListener. Re-assignment requires a comment, first assignment does not. The
 * listener must be set before assign is pressed.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.model.User;
import net.brilazo.yottaguard.templatewo.api.builder.WOActivityBuilder;
import net.brilazo.yottaguard.templatewo.api.request.GetWOTechniciansForSiteRequest;
import net.brilazo.yottaguard.templatewo.model.Technician;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.ui.views.FEditText;
import net.brilazo.yottaguard.workorder.adapter.AssigneeUserListAdapter;

public class WorkOrderAssignFragment extends DialogFragment implements OnRequestListener, AdapterView.OnItemClickListener, View.OnClickListener {

  private FEditText comments;
  private Button assign;
  /**
   * Values for the action type argument; RE_ASSIGN_WORKORDER makes the comment mandatory and may
   * change the button label.
   */
  public static final int ASSIGN_WORKORDER = 1;
  public static final int RE_ASSIGN_WORKORDER = 2;

  private static String ASSIGNED_USER = "assigned_user";
  private static final String WORKORDER_ASSIGN_TYPE = "WOTYPE";
  private static final String WORKORDER_SITE_ID = "WOSITE";
  private ListView assigneeList;
  private ProgressBar pb;
  private ArrayList<User> userList;
  private WOActivityAssignListener changeListener;
  /**
   * Only technicianInWork has an initializer; the other two fields get their values from the
   * arguments in onCreateView.
   */
  private int assignedId, assignState, technicianInWork = 0;
  private String siteId;
  private boolean isAssigned = false;
  private AssigneeUserListAdapter adapter;
  private ArrayList<Technician> selectedTechnicians;
  private WorkOrder workOrder;

  public void setAssigneedListener(WOActivityAssignListener listener){
    changeListener = listener;
  }

  /**
   * Packs the assigned user id, action type and site id into the arguments that onCreateView reads
   * back.
   */
  public static WorkOrderAssignFragment newInstance(int assignedUser,
                                                    int actionType, String workOrderSiteId) {
    WorkOrderAssignFragment fragment = new WorkOrderAssignFragment();
    Bundle args = new Bundle();
    args.putInt(WORKORDER_ASSIGN_TYPE, actionType);
    args.putInt(ASSIGNED_USER, assignedUser);
    args.putString(WORKORDER_SITE_ID, workOrderSiteId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_assign_workorder,
        container, false);
    assigneeList = (ListView) view
        .findViewById(R.id.workorder_user_assignes);
    comments = (FEditText) view
        .findViewById(R.id.assignee_comments);
    pb = (ProgressBar) view.findViewById(R.id.progress);
    assignedId = getArguments().getInt(ASSIGNED_USER);
    siteId = getArguments().getString(WORKORDER_SITE_ID);
    assignState = getArguments().getInt(WORKORDER_ASSIGN_TYPE);

    assign = (Button) view.findViewById(R.id.assign);
    assign.setOnClickListener(this);
    selectedTechnicians = new ArrayList<>();
    // The work order comes from the application object, not from the arguments, so one must be
    // current before this dialog opens.
    workOrder = ((YottaApplication)getActivity().getApplication()).getCurrentWO();
    // The selection is a separate list seeded from the work order's technicians, so later toggles
    // do not alter that list.
    selectedTechnicians.addAll(workOrder.technicians);

    view.findViewById(R.id.cancel_assign).setOnClickListener(this);
    updateAssignIndicator();

    getAssigneeList();
    getDialog().setTitle(getResources().getString(R.string.approve_wo));
    return view;
  }

  private void updateAssignIndicator(){

    // The label changes only for re-assignment with a positive technicianInWork: a value equal to
    // the assigned user id selects the return label, any other value the re-assign label.
    if (technicianInWork > 0 && assignState == RE_ASSIGN_WORKORDER) {
      if(technicianInWork == assignedId)
        assign.setText(getString(R.string.return_w));
      else
        assign.setText(getString(R.string.re_assign));
    }
  }

  private void getAssigneeList(){

    // The list stays hidden until a result arrives; a failed request leaves it hidden and only
    // removes the progress bar.
    pb.setVisibility(View.VISIBLE);
    assigneeList.setVisibility(View.GONE);

    GetWOTechniciansForSiteRequest request = new GetWOTechniciansForSiteRequest();
    // The Gson TypeToken carries the generic List<User> type so the response can be deserialized
    // into users rather than raw maps.
    Type typeT = new TypeToken<List<User>>(){}.getType();
    request.requestDelegate = new WOActivityBuilder<>(WorkOrderAssignFragment.this, typeT);
    request.siteId = siteId;
    request.requestType = WOActivityBuilder.WOActivityType.GET_ASSIGNEE_FOR_SITE;
    request.context = getActivity();
    new DataApiAsyncTask(true, getActivity(), null).execute(request);
  }

  @Override
  public <T> void onRequestStart() {

  }

  @Override
  public <T> void onRequestResult(DataResult<T> result) {

    pb.setVisibility(View.GONE);

    // The entities are cast without a check, so the request must return an ArrayList of User.
    userList = (ArrayList<User>) result.entities;
    // getActivity() is null once the fragment has detached, in which case no adapter is built and
    // assign stays inert.
    if(userList != null && getActivity() != null) {

      adapter = new AssigneeUserListAdapter(getActivity(), userList, selectedTechnicians);
      assigneeList.setAdapter(adapter);
      assigneeList.setOnItemClickListener(this);
      updateAssignIndicator();
    }
    // The list is made visible even when no users arrived, leaving an empty list in place of the
    // spinner.
    assigneeList.setVisibility(View.VISIBLE);
  }

  @Override
  public <T> void onRequestFail(String message) {
    pb.setVisibility(View.GONE);
  }

  @Override
  public <T> void onRequestFail(DataResult<T> result) {
    pb.setVisibility(View.GONE);
  }

  @Override
  public <T> void onRequestUnAuthorized(DataResult<T> result) {
    // Only an expired token triggers the re-login prompt.
    if (((BaseActivity)getActivity()).hasTokenExpired()) {
      ((BaseActivity)getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
                          long id) {
    if (adapter != null) {
      // The adapter toggles the tapped row's selection and the refresh redraws its state.
      adapter.updateSelection(position);
      adapter.notifyDataSetChanged();
    }
  }

  public interface WOActivityAssignListener {
    void onWorkOrderAssigned(int userId, int assignState, String comment);
    void onWorkOrderMultiAssigned(List<Technician> selectedTechnician, int assignState, String comment);
  }

  @Override
  public void onClick(View view) {

    if (view.getId() == R.id.assign) {

      // adapter is only set after the user list loads, so pressing assign before that does
      // nothing.
      if (adapter == null)
        return;
      // Selection is read from the users held by the adapter, via each user's isUserSelected flag,
      // not from the seed list.
      ArrayList<Technician> selectedTechnicians = getSelectedUsers(adapter.list);
      if(selectedTechnicians.size()> 0) {

        if(TextUtils.isEmpty(comments.getText().toString())){
          // An empty comment blocks only re-assignment; a first assignment proceeds with an empty
          // string.
          if(assignState == RE_ASSIGN_WORKORDER)
            Snackbar.make(comments, getString(R.string.invalid_comments), Snackbar.LENGTH_LONG).show();
          else
            changeListener.onWorkOrderMultiAssigned(selectedTechnicians, assignState, "");
        } else
          changeListener.onWorkOrderMultiAssigned(selectedTechnicians, assignState, comments.getText().toString());
      } else {
        // With nothing selected, a snackbar asks for an assignee and the listener is not called.
        Snackbar.make(comments, getString(R.string.valid_assignee), Snackbar.LENGTH_LONG).show();
      }
    } else if (view.getId() == R.id.cancel_assign) {
      dismiss();
    }
  }

  /**
   * Builds one Technician per selected user, copying name and id and stamping the current work
   * order's template id; e.g. two selected users yield two records sharing that id.
   */
  private ArrayList<Technician> getSelectedUsers(List<User> allUserList){
    ArrayList<Technician> technicians = new ArrayList<>();
    for(User user : allUserList){
      if(user.isUserSelected){
        Technician tech = new Technician();
        tech.assignedToName = user.userName;
        tech.assignedTo = user.userId;
        tech.templateWorkOrderId = workOrder.templateWorkOrderId;
        technicians.add(tech);
      }
    }
    return technicians;
  }
}
