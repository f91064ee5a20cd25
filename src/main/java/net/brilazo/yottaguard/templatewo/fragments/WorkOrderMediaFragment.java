/*
 * Shows and manages the photos, videos or voice recordings attached to the application's current
 * work order, in a "before" grid and an "after" grid, with the media kind fixed by the mode
 * argument. A capture starts from an add button, which launches the camera or recorder with a
 * request code that encodes both kind and section. The result comes back through onActivityResult
 * and a name dialog, and then an attach handler adds a model object to the work order list,
 * rebuilds that section's adapter and saves the order through the controller. Which grids allow
 * adding and multi-select deletion depends on the work order state. The pending capture paths are
 * fields shared between the launch and the later callbacks, and a location client connected in
 * onAttach supplies the last known position used to geotag new images.
 */
package net.brilazo.yottaguard.templatewo.fragments;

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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.ImageEditActivity;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.activities.MapsActivity;
import net.brilazo.yottaguard.activities.VideoActivity;
import net.brilazo.yottaguard.activities.VoiceRecorderActivity;
import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.fragments.ImagePreviewFragment;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.templatewo.adapters.WorkOrderGridMediaAdapter;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.Audio;
import net.brilazo.yottaguard.templatewo.model.Image;
import net.brilazo.yottaguard.templatewo.model.Media;
import net.brilazo.yottaguard.templatewo.model.Video;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

/**
 * The Fragment, created using the {@link WorkOrderMediaFragment#newInstance} factory method,
 * takes care of all things related to media management inside a work order, including
 * adding, removing and previewing all of the supported media.
 */
public class WorkOrderMediaFragment extends Fragment implements FragmentLifeCycle, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = WorkOrderMediaFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the mode and onCreate reads it back.
     */
    private static final String CURRENT_MODE = "current_mode";

    // Media sections
    private static final int MEDIA_BEOFRE = 1;
    /**
     * Section flags passed as mediaType to getMediaData, deleteMedia and the preview methods, and
     * put into the image preview intent as MEDIA_MODE; a value other than these two matches no
     * branch, so getMediaData returns an empty list for it.
     */
    private static final int MEDIA_AFTER = 2;

    /**
     * Each request code names both the media kind and the section, so onActivityResult,
     * getMediaIndex and the name dialog listener can route a result with no other state; for
     * example 1001 always means an after image.
     */
    public static final int CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
    public static final int CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1001;

    /**
     * Video codes follow the image codes, routed the same way by onActivityResult and the name
     * dialog listener.
     */
    private static final int CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE = 1002;
    private static final int CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE = 1003;

    /**
     * Voice codes go to the in-app recorder rather than a system capture intent.
     */
    private static final int CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE = 1004;
    private static final int CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE = 1005;


    /**
     * 0 means images, 1 videos, 2 voice; it is read once in onCreate, and every switch on it does
     * nothing for any other value.
     */
    private int currentMode;
    /**
     * The application's current work order, mutated in place: its media.images, media.videos and
     * media.audios lists, each split into before and after, are the source for both grids and the
     * target of every add and delete.
     */
    private WorkOrder workOrder;
    /**
     * Created in onCreateView; saveWo dereferences it, so no save can happen before the view has
     * been created.
     */
    private WOController controller;

    // Before Media GridViews
    private GridView beforeMeida;

    // After Media GridViews
    private GridView afterMedia;

    // Before Media Add Buttons
    private ImageButton beforeMediaBtn;

    // After Media Add Buttons
    private ImageButton afterMediaBtn;

    /**
     * The action mode open for whichever grid is selecting, set in onCreateActionMode and cleared
     * in onDestroyActionMode, so that clearContxtualActionBar can finish it on pause or resume.
     */
    private ActionMode contextActionMode;

    /**
     * Both adapters are replaced each time setupBeforeAdapter or setupAfterAdapter runs;
     * afterAdapter stays null while the order is NEW, which is why every use checks it.
     */
    private WorkOrderGridMediaAdapter beforeAdapter;
    private WorkOrderGridMediaAdapter afterAdapter;

    // Holder of After Media
    private View afterMediaLayout;

    /**
     * Built and connected in onAttach and disconnected in onDetach; getLatestLocation reads the
     * last location from it.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Destination of the pending capture, written when the capture is launched and read when the
     * result or the name dialog comes back; imagePath and videoPath are kept across recreation
     * through onSaveInstanceState, while audioPath is taken from the recorder's result extra.
     */
    private String imagePath;
    private String videoPath;
    private String audioPath;

    /**
     * Last known location, refreshed on connect and just before each image is attached, then reset
     * to null after each image so that one fix is not carried into the next image.
     */
    private Location selectedLocation;

    /**
     * Use this factory method to create a new instance of
     * this fragment for the given media mode.
     *
     * @param mode which media is handled: 0 for images, 1 for videos, 2 for voice
     * @return A new instance of fragment {@link Fragment}.
     */
    public static Fragment newInstance(int mode) {
        WorkOrderMediaFragment fragment = new WorkOrderMediaFragment();

        Bundle args = new Bundle();
        // Keeping the mode in the arguments bundle lets onCreate read it again when the system
        // recreates the fragment.
        args.putInt(CURRENT_MODE, mode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the pending paths lets a capture result that arrives after the fragment was
        // recreated still find the file it was written to.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            videoPath = savedInstanceState.getString("VIDEO_PATH");
        }

        // Only a fragment built with arguments, as newInstance does, turns on its menu, picks a
        // mode and loads the work order; without them workOrder stays null and updateUI returns at
        // once.
        if (getArguments() != null) {
            // Notify support menu
            setHasOptionsMenu(true);
            // Extract mode from arguments
            currentMode = getArguments().getInt(CURRENT_MODE);
            // Get the current Work Order
            workOrder = ((YottaApplication) getActivity().getApplication()).getCurrentWO();
            // When there is no current work order the host activity is closed; onCreate carries
            // on, and the null check in updateUI keeps the view setup from running.
            if (workOrder == null) {
                // Something wrong, go back
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both paths are saved because the camera activity can outlive this fragment instance
        // while it runs.
        outState.putString("IMAGE_PATH", imagePath);
        outState.putString("VIDEO_PATH", videoPath);
    }

    /**
     * The fragment registers itself for both callbacks; connect is asynchronous, and the first
     * location is fetched from onConnected.
     */
    private void setupGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wo_media, container, false);
        // A fresh controller comes with each view creation and is used only by saveWo.
        controller = new WOController(getActivity());

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.grid_coloumns_for_media_gallery));

        beforeMeida = (GridView) view.findViewById(R.id.work_order_media_before);

        staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.grid_coloumns_for_media_gallery));

        afterMedia = (GridView) view.findViewById(R.id.work_order_media_after);

        beforeMediaBtn = (ImageButton) view.findViewById(R.id.add_media_before);
        afterMediaBtn = (ImageButton) view.findViewById(R.id.add_media_after);
        afterMediaLayout = view.findViewById(R.id.after_media_holder);
        // updateUI relies on every view field found above, so it has to run after the lookups.
        updateUI();
        return view;
    }

    /**
     * A null workOrder leaves both grids empty and the buttons without listeners.
     */
    private void updateUI() {
        if (workOrder == null) return;
        // Setup Data first, preper for View to consume
        setupBeforeAdapter();
        // The after section only appears once the order has left NEW; for a NEW order it is hidden
        // and afterAdapter stays null.
        if (workOrder.state != WorkOrderState.NEW) {
            setupAfterAdapter();
        } else {
            afterMediaLayout.setVisibility(View.GONE);
        }

        // Handle attach button click events
        beforeMediaBtn.setOnClickListener(attachMediaListener);
        // Both buttons share one listener, which tells before from after by view id.
        afterMediaBtn.setOnClickListener(attachMediaListener);

        setupMediaActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the adapters in case their data changed
        if (beforeAdapter != null) {
            // getMediaData hands each adapter its own new list, so this only redraws items already
            // in it; items added to or removed from the work order lists show up only after
            // setupBeforeAdapter or setupAfterAdapter rebuilds the adapter.
            beforeAdapter.notifyDataSetChanged();
        }

        if (afterAdapter != null) {
            afterAdapter.notifyDataSetChanged();
        }

        // Any selection left over from before the pause is dropped when the fragment becomes
        // visible again.
        onResumeFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also ends any open selection mode.
        onPauseFragment();
    }

    /**
     * State table: NEW or RETURNED makes the before grid selectable and hides the after add
     * button; INPROGRESS makes both grids selectable with both add buttons shown; any other state
     * gives no selection and hides both add buttons. For example a RETURNED order shows the after
     * grid, as its state is not NEW, but it cannot add to it or delete from it.
     */
    private void setupMediaActions() {
        if (workOrder.state == WorkOrderState.NEW || workOrder.state == WorkOrderState.RETURNED) {
            // Make Before GrideView Multiselect
            beforeMeida.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
            // Hide Attach Media Button
            afterMediaBtn.setVisibility(View.GONE);
        } else if (technicianWorking(workOrder.state)) {
            // Make Before GrideView Multiselect
            beforeMeida.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
            // Make After GrideView Multiselect
            afterMedia.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            afterMedia.setMultiChoiceModeListener(afterMultiChoiceListener);
        } else {
            // Hide Attach Media Button
            beforeMediaBtn.setVisibility(View.GONE);
            afterMediaBtn.setVisibility(View.GONE);
        }
    }

    /**
     * For each selected item with a local path, the list for the current mode and the given
     * section is searched for entries whose path matches ignoring case; those entries are removed
     * and their files deleted. Items that exist only as uploads are flagged isDelete, stay in the
     * list and trigger one toast. Matching is by path rather than by object, because the selection
     * holds the adapter's entries.
     */
    private void deleteMedia(HashMap<Integer, Media> selections, int mediaType) {
        try {
            Media media = null;
            String localPath;
            boolean showNotLocal = false;

            // Keys of the selection map are grid positions; only the Media values are used.
            for (Map.Entry<Integer, Media> entry : selections.entrySet()) {
                media = entry.getValue();
                if (media != null) {
                    localPath = media.localPath != null ? media.localPath : null;
                    if (localPath != null) {
                        // The mode picks the images, videos or audios lists and mediaType picks
                        // the before or after half.
                        switch (currentMode) {
                            case 0:
                                if (mediaType == MEDIA_BEOFRE) {
                                    for (int i = 0; i <= workOrder.media.images.before.size() - 1; i++){
                                        String path = workOrder.media.images.before.get(i).localPath;
                                        // A null path in the list is skipped, so only stored files
                                        // are ever matched and deleted.
                                        if (path != null && path.equalsIgnoreCase(localPath)){
                                            workOrder.media.images.before.remove(i);
                                            File file = new File(path);
                                            if (file.exists()) file.delete();
                                        }
                                    }
                                } else if (mediaType == MEDIA_AFTER) {
                                    for (int i = 0; i <= workOrder.media.images.after.size() - 1; i++){
                                        String path = workOrder.media.images.after.get(i).localPath;
                                        if (path != null && path.equalsIgnoreCase(localPath)){
                                            workOrder.media.images.after.remove(i);
                                            File file = new File(path);
                                            if (file.exists()) file.delete();
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if (mediaType == MEDIA_BEOFRE) {
                                    for (int i = 0; i <= workOrder.media.videos.before.size() - 1; i++){
                                        String path = workOrder.media.videos.before.get(i).localPath;
                                        if (path != null && path.equalsIgnoreCase(localPath)){
                                            workOrder.media.videos.before.remove(i);
                                            File file = new File(path);
                                            if (file.exists()) file.delete();
                                        }
                                    }
                                } else if (mediaType == MEDIA_AFTER) {
                                    for (int i = 0; i <= workOrder.media.videos.after.size() - 1; i++){
                                        String path = workOrder.media.videos.after.get(i).localPath;
                                        if (path != null && path.equalsIgnoreCase(localPath)){
                                            workOrder.media.videos.after.remove(i);
                                            File file = new File(path);
                                            if (file.exists()) file.delete();
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (mediaType == MEDIA_BEOFRE) {
                                    for (int i = 0; i <= workOrder.media.audios.before.size() - 1; i++){
                                        String path = workOrder.media.audios.before.get(i).localPath;
                                        if (path != null && path.equalsIgnoreCase(localPath)){
                                            workOrder.media.audios.before.remove(i);
                                            File file = new File(path);
                                            if (file.exists()) file.delete();
                                        }
                                    }
                                } else if (mediaType == MEDIA_AFTER) {
                                    for (int i = 0; i <= workOrder.media.audios.after.size() - 1; i++){
                                        String path = workOrder.media.audios.after.get(i).localPath;
                                        if (path != null && path.equalsIgnoreCase(localPath)){
                                            workOrder.media.audios.after.remove(i);
                                            File file = new File(path);
                                            if (file.exists()) file.delete();
                                        }
                                    }
                                }
                                break;
                        }
                    } else {
                        // Not stored locally, mark for removal
                        media.isDelete = true;
                        // The flag makes the toast below appear once for the whole batch instead
                        // of once per item.
                        showNotLocal = true;
                    }
                }
            }

            if (showNotLocal) {
                Toast.makeText(getActivity(), getString(R.string.content_not_local), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the save and adapter rebuild below still run
            // and any removals made before the failure are persisted.
            YLog.e(TAG, "deleteMedia() :: " + e.toString());
        }
        // Save Data to Database
        saveWo();
        // Any type other than MEDIA_BEOFRE rebuilds the after grid.
        if (mediaType == MEDIA_BEOFRE) {
            setupBeforeAdapter();
        } else {
            setupAfterAdapter();
        }
    }

    private void executeDeleteMedia(Media obj, List<Media> list) {
        // remove file and delete from the list, otherwise mark for removal.
        String path1;
        String path2;

        for (int j = 0; j <= list.size() - 1; j++) {
            path1 = list.get(j).localPath;
            path2 = obj != null ? obj.localPath : null;
            if (path2 != null && path1 != null && path1.equalsIgnoreCase(path2)) {
                list.remove(j);
                File file = new File(path1);
                if (file.exists()) file.delete();
            } else {
                obj.isDelete = true;
            }
        }
    }

    /**
     * Setup Before Media View
     */
    private void setupBeforeAdapter() {
        // A new adapter is built from a fresh copy of the section list, which also drops any
        // selection state held by the old adapter; the click listener is attached again alongside
        // it.
        beforeAdapter = new WorkOrderGridMediaAdapter(getActivity(), getMediaData(MEDIA_BEOFRE), currentMode);
        beforeMeida.setAdapter(beforeAdapter);
        beforeMeida.setOnItemClickListener(beforeListener);
    }

    /**
     * Setup After Media View
     */
    private void setupAfterAdapter() {
        // Needs the after grid view, so it is only called once the order has left NEW or from the
        // after grid's own actions.
        afterAdapter = new WorkOrderGridMediaAdapter(getActivity(), getMediaData(MEDIA_AFTER), currentMode);
        afterMedia.setAdapter(afterAdapter);
        afterMedia.setOnItemClickListener(afterListener);
    }

    /**
     * Attachment Listener, serves based on current mode requested.
     * Either Images, Voice or Video
     */
    private View.OnClickListener attachMediaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mode picks the media kind and the view id picks the section; for example mode 1
            // with add_media_after calls attachAfterVideo, which launches a video capture with
            // request code 1003.
            switch (currentMode) {
                case 0:
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforePictures();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterPictures();
                    }
                    break;
                case 1:
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforeVideo();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterVideo();
                    }
                    break;
                case 2:
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforeVoice();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterVoice();
                    }
                    break;
            }
        }
    };

    /**
     * Handle Pictures, add every possible action in here
     */
    private void attachBeforePictures() {
        takePicture(CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void attachAfterPictures() {
        takePicture(CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Handle Video media, add every possible action in here
     */
    private void attachBeforeVideo() {
        takeVideo(CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    private void attachAfterVideo() {
        takeVideo(CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    private void attachBeforeVoice() {
        recordVoice(CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE);
    }

    private void attachAfterVoice() {
        recordVoice(CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The tapped position is used directly as an index into the work order's before list, which
     * holds because the adapter's list is built from that list in the same order and rebuilt after
     * every change.
     */
    private AdapterView.OnItemClickListener beforeListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (currentMode) {
                case 0:
                    startImagePreview(MEDIA_BEOFRE, position);
                    break;
                case 1:
                    startVideoPreview(MEDIA_BEOFRE, position);
                    break;
                case 2:
                    startAudioPlayBack(MEDIA_BEOFRE, position);
                    break;
            }
        }
    };

    /**
     * Tapping an after item previews or plays it according to the current mode.
     */
    private AdapterView.OnItemClickListener afterListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (currentMode) {
                case 0:
                    startImagePreview(MEDIA_AFTER, position);
                    break;
                case 1:
                    startVideoPreview(MEDIA_AFTER, position);
                    break;
                case 2:
                    startAudioPlayBack(MEDIA_AFTER, position);
                    break;
            }
        }
    };


    /**
     * The position indexes the work order list itself, not the adapter's copy.
     */
    private void startAudioPlayBack(int mediaMode, int position) {
        // Handle Before Audio Preview
        if (mediaMode == MEDIA_BEOFRE) {
            playAudio(workOrder.media.audios.before.get(position));
        } else if (mediaMode == MEDIA_AFTER) {
            // Handle After Audio Preview
            playAudio(workOrder.media.audios.after.get(position));
        }
    }

    private void startVideoPreview(int mediaMode, int position) {
        // Handle Before Video Preview
        if (mediaMode == MEDIA_BEOFRE) {
            playVideo(workOrder.media.videos.before.get(position));
        } else if (mediaMode == MEDIA_AFTER) {
            // Handle After Video Preview
            playVideo(workOrder.media.videos.after.get(position));
        }
    }

    /**
     * The local file is preferred, with the uploaded attachment used when the local path is null
     * or empty; playback runs in a dialog shown through the activity's framework fragment manager.
     */
    private void playAudio(Audio video) {
        String videoPath = TextUtils.isEmpty(video.localPath) ? video.uploadedAttachment : video.localPath;
        YLog.i(TAG, "voice Path " + videoPath);
        VoicePlayerFragment voicePlayerFragment = VoicePlayerFragment.newInstance(videoPath);
        voicePlayerFragment.show(getActivity().getFragmentManager(), "voicePlay");
    }

    /**
     * Same choice of source as playAudio, made here so that startVideoPlayerActivity receives a
     * single path.
     */
    private void playVideo(Video video) {
        if (TextUtils.isEmpty(video.localPath)) {
            // Start the uploaded video
            startVideoPlayerActivity(video.uploadedAttachment);
        } else {
            // Start video locally
            startVideoPlayerActivity(video.localPath);
        }
    }

    /**
     * Open the video in the video player activity.
     *
     * @param videoPath
     */
    private void startVideoPlayerActivity(String videoPath) {
        // An item with neither a local nor an uploaded path gets an empty string here and nothing
        // opens.
        if (!TextUtils.isEmpty(videoPath)) {
            // Start Local Activity
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra("VIDEO_PATH", videoPath);
            startActivity(intent);
        }
    }

    /**
     * Helper method to Validate if intent can operate on device
     *
     * @param intent
     * @return true if able to handle false if not able to handle.
     */
    private boolean isIntentAvailable(Intent intent) {
        // Returns true when at least one activity on the device matches the intent with the
        // default category.
        PackageManager manager = getActivity().getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return infos.size() > 0;
    }

    /**
     * Preview of Images for Before media, after clicking, on specific Image preview will be open in a ViewPager.
     *
     * @param mediaMode on mode to preview either before or after, using constants flags provied.
     * @param position  on the specific item, which will be open at first.
     */
    private void startImagePreview(int mediaMode, int position) {
        // The path list spans the whole section in order, so the preview opens on the tapped image
        // and can page to the others; each entry is the local path, or the uploaded attachment
        // when the local one is empty.
        ArrayList<String> paths = (mediaMode == MEDIA_AFTER) ? getImagePathListForAfter() : getImagePathListForBefore();
        // Create Intent to start Activity
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        intent.putExtra("PREVIEW_PAGE", position);
        intent.putExtra("MEDIA_MODE", mediaMode);
        intent.putExtra("IMAGE_PREVIEW_LIST", paths);
        intent.putExtra("SERVICE_MODE", ImagePreviewFragment.TEMPLATE_WORK_ORDER_MODE);
        startActivity(intent);
    }

    /**
     * Returns a new list holding the current entries, so the adapter never shares the work order's
     * list; a null work order or an unknown mode gives an empty list.
     */
    private List<Media> getMediaData(int mediaType) {
        List<Media> data = new ArrayList<Media>();
        if (workOrder != null) {
            switch (currentMode) {
                case 0:
                    if (mediaType == MEDIA_BEOFRE) {
                        data.addAll(workOrder.media.images.before);
                    } else if (mediaType == MEDIA_AFTER) {
                        data.addAll(workOrder.media.images.after);
                    }
                    break;
                case 1:
                    if (mediaType == MEDIA_BEOFRE) {
                        data.addAll(workOrder.media.videos.before);
                    } else if (mediaType == MEDIA_AFTER) {
                        data.addAll(workOrder.media.videos.after);
                    }
                    break;
                case 2:
                    if (mediaType == MEDIA_BEOFRE) {
                        data.addAll(workOrder.media.audios.before);
                    } else if (mediaType == MEDIA_AFTER) {
                        data.addAll(workOrder.media.audios.after);
                    }
                    break;
            }
        }
        return data;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each attach builds and connects a new client, matched by the disconnect in onDetach.
        setupGoogleApiClient();
    }

    @Override
    public void onDetach() {
        // Disconnecting before the superclass detaches stops location callbacks from reaching a
        // detached fragment.
        mGoogleApiClient.disconnect();
        super.onDetach();
    }

    @Override
    public void onPauseFragment() {
        // Both lifecycle hooks are also called from onPause and onResume, and both end any
        // selection.
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    /**
     * Clear Flag for the Internal Adapter, and Finish ActionBar associated with this fragment
     */
    protected void clearContxtualActionBar() {
        // The adapters' selections are cleared before the mode is finished; finishing runs
        // onDestroyActionMode, which clears again, re-enables the grids and drops the stored mode.
        if (beforeAdapter != null) {
            beforeAdapter.clearSelection();
        }

        if (afterAdapter != null) {
            afterAdapter.clearSelection();
        }

        if (contextActionMode != null) {
            contextActionMode.finish();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The first location fix is read as soon as the client connects.
        getLatestLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // ignore for now
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // ignore for now
    }


    public interface OnWoMediaFragmentListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * MultiChoice Listener BEFORE Media Gridview
     */
    private AbsListView.MultiChoiceModeListener beforeMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The after grid is disabled only for an INPROGRESS order, because only then does it
            // have a selection listener of its own.
            if (technicianWorking(workOrder.state) && afterMedia != null && afterMedia.isEnabled()) {
                // Highlight only one GridView, i.e Before Media
                afterMedia.setEnabled(false);
            }

            // The grid's own checked count drives the subtitle, independently of the adapter's
            // selection map.
            int noOfItems = beforeMeida.getCheckedItemCount();

            // Highlight the selected item, update row color
            if (checked) {
                // The count check keeps getItem from being called on an empty adapter.
                if (beforeAdapter.getCount() > 0) {
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                }
            } else {
                beforeAdapter.removeSelection(position);
            }

            // Set the CAB title according to total checked items
            if (noOfItems != 1) {
                // For example 3 checked items give "3 " followed by the items_selected text; zero
                // items also take this plural branch.
                mode.setSubtitle(String.format("%s %s", noOfItems, getString(R.string.items_selected)));
            } else {
                mode.setSubtitle(getString(R.string.one_item_selected));
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // we are using this object to destroy action mode afterwards
            contextActionMode = mode;
            // Set the CAB title
            mode.setTitle(getString(R.string.select_items));
            // The initial subtitle shown before the first item-state callback replaces it.
            mode.setSubtitle(getString(R.string.item_selected));
            // The same menu resource serves both grids; only its delete item is handled.
            getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that nothing in the menu changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The delete case has no break and falls into default, so every action item click
            // reports true as handled.
            switch (item.getItemId()) {
                case R.id.item_delete:
                    // Here, we call the deletion method.
                    deleteMedia(beforeAdapter.getSelection(), MEDIA_BEOFRE);
                    mode.finish();
                default:
                    return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here covers both a finish after deletion and one started by
            // clearContxtualActionBar; the after grid is enabled again because this listener may
            // have disabled it.
            beforeAdapter.clearSelection();
            if (afterMedia != null) {
                afterMedia.setEnabled(true);
            }
            contextActionMode = null;
        }
    };

    /**
     * MultiChoice Listener AFTER Media Gridview
     */
    private AbsListView.MultiChoiceModeListener afterMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The before grid is disabled on the first check, so only the after grid can be
            // selected while this mode is open.
            if (beforeMeida.isEnabled()) {
                // Highlight only one GridView, i.e After Media
                beforeMeida.setEnabled(false);
            }
            int noOfItems = afterMedia.getCheckedItemCount();

            // Highlight the selected item, update row color
            if (checked && afterAdapter.getCount() > 0) {
                // Only after items with a local path enter the adapter's selection, so the
                // selection map that delete receives holds only locally stored after items.
                if (afterAdapter.getItem(position).localPath != null) {
                    afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                } else {
                    afterAdapter.removeSelection(position);
                }
            } else if (!checked) {
                afterAdapter.removeSelection(position);
            }

            // Set the CAB title according to total checked items
            if (noOfItems != 1) {
                mode.setSubtitle(String.format("%s %s", noOfItems, getString(R.string.items_selected)));
            } else {
                mode.setSubtitle(getString(R.string.one_item_selected));
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // we are using this object to destroy action mode afterwards
            contextActionMode = mode;
            // Set the CAB title
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_delete:
                    // Here, we call the deletion method.
                    deleteMedia(afterAdapter.getSelection(), MEDIA_AFTER);
                    mode.finish();
                default:
                    return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            afterAdapter.clearSelection();
            // The before grid is enabled again whichever way the mode ended.
            beforeMeida.setEnabled(true);
            contextActionMode = null;
        }
    };

    /**
     * True only for INPROGRESS; every other state, null included, returns false.
     */
    protected boolean technicianWorking(WorkOrderState state) {
        if (state == WorkOrderState.INPROGRESS) {
            return true;
        }
        return false;
    }

    private void saveWo() {
        // Writes the whole work order through the controller; every add and delete ends with this
        // call.
        controller.saveWorkOrder(workOrder);
    }

    /**
     * Scale down the image and save it marked with the details of the current work order.
     *
     * @param localPath location of image captured on the device.
     */
    private void saveFreeMarkedImage(String localPath) {
        // The file is decoded at most at screen size and passed to Utils.saveMarkedImage with the
        // order summary and account template as the mark text; a missing file does nothing.
        File file = new File(localPath);
        if (file.exists()) {
            // Get the device dimensions
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            Bitmap originalBitmap = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);
            Utils.saveMarkedImage(localPath, originalBitmap, false, new String[]{workOrder.workOrderSummary, workOrder.accountTemplate});
            // The decoded bitmap is only needed for the save, so its memory is freed right after.
            originalBitmap.recycle();
        }
    }


    /**
     * Use Google Location Service to store the last known location in selectedLocation.
     */
    private void getLatestLocation() {

        // Either fine or coarse permission is enough; with neither granted the method returns and
        // selectedLocation keeps its earlier value.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }

        // getLastLocation can return null, which callers check before reading coordinates.
        selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }


    /**
     * Get Bitmap from the captured image, scale it down to fit in the Device View Port
     * and write it back to the same path.
     */
    private void reduceImageSize() {

        // The captured image is decoded at most at screen size and rewritten in place as a JPEG;
        // if decoding yields null the file is left untouched, and any exception is logged rather
        // than passed on.
        try {

            // Check if the path has a valid image to operate on
            if (imagePath != null && imagePath.length() > 0) {

                // Create a Decoder options
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true; //Tell to gc that whether it needs free memory, the Bitmap can be cleared

                // Get file from the path provided
                File file = new File(imagePath);

                // Get the device dimensions
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;

                YLog.d(" Width : " + width, "Height : " + height);

                // Scaling to the display keeps the stored file near screen resolution rather than
                // camera resolution.
                Bitmap originalBitmap = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);

                // Keep the original file when it cannot be decoded
                if (originalBitmap == null) return;

                // Delete old File
                if (file.exists()) file.delete();

                // Write new bitmap back to the same path
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                try {
                    // JPEG at quality 90 trades size against visible loss; both streams are
                    // flushed before closing.
                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream);
                    bufferedOutputStream.flush();
                    fileOutputStream.flush();
                } finally {
                    bufferedOutputStream.close();
                    fileOutputStream.close();
                }
                // The bitmap is recycled only after the streams are closed, since compress reads
                // from it until then.
                originalBitmap.recycle();
            }

        } catch (Exception e) {
            YLog.e("Utils.java", e.getMessage() + "");
            e.printStackTrace();
        }
    }

    /**
     * Resolve the file path behind a content Uri.
     *
     * @param uri to the resource.
     * @return the path itself, or null if the Uri could not be queried.
     */
    public String getPath(Uri uri) {
        // The MediaStore DATA column of the Uri is read to get a file system path.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        // A null cursor means the Uri could not be queried, and the caller treats a null path as
        // nothing captured.
        if (cursor == null) return null;
        String s;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The first row holds the single media item the Uri refers to.
            cursor.moveToFirst();
            s = cursor.getString(column_index);
        } finally {
            cursor.close();
        }
        return s;
    }

    /**
     * @param mediaInfo for which field, Media is currently selected.
     * @return the index within the category selected.
     */
    private int getMediaIndex(int mediaInfo) {
        // Gives the 1-based number of the next item in the section matching the request code, as
        // the target list size plus one; null lists count as empty and an unknown code gives 1.
        // For example, with two before images, code 1000 gives 3.
        int mediaIndex = 0;
        // Get Current Index of Media
        if (mediaInfo == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (workOrder.media != null && workOrder.media.images != null && workOrder.media.images.before != null) ? workOrder.media.images.before.size() : 0;
        } else if (mediaInfo == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (workOrder.media != null && workOrder.media.images != null && workOrder.media.images.after != null) ? workOrder.media.images.after.size() : 0;
        } else if (mediaInfo == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (workOrder.media != null && workOrder.media.videos != null && workOrder.media.videos.before != null) ? workOrder.media.videos.before.size() : 0;
        } else if (mediaInfo == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (workOrder.media != null && workOrder.media.videos != null && workOrder.media.videos.after != null) ? workOrder.media.videos.after.size() : 0;
        } else if (mediaInfo == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (workOrder.media != null && workOrder.media.audios != null && workOrder.media.audios.before != null) ? workOrder.media.audios.before.size() : 0;
        } else if (mediaInfo == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (workOrder.media != null && workOrder.media.audios != null && workOrder.media.audios.after != null) ? workOrder.media.audios.after.size() : 0;
        }

        // The increment turns the current count into the number the new item will have.
        ++mediaIndex;
        return mediaIndex;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // show menu item only of instance type Image
        inflater.inflate(R.menu.media_geotags_menu, menu);
        // The locations item is turned on only in image mode when either section has at least one
        // image; otherwise it stays as the menu resource declares it.
        if (currentMode == 0 && (workOrder.media.images.before.size() > 0 || workOrder.media.images.after.size() > 0)) {
            menu.findItem(R.id.show_locations).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The map is opened in a non-selecting mode for the work order service; the superclass
        // result is returned in either case.
        if (menuItem.getItemId() == R.id.show_locations) {
            // Create Intent to start Activity
            Intent intent = new Intent(getActivity(), MapsActivity.class);
            // False asks MapsActivity to show locations rather than let the user pick one.
            intent.putExtra("MAP_SELECTION_MODE", false);
            intent.putExtra("SERVICE_MODE", YottaConstants.WORKORDER_MODE);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each image gives its local path, or its uploaded attachment when the local path is empty, in
     * list order so the preview positions match the grid.
     */
    private ArrayList<String> getImagePathListForBefore() {
        ArrayList<String> imagePathList = new ArrayList<String>();
        for (Image image : workOrder.media.images.before) {
            if (TextUtils.isEmpty(image.localPath)) {
                imagePathList.add(image.uploadedAttachment);
            } else {
                imagePathList.add(image.localPath);
            }
        }
        return imagePathList;
    }

    private ArrayList<String> getImagePathListForAfter() {
        ArrayList<String> imagePathList = new ArrayList<String>();
        for (Image image : workOrder.media.images.after) {
            if (TextUtils.isEmpty(image.localPath)) {
                imagePathList.add(image.uploadedAttachment);
            } else {
                imagePathList.add(image.localPath);
            }
        }
        return imagePathList;
    }

    /**
     * Nothing happens when no camera app resolves the intent; otherwise a new file is created and
     * its path recorded before launch, because the camera writes straight to that file through the
     * content Uri and the result carries nothing this code needs.
     */
    private void takePicture(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = MediaUtils.createFile(getActivity(), 1);
            // imagePath has to be set before startActivityForResult, since onActivityResult and
            // the name dialog only read it.
            imagePath = photoFile.getAbsolutePath();
            Uri photoURI = Utils.getContentUriFromFilePath(getActivity(), photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * No output location is given here, so the recorder chooses where to save and returns the Uri;
     * processVideoCaptured later moves that file to videoPath.
     */
    private void takeVideo(int requestCode) {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        // As with images, a device without a recording app gets no response to the tap.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the video should go
            File videofile = MediaUtils.createFile(getActivity(), 3);
            // The planned destination, which only exists after processVideoCaptured has copied the
            // capture into it.
            videoPath = videofile.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120); //duration in 120 sec
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 16777216); //16 mb max
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Voice uses the app's own recorder activity, which returns the saved file's path in its
     * result extras.
     */
    private void recordVoice(int requestCode) {
        Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
        intent.putExtra("VOICE_OPERATION_MODE", 500);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The returned Uri is resolved to a file path and that file is copied to videoPath and then
     * deleted; a copy failure removes any partial destination. A null Uri or an unresolvable path
     * leaves videoPath without a file, which the caller checks.
     */
    private void processVideoCaptured(Uri videoUri) {
        if (videoUri != null) {
            File destinationFile = new File(videoPath);
            String capturedVideoPath = getPath(videoUri);
            // Returning here leaves the source file where the recorder put it.
            if (capturedVideoPath == null) return;
            File captuedVideoFile = new File(capturedVideoPath);
            if (captuedVideoFile.exists()) {
                try {
                    Utils.copyFile(captuedVideoFile, destinationFile);
                    // The source is deleted only after a successful copy, so a failed copy leaves
                    // the original in place.
                    captuedVideoFile.delete();
                } catch (IOException e) {
                    YLog.e(TAG, "processVideoCaptured() :: " + e.toString());
                    e.printStackTrace();
                    // Removing the partial copy makes the existence check in onActivityResult skip
                    // the name prompt.
                    if (destinationFile.exists()) destinationFile.delete();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Image captures need no step here: the camera wrote to imagePath, which was set in
        // takePicture before launch. Both RESULT_OK branches then fall through to the name prompt,
        // unless no video reached videoPath.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE || requestCode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                // The recorder reports where it saved the audio; this path is used later by the
                // attach handlers or deleted if the user declines.
                audioPath = data.getStringExtra("VOICE_PATH");
            } else if (requestCode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                // The video kept by the recorder is moved into videoPath before the name dialog
                // can attach it.
                processVideoCaptured(data.getData());
                // Without a file at videoPath there is nothing to attach, so no name prompt is
                // shown.
                if (!new File(videoPath).exists()) return;
            }
            // The request code goes to the dialog so its callbacks know which kind and section to
            // attach to.
            showSetNameAlert(requestCode);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        } else if (resultCode == YottaConstants.MEDIA_VOICE_RECORDING_INTERRUPTED) {
            // Voice recording stopped early
            Toast.makeText(getActivity(), String.format("Cannot record voice, %s, please try again", getString(R.string.recording_stopped_early)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The new entry is added to the work order list before the adapter is rebuilt, because the
     * rebuild copies that list; the save follows so the entry is persisted.
     */
    private void onBeforeVoiceAttached(String name) {
        Audio audio = new Audio(MediaState.BEFORE);
        audio.localPath = audioPath;
        audio.attachmentName = name;
        workOrder.media.audios.before.add(audio);
        setupBeforeAdapter();
        saveWo();
    }


    private void onAfterVoiceAttached(String name) {
        Audio audio = new Audio(MediaState.AFTER);
        audio.localPath = audioPath;
        audio.attachmentName = name;
        workOrder.media.audios.after.add(audio);
        setupAfterAdapter();
        saveWo();
    }

    /**
     * Deletes a capture the user declined; the save runs even though the work order itself was not
     * changed by this path.
     */
    private void deleteFile(String Path) {
        File file = new File(Path);
        if (file.exists()) file.delete();
        saveWo();
    }


    /**
     * Same add, rebuild and save order as for voice, with the file already moved to videoPath.
     */
    private void onBeforeVideoAttached(String name) {
        Video video = new Video(MediaState.BEFORE);
        video.localPath = videoPath;
        video.attachmentName = name;
        workOrder.media.videos.before.add(video);
        setupBeforeAdapter();
        saveWo();
    }

    private void onAfterVideoAttached(String name) {
        Video video = new Video(MediaState.AFTER);
        video.localPath = videoPath;
        video.attachmentName = name;
        workOrder.media.videos.after.add(video);
        setupAfterAdapter();
        saveWo();
    }


    /**
     * The file is shrunk first so the stored and marked image is the reduced one; a fresh location
     * geotags it when available, then the entry is added and the grid rebuilt. Either the editor
     * is opened on the same file or the mark is written directly, and the order is saved at once,
     * before any editor returns.
     */
    private void onBeforeImageAttached(String name, boolean needEdit) {
        // Runs before the entry is created, so the path recorded points at the already shrunk
        // file.
        reduceImageSize();
        Image image = new Image(MediaState.BEFORE);
        image.localPath = imagePath;
        image.attachmentName = name;
        // Refreshing here means each image takes the newest fix rather than the one from when the
        // client connected.
        getLatestLocation();
        if (selectedLocation != null) {
            image.latitude = selectedLocation.getLatitude();
            image.longitude = selectedLocation.getLongitude();
        }
        selectedLocation = null;
        selectedLocation = null;
        workOrder.media.images.before.add(image);
        setupBeforeAdapter();

        // With editing the mark text goes to the editor instead of being written here.
        if (needEdit) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        // Saved whether or not the editor was opened, so the entry persists even if editing is
        // abandoned.
        saveWo();
    }

    /**
     * Same sequence as the before variant, writing into the after list and rebuilding the after
     * grid.
     */
    private void onAfterImageAttached(String name, boolean needEdit) {
        reduceImageSize();
        Image image = new Image(MediaState.AFTER);
        image.localPath = imagePath;
        image.attachmentName = name;
        getLatestLocation();
        if (selectedLocation != null) {
            image.latitude = selectedLocation.getLatitude();
            image.longitude = selectedLocation.getLongitude();
        }
        selectedLocation = null;
        workOrder.media.images.after.add(image);
        setupAfterAdapter();
        if (needEdit) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        saveWo();
    }

    /**
     * The editor gets the file path and the mark text and works on the same file; it is started
     * without expecting a result.
     */
    private void editImage(String path) {
        Intent intent = new Intent(getActivity(), ImageEditActivity.class);
        String[] watermarkDetails = new String[]{workOrder.workOrderSummary, workOrder.accountTemplate};
        intent.putExtra("IMAGE_PATH", path);
        intent.putExtra("IMAGE_WARTER_MARK_DETAILS", watermarkDetails);
        startActivity(intent);
    }

    //------- Listeners for Name Prompt--------//
    private SetNameAlertFragment.SaveNameListener saveNameListener = new SetNameAlertFragment.SaveNameListener() {
        // The positive button attaches the pending capture without editing; the request code
        // passed to the dialog comes back here as mediaInfo.
        @Override
        public void onDialogPositiveClick(String name, int mediaInfo) {
            if (mediaInfo == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(name, false);
            } else if (mediaInfo == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(name, false);
            } else if (mediaInfo == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
                onBeforeVideoAttached(name);
            } else if (mediaInfo == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                onAfterVideoAttached(name);
            } else if (mediaInfo == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
                onBeforeVoiceAttached(name);
            } else if (mediaInfo == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                onAfterVoiceAttached(name);
            }
        }

        @Override
        public void onDialogNegativeClick(int mediaInfo) {
            // Declining discards the file of the pending capture, picked by kind; the work order
            // lists are left unchanged.
            if (mediaInfo == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE || mediaInfo == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                deleteFile(imagePath);
            } else if (mediaInfo == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE || mediaInfo == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                deleteFile(videoPath);
            } else if (mediaInfo == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE || mediaInfo == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                deleteFile(audioPath);
            }
        }

        // The neutral button is handled only for images, attaching them and then opening the
        // editor; for other kinds it does nothing.
        @Override
        public void onDialogNeutralClick(String name, int mediaInfo) {
            if (mediaInfo == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(name, true);
            } else if (mediaInfo == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(name, true);
            }
        }
    };

    /**
     * The dialog receives the request code and a suggested 1-based index for the new item, and
     * reports back through saveNameListener.
     */
    private void showSetNameAlert(int mediaInfo) {
        Bundle data = new Bundle();
        SetNameAlertFragment fragment = new SetNameAlertFragment();
        data.putInt("MEDIA_MODE", mediaInfo);
        // The index is worked out when the dialog is built, before the new item is added, so it
        // counts the items already present plus one.
        int mediaIndex = getMediaIndex(mediaInfo);
        data.putInt(SetNameAlertFragment.MEDIA_INDEX, mediaIndex);
        fragment.setArguments(data);
        // The listener is set directly on the dialog object.
        fragment.setSaveNameListener(saveNameListener);
        fragment.show(getActivity().getFragmentManager(), "Dialog");
    }
}
