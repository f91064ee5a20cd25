/*
 * Base Android view for one inspection question. It holds the question, the editable flag and the
 * media and comment buttons that subclasses look up, and it turns user actions into changes on the
 * question model. Those changes are then reported to the InspectionUpdateListener. The picture,
 * voice and video buttons record this view in Session as the current question and open
 * InspectionMediaActivity. The attach callbacks later add an Image, Audio or Video to the question
 * or to the Session table row, clear the signature, save, and refresh the icons. Subclasses supply
 * the failed and normal backgrounds, and must assign the question and the buttons before the
 * refresh or popup code runs.
 */
package net.brilazo.yottaguard.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.ImageEditActivity;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaguard.inspection.adapters.QuestionCodesAdapter;
import net.brilazo.yottaguard.inspection.listeners.InspectionUpdateListener;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.InspectionCodes;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.inspection.model.TableViewRows;
import net.brilazo.yottaguard.model.Audio;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.Video;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YottaConstants;

public abstract class BaseQuestionView extends LinearLayout implements View.OnClickListener{

	protected ImageButton image;
	protected ImageButton video;
	protected ImageButton voice;
	protected ImageButton comments;
	protected ImageButton addContent;
	protected TextView questionTxt;
	protected Context mContext;
	protected Question question;
	protected boolean isEditable = true;

	private QuestionCodesAdapter codesAdapter;
	private InspectionUpdateListener inspectionUpdateListener;

	/**
	 * Handles the add-content popup: the quotes item opens the code list and the fail item opens
	 * the fail dialog. Other ids fall through, and the listener returns false for every item.
	 */
	private IconizedMenu.OnMenuItemClickListener inspectionActionListener = new IconizedMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {

			switch (item.getItemId()) {
				case R.id.show_question_quotes:
					showQuotes();
					break;
				case R.id.fail_question:
					failQuestion();
					break;
			}
			return false;
		}
	};

	public BaseQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public BaseQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BaseQuestionView(Context context) {
		super(context);
		init(context);
	}

	public Question getQuestion() {
		return question;
	}

	/**
	 * Only stores the context; subclasses add their own init overloads that set the question and
	 * build the layout.
	 */
	public void init(Context context) {
		this.mContext = context;
	}

	/**
	 * The five methods below pass straight through to this listener with no null check, so it must
	 * be set before any save, clear or refresh is triggered.
	 */
	public void setInspectionUpdateListener(InspectionUpdateListener listener) {
		inspectionUpdateListener = listener;
	}

	public void saveInspection() {
		inspectionUpdateListener.saveInspection();
	}

	public void clearSign() {
		inspectionUpdateListener.clearSignature();
	}

	public boolean updateInspectionFollowUps(PossibleAnswer answer) {
		return inspectionUpdateListener.updateFollowupQuestions(answer);
	}

	public boolean clearInspectionFollowUps(PossibleAnswer answer) {
		return inspectionUpdateListener.clearFollowupQuestions(answer);
	}

	public void refreshInspectionUI() {
		inspectionUpdateListener.refreshInspectionUI();
	}

	protected void viewQuestionVideos(View view){
		browseVideo();
	}

	protected void viewQuestionAudios(View view){
		playVoice();
	}

	protected void viewQuestionPicture(View view){
		browseImage();
	}

	/**
	 * The dialog opens when the view is editable, or read-only when notes already exist. A
	 * non-editable question with null or empty notes gets no dialog at all.
	 */
	protected void addComments(View view) {

		boolean viewComment = isEditable || (question.notes != null &&
				question.notes.length() > 0);

		if(viewComment) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			View commentView = inflate(mContext, R.layout.question_comment_view, null);
			final EditText comment = (EditText) commentView.findViewById(R.id.question_comment_content);
			comment.setText(question.notes);
			builder.setView(commentView);

			if (isEditable) {

				// Puts the cursor after the existing text so typing appends to it.
				if (!TextUtils.isEmpty(question.notes))
					comment.setSelection(question.notes.length());

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A changed comment voids any signature, so it is cleared before the save;
						// the refresh then switches the comment icon to its "added" drawable.
						question.notes = comment.getText().toString();

						clearSign();
						saveInspection();
						refreshMediaActions();
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
			}
			else {
				// Read-only mode has no buttons, so the dialog closes only by touching outside it
				// (enabled below) or by going back.
				comment.setEnabled(isEditable);
				((InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).
						hideSoftInputFromWindow(comment.getWindowToken(), 0);
			}

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	public void refresh() {
		refreshMediaActions();
	}

	protected void refreshMediaActions() {

		// The null check on image guards all five buttons. A view that sets image is assumed to
		// have set voice, video, comments and addContent too.
		if(image != null){

			int picturesCount = question.attachments.images.size();
			// Each icon shows only whether attachments exist: 0 images gives pictures_drawable,
			// and 1 or 3 give pictures_added_drawable.
			image.setImageResource( picturesCount > 0 ? R.drawable.pictures_added_drawable
					: R.drawable.pictures_drawable);
			int voiceCount = question.attachments.audios.size();
			voice.setImageResource( voiceCount > 0 ? R.drawable.audio_added_drawable :
					R.drawable.audio_drawable);
			int videoCount = question.attachments.videos.size();
			video.setImageResource( videoCount > 0 ? R.drawable.video_added_drawable :
					R.drawable.video_drawable);

			// Attachment-type questions skip this, so their add-content button and comment icon
			// stay as the layout set them.
			if(question.questionTypeId != QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
				addContent.setVisibility(VISIBLE);
				comments.setImageResource(TextUtils.isEmpty(question.notes) ?
						R.drawable.comments_drawable : R.drawable.comments_added_drawable);
			}
		}
	}

	protected abstract void resetQuestionBg();

	protected abstract void setFailedBg();
	
	/**
	 * Builds the Image record with GPS only when a location was given, and adds it to this view's
	 * question. The save happens inside editCapturedMedia, after any watermarking.
	 */
	public void onPictureAttached(String imageName, Location location, String thumbnailImgName, boolean editAfterCapture) {

		Image inspectionImage = new Image();
		inspectionImage.localPath = imageName;
		inspectionImage.attachmentName = thumbnailImgName;

		if(location != null) {

			inspectionImage.latitude = location.getLatitude();
			inspectionImage.longitude = location.getLongitude();
		}
		question.attachments.images.add(inspectionImage);
		clearSign();

		editCapturedMedia(imageName, editAfterCapture);
	}
	
	public void onPictureAttachedToTable(String imageName, Location location, String thumbnailImgName, boolean editAfterCapture) {

		Image inspectionImage = new Image();
		inspectionImage.localPath = imageName;
		inspectionImage.attachmentName = thumbnailImgName;

		if(location != null) {

			inspectionImage.latitude = location.getLatitude();
			inspectionImage.longitude = location.getLongitude();
		}

		TableViewRows tableRow = Session.getInspectionTableRow();

		// The row id is stored only when positive, as a plain decimal string (42 becomes "42").
		// For 0 or a negative id the image's row-id field is left unset.
		if(tableRow.inspectionTableViewRowId > 0) {

			inspectionImage.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", tableRow.inspectionTableViewRowId);
		}
		tableRow.attachments.images.add(inspectionImage);
		clearSign();

		editCapturedMedia(imageName, editAfterCapture);
	}

	/**
	 * Reads the question from Session rather than this view's field, so the watermark uses the
	 * question recorded when the media activity was opened. The watermark is inspection name, site
	 * and category, or null for attachment-type questions.
	 */
	private void editCapturedMedia(String imagePath, boolean editAfterCapture) {

		Question question = Session.getCurrentQuestion().getQuestion();
		Inspection inspection = ((YottaApplication) mContext.getApplicationContext()).getCurrentInspection();
		String[] watermarkDetails = null;

		if(editAfterCapture) {

			Intent imageEdit = new Intent(mContext, ImageEditActivity.class);

			// Attachment questions get no watermark details
			if (question.questionTypeId != QuestionTypes.ATTACHMENTS.getQuestionTypeId())
				watermarkDetails = new String[]{inspection.inspectionName, inspection.site,
				question.categoryName};

			// startActivity returns at once, so the save and refresh below run before the editor
			// has touched the image.
			imageEdit.putExtra("IMAGE_PATH", imagePath);
			imageEdit.putExtra("IMAGE_WARTER_MARK_DETAILS", watermarkDetails);
			mContext.startActivity(imageEdit);
		}
		else {

			// Without editing, the image is decoded scaled down to the screen size and saved back
			// over the same path with the watermark. A missing file or failed decode skips this
			// but still saves the inspection.
			File file = new File(imagePath);

			if(file.exists()) {

				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int screenWidth = metrics.widthPixels;
				int screenHeight = metrics.heightPixels;

				Bitmap originalBitmap = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), screenWidth, screenHeight);

				if(originalBitmap != null) {

					if (question.questionTypeId != QuestionTypes.ATTACHMENTS.getQuestionTypeId())
						watermarkDetails = new String[]{inspection.inspectionName, inspection.site,
								question.categoryName};

					Utils.saveMarkedImage(imagePath, originalBitmap, false, watermarkDetails);
					// Frees the decoded pixels once the marked copy is written.
					originalBitmap.recycle();
				}
			}
		}

		saveInspection();
		refreshMediaActions();
	}

	private void saveFreeMarkedImage(String imageFile)
	{
	}

	/**
	 * Voice and video attachments go straight to the question and are saved immediately, with no
	 * editing step.
	 */
	public void onVoiceAttached(String voiceFile, String thumbnailVoiceName) {

		Audio audio = new Audio();
		audio.localPath = voiceFile;
		audio.attachmentName =  thumbnailVoiceName;
		question.attachments.audios.add(audio);
		clearSign();
		saveInspection();
		refreshMediaActions();
	}
	
	public void onVideoAttached(String videoFile, String thumbnailVideoName) {

		Video video = new Video();
		video.localPath = videoFile;
		video.attachmentName =  thumbnailVideoName;
		question.attachments.videos.add(video);
		clearSign();
		saveInspection();
		refreshMediaActions();
	}
	
	/**
	 * Same row-id rule as for table pictures. The refresh afterwards counts only the question's
	 * own attachments, so row media does not change these icons.
	 */
	public void onVoiceAttachedToTable(String voiceFile, String thumbnailVoiceName) {

		Audio audio = new Audio();
		audio.localPath = voiceFile;
		audio.attachmentName =  thumbnailVoiceName;

		TableViewRows row = Session.getInspectionTableRow();
		if(row.inspectionTableViewRowId > 0) {

			audio.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", row.inspectionTableViewRowId);
		}
		row.attachments.audios.add(audio);
		clearSign();
		saveInspection();
		refreshMediaActions();
	}
	
	public void onVideoAttachedToTable(String videoFile, String thumbnailVideoName) {

		Video video = new Video();
		video.localPath = videoFile;
		video.attachmentName =  thumbnailVideoName;

		TableViewRows row = Session.getInspectionTableRow();
		if(row.inspectionTableViewRowId > 0) {

			video.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", row.inspectionTableViewRowId);
		}
		row.attachments.videos.add(video);
		clearSign();
		saveInspection();
		refreshMediaActions();
	}

	/**
	 * The media activity reads the mode, the flow and IS_EDIT_MODE from these extras, and it gets
	 * this view's editable flag.
	 */
	protected void startMediaActivity(int mediaMode, int mediaFlow){

		Intent inspectionMedia = new Intent(mContext, InspectionMediaActivity.class);
		inspectionMedia.putExtra("INSPECTION_MEDIA_MODE",mediaMode);
		inspectionMedia.putExtra("INSPECTION_MEDIA_FLOW",mediaFlow);
		inspectionMedia.putExtra("IS_EDIT_MODE",isEditable);
		mContext.startActivity(inspectionMedia);
	}

	private void playVoice() {
		// Session must point at this view before the activity starts, because the attach callbacks
		// and editCapturedMedia look the question up there.
		Session.setCurrentQuestion(this);
		startMediaActivity(YottaConstants.INSPECTION_MEDIA_MODE_VOICE, InspectionMediaActivity.INSPECTION_MEDIA_MODE_QUESTION);
	}
	
	private void browseVideo() {
		Session.setCurrentQuestion(this);
		startMediaActivity(YottaConstants.INSPECTION_MEDIA_MODE_VIDEO, InspectionMediaActivity.INSPECTION_MEDIA_MODE_QUESTION);
	}

	private void browseImage() {

		Session.setCurrentQuestion(this);
		startMediaActivity(YottaConstants.INSPECTION_MEDIA_MODE_PICTURE, InspectionMediaActivity.INSPECTION_MEDIA_MODE_QUESTION);
	}
	
	protected void shortToast(String status) {
		Toast.makeText(this.mContext, status, Toast.LENGTH_SHORT).show();
	}

	/**
	 * If the layout has no question text view, nothing here runs, including the required icon and
	 * the help text.
	 */
	protected void setQuestionString(LinearLayout parentContainer) {

		questionTxt = (TextView) parentContainer.findViewById(R.id.inspection_question);

		if (questionTxt != null) {

			questionTxt.setText(question.description);
			questionTxt.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);

			if(question.isRequired)
				((ImageView)parentContainer.findViewById(R.id.question_isrequired_icon)).
						setVisibility(View.VISIBLE);

			setQuestionHelpText(questionTxt);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The three media handlers receive null as their view; only the comment and popup handlers
		// get the clicked view.
		switch (v.getId()) {

		case R.id.inspection_picture_action:
			viewQuestionPicture(null);
			break;
		case R.id.inspection_voice_action:
			viewQuestionAudios(null);
			break;
		case R.id.inspection_video_action:
			viewQuestionVideos(null);
			break;
		case R.id.inspection_comments_action:
			addComments(v);
			break;
		case R.id.inspection_add_content:
			showActionPopup(v);
			break;
		}
	}

	/**
	 * The popup is anchored to addContent, not to the clicked view. Items are only ever switched
	 * on here: quotes when at least one code review exists, and fail when editable.
	 */
	private void showActionPopup(View iconView) {

		IconizedMenu actionPopup = new IconizedMenu(mContext, addContent);
		actionPopup.setOnMenuItemClickListener(inspectionActionListener);
		actionPopup.getMenuInflater().inflate(R.menu.inspection_question_actions_menu,
				actionPopup.getMenu());

		if(question.accountQuestionCodeReviews != null && question.accountQuestionCodeReviews.size() > 0)
			actionPopup.getMenu().findItem(R.id.show_question_quotes).setVisible(true);

		if(isEditable)
			actionPopup.getMenu().findItem(R.id.fail_question).setVisible(true);

		actionPopup.show();
	}

	protected void setQuestionHelpText(TextView questionTxt) {

		// The help icon and click handler are added only for non-empty help text, so questions
		// without it stay plain text.
		if(!TextUtils.isEmpty(question.helpText)) {

			questionTxt.setOnClickListener(questionHelpClickListener);
			questionTxt.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icn_question_help, 0, 0, 0);
		}
	}

	private View.OnClickListener questionHelpClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			showQuestionHelpText(question.helpText);
		}
	};

	private void showQuestionHelpText(String questionHelpText) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		View helpTextView = inflate(mContext, R.layout.question_help_view, null);
		((TextView)helpTextView.findViewById(R.id.question_help_content)).setText(questionHelpText);
		builder.setView(helpTextView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		builder.create().show();
	}

	/**
	 * OK marks the question failed only when editable, and Reset (editable only) unmarks it. Each
	 * change repaints the background, clears the signature and saves. In read-only mode OK just
	 * closes.
	 */
	private void failQuestion() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if(isEditable) {
					question.isFailedQuestion = true;
					setFailedBg();
					clearSign();
					saveInspection();
				}
				dialog.cancel();
			}
		});

		if(isEditable)
			builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					question.isFailedQuestion = false;
					resetQuestionBg();
					clearSign();
					saveInspection();
				}
			});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.fail_question_alert);
		dialog.show();
	}

	private void showQuotes() {

		// The selected count is taken when the dialog opens so that OK and Reset can tell whether
		// the selection changed. For example, 2 selected at open and 1 ticked gives 3, not 2, so
		// the signature is cleared. Swapping one tick for another leaves 2 and keeps it.
		int selectedCodesCount = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		View codesView = inflate(mContext, R.layout.inspection_question_codes, null);
		ListView codesList = (ListView)codesView.findViewById(R.id.codes_listView);

		if(question.accountQuestionCodeReviews != null && question.accountQuestionCodeReviews.size() > 0){

			codesAdapter = new QuestionCodesAdapter(mContext, question.accountQuestionCodeReviews, isEditable);
			selectedCodesCount = codesAdapter.getSelectedCodesCount();
			codesList.setAdapter(codesAdapter);
			codesList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Disallow the touch request for parent scroll on touch of child view
					view.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		}

		builder.setView(codesView);
		// Not cancelable, so only the dialog buttons close it.
		builder.setCancelable(false);
		builder.setTitle(R.string.codes_list_title);

		final int finalInitialCount = selectedCodesCount;
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if(isEditable) {

					if(finalInitialCount != codesAdapter.getSelectedCodesCount())
						clearSign();

					saveInspection();
				}
				dialog.cancel();
			}
		});

		if(isEditable)
			builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Reset sets every code in the model to false, then compares the adapter's count
				// with the count at opening before saving.
				for(InspectionCodes inspectionCode : question.accountQuestionCodeReviews)
					inspectionCode.value = false;
				if(finalInitialCount != codesAdapter.getSelectedCodesCount())
					clearSign();
				saveInspection();
			}
		});

		builder.create().show();
	}
}
