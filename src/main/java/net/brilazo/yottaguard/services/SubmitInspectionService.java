/*
 * Runs an inspection submit, update or approval in the background. Each start request is queued to
 * a handler on its own thread. That thread uploads the current inspection's local images, videos,
 * audio and signatures to storage, stores the returned paths on the inspection, then sends one
 * network request whose listener finishes the run. Shared fields hold the inspection, notification
 * builder, start id and submission type for the run in progress, so handleSubmitInspection must
 * set them before the listeners, notification and failure helpers read them. The inspection's flag
 * is changed before uploading and the earlier value is kept, so any failure path, onDestroy or
 * onTaskRemoved can put it back and save it.
 */
package net.brilazo.yottaguard.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.io.File;
import java.util.List;
import java.util.UUID;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.events.UpdateList;
import net.brilazo.yottaguard.inspection.InspectionUtils;
import net.brilazo.yottaguard.inspection.api.builder.InspectionBuilder;
import net.brilazo.yottaguard.inspection.api.request.ApproveInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.SubmitInspectionRequest;
import net.brilazo.yottaguard.inspection.api.result.InspectionUpdateResult;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.inspection.model.TableViewAnswers;
import net.brilazo.yottaguard.inspection.model.TableViewColoumns;
import net.brilazo.yottaguard.inspection.model.TableViewRows;
import net.brilazo.yottaguard.model.Attachments;
import net.brilazo.yottaguard.model.Audio;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.QuestionCategory;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.Video;
import net.brilazo.yottaguard.utils.LooperQuitter;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

public class SubmitInspectionService extends Service {
    private static final String TAG = SubmitInspectionService.class.getSimpleName();
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private YottaStorageService uploadService;
    private InspectionController controller;
    private ServiceHandler mServiceHandler;
    private UserProfile profile;
    private Inspection inspection;
    /**
     * Reset to false at the start of each run and set to true once a request is sent or a failure
     * is saved. onDestroy and onTaskRemoved read it together with submissionInProgress.
     */
    private boolean contentSubmitted = false;
    /**
     * True from the moment a request is sent until a result or string-failure callback answers. It
     * is left true on the unauthorized callbacks, so onDestroy then treats the run as unfinished.
     */
    private boolean submissionInProgress = false;
    /**
     * Compared against the INSPECTION_SUBMIT, INSPECTION_UPDATE and INSPECTION_APPROVE constants.
     * It is set from the message's arg2 and stays 0 until the first message is handled.
     */
    private int inspectionSubmissionType = 0;
    private InspectionUtils inspectionUtils;
    /**
     * stopSelf(int) only stops the service when this id is the most recent one passed to
     * onStartCommand, so a start that arrives later keeps the service alive.
     */
    private int startId;
    /**
     * -99 marks that no flag has been saved yet. saveFailedSubmission restores the flag only when
     * this value is greater than -99.
     */
    private int currentInspectionFlag = -99;
    /**
     * requestStarted is called just before each request executes, requestEnded in the result and
     * string-failure callbacks, and serviceDestroyed in onDestroy.
     */
    private LooperQuitter looperQuitter;
    /**
     * Shared by submitInspection and approveInspection, so both request kinds finish through these
     * callbacks.
     */
    private OnRequestListener submitInspectionListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // On success the local inspection and its files are removed. stopNotification shows
            // the server message, or the completed label when the message is empty.
            looperQuitter.requestEnded();
            stopNotification(result.message);
            submissionInProgress = false;
            inspection.deleteFilesForInspections();
            removeSubmittedInspection(inspection);
            sendInspectionSubmittedMessage(false);
            stopSelf(startId);

        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestFail(String message) {
            looperQuitter.requestEnded();
            submissionInProgress = false;
            failedNotification(message);

            // A failed approval deletes the local inspection instead of restoring it. A failed
            // submit restores the saved flag and saves the inspection.
            if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
                controller.deleteInspection(inspection);
            } else {
                saveFailedSubmission();
            }

            sendInspectionSubmittedMessage(false);
            stopSelf(startId);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {

            // The re-login notification is only shown when the stored login token has expired. In
            // either case the service is asked to stop, and onDestroy then sees
            // submissionInProgress still true and records a failure.
            LoginController loginController = new LoginController(SubmitInspectionService.this);

            if (Utils.hasUserTokenExpired(loginController.getLoginResult())) {
                cleanupUser();
            }

            stopSelf(startId);
        }
    };
    /**
     * The builder for this listener is created with InspectionUpdateResult.class, which is why
     * onRequestResult can cast the entity to that type.
     */
    private OnRequestListener updateInspectionListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            looperQuitter.requestEnded();
            submissionInProgress = false;
            inspection.deleteFilesForInspections();
            removeSubmittedInspection(inspection);
            // The local copy is deleted first and the server's returned inspection is then saved
            // in its place. When the entity or its data is null, nothing replaces the deleted
            // copy.
            if (result.entity != null) {
                InspectionUpdateResult updateResult = (InspectionUpdateResult) result.entity;
                stopNotification(updateResult.message);
                Inspection inspectionLocal = updateResult.data;
                if (inspectionLocal != null) {
                    controller.saveInspection(inspectionLocal);
                }
            } else {
                stopNotification(result.message);
            }
            sendInspectionSubmittedMessage(false);
            stopSelf(startId);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestFail(String message) {
            looperQuitter.requestEnded();
            submissionInProgress = false;
            failedNotification(message);
            // Unlike the approve branch of the other listener, a failed update always restores the
            // saved flag and keeps the inspection.
            saveFailedSubmission();
            sendInspectionSubmittedMessage(false);
            stopSelf(startId);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {

            LoginController loginController = new LoginController(SubmitInspectionService.this);

            if (Utils.hasUserTokenExpired(loginController.getLoginResult())) {
                cleanupUser();
            }

            stopSelf(startId);
        }
    };

    public SubmitInspectionService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single background thread takes one start message at a time. The upload calls return
        // their result directly, so they block this thread rather than the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Created with the same handler that runs the submission, so request tracking is tied to
        // this thread's looper.
        looperQuitter = new LooperQuitter(mServiceHandler);
        inspectionUtils = new InspectionUtils();

        // The profile is read once, when the service is created. Its literals supply every
        // notification title and text used below.
        YottaApplication application = (YottaApplication) getApplication();
        profile = application.getProfile();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra falls back to a submit. The start id travels in arg1 and the type in
        // arg2, and the handler copies both into fields.
        int submissionType = intent.getIntExtra("INSPECTION_SUBMISSION", YottaConstants.INSPECTION_SUBMIT);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg2 = submissionType;
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // The system will not recreate the service after killing it. Unfinished work is recorded
        // by onDestroy or onTaskRemoved instead.
        return START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the handler thread for each start message. It resolves the access token, shows
     * progress, marks the inspection, uploads its media, then sends the request that matches
     * inspectionSubmissionType; every failure path restores the flag and stops the service.
     */
    private void handleSubmitInspection() {

        boolean isTokenValid = true;

        YottaApplication application = (YottaApplication) getApplication();
        String accessToken = application.getAccessToken();
        // Cleared so that onDestroy treats this run as unfinished until a request is sent or a
        // failure is saved.
        contentSubmitted = false;

        // if the access token is null, attempt to get it from the preference

        if (TextUtils.isEmpty(accessToken)) {

            // When the preference holds a token, it is written back to the application below so
            // that later requests can use it.
            accessToken = PrefManager.getString(application, "TOKEN", "");
        }

        if (TextUtils.isEmpty(accessToken)) {
            isTokenValid = false;
        } else {
            application.setAccessToken(accessToken);
        }

        if (isTokenValid) {

            // Creates mBuilder and mNotifyManager, which stopNotification and
            // showUnAuthorizedNotification use without a null check.
            showNotification();

            uploadService = new YottaStorageService(SubmitInspectionService.this);
            controller = new InspectionController(this);
            // The service works on whichever inspection the application holds at the moment this
            // message is handled, not when the intent was sent.
            inspection = application.getCurrentInspection();
            //first check if  user is submitting inspection

            if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT) {
                // A submit only changes the flag in memory and posts an event with false. An
                // update or approval saves the inspection first and posts true, so the list can
                // show it as in progress.
                saveCurrentFlag();
                sendInspectionSubmittedMessage(false);
            } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE || inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {

                saveCurrentFlag();
                controller.saveInspection(inspection);
                sendInspectionSubmittedMessage(true);
            }
            try {
                if (NetworkConnection.isConnectedToNetwork(SubmitInspectionService.this)) {
                    // Uploads every question's media category by category. Saving after each
                    // category keeps the paths already uploaded even if a later category throws.
                    for (QuestionCategory category : inspection.accountQuestionCategories) {
                        for (Question question : category.accountQuestions) {
                            // Each list may be null, which the upload methods skip. The
                            // attachments object itself is dereferenced directly, so a null one
                            // ends in the catch below.
                            uploadImages(question.attachments.images);
                            uploadVideos(question.attachments.videos);
                            uploadAudios(question.attachments.audios);

                            // For a signature question, only the first possible answer's local
                            // file is uploaded.
                            if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                                if (question.accountPossibleAnswers.size() > 0) {
                                    PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
                                    if (possibleAnswer != null) {

                                        uploadSignatureInQuestion(possibleAnswer);
                                    }
                                }
                            } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {

                                // Table and static questions upload row media only when they
                                // actually have rows.
                                if (doesTableHaveRows(question)) {
                                    uploadTableMedia(question);
                                }
                            }
                        }

                        controller.saveInspection(inspection);
                    }

                    // For a submit that needs a signature, the site-in-charge signature is
                    // uploaded first and the request is sent after it. A missing local path fails
                    // the run without sending anything.
                    if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT) {
                        Utils.dumpInspection(this, inspection, "Submit.txt");
                        if (inspection.isSignatureRequired) {
                            if (inspection.siteInchargeLocalUrl != null) {
                                // uploadSignature silently does nothing when the file is missing
                                // or the device is offline, and the submission still goes ahead
                                // with whatever siteInchargeSignature already holds.
                                uploadSignature(inspection.siteInchargeLocalUrl);
                                submitInspectionToServer();
                            } else {
                                failedNotification("Signature is empty");
                                saveFailedSubmission();
                                stopSelf(startId);
                            }
                        } else {
                            submitInspectionToServer();
                        }
                    } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE) {
                        Utils.dumpInspection(this, inspection, "Update.txt");
                        // Connectivity is checked again here because the uploads above may have
                        // taken long enough for the connection to drop.
                        if (NetworkConnection.isConnectedToNetwork(this)) {
                            submissionInProgress = true;
                            contentSubmitted = true;
                            updateInspection(inspection);
                        } else {
                            failedNotification(getString(R.string.no_connection));
                            saveFailedSubmission();
                            stopSelf(startId);
                        }

                    } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
                        Utils.dumpInspection(this, inspection, "Approve.txt");
                        if (NetworkConnection.isConnectedToNetwork(this)) {
                            submissionInProgress = true;
                            contentSubmitted = true;
                            approveInspection(inspection);
                        } else {
                            failedNotification(getString(R.string.no_connection));
                            saveFailedSubmission();
                            stopSelf(startId);
                        }

                    }

                } else {
                    failedNotification(getString(R.string.no_connection));
                    saveFailedSubmission();
                    stopSelf(startId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failedNotification(getString(R.string.unknown_error_retry));
                saveFailedSubmission();
                stopSelf(startId);
            }

        } else {
            // No token means no progress notification was shown, so failedNotification creates the
            // builder itself before posting.
            failedNotification(getString(R.string.session_corrupted));
            Toast.makeText(application, R.string.session_corrupted, Toast.LENGTH_SHORT).show();
            stopSelf(startId);
        }
    }

    /**
     * Saves the flag to restore on failure and marks the inspection. Submit: a flag of 5 is saved
     * as 5 and set to -2, and any other value, such as 3, is saved as 0 and set to -1. Update: a
     * flag of 0 is saved as 0, anything else as 5, and both cases set -2. Approve: 2 is saved, the
     * flag is left as it is, and isSubmissionInProcess is set.
     */
    private void saveCurrentFlag() {
        if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT) {
            currentInspectionFlag = 0;
            if (inspection.flag == 5) {
                currentInspectionFlag = 5;
                inspection.flag = -2;
            } else {
                inspection.flag = -1;
            }

        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE) {
            currentInspectionFlag = 5;
            if (inspection.flag == 0) {
                currentInspectionFlag = 0;
                inspection.flag = -2;
            } else {
                inspection.flag = -2;
            }

        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
            currentInspectionFlag = 2;
            inspection.isSubmissionInProcess = true;

        }


    }

    /**
     * A null list and an empty list both count as having no rows.
     */
    private boolean doesTableHaveRows(Question question) {
        return question.tableViewRows != null && question.tableViewRows.size() > 0;
    }

    private void uploadTableMedia(Question question) {

        // The signature column is looked up once per question. Without one, only each row's
        // attachments are uploaded.
        TableViewColoumns signatureColumn = inspectionUtils.getColumnForQuestiontype(question.tableViewColumns, QuestionTypes.SIGNATURE.getQuestionTypeId());
        for (TableViewRows rows : question.tableViewRows) {
            uploadTableAttachments(rows.attachments);
            if (signatureColumn != null) {
                TableViewAnswers signatureAnswer = inspectionUtils.getAnswerForColumnInRow(rows.tableViewAnswers, signatureColumn.accountInspectionModelTableViewColumnId);
                if (signatureAnswer != null) {
                    if (!TextUtils.isEmpty(signatureAnswer.signatureLocalUrl)) {
                        File file = new File(signatureAnswer.signatureLocalUrl);
                        if (NetworkConnection.isConnectedToNetwork(SubmitInspectionService.this) && file.exists()) {
                            // The upload name is a random UUID string followed directly by the
                            // current time in milliseconds, with no separator.
                            String filename = UUID.randomUUID().toString() + System.currentTimeMillis();
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            // The answer is replaced by the value the upload returns. The local
                            // path is cleared only if the file is actually deleted, so an
                            // undeleted file is uploaded again on a later run.
                            signatureAnswer.answer = uploadService.uploadSignature(myBitmap, filename);
                            if (file.delete()) {
                                signatureAnswer.signatureLocalUrl = null;
                            }

                            YLog.d(TAG, signatureAnswer.answer);
                        }
                    }
                }
            }
        }
    }
    /**
     * Uploads images, then audio, then video. Each list is handled by the same methods used for
     * question attachments.
     */
    private void uploadTableAttachments(Attachments attachments) {

        uploadImages(attachments.images);
        uploadAudios(attachments.audios);
        uploadVideos(attachments.videos);

    }

    /**
     * timeOut is stamped only on the submit path, immediately before the request is sent.
     */
    private void submitInspectionToServer() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            contentSubmitted = true;
            inspection.timeOut = Utils.getCurrentTime();
            submissionInProgress = true;
            submitInspection(inspection);
        } else {
            failedNotification(getString(R.string.no_connection));
            saveFailedSubmission();
            stopSelf(startId);
        }
    }

    /**
     * Follows the same pattern as table signatures: upload only when a local file exists and the
     * device is online, then clear the path once the file is deleted.
     */
    private void uploadSignatureInQuestion(PossibleAnswer possibleAnswers) {

        if (!TextUtils.isEmpty(possibleAnswers.signatureLocalUrl)) {
            File file = new File(possibleAnswers.signatureLocalUrl);
            if (NetworkConnection.isConnectedToNetwork(SubmitInspectionService.this) && file.exists()) {
                String filename = UUID.randomUUID().toString() + System.currentTimeMillis();
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                possibleAnswers.answer = uploadService.uploadSignature(myBitmap, filename);
                if (file.delete()) {
                    possibleAnswers.signatureLocalUrl = null;
                }
                YLog.d(TAG, possibleAnswers.answer);
            }
        }
    }

    /**
     * The response is parsed as an Inspection. requestStarted here pairs with requestEnded in the
     * listener's result or string-failure callback.
     */
    private void submitInspection(Inspection inspection) {

        SubmitInspectionRequest request = new SubmitInspectionRequest();

        //Build Requestdelegate
        request.requestDelegate = new InspectionBuilder<>(submitInspectionListener, Inspection.class);
        request.requestType = InspectionBuilder.InspectionRequestType.SUBMIT_INSPECTION;
        request.context = this;

        request.inspection = inspection;
        looperQuitter.requestStarted();
        request.requestDelegate.execute(request);
    }

    /**
     * An update is sent as a SAVE_INSPECTION request and answered by updateInspectionListener.
     */
    private void updateInspection(Inspection inspection) {

        SubmitInspectionRequest request = new SubmitInspectionRequest();

        //Build Requestdelegate
        request.requestDelegate = new InspectionBuilder<>(updateInspectionListener, InspectionUpdateResult.class);
        request.requestType = InspectionBuilder.InspectionRequestType.SAVE_INSPECTION;
        request.context = this;
        request.inspection = inspection;
        looperQuitter.requestStarted();
        request.requestDelegate.execute(request);
    }

    /**
     * Reuses submitInspectionListener. On success with an empty message, stopNotification has no
     * approve case, so the text stays the approve label while the progress bar completes.
     */
    private void approveInspection(Inspection inspection) {
        ApproveInspectionRequest request = new ApproveInspectionRequest();

        //Build Requestdelegate
        request.requestDelegate = new InspectionBuilder<>(submitInspectionListener, Inspection.class);
        request.requestType = InspectionBuilder.InspectionRequestType.APPROVE_INSPECTION;
        request.context = this;
        request.inspection = inspection;
        looperQuitter.requestStarted();
        request.requestDelegate.execute(request);
    }

    /**
     * Only posts the re-login notification. No stored user data is touched here.
     */
    private void cleanupUser() {
        showUnAuthorizedNotification();
    }

    /**
     * Reuses the builder from showNotification for the current run, so the completed progress bar,
     * icon and re-login action are layered over the progress settings.
     */
    private void showUnAuthorizedNotification() {
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        mBuilder.setSmallIcon(R.drawable.icn_guard_notification);
        bigTextStyle.bigText(getString(R.string.user_unauthorized_notification));
        mBuilder.setContentText(getString(R.string.user_unauthorized_notification));
        mBuilder.setStyle(bigTextStyle);
        Intent resultIntent = new Intent(this, LoginActivity.class).setAction(YottaConstants.CLEANUP_TEXT)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1901 and the USER_LOGOUT action identify the re-login screen. The
        // notification uses id 104 so it does not replace the progress notification, which uses
        // 103.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, YottaConstants.CLEANUP_REQUESTCODE, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.addAction(0, getString(R.string.action_re_login), pendingIntent);
        // Issues the notification
        mNotifyManager.notify(YottaConstants.CLEANUP_NOTIFICATION_ID, mBuilder.build());
    }
    /**
     * Scans every running service the ActivityManager reports and matches on this class's fully
     * qualified name.
     */
    public static boolean isServiceRunning(final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(SubmitInspectionService.class.getCanonicalName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds a fresh builder on each call, with indeterminate progress that cannot be dismissed.
     * On Android O and above it also makes the service a foreground service under the progress
     * notification id.
     */
    private void showNotification() {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this, "submit_inspection");
        // Any type other than the three constants leaves the title and text unset.
        if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT) {
            mBuilder.setContentTitle(profile.literals.lbl_submit_inspection)
                    .setContentText(profile.literals.lbl_submit_inspection);
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE) {
            mBuilder.setContentTitle(profile.literals.lbl_update_inspection)
                    .setContentText(profile.literals.lbl_update_inspection);
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
            mBuilder.setContentTitle(profile.literals.lbl_approve_inspection)
                    .setContentText(profile.literals.lbl_approve_inspection);
        }


        mBuilder.setSmallIcon(R.drawable.icn_guard_notification);

        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);
        // Displays the progress bar for the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(YottaConstants.INSPECTION_SUBMIT_NOTIFICATION_ID, mBuilder.build());
        } else {
            mNotifyManager.notify(YottaConstants.INSPECTION_SUBMIT_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * An empty message becomes the completed label for a submit or an update. The foreground state
     * is detached before the final notice is posted under the progress id.
     */
    private void stopNotification(String message) {
        if (TextUtils.isEmpty(message)) {
            if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT) {
                mBuilder.setContentText(profile.literals.lbl_submit_inspection_completed);
            } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE) {
                mBuilder.setContentText(profile.literals.lbl_update_inspection_completed);
            }
        } else {
            mBuilder.setContentText(message);
        }
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        detachNotification();
        mNotifyManager.notify(YottaConstants.INSPECTION_SUBMIT_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Entries with an empty path or a missing file, and all entries while offline, are skipped
     * without error. Connectivity is rechecked for each file, so a drop partway through leaves the
     * rest without an awsPath.
     */
    private void uploadAudios(List<Audio> audios) {
        if (audios != null) {
            for (Audio audio : audios) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File file = new File(audio.localPath);
                    if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                        YLog.d(TAG, " AudioPath " + audio.localPath);
                        // awsPath is overwritten with whatever the upload returns. The local audio
                        // file is not deleted.
                        audio.awsPath = uploadService.uploadAudioFile(audio.localPath, fileName);
                        YLog.d(TAG, "AWS AudioPath " + audio.awsPath);
                    }
                }
            }
        }
    }

    /**
     * Same rules as uploadAudios: skip empty paths, missing files and offline checks, and
     * overwrite awsPath with the upload result.
     */
    private void uploadVideos(List<Video> videos) {

        if (videos != null) {
            for (Video video : videos) {
                if (!TextUtils.isEmpty(video.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File file = new File(video.localPath);
                    if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                        YLog.d(TAG, " VideoPath " + video.localPath);
                        video.awsPath = uploadService.uploadVideoFile(video.localPath, fileName);
                        YLog.d(TAG, "AWS VideoPath " + video.awsPath);
                    }
                }
            }
        }
    }

    /**
     * Images are decoded into a Bitmap before upload, unlike audio and video, which upload from
     * their file path.
     */
    private void uploadImages(List<Image> images) {
        if (images != null) {
            for (Image image : images) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();

                    if (!TextUtils.isEmpty(image.localPath)) {
                        YLog.d("Local path", image.localPath);
                        File file = new File(image.localPath);
                        if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                            YLog.d(TAG, " ImagePath " + image.localPath);
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            image.awsPath = uploadService.uploadImageFile(myBitmap, fileName);
                            YLog.d(TAG, "AWS ImagePath " + image.awsPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike question signatures, this local file is kept and its path is left in place after
     * upload.
     */
    private void uploadSignature(String signatureLocalPath) {
        File file = new File(signatureLocalPath);
        if (NetworkConnection.isConnectedToNetwork(SubmitInspectionService.this) && file.exists()) {
            String filename = UUID.randomUUID().toString() + System.currentTimeMillis();
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            inspection.siteInchargeSignature = uploadService.uploadSignature(myBitmap, filename);
            YLog.d(TAG, inspection.siteInchargeSignature);
        }
    }

    /**
     * This reuses the builder from showNotification (made first when nothing has shown it yet) and
     * replaces the progress notification under the same id with the failure text.
     */
    private void failedNotification(String errorMessage) {
        if (mBuilder == null) {
            showNotification();
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The failure title always uses the submit-failed label, whatever the submission type.
        mBuilder.setContentTitle(profile.literals.lbl_submit_inspection_failed);

        bigTextStyle.setBigContentTitle(profile.literals.lbl_submit_inspection_failed);

        mBuilder.setProgress(100, 100, false);
        mBuilder.setContentText(errorMessage);

        bigTextStyle.bigText(errorMessage);
        mBuilder.setOngoing(false);
        mBuilder.setStyle(bigTextStyle);
        detachNotification();
        mNotifyManager.notify(YottaConstants.INSPECTION_SUBMIT_NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * The final text stays shown after the service stops: the foreground notification would go
     * with it otherwise.
     */
    private void detachNotification() {
        // Below Android N nothing is detached here. The notify call that follows still updates the
        // notification under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH);
        }
    }

    /**
     * The controller removes the inspection from local storage.
     */
    private void removeSubmittedInspection(Inspection inspection) {
        controller.deleteInspection(inspection);
    }

    /**
     * Posts an UpdateList event on the default bus. isUpdated is true only for the pre-upload post
     * of an update or approval; every other post sends false.
     */
    private void sendInspectionSubmittedMessage(boolean isUpdated) {
        UpdateList updateListMessage = new UpdateList(isUpdated);
        EventBus.getDefault().post(updateListMessage);
    }

    /**
     * Puts the saved flag back, if one was recorded, clears the in-process mark and saves the
     * inspection. Setting both booleans afterwards stops onDestroy or onTaskRemoved from recording
     * the same failure twice.
     */
    private void saveFailedSubmission() {
        if (currentInspectionFlag > -99) {
            inspection.flag = currentInspectionFlag;
        }
        inspection.isSubmissionInProcess = false;
        controller.saveInspection(inspection);
        contentSubmitted = true;
        submissionInProgress = false;


    }

    @Override
    public void onDestroy() {
        // contentSubmitted is false until a request is sent or a failure is saved, and submissionInProgress stays true
        // until a listener answers. Either one means the service is ending with no result, so the
        // inspection is put back to its saved flag.
        if (inspection != null && (!contentSubmitted || submissionInProgress)) {
            failedNotification(getString(R.string.unknown_error_retry));
            saveFailedSubmission();
        }
        // Called after any failure has been saved, so request tracking ends last.
        looperQuitter.serviceDestroyed();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        YLog.d(TAG, "Submit Services is removed");
        // Uses the same test as onDestroy. Because saveFailedSubmission flips both booleans, the
        // onDestroy that follows stopSelf does not repeat the failure.
        if (inspection != null && (!contentSubmitted || submissionInProgress)) {
            failedNotification(getString(R.string.unknown_error_removed));
            saveFailedSubmission();
        }
        stopSelf(startId);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Processes start messages one at a time in arrival order. Each message overwrites the shared
     * startId and type fields once it is handled.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            startId = msg.arg1;
            inspectionSubmissionType = msg.arg2;
            handleSubmitInspection();

        }
    }
}
