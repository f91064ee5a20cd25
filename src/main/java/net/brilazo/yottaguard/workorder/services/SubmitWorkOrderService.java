/*
 * Submits a work order to the server in the background. It picks the order, uploads each locally
 * stored photo, audio and video file to cloud storage, adds an attachment for each upload, and
 * then sends the order itself. onStartCommand hands the start id and an optional work order id to
 * a handler on a background HandlerThread. That handler runs all uploads synchronously and ends
 * with an asynchronous request whose outcome arrives in submitListener. On success the local media
 * files and the stored order are deleted; on failure, or if the service is destroyed before any
 * outcome, the order is saved back as new or in progress and an UPDATE_RECEIVER local broadcast
 * tells listeners to refresh.
 */
package net.brilazo.yottaguard.workorder.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import java.util.List;
import java.util.UUID;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.utils.LooperQuitter;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.api.builder.WorkOrderBuilder;
import net.brilazo.yottaguard.workorder.api.request.SubmitWorkOrderRequest;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.Audio;
import net.brilazo.yottaguard.workorder.model.Image;
import net.brilazo.yottaguard.workorder.model.Video;
import net.brilazo.yottaguard.workorder.model.WorkOrder;
import net.brilazo.yottaguard.workorder.model.WorkOrderAttachments;

public class SubmitWorkOrderService extends Service {
	
	
	private static final String TAG = SubmitWorkOrderService.class.getSimpleName();
	private YottaStorageService uploadService;
	private boolean contentSubmitted = false;
	/**
	 * Set in handleWorkOrderSubmission: the in-progress constant when an id came with the intent,
	 * otherwise the new constant. It selects the request type in submitWorkOrder and the state
	 * restored by saveFailedSubmission.
	 */
	private int workOrderSubmitType = 0;
	private String workOrderId = null;
	private WorkOrder workOrder;
	private YottaApplication application;
	private WorkOrderController controller;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private NotificationCompat.Builder mBuilder;
	private int lastStartId;
	private NotificationManager mNotifyManager;
	/**
	 * Set once a success or failure outcome has been handled, so onDestroy does not save the order
	 * again; after success the order has already been deleted, and saving it would store it back.
	 */
	private boolean submissionComplete = false;
	/**
	 * Wraps the service handler; requestStarted is called before the submit request runs,
	 * requestEnded in the result and string-failure callbacks, and serviceDestroyed in onDestroy.
	 */
	private LooperQuitter looperQuitter;
	/**
	 * Receives the outcome of the request started by submitWorkOrder. Each handled callback ends
	 * with stopSelf(lastStartId), which stops the service only if no later start has been
	 * delivered.
	 */
	private OnRequestListener submitListener = new OnRequestListener() {

		@Override
		public <T> void onRequestStart() {
		}

		@Override
		public <T> void onRequestResult(DataResult<T> result) {
			looperQuitter.requestEnded();
			// Success path: mark the notification complete, delete every local media file the
			// order names, remove the order through the controller, then notify listeners by local
			// broadcast.
			stopNotification();
			deleteContentFiles(workOrder);
			deleteFilesForWorkOrder();
			sendWOSubmittedMessage();
			submissionComplete = true;
			SubmitWorkOrderService.this.stopSelf(lastStartId);
		}

		@Override
		public <T> void onRequestFail(String errorMsg) {
			// Failure path: the notification shows the error text, and the order is stored back
			// with its pre-submit state.
			looperQuitter.requestEnded();
			failedNotification(errorMsg);
			saveFailedSubmission();
			submissionComplete = true;
			SubmitWorkOrderService.this.stopSelf(lastStartId);
		}

		@Override
		public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // The re-login notification is posted only when the stored login result shows an
            // expired token. submissionComplete is not set here, so when the service is destroyed
            // onDestroy saves the order back in its pre-submit state.
            boolean isUserRemoved = Utils.hasUserTokenExpired(
                    new LoginController(SubmitWorkOrderService.this).getLoginResult());
            if(isUserRemoved){
               showUnAuthorizedNotification();
            }
			SubmitWorkOrderService.this.stopSelf(lastStartId);
		}

		@Override
		public <T> void onRequestFail(DataResult<T> obj) {
		}

	};
	
	@Override
	public void onCreate() {
      // Every start is queued on this single background thread, so submissions run one at a time
      // in arrival order; the uploads in handleWorkOrderSubmission block, so they must stay off
      // the main thread.
      HandlerThread thread = new HandlerThread("ServiceStartArguments",
              Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      mServiceLooper = thread.getLooper();
      mServiceHandler = new ServiceHandler(mServiceLooper);
      looperQuitter = new LooperQuitter(mServiceHandler);
      super.onCreate();
	}

	/**
	 * The id travels with the message; the handler copies it to a field when its message runs.
	 */
	@Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Get the extra information from the intent
      Message msg = mServiceHandler.obtainMessage();
      msg.arg1 = startId;
      // A missing extra gives null, which selects the application's current work order as a new
      // submission.
      msg.obj = intent.getStringExtra("WORK_ORDER_ID");
      mServiceHandler.sendMessage(msg);
      
      // START_NOT_STICKY: the system does not recreate the service after killing its process, so
      // pending starts are not redelivered.
      return Service.START_NOT_STICKY;
   }
	
	private final class ServiceHandler extends Handler {
      public ServiceHandler(Looper looper) {
          super(looper);
      }
      @Override
      public void handleMessage(Message msg) {
      		// Runs on the background thread; workOrderId and lastStartId are read later by
      		// handleWorkOrderSubmission and the listener callbacks.
      		workOrderId = (String) msg.obj;
      		// Recorded before the submission is launched; the listener callbacks pass it to
      		// stopSelf.
      		lastStartId = msg.arg1;
      		handleWorkOrderSubmission();
      }
	}
  

	private void handleWorkOrderSubmission(){
		application = (YottaApplication)this.getApplication();
		
		String uniqueToken =  application.getAccessToken();
        String token = "";
       // Used if Application memory is cleaned by OS
        if(TextUtils.isEmpty(uniqueToken)){
                token = PrefManager.getString(application, "TOKEN", "");
        }else{
                token = uniqueToken;
        }
        
        // With neither source giving a token, the service shows a session message and stops
        // without loading or saving any order.
        if(TextUtils.isEmpty(token)) {
                Toast.makeText(application, R.string.session_corrupted, Toast.LENGTH_SHORT).show();
                stopSelf(lastStartId);
        }else{
                
			uploadService = new YottaStorageService(this);
			controller = new WorkOrderController(this);
			// 10002: in-progress submission, 10001: new submission
			if(workOrderId != null) {
				//Fetch the workOrder from DB, The work Order that we were in progress
				workOrder = controller.getWorkOrderForWorkOrderId(workOrderId);
				workOrderSubmitType = YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT;
			} else {
				//Get the current Work Order
				workOrder = application.getCurrentWorkOrder();
				workOrderSubmitType = YottaConstants.WORK_ORDER_NEW_SUBMIT;
			}
			

			// A null order stops the service with no notification; because workOrder stays null,
			// onDestroy saves nothing.
			if(workOrder != null) {
	         
	         mNotifyManager = (NotificationManager) 
	    			 getSystemService(Context.NOTIFICATION_SERVICE);
	         
	 			// The channel id is the same one UpdateMyWorkOrderSubmitService uses for its
	 			// builder.
	 			mBuilder = new NotificationCompat.Builder(this, "submit_inspection");
	 			mBuilder.setContentTitle(getString(R.string.submitting_work_order))
	             .setSmallIcon(R.drawable.icn_guard_notification);
						
						// Ongoing, indeterminate progress stays up while the uploads below run.
						showNotification(true, getString(R.string.submit_wo_inprogress));
						mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
						
						// Counting only attachments added in this run keeps attachments already on
						// the order out of the check. Example: 2 existing attachments and 3 local
						// files, with the network lost after the second upload: the list grows to
						// 4, 4 - 2 = 2 < 3, so the order is saved as failed and the request is
						// never sent.
						int attachedBefore = workOrder.attachments.size();
						uploadContentToAws(workOrder);
						if(workOrder.attachments.size() - attachedBefore < countLocalMedia(workOrder)) {
							failedNotification(getString(R.string.submit_wo_failed));
							saveFailedSubmission();
							submissionComplete = true;
							stopSelf(lastStartId);
						} else {
							submitWorkOrder(workOrder);
						}
	            
            } else {
				stopSelf(lastStartId);
            }

        }

	}

	/**
	 * Sends the order once uploads are done; the request type follows workOrderSubmitType and
	 * submitListener receives the outcome. requestStarted is called before execute so it always
	 * precedes the requestEnded call made from the listener.
	 */
	private void submitWorkOrder(WorkOrder order){
		SubmitWorkOrderRequest request = new SubmitWorkOrderRequest();
		request.requestDelegate = new WorkOrderBuilder<WorkOrder>(
															submitListener, 
															WorkOrder.class);
		if(workOrderSubmitType == YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT) {
			request.requestType = WorkOrderBuilder.WorkOrderRequest.SUBMIT_INPROGRESS_WORKORDER;
		} else {
			request.requestType = WorkOrderBuilder.WorkOrderRequest.SUBMIT_WORKORDER;
		}
		request.workOrder = order;
		request.context = SubmitWorkOrderService.this;
		looperQuitter.requestStarted();
		request.requestDelegate.execute(request);
	}
	
	
	/**
	 * Reuses the progress builder but posts under id 104. The action opens the login screen with
	 * the USER_LOGOUT action and request code 1901.
	 */
	private void showUnAuthorizedNotification() {
        
        // Reuses mBuilder, which exists because this only runs after handleWorkOrderSubmission
        // built it. A full, non-ongoing bar replaces the spinner so the notice can be dismissed.
        mBuilder.setProgress(100,100,false);
        mBuilder.setOngoing(false);
        
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        mBuilder.setSmallIcon(R.drawable.icn_guard_notification);
        
        style.bigText(this.getString(R.string.user_unauthorized_notification));
        mBuilder.setContentText(this.getString(R.string.user_unauthorized_notification));
        mBuilder.setStyle(style);
        
        // CLEAR_TASK together with NEW_TASK opens the login screen in a fresh task, dropping the
        // app's open activities.
        Intent resultIntent = new Intent(this, LoginActivity.class).setAction(YottaConstants.CLEANUP_TEXT)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent notificationPI = PendingIntent.getActivity(this, YottaConstants.CLEANUP_REQUESTCODE, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.addAction(0, this.getString(R.string.action_re_login), notificationPI);
        
      	mNotifyManager.notify(YottaConstants.CLEANUP_NOTIFICATION_ID, mBuilder.build());
       
    }

	private void showNotification(boolean indeterminate, String message){
	    // With indeterminate true this shows a spinner bar; with false and max 0 the bar is
	    // removed. Ongoing follows the same flag, so only an indeterminate notice cannot be swiped
	    // away.
	    mBuilder.setProgress(0, 0, indeterminate);
	    mBuilder.setContentText(message);
	    mBuilder.setOngoing(indeterminate);
	    mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
	}
	

     
  /**
   * Scans the services ActivityManager reports and matches this class's name; for this top-level
   * class the canonical name equals the binary name that getClassName returns.
   */
  public static boolean isServiceRunning(Context context) {
	    ActivityManager manager =
	    		(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service :
		    manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (service.service.getClassName().equals
			(SubmitWorkOrderService.class.getCanonicalName())) {
	            return true;
	        }
	    }
	    return false;
  }

	@Override public IBinder onBind(Intent intent) {
		  return null;// We do not support binding
	  }
	
	/**
	 * Counts entries with a non-empty local path in the same six lists uploadContentToAws walks,
	 * using the same path test. That is the number of attachments a run adds when the network
	 * stays up throughout.
	 */
	private int countLocalMedia(WorkOrder order) {
		int count = 0;
		for(Image image : order.media.images.beforeImages) { if(!TextUtils.isEmpty(image.localPath)) count++; }
		for(Image image : order.media.images.afterImages) { if(!TextUtils.isEmpty(image.localPath)) count++; }
		for(Audio audio : order.media.audios.beforeAudios) { if(!TextUtils.isEmpty(audio.localPath)) count++; }
		for(Audio audio : order.media.audios.afterAudios) { if(!TextUtils.isEmpty(audio.localPath)) count++; }
		for(Video video : order.media.videos.beforeVideos) { if(!TextUtils.isEmpty(video.localPath)) count++; }
		for(Video video : order.media.videos.afterVideos) { if(!TextUtils.isEmpty(video.localPath)) count++; }
		return count;
	}

	// Attachment type ids: 1 image, 2 voice, 3 video; status ids: 1 before, 2 after
	private void uploadContentToAws(WorkOrder workOrder) {
		// Network is checked before each upload and again after it. An item whose connection drops
		// during the upload gets its awsPath set but no attachment, which the count check in
		// handleWorkOrderSubmission then reports as a failure. The other five lists follow the
		// same pattern.
		for(Image image : workOrder.media.images.beforeImages) {
			if(NetworkConnection.isConnectedToNetwork(this)){
				if(!TextUtils.isEmpty(image.localPath)) {
					YLog.i(TAG,""+image.localPath);
					// awsPath is null when the local file no longer exists.
					image.awsPath = uploadImage(image.localPath);
					if(NetworkConnection.isConnectedToNetwork(this)){
						workOrder.attachments.add(getAttachmentForData(image, 1, 1));
					}
				}
			}
		}
		
		for(Image image : workOrder.media.images.afterImages) {
			if(NetworkConnection.isConnectedToNetwork(this)){
				if(!TextUtils.isEmpty(image.localPath)) {
					YLog.i(TAG,""+image.localPath);
					image.awsPath = uploadImage(image.localPath);
					if(NetworkConnection.isConnectedToNetwork(this)){
					workOrder.attachments.add(getAttachmentForData(image, 1, 2));
				}}
			} 

		}
		
		for(Audio audio : workOrder.media.audios.beforeAudios) {
			if(NetworkConnection.isConnectedToNetwork(this)){
				if(!TextUtils.isEmpty(audio.localPath)) {

					YLog.i(TAG,""+audio.localPath);
					audio.awsPath = uploadVoices(audio.localPath);
					if(NetworkConnection.isConnectedToNetwork(this)){
					workOrder.attachments.add(getAttachmentForData(audio, 2, 1));
				}}
			}

		}
		
		for(Audio audio : workOrder.media.audios.afterAudios) {
			if(NetworkConnection.isConnectedToNetwork(this)){
				if(!TextUtils.isEmpty(audio.localPath)) {
					YLog.i(TAG,""+audio.localPath);
					audio.awsPath = uploadVoices(audio.localPath);
					if(NetworkConnection.isConnectedToNetwork(this)){
					workOrder.attachments.add(getAttachmentForData(audio, 2, 2));
				}}
			}
		}
		
		for(Video video : workOrder.media.videos.beforeVideos) {
			if(NetworkConnection.isConnectedToNetwork(this)){
				if(!TextUtils.isEmpty(video.localPath)) {
					YLog.i(TAG,""+video.localPath);
					video.awsPath = uploadVideo(video.localPath);
					if(NetworkConnection.isConnectedToNetwork(this)){
						workOrder.attachments.add(getAttachmentForData(video, 3, 1));
					}
				}
			}
		}
		
		for(Video video : workOrder.media.videos.afterVideos) {
			if(NetworkConnection.isConnectedToNetwork(this)){
				if(!TextUtils.isEmpty(video.localPath)) {
					YLog.i(TAG,""+video.localPath);
					video.awsPath = uploadVideo(video.localPath);
					if(NetworkConnection.isConnectedToNetwork(this)){
						workOrder.attachments.add(getAttachmentForData(video, 3, 2));
					}
				}
			}
		}
	}

	private String uploadImage(String imagePath) {
		// Storage key: a random 36-character UUID followed by the 13-digit millisecond time, so
		// keys differ even for uploads in the same millisecond.
		String urlImage = UUID.randomUUID().toString() + System.currentTimeMillis();
		File file = null;
		String url = null;
		
		file = new File(imagePath);
		
		// A missing file returns null without calling the storage service.
		if (file.exists()) {
			YLog.d(TAG, " ImagePath " + imagePath);
			// The image is decoded into memory at full size before upload; decodeFile returns null
			// when the file cannot be decoded as an image.
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			url = uploadService.uploadImageFile(bitmap, urlImage);
			YLog.d(TAG, "AWS ImagePath " + url);
		}

		return url;
	}
	
	private String uploadVoices(String audioPath) {
		String urlImage = UUID.randomUUID().toString() + System.currentTimeMillis();
		File file = null;
		String url = null;
		
		file = new File(audioPath);
		
		if (file.exists()) {
			YLog.d(TAG, " AudioPath " + audioPath);
			// Audio is uploaded from its path without decoding, as video is below.
			url = uploadService.uploadAudioFile(audioPath, urlImage);
			YLog.d(TAG, "AWS AudioPath " + url);
		}

		return url;
	}
	
	private String uploadVideo(String videoPath) {
		String urlImage = UUID.randomUUID().toString() + System.currentTimeMillis();
		File file = null;
		String url = null;
		
		file = new File(videoPath);
		
		if (file.exists()) {
			YLog.d(TAG, " VideoPath " + videoPath);
			url = uploadService.uploadVideoFile(videoPath, urlImage);
			YLog.d(TAG, "AWS VideoPath " + url);
		}

		return url;
	}



    /**
     * Builds one attachment from an uploaded item. The uploaded URL comes from awsPath, and the
     * item's id is copied only when present, so the record's default id is otherwise kept. Both
     * codes are written as decimal strings, e.g. (video, 3, 2) gives type "3" and status "2".
     */
    private WorkOrderAttachments getAttachmentForData(Media media, int fileFormat, int fileTypeId){
        WorkOrderAttachments object = new WorkOrderAttachments();
        object.uploadedAttachment = media.awsPath;
        if(media.id != null){
            object.attchmentId = media.id;
        }
        object.attachmentTypeId = String.format("%d",fileFormat);
        object.attachmentStatusId = String.format("%d",fileTypeId);
        return object;
    }

	
	
	/**
	 * Turns the submit notice into a dismissible failure notice: the title changes and a full bar
	 * replaces the spinner.
	 */
	private void failedNotification(String errorMsg){
		mBuilder.setContentTitle(getString(R.string.submit_wo_failed));
		mBuilder.setProgress(100,100,false);
	   mBuilder.setOngoing(false);
	    mBuilder.setContentText(errorMsg);
	    mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
	}
	
   private void sendWOSubmittedMessage(){
      // A local broadcast reaches only receivers inside this app registered for UPDATE_RECEIVER.
      Intent intent = new Intent("UPDATE_RECEIVER");
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	


	private void stopNotification() {
	   mBuilder.setContentText(getString(R.string.submit_wo_completed)).setProgress(100,100,false);
	   mBuilder.setOngoing(false);
      mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
  }
  
   private void deleteFilesForWorkOrder() {
		// Removes the stored work order through the controller; the media files are deleted
		// separately by deleteContentFiles.
		controller.deleteWorkOrder(workOrder);
	}
   
   @Override
   public void onDestroy() {
   	// Covers the service stopping before a success or failure outcome, for example after the
   	// unauthorized callback: the order is stored back with its pre-submit state. A null workOrder
   	// means none was loaded, so nothing is saved.
   	if(!submissionComplete && workOrder != null){
   		saveFailedSubmission();
   	}
   	looperQuitter.serviceDestroyed();
   	super.onDestroy();
   }
   
   private void saveFailedSubmission() {
   	// An order loaded by id returns to INPROGRESS; the application's current order returns to NEW.
   	if(workOrderSubmitType == YottaConstants.WORK_ORDER_INPROGRESS_SUBMIT) {
   		workOrder.state = WorkOrderState.INPROGRESS;
   	} else {
   		workOrder.state = WorkOrderState.NEW;
   	}
   	
   	controller.saveWorkOrder(workOrder);
   	Intent intent = new Intent("UPDATE_RECEIVER");
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
   
   /**
    * Removes the local copy of every media file in all six lists after a successful submission.
    */
   private void deleteContentFiles(WorkOrder workOrder) {
      deleteImages(workOrder.media.images.beforeImages);
      deleteImages(workOrder.media.images.afterImages);
      deleteVideos(workOrder.media.videos.beforeVideos);
      deleteVideos(workOrder.media.videos.afterVideos);
      deleteAudios(workOrder.media.audios.beforeAudios);
      deleteAudios(workOrder.media.audios.afterAudios);
   }
   
   private void deleteImages(List<Image> images) {
      // A null list is skipped; entries with an empty path, or whose file is already gone, are
      // passed over.
      if(images == null) {
         return ;
      }
      File file = null;
      for(Image image : images){
         if(!TextUtils.isEmpty(image.localPath)) {
            file = new File(image.localPath);
            if (file.exists()) {
               YLog.d(TAG, " Delete ImagePath " + image.localPath);
               file.delete();
            }
         }
      }
   }
   
   private void deleteVideos(List<Video> videos) {
      if(videos == null) {
         return ;
      }
      File file = null;
      for(Video video : videos){
         if(!TextUtils.isEmpty(video.localPath)) {
            file = new File(video.localPath);
            if (file.exists()) {
               YLog.d(TAG, " Delete VideoPath " + video.localPath);
               file.delete();
            }
         }
      }
   }
   
   private void deleteAudios(List<Audio> audios) {
      if(audios == null) {
         return ;
      }
      File file = null;
      for(Audio audio : audios){
         if(!TextUtils.isEmpty(audio.localPath)) {
            file = new File(audio.localPath);
            if (file.exists()) {
               YLog.d(TAG, " Delete Audio Path " + audio.localPath);
               file.delete();
               // Audio entries also have localPath cleared after deletion; image and video entries
               // keep theirs.
               audio.localPath = null;
            }
         }
      }
   }

   private int getServiceInUse(){

      // Falls back to the template work order service index when no preference is stored.
      int serviceInUse = PrefManager.getInt(this, "SERVICE_IN_USE",
              YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
      return serviceInUse;
   }

	
}
