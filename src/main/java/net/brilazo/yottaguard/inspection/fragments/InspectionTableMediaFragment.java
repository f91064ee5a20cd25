/*
 * Shows the media of one type (images, videos or voice recordings, chosen by the
 * "INSPECTION_MEDIA_MODE" argument) attached to the inspection table row held in Session, in a
 * grid, and lets the user add or delete media when the host activity is editable. Adding media
 * runs in steps. The add button launches a camera, video or recorder activity for result, and the
 * target path is kept in a field. onActivityResult then opens a name dialog. The dialog listener
 * uses the request code to attach the file to Session's current question, or to delete it if the
 * user cancels. A location client connected at attach time supplies the last known location, which
 * is attached to each new photo.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.activities.MapsActivity;
import net.brilazo.yottaguard.activities.VideoActivity;
import net.brilazo.yottaguard.activities.VoiceRecorderActivity;
import net.brilazo.yottaguard.fragments.ImagePreviewFragment;
import net.brilazo.yottaguard.fragments.MediaBaseFragment;
import net.brilazo.yottaguard.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionMediaDetailsGridAdapter;
import net.brilazo.yottaguard.inspection.model.TableViewRows;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.fragments.VoicePlayerFragment;

/**
 * This fragment is responsible to display the inspection table row media as images, videos  and locations.
 */
public class InspectionTableMediaFragment extends MediaBaseFragment implements AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener, View.OnClickListener, FragmentLifeCycle, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * These request codes are also passed to the name dialog as "MEDIA_MODE", so the save listener
     * can tell which pending capture a name belongs to.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int RECORD_VOICE_ACTIVITY_REQUEST_CODE = 300;
    private final static String TAG = InspectionTableMediaFragment.class.getSimpleName();

    // Media type shown by this fragment: 0 images, 1 videos, 2 voice recordings
    private int mode = 0;
    private GridView mediaGrid;
    /**
     * Absolute path of the file the camera writes into. It is set in onAddPicture before launch,
     * read after the name dialog closes, and kept across recreation through onSaveInstanceState.
     */
    private String imagePath;
    /**
     * Destination file for a recorded video. processVideoCaptured copies the recorder's output
     * here and sets this field to null if the copy fails.
     */
    private String videoPath;
    /**
     * Path returned by the voice recorder in its "VOICE_PATH" result extra.
     */
    private String voicePath;
    private ImageButton addInspectionMedia;
    /**
     * Adapter over the attachment list of currentRow that matches mode. deleteMedia removes
     * entries through its getList().
     */
    private InspectionMediaDetailsGridAdapter adater;
    /**
     * Held while multi-select mode is active, so clearContxtualActionBar can end it when the page
     * is hidden.
     */
    private ActionMode contextActionMode;
    /**
     * Last known location read just before a photo is attached. It is reset to null afterwards, so
     * a later photo without a fix gets no location.
     */
    private Location selectedLocation;
    /**
     * Built and connected in onAttach and disconnected in onDetach.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Row taken from Session in onCreateView. Its attachments back the adapter, the name index and
     * the geotag menu.
     */
    private TableViewRows currentRow;
    /**
     * The int passed back by the dialog is the request code given to showSetNameAlert. It picks
     * which pending file is attached (positive button), deleted (negative button), or attached
     * with isDraw set (neutral button, images only).
     */
    private SetMediaNameFragment.SaveNameListener saveNameListener = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String name, int mode) {
            if (mode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processPhotoCaptured(name, false);
            } else if (mode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                addVideoWithName(name);
            } else if (mode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                addVoiceToInspection(name);
            }
        }

        @Override
        public void onDialogNegativeClick(int mode) {
            if (mode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(imagePath);
            } else if (mode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(videoPath);
            } else if (mode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(voicePath);
            }
        }

        @Override
        public void onDialogNeutralClick(String name, int mode) {
            if (mode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processPhotoCaptured(name, true);
            }
        }
    };

    /**
     * Arguments are the only source of mode; onCreateView reads them without a null check, so
     * instances must be created here. Values: 0 images, 1 videos, 2 voice.
     */
    public static InspectionTableMediaFragment getInstance(int mode) {
        InspectionTableMediaFragment fragment = new InspectionTableMediaFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("INSPECTION_MEDIA_MODE", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The client is built and starts connecting at attach time, so onConnected can fetch a
        // location before the user captures anything.
        setupGoogleApiClient();
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Pairs with connect() in setupGoogleApiClient.
        mGoogleApiClient.disconnect();
        super.onDetach();
    }

    private void setupGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns before the connection is made; onConnected runs once it succeeds.
        mGoogleApiClient.connect();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mediaLayout = inflater.inflate(R.layout.fragment_inspection_media_grid_layout, container, false);
        mode = getArguments().getInt("INSPECTION_MEDIA_MODE");
        setHasOptionsMenu(true);
        // Restoring the paths lets a capture result that arrives after the fragment is recreated
        // (for example, a rotation while the camera is open) still find its target file.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("INSPECTION_IMAGE_PATH", imagePath);
            videoPath = savedInstanceState.getString("INSPECTION_VIDEO_PATH", videoPath);
        }
        // getAdapter, getMediaIndex and onPrepareOptionsMenu all dereference currentRow, so
        // Session must hold a row before the view is created.
        currentRow = Session.getInspectionTableRow();
        addInspectionMedia = (ImageButton) mediaLayout.findViewById(R.id.add_inspection_media);
        mediaGrid = (GridView) mediaLayout.findViewById(R.id.inspection_media_grid);
        mediaGrid.setOnItemClickListener(this);
        // The host must be an InspectionMediaActivity. Multi-select and the add button are enabled
        // only when it is editable; otherwise tapping an item only opens it.
        if (((InspectionMediaActivity) getActivity()).isEditable()) {
            mediaGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mediaGrid.setMultiChoiceModeListener(this);
            addInspectionMedia.setOnClickListener(this);
            addInspectionMedia.setVisibility(View.VISIBLE);
        } else {
            addInspectionMedia.setVisibility(View.GONE);
        }
        adater = getAdapter(mode);
        mediaGrid.setAdapter(adater);
        return mediaLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The row's lists can change while capture or preview activities are in front, so the grid
        // is refreshed on every resume.
        if (adater != null) {
            adater.notifyDataSetChanged();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INSPECTION_IMAGE_PATH", imagePath);
        outState.putString("INSPECTION_VIDEO_PATH", videoPath);
    }

    // This method returns proper adapter according to selected inspection media type
    private InspectionMediaDetailsGridAdapter getAdapter(int mode) {
        // Any mode other than 1 or 2 falls back to the images list, the same as mode 0.
        if (mode == 0) {
            return new InspectionMediaDetailsGridAdapter(getActivity(), currentRow.attachments.images);
        } else if (mode == 1) {
            return new InspectionMediaDetailsGridAdapter(getActivity(), currentRow.attachments.videos);
        } else if (mode == 2) {
            return new InspectionMediaDetailsGridAdapter(getActivity(), currentRow.attachments.audios);
        } else {
            return new InspectionMediaDetailsGridAdapter(getActivity(), currentRow.attachments.images);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Media type 1 opens the image pager, 3 plays a video, and 2 plays a voice clip. Other
        // types do nothing.
        Media tappedMedia = adater.getItem(position);
        // The pager gets every row image, with the tapped position as the start page. getRowImages
        // walks the same images list the adapter shows in image mode, so positions line up.
        if (tappedMedia.type == 1) {
            Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
            intent.putExtra("PREVIEW_PAGE", position);
            intent.putExtra("MEDIA_MODE", ImagePreviewFragment.TABLE_MEDIA_INSPECTION);
            intent.putExtra("IMAGE_PREVIEW_LIST", getRowImages());
            startActivity(intent);
        } else if (tappedMedia.type == 3) {
            // The local copy is preferred; awsPath is used only when localPath is null.
            String videoPath = tappedMedia.localPath;
            if (videoPath == null) {
                videoPath = tappedMedia.awsPath;
            }
            Intent video = new Intent(getActivity(), VideoActivity.class);
            video.putExtra("VIDEO_PATH", videoPath);
            startActivity(video);
        } else if (tappedMedia.type == 2) {
            String voicePath = tappedMedia.localPath;
            if (voicePath == null) {
                voicePath = tappedMedia.awsPath;
            }
            // Voice clips play in a dialog over this screen instead of a new activity.
            DialogFragment fragment = VoicePlayerFragment.newInstance(voicePath);
            fragment.show(getActivity().getSupportFragmentManager(), "voicePlay");
        }
    }

    private boolean isCallable(Intent intent) {
        // Returns true when at least one activity can handle the intent with the default category.
        List<ResolveInfo> list = getActivity().getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * For each selected item, removes the adapter entries whose localPath equals the selected one
     * (ignoring case) and deletes that file. Entries with a null localPath never match, so
     * remote-only media are not removed here.
     */
    private void deleteMedia(HashMap<Integer, Media> selection) {
        try {
            Iterator<Map.Entry<Integer, Media>> iterator = selection.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Media> entry = iterator.next();
                Media item = entry.getValue();
                String localPath = item.localPath;
                for (int i = 0; i <= adater.getList().size() - 1; i++) {
                    String path = adater.getList().get(i).localPath;
                    if (path != null && path.equalsIgnoreCase(localPath)) {
                        adater.getList().remove(i);
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            YLog.e(TAG, "deleteMedia() :: " + e.toString());
        }
        // Selection is cleared and a local "Refresh" broadcast is sent after the removal, even if
        // it failed partway.
        clearSignForInspection();
        adater.clearSelection();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("Refresh"));
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the delete item acts. Finishing the mode then triggers onDestroyActionMode, which
        // clears the adapter selection.
        if (item.getItemId() == R.id.item_delete) {
            HashMap<Integer, Media> selRows = adater.getSelection();
            deleteMedia(selRows);
            mode.finish();
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Stored so clearContxtualActionBar can finish the mode from outside this callback.
        contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.media_multiselect_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing here also covers the case where the user dismisses the mode without deleting.
        adater.clearSelection();
        mode.finish();
        contextActionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The checked count already includes this change. Three checked items give "3 " plus the
        // items_selected text, exactly one uses the singular string, and zero uses the plural
        // form.
        int selCount = mediaGrid.getCheckedItemCount();
        if (checked) {
            // The adapter's selection map mirrors the grid checks, keyed by position, and
            // deleteMedia reads it.
            adater.setNewSelection(position, adater.getItem(position));
        } else {
            adater.removeSelection(position);
        }
        if (selCount != 1) {
            mode.setSubtitle(String.format("%s %s", selCount, getString(R.string.items_selected)));
        } else {
            mode.setSubtitle(getString(R.string.one_item_selected));
        }
    }

    /**
     * Builds one path per image, in list order, using localPath unless it is null or empty and
     * awsPath otherwise. The list is empty when Session has no row.
     */
    private ArrayList<String> getRowImages() {
        ArrayList<String> images = new ArrayList<>();
        if (Session.getInspectionTableRow() != null) {
            for (Image image : Session.getInspectionTableRow().attachments.images) {
                if (TextUtils.isEmpty(image.localPath)) {
                    images.add(image.awsPath);
                } else {
                    images.add(image.localPath);
                }
            }
        }
        return images;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_inspection_media) {
            // Mode picks the capture flow; a mode outside 0 to 2 does nothing.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful capture only opens the name dialog. The file is attached, or deleted, once
        // the user answers it.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "Photo captured canceled");
            } else {
                YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
            }
        } else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A video is first copied into videoPath. The dialog opens only if the copy did
                // not clear the path.
                processVideoCaptured(data.getData());
                if (videoPath != null) {
                    showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "Video captured canceled");
            } else {
                YLog.w(TAG, "Video captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
            }
        } else if (requestCode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The recorder's path is stored before the dialog opens, because the listener
                // reads voicePath afterwards.
                processRecordedVoice(data);
                showSetNameAlert(RECORD_VOICE_ACTIVITY_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "record Voice Cancelled");
            } else if (resultCode == YottaConstants.MEDIA_VOICE_RECORDING_INTERRUPTED) {
                shortToast(String.format("Cannot record voice, %s, please try again", getString(R.string.recording_stopped_early)));
            } else {
                YLog.w(TAG, "record voice error (code= " + requestCode + ", data= " + data + ")");
                shortToast("Cannot record voice, error occurred (code=" + resultCode + "), please try again");
            }
        }
    }

    private void processRecordedVoice(Intent data) {
        voicePath = data.getStringExtra("VOICE_PATH");
    }

    private void addVoiceToInspection(String name) {
        // The current question records the file and name on the table row. The refresh makes the
        // new item show up in the grid.
        Session.getCurrentQuestion().onVoiceAttachedToTable(voicePath, name);
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    /**
     * Order matters: the location is read first so it is set for the attach call, and the image is
     * shrunk in place before its path is handed on.
     */
    private void processPhotoCaptured(String title, boolean isDraw) {
        getLatestLocation();
        reduceImageSize();
        Session.getCurrentQuestion().onPictureAttachedToTable(imagePath, selectedLocation, title, isDraw);
        // Cleared so the next photo does not reuse this fix.
        selectedLocation = null;
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    /**
     * Decodes the captured file scaled down toward the screen size, then rewrites it at the same
     * path as a quality-50 JPEG. If decoding returns null the original file is kept. IOException
     * and NullPointerException are logged, so the attach still proceeds.
     */
    private void reduceImageSize() {
        try {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inPurgeable = true;

            if (imagePath != null && imagePath.length() > 0) {
                File capturedFile = new File(imagePath);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // For example, a 1080 by 1920 screen gives a 1080 by 1920 target for the scaled
                // decode.
                int reqBitmapWidth = metrics.widthPixels;
                int reqBitmapHeight = metrics.heightPixels;

                Bitmap sourceBitmap = Utils.decodeScaledDownBitmap(capturedFile.getAbsolutePath(), reqBitmapWidth, reqBitmapHeight);
                if (sourceBitmap == null) {
                    return;
                }

                // The file is replaced at the same path, so the path later given to the question
                // stays valid.
                if (capturedFile.exists()) {
                    capturedFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(capturedFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                    bos.flush();
                    fos.flush();
                } finally {
                    bos.close();
                    fos.close();
                }
                // Recycled only after the streams close, to free the bitmap's pixel memory.
                sourceBitmap.recycle();
            }
        } catch (IOException | NullPointerException e) {
            YLog.e("Utils.java", "" + e.getMessage());
        }
    }

    /**
     * The recorder returns a content URI; its file path is looked up through MediaStore, copied
     * into videoPath and then deleted. If the URI is null or the source cannot be found, nothing
     * is copied but videoPath stays set, so the name dialog still opens.
     */
    private void processVideoCaptured(Uri videoUri) {
        if (videoUri != null) {
            // Despite its name, from is the destination of the copy.
            java.io.File from = new File(videoPath);
            String sourcePath = getPath(videoUri);
            File source = sourcePath != null ? new File(sourcePath) : null;
            if (source != null && source.exists()) {
                try {
                    Utils.copyFile(source, from);
                    source.delete();
                } catch (IOException e) {
                    // A copy failure shows a toast and clears videoPath, so no name dialog opens.
                    shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
                    videoPath = null;
                }
            }
        }
    }

    private void addVideoWithName(String name) {
        Session.getCurrentQuestion().onVideoAttachedToTable(videoPath, name);
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    public void onAddPicture() {
        // Creating the intent with the action type.
        Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Check if any app is existed to catch the intent.
        // Since if we do not do this, the app will get crashed
        // because one could have delete the picture capturing
        // app (like Camera) from the device
        if (captureImage.resolveActivity(getActivity().getPackageManager()) != null) {
            // The path is stored before launch because the camera result carries no path back.
            File file = MediaUtils.createFile(getActivity(), 1);
            // store the absolute path of the new local image file
            // in a local variable to be used for future operations
            imagePath = file.getAbsolutePath();
            YLog.d("Local path created", imagePath);

            // Ask the camera app to save the captured image
            // to the content URI of the new local file
            captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getContentUriFromFilePath(getActivity(), file));
            // The camera writes straight to the content URI given in EXTRA_OUTPUT, so
            // onActivityResult does not need the result data.
            startActivityForResult(captureImage, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }

    }

    public void onAddVoice() {
        // The recorder returns the file path in its result extras, read by processRecordedVoice.
        Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
        intent.putExtra("VOICE_OPERATION_MODE", 500);
        startActivityForResult(intent, RECORD_VOICE_ACTIVITY_REQUEST_CODE);
    }


    public void onAddVideo() {
        // Creating the intent with the action type.
        Intent recordVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Check if any app is existed to catch the intent.
        // Since if we do not do this, the app will get crashed
        // because one could have delete the picture capturing
        // app (like Video) from the device
        if (recordVideo.resolveActivity(getActivity().getPackageManager()) != null) {
            // No EXTRA_OUTPUT is passed, so the recorder saves wherever it chooses and
            // processVideoCaptured copies the file into this path afterwards.
            File file = MediaUtils.createFile(getActivity(), 3);
            videoPath = file.getPath();
            // durationLimit is 2 minutes here
            recordVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
            // sizeLimit is 16MB here
            recordVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 16 * 1024 * 1024);
            startActivityForResult(recordVideo, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Clears both the adapter selection and the action bar, so a hidden page keeps no
     * half-finished multi-select.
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
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Only hiding the page clears the selection; showing it leaves the state as it is.
        if (visible == false) {
            clearContxtualActionBar();
        }
    }

    @Override
    public void onPauseFragment() {
        // Pause and resume both clear the selection, so the page never comes back with an old
        // multi-select active.
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Fetching the location on connect gives a fix early; processPhotoCaptured fetches it
        // again just before attaching.
        getLatestLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void getLatestLocation() {
        // If neither fine nor coarse location permission is granted, selectedLocation is left as
        // it is (null after each photo). getLastLocation may also return null when no fix is
        // known.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * To get the absolute address of the file referenced by the given content URI.
     *
     * @param fileUri content URI of the media
     * @return String absolute address of the file, or null if it cannot be queried
     */
    public String getPath(Uri fileUri) {
        // The DATA column of a MediaStore row holds the file system path of the media.
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(fileUri, projection, null, null, null);
        // Returns null when the query fails, the column is missing or the result has no rows.
        if (cursor == null) return null;
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        } finally {
            // The cursor is closed on every path, including the early returns.
            cursor.close();
        }
    }

    // Shows the dialog that asks the user for the new media name
    private void showSetNameAlert(int mode) {
        // The index is the number the dialog will suggest for the new item.
        int mediaIndex = getMediaIndex(mode);

        SetMediaNameFragment mediaFragment = new SetMediaNameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE", mode);
        bundle.putInt(SetMediaNameFragment.MEDIA_INDEX, mediaIndex);
        mediaFragment.setArguments(bundle);
        mediaFragment.setSaveNameListener(saveNameListener);
        mediaFragment.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * Returns the count of existing attachments of that type plus one; the new capture is not
     * attached yet, so this is its ordinal. Two images give 3. A missing list gives 1 + 1 = 2, and
     * an unknown mode also gives 2.
     */
    private int getMediaIndex(int mode) {
        int mediaIndex = 1;
        if (mode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (currentRow.attachments != null && currentRow.attachments.images != null) ? currentRow.attachments.images.size() : 1;
        } else if (mode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (currentRow.attachments != null && currentRow.attachments.videos != null) ? currentRow.attachments.videos.size() : 1;
        } else if (mode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (currentRow.attachments != null && currentRow.attachments.audios != null) ? currentRow.attachments.audios.size() : 1;
        }
        return mediaIndex + 1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The geotag menu is inflated only when the menu does not hold it yet.
        if (menu.findItem(R.id.show_locations) == null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.media_geotags_menu, menu);
        }
        // The map item is shown only in image mode when the row has at least one image; otherwise
        // its visibility comes from the menu resource.
        if (mode == 0 && currentRow.attachments.images.size() > 0) {
            MenuItem item = menu.findItem(R.id.show_locations);
            item.setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_locations) {
            // Opens the map in view-only mode (MAP_SELECTION_MODE false) for the inspection table.
            // The result still comes from super, so this item is not reported as consumed here.
            Intent intent = new Intent(getActivity(), MapsActivity.class);
            intent.putExtra("MAP_SELECTION_MODE", false);
            intent.putExtra("SERVICE_MODE", YottaConstants.INSPECTION_TABLE_MODE);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
