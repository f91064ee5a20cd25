/*
 * Displays one inspection taken from the application's current inspection and drives its workflow
 * actions: editing, submit, update, delete, reload, approve, re-inspect, return, site change and
 * email. On creation, a message to a background HandlerThread reconciles the in-memory inspection
 * with its local record. Work is then posted to the main thread, which either renders the
 * inspection or fetches it from the server when its model or categories are missing. The options
 * menu depends on the inspection's flag and on the user's rights for the service in use.
 * Submissions check the answers, warn about the video upload size and hand off to a background
 * service, while approve, re-inspect and return go through a notes dialog.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.activities.SendEmailActivity;
import net.brilazo.yottaguard.api.result.BaseResult;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.enums.InspectionState;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.events.UpdateList;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.inspection.activities.InspectionDetailsActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.api.builder.InspectionBuilder;
import net.brilazo.yottaguard.inspection.api.request.DeleteInsectionRequest;
import net.brilazo.yottaguard.inspection.api.request.GetInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.RejectInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ReturnInspectionRequest;
import net.brilazo.yottaguard.inspection.api.result.InspectionActivityResult;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.InspectionActivity;
import net.brilazo.yottaguard.inspection.model.InspectionModel;
import net.brilazo.yottaguard.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.inspection.views.InspectionView;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.QuestionCategory;
import net.brilazo.yottaguard.model.Site;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.Video;
import net.brilazo.yottaguard.services.SubmitInspectionService;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the request listener for the inspection fetch, the notes dialog's change listener and
 * the site dialog's listener. currentInspection is the state they all share; several paths replace
 * it, and most of those also write it back as the application's current inspection.
 */
public class InspectionFragment extends BaseFragment implements InspectionView.EditInspectionListener
		, OnRequestListener, InspectionNotesFragment.InspectionActivityChangeListener
		, UpdateSiteFragment.SiteUpdateListener {

	private static final String TAG = InspectionFragment.class.getSimpleName();
	/**
	 * Working copy of the inspection. It starts as the application's current inspection and may be
	 * replaced by the local record on the background thread or by the server copy in
	 * onRequestResult.
	 */
	private Inspection currentInspection;
	private InspectionView inspectionView;
	private InspectionController controller;
	/**
	 * One progress dialog shared by the return, re-inspection, delete and delete-task flows; each
	 * flow creates it and its listener or task cancels it.
	 */
	private ProgressDialog pd = null;
	private UserProfile profile;
	/**
	 * Carries the chosen submission type across the confirmation dialogs, because
	 * proceedForSubmission and saveInspectionToServer run from dialog callbacks and read it from
	 * here. 11001 is the only value that leads to the signature or direct-submit dialog.
	 */
	private int inspectionSubmissionType = 0;
	private ProgressBar progress;
	/**
	 * Set only when the host activity implements the interface; onEditInspection forwards to it.
	 */
	private InspectionView.EditInspectionListener editInspectionListener;
	/**
	 * Bound to the looper of thread, so the initial local-record lookup runs off the main thread.
	 */
	private ServiceHandler mServiceHandler;
	private HandlerThread thread;
	/**
	 * Bound to the main looper so the background handler can post myRunnable back for UI work.
	 */
	private Handler mainHandler;
	/**
	 * Read once in onCreateView; it selects whether inspectionRights or pInsRights decide the
	 * user's rights.
	 */
	private int serviceInUse;

	/**
	 * Handles replies to the return and re-inspection requests. On success the screen is closed
	 * and the local copy removed; a failure shows a toast and leaves the screen open.
	 */
	private OnRequestListener inspectionActivityListener = new OnRequestListener() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public <T> void onRequestResult(DataResult<T> result) {
			pd.cancel();
			if (!result.successful) {
				Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
				return;
			}
			// Only inspections tied to a project trigger the broadcast that refreshes the project
			// inspection screens.
			if(currentInspection.projectInspectionId != null){
				//Notify project inspection screens about the update
				LocalBroadcastManager.getInstance(requireActivity())
						.sendBroadcast(new Intent("PROJECT_INSPECTION_UPDATE_RECEIVER"));
			}
			shortToast(profile.literals.lbl_return_inspection_success);
			// Tells listening lists to refresh before the screen closes.
			EventBus.getDefault().post(new UpdateList(false));
			requireActivity().finish();
			// Runs after finish() has been requested; currentInspection still refers to the record
			// being deleted, because nothing here clears it.
			controller.deleteInspection(currentInspection);
		}

		@Override
		public <T> void onRequestUnAuthorized(DataResult<T> result) {
			// An expired token leads to a re-login prompt; any other unauthorized reply is shown
			// as text.
			if (((BaseActivity) requireActivity()).hasTokenExpired()) {
				((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
			} else {
				shortToast(result.toString());
			}
		}

		@Override
		public <T> void onRequestFail(DataResult<T> result) {
			pd.cancel();
			Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
		}

		@Override
		public <T> void onRequestFail(String message) {
			pd.cancel();
			Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
		}

		@Override
		public <T> void onRequestStart() {

		}
	};

	/**
	 * Refreshes the current question when a "Refresh" broadcast arrives
	 */
	private BroadcastReceiver saveListener=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared without regard to case; the receiver is registered for
			// "Refresh" only.
			if(intent.getAction()!=null && intent.getAction().equalsIgnoreCase("Refresh")){
				// Asks the question held by Session to refresh itself.
				Session.getCurrentQuestion().refresh();
			}
		}
	};
	/**
	 * Handles the server delete of an inspection that already exists on the server; local removal
	 * follows only a reply whose successful flag is set.
	 */
	private OnRequestListener deleteListener=new OnRequestListener() {

		@Override
		public <T> void onRequestResult(DataResult<T> result) {
			pd.cancel();
			// A reply that arrives but is not successful only closes the dialog and leaves the
			// local copy in place.
			if(result.successful){
				new DeleteInspectionTask().execute();
			}

		}

		@Override
		public <T> void onRequestUnAuthorized(DataResult<T> result) {
			if (((BaseActivity) requireActivity()).hasTokenExpired()) {
				((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
			} else {
				shortToast(result.toString());
			}
		}
		
		@Override
		public <T> void onRequestStart() {
			// Unlike the other flows, this dialog is created when the request reports its start,
			// not before execute().
			pd= ProgressDialog.show(getActivity(),"",getString(R.string.delete_data),true);
			pd.setCancelable(false);
		}
		
		@Override
		public <T> void onRequestFail(DataResult<T> result) {
			pd.cancel();
		}
		
		@Override
		public <T> void onRequestFail(String message) {
			pd.cancel();
			shortToast(message);
		}
	};

	/**
	 * Creates the background thread and both handlers before onCreateView runs, because init sends
	 * the first message to mServiceHandler; onDetach quits the thread.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof InspectionView.EditInspectionListener) {
			editInspectionListener = (InspectionView.EditInspectionListener) context;
		}

		// The second argument is the thread's priority.
		thread = new HandlerThread("ServiceStartArguments", 10);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		Looper mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		// The main looper is taken from the host activity, which is already attached at this
		// point.
		mainHandler = new Handler(getActivity().getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_inspection, container, false);
		// Paired with unregisterReceiver in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(saveListener, new IntentFilter("Refresh"));
		setHasOptionsMenu(true);

		// The screen only works on the inspection the caller already placed in the application;
		// without one it closes after a toast and init is skipped.
		currentInspection = getYottaApplication().getCurrentInspection();

		if (currentInspection == null) {
			shortToast(R.string.unknown_error);
			getActivity().finish();
		} else {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
			// The profile supplies the literal labels and the rights used by the menu and by the
			// checks below.
			profile = new ProfileController(getActivity()).getProfile();
			serviceInUse = Utils.getServiceInUse(getActivity());
			// init runs after profile and serviceInUse are set, because the background work it
			// starts leads to code that reads both.
			init(view, savedInstanceState);
		}

		return view;
	}

	@Override
	public void onResume() {
		inspectionView.onResume();
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		inspectionView.onLowMemory();
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Null when onCreateView closed the screen without an inspection.
		if (inspectionView != null) {
			inspectionView.onDestroy();
		}
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(saveListener);
		super.onDestroy();
	}

	/**
	 * The controller must exist before the message is sent, because handleMessage uses it through
	 * getInspectionById.
	 */
	private void init(View view, Bundle savedInstanceState){
		inspectionView = view.findViewById(R.id.inspection);
		inspectionView.setNestedScrollingEnabled(true);
		progress = view.findViewById(R.id.progress);
		controller = new InspectionController(getActivity());
		inspectionView.setEditInspectionListener(this);
		// The message carries no data; handleMessage only uses its arrival as a trigger.
		Message msg = mServiceHandler.obtainMessage();
		mServiceHandler.sendMessage(msg);//Loads the inspection on the background thread
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.inspection_menu, menu);
		// The titles come from the profile's literals, so profile must be loaded before the menu
		// is created.
		menu.findItem(R.id.action_submit_inspection).setTitle(profile.literals.lbl_submit_inspection);
		menu.findItem(R.id.action_update_inspection).setTitle(profile.literals.lbl_update_inspection);
		menu.findItem(R.id.delete_inspection).setTitle(profile.literals.lbl_delete_inspection);
		menu.findItem(R.id.reload_inspection).setTitle(profile.literals.lbl_reload_inspection);
		menu.findItem(R.id.action_start_reinspection).setTitle(profile.literals.lbl_start_reinspection);
		menu.findItem(R.id.action_approve_inspection).setTitle(profile.literals.lbl_approve_inspection);
		menu.findItem(R.id.action_re_inspection).setTitle(profile.literals.lbl_re_inspect);
		menu.findItem(R.id.action_return_inspection).setTitle(profile.literals.lbl_return_inspection);
		menu.findItem(R.id.action_inspection_details).setTitle(profile.literals.lbl_inspection_details);
	}

	/**
	 * Only ever makes items visible, never hides them; each flag branch adds the items allowed in
	 * that state. A flag value not tested here adds nothing.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		//Edit Inspection is only suited for draft inspections
		if (currentInspection.flag == 0) {

			menu.findItem(R.id.action_edit_inspection).setVisible(true);
			menu.findItem(R.id.action_submit_inspection).setVisible(true);
			menu.findItem(R.id.action_update_inspection).setVisible(true);
			menu.findItem(R.id.delete_inspection).setVisible(true);

		} else if (currentInspection.flag == 2) {
			/**
			 * Menu options depend on approver, email and site rights
			 */
			if(isUserApprover()) {
				// Approve, re-inspect and return are offered together, and only to users with
				// approver rights for the service in use.
				menu.findItem(R.id.action_approve_inspection).setVisible(true);
				menu.findItem(R.id.action_re_inspection).setVisible(true);
				menu.findItem(R.id.action_return_inspection).setVisible(true);
			}
			if(canUserSendEmails()){
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			// canUserChangeSite also rejects re-inspections, so the site item never appears for an
			// inspection with a parent.
			if(canUserChangeSite()){
				menu.findItem(R.id.action_update_site).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		} else if (currentInspection.flag == 3) {
			/**
			 * Re-inspection can only be started with re-inspector rights
			 */
			if(isUserReInspector()) {
				menu.findItem(R.id.action_start_reinspection).setVisible(true);
			}

			if(canUserSendEmails()){
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		} else if (currentInspection.flag == 5) {
			/**
			 * If it is submitted by current logged in user then allow inspector to edit,submit or reload or delete
			 */
			profile = new ProfileController(getActivity()).getProfile();
			// The profile is reloaded just above, so this ownership check uses the stored profile.
			// Edit, submit, update, delete and reload appear only for a submitter who created this
			// inspection.
			if (profile != null && isUserSubmitter() && currentInspection.createdBy == profile.userId) {
				menu.findItem(R.id.action_edit_inspection).setVisible(true);
				menu.findItem(R.id.action_submit_inspection).setVisible(true);
				menu.findItem(R.id.action_update_inspection).setVisible(true);
				menu.findItem(R.id.delete_inspection).setVisible(true);
				menu.findItem(R.id.reload_inspection).setVisible(true);
			}
			if(canUserSendEmails()){
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		} else if(currentInspection.flag == 4){
			if(canUserSendEmails()){
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
					
		} else if(currentInspection.flag == 1){
			if(canUserSendEmails()){
				menu.findItem(R.id.action_inspection_email).setVisible(true);
				menu.findItem(R.id.action_inspection_email_failed).setVisible(true);
			}
			menu.findItem(R.id.action_inspection_details).setVisible(true);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch breaks and falls through to super, so the base fragment also sees the item.
		switch (item.getItemId()) {
			case R.id.reload_inspection:{
				showReloadDialog();
				break;
			}
			case R.id.delete_inspection: {
				// Only a flag-5 inspection that already has a server id is deleted on the server.
				// Any other, including one with id 0, is removed locally after confirmation.
				if(currentInspection.inspectionId>0 && currentInspection.flag == 5){
					showDeleteInprogressDialog();
				}else{
					inspectionView.clearFocus();
					showDeleteDraftDialog();
				}
				break;
			}
			case R.id.action_submit_inspection: {
				// Type 11001 is the type that goes through the signature or direct-submit dialog
				// in proceedForSubmission.
				submitInspection(YottaConstants.INSPECTION_SUBMIT);
				break;
			}
			case R.id.action_edit_inspection: {
				onEditInspection();
				break;
			}
			case R.id.action_update_inspection:
				inspectionView.clearFocus();
				showUpdateInspectionDialog();
				break;
			case R.id.action_approve_inspection:{
				approveInspection();
				break;
			}
			case R.id.action_re_inspection:{
				submitReInspection();
				break;
			}
			case R.id.action_return_inspection:{
				returnInspection();
				break;
			}
			case R.id.action_start_reinspection:{
				onStartReInspection();
				break;
			}
			case R.id.action_inspection_email:{
				sendInspectionViaEmail();
				break;
			}
			case R.id.action_inspection_email_failed:{
				sendFaildQuestionsEmail();
				break;
			}
			case R.id.action_inspection_details:{
				showInspectionDetails();
				break;
			}
			case R.id.action_update_site:{
				showUpdateSiteDialog();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void showUpdateSiteDialog() {
		// Needs a connection and a loaded model with categories; otherwise a toast says which of
		// the two is missing.
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			if (currentInspection.accountInspectionModelId != null && currentInspection.accountQuestionCategories != null) {
				inspectionView.clearFocus();
				UpdateSiteFragment approveDialog = UpdateSiteFragment.newInstance();
				approveDialog.setSiteChangedListener(InspectionFragment.this);
				approveDialog.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
			} else {
				shortToast(profile.literals.lbl_inspection_loading);
			}
		}else {
			shortToast(R.string.no_internet_connection);
		}
	}

	private void sendInspectionViaEmail() {
		// Checks run in order: loaded and online opens the email screen, offline reports no
		// connection, and online but not loaded reports loading.
		if (currentInspection.accountInspectionModelId != null && NetworkConnection.isConnectedToNetwork(requireActivity())) {
			Intent intent = new Intent(requireActivity(), SendEmailActivity.class);
			// The extra 1 here and 2 in sendFaildQuestionsEmail are what separate the two email
			// actions for SendEmailActivity.
			intent.putExtra("SEND_EMAIL", 1);
			startActivity(intent);
		} else if (!NetworkConnection.isConnectedToNetwork(requireActivity())) {
			shortToast(R.string.no_connection);
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void sendFaildQuestionsEmail() {
		if (currentInspection.accountInspectionModelId != null && NetworkConnection.isConnectedToNetwork(requireActivity())) {
			// Without failed questions no screen opens, only a toast.
			if(currentInspection.isHavingFailedQuestions){
				Intent intent = new Intent(getActivity(), SendEmailActivity.class);
				intent.putExtra("SEND_EMAIL", 2);
				startActivity(intent);
			}else{
				shortToast(profile.literals.lbl_no_failed_questions);
			}
		} else if (!NetworkConnection.isConnectedToNetwork(requireActivity())) {
			shortToast(R.string.no_connection);
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}
	/**
	 * Opens InspectionDetails activity
	 */
	private void showInspectionDetails() {
		// Only the model id is checked here, not the categories.
		if (currentInspection.accountInspectionModelId != null) {
			startActivity(new Intent(getActivity(),InspectionDetailsActivity.class));
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	/**
	 * Starts Re-Inspection and generates Re-Inspection offline inspection by maintaining relationship to parent Inspection
	 */
	private void onStartReInspection() {
		// A local record whose parentInspectionId matches this inspection's id blocks starting a
		// second re-inspection.
		if (checkReinspectionStarted()){
			Toast.makeText(getActivity(), profile.literals.lbl_reinspection_started, Toast.LENGTH_SHORT).show();
		} else if (currentInspection.accountInspectionModelId != null && currentInspection.accountQuestionCategories != null) {
			//Ask user whether to keep existing answers
			AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
			build.setTitle(profile.literals.lbl_re_inspection);
			build.setMessage(profile.literals.lbl_reinspection_keep_answers);
			// Answering yes to keeping answers passes false, so the stored model is not applied
			// again. Answering no passes true, which applies the model to the copy through
			// setInspectionModel.
			build.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                dialog.cancel();
                startReInspectionFlow(false);
            }).setNegativeButton(getString(R.string.no), (dialog, id) -> {
                dialog.cancel();
                startReInspectionFlow(true);
            });

			AlertDialog dialog = build.create();
			dialog.show();

		}else{
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}
	/**
	 * Starts a new local re-inspection linked to the parent inspection
	 * @param applyModel true to apply the stored inspection model to the copy again
	 */
	private void startReInspectionFlow(boolean applyModel) {
		Gson gson = new Gson();
		// The round trip through JSON builds an independent object graph, so the resets below do
		// not touch currentInspection.
		Inspection inspection = gson.fromJson(gson.toJson(currentInspection), Inspection.class);
		inspection.inspectionState = InspectionState.NEW;
		// The copy is linked to its parent. Id 0 keeps it out of getInspectionById and out of the
		// server-delete branch, which both require an id above 0.
		inspection.parentInspectionId = currentInspection.inspectionId;
		inspection.inspectionId = 0;
		// A missing model only produces a toast; the copy is still saved and opened with the
		// content it already has.
		InspectionModel model = controller.getInspectionMode(currentInspection.accountInspectionModelId);
		if(model!=null && applyModel) {
			inspection.setInspectionModel(model);
		}else if(model==null){
			shortToast(profile.literals.lbl_reinspection_model_missing);
		}
		// Flag 0 is the state in which the menu offers edit, submit, update and delete.
		inspection.flag = 0;
		inspection.siteInchargeSignature = null;
		inspection.siteInchargeName = null;
		inspection.notes = null;
		// The copy becomes the application's current inspection before it is saved locally and the
		// new screen starts.
		getYottaApplication().setCurrentInspection(inspection);
		controller.saveInspection(inspection);
		requireActivity().finish();
		startActivity(new Intent(getActivity(), NewInspectionActivity.class));
	}

	/**
	 * Checks local records for parent Inspection relationship
	 * @return true if re-inspection previously started, false otherwise
	 */
	private boolean checkReinspectionStarted() {
		boolean result = false;
		// Scans every local record without stopping at the first match; the result is true if any
		// record matches.
		List<Inspection> inspections = controller.getAllInspections();
		for(Inspection inspection:inspections){
			// Example: when inspection 42 is shown, a local record with parentInspectionId 42
			// makes the result true.
			if (inspection.parentInspectionId == currentInspection.inspectionId) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Opens the notes dialog for approving the inspection
	 */
	private void approveInspection() {
		if (currentInspection.accountInspectionModelId != null && currentInspection.accountQuestionCategories != null) {
			inspectionView.clearFocus();
			// The first argument (1 here, 2 for re-inspect, 3 for return) comes back as
			// activityType in onActivityChanged.
			InspectionNotesFragment approveDialog = InspectionNotesFragment.newInstance(1, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
			approveDialog.setInspectionChangeListener(this);
			approveDialog.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void submitReInspection() {
		if (currentInspection.accountInspectionModelId != null && currentInspection.accountQuestionCategories != null) {
			InspectionNotesFragment approveDialog = InspectionNotesFragment.newInstance(2, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
			approveDialog.setInspectionChangeListener(this);
			approveDialog.show(requireActivity().getSupportFragmentManager(), "Re-InspectionDialogFragment");

		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	private void returnInspection() {
		if (currentInspection.accountInspectionModelId != null && currentInspection.accountQuestionCategories != null) {

            InspectionNotesFragment approveDialog = InspectionNotesFragment.newInstance(3, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
            approveDialog.setInspectionChangeListener(this);
            approveDialog.show(requireActivity().getSupportFragmentManager(), "ReturnDialogFragment");
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	/**
	 * Validates the answers and submits the current inspection
	 *
	 * @param inspectionSubmissionType kind of submission passed to the submission service
	 */
	private void submitInspection(int inspectionSubmissionType) {
		// Reads the application's inspection, not the field; approveInspectionToServer publishes
		// its notes there just before calling this.
		Inspection inspection = getYottaApplication().getCurrentInspection();
		// Stored before any dialog opens, so the later callbacks know the type.
		this.inspectionSubmissionType = inspectionSubmissionType;
		if (inspection.accountInspectionModelId != null) {
			inspectionView.clearFocus();
			boolean validate = checkIfAllRequiredQuestionsAnswered(inspection.accountQuestionCategories);
			boolean isAllRight = checkIfAllAnsweresAreValid(inspection.accountQuestionCategories);
			YLog.d("Checking Conditions", String.format(Locale.ENGLISH, "Mandatory:%s Valid:%s", validate, isAllRight));
			// Continues only when every required question is answered, every answer is valid and
			// no submission service is running.
			if (validate && isAllRight && !isSubmissionInProgress()) {
				// Example: videos of 3.4 MB and 0.8 MB count as 3 and 0, so the alert shows 3. If
				// every video is under 1 MB the total is 0 and the alert is skipped.
				double fileSizeMB = getVideoFilesSize(inspection);
				if (fileSizeMB > 0.0) {
					showVideoFilesAlert(fileSizeMB);
				} else {
					proceedForSubmission();
				}
			} else if (!validate) {
				// The else-if chain reports one problem at a time: missing answers first, then
				// invalid answers, then a running submission.
				longToast(R.string.mandatory_string);
			} else if (!isAllRight) {
				longToast(R.string.valid_answers_string);
			} else if (isSubmissionInProgress()) {
				longToast(profile.literals.lbl_error_multiple_inspection_submit);
			}
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}
	}

	/**
	 * Unlike submitInspection, this skips the answer checks and checks only that the categories
	 * are loaded, and uses type 11002, which proceedForSubmission sends straight to the service.
	 */
	public void updateInspection() {
		Inspection inspection = getYottaApplication().getCurrentInspection();
		if (inspection.accountQuestionCategories == null) {
			shortToast(profile.literals.lbl_inspection_loading);
			return;
		}
		inspectionSubmissionType = YottaConstants.INSPECTION_UPDATE;
		getYottaApplication().setCurrentInspection(inspection);
		double fileSizeMB = getVideoFilesSize(inspection);
		if (fileSizeMB > 0.0) {
			showVideoFilesAlert(fileSizeMB);
		} else {
			proceedForSubmission();
		}
	}

	/**
	 * Asks for confirmation before uploading video attachments of the given total size
	 */
	private void showVideoFilesAlert(double totalSize) {
		// The size is printed with no decimals, so a total of 3.0 appears as 3.
		AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
		build.setTitle(getString(R.string.upload_alert));
		build.setMessage(String.format(Locale.ENGLISH, "%s %.0f %s", getString(R.string.submission_part1), totalSize, getString(R.string.submission_part2)));
		// The dialog cannot be dismissed without a choice; "No" only closes it and starts nothing.
		build.setCancelable(false).setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            dialog.cancel();
            proceedForSubmission();
        }).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

		AlertDialog alert = build.create();
		alert.show();
	}

	/**
	 * @return true if already submission in Progress
	 */
	private boolean isSubmissionInProgress() {
		// Checked before the dialogs and again in proceedForSubmission, because time can pass
		// while a dialog is open.
		return SubmitInspectionService.isServiceRunning(requireActivity());
	}

	/**
	 * Sums the sizes of all local video attachments
	 *
	 * @return total size in MB
	 */
	private double getVideoFilesSize(Inspection inspection) {
		double size = 0.0;
		// Walks every question in every category, hidden ones included; videos without a localPath
		// are skipped.
		for (QuestionCategory category : inspection.accountQuestionCategories) {
			for (Question question : category.accountQuestions) {
				List<Video> videos = question.attachments.videos;
				if (videos != null && videos.size() > 0) {

					for (Video video : videos) {
						if(video.localPath!=null){
							File file = new File(video.localPath);
							size = size + getFileSizeinMB(file);
						}
					}
				}
			}
		}
		return size;
	}

	/**
	 * @param file
	 * @return size of file in whole MB
	 */
	private double getFileSizeinMB(File file) {
		// file.length() is a long and the divisor an int, so the division is integral before the
		// result is widened. For example, 1,572,864 bytes gives 1.0 and 900,000 bytes gives 0.0; a
		// missing file has length 0.
		return file.length() / (1024 * 1024);
	}

	/**
	 * Opens the signature or confirmation dialog for a submission, otherwise saves directly
	 */
	private void proceedForSubmission() {

		// Checked again here because the video alert may have been open while another submission
		// started.
		if (!isSubmissionInProgress()) {
			if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT) {
                // SendInspectionFragment is a platform DialogFragment, so it is shown through the
                // platform fragment manager, not the support one.
                if (currentInspection.isSignatureRequired) {
                    DialogFragment dialog = new SendInspectionFragment();
                    dialog.setCancelable(false);
                    dialog.show(requireActivity().getFragmentManager(), "NoticeDialogFragment");
                }else{
					showDirectSubmitDialog();
				}
			} else {
				// Any type other than 11001, such as 11002 from updateInspection or 11003 from
				// approval, starts the service without another dialog.
				saveInspectionToServer();
			}
		} else {
			longToast(profile.literals.lbl_error_multiple_inspection_submit);
		}
	}

	/**
	 * Starts the submission service
	 */
	private void saveInspectionToServer() {

		// Only the type travels in the intent; every caller in this class first stores the
		// inspection as the application's current inspection.
		Intent intent = new Intent(requireActivity(), SubmitInspectionService.class);
		intent.putExtra("INSPECTION_SUBMISSION", inspectionSubmissionType);

		// From Android O onward, a service started while the app may be in the background must be
		// started as a foreground service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			requireActivity().startForegroundService(intent);
		} else {
			requireActivity().startService(intent);
		}
		// The screen closes at once; this code does not wait for the service's result.
		requireActivity().finish();
	}

	/**
	 * Edit inspection in model
	 */
	@Override
	public void onEditInspection() {
		if (currentInspection.accountInspectionModelId != null && currentInspection.accountQuestionCategories != null) {
			// Inspections with a non-zero parentInspectionId are re-inspections, and their
			// metadata may not be edited.
			if(currentInspection.parentInspectionId==0){
				editInspectionListener.onEditInspection();
			}else{
				Toast.makeText(requireActivity(),profile.literals.lbl_edit_metadata_restricted, Toast.LENGTH_LONG).show();
			}
		} else {
			shortToast(profile.literals.lbl_inspection_loading);
		}

	}

	/**
	 * The builder is given this fragment as listener, so the reply arrives in onRequestResult or
	 * onRequestFail below.
	 */
	private void loadCurrentInspectionData(int inspectionID) {
		GetInspectionRequest request = new GetInspectionRequest();
		request.inspectionId = inspectionID;
		request.requestDelegate = new InspectionBuilder(this, Inspection.class);
		request.requestType = InspectionBuilder.InspectionRequestType.GET_INSPECTION;
		request.context = getActivity();

		new DataApiAsyncTask(true, getActivity(), null)
				.execute(request);
	}

	/**
	 * Handles the inspection fetched from the server
	 */
	@Override
	public <T> void onRequestResult(DataResult<T> result) {
		// Progress is hidden before the attachment check, so it does not stay visible after a late
		// reply.
		progress.setVisibility(View.GONE);
		// Replies that arrive after the fragment has been removed or hidden are dropped.
		if (!isAdded() || !isVisible())
			return;
		Inspection inspection = (Inspection) result.entity;
		if (inspection != null) {
			if (inspection.weightageTypeId > 0) {
				inspectionView.setShowCategoryScores(true);
			}
			fillAnswerEssentials(inspection);
			// A fetched inspection starts read-only; only the branch below enables editing.
			inspectionView.setInspectionEnabled(false);
			// Keeps the flag of the inspection that opened the screen, because the menu and the
			// edit checks depend on it; the server entity's flag is overwritten.
			inspection.flag = currentInspection.flag;
			currentInspection = inspection;
			/**
			 * Store an in-progress inspection of this user locally if it is not there yet
			 */
			if (getInspectionById(currentInspection.inspectionId) == null && currentInspection.flag == InspectionState.IN_PROGRESS.ordinal() && currentInspection.createdBy == profile.userId) {
				// Reached only when no local record has this id, the flag equals the IN_PROGRESS
				// ordinal and the user created the inspection. It is then marked local, saved and
				// made editable.
				currentInspection.isLocal = true;
				controller.saveInspection(currentInspection);
				inspectionView.setInspectionEnabled(true);
			}
			((YottaApplication) requireActivity().getApplication()).setCurrentInspection(currentInspection);
			inspectionView.setInspectionContent(currentInspection,null);
			// viewUpdate runs after the view has taken the content; it hides the progress bar and
			// shows the view.
			inspectionView.post(viewUpdate);

			//Set inspection name to action bar
			if (currentInspection != null) {
				((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
			}
			if (inspectionView != null) {
				inspectionView.onResume();
			}
		}
	}
	/**
	 * Finds the local inspection with the given server inspection id
	 * @param inspectionId
	 * @return the last matching local inspection, or null
	 */
	private Inspection getInspectionById(int inspectionId){
		// Returns the last match, since the loop never stops early. Ids of 0 or below never match,
		// so local drafts without a server id are not found.
		Inspection inspection=null;
		List<Inspection> localInspections = controller.getAllInspections();
		for(Inspection inspec:localInspections){
			if (inspec.inspectionId > 0 && inspec.inspectionId == inspectionId) {
				inspection = inspec;
			}
		}
		return inspection;
	}

	/**
	 * A failure only hides the progress bar.
	 */
	@Override
	public <T> void onRequestFail(String message) {
		progress.setVisibility(View.GONE);
	}

	@Override
	public <T> void onRequestFail(DataResult<T> result) {
		progress.setVisibility(View.GONE);
	}

	@Override
	public <T> void onRequestUnAuthorized(DataResult<T> result) {
		if (((BaseActivity) requireActivity()).hasTokenExpired()) {
			((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
		} else {
			shortToast(result.toString());
		}
	}

	@Override
	public <T> void onRequestStart() {

	}

	/**
	 * The values 1, 2 and 3 are the first arguments given to InspectionNotesFragment.newInstance
	 * in approveInspection, submitReInspection and returnInspection.
	 */
	@Override
	public void onActivityChanged(final int activityType, final String notes) {
		if (activityType == 1) {
			// Approval runs through the submission service with the notes on the inspection, not
			// through a direct request.
			approveInspectionToServer(notes);

		} else if (activityType == 2) {
			submitReInspectionToServer(activityType, notes);

		} else if (activityType == 3) {
			submitReturnInspectionToServer(activityType, notes);
		}
	}

	private void approveInspectionToServer(String notes) {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			// The notes are set on currentInspection and published, so submitInspection, which
			// reads the application's copy, sends them.
			currentInspection.notes = notes;
			getYottaApplication().setCurrentInspection(currentInspection);
			// Goes through all of submitInspection's checks, so questions the approver can edit
			// must be answered and valid.
			submitInspection(YottaConstants.INSPECTION_APPROVE);
		} else {
			shortToast(R.string.no_internet_connection);
		}
	}
	/**
	 * Sends a return inspection request
	 * @param flag
	 * @param notes
	 */
	private void submitReturnInspectionToServer(int flag, String notes) {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			// Cancelled by inspectionActivityListener when the result or a failure arrives.
			pd = ProgressDialog.show(requireActivity(), "", "Loading...", true);
			pd.setCancelable(false);

			InspectionActivity inspection = new InspectionActivity();
			// The flag carries the activity type: 3 here, 2 for re-inspection.
			inspection.flag = flag;
			inspection.inspectionId = currentInspection.inspectionId;
			inspection.modelWorkFlowStepId = currentInspection.modelWorkFlowStepId;
			inspection.notes = notes;

			// The reply goes to inspectionActivityListener, the same listener the re-inspection
			// request uses.
			ReturnInspectionRequest request = new ReturnInspectionRequest();
			request.context = requireActivity();
			request.inspectionState = inspection;
			request.requestType = InspectionBuilder.InspectionRequestType.RETURN_INSPECTION;
			request.requestDelegate = new InspectionBuilder(inspectionActivityListener,
					InspectionActivityResult.class);

			new DataApiAsyncTask(true, requireActivity(), null).execute(request);

		} else {
			Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Same steps as the return flow, but it uses RejectInspectionRequest and the RE_INSPECTION
	 * request type.
	 */
	private void submitReInspectionToServer(int flag, String notes) {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			pd = ProgressDialog.show(requireActivity(), "", "Loading...", true);
			pd.setCancelable(false);
			InspectionActivity inspection = new InspectionActivity();
			inspection.flag = flag;
			inspection.inspectionId = currentInspection.inspectionId;
			inspection.modelWorkFlowStepId = currentInspection.modelWorkFlowStepId;
			inspection.notes = notes;
			// The flag set above is 2 when called from onActivityChanged.
			RejectInspectionRequest request = new RejectInspectionRequest();
			request.context = requireActivity();
			request.inspectionState = inspection;
			request.requestType = InspectionBuilder.InspectionRequestType.RE_INSPECTION;
			request.requestDelegate = new InspectionBuilder(inspectionActivityListener,
                    InspectionActivityResult.class);
			new DataApiAsyncTask(true, getActivity(), null).execute(request);
		} else {
			Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks that all visible required questions are answered
	 * @param questionCategoryList
	 * @return false if a required question is unanswered; the view scrolls to that question
	 */
	private boolean checkIfAllRequiredQuestionsAnswered(List<QuestionCategory> questionCategoryList) {
		// Stops at the first failing question: the inner loop condition includes validate, so
		// later categories run no iterations once it is false. Only that first question is
		// scrolled to.
		boolean validate = true;
		for (QuestionCategory category : questionCategoryList) {
			List<Question> questionList = category.accountQuestions;
			for (int i = 0; i < questionList.size() && validate; i++) {
				Question question = questionList.get(i);
				// isAnswered holds whether the question is required and editable, not whether it
				// has an answer.
				boolean isAnswered = isQuestionMandatory(question);
				// Visible, editable multi-text questions are judged box by box, whether or not the
				// question itself is required.
				if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId() && question.isQuestionVisible && isQuestionEditable(question)) {
					validate = checkAllEntriesAnswered(question);
				} else if (isAnswered && question.isQuestionVisible) {
					// Example: a required, editable, visible question whose isAnswered is false
					// sets validate to false.
					if (!question.isAnswered) {
						validate = false;
					}
				}
				if(!validate){
					// Question views are tagged with accountQuestionId; when no view carries the
					// tag, nothing scrolls.
					View view=inspectionView.findViewWithTag(question.accountQuestionId);
					if(view!=null) {
						inspectionView.scrollToView((int) view.getX(), (int) view.getY());
					}
				}
			}
		}
		return validate;
	}

	/**
	 * @param question
	 * @return true if it is mandatory and editable
	 */
	private boolean isQuestionMandatory(Question question) {
		return question.isRequired && isQuestionEditable(question);
	}

	/**
	 * @param question to check whether the current user may edit it in this inspection
	 * @return true if the question is editable
	 */
	private boolean isQuestionEditable(Question question) {
		//Submitter can edit local drafts, or own server drafts, when the question allows it
		boolean anEdit = (currentInspection.flag == 0 || (currentInspection.flag == 5 && (currentInspection.createdBy == profile.userId))) &&
				(question.questionPermissions.submitEdit
						&& profile.inspectionRights.submit == 1);
		//If user is approver check whether he has rights for this inspection and question also having approve rights to edit question
		boolean appEdit = (currentInspection.flag == 2 && question.questionPermissions.approveEdit && profile.inspectionRights.pending == 1);
		// anEdit needs flag 0, or flag 5 created by this user, plus submitEdit on the question and
		// the submit right. appEdit needs flag 2, approveEdit on the question and the pending
		// right. For example, an approver viewing a flag-2 inspection can edit only questions
		// marked approveEdit.
		return anEdit || appEdit;
	}

	private boolean checkIfAllAnsweresAreValid(ArrayList<QuestionCategory> questionCategories) {
		boolean validate = true;
		for (QuestionCategory category : questionCategories) {
			List<Question> questionList = category.accountQuestions;
			for (int i = 0; i < questionList.size() && validate; i++) {
				Question question = questionList.get(i);
				// Multi-text questions are judged by their boxes. All other questions are judged
				// by isAnswerValid, whether or not they are visible or answered.
				if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
					validate = checkAllEntriesRight(question);
				} else if (!question.isAnswerValid) {
					validate = false;
				}
			}
		}
		return validate;
	}

	/**
	 * Checking all entries of multi line having rules are satisfied
	 *
	 * @param question
	 * @return true if all filled entries with a validation rule are valid
	 */
	private boolean checkAllEntriesRight(Question question) {
		boolean valid = true;
		List<InspectionMultiTextBox> boxes = question.multiTextBoxes;
		for (InspectionMultiTextBox box : boxes) {
			// A box is skipped when it has no validation rule (dataValidationId 0 or below) or
			// when it is empty. Example: a box with rule 7 and value "abc" fails only if its
			// isAnswerValid is false.
			if (box.dataValidationId > 0 && !TextUtils.isEmpty(box.value)) {
				if (!box.isAnswerValid) {
					valid = false;
					YLog.d(TAG, "Multi Answer wrong");
				}
			}
		}

		return valid;
	}

	/**
	 * Checking all entries of multi line are properly set
	 *
	 * @param question
	 * @return true if all required entries are answered
	 */
	private boolean checkAllEntriesAnswered(Question question) {
		boolean valid = true;
		List<InspectionMultiTextBox> boxes = question.multiTextBoxes;
		for (InspectionMultiTextBox box : boxes) {
			// Optional boxes are ignored; an empty box list yields true.
			if (box.isRequired && !box.isAnswered) {
				valid = false;
			}
		}

		return valid;
	}

	/*
	  Deletes the local inspection and its files in the background
	 */
	private class DeleteInspectionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Replaces pd and shows it on the main thread before the background work starts.
			pd = ProgressDialog.show(getActivity(), "", getString(R.string.deleting));
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread, because it deletes the inspection's files and its record.
			removeInspection();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.cancel();
			// Cleared so the application no longer refers to the removed inspection.
			getYottaApplication().setCurrentInspection(null);
			EventBus.getDefault().post(new UpdateList(false));
			requireActivity().finish();
			super.onPostExecute(result);
		}
	}

	/**
	 * Deletes the inspection's files and its local record
	 */
	private void removeInspection() {
		// Files are removed first, then the local record.
		currentInspection.deleteFilesForInspections();
		controller.deleteInspection(currentInspection);
		YLog.d(TAG, "Inspection Deleted");
	}

	/**
	 * Show direct Submit dialog
	 */
	private void showDirectSubmitDialog() {

		AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
		build.setTitle(profile.literals.lbl_submit_inspection);
		build.setMessage(profile.literals.lbl_inspection_submit_text);
		build.setCancelable(false).setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            dialog.cancel();
            // This local profile, taken from the application, shadows the field of the same name
            // inside the lambda.
            UserProfile profile = getYottaApplication().getProfile();
            if (profile != null) {
                // Records the current user as both creator and last submitter, but only when a
                // profile is available.
                currentInspection.createdBy = profile.userId;
                currentInspection.lastSubmittedBy = profile.userId;
            }
            // Marked as in process and saved locally before the service is started.
            currentInspection.isSubmissionInProcess = true;
            getYottaApplication().setCurrentInspection(currentInspection);
            controller.saveInspection(currentInspection);
            saveInspectionToServer();
        }).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

		AlertDialog dialog = build.create();
		dialog.show();
	}
	private void showDeleteDraftDialog(){
		AlertDialog.Builder build = new AlertDialog.Builder(requireActivity());
		build.setTitle(getString(R.string.delete));
		build.setMessage(getString(R.string.delete_local_data));
		build.setCancelable(false).setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            dialog.cancel();
            // Removes only the local copy; no server request is made.
            new DeleteInspectionTask().execute();
        }).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

		AlertDialog dialog = build.create();
		dialog.show();
	}
	private void showDeleteInprogressDialog(){
		AlertDialog.Builder build = new AlertDialog.Builder(requireActivity());
		build.setTitle(getString(R.string.delete));
		build.setMessage(profile.literals.lbl_delete_inprogress_data);
		// Confirming deletes on the server first; deleteListener then removes the local copy.
		build.setCancelable(false).setPositiveButton(getString(R.string.delete), (dialog, id) -> {
            dialog.cancel();
            deleteInspectionFromServer();
        }).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

		AlertDialog dialog = build.create();
		dialog.show();
	}
	private void showReloadDialog(){
		AlertDialog.Builder build = new AlertDialog.Builder(requireActivity());
		build.setTitle(getString(R.string.reload));
		build.setMessage(profile.literals.lbl_reload_data);
		build.setCancelable(false).setPositiveButton(getString(R.string.reload), (dialog, id) -> {
            dialog.cancel();
            // Reload runs the same local deletion as deleting a draft: the screen closes and lists
            // refresh, and no fetch is started here.
            new DeleteInspectionTask().execute();
        }).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

		AlertDialog dialog = build.create();
		dialog.show();
	}
	private void showUpdateInspectionDialog(){
		// Checked before the dialog opens, and again in proceedForSubmission.
		if (!isSubmissionInProgress()) {
			AlertDialog.Builder build = new AlertDialog.Builder(requireActivity());
			build.setTitle(getString(R.string.update));
			build.setMessage(getString(R.string.update_local_data));
			build.setCancelable(false).setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                dialog.cancel();
                updateInspection();
            }).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

			AlertDialog dialog = build.create();
			dialog.show();
		}else{
			shortToast(profile.literals.lbl_error_multiple_inspection_submit);
		}
	}
	/*
	* Updates the site of the current inspection
	* @param site
	*/
	@Override
	public void onSiteChanged(Site site) {
		// Changes only the in-memory inspection; this method neither saves it locally nor sends
		// it.
		currentInspection.siteId = site.siteId;
		currentInspection.site = site.description;
		currentInspection.zoneId = site.zoneId;
	}
	/**
	 * Delete inspection from server and local
	 */
	private void deleteInspectionFromServer() {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			DeleteInsectionRequest request = new DeleteInsectionRequest();
			request.context = requireActivity();
			request.inspectionId = currentInspection.inspectionId;
			request.requestType = InspectionBuilder.InspectionRequestType.DELETE_INSPECTION;
			request.requestDelegate = new InspectionBuilder(deleteListener, BaseResult.class);
			// The progress dialog for this request is created in deleteListener.onRequestStart.
			new DataApiAsyncTask(false, requireActivity(), null).execute(request);
		} else {
			longToast(R.string.no_connection);
		}
	}
	/**
	 * @param inspection
	 * Marks questions as answered based on their stored answers
	 */
	private void fillAnswerEssentials(Inspection inspection){
		// Runs before display and changes the passed inspection in place. It only ever sets
		// isQuestionVisible and isAnswered to true and never clears them.
		for (QuestionCategory category : inspection.accountQuestionCategories){
			for(Question question : category.accountQuestions){
				//Questions that are not follow-ups are always visible
				if (!question.isFollowUpQuestion && !question.isQuestionVisible) {
					// Questions that are not follow-ups are forced visible; follow-ups keep their
					// stored visibility until checkAndUpdateFollowups changes it.
					question.isQuestionVisible = true;
				}
				// Text questions count as answered when their answer is not empty.
				if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId() || question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()){
					if (!TextUtils.isEmpty(question.answer)) {
						question.isAnswered = true;
					}
				} else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId() || question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId() || question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()){
					List<PossibleAnswer> answers = question.accountPossibleAnswers;
					if (answers != null && answers.size() > 0) {
						// Stops at the first selected option. Example: with options valued false,
						// true, true, the second marks the question answered and updates its
						// follow-ups; the third is not examined.
						boolean stop = false;
						for (int i = 0; i < answers.size() && !stop; i++) {
							PossibleAnswer answer = answers.get(i);
							if (answer.value) {
								question.isAnswered = true;
								stop = true;
								if (answer.followUpQuestions != null) {
									inspection.checkAndUpdateFollowups(answer);
								}
							}
						}
					}
				} else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId() || question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId() || question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId() || question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId() || question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
					// For these types, any stored possible answer counts as answered, whatever its
					// value.
					List<PossibleAnswer> answers = question.accountPossibleAnswers;
					if (answers != null && answers.size() > 0) {
						question.isAnswered = true;
					}
				} else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
					// Counts as answered only when every box has a non-empty value. One empty box
					// out of three leaves it unanswered, and a question with no boxes counts as
					// answered.
					boolean noAnswer = false;
					for (InspectionMultiTextBox box : question.multiTextBoxes) {
						if ((box.value == null || box.value.length() <= 0)) {
							noAnswer = true;
						}
					}
					if (!noAnswer) {
						question.isAnswered = true;
					}
				}else if(question.questionTypeId==QuestionTypes.TABLE_VIEW.getQuestionTypeId() || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()){
					// Table and static questions count as answered when they have at least one
					// row.
					if(question.tableViewRows!=null && question.tableViewRows.size()>0){
						question.isAnswered = true;
					}
				}
			}
		}

	}
	/**
	 * @return true if user has approver rights for the service in use
	 */
	private boolean isUserApprover(){
		// Returns false for any other service, or when the rights object for the service is null.
		boolean isDraftEditable =false;
		if(serviceInUse==YottaServicesAvailable.YOTTA_INSPECTION.getIndex()){
			isDraftEditable=profile.inspectionRights!=null && profile.inspectionRights.pending==1;
		}else if(serviceInUse==YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
			isDraftEditable = profile.pInsRights!=null && profile.pInsRights.pending==1;
		}
		return isDraftEditable;
	}
	/**
	 * @return true if user has submitter rights for the service in use
	 */
	private boolean isUserSubmitter(){
		boolean isDraftEditable =false;
		if(serviceInUse==YottaServicesAvailable.YOTTA_INSPECTION.getIndex()){
			isDraftEditable=profile.inspectionRights!=null && profile.inspectionRights.submit==1;
		}else if(serviceInUse==YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()){
			isDraftEditable = profile.pInsRights!=null && profile.pInsRights.submit==1;
		}
		return isDraftEditable;
	}

	/**
	 * Based on the rights for the service in use
	 * @return true if the site can be changed for a non re-inspection
	 */
	private boolean canUserChangeSite(){
		// Re-inspections, which have a non-zero parentInspectionId, never allow a site change.
		boolean isSiteEditable = false;
		if(serviceInUse==YottaServicesAvailable.YOTTA_INSPECTION.getIndex()){
			isSiteEditable=profile.inspectionRights!=null && profile.inspectionRights.updateSite==1 && currentInspection.parentInspectionId==0;
		}else if(serviceInUse==YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()){
			isSiteEditable = profile.pInsRights!=null && profile.pInsRights.updateSite==1 && currentInspection.parentInspectionId==0;
		}
		return isSiteEditable;
	}

	/**
	 * Based on the rights for the service in use
	 * @return true if user has re-inspection rights
	 */
	private boolean isUserReInspector(){
		boolean isReInspectable=false;
		if(serviceInUse==YottaServicesAvailable.YOTTA_INSPECTION.getIndex()){
			isReInspectable=profile.inspectionRights!=null && profile.inspectionRights.reInspection==1;
		}else if(serviceInUse==YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()){
			isReInspectable = profile.pInsRights!=null && profile.pInsRights.reInspection==1;
		}
		return isReInspectable;
	}

	private boolean canUserSendEmails(){
		// Either the user or the group email setting enables both email items.
		return profile.allowUserEmails==1 || profile.allowGroupEmails==1;
	}

	/**
	 * Set Inspection if exists to UI to view and if current inspection is local and need to fetch from server
	 * loadCurrentInspectionData() Method will be called
	 */
	private void updateUIwithInspection(){
		// Runs on the main thread through myRunnable.
		if(currentInspection!=null){
			// A model id together with categories means the content is already loaded; otherwise
			// it is fetched by id.
			if (currentInspection.accountInspectionModelId != null && currentInspection.accountQuestionCategories != null){

				if (currentInspection.weightageTypeId > 0) {
					inspectionView.setShowCategoryScores(true);
				}
				fillAnswerEssentials(currentInspection);

				// Flag -1 opens the inspection read-only; other flags leave the view's enabled
				// state as it is.
				if (currentInspection.flag == -1) {
					inspectionView.setInspectionEnabled(false);
				}
				inspectionView.setInspectionContent(currentInspection,null);
				inspectionView.post(viewUpdate);
				YLog.d("UI Update", "Progress Hide");
			}else{
				// The progress bar stays visible until onRequestResult or onRequestFail hides it.
				loadCurrentInspectionData(currentInspection.inspectionId);
			}
		}else{
			shortToast(R.string.something_went_wrong);
			requireActivity().finish();
		}
	}

	@Override
	public void onDetach() {
		// Stops the looper started in onAttach; a message still queued is discarded.
		thread.quit();
		super.onDetach();
	}

	/**
	 * Posted to inspectionView, so it runs after the content has been set.
	 */
	Runnable viewUpdate = new Runnable() {
		@Override
		public void run() {
			// Guards against the activity finishing or the fragment leaving between the post and
			// the run.
			if(getActivity()!=null && !getActivity().isFinishing() && (isAdded() || isVisible())) {
				progress.setVisibility(View.GONE);
				inspectionView.setVisibility(View.VISIBLE);
				inspectionView.scrollToTop();
			}
			YLog.d("UI Update"," View draw complete");
		}
	};
	/**
	 * Carries the result of the background lookup over to the main thread, where
	 * updateUIwithInspection touches the views.
	 */
	Runnable myRunnable =new Runnable() {
		@Override
		public void run() {
			if(getActivity()!=null && !getActivity().isFinishing()){
				if(isAdded() || isVisible()) {
					updateUIwithInspection();
				}
			}
		}
	};

	/**
	 * Handler that receives messages from the thread
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		/**
		 * Runs on the background thread. It reads local records, may delete one or replace
		 * currentInspection, then posts the UI work to the main thread.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (currentInspection != null && isAdded() && getActivity()!=null && !getActivity().isFinishing()) {
				// Only inspections known to the server, with an id above 0, are looked up locally.
				if(currentInspection.inspectionId>0){
					Inspection inspection = getInspectionById(currentInspection.inspectionId);
					if (inspection != null) {
						// Flag 4: the local copy is deleted and currentInspection stays as it was
						// passed in.
						if(currentInspection.flag == 4){
							controller.deleteInspection(inspection);
						}else{
							// Flag 2 with a local copy in another state: the local copy is
							// deleted. Any other case adopts the local record, so its version is
							// shown instead of the one passed in.
							if(currentInspection.flag == 2 && inspection.flag!= 2){
								controller.deleteInspection(inspection);
							}else{
								currentInspection = inspection;
							}
							if(getActivity()!=null && !getActivity().isFinishing()){
								// Published in both cases of this branch, so the application and
								// the field stay the same object.
								getYottaApplication().setCurrentInspection(currentInspection);
							}
						}
					}
				}
				// Posted even when no local record was found, so the screen always goes on to
				// render or fetch.
				mainHandler.post(myRunnable);
			}
		}
	}
}
