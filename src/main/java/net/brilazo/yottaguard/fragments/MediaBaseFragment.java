/*
 * Base class for fragments that handle media files. It gives context access and toasts, copies a
 * picked file into a newly created app media file, removes selected media from a work order grid
 * adapter and then saves and broadcasts a refresh, and clears an inspection's signature when the
 * rules allow. Subclasses must supply the FragmentLifeCycle callbacks.
 */
package net.brilazo.yottaguard.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderMediaDetailsGridAdapter;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

/**
 * <p/>
 * Base Fragment Class for fragments handling media files.
 */
public abstract class MediaBaseFragment extends Fragment implements FragmentLifeCycle {

    protected ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    protected YottaApplication getApplication() {
        return (YottaApplication) getActivity().getApplication();
    }

    protected void shortToast(int resId) {
        // Unlike BaseFragment, these toast helpers do not check for a missing activity, so calling
        // them while detached throws.
        Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int resId) {
        Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_LONG).show();
    }



    protected void shortToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private static final String TAG = MediaBaseFragment.class.getSimpleName();
    /****
     * Copies the given file into a new media file and returns its path, or null on failure.
     * @param sourcePath
     * @param mediaType
     */
    protected String copyBrowsedFile(String sourcePath, int mediaType) {
        // Returns the absolute path of the new copy. It returns null when sourcePath is null or
        // empty, when the source file does not exist, or when opening or copying throws.
        YLog.i(TAG,"SOURCE PATH :: " + sourcePath);
        if (!TextUtils.isEmpty(sourcePath)) {
            // mediaType is passed straight to MediaUtils.createFile, which decides the destination
            // file.
            File mediaFile = MediaUtils.createFile(getActivity(), mediaType);
            File source = new File(sourcePath);
            YLog.i(TAG, "PATh " + sourcePath + ".. Dest  " + mediaFile.getAbsolutePath());
            if (source.exists()) {
                try (FileInputStream inputStream = new FileInputStream(source);
                     FileOutputStream outputStream = new FileOutputStream(mediaFile)) {
                    FileChannel inChannel = inputStream.getChannel();
                    FileChannel outChannel = outputStream.getChannel();
                    // Copies the whole source in one channel transfer, from offset 0 up to its
                    // current size.
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                    inputStream.close();
                    outputStream.close();
                    return mediaFile.getAbsolutePath();
                } catch (FileNotFoundException f) {
                    YLog.e(TAG, "copyBrowedImage():: " + f.getMessage());
                } catch (IOException ie) {
                    ie.printStackTrace();
                    YLog.e(TAG, "copyBrowedImage():: " + ie.getMessage());
                }
            }
        }
        return null;
    }

    protected boolean technicianWorking(WorkOrderState state) {
        return (state == WorkOrderState.INPROGRESS);
    }

    /***
     * Method to delete image/video files from the adapter list,
     * matched by the local paths of the selected media.
     *
     * @param mediaList
     */
    protected void deleteMedia(HashMap<Integer, Media> mediaList, WorkOrderMediaDetailsGridAdapter mAdapter) {
        // For each selected media, removes every adapter entry whose localPath equals it ignoring
        // case, and deletes that file from disk. A null media or null path matches nothing. Any
        // exception is only logged, and the save and refresh below still run.
        try {
            for (Map.Entry<Integer, Media> c : mediaList.entrySet()) {
                Media media = c.getValue();
                String path = null;
                if (media != null) path = media.localPath;
                for (int i = 0; i <= mAdapter.getList().size() - 1; i++) {
                    String existingMediaPath = mAdapter.getList().get(i).localPath;
                    if (path != null && existingMediaPath != null && existingMediaPath.equalsIgnoreCase(path)) {
                        mAdapter.getList().remove(i);
                        File file = new File(existingMediaPath);
                        if (file.exists()) file.delete();
                    }
                }
            }
        } catch (Exception n) {
            YLog.e(TAG,"deleteMedia() :: "+ n.toString());
        }

        // Saves the application's current work order whether or not anything was removed, clears
        // the adapter selection, then sends a local "Refresh" broadcast for receivers in this app.
        YottaApplication application = getApplication();
        WorkOrderController controller = new WorkOrderController(getActivity());
        controller.saveWorkOrder(application.getCurrentWorkOrder());
        mAdapter.clearSelection();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("Refresh"));
    }

    /**
     * Deletes the signature file and clears the signer name and notes only when
     * keepSignAfterModification is false, siteInchargeLocalUrl is set, and flag is 0 or 5. For
     * example, flag 5 with the url set clears them, while flag 3 leaves them. The inspection is
     * saved in every case.
     */
    protected void clearSignForInspection() {
        YottaApplication application = getApplication();
        InspectionController controller = new InspectionController(getActivity());
        Inspection inspection = application.getCurrentInspection();
        if (!inspection.keepSignAfterModification &&
                inspection.siteInchargeLocalUrl != null) {
            if(inspection.flag == 0
                    || inspection.flag == 5){
                File file = new File(inspection.siteInchargeLocalUrl);
                if(file.exists()) file.delete();
                inspection.siteInchargeLocalUrl = null;
                inspection.siteInchargeName = null;
                inspection.notes = null;
            }
        }
        controller.saveInspection(inspection);
    }

}
