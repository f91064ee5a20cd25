/*
 * Uploads a work order's local media and signature images through YottaStorageService, then sends
 * the work order to the server and, depending on the outcome, either deletes its local files and
 * stored record or puts it back into the state it had before submission. onStartCommand packs the
 * start id, submission type and work order id into a message, and ServiceHandler, running on a
 * background HandlerThread, copies them into fields and calls handleWorkOrderSubmission. That
 * method loads the work order, posts a progress notification, runs uploadContentToAws and then
 * submitWorkOrder, whose request reports back through submitWorkOrderListener. The fields
 * workOrder, workOrderSubmitType, lastStartId and controller are shared between that handler path
 * and the listener callbacks. contentSubmitted and submissionInProgress let onDestroy and
 * onTaskRemoved decide whether the work order must be restored, and LooperQuitter is told when a
 * request starts, when it ends and when the service is destroyed.
 */
package net.brilazo.yottaguard.templatewo.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.SiteController;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.templatewo.WorkorderUtils;
import net.brilazo.yottaguard.templatewo.api.builder.SubmitWorkOrderBuilder;
import net.brilazo.yottaguard.templatewo.api.request.SubmitWORequest;
import net.brilazo.yottaguard.templatewo.api.result.WorkOrderSubmitResult;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.Audio;
import net.brilazo.yottaguard.templatewo.model.Image;
import net.brilazo.yottaguard.templatewo.model.Media;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TableViewAnswers;
import net.brilazo.yottaguard.templatewo.model.TableViewColoumns;
import net.brilazo.yottaguard.templatewo.model.TableViewRows;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestionCategory;
import net.brilazo.yottaguard.templatewo.model.Video;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderAttachments;
import net.brilazo.yottaguard.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaguard.utils.LooperQuitter;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class SubmitTemplateWOService extends Service {
    private final static String TAG = SubmitTemplateWOService.class.getSimpleName();
    /**
     * Bound to the background HandlerThread's looper, so uploads, bitmap decoding and database
     * work run off the main thread.
     */
    private ServiceHandler mServiceHandler;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Set to true once uploadContentToAws returns without throwing, and never set back to false in
     * this class, so it stays true for later start commands handled by the same instance.
     */
    private boolean contentSubmitted;
    /**
     * True from just before submitWorkOrder until the result or message-failure callback clears
     * it. While it is true, onDestroy and onTaskRemoved treat the submission as unfinished and
     * restore the work order.
     */
    private boolean submissionInProgress;
    /**
     * Zero means the start intent carried no type. handleWorkOrderSubmission replaces zero with a
     * default, and the value then picks the request type, the final notification text and the
     * state that saveFailedSubmission restores.
     */
    private int workOrderSubmitType;
    /**
     * Read again by the listener callbacks, onDestroy and onTaskRemoved after the request has been
     * sent, so it must still be the work order that was submitted.
     */
    private WorkOrder workOrder;
    private YottaStorageService uploadService;
    private WOController controller;
    private WorkorderUtils woUtils;
    /**
     * Null means no id was passed, and the application's current work order is submitted instead
     * of one looked up by id.
     */
    private String workOrderId;
    /**
     * Passed to stopSelf(int), which stops the service only if this is still the newest start id,
     * so a start command that arrived later keeps the service alive.
     */
    private int lastStartId;
    /**
     * Wraps mServiceHandler and is told when a request starts, when it ends and when the service
     * is destroyed.
     */
    private LooperQuitter looperQuitter;

    public SubmitTemplateWOService() {
        this.contentSubmitted = false;
        this.submissionInProgress = false;
        this.workOrderSubmitType = 0;
        this.workOrderId = null;
    }

    /**
     * Finishes what submitWorkOrder started. The result, message-failure and unauthorized
     * callbacks each end with stopSelf(lastStartId).
     */
    private OnRequestListener submitWorkOrderListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            // Pairs with the requestStarted call made in submitWorkOrder just before the request
            // executed.
            looperQuitter.requestEnded();
            // The server's result message is preferred, then the DataResult's own message. A null
            // message makes stopNotification fall back to a text chosen by submission type.
            if (dataResult.entity != null) {
                WorkOrderSubmitResult result = (WorkOrderSubmitResult) dataResult.entity;
                stopNotification(result.message);
            } else
                stopNotification(dataResult.message);
            // Local media files are deleted before the stored record is removed and listeners are
            // told. Clearing submissionInProgress before stopSelf keeps onDestroy from restoring a
            // work order that was submitted.
            deleteContentFiles(workOrder);
            deleteFilesForWorkOrder();
            sendWOSubmittedMessage();
            submissionInProgress = false;
            stopSelf(lastStartId);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public <T> void onRequestFail(DataResult<T> dataResult) {

        }

        @Override
        public <T> void onRequestFail(String message) {
            // The work order is put back into its pre-submission state, and the flag is cleared so
            // onDestroy does not take it as an unfinished submission.
            looperQuitter.requestEnded();
            failedNotification(message);
            saveFailedSubmission();
            submissionInProgress = false;
            stopSelf(lastStartId);
        }

        // Local data is wiped only when the stored login token has expired; otherwise the service
        // just stops. submissionInProgress is left as it is here, so onDestroy still calls
        // saveFailedSubmission.
        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            LoginController loginController = new LoginController(SubmitTemplateWOService.this);
            if (Utils.hasUserTokenExpired(loginController.getLoginResult()))
                cleanupUser();
            stopSelf(lastStartId);
        }
    };

    @Override
    public void onCreate() {
        // Background priority keeps the network uploads and file decoding from competing with the
        // UI thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        looperQuitter = new LooperQuitter(mServiceHandler);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returning START_NOT_STICKY means the system does not recreate the service after killing its
     * process, so an interrupted submission is not restarted by this service on its own.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both values travel with the message, so each start command submits its own work order
        // even if a second start arrives before the handler thread runs the first message.
        String startWorkOrderId = intent.getStringExtra("WORK_ORDER_ID");
        // getIntExtra returns 0 when the extra is absent, and 0 is the value that
        // handleWorkOrderSubmission replaces with a default type.
        int startSubmitType = intent.getIntExtra("WORK_ORDER_SUBMISSION", 0);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.arg2 = startSubmitType;
        msg.obj = startWorkOrderId;
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the handler thread, once for each start message. The access token comes from the
     * application, or from preferences under "TOKEN" if the application's is empty. With no token
     * the user sees a toast and the service stops, and with no work order it stops silently.
     */
    private void handleWorkOrderSubmission() {
        YottaApplication application = (YottaApplication) getApplication();
        String token = application.getAccessToken();
        woUtils = new WorkorderUtils();
        // woUtils is created before the token check because uploadTableMedia, reached from
        // uploadContentToAws, depends on it.
        if (TextUtils.isEmpty(token))
            token = PrefManager.getString(application, "TOKEN", "");

        if (token != null && !TextUtils.isEmpty(token)) {
            uploadService = new YottaStorageService(this);
            controller = new WOController(this);
            if (workOrderId != null) {
                workOrder = controller.getWorkOrderForWorkOrderId(workOrderId);
                // Worked cases: an id with type 0 becomes an in-progress submit, no id with type 0
                // becomes a new submit, and any non-zero type passed in is kept as it is.
                if (workOrderSubmitType == 0)
                    workOrderSubmitType = YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT;
            } else {
                workOrder = application.getCurrentWO();
                if (workOrderSubmitType == 0)
                    workOrderSubmitType = YottaConstants.WORK_ORDER_NEW_SUBMIT;
            }
            // With no work order found, the service stops without submitting.
            if (workOrder != null) {
                // Every later update posts under WORK_ORDER_SUBMIT_NOTIFICATION_ID, so it replaces
                // this notification instead of adding a new one.
                mNotifyManager = (NotificationManager) SubmitTemplateWOService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(SubmitTemplateWOService.this, "submit_inspection");
                mBuilder.setContentTitle(getString(R.string.submitting_work_order)).setSmallIcon(R.drawable.icn_guard_notification);
                showNotification(true, getString(R.string.submit_wo_inprogress));
                mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
                try {
                    uploadContentToAws(workOrder);
                    // Set even when some items were skipped because the network dropped; the check
                    // that follows decides whether those skips hold the submission back.
                    contentSubmitted = true;
                    // A media item skipped because the network dropped during the uploads keeps the
                    // submission back, as the success would delete its local file.
                    if (NetworkConnection.isConnectedToNetwork(SubmitTemplateWOService.this)
                            && !hasMediaLeftToUpload(workOrder)) {
                        submissionInProgress = true;
                        submitWorkOrder(workOrder);
                    } else {
                        // Either the device is offline or top-level media is still waiting to
                        // upload. Both cases are reported as no connection and restore the work
                        // order's state.
                        failedNotification(getString(R.string.no_connection));
                        saveFailedSubmission();
                        stopSelf(lastStartId);
                    }
                } catch (Exception ex) {
                    // Any exception thrown during the uploads, the pending-media check or the
                    // start of the request ends here and takes the same restore path as the
                    // offline case.
                    ex.printStackTrace();
                    failedNotification(getString(R.string.unknown_error_retry));
                    saveFailedSubmission();
                    stopSelf(lastStartId);
                }
            } else
                stopSelf(lastStartId);
        } else {
            Toast.makeText(application, R.string.session_corrupted, Toast
                    .LENGTH_SHORT).show();
            stopSelf(lastStartId);
        }
    }

    /**
     * Only the six top-level media lists are checked; question and table attachments are not. An
     * item counts when its local file still exists and it has no uploaded URL. Example: an image
     * whose file exists and whose upload returned no URL gives true, while an image whose file is
     * gone is ignored. A null list throws, and handleWorkOrderSubmission's catch handles that.
     */
    private boolean hasMediaLeftToUpload(WorkOrder workOrder) {
        List<Media> media = new ArrayList<>();
        media.addAll(workOrder.media.images.before);
        media.addAll(workOrder.media.images.after);
        media.addAll(workOrder.media.audios.before);
        media.addAll(workOrder.media.audios.after);
        media.addAll(workOrder.media.videos.before);
        media.addAll(workOrder.media.videos.after);
        for (Media item : media) {
            if (!TextUtils.isEmpty(item.localPath) && new File(item.localPath).exists()
                    && TextUtils.isEmpty(item.uploadedAttachment))
                return true;
        }
        return false;
    }

    /**
     * Maps the submission type to a request type. A type that matches none of the seven constants
     * leaves requestType untouched by this method. requestStarted is called before execute so
     * LooperQuitter already knows a request is outstanding when any callback arrives.
     */
    private void submitWorkOrder(WorkOrder workOrder) {
        SubmitWORequest request = new SubmitWORequest();
        request.requestDelegate = new SubmitWorkOrderBuilder<>(submitWorkOrderListener, WorkOrderSubmitResult.class);

        if (workOrderSubmitType == YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT)
            request.requestType = SubmitWorkOrderBuilder.WorkOrderRequestType.SUBMIT_IN_PROGRESS_WORK_ORDER;
        else if (workOrderSubmitType == YottaConstants.WORK_ORDER_NEW_SUBMIT)
            request.requestType = SubmitWorkOrderBuilder.WorkOrderRequestType.SUBMIT_WORK_ORDER;
        else if (workOrderSubmitType == YottaConstants.WORK_ORDER_RE_SUBMIT)
            request.requestType = SubmitWorkOrderBuilder.WorkOrderRequestType.SUBMIT_RETURNED;
        else if (workOrderSubmitType == YottaConstants.WORK_ORDER_APPROVAL_SUBMIT)
            request.requestType = SubmitWorkOrderBuilder.WorkOrderRequestType.SUBMIT_APPROVAL;
        else if (workOrderSubmitType == YottaConstants.WORK_ORDER_REASSIGNED_SUBMIT)
            request.requestType = SubmitWorkOrderBuilder.WorkOrderRequestType.SUBMIT_REASSIGNED;
        else if (workOrderSubmitType == YottaConstants.WORK_ORDER_REVIEWER_SUBMIT)
            request.requestType = SubmitWorkOrderBuilder.WorkOrderRequestType.SUBMIT_REVIEWER_APPROVER;
        else if (workOrderSubmitType == YottaConstants.WORK_ORDER_UPDATE_IN_PROGRESS)
            request.requestType = SubmitWorkOrderBuilder.WorkOrderRequestType.UPDATE_INPROGRESS;
        
        request.workOrder = workOrder;
        request.context = this;
        looperQuitter.requestStarted();
        request.requestDelegate.execute(request);
    }

    /**
     * Deletes all locally stored zones, sites, inspection models and inspections, both kinds of
     * work orders, templates, departments and categories. It then marks the user logged out,
     * replaces the app's notifications with the unauthorized message and opens LoginActivity.
     */
    private void cleanupUser() {
        // Delete the Data
        new ZoneController(this).deleteAllZones();
        new SiteController(this).deleteAllSites();
        InspectionController inspectionController = new InspectionController(this);
        inspectionController.deleteAllModels();
        inspectionController.deleteAllInspections();
        new WorkOrderController(this).deleteAllWorkOrders();
        WOController controller = new WOController(this);
        controller.deleteAllWOTemplates();
        controller.deleteAllWorkOrders();
        new DepartmentsController(this).deleteAllDepartments();
        new CategoryController(this).deleteAllCategories();
        // Clean up the login
        PrefManager.saveBool(this, "IS_LOGGED_IN", false);
        // cancelAll runs first, so the unauthorized message posted next is the only notification
        // left, and only if this run had built a notification.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        userUnAuthorizedNotification();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // A service is not an activity, so starting one needs FLAG_ACTIVITY_NEW_TASK.
        // FLAG_ACTIVITY_CLEAR_TASK removes whatever activities were open in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent
                .FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows a full, determinate progress bar (100 of 100) and makes the notification dismissible.
     * It does nothing if handleWorkOrderSubmission never built a notification.
     */
    private void userUnAuthorizedNotification() {
        if (mBuilder != null && mNotifyManager != null) {
            mBuilder.setContentText(getString(R.string.user_unauthorized_notification)).setProgress(100, 100, false);
            mBuilder.setOngoing(false);
            mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * With ongoing true, setProgress(0, 0, true) shows an indeterminate bar. With false, it
     * removes the bar, because max 0 and not indeterminate means no progress bar.
     */
    private void showNotification(boolean ongoing, String message) {
        if (mBuilder != null && mNotifyManager != null) {
            mBuilder.setProgress(0, 0, ongoing);
            mBuilder.setContentText(message);
            mBuilder.setOngoing(ongoing);
            mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Determine if the service is running.
     *
     * @param context A context.
     * @return {@code true} if running, {@code false} if not.
     */
    public static boolean isServiceRunning(Context context) {
        // Integer.MAX_VALUE puts no limit on the list. Since Android 8.0, getRunningServices
        // returns only the caller's own services, which is enough to find this class by its
        // canonical name.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (SubmitTemplateWOService.class.getCanonicalName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    /**
     * The looper hands messages over one at a time in arrival order, so the shared fields hold the
     * values of the message being handled when handleWorkOrderSubmission runs.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // These three fields must be set before handleWorkOrderSubmission runs, since it reads
            // workOrderId and workOrderSubmitType, and every stopSelf call uses lastStartId.
            lastStartId = msg.arg1;
            workOrderId = (String) msg.obj;
            workOrderSubmitType = msg.arg2;
            handleWorkOrderSubmission();
        }
    }

    private void uploadContentToAws(WorkOrder workOrder) {
        // The network is checked before each upload. An attachment entry is added only if the
        // upload returned a URL, so items skipped offline get neither an uploaded
        // URL nor an entry. The second number passed is 1 for the before lists and 2 for the after
        // lists.
        for (Image image : workOrder.media.images.before) {
            // Skipping items that already have a URL means a later attempt on the same object
            // uploads only what is left, and an attachment entry is never added twice for one
            // item.
            if (NetworkConnection.isConnectedToNetwork(this) && !TextUtils.isEmpty(image.localPath) && TextUtils.isEmpty(image.uploadedAttachment)) {
                YLog.i(TAG, "" + image.localPath);
                image.uploadedAttachment = uploadImage(image.localPath);
                if (!TextUtils.isEmpty(image.uploadedAttachment))
                    workOrder.attachments.add(getAttachmentForData(image, 1, 1));
            }
        }

        for (Image image : workOrder.media.images.after) {
            if (NetworkConnection.isConnectedToNetwork(this) && !TextUtils.isEmpty(image.localPath) && TextUtils.isEmpty(image.uploadedAttachment)) {
                YLog.i(TAG, "" + image.localPath);
                image.uploadedAttachment = uploadImage(image.localPath);
                if (!TextUtils.isEmpty(image.uploadedAttachment))
                    workOrder.attachments.add(getAttachmentForData(image, 1, 2));
            }
        }

        for (Audio audio : workOrder.media.audios.before) {
            if (NetworkConnection.isConnectedToNetwork(this) && !TextUtils.isEmpty(audio.localPath) && TextUtils.isEmpty(audio.uploadedAttachment)) {
                YLog.i(TAG, "" + audio.localPath);
                audio.uploadedAttachment = uploadVoices(audio.localPath);
                if (!TextUtils.isEmpty(audio.uploadedAttachment))
                    workOrder.attachments.add(getAttachmentForData(audio, 2, 1));
            }
        }

        for (Audio audio : workOrder.media.audios.after) {
            if (NetworkConnection.isConnectedToNetwork(this) && !TextUtils.isEmpty(audio.localPath) && TextUtils.isEmpty(audio.uploadedAttachment)) {
                YLog.i(TAG, "" + audio.localPath);
                audio.uploadedAttachment = uploadVoices(audio.localPath);
                if (!TextUtils.isEmpty(audio.uploadedAttachment))
                    workOrder.attachments.add(getAttachmentForData(audio, 2, 2));
            }
        }

        for (Video video : workOrder.media.videos.before) {
            if (NetworkConnection.isConnectedToNetwork(this) && !TextUtils.isEmpty(video.localPath) && TextUtils.isEmpty(video.uploadedAttachment)) {
                YLog.i(TAG, "" + video.localPath);
                video.uploadedAttachment = uploadVideo(video.localPath);
                if (!TextUtils.isEmpty(video.uploadedAttachment))
                    workOrder.attachments.add(getAttachmentForData(video, 3, 1));
            }
        }

        for (Video video : workOrder.media.videos.after) {
            if (NetworkConnection.isConnectedToNetwork(this) && !TextUtils.isEmpty(video.localPath) && TextUtils.isEmpty(video.uploadedAttachment)) {
                YLog.i(TAG, "" + video.localPath);
                video.uploadedAttachment = uploadVideo(video.localPath);
                if (!TextUtils.isEmpty(video.uploadedAttachment))
                    workOrder.attachments.add(getAttachmentForData(video, 3, 2));
            }
        }

        // Question media are handled differently from the top-level lists. Only the first possible
        // answer of a signature question is uploaded, table and static questions need at least one
        // row, and no attachment entries are added for any of them.
        for (TemplateQuestionCategory category : this.workOrder.questionCategories) {
            for (TemplateQuestion question : category.questions) {
                if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                    if (question.possibleAnswers != null && question.possibleAnswers.size() > 0)
                        uploadSignature(question.possibleAnswers.get(0));
                } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                    if (doesTableHaveRows(question))
                        uploadTableMedia(question);
                } else if (question.questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId())
                    uploadQuestionAttachments(question);
            }
        }
    }

    private void uploadQuestionAttachments(TemplateQuestion question) {
        uploadMediaAttachments(question.questionAttachments);
    }

    /**
     * The signature column is looked up once for the question. For each row, the row's media are
     * uploaded, and then, if such a column exists, that row's signature file is uploaded and the
     * returned URL is written into the answer.
     */
    private void uploadTableMedia(TemplateQuestion question) {
        TableViewColoumns signatureColumn = woUtils.getColumnForQuestiontype(question.tableViewColumns,
                QuestionTypes.SIGNATURE.getQuestionTypeId());
        for (TableViewRows row : question.tableViewRows) {
            uploadMediaAttachments(row.attachments);

            if (signatureColumn != null) {
                TableViewAnswers signatureAnswer =
                        woUtils.getAnswerForColumnInRow(row.tableViewAnswers, signatureColumn.accountTemplateTableViewColumnId);
                if (signatureAnswer != null && !TextUtils.isEmpty(signatureAnswer.signatureLocalUrl)) {
                    File image = new File(signatureAnswer.signatureLocalUrl);
                    if (NetworkConnection.isConnectedToNetwork(this) && image.exists()) {
                        String uploadName = UUID.randomUUID().toString() + System.currentTimeMillis();
                        Bitmap attachment = BitmapFactory.decodeFile(image.getAbsolutePath());
                        String s3Url = uploadService.uploadSignature(attachment, uploadName);
                        signatureAnswer.answer = s3Url;
                        // The local file is deleted right after the upload call returns, and the
                        // path is cleared only if deletion succeeded. A path that stays set
                        // therefore points to a file that still exists.
                        boolean deleted = image.delete();
                        if (deleted)
                            signatureAnswer.signatureLocalUrl = null;
                        YLog.d(TAG, signatureAnswer.answer);
                    }
                }
            }
        }
    }

    /**
     * The media object and its images, videos and audios containers must be non-null, while each
     * list may be null. Unlike the top-level uploads, this path has no network check and no skip
     * for items already uploaded, so each item with a path is uploaded again and its URL
     * overwritten.
     */
    private void uploadMediaAttachments(WorkOrderMedia workOrderMedia) {
        uploadImages(workOrderMedia.images.before);
        uploadImages(workOrderMedia.images.after);
        uploadVideos(workOrderMedia.videos.before);
        uploadVideos(workOrderMedia.videos.after);
        uploadAudios(workOrderMedia.audios.before);
        uploadAudios(workOrderMedia.audios.after);
    }

    /**
     * A null list is ignored. Because uploadVoices returns null when the file is missing, an item
     * whose file is gone has its uploaded URL cleared.
     */
    private void uploadAudios(List<Audio> audios) {
        if (audios != null) {
            for (Audio audio : audios)
                if (!TextUtils.isEmpty(audio.localPath))
                    audio.uploadedAttachment = uploadVoices(audio.localPath);
        }
    }

    private void uploadVideos(List<Video> videos) {
        if (videos != null) {
            for (Video video : videos)
                if (!TextUtils.isEmpty(video.localPath))
                    video.uploadedAttachment = uploadVideo(video.localPath);
        }
    }

    /**
     * A null list is ignored. An item whose file no longer exists gets a null URL, since
     * uploadImage returns null without uploading.
     */
    private void uploadImages(List<Image> images) {
        if (images != null) {
            for (Image image : images) {
                if (!TextUtils.isEmpty(image.localPath) && !TextUtils.isEmpty(image.localPath)) {
                    YLog.d("Local path", image.localPath);
                    image.uploadedAttachment = uploadImage(image.localPath);
                }
            }
        }
    }

    /**
     * Only a file that exists is uploaded, and only while the network is connected. The returned
     * URL replaces the answer, and the file is deleted, with signatureLocalUrl cleared only if
     * deletion succeeded.
     */
    private void uploadSignature(PossibleAnswer possibleAnswer) {
        if (!TextUtils.isEmpty(possibleAnswer.signatureLocalUrl)) {
            File image = new File(possibleAnswer.signatureLocalUrl);
            if (NetworkConnection.isConnectedToNetwork(this) && image.exists()) {
                String uploadName = UUID.randomUUID().toString() + System.currentTimeMillis();
                Bitmap attachment = BitmapFactory.decodeFile(image.getAbsolutePath());
                String s3Url = uploadService.uploadSignature(attachment, uploadName);
                possibleAnswer.answer = s3Url;
                boolean deleted = image.delete();
                if (deleted)
                    possibleAnswer.signatureLocalUrl = null;
                YLog.d(TAG, possibleAnswer.answer);
            }
        }
    }

    /**
     * The image is decoded to a Bitmap before upload, while audio and video pass their file path.
     * It returns null without trying to upload when the file does not exist. The upload name is a
     * random UUID followed by the current time in milliseconds, so the names differ between calls.
     */
    private String uploadImage(final String imagePath) {
        String uploadName = UUID.randomUUID().toString() + System.currentTimeMillis();
        File image = new File(imagePath);
        String s3Url = null;
        if (image.exists()) {
            YLog.d(TAG, " ImagePath " + imagePath);
            Bitmap attachment = BitmapFactory.decodeFile(image.getAbsolutePath());
            s3Url = uploadService.uploadImageFile(attachment, uploadName);
            YLog.d(TAG, "AWS ImagePath " + s3Url);
        }

        return s3Url;
    }

    /**
     * Returns null without trying to upload when the file does not exist; otherwise it returns
     * whatever uploadAudioFile returns.
     */
    private String uploadVoices(final String audioPath) {
        String uploadName = UUID.randomUUID().toString() + System.currentTimeMillis();
        File audio = new File(audioPath);
        String s3Url = null;
        if (audio.exists()) {
            YLog.d(TAG, " AudioPath " + audioPath);
            s3Url = uploadService.uploadAudioFile(audioPath, uploadName);
            YLog.d(TAG, "AWS AudioPath " + s3Url);
        }

        return s3Url;
    }

    /**
     * Returns null without trying to upload when the file does not exist; otherwise it returns
     * whatever uploadVideoFile returns.
     */
    private String uploadVideo(final String videoPath) {
        String uploadName = UUID.randomUUID().toString() + System.currentTimeMillis();
        File video = new File(videoPath);
        String s3Url = null;
        if (video.exists()) {
            YLog.d(TAG, " VideoPath " + videoPath);
            s3Url = uploadService.uploadVideoFile(videoPath, uploadName);
            YLog.d(TAG, "AWS VideoPath " + s3Url);
        }

        return s3Url;
    }

    /**
     * The callers pass type 1 for images, 2 for audio and 3 for video, and status 1 for the before
     * lists and 2 for the after lists. Example: an uploaded video from the after list gives "3"
     * and "2". Locale.ENGLISH keeps the digits ASCII whatever the device locale is. The id is
     * copied only when present, so the field otherwise keeps its default.
     */
    private WorkOrderAttachments getAttachmentForData(Media data, int attachmentTypeId, int attachmentStatusId) {
        WorkOrderAttachments attachment = new WorkOrderAttachments();
        attachment.uploadedAttachment = data.uploadedAttachment;

        if (data.id != null)
            attachment.templateWorkOrderAttchmentId = data.id;
        attachment.attachmentTypeId = String.format(Locale.ENGLISH, "%d", attachmentTypeId);
        attachment.attachmentStatusId = String.format(Locale.ENGLISH, "%d", attachmentStatusId);
        attachment.attachmentName = data.attachmentName;
        // Coordinates are copied only when non-zero. Zero, which most likely means no fix, is
        // skipped.
        if (data.latitude != 0)
            attachment.latitude = data.latitude;
        if (data.longitude != 0)
            attachment.longitude = data.longitude;

        return attachment;
    }

    /**
     * Null and empty row lists both count as no rows, which keeps the callers from iterating a
     * null list.
     */
    private boolean doesTableHaveRows(TemplateQuestion question) {
        return question.tableViewRows != null && question.tableViewRows.size() > 0;
    }

    /**
     * The title depends on which app service is in use: the template work order service gets the
     * work order failure title, and any other gets the task failure title. The bar is full and
     * determinate and the notification can be dismissed.
     */
    private void failedNotification(String message) {
        if (mBuilder != null && mNotifyManager != null) {
            if (Utils.getServiceInUse(this) == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex())
                mBuilder.setContentTitle(getString(R.string.submit_wo_failed));
            else
                mBuilder.setContentTitle(getString(R.string.submit_task_failed));
            mBuilder.setProgress(100, 100, false);
            mBuilder.setOngoing(false);
            mBuilder.setContentText(message);
            mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * UPDATE_RECEIVER is always broadcast, and PROJECT_UPDATE_RECEIVER too when the work order
     * belongs to a project. Both stay inside this app's process. workOrder must be non-null, which
     * both callers ensure.
     */
    private void sendWOSubmittedMessage() {
        Intent intent = new Intent("UPDATE_RECEIVER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if(workOrder.projectWorkOrderId != null) {
            intent = new Intent("PROJECT_UPDATE_RECEIVER");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * A non-null message wins. Otherwise the text follows the submission type, so an approval with
     * no message shows submit_wo_approved. A type matching none of these keeps the in-progress
     * text set earlier.
     */
    private void stopNotification(String message) {
        if (mBuilder != null && mNotifyManager != null) {
            mBuilder.setContentTitle(getString(R.string.submission_completed));
            if (message != null)
                mBuilder.setContentText(message);
            else if (workOrderSubmitType == YottaConstants.WORK_ORDER_NEW_SUBMIT
                    || workOrderSubmitType == YottaConstants.WORK_ORDER_RE_SUBMIT
                    || workOrderSubmitType == YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT)
                mBuilder.setContentText(this.getString(R.string.submit_wo_completed));
            else if (workOrderSubmitType == YottaConstants.WORK_ORDER_APPROVAL_SUBMIT)
                mBuilder.setContentText(getString(R.string.submit_wo_approved));
            else if (workOrderSubmitType == YottaConstants.WORK_ORDER_REVIEWER_SUBMIT)
                mBuilder.setContentText(getString(R.string.submit_wo_reviewed));
            else if (workOrderSubmitType == YottaConstants.WORK_ORDER_REASSIGNED_SUBMIT)
                mBuilder.setContentText(getString(R.string.submit_wo_reassign));
            else if (workOrderSubmitType == YottaConstants.WORK_ORDER_UPDATE_IN_PROGRESS)
                mBuilder.setContentText(getString(R.string.update_wo_inprogress));


            mBuilder.setProgress(100, 100, false);
            mBuilder.setOngoing(false);
            mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Removes the stored work order through WOController.deleteWorkOrder. controller is set
     * whenever workOrder is loaded, and both callers run only with a loaded work order.
     */
    private void deleteFilesForWorkOrder() {
        controller.deleteWorkOrder(workOrder);
    }

    /**
     * Restores the work order when the uploads never finished or the request never answered.
     * Example: destroyed mid-upload, contentSubmitted is false, so the state is saved back. After
     * a successful result, neither flag triggers the save, and with no work order loaded
     * saveFailedSubmission returns at once.
     */
    @Override
    public void onDestroy() {
        if (!contentSubmitted || submissionInProgress)
            saveFailedSubmission();
        looperQuitter.serviceDestroyed();
        super.onDestroy();
    }

    /**
     * Clears the in-submission flag and saves the state that matches the submission type. Approval
     * and reviewer submissions delete the stored work order instead. For a reassigned submission
     * or an unknown type, only the in-memory flag changes and nothing is saved. Listeners are
     * notified in every case where a work order is loaded.
     */
    private void saveFailedSubmission() {
        // Nothing was loaded, so there is nothing to restore
        if (workOrder == null)
            return;
        workOrder.isWoInSubmission = false;

        if(workOrderSubmitType == YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT || workOrderSubmitType == YottaConstants.WORK_ORDER_UPDATE_IN_PROGRESS) {
            workOrder.state = WorkOrderState.INPROGRESS;
            controller.saveWorkOrder(workOrder);
        } else if (workOrderSubmitType == YottaConstants.WORK_ORDER_NEW_SUBMIT) {
            workOrder.state = WorkOrderState.NEW;
            controller.saveWorkOrder(workOrder);
        } else if (workOrderSubmitType == YottaConstants.WORK_ORDER_RE_SUBMIT) {
            workOrder.state = WorkOrderState.RETURNED;
            controller.saveWorkOrder(workOrder);
        } else if(workOrderSubmitType == YottaConstants.WORK_ORDER_APPROVAL_SUBMIT) {
            deleteFilesForWorkOrder();
        } else if(workOrderSubmitType == YottaConstants.WORK_ORDER_REVIEWER_SUBMIT) {
            deleteFilesForWorkOrder();
        }

        sendWOSubmittedMessage();
    }

    /**
     * Signature files are not touched here, because uploadSignature and uploadTableMedia already
     * deleted them. Each attachment question's questionAttachments must be non-null, while
     * individual lists may be null.
     */
    private void deleteContentFiles(WorkOrder workOrder) {
        deleteImages(workOrder.media.images.before);
        deleteImages(workOrder.media.images.after);
        deleteVideos(workOrder.media.videos.before);
        deleteVideos(workOrder.media.videos.after);
        deleteAudios(workOrder.media.audios.before);
        deleteAudios(workOrder.media.audios.after);

        for (TemplateQuestionCategory category : workOrder.questionCategories) {
            for (TemplateQuestion question : category.questions) {
                if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                    if (doesTableHaveRows(question))
                        deleteTableMedia(question);
                } else if (question.questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
                    deleteImages(question.questionAttachments.images.before);
                    deleteImages(question.questionAttachments.images.after);
                    deleteVideos(question.questionAttachments.videos.before);
                    deleteVideos(question.questionAttachments.videos.after);
                    deleteAudios(question.questionAttachments.audios.before);
                    deleteAudios(question.questionAttachments.audios.after);
                }
            }
        }
    }

    /**
     * Each row's attachments must be non-null, as its lists are passed on without a check.
     */
    private void deleteTableMedia(TemplateQuestion question) {
        for (TableViewRows row : question.tableViewRows) {
            deleteImages(row.attachments.images.before);
            deleteImages(row.attachments.images.after);
            deleteVideos(row.attachments.videos.before);
            deleteVideos(row.attachments.videos.after);
            deleteAudios(row.attachments.audios.before);
            deleteAudios(row.attachments.audios.after);
        }
    }

    /**
     * Only files that exist are deleted. localPath is set to null only when deletion succeeds, so
     * a path that stays set still points to a file.
     */
    private void deleteImages(List<Image> imagesBefore) {
        if (imagesBefore != null) {
            for (Image imagePath : imagesBefore) {
                if (!TextUtils.isEmpty(imagePath.localPath)) {
                    File image = new File(imagePath.localPath);
                    if (image.exists()) {
                        YLog.d(TAG, " Delete ImagePath " + imagePath.localPath);
                        boolean deleted = image.delete();
                        if (deleted)
                            imagePath.localPath = null;
                    }
                }
            }
        }
    }

    /**
     * Same rule as deleteImages: the path is cleared only after a successful delete, and null
     * lists are skipped.
     */
    private void deleteVideos(List<Video> videosBefore) {
        if (videosBefore != null) {
            for (Video videoPath : videosBefore) {
                if (!TextUtils.isEmpty(videoPath.localPath)) {
                    File video = new File(videoPath.localPath);
                    if (video.exists()) {
                        YLog.d(TAG, " Delete VideoPath " + videoPath.localPath);
                        boolean deleted = video.delete();
                        if (deleted)
                            videoPath.localPath = null;
                    }
                }
            }
        }
    }

    /**
     * Same rule as deleteImages: the path is cleared only after a successful delete, and null
     * lists are skipped.
     */
    private void deleteAudios(List<Audio> audiosBefore) {
        if (audiosBefore != null) {
            for (Audio audioPath : audiosBefore) {
                if (!TextUtils.isEmpty(audioPath.localPath)) {
                    File audio = new File(audioPath.localPath);
                    if (audio.exists()) {
                        YLog.d(TAG, " Delete Audio Path " + audioPath.localPath);
                        boolean deleted = audio.delete();
                        if (deleted)
                            audioPath.localPath = null;
                    }
                }
            }
        }
    }

    /**
     * Called when the user removes the app's task, for example by swiping it away from recents.
     * The same flag test as onDestroy decides whether to show the failure and restore the work
     * order before the service stops.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        YLog.d(TAG, "Submit Services is removed");
        if (!contentSubmitted || submissionInProgress) {
            failedNotification(getString(R.string.unknown_error_retry));
            saveFailedSubmission();
        }
        stopSelf(lastStartId);
        super.onTaskRemoved(rootIntent);
    }
}
