/*
 * Shows the before and after attachments of one attachments question in the current work order,
 * for the single media kind chosen by the mode argument. onCreate reads the mode and edit flag
 * from the arguments, the work order from the application object and the question view from the
 * session. onCreateView then builds grid adapters from copies of the question's lists and enables
 * actions according to the work order state. Adding media goes through a picker or the recorder,
 * then onActivityResult stages a local file, then a name dialog whose answer appends the media and
 * saves the order. Deleting media edits the lists, removes files, saves and rebuilds the grid.
 */
package net.brilazo.yottaguard.templatewo.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.fragments.ImagePreviewFragment;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.ImageEditActivity;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.activities.VideoActivity;
import net.brilazo.yottaguard.activities.VoiceRecorderActivity;
import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.templatewo.adapters.WorkOrderGridMediaAdapter;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.Audio;
import net.brilazo.yottaguard.templatewo.model.Image;
import net.brilazo.yottaguard.templatewo.model.Media;
import net.brilazo.yottaguard.templatewo.model.Video;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.views.AttachmentsQuestionView;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

/**
 * Implements the lifecycle hooks onPauseFragment and onResumeFragment, which are also called from
 * onPause and onResume here, so each pause and resume ends any open selection mode.
 */
public class WorkOrderAttachmentFragment extends Fragment implements FragmentLifeCycle {
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * keys for the mode and edit flag to survive recreation.
     */
    private static final String CURRENT_MODE = "current_mode";
    private static final String MEDIA_EDITABLE = "media_edit";

    /**
     * Gallery pick request codes; each one also travels to the name dialog as its MEDIA_MODE
     * argument and comes back through saveNameListener, so all six request codes must stay
     * distinct.
     */
    public static final int PICK_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1006;
    public static final int PICK_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1007;
    public static final int PICK_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE = 1008;
    public static final int PICK_AFTER_VIDEO_ACTIVITY_REQUEST_CODE = 1009;

    /**
     * Voice request codes follow the same route as the pick codes through onActivityResult, the
     * name dialog, getMediaIndex and saveNameListener.
     */
    private static final int CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE = 1004;
    private static final int CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE = 1005;

    private static final String TAG = WorkOrderAttachmentFragment.class.getSimpleName();

    //media
    private static final int MEDIA_BEOFRE = 1;
    /**
     * Set selectors used by getMediaData, deleteMedia and the click listeners; the preview helpers
     * and deleteMedia also compare against the literals 1 and 2, so before must stay 1 and after
     * must stay 2.
     */
    private static final int MEDIA_AFTER = 2;
    private GridView beforeMeida, afterMedia;
    private WorkOrderGridMediaAdapter beforeAdapter, afterAdapter;
    /**
     * Every switch in this class reads this value; any value other than 0, 1 or 2 falls through to
     * default, so the grids stay empty and the add buttons do nothing.
     */
    private int currentMode; //Image 0, Video 1, Audio 2

    /**
     * Taken from the application object in onCreate; saveWo persists this instance after each add,
     * delete or cancelled pick, while the media lists themselves are reached through
     * attachmentsQuestionView.
     */
    private WorkOrder workOrder;

    //Load utilities
    private WOController controller;

    //For dialog handling onActivity result
    private String imagePath;
    /**
     * The three path fields carry the staged file from onActivityResult across the name dialog to
     * saveNameListener; each holds only the most recent pick of its kind, so a newer pick replaces
     * it.
     */
    private String videoPath;
    private String audioPath;

    /**
     * Holds the open selection mode of either grid, from onCreateActionMode until
     * onDestroyActionMode, so clearContxtualActionBar can finish it from the lifecycle hooks.
     */
    private ActionMode contextActionMode;

    private ImageButton beforeMediaBtn, afterMediaBtn;
    private View afterMediaLayout;
    /**
     * When false, setupMediaActions hides the add buttons and never turns on multi-select, so the
     * grids only open media.
     */
    private boolean isMediaEditable;

    /**
     * Supplies the question whose questionAttachments lists are read and changed in place by every
     * add and delete here; onDetach asks it to refresh its own media actions.
     */
    private AttachmentsQuestionView attachmentsQuestionView;

    /**
     * Stores the mode and edit flag as arguments so a recreated fragment gets them back; the mode
     * should be 0 for images, 1 for videos or 2 for audio, matching the switches below.
     */
    public static Fragment newInstance(int mode, boolean isMediaEditable) {
        Fragment fragment = new WorkOrderAttachmentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CURRENT_MODE, mode);
        bundle.putBoolean(MEDIA_EDITABLE, isMediaEditable);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments no field is set, leaving mode 0, not editable and a null work order,
        // so onCreateView skips updateUI.
        if (getArguments() != null) {
            setHasOptionsMenu(true);
            currentMode = getArguments().getInt(CURRENT_MODE);
            isMediaEditable = getArguments().getBoolean(MEDIA_EDITABLE);
            workOrder = ((YottaApplication) getActivity().getApplication()).getCurrentWO();
            attachmentsQuestionView = (AttachmentsQuestionView) Session.getCurrentWoQuestion();
            // Without a current work order the host activity is finished, and updateUI is skipped
            // in onCreateView because workOrder stays null.
            if (workOrder == null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wo_media, container, false);
        // saveWo depends on this controller, so it must exist before any add, delete or cancelled
        // pick can save.
        controller = new WOController(getActivity());
        int columns = getResources().getInteger(R.integer.grid_coloumns_for_media_gallery);
        StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, LinearLayoutManager.VERTICAL);
        mStaggeredLayoutManager.setSpanCount(columns);
        beforeMeida = (GridView) view.findViewById(R.id.work_order_media_before);

        columns = getResources().getInteger(R.integer.grid_coloumns_for_media_gallery);
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, LinearLayoutManager.VERTICAL);
        mStaggeredLayoutManager.setSpanCount(columns);
        afterMedia = (GridView) view.findViewById(R.id.work_order_media_after);
        beforeMediaBtn = (ImageButton) view.findViewById(R.id.add_media_before);
        afterMediaBtn = (ImageButton) view.findViewById(R.id.add_media_after);
        afterMediaLayout = view.findViewById(R.id.after_media_holder);
        // updateUI reads the work order state, so it only runs when onCreate found a work order.
        if (workOrder != null) {
            updateUI();
        }
        return view;
    }

    /**
     * Always builds the before grid; the after grid is built only once the order has left NEW. A
     * NEW order hides the whole after section and leaves afterAdapter null, which onResume and
     * clearContxtualActionBar check for.
     */
    private void updateUI() {
        setupBeforeAdapter();

        if (workOrder.state != WorkOrderState.NEW) {
            setupAfterAdapter();
        } else {
            afterMediaLayout.setVisibility(View.GONE);
        }
        setupMediaActions();
    }

    /**
     * Asks both grids to redraw from their adapters when the fragment returns, for example from
     * the image editor, then ends any selection left over from before the pause.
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
     * Decides from state and status which actions the user gets. State NEW or RETURNED, or status
     * OPEN or PENDING, allow only before media to be added and multi-selected. State INPROGRESS,
     * or status COMPLETED or REVIEWAL, allow both sets. Anything else hides both add buttons. The
     * edit flag can only remove actions: an in-progress order opened with isMediaEditable false
     * shows both grids with no add buttons and no selection.
     */
    private void setupMediaActions() {
        if ((workOrder.state == WorkOrderState.NEW) || (workOrder.state == WorkOrderState.RETURNED)
                || workOrder.statusId == WorkOrderState.OPEN.getIndex()
                || workOrder.statusId == WorkOrderState.PENDING.getIndex()) {

            if (isMediaEditable) {
                beforeMeida.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
                beforeMediaBtn.setOnClickListener(attachMediaListener);
            } else {
                beforeMediaBtn.setVisibility(View.GONE);
            }
            // The after button is hidden in this branch whatever the edit flag says.
            afterMediaBtn.setVisibility(View.GONE);
        } else if (technicianWorking(workOrder.state)
                || (workOrder.statusId == WorkOrderState.COMPLETED.getIndex())
                || (workOrder.statusId == WorkOrderState.REVIEWAL.getIndex())) {

            if (isMediaEditable) {
                beforeMeida.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
                afterMedia.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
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
     * Long-press multi-select on the before grid. Each check adds the item to the adapter's
     * selection map keyed by grid position, the subtitle shows the count, and the delete action
     * hands that map to deleteMedia.
     */
    private AbsListView.MultiChoiceModeListener beforeMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // While the order is in progress the after grid is disabled, so only one grid is in
            // selection mode at a time; onDestroyActionMode enables it again.
            if (technicianWorking(workOrder.state)) {
                if ((afterMedia != null) && (afterMedia.isEnabled())) {
                    afterMedia.setEnabled(false);
                }
            }

            int selectCount = beforeMeida.getCheckedItemCount();
            if (checked) {
                // Guards the adapter lookup against an empty list before recording the checked
                // position.
                if (beforeAdapter.getCount() > 0) {
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                }
            } else {
                beforeAdapter.removeSelection(position);
            }

            // Example: with three checked items the subtitle reads the number 3 followed by the
            // items-selected text; with exactly one it uses the single-item text instead.
            if (selectCount != 1) {
                mode.setSubtitle(String.format("%s %s", selectCount, (getString(R.string.items_selected))));
            } else
                mode.setSubtitle(getString(R.string.one_item_selected));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            // Stored so clearContxtualActionBar can finish this mode from onPauseFragment or
            // onResumeFragment.
            contextActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
            if (item.getItemId() == R.id.item_delete) {
                // The selection map is passed before the mode finishes, because finishing calls
                // onDestroyActionMode, which clears that selection.
                deleteMedia(beforeAdapter.getSelection(), MEDIA_BEOFRE);
                mode.finish();
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            // Returning false tells the framework the menu needs no change on prepare.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by delete, back press or
            // clearContxtualActionBar: drops the adapter's selection and lets the after grid take
            // touches again.
            beforeAdapter.clearSelection();
            if (afterMedia != null) {
                afterMedia.setEnabled(true);
            }
            contextActionMode = null;
        }
    };

    /**
     * Mirrors the before listener for the after grid, with one difference: a checked item that has
     * no local path is kept out of the adapter's selection, so only media stored on the device
     * reach deleteMedia from here.
     */
    private AbsListView.MultiChoiceModeListener afterMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // The before grid is disabled on every check here, whatever the order state, and
            // enabled again when the mode ends.
            if (beforeMeida.isEnabled()) {
                beforeMeida.setEnabled(false);
            }
            int selectCount = afterMedia.getCheckedItemCount();
            if (checked) {
                if (afterAdapter.getCount() > 0) {
                    if (afterAdapter.getItem(position).localPath != null) {
                        afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                    } else {
                        afterAdapter.removeSelection(position);
                    }
                }
            } else {
                afterAdapter.removeSelection(position);
            }
            if (selectCount != 1) {
                mode.setSubtitle(String.format("%s %s", selectCount, (getString(R.string.items_selected))));
            } else
                mode.setSubtitle(getString(R.string.one_item_selected));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            contextActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
            if (item.getItemId() == R.id.item_delete) {
                // The after selection goes to deleteMedia with MEDIA_AFTER, so the search runs
                // over the after lists of the current mode.
                deleteMedia(afterAdapter.getSelection(), MEDIA_AFTER);
                mode.finish();
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            afterAdapter.clearSelection();
            beforeMeida.setEnabled(true);
            contextActionMode = null;
        }
    };

    /**
     * Deletes selected media from one set of the current kind. For each selected item with a local
     * path, the loop walks the matching question list and removes entries whose local path equals
     * it, deleting their files too. Items without a local path are only marked isDelete. Any
     * exception is logged and swallowed, and the work order is then saved and the grid rebuilt.
     * For example, deleting two local before images removes both entries and files, then rebuilds
     * the before grid.
     */
    private void deleteMedia(HashMap<Integer, Media> mediaSelected, int type) {
        // Set when any selected item exists only on the server, so the warning toast appears once
        // after the loop instead of once per item.
        boolean isServerFile = false;
        try {
            for (Map.Entry<Integer, Media> entry : mediaSelected.entrySet()) {
                Media media = entry.getValue();
                if (media != null && media.localPath != null) {
                    String path = media.localPath;

                    // The list searched depends on this fragment's mode, not on the media object's
                    // own class.
                    switch (currentMode) {
                        case 0:
                            if (type == MEDIA_BEOFRE) {
                                for (int i = 0; i <= attachmentsQuestionView.getQuestion().questionAttachments.images.before
                                        .size() - 1; i++) {
                                    String getImagePath = attachmentsQuestionView
                                            .getQuestion().questionAttachments.images.before.get(i).localPath;
                                    if (getImagePath != null) {
                                        // Paths are compared without regard to case.
                                        if (getImagePath.equalsIgnoreCase(path)) {

                                            attachmentsQuestionView
                                                    .getQuestion().questionAttachments.images.before
                                                    .remove(i);
                                            Utils.deleteFile(getImagePath);

                                        }
                                    }
                                }
                            } else if (type == MEDIA_AFTER) {
                                for (int i = 0; i <= attachmentsQuestionView
                                        .getQuestion().questionAttachments.images.after
                                        .size() - 1; i++) {
                                    String getImagePath = attachmentsQuestionView
                                            .getQuestion().questionAttachments.images.after
                                            .get(i).localPath;
                                    if (getImagePath != null) {
                                        if (getImagePath.equalsIgnoreCase(path)) {
                                            attachmentsQuestionView
                                                    .getQuestion().questionAttachments.images.after
                                                    .remove(i);
                                            Utils.deleteFile(getImagePath);
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (type == MEDIA_BEOFRE) {
                                for (int i = 0; i <= attachmentsQuestionView
                                        .getQuestion().questionAttachments.videos.before
                                        .size() - 1; i++) {
                                    String getVideoPath = attachmentsQuestionView
                                            .getQuestion().questionAttachments.videos.before
                                            .get(i).localPath;
                                    if (getVideoPath != null) {
                                        if (getVideoPath.equalsIgnoreCase(path)) {
                                            attachmentsQuestionView
                                                    .getQuestion().questionAttachments.videos.before
                                                    .remove(i);
                                            Utils.deleteFile(getVideoPath);
                                        }
                                    }
                                }
                            } else if (type == MEDIA_AFTER) {
                                for (int i = 0; i <= attachmentsQuestionView
                                        .getQuestion().questionAttachments.videos.after
                                        .size() - 1; i++) {
                                    String getVideoPath = attachmentsQuestionView
                                            .getQuestion().questionAttachments.videos.after
                                            .get(i).localPath;
                                    if (getVideoPath != null) {
                                        if (getVideoPath.equalsIgnoreCase(path)) {
                                            attachmentsQuestionView
                                                    .getQuestion().questionAttachments.videos.after
                                                    .remove(i);
                                            Utils.deleteFile(getVideoPath);
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (type == MEDIA_BEOFRE) {
                                for (int i = 0; i <= (attachmentsQuestionView
                                        .getQuestion().questionAttachments.audios.before
                                        .size() - 1); i++) {
                                    String getAudioPath = attachmentsQuestionView
                                            .getQuestion().questionAttachments.audios.before
                                            .get(i).localPath;
                                    if (getAudioPath != null) {
                                        if (getAudioPath.equalsIgnoreCase(path)) {
                                            attachmentsQuestionView
                                                    .getQuestion().questionAttachments.audios.before
                                                    .remove(i);
                                            Utils.deleteFile(getAudioPath);
                                        }
                                    }
                                }
                            } else if (type == MEDIA_AFTER) {
                                for (int i = 0; i <= (attachmentsQuestionView
                                        .getQuestion().questionAttachments.audios.after
                                        .size() - 1); i++) {
                                    String getAudioPath = attachmentsQuestionView
                                            .getQuestion().questionAttachments.audios.after
                                            .get(i).localPath;
                                    if (getAudioPath != null) {
                                        if (getAudioPath.equalsIgnoreCase(path)) {
                                            attachmentsQuestionView
                                                    .getQuestion().questionAttachments.audios.after
                                                    .remove(i);
                                            Utils.deleteFile(getAudioPath);
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }


                } else if (media != null) {
                    // Server-side items are neither removed from the list nor deleted from disk;
                    // they only get the isDelete flag.
                    media.isDelete = true;
                    isServerFile = true;
                }
            }

            if (isServerFile) {

                Toast.makeText(getActivity(), getString(R.string.content_not_local), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // A failure part way through keeps the removals already made; the save and grid
            // rebuild below still run.
            YLog.e(TAG, "deleteMedia() :: " + ex.toString());
        }
        // Saves even when nothing matched, then rebuilds the grid from fresh copies of the
        // question lists so removed entries disappear.
        saveWo();
        // Type 1 is MEDIA_BEOFRE; any other value rebuilds the after grid.
        if (type == 1) {
            setupBeforeAdapter();
        } else {
            setupAfterAdapter();
        }
    }

    /**
     * A new adapter over a fresh copy of the before list replaces the old one, so any earlier
     * selection state is dropped; the click listener is attached again each time.
     */
    private void setupBeforeAdapter() {
        beforeAdapter = new WorkOrderGridMediaAdapter(getActivity(), getMediaData(MEDIA_BEOFRE), currentMode);
        beforeMeida.setAdapter(beforeAdapter);
        beforeMeida.setOnItemClickListener(beforeListener);
    }

    /**
     * Same as the before case for the after grid; only reached once the order has left NEW, since
     * afterMedia lives in the section hidden for NEW orders.
     */
    private void setupAfterAdapter() {
        afterAdapter = new WorkOrderGridMediaAdapter(getActivity(), getMediaData(MEDIA_AFTER), currentMode);
        afterMedia.setAdapter(afterAdapter);
        afterMedia.setOnItemClickListener(afterListener);
    }

    /**
     * The request code chosen here decides which list the recording joins after the name dialog
     * answers.
     */
    private void attachBeforeVoice() {
        recordVoice(CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE);
    }

    private void attachAfterVoice() {
        recordVoice(CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Uses the grid position as an index into the question's audio list, so it relies on the grid
     * order matching the list order. fromWhere 1 is before, 2 is after, and any other value does
     * nothing.
     */
    private void startAudioPlayBack(int fromWhere, int position) {
        if (fromWhere == 1) {
            playAudio(attachmentsQuestionView
                    .getQuestion().questionAttachments.audios.before
                    .get(position));
        } else if (fromWhere == 2) {
            playAudio(attachmentsQuestionView
                    .getQuestion().questionAttachments.audios.after
                    .get(position));
        }
    }

    /**
     * Same position-to-index mapping as audio playback, over the video lists; fromWhere values
     * other than 1 and 2 do nothing.
     */
    private void startVideoPreview(int fromWhere, int position) {
        if (fromWhere == 1) {
            playVideo(attachmentsQuestionView
                    .getQuestion().questionAttachments.videos.before
                    .get(position));
        } else if (fromWhere == 2) {
            playVideo(attachmentsQuestionView
                    .getQuestion().questionAttachments.videos.after
                    .get(position));
        }
    }

    /**
     * Plays the local file when there is one, otherwise the uploaded attachment, in a dialog shown
     * on the activity's framework fragment manager rather than the androidx one.
     */
    private void playAudio(Audio audio) {
        String voicePath;
        if (TextUtils.isEmpty(audio.localPath)) {
            voicePath = audio.uploadedAttachment;
        } else {
            voicePath = audio.localPath;
        }
        YLog.i(TAG, "voice Path " + voicePath);
        VoicePlayerFragment voicePlayerFragment = VoicePlayerFragment.newInstance(voicePath);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        voicePlayerFragment.show(fragmentManager, "voicePlay");
    }

    /**
     * Prefers the local file; an empty or null local path falls back to the uploaded attachment.
     */
    private void playVideo(Video video) {
        if (TextUtils.isEmpty(video.localPath)) {
            startVideoPlayerActivity(video.uploadedAttachment);
        } else {
            startVideoPlayerActivity(video.localPath);
        }
    }

    /**
     * Does nothing when the chosen path is empty, so an item with neither a local nor an uploaded
     * path opens no player.
     */
    private void startVideoPlayerActivity(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra("VIDEO_PATH", videoPath);
            startActivity(intent);
        }
    }

    /**
     * Routes a tap by mode: images open the preview pager at the tapped position, videos open the
     * player and audio opens the voice dialog.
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
                default:
                    break;
            }
        }
    };

    /**
     * Same routing as the before listener, with MEDIA_AFTER so the after lists are used.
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
                default:
                    break;

            }
        }
    };

    /**
     * Shared by both add buttons: the pressed button's id picks the before or after request code,
     * and the mode picks gallery image, gallery video or voice recording.
     */
    private View.OnClickListener attachMediaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (currentMode) {
                case 0:
                    if (v.getId() == R.id.add_media_before) {
                        pickImagesFromGallery(PICK_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE);
                    } else if (v.getId() == R.id.add_media_after) {
                        pickImagesFromGallery(PICK_AFTER_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                    break;
                case 1:
                    if (v.getId() == R.id.add_media_before) {
                        pickVideoFromGallery(PICK_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE);
                    } else if (v.getId() == R.id.add_media_after) {
                        pickVideoFromGallery(PICK_AFTER_VIDEO_ACTIVITY_REQUEST_CODE);
                    }
                    break;
                case 2:
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforeVoice();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterVoice();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns a new list holding the current entries of the chosen set for the current mode, so
     * the question list reaches the grid again only when an adapter is rebuilt. With no work
     * order, or an unknown mode or type, the list is empty.
     */
    private List<Media> getMediaData(int type) {
        List<Media> itemList = new ArrayList<>();
        if (workOrder != null) {
            switch (currentMode) {
                case 0:
                    if (type == MEDIA_BEOFRE) {
                        itemList.addAll(attachmentsQuestionView
                                .getQuestion().questionAttachments.images.before);
                    } else if (type == MEDIA_AFTER) {
                        itemList.addAll(attachmentsQuestionView
                                .getQuestion().questionAttachments.images.after);
                    }
                    break;
                case 1:
                    if (type == MEDIA_BEOFRE) {
                        itemList.addAll(attachmentsQuestionView
                                .getQuestion().questionAttachments.videos.before);
                    } else if (type == MEDIA_AFTER) {
                        itemList.addAll(attachmentsQuestionView
                                .getQuestion().questionAttachments.videos.after);
                    }
                    break;
                case 2:
                    if (type == MEDIA_BEOFRE) {
                        itemList.addAll(attachmentsQuestionView
                                .getQuestion().questionAttachments.audios.before);
                    } else if (type == MEDIA_AFTER) {
                        itemList.addAll(attachmentsQuestionView
                                .getQuestion().questionAttachments.audios.after);
                    }
                    break;
                default:
                    break;
            }
        }
        return itemList;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Lets the question view update its own controls after media may have been added or removed
     * here; this runs before the fragment detaches.
     */
    @Override
    public void onDetach() {
        attachmentsQuestionView.refreshMediaActions();
        super.onDetach();
    }

    /**
     * Called from onPause: marks the fragment as not visible to the user and ends any open
     * selection, so a selection mode does not outlive the screen.
     */
    @Override
    public void onPauseFragment() {
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    /**
     * Called from onResume: marks the fragment visible and ends any selection still left open.
     */
    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    /**
     * Clears both adapters' selections first, then finishes the mode; finishing also calls
     * onDestroyActionMode, which clears the selection again and re-enables the other grid.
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
     * Builds one path per before image in list order, using the local path unless it is null or
     * empty and the uploaded attachment otherwise, so the index passed to the preview points at
     * the same image.
     */
    private ArrayList<String> getImagePathListForBefore() {
        ArrayList<String> imagePathList = new ArrayList<>();
        String path;
        for (Image image : attachmentsQuestionView
                .getQuestion().questionAttachments.images.before) {
            if (TextUtils.isEmpty(image.localPath)) {
                path = image.uploadedAttachment;
                imagePathList.add(path);
            } else {
                path = image.localPath;
                imagePathList.add(path);
            }

        }

        return imagePathList;
    }

    /**
     * Same as the before list, built over the after images.
     */
    private ArrayList<String> getImagePathListForAfter() {
        ArrayList<String> imagePathList = new ArrayList<>();
        String path;
        for (Image image : attachmentsQuestionView
                .getQuestion().questionAttachments.images.after) {
            if (TextUtils.isEmpty(image.localPath)) {
                path = image.uploadedAttachment;
                imagePathList.add(path);
            } else {
                path = image.localPath;
                imagePathList.add(path);
            }

        }

        return imagePathList;
    }

    /**
     * MEDIA_MODE 2 previews the after images and any other value the before images; the pager
     * opens at pos within that path list.
     */
    private void startImagePreview(int MEDIA_MODE, int pos) {
        ArrayList<String> stringArrayList;
        if (MEDIA_MODE == 2) {
            stringArrayList = getImagePathListForAfter();
        } else {
            stringArrayList = getImagePathListForBefore();
        }
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        intent.putExtra("PREVIEW_PAGE", pos);
        intent.putExtra("MEDIA_MODE", MEDIA_MODE);
        intent.putExtra("IMAGE_PREVIEW_LIST", stringArrayList);
        intent.putExtra("SERVICE_MODE", ImagePreviewFragment.ATTACHMENTS_WORK_ORDER_MODE);
        startActivity(intent);
    }

    /**
     * Receives the name dialog's answer for the request code that opened it. Positive adds the
     * staged file under the given name. Neutral does the same for images and then opens the
     * editor. Negative deletes the staged file and saves. Voice codes are checked first, then pick
     * codes; because every code is distinct, at most one add runs.
     */
    private SetNameAlertFragment.SaveNameListener saveNameListener = new SetNameAlertFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String attachmentName, int requestCode) {
            if (requestCode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
                onBeforeVoiceAttached(attachmentName);
            } else if (requestCode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                onAfterVoiceAttached(attachmentName);
            }

            if (requestCode == PICK_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(attachmentName, false);
            } else if (requestCode == PICK_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(attachmentName, false);
            } else if (requestCode == PICK_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
                onBeforeVideoAttached(attachmentName);
            } else if (requestCode == PICK_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                onAfterVideoAttached(attachmentName);
            }
        }

        @Override
        public void onDialogNegativeClick(int requestCode) {

            switch (requestCode) {
                case PICK_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE:
                case PICK_AFTER_IMAGE_ACTIVITY_REQUEST_CODE:
                    // On cancel the staged file for that kind is deleted and the order saved,
                    // while the path field keeps its value.
                    deleteFile(imagePath);
                    break;
                case PICK_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE:
                case PICK_AFTER_VIDEO_ACTIVITY_REQUEST_CODE:
                    deleteFile(videoPath);
                    break;
                case CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE:
                case CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE:
                    deleteFile(audioPath);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onDialogNeutralClick(String attachmentName, int requestCode) {
            // Only image codes react to the neutral button; for video and voice it does nothing.
            if (requestCode == PICK_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(attachmentName, true);
            } else if (requestCode == PICK_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(attachmentName, true);
            }
        }
    };

    /**
     * Sets imagePath to a new file from MediaUtils before launching the picker;
     * processPhotoCaptured sets imagePath again when a picture comes back.
     */
    private void pickImagesFromGallery(int code) {
        File imagesFolder = MediaUtils.createFile(getActivity(), 1);
        imagePath = imagesFolder.getAbsolutePath();
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(galleryIntent,
                "Select Picture"), code);
    }

    /**
     * No target file is made here; processVideoCaptured creates it once a result arrives.
     */
    private void pickVideoFromGallery(int code) {
        Intent videoIntent = new Intent();
        videoIntent.setType("video/*");
        videoIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(videoIntent,
                "Select Video"), code);
    }

    /**
     * The recorder returns its file path in the VOICE_PATH extra, which onActivityResult reads
     * into audioPath.
     */
    private void recordVoice(int code) {
        Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
        intent.putExtra("VOICE_OPERATION_MODE", 500);
        startActivityForResult(intent, code);
    }

    /**
     * Copies the picked video into a new file from MediaUtils and keeps that path in videoPath.
     * Only a failed copy deletes the new file and clears videoPath, which makes onActivityResult
     * return early. If the Uri resolves to no existing file, the copy is skipped and videoPath
     * still names the new file. A null Uri leaves videoPath at its previous value.
     */
    private void processVideoCaptured(Uri uri) {
        if (uri != null) {
            File videoFile = MediaUtils.createFile(getActivity(), 3);
            videoPath = videoFile.getPath();

            File trgFile = new File(videoPath);
            String srcPath = getPath(uri);
            File srcFile = srcPath != null ? new File(srcPath) : null;
            if (srcFile != null && srcFile.exists()) {
                try {
                    Utils.copyFile(srcFile, trgFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.deleteFile(videoPath);
                    videoPath = null;
                    Toast.makeText(getActivity(), "Cannot copy the selected video", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Stages the returned media before naming: voice takes the recorder's path, and videos and
     * images are copied into local files. Results other than OK, cancelled or the recorder's
     * interrupted code are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE || requestCode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                audioPath = data.getStringExtra("VOICE_PATH");
            } else if ((requestCode == PICK_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) || (requestCode == PICK_AFTER_VIDEO_ACTIVITY_REQUEST_CODE)) {
                processVideoCaptured(data.getData());
                // A failed video copy clears videoPath, so returning here skips the name dialog.
                if (videoPath == null) {
                    return;
                }
            } else if (requestCode == PICK_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == PICK_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The gallery Uri is resolved to a file path first; when that gives null,
                // processPhotoCaptured keeps the new path without copying and the dialog still
                // opens.
                String srcPath = getPath(data.getData());
                processPhotoCaptured(srcPath);
                if (imagePath == null) {
                    return;
                }
            }
            // The name dialog opens for every RESULT_OK unless copying a picked file failed. The media is
            // only added to the question once the user answers the dialog in saveNameListener.
            showSetNameAlert(requestCode);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        } else if (resultCode == YottaConstants.MEDIA_VOICE_RECORDING_INTERRUPTED) {
            // Shown for the recorder's interrupted result code; the duration 0 is
            // Toast.LENGTH_SHORT.
            Toast.makeText(getActivity(), String.format("Cannot record voice, %s, please try again", getString(R.string.recording_stopped_early)), 0).show();
        }
    }

    /**
     * Always gives imagePath a new path first, then copies the source into it. A missing source
     * file or a failed copy deletes the new file, sets imagePath to null and shows a toast; a null
     * source path keeps the new path with no copy.
     */
    private void processPhotoCaptured(String srcPath) {
        File imageFile = MediaUtils.createFile(getActivity(), 1);
        imagePath = imageFile.getAbsolutePath();

        if (srcPath != null) {
            File trgFile = new File(imagePath);
            File srcFile = new File(srcPath);

            // Only an existing source is copied; a missing one clears imagePath so
            // onActivityResult skips the dialog.
            if (srcFile.exists()) {
                try {
                    Utils.copyFile(srcFile, trgFile);
                } catch (IOException e) {
                    Utils.deleteFile(imagePath);
                    imagePath = null;
                    Toast.makeText(getActivity(), "Cannot copy the selected image", Toast.LENGTH_LONG).show();
                }
            } else {
                Utils.deleteFile(imagePath);
                imagePath = null;
                Toast.makeText(getActivity(), getString(R.string.not_local_file), 0)
                        .show();
            }
        }
    }

    /**
     * Builds an Audio from the staged audioPath and the chosen name, appends it to the before
     * list, rebuilds the before grid from that list and saves. Ids are formatted with an English
     * locale so the digits do not depend on the device locale; type 2 is used for every audio here
     * and status 1 for the before set.
     */
    private void onBeforeVoiceAttached(String speechName) {
        Audio audio = new Audio(MediaState.BEFORE);
        audio.localPath = audioPath;
        audio.attachmentName = speechName;
        audio.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 2);
        audio.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        attachmentsQuestionView.getQuestion().questionAttachments.audios.before.add(audio);
        setupBeforeAdapter();
        saveWo();
    }

    /**
     * Status id 2 marks the "after" set. The work order is saved, as in the other attach
     * methods.
     */
    private void onAfterVoiceAttached(String speechName) {
        // Same steps as the before case, targeting the after list and grid.
        Audio audio = new Audio(MediaState.AFTER);
        audio.localPath = audioPath;
        audio.attachmentName = speechName;
        audio.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 2);
        audio.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        attachmentsQuestionView.getQuestion().questionAttachments.audios.after.add(audio);
        setupAfterAdapter();
        saveWo();
    }

    /**
     * Deletes only the file on disk; the question lists need no change because the media was not
     * added before the dialog answered, yet the order is still saved.
     */
    private void deleteFile(String path) {
        Utils.deleteFile(path);
        saveWo();
    }

    /**
     * Type 3 is used for every video here, with status 1 for the before set; the new entry points
     * at the staged copy in videoPath.
     */
    private void onBeforeVideoAttached(String videoName) {
        Video video = new Video(MediaState.BEFORE);
        video.localPath = videoPath;
        video.attachmentName = videoName;
        video.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 3);
        video.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        attachmentsQuestionView.getQuestion().questionAttachments.videos.before.add(video);
        setupBeforeAdapter();
        saveWo();
    }

    /**
     * Same as the before video case, writing status 2 into the after list and grid.
     */
    private void onAfterVideoAttached(String videoName) {
        Video video = new Video(MediaState.AFTER);
        video.localPath = videoPath;
        video.attachmentName = videoName;
        video.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 3);
        video.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        attachmentsQuestionView.getQuestion().questionAttachments.videos.after.add(video);
        setupAfterAdapter();
        saveWo();
    }

    /**
     * Shrinks the staged image in place first, so the grid, the editor and the saved entry all see
     * the reduced file. The entry is appended and the grid rebuilt. Then either the editor opens
     * on the file or the file is re-saved through saveFreeMarkedImage, and the order is saved
     * last.
     */
    private void onBeforeImageAttached(String imgName, boolean openEditeView) {
        reduceImageSize();
        Image image = new Image(MediaState.BEFORE);
        image.localPath = imagePath;
        image.attachmentName = imgName;
        image.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 1);
        image.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        attachmentsQuestionView.getQuestion().questionAttachments.images.before.add(image);
        setupBeforeAdapter();

        if (openEditeView) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }

        saveWo();
    }

    /**
     * Same order of steps as the before image case, with status 2 and the after list and grid.
     */
    private void onAfterImageAttached(String imgName, boolean openEditeView) {
        reduceImageSize();
        Image image = new Image(MediaState.AFTER);
        image.localPath = imagePath;
        image.attachmentName = imgName;
        image.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 1);
        image.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        attachmentsQuestionView.getQuestion().questionAttachments.images.after.add(image);
        setupAfterAdapter();

        if (openEditeView) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        saveWo();
    }

    /**
     * Starts the editor without waiting for a result; onResume redraws the grids when this
     * fragment comes back.
     */
    private void editImage(String imagePath) {
        Intent intent = new Intent(getActivity(), ImageEditActivity.class);
        intent.putExtra("IMAGE_PATH", imagePath);
        startActivity(intent);
    }

    /**
     * Opens the name dialog with the request code as MEDIA_MODE and a one-based index for the new
     * item, and sets saveNameListener on the instance to receive the answer.
     */
    private void showSetNameAlert(int code) {
        SetNameAlertFragment attachmentName = new SetNameAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE", code);
        // For example, with two before images already attached, a before image pick passes index
        // 3.
        int mediaIndex = getMediaIndex(code);
        bundle.putInt(SetNameAlertFragment.MEDIA_INDEX,  mediaIndex);
        attachmentName.setArguments(bundle);
        attachmentName.setSaveNameListener(saveNameListener);
        attachmentName.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * True only for the INPROGRESS state; being protected, a subclass can override which states
     * count.
     */
    protected boolean technicianWorking(WorkOrderState state) {
        return (state == WorkOrderState.INPROGRESS);
    }

    /**
     * Persists the whole current work order through the controller; every add, delete and
     * cancelled pick ends here.
     */
    private void saveWo() {
        controller.saveWorkOrder(workOrder);
    }

    /**
     * When a file exists at the path, decodes it scaled down toward the screen's pixel size,
     * writes it back through Utils.saveMarkedImage and recycles the bitmap afterwards. A missing
     * file leaves everything unchanged.
     */
    private void saveFreeMarkedImage(String imagePath) {
        File cameraFile = new File(imagePath);
        if (cameraFile.exists()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int reqWidth = metrics.widthPixels;
            int reqHeight = metrics.heightPixels;

            Bitmap bitmap = Utils.decodeScaledDownBitmap(cameraFile.getAbsolutePath(), reqWidth, reqHeight);
            Utils.saveMarkedImage(imagePath, bitmap, false, null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Replaces the staged image with a JPEG at quality 90, decoded down toward the screen's width
     * and height in pixels. For example, on a 1080 by 1920 screen those two numbers are the limits
     * given to the decoder. The original is deleted only after a decode succeeds, so a null bitmap
     * returns early with the file untouched; any exception is printed and ignored.
     */
    private void reduceImageSize() {
        try {
            if (imagePath != null && imagePath.length() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                File photo = new File(imagePath);

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int reqWidth = metrics.widthPixels;
                int reqHeight = metrics.heightPixels;

                YLog.d(" Width : " + reqWidth, "Height : " + reqHeight);
                Bitmap bitmap = Utils.decodeScaledDownBitmap(photo.getAbsolutePath(), reqWidth, reqHeight);
                if (bitmap == null) {
                    return;
                }

                // The original is removed before the stream opens, so the compressed data takes
                // its place at the same path.
                if (photo.exists()) {
                    photo.delete();
                }
                FileOutputStream fos = new FileOutputStream(photo);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                // The decode was checked above, so a null bitmap never reaches this line.
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    bos.flush();
                    fos.flush();
                } finally {
                    bos.close();
                    fos.close();
                }
                // Recycled only after the write, since compress still reads the pixels.
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. Returns null when
     * the resolver gives no cursor, no row or no data column. The first row is read, and the
     * cursor is closed before returning.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String s = null;
        if (columnIndex >= 0 && cursor.moveToFirst()) {
            s = cursor.getString(columnIndex);
        }
        cursor.close();
        return s;
    }

    /**
     * Counts the existing items in the list the request code targets, checking each level for null
     * so that a missing container or list counts as zero. For example, CAPTURE_AFTER_VOICE with
     * three after recordings gives 4, a null audios container gives 1, and an unknown code gives
     * 1.
     */
    private int getMediaIndex(int requestCode) {
        int imageBeforeCount = 0;
        int imageAfterCount = 0;
        int videoBeforeCount = 0;
        int videoAfterCount = 0;
        int audioBeforeCount = 0;
        int audioAfterCount = 0;

        if (requestCode == PICK_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (attachmentsQuestionView.getQuestion().questionAttachments != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.images != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.images.before != null) {
                imageBeforeCount = attachmentsQuestionView.getQuestion().questionAttachments.images.before.size();
            }
        } else if (requestCode == PICK_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (attachmentsQuestionView.getQuestion().questionAttachments != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.images != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.images.after != null) {
                imageAfterCount = attachmentsQuestionView.getQuestion().questionAttachments.images.after.size();
            }
        } else if (requestCode == PICK_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (attachmentsQuestionView.getQuestion().questionAttachments != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.videos != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.videos.before != null) {
                videoBeforeCount = attachmentsQuestionView.getQuestion().questionAttachments.videos.before.size();
            }
        } else if (requestCode == PICK_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (attachmentsQuestionView.getQuestion().questionAttachments != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.videos != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.videos.after != null) {
                videoAfterCount = attachmentsQuestionView.getQuestion().questionAttachments.videos.after.size();
            }
        } else if (requestCode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
            if (attachmentsQuestionView.getQuestion().questionAttachments != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.audios != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.audios.before != null) {
                audioBeforeCount = attachmentsQuestionView.getQuestion().questionAttachments.audios.before.size();
            }
        } else if (requestCode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
            if (attachmentsQuestionView.getQuestion().questionAttachments != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.audios != null
                    && attachmentsQuestionView.getQuestion().questionAttachments.audios.after != null) {
                audioAfterCount = attachmentsQuestionView.getQuestion().questionAttachments.audios.after.size();
            }
        }
        // Only the counter matching the request code is set; the next index is its count plus one
        return imageBeforeCount + imageAfterCount + videoBeforeCount + videoAfterCount
                + audioBeforeCount + audioAfterCount + 1;
    }
}
