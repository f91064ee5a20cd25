/*
 * Shows one image full size and offers edit and rename actions on it. create() packs the path,
 * media mode, list position and service mode into the arguments, and onCreate reads them back. The
 * image comes from a local file, or from a pre-signed URL when the path starts with "http". The
 * options menu appears only for local images. Renaming opens a dialog seeded with the current
 * name, and the dialog's listener writes the new name into the image at the stored position in the
 * application's current work order or the Session row or question.
 */
package net.brilazo.yottaguard.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.ImageEditActivity;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.inspection.fragments.SetMediaNameFragment;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.fragments.SetNameAlertFragment;
import net.brilazo.yottaguard.templatewo.model.Image;
import net.brilazo.yottaguard.templatewo.model.WorkOrderImage;

public class ImagePreviewFragment extends Fragment {

    private static final String TAG = ImagePreviewFragment.class.getSimpleName();
    /**
     * Argument key for the image path; a path beginning with "http" is treated as remote.
     */
    public static final String ARG_PAGE = "page";

    private ImageView rootView;
    private String mImagePath;
    /**
     * Stays false when the path argument is null, so a null path takes the remote branch in
     * setImage.
     */
    private boolean isLocal;

    /****
     * Service the preview was opened from (INSPECTION_MODE, WORK_ORDER_MODE,
     * TEMPLATE_WORK_ORDER_MODE, MEDIA_WORK_ORDER_MODE or ATTACHMENTS_WORK_ORDER_MODE).
     */
    private int serviceMode;
    /**
     * MEDIA_BEOFRE and MEDIA_AFTER select a work order's before or after image list.
     * MEDIA_INSPECTION selects the current question's images, and TABLE_MEDIA_INSPECTION selects
     * the inspection table row's images.
     */
    public static final int MEDIA_BEOFRE = 1;
    public static final int MEDIA_AFTER = 2;
    public static final int MEDIA_INSPECTION = 3;
    public static final int TABLE_MEDIA_INSPECTION = 4;
    private int mediaMode;
    private static final String POSITION = "position";
    /**
     * Index into the list chosen by serviceMode and mediaMode; rename reads and writes the image
     * at this index.
     */
    private int position;

    public static final int INSPECTION_MODE = 1000;
    public static final int WORK_ORDER_MODE = 1001;
    public static final int TEMPLATE_WORK_ORDER_MODE = 1002;
    public static final int MEDIA_WORK_ORDER_MODE = 1003;
    /**
     * Images of the attachments question held in Session.
     */
    public static final int ATTACHMENTS_WORK_ORDER_MODE = 1004;

    public ImagePreviewFragment() {
    }

    /**
     * The keys written here must match the ones onCreate reads; "MEDIA_MODE" and "SERVICE_MODE"
     * are plain literals, not constants.
     */
    public static ImagePreviewFragment create(String paramString, int mediaMode, int pos, int service) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle localBundle = new Bundle();
        localBundle.putString(ARG_PAGE, paramString);
        localBundle.putInt("MEDIA_MODE", mediaMode);
        localBundle.putInt(POSITION, pos);
        localBundle.putInt("SERVICE_MODE", service);
        fragment.setArguments(localBundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setHasOptionsMenu(true);
        // getArguments() is non-null only when the fragment was built through create(); the
        // no-argument constructor alone would fail here.
        mImagePath = getArguments().getString(ARG_PAGE);
        mediaMode = getArguments().getInt("MEDIA_MODE");
        position = getArguments().getInt(POSITION);
        serviceMode = getArguments().getInt("SERVICE_MODE");
        if (mImagePath != null) isLocal = !mImagePath.startsWith("http");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume, not in onCreateView, reloads the picture after returning from
        // ImageEditActivity, which receives the same path.
        setImage();
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup,
                             Bundle paramBundle) {
        rootView = (ImageView) paramLayoutInflater.inflate(R.layout.image_preview_item, paramViewGroup, false);
        setHasOptionsMenu(true);
        return rootView;
    }

    private void setImage() {
        if (isLocal) {
            File localFile = new File(mImagePath);
            // If the local file is missing, nothing is loaded and the view stays blank, without
            // even the placeholder.
            if (localFile.exists())
                Picasso.with(getActivity()).load(localFile).fit().memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.ic_loading).centerInside().into(rootView);
        } else {
            YottaStorageService storageService = new YottaStorageService(getActivity());
            // The stored path is passed to YottaStorageService.getPreSignedUrl, and the returned
            // URL goes to Picasso as a string; this load uses the normal cache policy.
            Uri uri = Uri.parse(storageService.getPreSignedUrl(mImagePath).toString());
            Picasso.with(getActivity()).load(uri.toString()).fit().placeholder(R.drawable.ic_loading).centerInside().into(rootView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Remote images never get a menu. Branch order matters: the template or media work order
        // services get the work order menu first, and only then does the media mode decide. For
        // example, WORK_ORDER_MODE with MEDIA_INSPECTION and a local path reaches the third
        // branch.
        if ((serviceMode == TEMPLATE_WORK_ORDER_MODE || serviceMode == MEDIA_WORK_ORDER_MODE
                || serviceMode == ATTACHMENTS_WORK_ORDER_MODE) && isLocal)
            inflater.inflate(R.menu.wo_image_preview_options_menu, menu);
        else if (serviceMode == INSPECTION_MODE && isLocal)
            inflater.inflate(R.menu.image_preview_options_menu, menu);
        else if ((mediaMode == MEDIA_INSPECTION || mediaMode == TABLE_MEDIA_INSPECTION) && isLocal) {
            inflater.inflate(R.menu.image_preview_options_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void editImage() {
        // The editor receives the same path under "IMAGE_PATH", so edits made there are seen by
        // setImage on the next resume.
        Intent intent = new Intent(getActivity(), ImageEditActivity.class);
        intent.putExtra("IMAGE_PATH", mImagePath);
        startActivity(intent);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**************************************************************************************
     * Get the ID of the item from the item,Based on ID allot the task to be performed.
     **************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the whole host activity instead of popping only this fragment.
                requireActivity().finish();
                return true;
            case R.id.edit_preview_image:
                editImage();
                return true;
            case R.id.delete_preview_image:
                deleteImage();
                requireActivity().finish();
                return true;
            case R.id.rename_image:
                editImageName();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picks the image from the same source that the matching listener later writes to.
     * WORK_ORDER_MODE and INSPECTION_MODE fall through to the last branch, where only mediaMode
     * decides. An out-of-range position throws IndexOutOfBoundsException from get.
     */
    private void editImageName() {
        YottaApplication application = (YottaApplication) requireActivity().getApplication();
        if (serviceMode == TEMPLATE_WORK_ORDER_MODE) {
            if (mediaMode == MEDIA_AFTER) {
                showRenameAlertDialog(application.getCurrentWO().media.images.after.get(position));
            } else if (mediaMode == MEDIA_BEOFRE) {
                showRenameAlertDialog(application.getCurrentWO().media.images.before.get(position));
            }
        } else if (serviceMode == MEDIA_WORK_ORDER_MODE) {
            if (mediaMode == MEDIA_AFTER) {
                showRenameAlertDialog(Session.getWoTableRow().attachments.images.after.get(position));
            } else if (mediaMode == MEDIA_BEOFRE) {
                showRenameAlertDialog(Session.getWoTableRow().attachments.images.before.get(position));
            }
        } else if (serviceMode == ATTACHMENTS_WORK_ORDER_MODE) {
            showRenameAlertDialog(attachedImages().get(position));
        } else {
            if (mediaMode == MEDIA_INSPECTION) {
                showInspMediaRename(Session.getCurrentQuestion().getQuestion().attachments.images.get(position));
            } else if (mediaMode == TABLE_MEDIA_INSPECTION) {
                showInspMediaRename(Session.getInspectionTableRow().attachments.images.get(position));
            }
        }
    }

    /**
     * Receives the result of the work order rename dialog. The neutral and negative callbacks do
     * nothing.
     */
    private SetNameAlertFragment.SaveNameListener saveNameListener = new SetNameAlertFragment.SaveNameListener() {
        @Override
        public void onDialogNeutralClick(String attachmentName, int position) {

        }

        @Override
        public void onDialogNegativeClick(int position) {

        }

        @Override
        public void onDialogPositiveClick(String attachmentName, int mediaMode) {
            YottaApplication application = (YottaApplication) requireActivity().getApplication();
            if (serviceMode == TEMPLATE_WORK_ORDER_MODE) {
                if (mediaMode == MEDIA_AFTER) {
                    application.getCurrentWO().media.images.after.get(ImagePreviewFragment.this.position).attachmentName = attachmentName;
                } else if (mediaMode == MEDIA_BEOFRE) {
                    application.getCurrentWO().media.images.before.get(ImagePreviewFragment.this.position).attachmentName = attachmentName;
                }
            } else if (serviceMode == MEDIA_WORK_ORDER_MODE) {
                if (mediaMode == MEDIA_AFTER) {
                    Session.getWoTableRow().attachments.images.after.get(ImagePreviewFragment.this.position).attachmentName = attachmentName;
                } else if (mediaMode == MEDIA_BEOFRE) {
                    Session.getWoTableRow().attachments.images.before.get(ImagePreviewFragment.this.position).attachmentName = attachmentName;
                }
            } else if (serviceMode == ATTACHMENTS_WORK_ORDER_MODE) {
                attachedImages().get(ImagePreviewFragment.this.position).attachmentName = attachmentName;
            }
            // The renamed image is part of the current work order, which is kept in the local store.
            new WOController(application).saveWorkOrder(application.getCurrentWO());

        }
    };

    /**
     * Receives the result of the inspection rename dialog. Unlike saveNameListener, it checks this
     * fragment's mediaMode field rather than the parameter the dialog passes.
     */
    private SetMediaNameFragment.SaveNameListener saveMediaName = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogNegativeClick(int mediaType) {

        }

        @Override
        public void onDialogPositiveClick(String name, int mediaMode) {
            if (ImagePreviewFragment.this.mediaMode == MEDIA_INSPECTION) {
                Session.getCurrentQuestion().getQuestion().attachments.images.get(ImagePreviewFragment.this.position).attachmentName = name;
            } else if (ImagePreviewFragment.this.mediaMode == TABLE_MEDIA_INSPECTION) {
                Session.getInspectionTableRow().attachments.images.get(ImagePreviewFragment.this.position).attachmentName = name;
            }
        }

        @Override
        public void onDialogNeutralClick(String name, int mediaMode) {

        }
    };

    /**
     * Takes the model package's Image, not the templatewo one used by showRenameAlertDialog. The
     * listener is attached before show() so that a save reaches saveMediaName.
     */
    private void showInspMediaRename(net.brilazo.yottaguard.model.Image media){
        SetMediaNameFragment dialog = new SetMediaNameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE", mediaMode);
        bundle.putString("MEDIA_NAME", media.attachmentName);
        dialog.setArguments(bundle);
        dialog.setSaveNameListener(saveMediaName);
        dialog.show(requireActivity().getFragmentManager(), "Dialog");
    }


    /**
     * Passes the current mediaMode along so the dialog can hand it back to saveNameListener's
     * positive callback.
     */
    private void showRenameAlertDialog(Image image) {
        SetNameAlertFragment dialog = new SetNameAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE", mediaMode);
        bundle.putString("MEDIA_NAME", image.attachmentName);
        dialog.setArguments(bundle);
        dialog.setSaveNameListener(saveNameListener);
        dialog.show(requireActivity().getFragmentManager(), "Dialog");
    }

    /**
     * The before or after images (by mediaMode) of the attachments question held in Session.
     */
    private List<Image> attachedImages() {
        WorkOrderImage images = Session.getCurrentWoQuestion().getQuestion().questionAttachments.images;
        return mediaMode == MEDIA_AFTER ? images.after : images.before;
    }

    private void deleteImage() {
    }


}
