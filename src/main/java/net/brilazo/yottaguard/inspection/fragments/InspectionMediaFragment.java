/*
 * Shows one kind of media attached to the current inspection question in a grid and lets the user
 * open, add, name and delete it. The kind is fixed by the mode argument: 0 for images, 1 for
 * videos, 2 for voice recordings. Adding starts a camera, gallery or recorder activity for a
 * result. onActivityResult stores or copies the file and records its path in imagePath, videoPath
 * or voicePath, then opens a naming dialog. The dialog's listener attaches the named media to the
 * Session question and refreshes the grid, so the path field must still hold that file when the
 * dialog answers. A GoogleApiClient connected in onAttach supplies the last known location that is
 * stored with each image.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.activities.MapsActivity;
import net.brilazo.yottaguard.activities.VideoActivity;
import net.brilazo.yottaguard.activities.VoiceRecorderActivity;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.fragments.ImagePreviewFragment;
import net.brilazo.yottaguard.fragments.MediaBaseFragment;
import net.brilazo.yottaguard.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionMediaDetailsGridAdapter;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.fragments.VoicePlayerFragment;

public class InspectionMediaFragment extends MediaBaseFragment implements
        AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener,
        View.OnClickListener,
        FragmentLifeCycle,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = InspectionMediaFragment.class.getSimpleName();
    private GridView mediaGrid;
    private ImageButton addInspectionMedia;
    /**
     * Read from the arguments in onCreateView; any value other than 0, 1 or 2 shows the image
     * list, and the add button then does nothing because onClick has no matching case.
     */
    private int mode = 0;
    private Question currentQuestion;
    private InspectionMediaDetailsGridAdapter adater;
    private ActionMode contextActionMode;
    /**
     * These three paths carry a file from the moment it is stored until the naming dialog answers;
     * saveNameListener reads them then, so nothing may overwrite them in between.
     */
    private String imagePath;
    private String videoPath;
    private String voicePath;
    /**
     * The request codes also serve as the dialog "source". Gallery picks are reported as the
     * CAPTURE codes, so the listener only needs to tell apart images, videos and voice.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int RECORD_VOICE_ACTIVITY_REQUEST_CODE = 300;
    public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 400;
    public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 500;
    private GoogleApiClient mGoogleApiClient;
    private Location selectedLocation;

    /**
     * The type is stored under the key that onCreateView reads, so fragments must be built here
     * for mode to be set.
     */
    public static InspectionMediaFragment getInstance(int type) {
        InspectionMediaFragment fragment = new InspectionMediaFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("INSPECTION_MEDIA_MODE", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // Connecting this early gives the client time to be ready before a photo is named;
        // onConnected then fetches a location once.
        setupGoogleApiClient();
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Pairs with the connect() in onAttach, so the client lives exactly as long as the
        // attachment.
        mGoogleApiClient.disconnect();
        super.onDetach();
    }

    private void setupGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_inspection_media_grid_layout, container, false);
        // getArguments() is null unless the fragment came from getInstance, and then this line
        // throws.
        mode = getArguments().getInt("INSPECTION_MEDIA_MODE");
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("INSPECTION_IMAGE_PATH", imagePath);
        }

        // Without a current question the activity is closed and the views and adapter are never
        // bound; that is why later code checks adater for null.
        if (Session.getCurrentQuestion() != null) {
            currentQuestion = Session.getCurrentQuestion().getQuestion();
            addInspectionMedia = view.findViewById(R.id.add_inspection_media);
            mediaGrid = view.findViewById(R.id.inspection_media_grid);
            mediaGrid.setOnItemClickListener(this);

            InspectionMediaActivity inspectionMediaActivity = (InspectionMediaActivity) getActivity();
            // Only an editable host gets multi-select deletion and the add button; otherwise the
            // grid is read-only, but tapping an item still opens it.
            if (inspectionMediaActivity != null && inspectionMediaActivity.isEditable()) {
                mediaGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                mediaGrid.setMultiChoiceModeListener(this);
                addInspectionMedia.setOnClickListener(this);
                addInspectionMedia.setVisibility(View.VISIBLE);
            } else {
                addInspectionMedia.setVisibility(View.GONE);
            }
            adater = getAdapter(mode);
            mediaGrid.setAdapter(adater);
        } else {
            shortToast(R.string.unknown_error);
            requireActivity().finish();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Media may have been attached while another activity was on top, so the grid is redrawn
        // on every return.
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INSPECTION_IMAGE_PATH", imagePath);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Nothing in the action menu changes with the selection, so there is nothing to update.
        return true;
    }

    /**
     * Picks the attachment list that matches the mode, falling back to images for unknown modes.
     */
    private InspectionMediaDetailsGridAdapter getAdapter(int mode) {
        if (mode == 0) {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentQuestion.attachments.images);
        } else if (mode == 1) {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentQuestion.attachments.videos);
        } else if (mode == 2) {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentQuestion.attachments.audios);
        } else {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentQuestion.attachments.images);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        // Media.type selects the viewer: 1 opens the image preview, 3 the video activity, and 2 a
        // voice player dialog. Other types are ignored.
        Media media = adater.getItem(index);
        if (media.type == 1) {
            Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
            // The clicked grid position is the starting page within the full list built by
            // getQuestionImages, so the user can swipe through every image of the question.
            intent.putExtra("PREVIEW_PAGE", index);
            intent.putExtra("MEDIA_MODE", ImagePreviewFragment.MEDIA_INSPECTION);
            intent.putExtra("IMAGE_PREVIEW_LIST", getQuestionImages());
            startActivity(intent);
        } else if (media.type == 3) {
            String localPath = media.localPath;
            String awsPath = media.awsPath;
            String videoToPlay;
            // A local copy is preferred; when localPath is null the media has only its awsPath,
            // and that is what plays.
            if (localPath != null) {
                videoToPlay = localPath;
            } else {
                videoToPlay = awsPath;
            }
            Intent intentVideo = new Intent(getActivity(), VideoActivity.class);
            intentVideo.putExtra("VIDEO_PATH", videoToPlay);
            startActivity(intentVideo);
        } else if (media.type == 2) {
            String localPath = media.localPath;
            String awsPath = media.awsPath;
            String videoToPlay;
            if (localPath != null) {
                videoToPlay = localPath;
            } else {
                videoToPlay = awsPath;
            }
            // The variable holds the voice file path even though it is named for video.
            VoicePlayerFragment.newInstance(videoToPlay)
                    .show(getActivity().getSupportFragmentManager(), "voicePlay");
        }
    }


    /**
     * True when at least one activity matches the intent under the default category.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getActivity().getPackageManager().
                queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * For each selected media, scans the adapter list and removes the entries whose localPath
     * matches case-insensitively, then deletes that file. Entries without a localPath never match,
     * so remote-only media stays. Example: selecting a.jpg in [a.jpg, b.jpg] leaves [b.jpg] and
     * deletes a.jpg from disk. Any exception is only logged, and the cleanup below still runs.
     */
    private void deleteMedia(HashMap<Integer, Media> mediaSelected) {
        try {
            for (Map.Entry<Integer, Media> entry : mediaSelected.entrySet()) {
                String localpath = entry.getValue().localPath;
                for (int i = 0; i <= adater.getList().size() - 1; i++) {
                    String inFileName = adater.getList().get(i).localPath;
                    if (inFileName != null && inFileName.equalsIgnoreCase(localpath)) {
                        adater.getList().remove(i);
                        File file = new File(inFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            YLog.e(TAG, "deleteMedia() :: " + e.toString());
        }

        // After deletion, the selection is reset and a local "Refresh" broadcast is sent so
        // receivers can reload.
        clearSignForInspection();
        adater.clearSelection();
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("Refresh"));
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.item_delete) {
            deleteMedia(adater.getSelection());
            // Finishing the mode triggers onDestroyActionMode, which clears the adapter selection.
            actionMode.finish();
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Kept so clearContxtualActionBar can close the mode when the page is left.
        this.contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        adater.clearSelection();
        actionMode.finish();
        // Cleared so clearContxtualActionBar does not finish a mode that has already ended.
        contextActionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The grid's checked count already includes this change. A count of 1 uses the singular
        // string; any other count, including 0, is shown as a number plus the plural string, for
        // example "3 " followed by items_selected.
        int selectCount = mediaGrid.getCheckedItemCount();
        if (checked) {
            adater.setNewSelection(position, adater.getItem(position));
        } else {
            adater.removeSelection(position);
        }

        if (selectCount != 1) {
            mode.setSubtitle(String.format("%s %s", selectCount, getString(R.string.items_selected)));
        } else {
            mode.setSubtitle(getString(R.string.one_item_selected));
        }
    }

    /**
     * Builds the preview list from the Session question, taking localPath when it is non-empty and
     * awsPath otherwise. It returns an empty list when there is no current question.
     */
    private ArrayList<String> getQuestionImages() {
        ArrayList<String> alImages = new ArrayList<>();
        if (Session.getCurrentQuestion() != null) {
            Question question = Session.getCurrentQuestion().getQuestion();
            for (Image image : question.attachments.images) {
                if (TextUtils.isEmpty(image.localPath)) {
                    alImages.add(image.awsPath);
                } else {
                    alImages.add(image.localPath);
                }
            }
        }
        return alImages;
    }

    @Override
    public void onClick(View v) {
        // Routes the add button to the action for the current mode.
        if (v.getId() == R.id.add_inspection_media) {
            switch (mode) {
                case 0:
                    onAddPicture();
                    break;

                case 1:
                    onAddVideo();
                    break;

                case 2:
                    onAddVoice();
                    break;
            }
        }
    }

    /**
     * Each request code follows the same pattern: OK goes on to store the media and ask for a
     * name, cancel is only logged, and any other result shows a retry toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The camera has already written the photo to imagePath, set in captureImage, so
                // only the name is missing.
                showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            } else if (Activity.RESULT_CANCELED == resultCode) {
                YLog.d(TAG, "Photo captured canceled");
            } else {
                YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
            }

        } else if (CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE == requestCode) {

            if (Activity.RESULT_OK == resultCode) {
                // The returned content URI is turned into a file path, and the video is copied
                // into an app file; with true, the camera's original is deleted afterwards.
                String videoPath = getPath(data.getData());
                if (videoPath != null) {
                    processVideoCaptured(videoPath, true);
                    if (this.videoPath != null) {
                        showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                    }
                } else {
                    shortToast(getString(R.string.not_local_file));
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                YLog.d(TAG, "Video captured canceled");
            } else {
                YLog.w(TAG, "Video captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
            }
        } else if (RECORD_VOICE_ACTIVITY_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The recorder returns the file path as an extra, and it is stored before the
                // dialog can read it.
                processRecordedVoice(data);
                showSetNameAlert(RECORD_VOICE_ACTIVITY_REQUEST_CODE);
            } else if (Activity.RESULT_CANCELED == resultCode) {
                YLog.d(TAG, "record Voice Cancelled");
            } else if (YottaConstants.MEDIA_VOICE_RECORDING_INTERRUPTED == resultCode) {
                shortToast(String.format("Cannot record voice, %s, please try again", getString(R.string.recording_stopped_early)));
            } else {
                YLog.w(TAG, "record voice error (code= " + requestCode + ", data= " + data + ")");
                shortToast("Cannot record voice, error occurred (code=" + resultCode + "), please try again");
            }

        } else if (PICK_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                String imagePath = getPath(data.getData());
                if (imagePath != null) {
                    // The picked image is copied into a new app file, and the dialog uses the
                    // CAPTURE code so the listener treats it like a camera photo.
                    processPhotoCaptured(imagePath);
                    if (this.imagePath != null) {
                        showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                } else {
                    shortToast(getString(R.string.not_local_file));
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                YLog.d(TAG, "Photo captured canceled");
            } else {
                YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
            }
        } else if (PICK_VIDEO_ACTIVITY_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                String videoPath = getPath(data.getData());
                if (videoPath != null) {
                    // With false, the gallery original is kept and only the copy belongs to the
                    // question.
                    processVideoCaptured(videoPath, false);
                    if (this.videoPath != null) {
                        showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                    }
                } else {
                    shortToast(getString(R.string.not_local_file));
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                YLog.d(TAG, "Video captured canceled");
            } else {
                YLog.w(TAG, "Video captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
            }
        }
    }

    /**
     * imagePath is replaced with a fresh file before the copy, so later resizing and deletion
     * touch only the app copy and never the gallery original. It is cleared when the source is
     * missing or cannot be copied.
     */
    private void processPhotoCaptured(String imageData) {
        imagePath = MediaUtils.createFile(getActivity(), 1).getAbsolutePath();
        if (imageData != null) {
            File to_mediaFile = new File(imagePath);
            File from = new File(imageData);
            if (from.exists()) {
                try {
                    Utils.copyFile(from, to_mediaFile);
                } catch (IOException e) {
                    to_mediaFile.delete();
                    imagePath = null;
                    shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
                }
            } else {
                to_mediaFile.delete();
                imagePath = null;
                shortToast(getString(R.string.not_local_file));
            }
        }
    }


    private void processRecordedVoice(Intent data) {
        voicePath = data.getStringExtra("VOICE_PATH");
    }

    private void addVoiceToInspection(String voiceName) {
        Session.getCurrentQuestion().onVoiceAttached(voicePath, voiceName);
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the location, shrinks the file in place, and attaches it with the name and
     * vignette flag. Resetting selectedLocation afterwards matters: getLatestLocation returns
     * early without permission, and the next photo must not inherit this photo's location.
     */
    private void processPhotoCaptured(String imageDescription, boolean isVignette) {
        getLatestLocation();
        reduceImageSize();

        Session.getCurrentQuestion().onPictureAttached(imagePath,selectedLocation, imageDescription, isVignette);
        selectedLocation = null;
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }


    /**
     * Decodes the image scaled down to the screen size, deletes the original, and writes the
     * bitmap back to the same path as a JPEG at quality 50. Decoding has to come before the delete
     * because the bitmap is read from that file. Both IOException and NullPointerException are
     * only logged.
     */
    private void reduceImageSize() {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            if ((imagePath != null) && (imagePath.length() > 0)) {
                File fileImage = new File(imagePath);
                DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                int screenWidth = displaymetrics.widthPixels;
                int screenHeight = displaymetrics.heightPixels;
                Bitmap tBitmap = Utils.decodeScaledDownBitmap(fileImage.getAbsolutePath(), screenWidth, screenHeight);
                if (tBitmap == null) {
                    return;
                }
                if (fileImage.exists()) {
                    fileImage.delete();
                }
                try (FileOutputStream fs = new FileOutputStream(fileImage);
                     BufferedOutputStream bs = new BufferedOutputStream(fs)) {
                    tBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bs);
                    bs.flush();
                }
                tBitmap.recycle();
            }

        } catch (IOException e) {
            YLog.e("Utils.java", "" + e.getMessage());
        } catch (NullPointerException e) {
            YLog.e("Utils.java", "" + e.getMessage());
        }

    }


    /**
     * Copies the video into a new app file and points videoPath at it. A captured source is
     * deleted after a successful copy; a picked one is left where it was.
     */
    private void processVideoCaptured(String videoData, boolean selectedFromCapture) {
        if (videoData != null) {
            videoPath = MediaUtils.createFile(getActivity(), 3).getPath();
            File to_mediaFile = new File(videoPath);
            File from_path = new File(videoData);
            if (from_path.exists()) {
                try {
                    Utils.copyFile(from_path, to_mediaFile);
                    if (selectedFromCapture) {
                        from_path.delete();
                    }
                } catch (IOException e) {
                    to_mediaFile.delete();
                    videoPath = null;
                    shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
                }
            }
        }
    }

    private void addVideoWithName(String videoName) {
        Session.getCurrentQuestion().onVideoAttached(videoPath, videoName);
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    public void onAddPicture() {
        // Questions of the ATTACHMENTS type take existing images from the gallery; every other
        // question type uses the camera.
        if (Session.getCurrentQuestion().getQuestion().questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
            pickImagesFromGallery();
        } else {
            captureImage();
        }
    }

    private void captureImage() {
        String action = "android.media.action.IMAGE_CAPTURE";
        Intent captureIntent = new Intent(action);
        // When no activity can handle the capture intent, nothing starts and the user gets no
        // feedback.
        if (captureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File mediaFile = MediaUtils.createFile(getActivity(), 1);
            imagePath = mediaFile.getAbsolutePath();
            // EXTRA_OUTPUT makes the camera write the full-size photo straight into imagePath
            // through a content URI, so the result intent carries no data that is needed.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getContentUriFromFilePath(getActivity(), mediaFile));
            startActivityForResult(captureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    private void pickImagesFromGallery() {
        // This path is replaced in processPhotoCaptured once the pick succeeds.
        imagePath = MediaUtils.createFile(getActivity(), 1).getAbsolutePath();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public void onAddVoice() {
        Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
        intent.putExtra("VOICE_OPERATION_MODE", 500);
        startActivityForResult(intent, RECORD_VOICE_ACTIVITY_REQUEST_CODE);
    }

    public void onAddVideo() {
        // Same rule as onAddPicture: ATTACHMENTS questions pick from the gallery, others record
        // with the camera.
        if (Session.getCurrentQuestion().getQuestion().questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
            pickVideoFromGallery();
        } else {
            captureVideo();
        }
    }

    private void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Quality 0 asks for low quality. Recording is capped at 120 seconds and 1024 * 1024 *
            // 16 = 16,777,216 bytes.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 16);
            startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }

    private void pickVideoFromGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Finishing the mode runs onDestroyActionMode, so a selection never carries over once the user
     * leaves this page.
     */
    protected void clearContxtualActionBar() {
        if (adater != null) {
            adater.clearSelection();
        }
        if (contextActionMode != null) {
            contextActionMode.finish();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only becoming hidden closes the contextual bar; becoming visible leaves it alone.
        if (!isVisibleToUser) {
            clearContxtualActionBar();
        }
    }

    @Override
    public void onPauseFragment() {
        // Both hooks clear any open selection, whichever way the page changes.
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Caches a location as soon as the client connects. Suspension and failure are ignored, so
        // selectedLocation stays null and images are then attached without a location.
        getLatestLocation();
    }

    @Override
    public void onConnectionSuspended(int type) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private void getLatestLocation() {
        // Either fine or coarse permission is enough. Without both, the method returns and
        // selectedLocation keeps its current value. getLastLocation itself may return null.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }


    /**
     * Resolves a content URI to a file path through the DATA column. It returns null when the
     * resolver gives no cursor, no DATA column or no row, and callers then show not_local_file.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    private void showSetNameAlert(int source) {
        // The index proposes a number for the default name; the dialog reports back through
        // saveNameListener along with source.
        int mediaIndex = getMediaIndex(source);
        SetMediaNameFragment fragment = new SetMediaNameFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("MEDIA_MODE", source);
        arguments.putInt(SetMediaNameFragment.MEDIA_INDEX, mediaIndex);
        fragment.setArguments(arguments);
        fragment.setSaveNameListener(saveNameListener);
        fragment.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * Returns the current size of the matching list plus one. For example, two images give 3. When
     * attachments or the list is null, or the source matches no branch, count stays 1 and the
     * result is 2.
     */
    private int getMediaIndex(int source) {
        int count = 1;
        if (source == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            count = (currentQuestion.attachments != null && currentQuestion.attachments.images != null)
                    ? currentQuestion.attachments.images.size() : 1;
        } else if (source == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            count = (currentQuestion.attachments != null && currentQuestion.attachments.videos != null)
                    ? currentQuestion.attachments.videos.size() : 1;
        } else if (source == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
            count = (currentQuestion.attachments != null && currentQuestion.attachments.audios != null)
                    ? currentQuestion.attachments.audios.size() : 1;
        }
        return count + 1;
    }

    /**
     * Callback used set entered media name and to take action based on user selection
     */
    private SetMediaNameFragment.SaveNameListener saveNameListener = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String voiceName, int source) {

            if (source == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processPhotoCaptured(voiceName, false);
            } else if (source == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                addVideoWithName(voiceName);
            } else if (source == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                addVoiceToInspection(voiceName);
            }
        }

        @Override
        public void onDialogNegativeClick(int source) {
            if (source == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(imagePath);
            } else if (source == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(videoPath);
            } else if (source == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(voicePath);
            }
        }

        @Override
        public void onDialogNeutralClick(String name, int source) {
            if (source == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processPhotoCaptured(name, true);
            }
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_geotags_menu, menu);
        // The show_locations item is made visible only in image mode with at least one image;
        // otherwise it keeps its visibility from the menu resource.
        if (mode == 0 && (currentQuestion.attachments.images.size() > 0)) {
            menu.findItem(R.id.show_locations).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_locations) {
            // Opens the map with MAP_SELECTION_MODE false and the given SERVICE_MODE value.
            Intent intent = new Intent(getActivity(), MapsActivity.class);
            intent.putExtra("MAP_SELECTION_MODE", false);
            intent.putExtra("SERVICE_MODE", YottaConstants.INSPECTION_MODE);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
