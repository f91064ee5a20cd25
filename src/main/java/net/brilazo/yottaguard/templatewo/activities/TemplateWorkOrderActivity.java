/*
 * Shows one template work order and moves it through its workflow. It loads the order from the
 * app-level current order or the local database, builds the question layout, metadata, media
 * buttons and time-slot panel, and offers state actions through the options menu. Menu actions set
 * submissionSelection, which checkForSubmission and submitWorkOrder read after the video-size and
 * answer checks to pick submit, approve, reassign, close or in-progress submission. Confirmation
 * dialogs call public methods by reflection, and the notes and assignment dialogs call back here,
 * which hands templateWO to WoStateTransferController. The time clock service is started by
 * intent, stopped by a local broadcast, and reports back through an UPDATE_TIME broadcast received
 * while the screen is started.
 */
package net.brilazo.yottaguard.templatewo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.activities.SendEmailActivity;
import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.pwo.model.ProjectRights;
import net.brilazo.yottaguard.templatewo.adapters.WorkOrderTimeSlotsAdapter;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.controller.WoStateTransferController;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderAssignFragment;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderNotesFragment;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderSummaryFragment;
import net.brilazo.yottaguard.templatewo.model.Audio;
import net.brilazo.yottaguard.templatewo.model.Image;
import net.brilazo.yottaguard.templatewo.model.MultiTextBox;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.Technician;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestionCategory;
import net.brilazo.yottaguard.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaguard.templatewo.model.Video;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderAttachments;
import net.brilazo.yottaguard.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaguard.templatewo.services.CreateJobService;
import net.brilazo.yottaguard.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaguard.templatewo.services.WorkOrderTimeClockService;
import net.brilazo.yottaguard.templatewo.views.WorkOrderLayout;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.services.SubmitWorkOrderService;

/**
 * Implements the layout edit callback and the assign and notes dialog callbacks, so those
 * fragments deliver their results to onWorkOrderAssigned, onWorkOrderMultiAssigned and
 * onActivityChanged.
 */
public class TemplateWorkOrderActivity extends BaseActivity
        implements WorkOrderLayout.EditWorkOrderListener,
        WorkOrderAssignFragment.WOActivityAssignListener, WorkOrderNotesFragment.WOActivityChangeListener{

    private static final String TAG = TemplateWorkOrderActivity.class.getSimpleName();
    private WOController controller;
    private WoStateTransferController stateController;
    private WorkOrderLayout workOrderLayout;
    private WorkOrder templateWO;
    private ListView woTimeSlotList;
    /**
     * Pending action code set from the menu before checkForSubmission runs: 10001 submit new,
     * 10002 submit in-progress or admin complete, 10003 resubmit returned, 10004 approve, 10005
     * reassign, 10006 close, 10007 update in-progress. In checkForSubmission a value of zero means
     * nothing is submitted.
     */
    private int submissionSelection = 0;
    /**
     * Id from the WORK_ORDER_ID extra. When it is empty, initWorkOrder takes the app's current
     * order instead of looking one up in the database.
     */
    private String workOrderIdInProgress;
    private UserProfile profile;
    FloatingActionButton addPicture, addVideo, addVoice;
    /**
     * Read once in onCreate. The rights helpers and several messages branch on whether it equals
     * the template work order index or the projects index, and any other value grants no rights at
     * all.
     */
    private int serviceInUse;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        controller = new WOController(this);
        stateController = new WoStateTransferController(this);
        profile = getApp().getProfile();
        workOrderIdInProgress = getIntent().getStringExtra("WORK_ORDER_ID");
        CollapsingToolbarLayout appBarLayout = findViewById(R.id.toolbar_layout);
        AppBarLayout mAppBarLayout = findViewById(R.id.app_bar);
        // Pan mode shifts the window so a focused answer field stays visible above the soft
        // keyboard, without resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        serviceInUse = Utils.getServiceInUse(this);
        // Must run before the checks below because it sets templateWO; a null result closes the
        // screen in the else branch.
        initWorkOrder();

        if(templateWO != null) {
            // isWoInSubmission is set by proceedForWOSubmission. Reopening an order whose submit
            // is still pending therefore shows a toast and closes, and the return skips the action
            // bar setup on a finishing activity.
            if(templateWO.isWoInSubmission) {
                longToast(getString(R.string.wo_submission_inp));
                finish();
                return;
            }else{
                // Loaded question categories mean the full order is already stored, so the UI is
                // built now. Otherwise only a details request is made and no UI is built here;
                // updateTemplateWorkOrder is the method that builds it from a loaded order.
                if(templateWO.questionCategories != null){
                    updateAttachments();
                    initUI();
                }else{
                    getWorkOrderDetails();
                }
            }
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle(templateWO.workOrderSummary);
            }
            // Runs on both branches, so the app bar is colored even while details are still being
            // requested.
            setupStateColor(mAppBarLayout,appBarLayout);
        }else{
            finish();
        }
    }

    /**
     * Requests the details by templateWorkOrderId through the state controller; nothing is
     * returned to this method.
     */
    private void getWorkOrderDetails() {
        stateController.getWorkOrderDetails(templateWO.templateWorkOrderId);
    }
    /**
     * Takes a loaded WorkOrder, reconciles it with the local record and builds the whole screen
     * from it. Example: a server order with no local copy whose state is neither NEW, INPROGRESS
     * nor RETURNED becomes VIEW with empty media, so updateAttachments then fills the media from
     * its attachment list.
     */
    public void updateTemplateWorkOrder(WorkOrder workOrder){
        WorkOrder storedWO = checkAndSaveWorkOrder(workOrder);
        // Re-read after checkAndSaveWorkOrder so that a record it just stored, or one that already
        // existed, replaces the passed object.
        WorkOrder dbWO = controller.getWorkOrderForWorkOrderId(storedWO.templateWorkOrderId);
        if(dbWO != null){
            storedWO = dbWO;
        }
        // Only new, in-progress and returned orders keep their state. Anything else is shown
        // read-only, and its media is reset so that server attachments are mapped afresh instead
        // of merged into old entries.
        if(!(storedWO.state == WorkOrderState.NEW ||
                storedWO.state == WorkOrderState.INPROGRESS ||
                storedWO.state == WorkOrderState.RETURNED)){
            storedWO.state = WorkOrderState.VIEW;
            storedWO.media = new WorkOrderMedia();
        }
        templateWO = storedWO;
        // Published as the app's current order so any code reading it sees the same object this
        // screen edits.
        getApp().setCurrentWO(templateWO);
        updateAttachments();
        initUI();
        manageMediaActions();
        // The layout's onResume is forwarded here because this method can run after the activity's
        // own onResume, when the layout did not yet exist.
        if(workOrderLayout != null){
            workOrderLayout.onResume();
        }
    }

    /**
     * Returns the stored record unchanged when one exists. Otherwise it returns the passed order,
     * first saving it when its server status puts it in the current user's hands. Example:
     * statusId equal to the INPROGRESS index, assignedTo equal to the user's id, a local state not
     * yet INPROGRESS and technician rights give state INPROGRESS with isUpdatedToProgress set,
     * which showSubmitInprogressWoAlert later requires for a local order.
     */
    private WorkOrder checkAndSaveWorkOrder(WorkOrder workOrder) {
        WorkOrder workOrderRecord = controller.getWorkOrderForWorkOrderId(workOrder.templateWorkOrderId);
        if(workOrderRecord == null){
            if(workOrder.statusId == WorkOrderState.APPROVED.getIndex() &&
                    (workOrder.assignedTo == profile.userId) &&
                    (workOrder.state != WorkOrderState.APPROVED ) && isUserTechnician()){
                workOrder.state = WorkOrderState.APPROVED;
                controller.saveWorkOrder(workOrder);
            }else if(workOrder.statusId == WorkOrderState.INPROGRESS.getIndex() &&
                    (workOrder.assignedTo == profile.userId) &&
                    (workOrder.state != WorkOrderState.INPROGRESS ) && isUserTechnician()){
                workOrder.state = WorkOrderState.INPROGRESS;
                workOrder.isUpdatedToProgress = true;
                controller.saveWorkOrder(workOrder);
            }else if(workOrder.statusId == WorkOrderState.RETURNED.getIndex() &&
                    (workOrder.submittedBy == profile.userId) &&
                    (workOrder.state != WorkOrderState.RETURNED ) && isUserSubmitter()){
                workOrder.state = WorkOrderState.RETURNED;
                workOrder.isLocal = true;
                controller.saveWorkOrder(workOrder);
            }
            // An order that matches no branch is still returned, but is not saved.
            workOrderRecord = workOrder;
        }
        return workOrderRecord;
    }

    /**
     * Derives isAnswered from the stored answers so that validation counts questions answered in
     * earlier sessions. It only ever sets the flag to true and never clears it. Text answers must
     * be non-null because length() is called directly, and choice questions count as answered when
     * any possible answer has value true.
     */
    private void fillAnswerEssentials(WorkOrder workOrder) {
        boolean isTextNotEmpty = false, isIntNotEmpty = false,isBoxChecked = false;
        for(TemplateQuestionCategory category:workOrder.questionCategories){
            for(TemplateQuestion question:category.questions){
                if(question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()){
                    isTextNotEmpty = false;
                    if(question.answer.length() > 0){
                        isTextNotEmpty = true;
                    }
                    if(isTextNotEmpty){
                        question.isAnswered = true;
                    }
                }else if(question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()){
                    isBoxChecked = false;
                    if(question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
                        // The loop ends at the first checked answer, because isBoxChecked is part
                        // of its condition.
                        for (int i = 0; i < question.possibleAnswers.size() && !isBoxChecked; i++) {
                            PossibleAnswer possibleAnswer = question.possibleAnswers.get(i);
                            if (possibleAnswer.value) {
                                isBoxChecked = true;
                                question.isAnswered = true;
                            }
                        }
                    }
                }else if(question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()){
                    // Scale, date, time, location and temperature grid questions count as answered
                    // as soon as possibleAnswers is non-empty, whatever the entries hold.
                    isIntNotEmpty = false;
                    if(question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
                        isIntNotEmpty = true;
                    }
                    if(isIntNotEmpty){
                        question.isAnswered = true;
                    }
                }else if(question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId() ){
                    boolean isNULL = false;
                    for(MultiTextBox textBox:question.multiTextBoxes) {
                        if(textBox.value == null || textBox.value.length() <= 0){
                            isNULL = true;
                            break;
                        }else{
                            isNULL = false;
                        }
                    }
                    if(!isNULL){
                        question.isAnswered = true;
                    }
                }else if(question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()){
                    if(question.tableViewRows != null && question.tableViewRows.size() > 0) {
                        question.isAnswered = true;
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        clearFocusInDetails();
        controller.saveWorkOrder(getApp().getCurrentWO());
        startNewIntent(intent);
    }

    /**
     * Copies only WORK_ORDER_ID and STOP_TIMER. Finishing before starting gives a fresh instance
     * whose onCreate runs with the new id; STOP_TIMER true there opens the stop-comment dialog.
     */
    private void startNewIntent(Intent intent) {
        Intent newIntent = new Intent(TemplateWorkOrderActivity.this,TemplateWorkOrderActivity.class);
        newIntent.putExtra("WORK_ORDER_ID",intent.getStringExtra("WORK_ORDER_ID"));
        newIntent.putExtra("STOP_TIMER",intent.getBooleanExtra("STOP_TIMER",false));
        finish();
        startActivity(newIntent);
    }

    /**
     * Maps statusId to a color resource. DELETED shares the completed color and unknown values
     * fall back to the open color. The same color goes to the app bar and to both scrims, so the
     * expanded and collapsed toolbar match.
     */
    private void setupStateColor(AppBarLayout mAppBarLayout, CollapsingToolbarLayout collapsingToolbar) {
        int color;
        if(templateWO.statusId == WorkOrderState.OPEN.getIndex()) {
            color = ContextCompat.getColor(this, R.color.open);
        } else if (templateWO.statusId == WorkOrderState.PENDING.getIndex()) {
            color = ContextCompat.getColor(this, R.color.pending);
        } else if (templateWO.statusId == WorkOrderState.REJECTED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.rejected);
        } else if (templateWO.statusId == WorkOrderState.CANCELLED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.cancelled);
        } else if (templateWO.statusId == WorkOrderState.CLOSED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.closed);
        } else if (templateWO.statusId == WorkOrderState.INPROGRESS.getIndex()) {
            color = ContextCompat.getColor(this, R.color.inprogress);
        } else if (templateWO.statusId == WorkOrderState.APPROVED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.approved);
        } else if (templateWO.statusId == WorkOrderState.COMPLETED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.completed);
        } else if (templateWO.statusId == WorkOrderState.DELETED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.completed);
        } else if (templateWO.statusId == WorkOrderState.RETURNED.getIndex()) {
            color = ContextCompat.getColor(this, R.color.returned);
        } else if (templateWO.statusId == WorkOrderState.REVIEWAL.getIndex()) {
            color = ContextCompat.getColor(this, R.color.reviewal);
        } else if (templateWO.statusId == WorkOrderState.DRAFTS.getIndex()) {
            color = ContextCompat.getColor(this, R.color.local);
        } else {
            color = ContextCompat.getColor(this, R.color.open);
        }
        mAppBarLayout.setBackgroundColor(color);
        collapsingToolbar.setContentScrimColor(color);
        collapsingToolbar.setStatusBarScrimColor(color);
    }

    /**
     * Drafts show the draft label, a colon and the summary; all other orders show workOrderNumber
     * alone. Without an order the activity title is used.
     */
    private String getWoDisplayTitle(){
        if(templateWO == null){
            return getTitle().toString();
        }
        return templateWO.statusId == WorkOrderState.DRAFTS.getIndex() ? String.format("%s: %s",getString(R.string.draft_workorders),templateWO.workOrderSummary) : String.format("%s",templateWO.workOrderNumber);
    }

    /**
     * STOP_TIMER is read only when an explicit id was passed. The comment dialog then opens before
     * the UI is built, and its OK sends a stop broadcast that names no order.
     */
    private void initWorkOrder() {
        if(TextUtils.isEmpty(workOrderIdInProgress)){
            templateWO = getApp().getCurrentWO();
        }else{
            templateWO = controller.getWorkOrderForWorkOrderId(workOrderIdInProgress);
            boolean stopTimer = getIntent().getBooleanExtra("STOP_TIMER",false);
            if(stopTimer){
                showTimeSlotCommentsAlert();
            }
        }
    }

    /**
     * Order matters. Answered flags are filled before the layout receives the order, and
     * initTimeSlotControlUi assigns woTimeSlotList before updateData uses it in setTimeSlotData.
     * Requires non-null questionCategories.
     */
    private void initUI() {
        fillAnswerEssentials(templateWO);
        initMediaActions();
        initTimeSlotControlUi();
        updateData();
        workOrderLayout = findViewById(R.id.work_order);
        workOrderLayout.setOnEditListener(this);
        workOrderLayout.setWorkOrder(templateWO);
    }

    private void updateData() {
        setMetaData();
        setTimeSlotData();
    }

    private void setTimeSlotData(){
        // timeSlots must be non-null here. An empty list leaves the list view's visibility as the
        // layout resource set it.
        if(templateWO != null && templateWO.timeSlots.size() > 0) {
            woTimeSlotList.setVisibility(View.VISIBLE);
            woTimeSlotList.setAdapter(new WorkOrderTimeSlotsAdapter(this, templateWO.timeSlots));
        }
        setupScrollAction();
    }

    /**
     * Installed only when there are slots to show.
     */
    private void setupScrollAction() {
        if(templateWO.timeSlots.size() > 0) {
            woTimeSlotList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the scrolling parent from taking the touch so the nested time-slot
                    // list can scroll itself; returning false lets the list still handle the
                    // event.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }

    /**
     * Start is enabled when no timer runs anywhere. The start/stop panel appears only for an
     * in-progress local order assigned to the current technician. Completed or closed orders with
     * slots show the panel as a history with both buttons hidden, and every other case hides the
     * panel.
     */
    private void initTimeSlotControlUi() {
        YLog.d(TAG," WorkOrderTimeClockService running "+ WorkOrderTimeClockService.isServiceRunning(this));
        manageTimerControls(!WorkOrderTimeClockService.isServiceRunning(this));
        woTimeSlotList = findViewById(R.id.work_order_timeslot_list);
        findViewById(R.id.work_order_start_timer).setOnClickListener(timeSlotClickListeners);
        findViewById(R.id.work_order_stop_timer).setOnClickListener(timeSlotClickListeners);
        if(templateWO.statusId == WorkOrderState.INPROGRESS.getIndex() && isUserTechnician() && templateWO.assignedTo == profile.userId && templateWO.isLocal) {
            findViewById(R.id.wo_template_start_stop_content).setVisibility(View.VISIBLE);
            if (WorkOrderTimeClockService.isServiceRunning(this)) {
                WorkOrder workOrder = WorkOrderTimeClockService.getWorkOrder();
                if (workOrder != null) {
                    // Matched by templateWorkOrderId, ignoring case. A timer running for another
                    // order leaves start enabled, but startWorkOrderTimerService still refuses to
                    // start while any timer runs.
                    manageTimerControls(!workOrder.templateWorkOrderId.equalsIgnoreCase(templateWO.templateWorkOrderId));
                }
            }
        }else if(templateWO.statusId == WorkOrderState.COMPLETED.getIndex() && templateWO.timeSlots != null && templateWO.timeSlots.size() > 0){
            findViewById(R.id.wo_template_start_stop_content).setVisibility(View.VISIBLE);
            findViewById(R.id.work_order_start_timer).setVisibility(View.GONE);
            findViewById(R.id.work_order_stop_timer).setVisibility(View.GONE);
        }else if(templateWO.statusId == WorkOrderState.CLOSED.getIndex() && templateWO.timeSlots != null && templateWO.timeSlots.size() > 0){
            findViewById(R.id.wo_template_start_stop_content).setVisibility(View.VISIBLE);
            findViewById(R.id.work_order_start_timer).setVisibility(View.GONE);
            findViewById(R.id.work_order_stop_timer).setVisibility(View.GONE);
        }else {
            findViewById(R.id.wo_template_start_stop_content).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps exactly one of the two buttons enabled: true enables start and disables stop, false
     * does the reverse.
     */
    private void manageTimerControls(boolean enableStartFlag) {
        findViewById(R.id.work_order_start_timer).setEnabled(enableStartFlag);
        findViewById(R.id.work_order_stop_timer).setEnabled(!enableStartFlag);
    }

    private View.OnClickListener timeSlotClickListeners = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Start goes straight to the service; stop first asks for a comment, which travels
            // with the stop broadcast.
            switch (v.getId()){
                case R.id.work_order_start_timer:
                    startWorkOrderTimerService();
                    break;
                case R.id.work_order_stop_timer:
                    showTimeSlotCommentsAlert();
                    break;
            }
        }
    };

    /**
     * Comment prompt that cannot be dismissed by tapping outside. OK stops the timer with the
     * typed text, which is an empty string when nothing was typed; Cancel leaves the timer
     * running.
     */
    private void showTimeSlotCommentsAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater =
                (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.question_comment_view, null);

        final EditText comment = dialogView.findViewById(R.id.question_comment_content);

        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setTitle(R.string.add_comment);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Concatenating with an empty string turns the Editable into a
                                // String.
                                stopWorkOrderTimerService("" + comment.getText(),false);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shown when submitting or completing while this order's timer runs. Yes force-stops the timer
     * with an empty comment, and the UPDATE_TIME receiver then opens the in-progress submit flow
     * when the reply carries WORK_ORDER_FORCE_STOPPED.
     */
    private void showForceTimerSubmissionAlert(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.timer_active_submission));

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                stopWorkOrderTimerService("", true);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only one timer may run at a time across all orders. The order is marked INPROGRESS and saved
     * before the service starts, because the intent carries only the order's id.
     */
    protected void startWorkOrderTimerService() {
        if (WorkOrderTimeClockService.isServiceRunning(this)) {
            longToast(R.string.error_multiple_work_order_start);
        } else {
            templateWO.state = WorkOrderState.INPROGRESS;
            controller.saveWorkOrder(templateWO);
            Intent startIntent = new Intent(this,
                    WorkOrderTimeClockService.class);
            startIntent.putExtra("WORK_ORDER_ID", templateWO.templateWorkOrderId);
            startService(startIntent);
            manageTimerControls(false);
        }
    }

    /**
     * The stop goes out as a local STOP_TIMER broadcast rather than a service call. The force flag
     * is added only when true, so a receiver that reads it with a false default sees the same
     * result either way. The buttons are reset at once, without waiting for the service to answer.
     */
    protected void stopWorkOrderTimerService(String comment, boolean forceStop) {
        Intent intent = new Intent("STOP_TIMER");
        intent.putExtra("WORK_ORDER_COMMENTS", comment);
        if(forceStop){
            intent.putExtra("WORK_ORDER_FORCE_STOPPED", forceStop);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        manageTimerControls(true);
    }

    /**
     * Maps server attachments into media only for viewed, in-progress or returned orders, and only
     * while all six media lists are empty, so a second call adds no duplicates. Example: an order
     * with two image attachments and empty media gets two Images; the next call finds a non-empty
     * list and does nothing.
     */
    private void updateAttachments() {
        if((templateWO.state == WorkOrderState.VIEW || templateWO.state == WorkOrderState.INPROGRESS || templateWO.state == WorkOrderState.RETURNED)
                && templateWO.attachments != null && templateWO.attachments.size() > 0 && checkMediaNotMapped(templateWO)) {
            mapAttachmentsToMedia(templateWO.attachments);
        }
    }

    /**
     * Fills the metadata rows with a leading colon before each value.
     */
    private void setMetaData() {
        ((TextView) findViewById(R.id.wo_department)).setText(String.format(": %s", templateWO.department));
        ((TextView) findViewById(R.id.wo_site)).setText(String.format(": %s", templateWO.site));
        ((TextView) findViewById(R.id.wo_zone)).setText(String.format(": %s", templateWO.zone));
        // The submitter row is hidden when the name is empty or only whitespace.
        if(!TextUtils.isEmpty(templateWO.submittedByName) && !TextUtils.isEmpty(templateWO.submittedByName.trim())) {
            ((TextView) findViewById(R.id.wo_submitter)).setText(String.format(": %s", templateWO.submittedByName));
        }else{
            findViewById(R.id.wo_submitter).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.wo_template)).setText(String.format(": %s", templateWO.accountTemplate));
        // The technician row needs both a positive assignedTo and a non-empty name.
        if((templateWO.assignedTo > 0 && !TextUtils.isEmpty(templateWO.assignedToName))){
            findViewById(R.id.wo_technician).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.wo_technician)).setText(String.format(": %s", templateWO.assignedToName));
        }else{
            findViewById(R.id.wo_technician).setVisibility(View.GONE);
        }
    }

    /**
     * Must run before manageMediaActions, which dereferences the three buttons; onResume guards
     * its own call by checking questionCategories first.
     */
    private void initMediaActions(){
        addPicture = findViewById(R.id.work_order_add_picture);
        addVideo = findViewById(R.id.work_order_add_video);
        addVoice = findViewById(R.id.work_order_add_voice);
        addPicture.setOnClickListener(fabMediaOnClickListener);
        addVideo.setOnClickListener(fabMediaOnClickListener);
        addVoice.setOnClickListener(fabMediaOnClickListener);
        manageMediaActions();
    }

    /**
     * The icons only show whether any before or after item exists for each kind of media; the
     * buttons stay clickable either way.
     */
    private void manageMediaActions(){
        if(getWorkOrderImageCount() > 0){
            addPicture.setImageResource(R.drawable.ic_fab_camera_enabled);
        }else{
            addPicture.setImageResource(R.drawable.ic_fab_camera_disabled);
        }

        if(getWorkOrderAudioCount() > 0){
            addVoice.setImageResource(R.drawable.ic_fab_mic_enabled);
        }else{
            addVoice.setImageResource(R.drawable.ic_fab_mic_disabled);
        }

        if(getWorkOrderVideoCount() > 0){
            addVideo.setImageResource(R.drawable.ic_fab_video_enabled);
        }else{
            addVideo.setImageResource(R.drawable.ic_fab_video_disabled);
        }


    }

    /**
     * The three counters sum the before and after lists, so media and all six of its lists must be
     * non-null.
     */
    private int getWorkOrderImageCount(){
        return templateWO.media.images.before.size() + templateWO.media.images.after.size();
    }

    private int getWorkOrderAudioCount(){
        return templateWO.media.audios.before.size() + templateWO.media.audios.after.size();
    }

    private int getWorkOrderVideoCount(){
        return templateWO.media.videos.before.size() + templateWO.media.videos.after.size();
    }

    /**
     * One listener serves all three buttons. The media mode is 0 for pictures, 1 for video and 2
     * for voice, and INSPECTION_MEDIA_FLOW is added to every intent; no order id is passed.
     */
    private View.OnClickListener fabMediaOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TemplateWorkOrderActivity.this, WoMediaActivity.class);
            switch (v.getId()){
                case R.id.work_order_add_picture:
                    intent.putExtra("WORK_ORDER_MEDIA_MODE",YottaConstants.WORK_ORDER_MEDIA_MODE_PICTURE);
                    break;
                case R.id.work_order_add_video:
                    intent.putExtra("WORK_ORDER_MEDIA_MODE",YottaConstants.WORK_ORDER_MEDIA_MODE_VIDEO);
                    break;
                case R.id.work_order_add_voice:
                    intent.putExtra("WORK_ORDER_MEDIA_MODE",YottaConstants.WORK_ORDER_MEDIA_MODE_VOICE);
                    break;
            }
            intent.putExtra("INSPECTION_MEDIA_FLOW",WoMediaActivity.MEDIA_MODE_WORKORDER);
            startActivity(intent);
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.templatewo_options, menu);
        if(templateWO != null)
            updateMenu(menu);
        else
            finish();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only turns items on, so any item not turned on keeps the visibility given in the menu
     * resource. Orders in state NEW get submit, metadata edit and delete; other orders get
     * workflow actions by status and rights, and every non-editable order also gets details and,
     * with email rights, email.
     */
    private void updateMenu(Menu menu) {
        if(isWorkOrderEditable()){
            menu.findItem(R.id.action_submit_wo).setVisible(true);
            menu.findItem(R.id.edit_wo_metadata).setVisible(true);
            menu.findItem(R.id.delete_workorder).setVisible(true);
        }else if(templateWO.statusId == WorkOrderState.OPEN.getIndex() || templateWO.statusId == WorkOrderState.PENDING.getIndex()){
            if(isUserApprover() || isUserAdmin()){
                menu.findItem(R.id.action_approve_workorder).setVisible(true);
                menu.findItem(R.id.action_return_workorder).setVisible(true);
                menu.findItem(R.id.action_reject_workorder).setVisible(true);
                if(templateWO.statusId == WorkOrderState.PENDING.getIndex()){
                    menu.findItem(R.id.action_sendback_workorder).setVisible(true);
                }
            }
            if(templateWO.statusId == WorkOrderState.OPEN.getIndex() && templateWO.submittedBy == profile.userId){
                menu.findItem(R.id.action_cancel_workorder).setVisible(true);
            }
        }else if(templateWO.statusId == WorkOrderState.APPROVED.getIndex()){
            // Start is offered when the user appears in the technicians list;
            // templateWO.assignedTo is not consulted here.
            if(isUserTechnician() && isWorkOrderAssignedToUser(profile.userId)) {
                menu.findItem(R.id.start_work_order).setVisible(true);
            }
            if(isUserAdmin()) {
                menu.findItem(R.id.action_admin_reassign_workorder).setVisible(true);
                menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
            }
        }else if(templateWO.statusId == WorkOrderState.INPROGRESS.getIndex()){
            // The assigned technician works on the local copy and gets submit, delete and update.
            // Admins without that role get complete, reassign and reject instead.
            if(isUserTechnician() && isWorkOrderAssignedToUser(profile.userId) && templateWO.isLocal) {
                menu.findItem(R.id.action_submit_inprogress_workorder).setVisible(true);
                menu.findItem(R.id.delete_inprogress_workorder).setVisible(true);
                menu.findItem(R.id.update_inprogress_workorder).setVisible(true);
                if(isUserAdmin()) {
                    menu.findItem(R.id.action_admin_reassign_workorder).setVisible(true);
                    menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
                }
            }else if(isUserAdmin()){
                menu.findItem(R.id.action_admin_complete_workorder).setVisible(true);
                menu.findItem(R.id.action_admin_reassign_workorder).setVisible(true);
                menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
            }
        }else if(templateWO.statusId == WorkOrderState.COMPLETED.getIndex()  || templateWO.statusId == WorkOrderState.REVIEWAL.getIndex()){
            // Reviewers also need a positive nextStepId before close and reassign appear; admins
            // get close regardless.
            if(isUserReviewer() && templateWO.nextStepId > 0) {
                menu.findItem(R.id.action_close_workorder).setVisible(true);
                menu.findItem(R.id.action_reassign_workorder).setVisible(true);
            }if(isUserAdmin()) {
                menu.findItem(R.id.action_admin_close_workorder).setVisible(true);
                menu.findItem(R.id.action_reassign_workorder).setVisible(true);
                menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
            }
        }else if(templateWO.statusId == WorkOrderState.RETURNED.getIndex()){
            // Resubmit and delete need the local copy that checkAndSaveWorkOrder creates when a
            // returned order is first saved.
            if(isUserSubmitter() && templateWO.isLocal){
                menu.findItem(R.id.action_re_submit_wo).setVisible(true);
                menu.findItem(R.id.delete_workorder).setVisible(true);
            }
            if(isUserAdmin()) {
                menu.findItem(R.id.action_admin_reject_workorder).setVisible(true);
            }
        }

        if(!isWorkOrderEditable()){
            if(canUserSendEmails()) {
                menu.findItem(R.id.action_work_order_email).setVisible(true);
            }
            menu.findItem(R.id.action_work_order_details).setVisible(true);
        }
    }

    /**
     * Scans technicians for a matching assignedTo. A null or empty list gives false even when
     * templateWO.assignedTo equals the id.
     */
    private boolean isWorkOrderAssignedToUser(int userId){
        if(templateWO.technicians != null && templateWO.technicians.size() > 0){
            for(Technician technician : templateWO.technicians){
                if(technician.assignedTo == userId){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                clearFocusInDetails();
                finish();
                return true;
            case R.id.edit_wo_metadata:
                editMetaData();
                break;
            case R.id.action_submit_inprogress_workorder:
            case R.id.action_admin_complete_workorder:
                // While this order's timer runs, submission first offers to force-stop it.
                // Otherwise code 10002 is validated and routed to the in-progress summary.
                if(isCurrentWorkOrderInProgress()){
                    showForceTimerSubmissionAlert();
                }else {
                    submissionSelection = YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT;
                    checkForSubmission();
                }
                break;
            case R.id.update_inprogress_workorder:
                // Updating is refused while the timer runs for this order.
                if(isCurrentWorkOrderInProgress()){
                    showMessageSnackBar(getString(R.string.error_workOrder_update),Snackbar.LENGTH_SHORT);
                }else {
                    submissionSelection = YottaConstants.WORK_ORDER_UPDATE_IN_PROGRESS;
                    checkForSubmission();
                }
                break;
            // Resubmit and submit ask for confirmation first; the confirmation calls
            // proceedForSubmission by reflection.
            case R.id.action_re_submit_wo:
                submissionSelection = YottaConstants.WORK_ORDER_RE_SUBMIT;
                showSubmitAlert();
                break;
            case R.id.action_submit_wo:
                submissionSelection = YottaConstants.WORK_ORDER_NEW_SUBMIT;
                showSubmitAlert();
                break;
            case R.id.action_cancel_workorder: cancelSubmittedWorkOrder(); break;
            // Closing skips the confirmation dialog; code 10006 ends in the review notes dialog
            // after validation.
            case R.id.action_close_workorder:
            case R.id.action_admin_close_workorder:
                clearFocusInDetails();
                submissionSelection = YottaConstants.WORK_ORDER_REVIEWER_SUBMIT;
                proceedForSubmission();
                break;
            case R.id.action_approve_workorder:
            case R.id.action_admin_approve_workorder:
                submissionSelection = YottaConstants.WORK_ORDER_APPROVAL_SUBMIT;
                proceedForSubmission();
                break;
            case R.id.action_reassign_workorder:
            case R.id.action_admin_reassign_workorder:
                if(isCurrentWorkOrderInProgress()){
                    showMessageSnackBar(getString(R.string.error_workOrder_submission),Snackbar.LENGTH_LONG);
                }else {
                    submissionSelection = YottaConstants.WORK_ORDER_REASSIGNED_SUBMIT;
                    proceedForSubmission();
                }
                break;
            case R.id.action_reject_workorder:
            case R.id.action_admin_reject_workorder:
                rejectSubmittedWorkOrder();
                break;
            case R.id.action_return_workorder:
            case R.id.action_admin_return_workorder:
                returnSubmittedWorkOrder();
                break;
            case R.id.action_sendback_workorder: sendBackApprovedWorkOrder();break;
            case R.id.delete_workorder: showDeleteWorkOrderAlert(); break;
            case R.id.delete_inprogress_workorder: showDeleteInProgressWorkOrderAlert(); break;
            case R.id.start_work_order: showStartWoAlert(); break;
            case R.id.action_work_order_email: startSendEmailFlow();break;
            case R.id.action_work_order_details: showWorkOrderDetails();break;
            default: break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs a network connection; the email screen is started without extras.
     */
    private void startSendEmailFlow() {
        if(NetworkConnection.isConnectedToNetwork(this)) {
            Intent startIntent = new Intent(this, SendEmailActivity.class);
            startActivity(startIntent);
        }else{
            shortToast(R.string.no_connection);
        }
    }

    /**
     * showCommonAlert is given the Method to invoke on confirmation. Class.getMethod finds only
     * public methods, so proceedForSubmission must stay public and keep its name; otherwise the
     * exception is only logged and no dialog appears.
     */
    private void showSubmitAlert(){
        try {
            Method methodToCall = TemplateWorkOrderActivity.class.getMethod("proceedForSubmission");
            showCommonAlert(getString(R.string.proceed_submission),TemplateWorkOrderActivity.this,methodToCall,null);
        } catch (NoSuchMethodException e) {
            YLog.e(TAG,e);
        }
    }

    @SuppressWarnings("unused")
    public void proceedForSubmission(){
        checkForSubmission();
    }

    /**
     * Same reflection rule as showSubmitAlert: deleteInprogressWorkOrder must stay public and keep
     * its name.
     */
    private void showDeleteInProgressWorkOrderAlert(){
        try {
            Method methodToCall = TemplateWorkOrderActivity.class.getMethod("deleteInprogressWorkOrder");
            showCommonAlert(getString(R.string.delete_local_data), TemplateWorkOrderActivity.this, methodToCall, null);
        } catch (NoSuchMethodException e) {
            YLog.e(TAG,e);
        }
    }

    /**
     * True only while the timer service runs for this very order. The running check comes first,
     * so getWorkOrder is read only when the service runs.
     */
    private boolean isCurrentWorkOrderInProgress(){
        return WorkOrderTimeClockService.isServiceRunning(this) && templateWO.templateWorkOrderId.equalsIgnoreCase(WorkOrderTimeClockService.getWorkOrder().templateWorkOrderId);
    }

    @SuppressWarnings("unused")
    public void deleteInprogressWorkOrder(){
        if(isCurrentWorkOrderInProgress()){
            longToast(getString(R.string.error_workOrder_deletion));
        }else {
            WorkOrder dbWorkOrder = controller.getWorkOrder(templateWO.id);
            if (dbWorkOrder != null) {
                deleteContentFiles(templateWO);
                controller.deleteWorkOrder(templateWO);
                notifyWoChange();
                finish();
            } else {
                showMessageSnackBar(getString(R.string.work_order_delete_error), Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * The details screen gets no extras.
     */
    private void showWorkOrderDetails() {
        Intent intent = new Intent(this,WorkOrderDetailsActivity.class);
        startActivity(intent);
    }

    /**
     * Only drafts can be edited. The intent carries only the edit flag, so the order travels as
     * the app's current order, and this screen closes. Other states only show a message naming a
     * work order or a task, depending on serviceInUse.
     */
    private void editMetaData(){
        if(templateWO.statusId == WorkOrderState.DRAFTS.getIndex()){
            clearFocusInDetails();
            getApp().setCurrentWO(templateWO);
            Intent intent = new Intent(this,CreateTemplateWoActivity.class);
            intent.putExtra("IS_EDIT_MODE",true);
            startActivity(intent);
            finish();
        }else{
            if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                showMessageSnackBar(getString(R.string.edit_metadata_wo), Snackbar.LENGTH_LONG);
            }else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                showMessageSnackBar(getString(R.string.edit_metadata_task), Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Anchored to workOrderLayout, so it needs initUI to have run first.
     */
    protected void showMessageSnackBar(String msg, int duration) {
        Snackbar.make(workOrderLayout, msg,duration)
                .show();
    }

    /**
     * Needs a network connection. A local order that was moved to in-progress opens the summary in
     * mode 2 for an update (10007) and mode 1 otherwise; an order that is not local always gets
     * mode 1. A local order without isUpdatedToProgress gets an indefinite sync error instead.
     */
    protected void showSubmitInprogressWoAlert() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            if(templateWO.isLocal && templateWO.isUpdatedToProgress){
                if(submissionSelection == YottaConstants.WORK_ORDER_UPDATE_IN_PROGRESS) {
                    showInProgressSummary(2);
                }else{
                    showInProgressSummary(1);
                }
            }else if(!templateWO.isLocal) {
                showInProgressSummary(1);
            }else {
                if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                    showMessageSnackBar(getString(R.string.workorder_sync_error), Snackbar.LENGTH_INDEFINITE);
                }else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                    showMessageSnackBar(getString(R.string.task_sync_error), Snackbar.LENGTH_INDEFINITE);
                }
            }
        }else{
            showMessageSnackBar(getString(R.string.no_connection),Snackbar.LENGTH_INDEFINITE);
        }
    }


    /**
     * Notes action 4 comes back through onActivityChanged to reviewCompletedWO.
     */
    private void reviewCompletedWorkOrder(){
        WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(4);
        notesFragment.setWOChangeListener(this);
        notesFragment.show(getFragmentManager(), "ReviewDialogFragment");
    }

    /**
     * Notes action 3 comes back through onActivityChanged to returnWO.
     */
    private void returnSubmittedWorkOrder() {
        WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(3);
        notesFragment.setWOChangeListener(this);
        notesFragment.show(getFragmentManager(), "ReturnDialogFragment");
    }

    /**
     * The summary dialog receives the order id and the mode chosen in showSubmitInprogressWoAlert.
     */
    private void showInProgressSummary(int status){
        WorkOrderSummaryFragment summaryFragment = WorkOrderSummaryFragment.getInstance(templateWO.templateWorkOrderId,status);
        summaryFragment.show(getFragmentManager(), WorkOrderSummaryFragment.class.getSimpleName());
    }

    /**
     * Required multi-text questions need every box answered. Other questions are checked only when
     * isQuestionMandatory says the current user must fill them at this stage. A null category list
     * passes.
     */
    private boolean checkIfAllRequiredQuestionsAnswered(List<TemplateQuestionCategory> qCategories) {
        boolean isValid = true;
        if (qCategories != null) {
            for (TemplateQuestionCategory category : qCategories) {
                for (TemplateQuestion question : category.questions) {
                        if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId() && question.isRequired) {
                            isValid &= checkAllEntriesAnswered(question);
                        } else if(isQuestionMandatory(question)){
                            if(!question.isAnswered){
                                isValid = false;
                            }
                        }
                    }
            }
        }

        return isValid;
    }

    /**
     * Only boxes that have a validation rule and a non-empty value are checked; empty boxes pass
     * here, leaving emptiness to the required check.
     */
    private boolean checkAllEntriesRight(TemplateQuestion question) {
        boolean isValid = true;
        for (MultiTextBox textBox : question.multiTextBoxes) {
            if(textBox.dataValidationId>0 && !TextUtils.isEmpty(textBox.value)) {
                if (!textBox.isAnswerValid) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    private boolean checkAllEntriesAnswered(TemplateQuestion question) {
        boolean isValid = true;
        for(MultiTextBox textBox:question.multiTextBoxes){
            if(!textBox.isAnswered){
                isValid = false;
                break;
            }
        }
        return isValid;
    }

    /**
     * A required question binds the user only at the stage whose edit permission it grants: submit
     * for new orders, approve for open orders with approve rights, my-work-orders for in-progress
     * orders with assigned rights, closing for completed orders with approve rights. Example: a
     * required question with only closingEdit is not mandatory while the order is in progress.
     */
    private boolean isQuestionMandatory(TemplateQuestion question) {
        if(question.isRequired){
            if(templateWO.state == WorkOrderState.NEW && question.questionPermissions.submitEdit){
                return true;
            }
            if(templateWO.statusId == WorkOrderState.OPEN.getIndex() && question.questionPermissions.approveEdit &&
                    profile.templateWORights.approve == 1){
                return true;
            }
            if(templateWO.statusId == WorkOrderState.INPROGRESS.getIndex() && question.questionPermissions.myWorkOrdersEdit &&
                    profile.templateWORights.assigned == 1){
                return true;
            }
            if(templateWO.statusId == WorkOrderState.COMPLETED.getIndex() && question.questionPermissions.closingEdit &&
                    profile.templateWORights.approve == 1){
                return true;
            }
        }
        return false;
    }

    /**
     * Once an invalid answer is found, every remaining question loop ends at once, because isValid
     * is part of the loop condition; multi-text questions are judged box by box.
     */
    private boolean checkIfAllAnsweresAreValid(List<TemplateQuestionCategory> qCategories) {
        boolean isValid = true;
        if (qCategories != null) {
            for (TemplateQuestionCategory category : qCategories) {
                List<TemplateQuestion> questions = category.questions;
                for(int i=0;i<questions.size() && isValid;i++){
                    TemplateQuestion question = questions.get(i);
                    if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
                        isValid = checkAllEntriesRight(question);
                    } else {
                        if (!question.isAnswerValid) {
                            isValid = false;
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Blocked while the work order submit service runs. A local video total above zero megabytes
     * first asks the user; otherwise a positive submissionSelection goes straight to validation.
     */
    private void checkForSubmission() {
        if(!SubmitWorkOrderService.isServiceRunning(this)) {
            double videoFilesSize = getVideoFilesSize(templateWO);
            if (videoFilesSize > 0) {
                showVideoFilesAlert(videoFilesSize);
            }else {
                if (submissionSelection > 0)
                    submitWorkOrder(submissionSelection);
            }
        }else{
            showMessageSnackBar(getString(R.string.submission_inprogress), Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Validates the answers and checks the template submit service, then routes by code: 10001 and
     * 10003 submit or resubmit, 10004 and 10005 open the assign dialog in approve or reassign
     * mode, 10002 and 10007 go to the in-progress flow, 10006 opens the review notes. On failure
     * only the first failing reason is shown.
     */
    private void submitWorkOrder(int submissionSelection) {
        clearFocusInDetails();
        boolean isAllRequiredQuestions = checkIfAllRequiredQuestionsAnswered(templateWO.questionCategories);
        boolean isValidAnswers = checkIfAllAnsweresAreValid(templateWO.questionCategories);
        if (isAllRequiredQuestions && isValidAnswers && !isSubmissionInProgress()){
            if(submissionSelection == YottaConstants.WORK_ORDER_NEW_SUBMIT || submissionSelection == YottaConstants.WORK_ORDER_RE_SUBMIT) {
                proceedForWOSubmission(submissionSelection);
            }else if(submissionSelection == YottaConstants.WORK_ORDER_APPROVAL_SUBMIT){
                startAssignmentProcess(1);
            }else if(submissionSelection == YottaConstants.WORK_ORDER_REASSIGNED_SUBMIT){
                startAssignmentProcess(2);
            }else if(submissionSelection == YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT || submissionSelection == YottaConstants.WORK_ORDER_UPDATE_IN_PROGRESS){
                showSubmitInprogressWoAlert();
            }else if(submissionSelection == YottaConstants.WORK_ORDER_REVIEWER_SUBMIT){
                reviewCompletedWorkOrder();
            }
        }else{
            if(!isAllRequiredQuestions) {
                showMessageSnackBar(getString(R.string.mandatory_string), Snackbar.LENGTH_LONG);
            } else if(!isValidAnswers){
                showMessageSnackBar(getString(R.string.valid_answers_string), Snackbar.LENGTH_LONG);
            }else if(isSubmissionInProgress()){
                showMessageSnackBar(getString(R.string.submission_inprogress), Snackbar.LENGTH_LONG);
            }
        }
    }

    private void showVideoFilesAlert(double fileSize) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.upload_alert));
        // %.0f prints the whole-megabyte total, so 25.0 appears as 25.
        alertDialogBuilder.setMessage(String.format("%s %.0f %s",getString(R.string.submission_part1),fileSize,getString(R.string.submission_part2)));
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Yes continues to validation, or straight to the in-progress flow
                                // when no code is set.
                                if (submissionSelection > 0)
                                    submitWorkOrder(submissionSelection);
                                else
                                    showSubmitInprogressWoAlert();
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Checks the template submit service, while checkForSubmission checks the work order submit
     * service; on the menu path both must be idle before anything is submitted.
     */
    private boolean isSubmissionInProgress(){
        return SubmitTemplateWOService.isServiceRunning(this);
    }

    /**
     * Same reflection rule as showSubmitAlert: deleteWorkOrder must stay public and keep its name.
     */
    public void showDeleteWorkOrderAlert(){
        try {
            Method methodToCall = TemplateWorkOrderActivity.class.getMethod("deleteWorkOrder");
            showCommonAlert(getString(R.string.delete_local_data), TemplateWorkOrderActivity.this, methodToCall, null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public void deleteWorkOrder(){
        deleteContentFiles(templateWO);
        controller.deleteWorkOrder(templateWO);
        getApp().setCurrentWO(null);
        notifyWoChange();
        finish();
    }

    /**
     * UPDATE_RECEIVER always goes out; PROJECT_UPDATE_RECEIVER is added only when
     * projectWorkOrderId is non-null. Both are local broadcasts without extras.
     */
    public void notifyWoChange(){
        Intent intent = new Intent("UPDATE_RECEIVER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if(templateWO.projectWorkOrderId != null){
            intent = new Intent("PROJECT_UPDATE_RECEIVER");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Marks the order as in submission and saves it before handing it to the state controller, so
     * reopening the screen meanwhile closes it at onCreate. 10001 submits, 10003 resubmits, and
     * offline nothing is marked.
     */
    private void proceedForWOSubmission(int submissionAction) {
        if(NetworkConnection.isConnectedToNetwork(this)) {
            templateWO.isWoInSubmission = true;
            getApp().setCurrentWO(templateWO);
            updateWOForSubmission();
            if(submissionAction == YottaConstants.WORK_ORDER_NEW_SUBMIT){
                stateController.setTemplateWorkOrder(templateWO);
                stateController.submitWo();
            }else if(submissionAction == YottaConstants.WORK_ORDER_RE_SUBMIT){
                stateController.setTemplateWorkOrder(templateWO);
                stateController.resubmitWo();
            }
        }else{
            longToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * Stamps the current user and time as requester and submitter, resets labor hours to zero,
     * saves, and notifies listeners.
     */
    private void updateWOForSubmission() {
        templateWO.requestedBy = profile.getProfileName();
        templateWO.submittedBy = profile.userId;
        templateWO.email = profile.email;
        templateWO.requestedDate = Utils.getCurrentTime();
        templateWO.submittedDate = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
        templateWO.laborHours = "0.00";
        controller.saveWorkOrder(templateWO);
        notifyWoChange();
    }

    /**
     * Each rights helper reads the flag of the active service, template rights or project rights,
     * and requires it to equal exactly 1. Missing rights objects or any other service give false.
     */
    private boolean isUserApprover(){
        boolean isUserApprover = false;
        if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            TemplateWorkOrderRights templateWORights = profile.templateWORights;
            if(templateWORights != null && templateWORights.approve == 1){
                isUserApprover =  true;
            }
        }else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            ProjectRights pwoRights = profile.pwoRights;
            if (pwoRights != null && pwoRights.approve == 1) {
                isUserApprover = true;
            }
        }
        return  isUserApprover;
    }

    private boolean isUserSubmitter(){
        boolean isUserSubmitter = false;
        if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            TemplateWorkOrderRights templateWORights = profile.templateWORights;
            if (templateWORights != null && templateWORights.submit == 1) {
                isUserSubmitter = true;
            }
        }else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            ProjectRights pwoRights = profile.pwoRights;
            if (pwoRights != null && pwoRights.submit == 1) {
                isUserSubmitter = true;
            }
        }
        return  isUserSubmitter;
    }

    private boolean isUserTechnician(){
        boolean isUserTechnician = false;
        if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            TemplateWorkOrderRights templateWORights = profile.templateWORights;
            if(templateWORights != null && templateWORights.assigned == 1){
                isUserTechnician =  true;
            }
        }else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            ProjectRights pwoRights = profile.pwoRights;
            if (pwoRights != null && pwoRights.assigned == 1) {
                isUserTechnician = true;
            }
        }
        return  isUserTechnician;
    }

    private boolean isUserReviewer(){
        boolean isUserReviewer = false;
        if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            TemplateWorkOrderRights templateWORights = profile.templateWORights;
            if(templateWORights != null && templateWORights.review == 1){
                isUserReviewer =  true;
            }
        }else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            ProjectRights pwoRights = profile.pwoRights;
            if (pwoRights != null && pwoRights.review == 1) {
                isUserReviewer = true;
            }
        }
        return  isUserReviewer;
    }

    private boolean isUserAdmin(){
        boolean isUserAdmin = false;
        if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            TemplateWorkOrderRights templateWORights = profile.templateWORights;
            if(templateWORights != null && templateWORights.admin == 1){
                isUserAdmin =  true;
            }
        }else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            ProjectRights pwoRights = profile.pwoRights;
            if (pwoRights != null && pwoRights.admin == 1) {
                isUserAdmin = true;
            }
        }
        return  isUserAdmin;
    }

    /**
     * Either user or group email permission is enough.
     */
    private boolean canUserSendEmails(){
        return profile.allowUserEmails == 1 || profile.allowGroupEmails == 1;
    }

    /**
     * Only NEW orders are editable; a null order is not.
     */
    private boolean isWorkOrderEditable(){
        return templateWO != null && templateWO.state == WorkOrderState.NEW;
    }

    /**
     * Public way to keep the app-level order and the database in step; the current order is set
     * before the save.
     */
    public void saveWorkOrder(WorkOrder mWorkOrder){
        getApp().setCurrentWO(mWorkOrder);
        controller.saveWorkOrder(mWorkOrder);
    }

    /**
     * Passes the current assignee and site to the dialog. Action 1 approves and assigns, 2
     * reassigns, and the choice comes back through onWorkOrderAssigned or
     * onWorkOrderMultiAssigned.
     */
    private void startAssignmentProcess(int assignAction) {
        clearFocusInDetails();
        getApp().setCurrentWO(templateWO);
        WorkOrderAssignFragment waFragment = WorkOrderAssignFragment.newInstance(templateWO.assignedTo,assignAction,templateWO.siteId);
        waFragment.setAssigneedListener(this);
        waFragment.show(getFragmentManager(), "AssignDialogFragment");
    }

    @Override
    public void onWorkOrderAssigned(int assignedUserId,int assignmentAction, String notes) {
        if(assignmentAction == 1){
            approveAndAssignWorkOrder(assignedUserId,notes);
        }else{
            reAssignWorkOrder(assignedUserId,notes);
        }
    }

    @Override
    public void onWorkOrderMultiAssigned(List<Technician> technicians,int assignmentAction, String notes) {
        if(assignmentAction == 1){
            approveAndAssignWorkOrder(technicians,notes);
        }else{
            reAssignWorkOrder(technicians,notes);
        }
    }

    /**
     * updatedWorkOrder is the same object as templateWO, so the new assignee and notes change the
     * screen's order too, before any server call.
     */
    private void reAssignWorkOrder(int assignedUserId, String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            WorkOrder updatedWorkOrder = templateWO;
            updatedWorkOrder.assignedTo = assignedUserId;
            updatedWorkOrder.notes = notes;
            getApp().setCurrentWO(updatedWorkOrder);
            stateController.setTemplateWorkOrder(updatedWorkOrder);
            stateController.reviewerReAssign();
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    private void approveAndAssignWorkOrder(int assignedUserId, String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            WorkOrder updatedWorkOrder = templateWO;
            updatedWorkOrder.assignedTo = assignedUserId;
            updatedWorkOrder.notes = notes;
            getApp().setCurrentWO(updatedWorkOrder);
            stateController.setTemplateWorkOrder(updatedWorkOrder);
            stateController.approveWo();
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * The list overload replaces technicians instead of assignedTo; otherwise it matches the
     * single-user version.
     */
    private void approveAndAssignWorkOrder(List<Technician> technicians, String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            WorkOrder updatedWorkOrder = templateWO;
            updatedWorkOrder.technicians = technicians;
            updatedWorkOrder.notes = notes;
            getApp().setCurrentWO(updatedWorkOrder);
            stateController.setTemplateWorkOrder(updatedWorkOrder);
            stateController.approveWo();
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    private void reAssignWorkOrder(List<Technician> technicians, String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            WorkOrder updatedWorkOrder = templateWO;
            updatedWorkOrder.technicians = technicians;
            updatedWorkOrder.notes = notes;
            getApp().setCurrentWO(updatedWorkOrder);
            stateController.setTemplateWorkOrder(updatedWorkOrder);
            stateController.reviewerReAssign();
        } else {
            showMessageSnackBar(getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
        }
    }

    public void displayError(String error) {
        showMessageSnackBar(error,Snackbar.LENGTH_LONG);
    }

    /**
     * Rejection is refused while this order's timer runs; the notes dialog uses action 1.
     */
    private void rejectSubmittedWorkOrder() {
        if(isCurrentWorkOrderInProgress()){
            longToast(getString(R.string.error_workOrder_deletion));
        }else {
            WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(1);
            notesFragment.setWOChangeListener(this);
            notesFragment.show(getFragmentManager(), "RejectDialogFragment");
        }
    }

    /**
     * Notes action 5 comes back to sendBackWO.
     */
    private void sendBackApprovedWorkOrder() {
        WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(5);
        notesFragment.setWOChangeListener(this);
        notesFragment.show(getFragmentManager(), "SendBackDialogFragment");
    }

    /**
     * Notes action 2 comes back to cancelSubmittedWorkOrder(String).
     */
    private void cancelSubmittedWorkOrder() {
        WorkOrderNotesFragment notesFragment = WorkOrderNotesFragment.newInstance(2);
        notesFragment.setWOChangeListener(this);
        notesFragment.show(getFragmentManager(), "CancelDialogFragment");
    }

    /**
     * The message names a work order or a task by serviceInUse, and for any other service no
     * dialog is shown. startWorkOrder must stay public for the reflective call.
     */
    protected void showStartWoAlert(){
        Method methodToCall = null;
        try {
            methodToCall = TemplateWorkOrderActivity.class.getMethod("startWorkOrder");
            if(serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                showCommonAlert(R.string.do_start_work_order, TemplateWorkOrderActivity.this, methodToCall,null);
            }else if(serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                showCommonAlert(R.string.do_start_task, TemplateWorkOrderActivity.this, methodToCall,null);
            }
        } catch (NoSuchMethodException e) {
            YLog.e(TAG,e);
        }
    }

    @SuppressWarnings("unused")
    public void startWorkOrder(){
        if (NetworkConnection.isConnectedToNetwork(this)) {
            stateController.setTemplateWorkOrder(templateWO);
            stateController.startWo();
        }else{
            templateWO.state = WorkOrderState.INPROGRESS;
            templateWO.statusId = WorkOrderState.INPROGRESS.getIndex();
            getApp().setCurrentWO(templateWO);
            controller.saveWorkOrder(templateWO);
            notifyWoChange();
            assginJobToUpdate();
            Intent intent = new Intent(this, TemplateWorkOrderActivity.class);
            startActivity(intent);
            finish();
            shortToast(R.string.no_internet_connection);
        }
    }

    private void assginJobToUpdate() {
        // CreateJobService is started only on Android 7.0, API 24, and later; on earlier versions
        // nothing is started.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startService(new Intent(this, CreateJobService.class));
        }
    }

    @Override
    public void onActivityChanged(int notesAction, String notes) {
        if(notesAction == 1){
            rejectSubmittedWorkOrder(notes);
        }else if(notesAction == 2){
            cancelSubmittedWorkOrder(notes);
        }else if(notesAction == 4){
            reviewCompletedWO(notes);
        }else if(notesAction == 3){
            returnWO(notes);
        }else if(notesAction == 5){
            sendBackWO(notes);
        }
    }

    /**
     * These note handlers all hand templateWO and the notes to the state controller when online,
     * and offline they only show an indefinite snackbar.
     */
    private void cancelSubmittedWorkOrder(String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            stateController.setTemplateWorkOrder(templateWO);
            stateController.cancelWo(notes);
        }else{
            showMessageSnackBar(getString(R.string.no_connection),Snackbar.LENGTH_INDEFINITE);
        }
    }

    private void rejectSubmittedWorkOrder(String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            stateController.setTemplateWorkOrder(templateWO);
            stateController.rejectWo(notes);
        }else{
            showMessageSnackBar(getString(R.string.no_connection),Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * Review alone also stores the notes on the order and on the app's current order before the
     * call.
     */
    private void reviewCompletedWO(String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            templateWO.notes = notes;
            getApp().setCurrentWO(templateWO);
            stateController.setTemplateWorkOrder(templateWO);
            stateController.reviewCompleteWo(notes);
        }else{
            showMessageSnackBar(getString(R.string.no_connection),Snackbar.LENGTH_INDEFINITE);
        }
    }

    private void returnWO(String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            stateController.setTemplateWorkOrder(templateWO);
            stateController.returnWo(notes);
        }else{
            showMessageSnackBar(getString(R.string.no_connection),Snackbar.LENGTH_INDEFINITE);
        }
    }

    private void sendBackWO(String notes) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            stateController.setTemplateWorkOrder(templateWO);
            stateController.sendBack(notes);
        }else{
            showMessageSnackBar(getString(R.string.no_connection),Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * True only when all six lists are empty, so a single local image prevents the mapping of
     * every attachment.
     */
    private boolean checkMediaNotMapped(WorkOrder workOrder){
        return workOrder.media.audios.before.size() == 0 && workOrder.media.audios.after.size() == 0 &&
                workOrder.media.images.after.size() == 0 && workOrder.media.images.before.size() == 0 &&
                        workOrder.media.videos.before.size() == 0 && workOrder.media.videos.after.size() == 0;
    }

    /**
     * Type and status arrive as strings and are parsed, so a non-numeric value throws
     * NumberFormatException. Status 1 files the item as BEFORE and any other status as AFTER;
     * types other than 1 to 3 are skipped.
     */
    private void mapAttachmentsToMedia(List<WorkOrderAttachments> attachments){
        for(WorkOrderAttachments attachment:attachments){
            int attachmentType = Integer.parseInt(attachment.attachmentTypeId);
            int attachmentStatus = Integer.parseInt(attachment.attachmentStatusId);
            switch (attachmentType){
                case 1: //Images
                    if(attachmentStatus == 1){
                        Image image = new Image(MediaState.BEFORE);
                        image.uploadedAttachment = attachment.uploadedAttachment;
                        image.id = attachment.templateWorkOrderAttchmentId;
                        image.attachmentName = attachment.attachmentName;
                        // Coordinates are copied only when set (0 means no geotag).
                        if(attachment.latitude != 0){
                            image.latitude = attachment.latitude;
                        }
                        if(attachment.longitude != 0){
                            image.longitude = attachment.longitude;
                        }
                        templateWO.media.images.before.add(image);
                    }else{
                        Image image = new Image(MediaState.AFTER);
                        image.uploadedAttachment = attachment.uploadedAttachment;
                        image.id = attachment.templateWorkOrderAttchmentId;
                        image.attachmentName = attachment.attachmentName;
                        if(attachment.latitude != 0){
                            image.latitude = attachment.latitude;
                        }
                        if(attachment.longitude != 0){
                            image.longitude = attachment.longitude;
                        }
                        templateWO.media.images.after.add(image);
                    }
                    break;
                case 2://Audios
                    if(attachmentStatus == 1){
                        Audio audio = new Audio(MediaState.BEFORE);
                        audio.uploadedAttachment = attachment.uploadedAttachment;
                        audio.id = attachment.templateWorkOrderAttchmentId;
                        audio.attachmentName = attachment.attachmentName;
                        templateWO.media.audios.before.add(audio);
                    }else{
                        Audio audio = new Audio(MediaState.AFTER);
                        audio.uploadedAttachment = attachment.uploadedAttachment;
                        audio.id = attachment.templateWorkOrderAttchmentId;
                        audio.attachmentName = attachment.attachmentName;
                        templateWO.media.audios.after.add(audio);
                    }
                    break;
                case 3://Videos
                    if(attachmentStatus == 1){
                        Video video = new Video(MediaState.BEFORE);
                        video.uploadedAttachment = attachment.uploadedAttachment;
                        video.id = attachment.templateWorkOrderAttchmentId;
                        video.attachmentName = attachment.attachmentName;
                        templateWO.media.videos.before.add(video);
                    }else{
                        Video video = new Video(MediaState.AFTER);
                        video.uploadedAttachment = attachment.uploadedAttachment;
                        video.id = attachment.templateWorkOrderAttchmentId;
                        video.attachmentName = attachment.attachmentName;
                        templateWO.media.videos.after.add(video);
                    }
                    break;
                default:break;
            }
        }
    }

    private void registerTimeSlotReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(updateTimeSlotsReciever, new IntentFilter("UPDATE_TIME"));
    }

    private void unregisterTimeSlotReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateTimeSlotsReciever);
    }

    /**
     * After the timer service reports, the slots are reloaded from the database by id, so the
     * order must still be stored there. The list is redrawn, and a force-stop reply continues into
     * the in-progress submission flow.
     */
    private BroadcastReceiver updateTimeSlotsReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("UPDATE_TIME")) {
                templateWO.timeSlots = controller.getWorkOrderForWorkOrderId(templateWO.templateWorkOrderId).timeSlots;
                setTimeSlotData();
                if (intent.getBooleanExtra("WORK_ORDER_FORCE_STOPPED", false)) {
                    showSubmitInprogressWoAlert();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        // Registered from onStart to onStop, so updates arrive only while the screen is visible
        // and the receiver is never registered twice.
        registerTimeSlotReceiver();
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterTimeSlotReceiver();
        super.onStop();
    }

    @Override
    protected void onResume() {
        // manageMediaActions is skipped until the UI is built, because the media buttons are
        // assigned only in initMediaActions.
        if(workOrderLayout != null){
            workOrderLayout.onResume();
        }
        if(templateWO.questionCategories != null)
            manageMediaActions();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Forwards the lifecycle to the layout, which is null when the details were never loaded.
        if(workOrderLayout != null){
            workOrderLayout.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if(workOrderLayout != null){
            workOrderLayout.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onEditWorkOrderListener() {
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_template_work_order;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public void onBackPressed() {
        // Clears focus in the question layout before leaving, as the home action does.
        clearFocusInDetails();
        super.onBackPressed();
    }

    /**
     * Only videos with a localPath count, so videos that have no local file add nothing to the
     * total.
     */
    private double getVideoFilesSize(WorkOrder mWorkOrder) {
        double fileSize = 0;
        for(Video video: mWorkOrder.media.videos.before){
            if(video.localPath != null){
                File videoFile = new File(video.localPath);
                fileSize += getFileSizeinMB(videoFile);
            }
        }

        for(Video video: mWorkOrder.media.videos.after){
            if(video.localPath != null){
                File videoFile = new File(video.localPath);
                fileSize += getFileSizeinMB(videoFile);
            }
        }
        return fileSize;
    }

    private double getFileSizeinMB(File videoFile){
        // Whole megabytes only: the long division drops the remainder before conversion to double,
        // so 3,500,000 bytes give 3.0 and a file under 1 MB gives 0. A missing file has length 0.
        return (videoFile.length() / (1024l * 1024l));
    }

    /**
     * Removes the local files of all six media lists; the localPath of each deleted item is
     * cleared, so later size checks skip it.
     */
    private void  deleteContentFiles(WorkOrder mWorkOrder){
        deleteImages(mWorkOrder.media.images.before);
        deleteImages(mWorkOrder.media.images.after);
        deleteVideos(mWorkOrder.media.videos.before);
        deleteVideos(mWorkOrder.media.videos.after);
        deleteAudios(mWorkOrder.media.audios.before);
        deleteAudios(mWorkOrder.media.audios.after);
    }

    /**
     * Null lists, blank paths and missing files are skipped; localPath is cleared only when the
     * delete succeeds. The video and audio versions below follow the same rules.
     */
    private void deleteImages(List<Image> imageList) {
        if(imageList != null) {
            for (Image image : imageList) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    File imgFile = new File(image.localPath);
                    if (imgFile.exists()) {
                        YLog.d(TAG, " Delete ImagePath " + image.localPath);
                        if (imgFile.delete())
                            image.localPath = null;
                    }
                }
            }
        }
    }

    private void deleteVideos(List<Video> videoList) {
        if(videoList != null) {
            for (Video video : videoList) {
                if (!TextUtils.isEmpty(video.localPath)) {
                    File imgFile = new File(video.localPath);
                    if (imgFile.exists()) {
                        YLog.d(TAG, " Delete VideoPath " + video.localPath);
                        if (imgFile.delete())
                            video.localPath = null;
                    }
                }
            }
        }
    }

    private void deleteAudios(List<Audio> audios){
        if(audios != null){
            for (Audio audio : audios) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    File imgFile = new File(audio.localPath);
                    if (imgFile.exists()) {
                        YLog.d(TAG, " Delete Audio Path " + audio.localPath);
                        if (imgFile.delete())
                            audio.localPath = null;
                    }
                }
            }
        }
    }

    /**
     * Called before saves, submissions and navigation; does nothing before initUI has set the
     * layout.
     */
    private void clearFocusInDetails() {
        if(workOrderLayout != null){
            workOrderLayout.clearFocus();
        }
    }

}
