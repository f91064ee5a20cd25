/*
 * Shows a work order's "before" and "after" photos in two grids, lets the user add photos with the
 * camera, open a tapped photo in a preview screen, and delete selected photos from a contextual
 * action bar. onCreateView takes the current work order from the application and gives each grid
 * an adapter over one of the order's image lists. The order's state decides whether the after
 * section exists and which grids allow multi-selection. takePicture stores the target file path in
 * imagePath before starting the camera, and onActivityResult reads it back to add an Image and
 * open the editor. The path is kept in instance state so it survives the fragment being recreated
 * while the camera is open.
 */
package net.brilazo.yottaguard.workorder.fragments;

import android.app.Activity;
import android.content.Intent;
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

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.ImageEditActivity;
import net.brilazo.yottaguard.activities.ImagePreviewActivity;
import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.fragments.ImagePreviewFragment;
import net.brilazo.yottaguard.fragments.MediaBaseFragment;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderMediaDetailsGridAdapter;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.Image;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

/**
 * Acts as the multi-choice listener for the before grid only; the after grid gets its own
 * anonymous listener with the same logic.
 */
public class WorkOrderImageFrament extends MediaBaseFragment implements View.OnClickListener, AbsListView.MultiChoiceModeListener {

    public static final String TAG = WorkOrderImageFrament.class.getSimpleName();
    /**
     * Request codes tell onActivityResult which section a returned photo belongs to; only the two
     * CAPTURE codes are handled there.
     */
    private static final int CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
    private static final int BROWSE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1001;
    private static final int CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1002;
    private static final int BROWSE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1003;

    private WorkOrder workOrder;

    private ImageButton beforeImages;
    private ImageButton afterImages;

    private GridView before;
    private GridView after;
    private TextView beforeSectionTitle;

    private WorkOrderMediaDetailsGridAdapter beforeAdapter;
    private WorkOrderMediaDetailsGridAdapter afterAdapter;

    /**
     * The action mode currently open, kept so clearContxtualActionBar can finish it when the
     * fragment is hidden or paused.
     */
    private ActionMode contextActionMode;
    /**
     * Absolute path of the file handed to the camera for the capture in progress; written by
     * takePicture and read in onActivityResult.
     */
    private String imagePath;
    private static final String STATE_IMAGE_PATH = "IMAGE_PATH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending capture path, because onActivityResult may arrive after the
        // fragment was recreated and imagePath would otherwise be null.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString(STATE_IMAGE_PATH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_IMAGE_PATH, imagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.work_order_picture_detail_layout, container, false);

        workOrder = getApplication().getCurrentWorkOrder();

        //binding the views
        before = (GridView) view.findViewById(R.id.work_order_media_before);

        beforeImages = (ImageButton) view.findViewById(R.id.add_media_before);
        afterImages = (ImageButton) view.findViewById(R.id.add_media_after);
        beforeSectionTitle = (TextView) view.findViewById(R.id.before_section);

        // Only the before button is wired here; the after button gets its listener only when the
        // after section is shown.
        beforeImages.setOnClickListener(this);

        beforeAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.images.beforeImages);
        before.setAdapter(beforeAdapter);

        before.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showImages("MEDIA_BEFORE", position);
            }
        });

        // The after grid and afterAdapter are created only for orders that are not NEW, so both
        // stay null for NEW orders, which is why later code null-checks them.
        if (workOrder.state != WorkOrderState.NEW) {
            afterImages.setOnClickListener(this);
            after = (GridView) view.findViewById(R.id.work_order_media_after);
            afterAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.images.afterImages);
            after.setAdapter(afterAdapter);

            after.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showImages("MEDIA_AFTER", position);
                }
            });

        } else {
            // With only one section shown, the before heading is hidden as well.
            beforeSectionTitle.setVisibility(View.GONE);
            view.findViewById(R.id.after_media_holder).setVisibility(View.GONE);
        }

        // NEW orders allow selection in the before grid only; states for which technicianWorking
        // returns true allow it in both grids; any other state hides both add buttons and leaves
        // the grids without multi-select.
        if (workOrder.state == WorkOrderState.NEW) {
            before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            before.setMultiChoiceModeListener(this);
        } else if (technicianWorking(workOrder.state)) {
            before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            before.setMultiChoiceModeListener(this);

            after.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            after.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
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
                    // Returning false tells the framework the menu needs no update.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.item_delete:
                            // Deletes the after adapter's selected items; finishing the mode then
                            // runs onDestroyActionMode, which clears the selection and re-enables
                            // the before grid.
                            deleteMedia(afterAdapter.getSelection(), afterAdapter);
                            mode.finish();
                            break;
                    }

                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    afterAdapter.clearSelection();
                    before.setEnabled(true);
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                    // Disabling the before grid once the first after item is checked keeps a
                    // selection to one grid, so delete acts on a single adapter.
                    if (before.isEnabled()) {
                        before.setEnabled(false);
                    }

                    final int checkedCount = after.getCheckedItemCount();

                    if (checked) {
                        if (afterAdapter.getCount() > 0) {
                            // Images without a local path stay checked in the grid but are kept
                            // out of the adapter's selection, so only locally stored images are
                            // passed to deleteMedia.
                            if (afterAdapter.getItem(position).localPath != null)
                                afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                            else
                                afterAdapter.removeSelection(position);
                        }
                    } else {
                        afterAdapter.removeSelection(position);
                    }

                    // The count comes from the grid's checked items: 1 shows the one-item text,
                    // while 3 shows "3 " followed by the items-selected text; 0 also falls to the
                    // default branch.
                    switch (checkedCount) {
                        case 1:
                            mode.setSubtitle(getString(R.string.one_item_selected));
                            break;
                        default:
                            mode.setSubtitle("" + checkedCount + " " + getString(R.string.items_selected));
                            break;
                    }
                }
            });
        } else {
            beforeImages.setVisibility(View.GONE);
            afterImages.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes both grids on return, for example after the camera, preview or editor
        // activity; each adapter is null-checked because the after adapter exists only for orders
        // that are not NEW.
        if (beforeAdapter != null) beforeAdapter.notifyDataSetChanged();
        if (afterAdapter != null) afterAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the display paths for the tapped section and opens the preview at the tapped
     * position; "MEDIA_AFTER" picks the after list and any other mode string the before list.
     */
    private void showImages(String mode, int position) {
        ArrayList<String> list = new ArrayList<>();
        list = (mode.equals("MEDIA_AFTER")) ? getImagePathListForAfter() : getImagePathListForBefore();
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        intent.putExtra("PREVIEW_PAGE", position);
        intent.putExtra("MEDIA_MODE", mode.equals("MEDIA_AFTER") ? ImagePreviewFragment.MEDIA_AFTER : ImagePreviewFragment.MEDIA_BEOFRE);
        intent.putExtra("IMAGE_PREVIEW_LIST", list);
        startActivity(intent);
    }

    /**
     * Prefers the local path and falls back to awsPath when localPath is null or empty, keeping
     * the grid's order so PREVIEW_PAGE points at the same image; for example, images with local
     * paths "a.jpg" and "" (remote "x") give ["a.jpg", "x"].
     */
    private ArrayList<String> getImagePathListForBefore() {
        ArrayList<String> list = new ArrayList<>();

        for (Image image : workOrder.media.images.beforeImages) {
            if (TextUtils.isEmpty(image.localPath)) {
                list.add(image.awsPath);
            } else {
                list.add(image.localPath);
            }
        }

        return list;
    }

    /**
     * Same path choice as the before list, over the after images.
     */
    private ArrayList<String> getImagePathListForAfter() {
        ArrayList<String> list = new ArrayList<>();

        for (Image image : workOrder.media.images.afterImages) {
            if (TextUtils.isEmpty(image.localPath)) {
                list.add(image.awsPath);
            } else {
                list.add(image.localPath);
            }
        }

        return list;
    }


    @Override
    public void onClick(View v) {
        // Both add buttons start the camera; the matching request code routes the result to the
        // right section.
        if (v.getId() == R.id.add_media_before) {
            takePicture(CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE);
        } else if (v.getId() == R.id.add_media_after) {
            takePicture(CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Opens the system chooser for any image type, returning the pick under the given request
     * code.
     */
    private void browseImage(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.prompt_select_imaege)), requestCode);
    }

    private void takePicture(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Runs only if some app can handle the capture intent; otherwise nothing starts and
        // imagePath keeps its old value.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The target file is created first and its path remembered, because the camera writes
            // to the content URI given in EXTRA_OUTPUT and onActivityResult takes the path from
            // imagePath, not from the returned intent.
            File mediaFile = MediaUtils.createFile(getActivity(), 1);
            imagePath = mediaFile.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getContentUriFromFilePath(getActivity(), mediaFile));
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK adds an image; a cancelled capture is just logged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                YLog.i(TAG, "onActivityResult() :: CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE " + requestCode + " " + requestCode + " " + data + " " + imagePath);
                Image image = new Image(MediaState.BEFORE);
                image.localPath = imagePath;

                // The new image goes into the grid first, then the editor opens on the same file.
                beforeAdapter.add(image);

                editImage(imagePath);
            } else if (requestCode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                YLog.i(TAG, "onActivityResult() :: CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE " + requestCode + " " + requestCode + " " + data + " " + imagePath);
                Image image = new Image(MediaState.AFTER);
                image.localPath = imagePath;

                afterAdapter.add(image);

                editImage(imagePath);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }
    }

    /**
     * Started without a result, so the grid picks up any change through onResume.
     */
    private void editImage(String imagePath) {
        Intent editImage = new Intent(getActivity(), ImageEditActivity.class);
        editImage.putExtra("IMAGE_PATH", imagePath);
        startActivity(editImage);
    }

    /**
     * Action mode callbacks for the before grid, mirroring the after grid's anonymous listener.
     */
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
        switch (item.getItemId()) {
            case R.id.item_delete:
                deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
                mode.finish();
                break;
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the before selection and re-enables the after grid if it exists; resetting
        // contextActionMode stops clearContxtualActionBar from finishing a mode that has already
        // ended.
        beforeAdapter.clearSelection();

        if (after != null) {
            after.setEnabled(true);
        }

        contextActionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        // Only in states where technicianWorking is true can the after grid take part in
        // selection, so only then is it disabled while before items are checked.
        if (technicianWorking(workOrder.state)) {
            if (after != null && after.isEnabled()) {
                after.setEnabled(false);
            }
        }

        final int checkedCount = before.getCheckedItemCount();

        if (checked) {
            if (beforeAdapter.getCount() > 0) {
                if (beforeAdapter.getItem(position).localPath != null)
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                else
                    beforeAdapter.removeSelection(position);
            }
        } else {
            beforeAdapter.removeSelection(position);
        }

        switch (checkedCount) {
            case 1:
                mode.setSubtitle(getString(R.string.one_item_selected));
                break;
            default:
                mode.setSubtitle("" + checkedCount + " " + getString(R.string.items_selected));
                break;
        }
    }

    /**
     * Drops both adapters' selections and closes any open action mode; finishing the mode runs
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

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment stops being visible to the user, the selection and action bar are
        // cleared so they do not stay over other content.
        if (!isVisibleToUser) {
            clearContxtualActionBar();
        }
    }

    @Override
    public void onPauseFragment() {
        // Marks the fragment as hidden, which already clears the action bar; the direct call
        // clears it again, which is harmless because each step is null-checked.
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        // Marking the fragment visible does not clear anything by itself, so the explicit call
        // starts it with no selection.
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }
}
