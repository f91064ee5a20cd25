/*
 * Shows and edits the before and after media attached to the current work-order table row: images,
 * videos or voice recordings, depending on the mode argument. The row comes from Session and the
 * work order from the application, and every change is persisted through the controller. A capture
 * starts a camera, video or recorder activity, and onActivityResult prepares the captured file. It
 * then opens a naming dialog, whose callback builds the Media object, appends it to the row's
 * before or after list, rebuilds that grid's adapter and saves. The work order's state and the
 * editable flag decide which add buttons and multi-select delete modes are live. A Google API
 * client connected in onAttach supplies the last known location used to geotag new images.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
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
import net.brilazo.yottaguard.templatewo.model.TableViewRows;
import net.brilazo.yottaguard.templatewo.model.Video;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

/**
 * Implements FragmentLifeCycle, whose pause and resume hooks are also called from this fragment's
 * own onPause and onResume. It also implements the GoogleApiClient callbacks, so a successful
 * connection triggers a first location lookup.
 */
public class WorkOrderTableMediaFragment extends Fragment implements FragmentLifeCycle, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = WorkOrderTableMediaFragment.class.getSimpleName();

    /**
     * Each request code does two jobs. It is the startActivityForResult code, and it is forwarded
     * as requestMode to the naming dialog. saveNameListener and getMediaIndex use it to pick the
     * media type and the before or after list, so each of the six values must stay distinct.
     */
    public static final int CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
    public static final int CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1001;
    private static final int CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE = 1002;
    private static final int CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE = 1003;
    private static final int CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE = 1004;
    private static final int CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE = 1005;

    /**
     * Section selectors passed to getMediaData, deleteMedia and the preview helpers: 1 means
     * before and 2 means after, matching the literal 1 tested at the end of deleteMedia.
     */
    private static final int MEDIA_BEOFRE = 1;
    private static final int MEDIA_AFTER = 2;

    /**
     * Argument keys written by newInstance and read in onCreate. The mode is 0 for images, 1 for
     * videos and 2 for audio, as every switch on currentMode below assumes.
     */
    private static final String CURRENT_MODE = "current_mode";
    private static final String MEDIA_EDITABLE = "media_edit";

    /**
     * The application's current work order. Its state and statusId choose the allowed actions, and
     * saveWo persists it after each attachment change.
     */
    private WorkOrder workOrder;
    private int currentMode;
    /**
     * Target file of the capture in progress, needed until the naming dialog answers. The image
     * and video paths survive activity recreation through the saved instance state; audioPath is
     * taken from the recorder's result extra.
     */
    private String imagePath;
    private String videoPath;
    private String audioPath;
    /**
     * Row whose attachment lists are read and changed in place by getMediaData, deleteMedia, the
     * attach callbacks and the preview helpers.
     */
    private TableViewRows currentRow;
    private GridView beforeMeida;
    private WorkOrderGridMediaAdapter beforeAdapter;
    private GridView afterMedia;
    private WorkOrderGridMediaAdapter afterAdapter;
    private ImageButton beforeMediaBtn;
    private ImageButton afterMediaBtn;
    /**
     * Container of the after grid and button, hidden in updateUI while the order is NEW.
     */
    private View afterMediaLayout;
    /**
     * Set by whichever grid opens its contextual action bar and cleared when that bar is
     * destroyed, so clearContxtualActionBar can finish an open bar.
     */
    private ActionMode contextActionMode;
    private boolean isMediaEditable;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled by getLatestLocation and read by the image-attach callbacks, which reset it after
     * use.
     */
    private Location selectedLocation;

    private WOController controller;

    /**
     * Handles modal multi-select on the before grid. The adapter's own selection map, not the
     * GridView's checked items, is what deleteMedia receives.
     */
    private AbsListView.MultiChoiceModeListener beforeMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // Only while the order is in progress are both grids selectable, so the after grid is
            // disabled while the before selection is being built.
            if (technicianWorking(workOrder.state)) {
                if (afterMedia != null) {
                    if (afterMedia.isEnabled()) {
                        afterMedia.setEnabled(false);
                    }
                }
            }

            // By the time this callback runs, the GridView count already includes this change, so
            // the subtitle shows the new total.
            final int checkedCount = beforeMeida.getCheckedItemCount();
            if (checked) {
                // The count guard avoids calling getItem on an empty adapter; the item at the
                // position is stored under that position.
                if (beforeAdapter.getCount() > 0) {
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                }
            } else {
                beforeAdapter.removeSelection(position);
            }
            // With 0 or 3 checked the subtitle reads the count followed by the plural string, for
            // example "3 " plus items_selected; exactly 1 uses the singular string.
            if (checkedCount != 1) {
                mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
            } else {
                mode.setSubtitle(getString(R.string.one_item_selected));
            }
        }

        //this method is called only once
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so that pausing or resuming the fragment can close this bar.
            contextActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Finishing the mode after deleting triggers onDestroyActionMode, which clears the
            // selection and re-enables the after grid.
            if (item.getItemId() == R.id.item_delete) {
                deleteMedia(beforeAdapter.getSelection(), MEDIA_BEOFRE);
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            // Other menu items are reported as handled without any action.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the adapter's selection keeps a later bar from deleting stale items;
            // re-enabling undoes the disable from the checked-state callback.
            beforeAdapter.clearSelection();
            if (afterMedia != null) {
                afterMedia.setEnabled(true);
            }
            contextActionMode = null;
        }
    };

    /**
     * Same contract as the before listener, applied to the after grid.
     */
    private AbsListView.MultiChoiceModeListener afterMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // Unlike the before listener, this disables the before grid on any after selection,
            // whatever the order state.
            if (beforeMeida.isEnabled()) {
                beforeMeida.setEnabled(false);
            }

            final int checkedCount = afterMedia.getCheckedItemCount();
            if (checked) {
                if (afterAdapter.getCount() > 0) {
                    // Only items that still have a local file enter the adapter's selection;
                    // others are removed from it when checked.
                    if (afterAdapter.getItem(position).localPath != null) {
                        afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                    } else {
                        afterAdapter.removeSelection(position);
                    }
                }
            } else {
                afterAdapter.removeSelection(position);// remove the selected item from list of checked items
            }
            if (checkedCount != 1) {
                mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
            } else {
                mode.setSubtitle(getString(R.string.one_item_selected));
            }
        }

        //this method is called only once
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            contextActionMode = mode;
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
            if (item.getItemId() == R.id.item_delete) {
                deleteMedia(afterAdapter.getSelection(), MEDIA_AFTER);
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            afterAdapter.clearSelection();
            // Restores the before grid that the checked-state callback disabled.
            beforeMeida.setEnabled(true);
            contextActionMode = null;

        }
    };

    /**
     * Registered on the add buttons only when setupMediaActions allows editing. It routes by
     * currentMode and by which button was pressed, and a mode outside 0 to 2 does nothing.
     */
    private View.OnClickListener attachMediaListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (currentMode) {
                case 0:// images
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforePictures();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterPictures();
                    }
                    break;
                case 1:// videos
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforeVideo();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterVideo();
                    }
                    break;
                case 2://audios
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
     * Opens the viewer for the current mode. The tapped position indexes the row's list directly,
     * which works because getMediaData copies that list in the same order.
     */
    private AdapterView.OnItemClickListener beforeListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (currentMode) {
                case 0:// images
                    startImagePreview(MEDIA_BEOFRE, position);
                    break;
                case 1://video
                    startVideoPreview(MEDIA_BEOFRE, position);
                    break;
                case 2://audio
                    startAudioPlayBack(MEDIA_BEOFRE, position);
                    break;
            }

        }
    };

    /**
     * Same routing as beforeListener, for the after section.
     */
    private AdapterView.OnItemClickListener afterListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (currentMode) {
                case 0://images
                    startImagePreview(MEDIA_AFTER, position);
                    break;
                case 1://video
                    startVideoPreview(MEDIA_AFTER, position);
                    break;
                case 2://audio
                    startAudioPlayBack(MEDIA_AFTER, position);
                    break;
            }
        }
    };

    /**
     * Receives the naming dialog's answer. requestMode is the capture request code that
     * showSetNameAlert put into the dialog arguments, so it selects the media type and section.
     */
    private SetNameAlertFragment.SaveNameListener saveNameListener = new SetNameAlertFragment.SaveNameListener() {

        @Override
        public void onDialogPositiveClick(String imageName, int requestMode) {
            // Positive button: the name is stored as attachmentName on a new Media object, and for
            // images the file is marked rather than opened in the editor.
            if (requestMode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(imageName, false);
            } else if (requestMode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(imageName, false);
            } else if (requestMode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
                onBeforeVideoAttached(imageName);
            } else if (requestMode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                onAfterVideoAttached(imageName);
            } else if (requestMode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
                onBeforeVoiceAttached(imageName);
            } else if (requestMode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                onAfterVoiceAttached(imageName);
            }
        }

        @Override
        public void onDialogNegativeClick(int requestMode) {
            // Negative button: the captured file is removed from disk. Nothing was added to the
            // row yet, so the save persists the work order as it was.
            if (requestMode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                deleteFile(imagePath);
            } else if (requestMode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                deleteFile(imagePath);
            } else if (requestMode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
                deleteFile(videoPath);
            } else if (requestMode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                deleteFile(videoPath);
            } else if (requestMode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
                deleteFile(audioPath);
            } else if (requestMode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                deleteFile(audioPath);
            }
        }

        @Override
        public void onDialogNeutralClick(String imageName, int requestMode) {
            // Only the image codes have a neutral action: attach as with the positive button, then
            // open the image editor on the file.
            if (requestMode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(imageName, true);
            } else if (requestMode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(imageName, true);
            }
        }
    };


    /**
     * Creates the fragment with its mode and editable flag in the arguments so the platform can
     * recreate it with the same values.
     */
    public static Fragment newInstance(int mode, boolean isMediaEditable) {
        WorkOrderTableMediaFragment fragment = new WorkOrderTableMediaFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENT_MODE, mode);
        args.putBoolean(MEDIA_EDITABLE, isMediaEditable);
        fragment.setArguments(args);
        return fragment;
    }

    public WorkOrderTableMediaFragment() {
        // Required empty public constructor
    }


    /**
     * Restores the capture paths so a capture started before recreation can still be named and
     * attached. Without arguments, no mode or work order is loaded, and updateUI returns early
     * because workOrder stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            videoPath = savedInstanceState.getString("VIDEO_PATH");
        }
        if (getArguments() != null) {
            // Lets onPrepareOptionsMenu add the geotag menu item.
            setHasOptionsMenu(true);
            currentMode = getArguments().getInt(CURRENT_MODE);
            isMediaEditable = getArguments().getBoolean(MEDIA_EDITABLE);
            workOrder = ((YottaApplication) getActivity().getApplication()).getCurrentWO();
            currentRow = Session.getWoTableRow();
            // With no current work order there is nothing to show, so the host activity is closed.
            if (workOrder == null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate.
        outState.putString("IMAGE_PATH", imagePath);
        outState.putString("VIDEO_PATH", videoPath);
    }

    /**
     * Called from onAttach, before any view exists. connect is asynchronous, and onConnected
     * performs the first location lookup.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wo_media, container, false);
        // Created here because saveWo, which deleteMedia and the attach callbacks call, needs it.
        controller = new WOController(getActivity());
        StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        layoutManager.setSpanCount(getResources().getInteger(R.integer.grid_coloumns_for_media_gallery));
        beforeMeida = (GridView) view.findViewById(R.id.work_order_media_before);

        layoutManager =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        layoutManager.setSpanCount(getResources().getInteger(R.integer.grid_coloumns_for_media_gallery));
        afterMedia = (GridView) view.findViewById(R.id.work_order_media_after);

        beforeMediaBtn = (ImageButton) view.findViewById(R.id.add_media_before);
        afterMediaBtn = (ImageButton) view.findViewById(R.id.add_media_after);
        afterMediaLayout = view.findViewById(R.id.after_media_holder);
        // updateUI needs the views found above and the work order loaded in onCreate, so it must
        // run last.
        updateUI();
        return view;
    }

    /**
     * Builds the before grid always. The after grid is built only when the order is not NEW;
     * otherwise its container is hidden and afterAdapter stays null. It then wires the allowed
     * actions.
     */
    private void updateUI() {
        if (workOrder == null) {
            return;
        }

        setupBeforeAdapter();
        if (workOrder.state != WorkOrderState.NEW) {
            setupAfterAdapter();
        } else {
            afterMediaLayout.setVisibility(View.GONE);
        }
        setupMediaActions();

    }

    /**
     * The adapters hold copies of the row's lists made by getMediaData, so this only redraws
     * existing items. Lists are rebuilt by setupBeforeAdapter and setupAfterAdapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (beforeAdapter != null) {
            beforeAdapter.notifyDataSetChanged();
        }
        if (afterAdapter != null) {
            afterAdapter.notifyDataSetChanged();
        }
        onResumeFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseFragment();
    }

    /**
     * Three tiers, tested in order, so the first matching tier wins. NEW, RETURNED, OPEN or
     * PENDING allows editing the before section only. INPROGRESS, COMPLETED or REVIEWAL allows
     * both sections. Anything else, or isMediaEditable false, hides the add buttons and leaves the
     * grids tap-to-view only.
     */
    private void setupMediaActions() {
        if (workOrder.state == WorkOrderState.NEW || workOrder.state == WorkOrderState.RETURNED
                || workOrder.statusId == WorkOrderState.OPEN.getIndex()
                || workOrder.statusId == WorkOrderState.PENDING.getIndex()) {

            if (isMediaEditable) {
                beforeMeida.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
                beforeMediaBtn.setOnClickListener(attachMediaListener);
            } else {
                beforeMediaBtn.setVisibility(View.GONE);
            }
            // The after button is hidden even when the after grid is shown, since in this tier
            // after media may only be viewed.
            afterMediaBtn.setVisibility(View.GONE);

        } else if (technicianWorking(workOrder.state)
                || workOrder.statusId == WorkOrderState.COMPLETED.getIndex()
                || workOrder.statusId == WorkOrderState.REVIEWAL.getIndex()) {

            if (isMediaEditable) {
                beforeMeida.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
                afterMedia.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                afterMedia.setMultiChoiceModeListener(afterMultiChoiceListener);

                beforeMediaBtn.setOnClickListener(attachMediaListener);
                afterMediaBtn.setOnClickListener(attachMediaListener);
            } else {
                beforeMediaBtn.setVisibility(View.GONE);
                afterMediaBtn.setVisibility(View.GONE);
            }
        } else {
            beforeMediaBtn.setVisibility(View.GONE);
            afterMediaBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the adapter's selection, keyed by grid position. Each selected item with a local path
     * is removed from the row list for the current mode and section wherever its path matches
     * case-insensitively, and its file is deleted. Items without a local path are only flagged.
     */
    private void deleteMedia(HashMap<Integer, Media> mediaSelection, int mode) {

        try {
            boolean notInLocal = false;
            // Raw iterator over the position-to-Media entries; a null value is skipped.
            Iterator it = mediaSelection.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Media media = (Media) pair.getValue();
                if (media != null) {

                    String path = null;
                    if (media.localPath != null) {
                        path = media.localPath;
                    }

                    if (path != null) {
                        switch (currentMode) {
                            case 0:
                                if (mode == MEDIA_BEOFRE) {
                                    for (int index = 0; index <= currentRow.attachments.images.before.size() - 1; index++) {
                                        String mediaPath = currentRow.attachments.images.before.get(index).localPath;
                                        // For example, a selected path ending in "IMG_1.JPG"
                                        // matches a row entry ending in "img_1.jpg", because
                                        // equalsIgnoreCase ignores case.
                                        if (mediaPath != null && mediaPath.equalsIgnoreCase(path)) {
                                            currentRow.attachments.images.before.remove(index);
                                            Utils.deleteFile(mediaPath);
                                        }
                                    }
                                } else if (mode == MEDIA_AFTER) {
                                    for (int index = 0; index <= currentRow.attachments.images.after.size() - 1; index++) {
                                        String mediaPath = currentRow.attachments.images.after.get(index).localPath;
                                        if (mediaPath != null && mediaPath.equalsIgnoreCase(path)) {
                                            currentRow.attachments.images.after.remove(index);
                                            Utils.deleteFile(mediaPath);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if (mode == MEDIA_BEOFRE) {
                                    for (int index = 0; index <= currentRow.attachments.videos.before.size() - 1; index++) {
                                        String mediaPath = currentRow.attachments.videos.before.get(index).localPath;
                                        if (mediaPath != null && mediaPath.equalsIgnoreCase(path)) {
                                            currentRow.attachments.videos.before.remove(index);
                                            Utils.deleteFile(mediaPath);
                                        }
                                    }
                                } else if (mode == MEDIA_AFTER) {
                                    for (int index = 0; index <= currentRow.attachments.videos.after.size() - 1; index++) {
                                        String mediaPath = currentRow.attachments.videos.after.get(index).localPath;
                                        if (mediaPath != null && mediaPath.equalsIgnoreCase(path)) {
                                            currentRow.attachments.videos.after.remove(index);
                                            Utils.deleteFile(mediaPath);
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (mode == MEDIA_BEOFRE) {
                                    for (int index = 0; index <= currentRow.attachments.audios.before.size() - 1; index++) {
                                        String mediaPath = currentRow.attachments.audios.before.get(index).localPath;
                                        if (mediaPath != null && mediaPath.equalsIgnoreCase(path)) {
                                            currentRow.attachments.audios.before.remove(index);
                                            Utils.deleteFile(mediaPath);
                                        }
                                    }
                                } else if (mode == MEDIA_AFTER) {
                                    for (int index = 0; index <= currentRow.attachments.audios.after.size() - 1; index++) {
                                        String mediaPath = currentRow.attachments.audios.after.get(index).localPath;
                                        if (mediaPath != null && mediaPath.equalsIgnoreCase(path)) {
                                            currentRow.attachments.audios.after.remove(index);
                                            Utils.deleteFile(mediaPath);
                                        }
                                    }
                                }
                                break;
                        }
                    } else {
                        // Media that exists only on the server is flagged with isDelete on the
                        // selected object and kept in the row, and the user is told once after the
                        // loop.
                        media.isDelete = true;
                        notInLocal = true;
                    }
                }

            }
            if (notInLocal) {
                Toast.makeText(getActivity(), getString(R.string.content_not_local), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // Any failure is only logged; the save and grid rebuild below still run.
            YLog.e(TAG, "deleteMedia() :: " + ex.toString());
        }

        saveWo();
        // The literal 1 equals MEDIA_BEOFRE. Rebuilding the adapter from the row also drops every
        // stale selection.
        if (mode == 1) {// 1 before 2 after
            setupBeforeAdapter();
        } else {
            setupAfterAdapter();
        }
    }

    /**
     * Builds a fresh adapter over a copy of the row's before list. It is called after each change
     * so the grid matches the row, and it re-registers the tap listener.
     */
    private void setupBeforeAdapter() {
        List<Media> beforeMedia = getMediaData(MEDIA_BEOFRE);
        beforeAdapter = new WorkOrderGridMediaAdapter(getActivity(), beforeMedia, currentMode);
        beforeMeida.setAdapter(beforeAdapter);
        beforeMeida.setOnItemClickListener(beforeListener);
    }

    /**
     * Same as setupBeforeAdapter for the after grid; the local list shadows the afterMedia field,
     * hence the this prefix.
     */
    private void setupAfterAdapter() {
        List<Media> afterMedia = getMediaData(MEDIA_AFTER);
        afterAdapter = new WorkOrderGridMediaAdapter(getActivity(), afterMedia, currentMode);
        this.afterMedia.setAdapter(afterAdapter);
        this.afterMedia.setOnItemClickListener(afterListener);
    }

    private void attachBeforePictures() {
        takePicture(CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void attachAfterPictures() {
        takePicture(CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE);
    }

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
     * The position is used directly as an index into the row's audio list for the chosen section.
     */
    private void startAudioPlayBack(int mode, int position) {
        if (mode == MEDIA_BEOFRE) {
            playAudio(currentRow.attachments.audios.before.get(position));
        } else if (mode == MEDIA_AFTER) {
            playAudio(currentRow.attachments.audios.after.get(position));
        }
    }

    private void startVideoPreview(int mode, int position) {
        if (mode == MEDIA_BEOFRE) {
            playVideo(currentRow.attachments.videos.before.get(position));
        } else if (mode == MEDIA_AFTER) {
            playVideo(currentRow.attachments.videos.after.get(position));
        }
    }

    /**
     * Plays the local file when its path is non-empty and otherwise the uploaded attachment. The
     * dialog is shown through the platform FragmentManager, not the support one.
     */
    private void playAudio(Audio audio) {
        String path = null;
        if (!TextUtils.isEmpty(audio.localPath)) {
            path = audio.localPath;
        } else {
            path = audio.uploadedAttachment;
        }

        YLog.i(TAG, "voice Path " + path);
        VoicePlayerFragment dialog = VoicePlayerFragment.newInstance(path);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        dialog.show(fragmentManager, "voicePlay");
    }

    /**
     * Same preference as playAudio: local path first, uploaded attachment second. If both are
     * empty, startVideoPlayerActivity does nothing.
     */
    private void playVideo(Video video) {

        if (TextUtils.isEmpty(video.localPath)) {
            startVideoPlayerActivity(video.uploadedAttachment);
        } else {
            startVideoPlayerActivity(video.localPath);
        }
    }

    private void startVideoPlayerActivity(String path) {
        if (!TextUtils.isEmpty(path)) {
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra("VIDEO_PATH", path);
            startActivity(intent);
        }
    }

    /**
     * True when at least one activity answers the intent with MATCH_DEFAULT_ONLY, which is the set
     * a plain startActivity can reach.
     */
    private boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Sends the whole section's path list with the tapped position as the starting page, so the
     * viewer can page through every image in that section.
     */
    private void startImagePreview(int mode, int position) {
        ArrayList<String> paths;
        if (mode == MEDIA_AFTER) {
            paths = getImagePathListForAfter();
        } else {
            paths = getImagePathListForBefore();
        }
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        intent.putExtra("PREVIEW_PAGE", position);
        intent.putExtra("MEDIA_MODE", mode);
        intent.putExtra("IMAGE_PREVIEW_LIST", paths);
        intent.putExtra("SERVICE_MODE", ImagePreviewFragment.MEDIA_WORK_ORDER_MODE);
        startActivity(intent);
    }

    //mode 1 before 2 after
    private List<Media> getMediaData(int mode) {
        ArrayList<Media> mediaList = new ArrayList<>();
        if (workOrder != null) {
            switch (currentMode) {
                case 0:// images
                    if (mode == MEDIA_BEOFRE) {
                        mediaList.addAll(currentRow.attachments.images.before);
                    } else if (mode == MEDIA_AFTER) {
                        mediaList.addAll(currentRow.attachments.images.after);
                    }
                    break;
                case 1://videos
                    if (mode == MEDIA_BEOFRE) {
                        mediaList.addAll(currentRow.attachments.videos.before);
                    } else if (mode == MEDIA_AFTER) {
                        mediaList.addAll(currentRow.attachments.videos.after);
                    }
                    break;

                case 2://audios
                    if (mode == MEDIA_BEOFRE) {
                        mediaList.addAll(currentRow.attachments.audios.before);
                    } else if (mode == MEDIA_AFTER) {
                        mediaList.addAll(currentRow.attachments.audios.after);
                    }
                    break;
            }
        }
        return mediaList;
    }

    /**
     * The client is built and connected here so a location may already be cached before the first
     * image is captured.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setupGoogleApiClient();
    }

    @Override
    public void onDetach() {
        // Disconnects the client created in onAttach.
        mGoogleApiClient.disconnect();
        super.onDetach();
    }

    /**
     * Pausing and resuming both clear any selection and close an open action bar, so a grid never
     * comes back with a stale selection.
     */
    @Override
    public void onPauseFragment() {
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    /**
     * Finishing the action mode also triggers onDestroyActionMode, which clears the selection
     * again and re-enables the grid the bar had disabled.
     */
    protected void clearContxtualActionBar() {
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

    /**
     * Performs the first lookup once the client connects. Suspension and failure are ignored, so
     * selectedLocation may stay null and images are then saved without coordinates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        getLatestLocation();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Adds the media files to a list and returns the list
     *
     * @return ArrayList containing the file path as Strings
     */
    private ArrayList<String> getImagePathListForBefore() {
        ArrayList<String> mediaList = new ArrayList<>();
        for (Image image : currentRow.attachments.images.before) {
            if (TextUtils.isEmpty(image.localPath)) {
                mediaList.add(image.uploadedAttachment);
            } else {
                mediaList.add(image.localPath);
            }
        }
        return mediaList;

    }


    /**
     * Same path choice as getImagePathListForBefore, for the after images.
     */
    private ArrayList<String> getImagePathListForAfter() {
        ArrayList<String> mediaList = new ArrayList<>();
        for (Image image : currentRow.attachments.images.after) {
            if (TextUtils.isEmpty(image.localPath)) {
                mediaList.add(image.uploadedAttachment);
            } else {
                mediaList.add(image.localPath);
            }

        }
        return mediaList;
    }

    //opens the camera
    private void takePicture(int requestCode) {

        // Runs only when some camera app can handle the intent; otherwise nothing happens and
        // imagePath keeps its old value. The path is recorded before launch because the camera
        // writes to a content URI for that file, and reduceImageSize and the attach callbacks
        // later read imagePath.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file;
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            file = MediaUtils.createFile(getActivity(), 1);
            imagePath = file.getAbsolutePath();
        } else {
            return;
        }

        Uri uri = Utils.getContentUriFromFilePath(getActivity(), file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, requestCode);
    }

    //opens the camera
    private void takeVideo(int requestCode) {
        // No output URI is given here, so the recorder picks its own location and returns it in
        // the result intent, and processVideoCaptured moves that file into videoPath.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File file;
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            file = MediaUtils.createFile(getActivity(), 3);
            videoPath = file.getAbsolutePath();
        } else {
            return;
        }
        // EXTRA_DURATION_LIMIT is in seconds, so 120 allows two minutes. The size limit is 16 *
        // 1024 * 1024 = 16,777,216 bytes.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);   // SETS THE LENGTH VIDEO
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 16 * 1024 * 1024); // SETS VIDEO FILE SIZE 16MB
        startActivityForResult(intent, requestCode);
    }

    private void recordVoice(int requestCode) {
        // The recorder activity reports the saved file back in the VOICE_PATH extra, which
        // onActivityResult reads.
        Intent recorderIntent = new Intent(getActivity(), VoiceRecorderActivity.class);
        recorderIntent.putExtra("VOICE_OPERATION_MODE", 500);
        startActivityForResult(recorderIntent, requestCode);
    }

    /**
     * Resolves the returned content URI to a file path, copies that file to videoPath and deletes
     * the source. If the copy fails, a partial destination is removed, so onActivityResult's
     * existence check stops the attach. A null URI or an unresolved path returns early and leaves
     * that check to decide.
     */
    private void processVideoCaptured(Uri videoUri) {
        if (videoUri != null) {
            File destination = new File(videoPath);
            String sourcePath = getPath(videoUri);
            if (sourcePath == null) {
                return;
            }
            File source = new File(sourcePath);
            if (source.exists()) {
                try {
                    Utils.copyFile(source, destination);
                    source.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (destination.exists()) destination.delete();
                }
            }
        }

    }


    /**
     * Only RESULT_OK leads to the naming dialog. Images need no processing here because the camera
     * wrote straight to imagePath, while a video is attached only if its file exists afterwards.
     * The interrupted-recording code shows a retry message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE
                    || requestCode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                // Audio takes its path from the result extras rather than from a path chosen
                // before launch.
                audioPath = data.getStringExtra("VOICE_PATH");
            } else if (requestCode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE
                    || requestCode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                processVideoCaptured(data.getData());
                // Stops before the dialog when the copy produced no file, so no entry points at a
                // missing video.
                if (!new File(videoPath).exists()) return;
            }
            showSetNameAlert(requestCode);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        } else if (resultCode == YottaConstants.MEDIA_VOICE_RECORDING_INTERRUPTED) {
            Toast.makeText(getActivity(), String.format("Cannot record voice, %s,"
                    + " please try again", getString(R.string.recording_stopped_early)), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Adds a before recording and rebuilds the before grid. The type and status ids are fixed
     * numbers formatted with Locale.ENGLISH so they stay ASCII digits under any device locale.
     * Before entries use status 1 and after entries status 2, as for images and videos.
     */
    private void onBeforeVoiceAttached(String name) {
        Audio audio = new Audio(MediaState.BEFORE);
        audio.localPath = audioPath;
        audio.attachmentName = name;
        audio.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 2);
        audio.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        currentRow.attachments.audios.before.add(audio);
        setupBeforeAdapter();
        saveWo();
    }

    /**
     * Mirror of onBeforeVoiceAttached for the after list, with status 2.
     */
    private void onAfterVoiceAttached(String name) {

        Audio audio = new Audio(MediaState.AFTER);
        audio.localPath = audioPath;
        audio.attachmentName = name;
        audio.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 2);
        audio.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        currentRow.attachments.audios.after.add(audio);
        setupAfterAdapter();
        saveWo();
    }

    /**
     * Removes a discarded capture file, then saves.
     */
    private void deleteFile(String path) {
        Utils.deleteFile(path);
        saveWo();
    }

    /**
     * Adds a before video at videoPath with type 3 and rebuilds the before grid before saving.
     */
    private void onBeforeVideoAttached(String name) {

        Video video = new Video(MediaState.BEFORE);
        video.localPath = videoPath;
        video.attachmentName = name;
        video.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 3);
        video.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        currentRow.attachments.videos.before.add(video);
        setupBeforeAdapter();
        saveWo();
    }

    /**
     * Mirror of onBeforeVideoAttached for the after list, with status 2.
     */
    private void onAfterVideoAttached(String name) {
        Video video = new Video(MediaState.AFTER);
        video.localPath = videoPath;
        video.attachmentName = name;
        video.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 3);
        video.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        currentRow.attachments.videos.after.add(video);
        setupAfterAdapter();
        saveWo();
    }


    /**
     * Invoked after before image is captured.
     */
    private void onBeforeImageAttached(String name, boolean isEdit) {

        // The file is shrunk and rewritten first, so the stored entry and the marking step both
        // work on the reduced image.
        reduceImageSize();
        Image image = new Image(MediaState.BEFORE);
        image.localPath = imagePath;
        image.attachmentName = name;
        image.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 1);
        image.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        // Refreshes the fix right before use. It stays as it was when location permission is
        // missing, and the coordinates are copied only when a fix exists.
        getLatestLocation();

        if (selectedLocation != null) {
            image.latitude = selectedLocation.getLatitude();
            image.longitude = selectedLocation.getLongitude();
        }
        // Cleared after use so a later image cannot pick up this fix when its own lookup fails.
        selectedLocation = null;
        selectedLocation = null;

        currentRow.attachments.images.before.add(image);
        setupBeforeAdapter();
        // The neutral button opens the editor and the positive button marks the image directly.
        // Either way the entry is already in the row and the grid.
        if (isEdit) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        saveWo();
    }

    private void onAfterImageAttached(String name, boolean isEdit) {

        // Same steps as onBeforeImageAttached, appending to the after list with status 2.
        reduceImageSize();
        Image image = new Image(MediaState.AFTER);
        image.localPath = imagePath;
        image.attachmentName = name;
        image.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 1);
        image.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        getLatestLocation();
        if (selectedLocation != null) {
            image.latitude = selectedLocation.getLatitude();
            image.longitude = selectedLocation.getLongitude();
        }
        selectedLocation = null;

        currentRow.attachments.images.after.add(image);
        setupAfterAdapter();
        if (isEdit) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        saveWo();
    }

    /**
     * Opens the editor on the file with the order summary and account template as marking details.
     * It is not started for a result; onResume redraws the grids on return.
     */
    private void editImage(String imagePath) {
        Intent intent = new Intent(getActivity(), ImageEditActivity.class);
        String[] wartermarkDetails = {workOrder.workOrderSummary, workOrder.accountTemplate};
        intent.putExtra("IMAGE_PATH", imagePath);
        intent.putExtra("IMAGE_WARTER_MARK_DETAILS", wartermarkDetails);
        startActivity(intent);
    }

    //Asks the user to name the captured media
    private void showSetNameAlert(int requestCode) {
        SetNameAlertFragment dialogFragment = new SetNameAlertFragment();
        Bundle args = new Bundle();
        args.putInt("MEDIA_MODE", requestCode);
        int mediaIndex = getMediaIndex(requestCode);
        args.putInt(SetNameAlertFragment.MEDIA_INDEX, mediaIndex);
        dialogFragment.setArguments(args);
        dialogFragment.setSaveNameListener(saveNameListener);
        dialogFragment.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * Only the INPROGRESS state counts, which decides whether the before selection disables the
     * after grid and helps pick the second action tier.
     */
    protected boolean technicianWorking(WorkOrderState state) {
        return state == WorkOrderState.INPROGRESS;
    }

    /**
     * Saves workorder to local db
     */
    private void saveWo() {
        controller.saveWorkOrder(workOrder);
    }

    /**
     * Skipped when the file is absent. Otherwise it decodes the image scaled to the screen size,
     * passes it with the order summary and account template to Utils.saveMarkedImage, then
     * recycles the bitmap.
     */
    private void saveFreeMarkedImage(String imagePath) {
        File file = new File(imagePath);
        if (file.exists()) {
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            int width = displaymetrics.widthPixels;
            int height = displaymetrics.heightPixels;
            Bitmap bitmap =
                    Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);
            Utils.saveMarkedImage(imagePath, bitmap, false,
                    new String[]{workOrder.workOrderSummary, workOrder.accountTemplate});
            bitmap.recycle();
        }
    }

    /**
     * Requires fine or coarse location permission; with neither it returns and leaves
     * selectedLocation unchanged. getLastLocation gives the cached fix, which may be null.
     */
    private void getLatestLocation() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * Decodes the image scaled down toward the screen dimensions and rewrites it at the same path
     * as JPEG at quality 90. If decoding fails, the original file is left untouched, and any
     * exception is only printed.
     */
    private void reduceImageSize() {
        try {
            if (imagePath != null) {
                if (imagePath.length() > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    File rotatedFile = new File(imagePath);
                    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                    int width = displaymetrics.widthPixels;
                    int height = displaymetrics.heightPixels;

                    YLog.d(" Width : " + width, "Height : " + height);
                    Bitmap bitmap =
                            Utils.decodeScaledDownBitmap(rotatedFile.getAbsolutePath(), width, height);
                    if (bitmap == null) {
                        return;
                    }

                    /**
                     * Rewrite the image as JPEG at quality 90
                     */
                    if (rotatedFile.exists()) {
                        // The original is removed only after the smaller bitmap is safely in
                        // memory.
                        rotatedFile.delete();
                    }

                    FileOutputStream stream = new FileOutputStream(rotatedFile);
                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(stream);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                        bos.flush();
                        bos.close();
                        stream.flush();
                    } finally {
                        // The finally block closes the underlying stream even if compressing
                        // throws.
                        stream.close();
                    }
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnWoMediaFragmentListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Reads the DATA column of the first row for the URI. It returns null when the query gives no
     * cursor, the column is missing or there are no rows, and it closes the cursor whenever one is
     * returned.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String s = null;
        if (column_index >= 0 && cursor.moveToFirst()) {
            s = cursor.getString(column_index);
        }
        cursor.close();
        return s;
    }

    /**
     * Returns current media index for media filename
     */
    private int getMediaIndex(int MODE) {
        // Counts the target list null-safely and adds one, so an empty or missing list gives 1, as
        // does an unknown code.
        int i = 0;
        if (MODE == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
            i = currentRow.attachments != null && currentRow.attachments.images != null
                    && currentRow.attachments.images.before != null ? currentRow.attachments.images.before.size() : 0;
        } else if (MODE == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
            i = currentRow.attachments != null && currentRow.attachments.images != null
                    && currentRow.attachments.images.after != null ? currentRow.attachments.images.after.size() : 0;
        } else if (MODE == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
            i = currentRow.attachments != null && currentRow.attachments.videos != null
                    && currentRow.attachments.videos.before != null ? currentRow.attachments.videos.before.size() : 0;
        } else if (MODE == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
            i = currentRow.attachments != null && currentRow.attachments.videos != null && currentRow.attachments.videos.after != null
                    ? currentRow.attachments.videos.after.size() : 0;
        } else if (MODE == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
            i = currentRow.attachments != null && currentRow.attachments.audios != null
                    && currentRow.attachments.audios.before != null ? currentRow.attachments.audios.before.size() : 0;
        } else if (MODE == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
            i = currentRow.attachments != null && currentRow.attachments.audios != null
                    && currentRow.attachments.audios.after != null ? currentRow.attachments.audios.after.size() : 0;
        }
        return i + 1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The geotag menu is inflated only once, so repeated prepare calls do not duplicate the
        // item.
        if (menu.findItem(R.id.show_locations) == null) {
            getActivity().getMenuInflater().inflate(R.menu.media_geotags_menu, menu);
        }
        // The item is shown only in image mode with at least one image in either section; this
        // code only ever makes it visible.
        if (currentMode == 0 && (currentRow.attachments.images.before.size() > 0
                || currentRow.attachments.images.after.size() > 0)) {
            menu.findItem(R.id.show_locations).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the map in viewing mode, not selection mode, for the work-order table. The super
        // result is returned, so the click is not reported as consumed here.
        if (item.getItemId() == R.id.show_locations) {
            Intent intent = new Intent(getActivity(), MapsActivity.class);
            intent.putExtra("MAP_SELECTION_MODE", false);
            intent.putExtra("SERVICE_MODE", YottaConstants.WORKORDER_TABLE_MODE);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
