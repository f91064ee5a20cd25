/*
 * Shows a work order's before and after videos in two grids, records new clips through a camera
 * app, plays existing clips, and deletes selected clips through a contextual action bar.
 * onCreateView builds the grids from the current work order's video lists and chooses which
 * controls to enable from the order's state. takeVideo stores the target file in videoPath, which
 * is kept in the saved instance state so that onActivityResult can attach that file to a new
 * Video. The before grid uses this fragment as its multi-choice listener and the after grid uses
 * an anonymous one; both store their mode in contextActionMode, which clearContxtualActionBar
 * finishes when the page is hidden, paused or resumed.
 */
package net.brilazo.yottaguard.workorder.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.fragments.MediaBaseFragment;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderMediaDetailsGridAdapter;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.Video;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class WorkOrderVideoFrament extends MediaBaseFragment implements View.OnClickListener, AbsListView.MultiChoiceModeListener
{
    public final static String TAG = WorkOrderVideoFrament.class.getSimpleName();

    /**
     * Separate request codes for before and after tell onActivityResult which grid and MediaState
     * the recorded clip belongs to.
     */
    private static final int   CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE = 1000;
    private static final int   BROWSE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE  = 1001;
    private static final int   CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE  = 1002;
    private static final int   BROWSE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE   = 1003;

    /**
     * Passed as MediaStore.EXTRA_DURATION_LIMIT, which is measured in seconds, so recordings stop
     * at two minutes.
     */
    private static final int   VIDEO_CAPTURE_DURATION_LIMIT               = 120;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, passed to the camera app as its size limit.
     */
    private static final int   VIDEO_CAPTURE_FILE_SIZE                    = 16 * 1024 * 1024;

    private ImageButton        beforeVideos;
    private GridView           before;
    private ImageButton        afterVideos;
    private GridView           after;
    private WorkOrderMediaDetailsGridAdapter   beforeAdapter;
    private WorkOrderMediaDetailsGridAdapter   afterAdapter;
    private TextView           beforeSectionTitle;
    /**
     * Absolute path of the file the camera app is told to write. It is set just before the capture
     * starts and read when the result arrives.
     */
    private String             videoPath;
    private WorkOrder          workOrder;
    private UserProfile        profile;

    /**
     * The action mode opened by whichever grid is in selection mode, kept so
     * clearContxtualActionBar can close it from outside the listeners.
     */
    private ActionMode         contextActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Restores the pending capture path so a result that arrives after the fragment is
            // recreated still knows its file.
            videoPath = savedInstanceState.getString("videoPath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("videoPath", videoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.work_order_picture_detail_layout, container, false);
        // The work order and profile come from the application object; both grids show lists from
        // this work order.
        workOrder = getApplication().getCurrentWorkOrder();
        profile = getApplication().getProfile();

        this.beforeVideos = (ImageButton) view.findViewById(R.id.add_media_before);
        this.afterVideos = (ImageButton) view.findViewById(R.id.add_media_after);
        beforeVideos.setOnClickListener(this);

        this.beforeSectionTitle = (TextView) view.findViewById(R.id.before_section);

        this.before = (GridView) view.findViewById(R.id.work_order_media_before);
        // With no before list the adapter stays null and the grid has no adapter until
        // onActivityResult creates both on the first capture.
        if (workOrder.media.videos.beforeVideos != null)
        {
            this.beforeAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.videos.beforeVideos);
        }
        before.setAdapter(beforeAdapter);
        before.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                playVideo((Video)beforeAdapter.getItem(position));
            }
        });

        // A NEW order shows only the before section, with its title hidden and multi-select
        // deletion enabled. Any other state also wires the after button and the after grid.
        if (workOrder.state != WorkOrderState.NEW)
        {
            this.afterVideos.setOnClickListener(this);

            this.after = (GridView) view.findViewById(R.id.work_order_media_after);
            if (workOrder.media.videos.afterVideos != null)
            {
                this.afterAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.videos.afterVideos);
            }
            after.setAdapter(afterAdapter);
            after.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    playVideo((Video)afterAdapter.getItem(position));
                }
            });
        }
        else
        {
            beforeSectionTitle.setVisibility(View.GONE);
            view.findViewById(R.id.after_media_holder).setVisibility(View.GONE);
            before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            before.setMultiChoiceModeListener(this);
        }

        // technicianWorking decides whether editing is allowed: it enables multi-select on both
        // grids. Otherwise both add buttons are hidden, so no capture can start.
        if (technicianWorking(workOrder.state))
        {
            before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            before.setMultiChoiceModeListener(this);

            after.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            after.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
            {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    // Stored so clearContxtualActionBar can finish this mode when the page is
                    // hidden.
                    contextActionMode = mode;
                    mode.setTitle(getString(R.string.select_items));
                    mode.setSubtitle(getString(R.string.item_selected));
                    getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.item_delete:
                        {
                            // Deletes the after clips recorded as selected. Finishing the mode
                            // then runs onDestroyActionMode, which clears the selection.
                            deleteMedia(afterAdapter.getSelection(), afterAdapter);
                            mode.finish();
                            break;
                        }
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode)
                {
                    afterAdapter.clearSelection();
                    // Re-enables the before grid, which onItemCheckedStateChanged disables while
                    // after items are being selected.
                    before.setEnabled(true);
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
                {
                    // The before grid is disabled on the first check, so only the after grid takes
                    // touches while this mode is open.
                    if (before.isEnabled())
                    {
                        before.setEnabled(false);
                    }

                    // The count comes from the grid's own checked state, so it can differ from the
                    // adapter's selection when items without a local path are checked.
                    int checkedCount = after.getCheckedItemCount();

                    if (checked && afterAdapter.getCount() > 0)
                    {
                        // Only clips with a local path go into the adapter's selection. A checked
                        // clip without one is removed from it instead.
                        if (afterAdapter.getItem(position).localPath != null)
                        {
                            afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                        }
                        else
                        {
                            afterAdapter.removeSelection(position);
                        }
                    }
                    else if (!checked)
                    {
                        afterAdapter.removeSelection(position);
                    }

                    // For example, one checked item shows the one_item_selected text, and three
                    // checked items show "3 " followed by the items_selected text.
                    switch (checkedCount)
                    {
                        case 1:
                            mode.setSubtitle(getString(R.string.one_item_selected));
                            break;
                        default:
                            mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
                            break;
                    }
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    // Returning false tells the framework that the menu was not changed.
                    return false;
                }
            });
        }
        else
        {
            beforeVideos.setVisibility(View.GONE);
            afterVideos.setVisibility(View.GONE);
        }

        return view;
    }

    private void playVideo(Video video)
    {
        // Prefers the local file. When localPath is null or empty, the remote awsPath is played
        // instead.
        if(TextUtils.isEmpty(video.localPath))
        {
            playVideo(video.awsPath);
        }
        else
        {
            playVideo(video.localPath);
        }
    }

    private void playVideo(String path)
    {
        // An empty or null path does nothing, with no message to the user.
        if(!TextUtils.isEmpty(path))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));

            intent.setDataAndType(Uri.parse(path), "video/*");
            // Starting an intent that no activity can handle would throw, so the user is shown a
            // toast instead.
            if(isCallable(intent))
            {
                startActivity(intent);
            }
            else
            {
                longToast(R.string.please_install_video_player);
            }
        }
    }

    private boolean isCallable(Intent intent)
    {
        // MATCH_DEFAULT_ONLY limits the query to activities in the default category, the same ones
        // an implicit startActivity can reach.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public void onClick(View view)
    {
        // Both add buttons share this listener; the view id chooses the request code and therefore
        // the section.
        if (view.getId() == R.id.add_media_before)
        {
            takeVideo(CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
        else if (view.getId() == R.id.add_media_after)
        {
            takeVideo(CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Either adapter can be null when its list was absent. Refreshing on return redraws the
        // grids after another activity, such as the camera or a player, was in front.
        if (beforeAdapter != null)
        {
            beforeAdapter.notifyDataSetChanged();
        }
        if (afterAdapter != null)
        {
            afterAdapter.notifyDataSetChanged();
        }
    }

    private void takeVideo(int requestCode)
    {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // When no camera app resolves the intent, no file is created and no message is shown.
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // 3 is the media type code passed for video files
            File f = MediaUtils.createFile(getActivity(), 3);
            // Saved before launching, because the capture result only reports back to this path
            // through videoPath.
            videoPath = f.getAbsolutePath();
            // The camera app receives a content Uri for the file, built by Utils, rather than the
            // raw path.
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getContentUriFromFilePath(getActivity(), f));
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_CAPTURE_DURATION_LIMIT);
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_CAPTURE_FILE_SIZE);
            startActivityForResult(takeVideoIntent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK adds a clip. A cancelled capture is only logged, and the request code
        // ends up in the log text.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE)
            {
                YLog.i(TAG, "onActivityResult() :: CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE " + requestCode + " "
                    + requestCode + " " + data + " " + videoPath);

                // Tags the clip as a before video and points it at the file that takeVideo
                // prepared.
                Video video = new Video(MediaState.BEFORE);
                video.localPath = videoPath;
                // On the first clip for an order with no before list, this creates the list and an
                // adapter over it, then attaches the adapter to the grid.
                if (beforeAdapter == null)
                {
                    workOrder.media.videos.beforeVideos = new ArrayList<>();
                    beforeAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.videos.beforeVideos);
                    before.setAdapter(beforeAdapter);
                }
                // Adding through the adapter shows the new clip in the grid right away.
                beforeAdapter.add(video);
            }
            else if (requestCode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE)
            {
                YLog.i(TAG, "onActivityResult() :: CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE " + requestCode + " "
                    + requestCode + " " + data + " " + videoPath);

                // Same steps as the before branch, tagged AFTER and using the after list, adapter
                // and grid.
                Video video = new Video(MediaState.AFTER);
                video.localPath = videoPath;
                if (afterAdapter == null)
                {
                    workOrder.media.videos.afterVideos = new ArrayList<>();
                    afterAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.videos.afterVideos);
                    after.setAdapter(afterAdapter);
                }
                afterAdapter.add(video);
            }

        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }
    }

    // ---------- Contextual action bar handling for media deletion
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // This instance serves the before grid; the after grid has its own anonymous listener.
        contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item_delete:
            {
                // Deletes the selected before clips, then closes the mode, which in turn clears
                // the selection in onDestroyActionMode.
                deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
                mode.finish();
                break;
            }
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        beforeAdapter.clearSelection();
        // Nulling the field stops clearContxtualActionBar from finishing a mode that has already
        // ended.
        contextActionMode = null;
    }

    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
        if (checked)
        {
            Media selectedPhoto = beforeAdapter.getItem(position);
            // A before clip is selectable only if its localPath is non-null and non-empty. Other
            // checked clips are simply not added.
            if (selectedPhoto.localPath != null && selectedPhoto.localPath.length() > 0)
            {
                beforeAdapter.setNewSelection(position, selectedPhoto);
            }
        }
        else
        {
            beforeAdapter.removeSelection(position);
        }

        // Counted from the grid rather than the adapter, so the subtitle follows what the user has
        // checked.
        int checkedCount = before.getCheckedItemCount();

        switch (checkedCount)
        {
            case 1:
            {
                mode.setSubtitle(getString(R.string.one_item_selected));
                break;
            }
            default:
            {
                mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
                break;
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return false;
    }

    /**
     * Clears both selections, when their adapters exist, and finishes any open action mode, which
     * also runs that mode's onDestroyActionMode.
     */
    protected void clearContxtualActionBar()
    {
        if (beforeAdapter != null)
        {
            beforeAdapter.clearSelection();
        }
        if (afterAdapter != null)
        {
            afterAdapter.clearSelection();
        }
        if (contextActionMode != null)
        {
            contextActionMode.finish();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page is hidden, the action bar is closed so it does not stay over another page.
        if (!isVisibleToUser)
        {
            clearContxtualActionBar();
        }
    }

    @Override
    public void onPauseFragment()
    {
        // setUserVisibleHint(false) already clears the action bar. The second call then has no
        // open mode left to finish.
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment()
    {
        // Resuming also starts with no selection, so no leftover selection mode remains when the
        // page returns.
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }
}
