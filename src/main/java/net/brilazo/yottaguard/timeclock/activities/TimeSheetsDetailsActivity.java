/*
 * Shows one employee's timesheet for a pay period and site shift level, and sends back accepted or
 * disputed entries or an overall agree decision. onCreate reads the intent extras and starts a
 * load; timeSheetsListener stores the TimeSheetResult, and a delayed CREATE_UI message makes
 * mHandler rebuild every row. The toggle listener and the comment dialog change the TimeSheetData
 * objects inside timeSheetResult in place and set isDataChanged. getChangedEntries gathers those
 * entries for submitChanges or approveTimeSheet. The shared fields selectedToComment and
 * selectedWasChanged link a toggle to its dialog, and isTimeSheetUpdated drives updateButtons.
 */
package net.brilazo.yottaguard.timeclock.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.timeclock.api.request.ApproveTimeSheetRequest;
import net.brilazo.yottaguard.timeclock.api.request.GetTimesheetByPayPeriodRequest;
import net.brilazo.yottaguard.timeclock.api.request.SubmitTimesheetsRequest;
import net.brilazo.yottaguard.timeclock.api.result.BaseResult;
import net.brilazo.yottaguard.timeclock.api.result.TimeSheetResult;
import net.brilazo.yottaguard.timeclock.fragments.ApproveTimeSheetFragment;
import net.brilazo.yottaguard.timeclock.models.ApproveTimeSheet;
import net.brilazo.yottaguard.timeclock.models.ClockInOuts;
import net.brilazo.yottaguard.timeclock.models.TimeSheetData;
import net.brilazo.yottaguard.timeclock.models.TimeSheetListData;
import net.brilazo.yottaguard.utils.Utils;

/**
 * Handles clicks on the submit button, the approve button and each row's comment icon, and
 * receives the agree or disagree decision from ApproveTimeSheetFragment through approveTimeSheet.
 */
public class TimeSheetsDetailsActivity extends BaseActivity implements
		View.OnClickListener, ApproveTimeSheetFragment.OnApproveListener {

	private LinearLayout sheetHolder;
	private ProgressDialog pd;
	private LayoutInflater inflater;
	List<TimeSheetListData> timesheetsData;
	private TextView period;
	private String siteName, departmentName, payPeriod;
	/**
	 * Stays -1 when the PAY_PERIOD_ID extra is missing, and then onCreate does not start a load.
	 */
	private long payPeroidId;
	private int selectedShiftId;
	/**
	 * The entry whose toggle or comment icon was used last; the comment dialog's submit and cancel
	 * handlers act on it.
	 */
	private TimeSheetData selectedToComment;
	/**
	 * Holds the entry's isDataChanged value from before the toggle, so cancelling the comment
	 * dialog can put it back.
	 */
	private boolean selectedWasChanged;
	private View selectedClockView;
	/**
	 * Set only when a load returns non-null timesheetDetails; setupTimeSheetsUI and updateButtons
	 * read it directly, so they must run only after such a load.
	 */
	private TimeSheetResult timeSheetResult;
	private ScrollView timeSheetScrollView;
	/**
	 * Becomes true once any entry is accepted or given a comment; nothing in this class sets it
	 * back to false, and it controls whether the submit button shows.
	 */
	private boolean isTimeSheetUpdated;
	protected static final int CREATE_UI = 0;

	/**
	 * Receives the timesheet load; a null result or entity closes the screen, while an entity with
	 * no details keeps it open and shows the empty view.
	 */
	private OnRequestListener timeSheetsListener = new OnRequestListener() {

		@Override
		public <T> void onRequestResult(DataResult<T> result) {

			cancelProgress();

			if ((result != null) && (result.entity != null)) {

				findViewById(R.id.timesheet_no_data).setVisibility(View.GONE);

				TimeSheetResult timeSheetResult = (TimeSheetResult) result.entity;

				if (timeSheetResult.timesheetDetails != null) {
					// The local variable hides the field, so the field is named through the outer
					// class to keep the result.
					TimeSheetsDetailsActivity.this.timeSheetResult = timeSheetResult;
					// The list is built through the handler 500 ms later rather than here;
					// updateButtons runs at once because it needs only the stored result.
					setupAttributeUi(500);
					updateButtons();
				} else {
					timeSheetScrollView.setVisibility(View.GONE);
					findViewById(R.id.timesheet_no_data).setVisibility(
							View.VISIBLE);
				}

			} else {
				shortToast(R.string.no_timesheets);
				finish();
			}

		}

		@Override
		public <T> void onRequestUnAuthorized(DataResult<T> result) {

		}

		@Override
		public <T> void onRequestStart() {

			// Each request start replaces pd, so cancelProgress closes only the latest dialog.
			pd = ProgressDialog.show(TimeSheetsDetailsActivity.this, null,
					getString(R.string.loading));

		}

		@Override
		public <T> void onRequestFail(String error) {

			cancelProgress();
			shortToast(R.string.error_processing);
			finish();
		}

		// Unlike the string failure above, a failure that carries a result keeps the screen open
		// with the list hidden and the empty view shown.
		@Override
		public <T> void onRequestFail(DataResult<T> result) {

			cancelProgress();
			shortToast(R.string.error_processing);
			timeSheetScrollView.setVisibility(View.GONE);
			findViewById(R.id.timesheet_no_data).setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Created without a Looper while the activity is built, so it runs on the main thread and can
	 * rebuild views there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case CREATE_UI:

				// Clearing first stops repeated CREATE_UI messages from adding duplicate rows;
				// each setupAttributeUi call posts its own message, so two calls within the delay
				// rebuild twice.
				sheetHolder.removeAllViews();
				setupTimeSheetsUI();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setTitle(R.string.time_sheet);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Both IDs default to -1, and a load starts only when both extras are present.
		payPeroidId = getIntent().getLongExtra("PAY_PERIOD_ID", -1);
		selectedShiftId = getIntent().getIntExtra("SITE_SHIFT_ID", -1);
		siteName = getIntent().getStringExtra("SITE_NAME");
		departmentName = getIntent().getStringExtra("DEPT_NAME");
		selectedShiftId = getIntent().getIntExtra("SITE_SHIFT_ID", -1);
		payPeriod = getIntent().getStringExtra("PAY_PERIOD");
		// The buttons get their listeners here, but whether they are visible is decided later by
		// updateButtons.
		findViewById(R.id.submit_changes).setOnClickListener(this);
		findViewById(R.id.approve_timesheet).setOnClickListener(this);

		initUI();

		if ((payPeroidId != -1) && (selectedShiftId != -1)) {
			getTimesheetDetails();
		} else {
			shortToast("Please select proper period");
		}

	}

	/**
	 * Posts a delayed CREATE_UI message; the delay is in milliseconds, so 500 rebuilds the list
	 * half a second later.
	 */
	public void setupAttributeUi(int updateUITimeDelay) {

		Message msg = mHandler.obtainMessage(CREATE_UI);
		mHandler.sendMessageDelayed(msg, updateUITimeDelay);

	}

	/**
	 * The ProfileBuilder, typed to TimeSheetResult, sends the response to timeSheetsListener.
	 * Unlike submit and approve, it does not check the network first.
	 */
	private void getTimesheetDetails() {

		GetTimesheetByPayPeriodRequest request = new GetTimesheetByPayPeriodRequest();

		request.payPeriodId = payPeroidId;
		request.siteShiftLevelId = selectedShiftId;

		request.context = TimeSheetsDetailsActivity.this;
		request.requestType = ProfileBuilder.ProfileRequestType.GET_TIMESHEET_DETAILS;
		request.requestDelegate = new ProfileBuilder<TimeSheetResult>(
				timeSheetsListener, TimeSheetResult.class);

		new DataApiAsyncTask(true, TimeSheetsDetailsActivity.this, null)
				.execute(request);

	}

	/**
	 * Caches the inflater and the list views; it must run before any listener callback touches
	 * timeSheetScrollView or sheetHolder.
	 */
	private void initUI() {

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		timeSheetScrollView = (ScrollView) findViewById(R.id.timesheets_scrollview);
		sheetHolder = (LinearLayout) findViewById(R.id.timesheet_list_holder);

		period = (TextView) findViewById(R.id.pay_period);
		period.setText(payPeriod);
		((TextView) findViewById(R.id.site_name)).setText(String.format("Site: %s", siteName)); 
		((TextView) findViewById(R.id.dept_name)).setText(String.format("Dept: %s", departmentName)); 
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home arrow closes the screen, and the item is still passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void cancelProgress() {

		if (pd != null) {
			pd.cancel();
		}

	}

	/**
	 * Adds one row per entry for each day: hours and minutes joined by a colon, an accept toggle,
	 * a comment icon and a line for each clock-in and clock-out pair. A day with no entries gets a
	 * single holiday row instead.
	 */
	private void setupTimeSheetsUI() {

		if ((timeSheetResult.timesheetDetails != null)
				&& (timeSheetResult.timesheetDetails.size() > 0)) {

			for (TimeSheetListData data : timeSheetResult.timesheetDetails) {

				// A day with no entries shows as a holiday, with the toggle and the comment icon
				// hidden, since there is nothing to accept.
				if (data.employeeTimesheet.size() == 0) {

					View sheetItemView = inflater.inflate(
							R.layout.timesheet_cell, sheetHolder, false);
					sheetItemView.findViewById(R.id.approve_toggle_button).setVisibility(View.GONE);
					sheetItemView.findViewById(R.id.job_comments).setVisibility(View.GONE);

					TextView timeSheetDescription = (TextView) sheetItemView
							.findViewById(R.id.timesheet_description);
					updateDate(data.timeSheetDate, sheetItemView);
					timeSheetDescription.setText(String.format("%s",
							getString(R.string.holiday))); 
					sheetHolder.addView(sheetItemView);
				} else {

					for (TimeSheetData entry : data.employeeTimesheet) {

						View sheetItemView = inflater.inflate(
								R.layout.timesheet_cell, sheetHolder, false);

						TextView timeSheetDescription = (TextView) sheetItemView
								.findViewById(R.id.timesheet_description);
						TextView hoursView = (TextView) sheetItemView
								.findViewById(R.id.clocked_hrs);
						hoursView.setText(String.format(Locale.ENGLISH, "%s:%s", Utils.twoDigitString(entry.hours), 
								Utils.twoDigitString(entry.mins)));
						ToggleButton approveToggleView = (ToggleButton) sheetItemView
								.findViewById(R.id.approve_toggle_button);
						approveToggleView.setVisibility(View.VISIBLE);
						// The shared listener finds its entry through the R.id.data tag, and the
						// R.id.view tag holds the toggle itself, which is passed to
						// showCommentsForJob.
						approveToggleView.setTag(R.id.data, entry);
						approveToggleView.setTag(R.id.view,
								approveToggleView);
						
						// The listener is removed before setChecked, so setting the stored state
						// during a rebuild does not fire it and count as a user edit.
						approveToggleView.setOnCheckedChangeListener(null);
						if (entry.isAccepted) {
							approveToggleView.setChecked(true);
						} else {
							approveToggleView.setChecked(false);
						}

						// Once the timesheet is agreed, each toggle is locked and the comment icon
						// is hidden, so no entry can change.
						if (timeSheetResult.isAgree) {
							approveToggleView.setEnabled(false);
							sheetItemView.findViewById(R.id.job_comments).setVisibility(View.GONE);
						} else {
							approveToggleView
									.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

										public void onCheckedChanged(
												CompoundButton buttonView,
												boolean isChecked) {

											TimeSheetData data = (TimeSheetData) buttonView
													.getTag(R.id.data);
											View view = (View) buttonView
													.getTag(R.id.view);

											// These are saved before any change so a cancelled
											// comment can roll the entry back.
											selectedToComment = data;
											selectedWasChanged = data.isDataChanged;

											// Unchecking needs a comment, and the dialog's submit
											// handler sets isAccepted to false. Checking accepts
											// the entry at once and records the time.
											if (!isChecked) {
												showCommentsForJob(
														data.employeeNotes,
														view, true);
											} else {
												data.isAccepted = true;
												data.changedDate = Utils
														.getCurrentClockTime();
												isTimeSheetUpdated = true;
												updateButtons();
											}

											// Set in both branches, even before the dialog has an
											// outcome; the dialog's cancel handler restores the
											// earlier value.
											data.isDataChanged = true;
										}
									});

							ImageView timeSheetComments = (ImageView) sheetItemView
									.findViewById(R.id.job_comments);
							timeSheetComments.setTag(entry);
							// The icon goes to the activity's onClick, which opens the entry's
							// notes read-only.
							timeSheetComments.setOnClickListener(this);

						}
						updateDate(data.timeSheetDate, sheetItemView);
						timeSheetDescription.setText(String.format("%s / %s", entry.jobTitle, 
								entry.payCategoryCode)); 

						if ((entry.clockInOuts != null)
								&& (entry.clockInOuts.size() > 0)) {

							for (ClockInOuts clockInout : entry.clockInOuts) {

								LinearLayout clockDetails = (LinearLayout) sheetItemView
										.findViewById(R.id.clock_details);
								View clockItem = inflater.inflate(
										R.layout.clock_inouts_item,
										clockDetails, false);

								String inText = "";
								String outText = "";

								// An empty clock-in or clock-out time leaves that side blank, so a
								// missing clock-out gives a line that ends in " - ".
								inText = TextUtils.isEmpty(clockInout.clockInTime) ? ""
										: Utils.getFormatedDate(
												clockInout.clockInTime,
												"hh:mm aa",
												"yyyy-MM-dd'T'HH:mm:ss", false);

								outText = TextUtils
										.isEmpty(clockInout.clockOutTime) ? ""
										: Utils.getFormatedDate(
												clockInout.clockOutTime,
												"hh:mm aa",
												"yyyy-MM-dd'T'HH:mm:ss", false);

								TextView times = (TextView) clockItem
										.findViewById(R.id.clock_inouts);
								times.setText(String.format("%s - %s", inText, 
										outText)); 
								clockDetails.addView(clockItem);

							}
						}

						sheetHolder.addView(sheetItemView);
					}

				}
			}

		}

	}

	/**
	 * Fills the row's day and short month labels from the same date string using the "dd" and
	 * "MMM" patterns.
	 */
	private void updateDate(String dateStr, View sheetItemView) {

		TextView date = (TextView) sheetItemView.findViewById(R.id.sheet_date);
		TextView month = (TextView) sheetItemView
				.findViewById(R.id.sheet_month);
		date.setText(Utils.getFormatedDate(dateStr, "dd"));
		month.setText(Utils.getFormatedDate(dateStr, "MMM"));
	}

	@Override
	public void onClick(View view) {

		// The comment icon's tag is the entry set in setupTimeSheetsUI, and its notes open in a
		// dialog that cannot be edited.
		if (view.getId() == R.id.job_comments) {

			TimeSheetData data = (TimeSheetData) view.getTag();
			selectedToComment = data;

			showCommentsForJob(data.employeeNotes, null, false);
		} else if (view.getId() == R.id.submit_changes) {
			showSubmitDialog();
		} else if (view.getId() == R.id.approve_timesheet) {
			showAgreeDialog();
		}

	}

	/**
	 * Asks for confirmation first; only the positive button calls submitChanges.
	 */
	private void showSubmitDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.submit);
		builder.setMessage("Do you wish to submit the changes made to time sheet?");
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {

						submitChanges();

					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {

						// Cancelled.
						dialog.dismiss();

					}
				});

		builder.show();

	}

	/**
	 * A reply closes the screen and shows the toast only when the result is non-null; a failure
	 * keeps the screen and its edits so the user can try again.
	 */
	private OnRequestListener submitListener = new OnRequestListener() {

		@Override
		public <T> void onRequestResult(DataResult<T> result) {

			if (result != null) {
				shortToast(R.string.timesheet_updated);
			}
			cancelProgress();
			finish();
		}

		@Override
		public <T> void onRequestUnAuthorized(DataResult<T> result) {

		}

		@Override
		public <T> void onRequestStart() {

			pd = ProgressDialog.show(TimeSheetsDetailsActivity.this, null,
					getString(R.string.loading));

		}

		@Override
		public <T> void onRequestFail(String error) {

			cancelProgress();
			shortToast(R.string.error_processing);
		}

		@Override
		public <T> void onRequestFail(DataResult<T> result) {

			cancelProgress();
			shortToast(R.string.error_processing);
		}
	};
	
	/**
	 * Same flow as submitListener, except that a failure carrying a result shows that result's
	 * string form as the toast.
	 */
	private OnRequestListener approveListener = new OnRequestListener() {

		@Override
		public <T> void onRequestResult(DataResult<T> result) {

			if (result != null) {
				shortToast(R.string.timesheet_updated);
			}
			cancelProgress();
			finish();
		}

		@Override
		public <T> void onRequestUnAuthorized(DataResult<T> result) {

		}

		@Override
		public <T> void onRequestStart() {

			pd = ProgressDialog.show(TimeSheetsDetailsActivity.this, null,
					getString(R.string.loading));

		}

		@Override
		public <T> void onRequestFail(String error) {

			cancelProgress();
			shortToast(R.string.error_processing);
		}

		@Override
		public <T> void onRequestFail(DataResult<T> result) {

			cancelProgress();
			shortToast(result.toString());
		}
	};

	/**
	 * Wraps only the changed entries in a new TimeSheetListData; when offline it only shows a
	 * toast, and the edits stay in memory.
	 */
	private void submitChanges() {

		TimeSheetListData data = new TimeSheetListData();
		data.employeeTimesheet = getChangedEntries();

		SubmitTimesheetsRequest request = new SubmitTimesheetsRequest();
		request.timeSheetResult = data;
		request.requestDelegate = new ProfileBuilder<BaseResult>(
				submitListener, BaseResult.class);
		request.requestType = ProfileBuilder.ProfileRequestType.SUBMIT_TIMESHEETS;
		request.context = TimeSheetsDetailsActivity.this;

		if (NetworkConnection.isConnectedToNetwork(this)) {
			new DataApiAsyncTask(false, this, null).execute(request);
		} else {

			shortToast(R.string.no_internet_connection);
		}

	}

	/**
	 * Gives the fragment this activity as its listener and whether every entry is accepted; the
	 * fragment's choice comes back through approveTimeSheet.
	 */
	private void showAgreeDialog() {

		ApproveTimeSheetFragment fragment = new ApproveTimeSheetFragment();
		fragment.setApproveEssentials(this, isTimeSheetAgreed());
		fragment.show(getFragmentManager(), "Approve Fragment");

	}

	/**
	 * Editable mode, reached by unchecking a toggle, cannot be cancelled and needs a non-empty
	 * comment. Read-only mode disables the box and hides the submit button.
	 */
	private void showCommentsForJob(String comments, View clockView,
			boolean isEditable) {

		final boolean isClockEditable = isEditable;
		final Dialog commentDialog = new Dialog(this);
		commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		commentDialog.setContentView(R.layout.timesheet_comment_dialog);

		if (isEditable) {
			// Without this, a back press could close the dialog without its submit or cancel
			// handler settling the entry's state.
			commentDialog.setCancelable(false);
			EditText commentBox = (EditText) commentDialog
					.findViewById(R.id.timesheet_comment_box);
			commentBox.requestFocus();
		} else {
			EditText commentBox = (EditText) commentDialog
					.findViewById(R.id.timesheet_comment_box);
			commentBox.setEnabled(false);
		}

		// Setting the text and showing the keyboard are wrapped, so any exception is printed and
		// the dialog is still shown.
		try {
			EditText commentBox = (EditText) commentDialog
					.findViewById(R.id.timesheet_comment_box);
			commentBox.setText(comments);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(commentBox, InputMethodManager.SHOW_IMPLICIT);
			}

			if (commentDialog.getWindow() != null) {
				commentDialog
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		commentDialog.show();
		if (isEditable) {
			((Button) commentDialog
					.findViewById(R.id.timesheet_comment_dialog_submit))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							TextView tv = (TextView) commentDialog
									.findViewById(R.id.timesheet_comment_box);
							CharSequence comment = tv.getText();
							// An empty comment shows an error and keeps the dialog open, and the
							// entry keeps its earlier isAccepted value.
							if (comment.length() != 0) {

								// A saved comment marks the entry as rejected, with the current
								// time as its changed date.
								selectedToComment.employeeNotes = comment
										.toString();
								selectedToComment.changedDate = Utils
										.getCurrentClockTime();
								selectedToComment.isAccepted = false;
								isTimeSheetUpdated = true;
								updateButtons();
							} else {
								tv.setError("Please enter your employeeNotes");
								return;
							}
							try {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.hideSoftInputFromWindow(
											tv.getWindowToken(), 0);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							commentDialog.dismiss();

						}
					});
		} else {
			commentDialog.findViewById(R.id.timesheet_comment_dialog_submit)
					.setVisibility(View.GONE);
		}

		((Button) commentDialog
				.findViewById(R.id.timesheet_comment_dialog_cancel))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Only the editable dialog needs a rollback, because the read-only one
						// never changed the entry.
						if (isClockEditable) {
							TextView tv = (TextView) commentDialog
									.findViewById(R.id.timesheet_comment_box);
							try {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.hideSoftInputFromWindow(
											tv.getWindowToken(), 0);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// Cancelling an edit restores the changed flag to its value before the
							// toggle and rebuilds the whole list after a delay, so the toggle again
							// shows the entry's stored isAccepted value.
							selectedToComment.isDataChanged = selectedWasChanged;
							// Rebuild the list so the toggle shows its previous state again
							setupAttributeUi(500);

							// The buttons are refreshed here only when no entry is flagged as
							// changed and nothing has been edited yet.
							if ((getChangedEntries().size() == 0)
									&& (!isTimeSheetUpdated)) {
								updateButtons();
							}
						}
						commentDialog.dismiss();
					}
				});

	}

	/**
	 * Walks every day and entry of the stored result and returns the same entry objects whose
	 * isDataChanged is set. With no result or no details, it returns an empty list.
	 */
	private ArrayList<TimeSheetData> getChangedEntries() {

		ArrayList<TimeSheetData> changedData = new ArrayList<TimeSheetData>();

		if ((timeSheetResult != null)
				&& (timeSheetResult.timesheetDetails != null)
				&& (timeSheetResult.timesheetDetails.size() > 0)) {

			for (TimeSheetListData listData : timeSheetResult.timesheetDetails) {

				for (TimeSheetData data : listData.employeeTimesheet) {

					if (data.isDataChanged) {
						changedData.add(data);
					}
				}
			}
		}
		return changedData;

	}

	/**
	 * True unless some entry is not accepted; entries with accepted values true and false give
	 * false. No result, no details or only holiday days give true.
	 */
	private boolean isTimeSheetAgreed() {

		boolean isAprroved = true;

		if ((timeSheetResult != null)
				&& (timeSheetResult.timesheetDetails != null)
				&& (timeSheetResult.timesheetDetails.size() > 0)) {

			for (TimeSheetListData listData : timeSheetResult.timesheetDetails) {

				for (TimeSheetData data : listData.employeeTimesheet) {

					if (!data.isAccepted) {
						isAprroved = false;
					}
				}
			}
		}
		return isAprroved;

	}

	/**
	 * Submit shows only when the approve button is hidden, something was edited and the timesheet
	 * is not agreed, and it hides when nothing was edited. In other cases its visibility is left
	 * as it was. The approve button follows isShowApprovedButton.
	 */
	private void updateButtons() {
		if ((!timeSheetResult.isShowApprovedButton) && (isTimeSheetUpdated)
				&& (!timeSheetResult.isAgree)) {
			findViewById(R.id.submit_changes).setVisibility(View.VISIBLE);
		} else if (!isTimeSheetUpdated) {
			findViewById(R.id.submit_changes).setVisibility(View.GONE);
		}

		if (timeSheetResult.isShowApprovedButton) {
			findViewById(R.id.approve_timesheet).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.approve_timesheet).setVisibility(View.GONE);
		}

	}

	/**
	 * Sends the decision, the comments and every changed entry in one request, so edits made
	 * before agreeing go with it; success closes the screen.
	 */
	@Override
	public void approveTimeSheet(boolean isApproved, String comments) {

		ApproveTimeSheet approveTimeSheet = new ApproveTimeSheet();
		approveTimeSheet.timeSheetEmployeeId = timeSheetResult.timeSheetEmployeeId;
		approveTimeSheet.isAgree = isApproved;
		approveTimeSheet.employeeNotes = comments;
		approveTimeSheet.timeSheetValues = getChangedEntries();
		
		ApproveTimeSheetRequest request = new ApproveTimeSheetRequest();
		request.approveTimeSheet = approveTimeSheet;
		request.requestDelegate = new ProfileBuilder<BaseResult>(
				approveListener, BaseResult.class);
		request.requestType = ProfileBuilder.ProfileRequestType.APPROVE_TIMESHEET;
		request.context = TimeSheetsDetailsActivity.this;

		if (NetworkConnection.isConnectedToNetwork(this)) {
			new DataApiAsyncTask(false, this, null).execute(request);
		} else {
			shortToast(R.string.no_internet_connection);
		}

	}

	/**
	 * The layout that BaseActivity uses for this screen, which holds the list, the buttons and the
	 * header labels.
	 */
	@Override
	protected int getLayoutResource() {

		return R.layout.employee_timesheet;
	}

	/**
	 * The toolbar view id given to BaseActivity, which getSupportActionBar in onCreate depends on.
	 */
	@Override
	protected int getToolbarResource() {

		return R.id.activity_main_toolbar;
	}
}
