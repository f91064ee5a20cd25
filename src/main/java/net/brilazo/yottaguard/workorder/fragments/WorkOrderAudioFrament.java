/*
 * Shows the audio clips attached to the current work order in two grids, one for clips taken
 * before the work and one for clips taken after it, and lets the user record, play and delete
 * them. onCreateView reads the work order from the application and binds each grid to an adapter
 * over the work order's audio lists. The work order state decides whether the after section, the
 * record buttons and multi-selection are shown. Recording starts the recorder with request code 9
 * or 10, and onActivityResult adds a new Audio to the matching adapter. Selection is held in the
 * adapters and in contextActionMode, and clearContxtualActionBar resets both when the page is
 * hidden or shown again.
 */
package net.brilazo.yottaguard.workorder.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.VoiceRecorderActivity;
import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.fragments.MediaBaseFragment;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderMediaDetailsGridAdapter;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.Audio;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class WorkOrderAudioFrament extends MediaBaseFragment implements View.OnClickListener, AbsListView.MultiChoiceModeListener {

    public static final String TAG =  WorkOrderAudioFrament.class.getSimpleName();

    public static final int AUDIO_RECORD_REQUEST =0;
    public static final int AUDIO_PLAY_REQUEST = 1;

    /**
     * Buttons that start the recorder for the before section and for the after section.
     */
    private ImageButton beforeVoice;
    private ImageButton afterVoice;

    private WorkOrderMediaDetailsGridAdapter beforeAdapter;
    private WorkOrderMediaDetailsGridAdapter afterAdapter;

    private TextView beforeSectionTitle;

    private GridView before;
    private GridView after;


    /**
     * Holds the open selection mode so that clearContxtualActionBar can finish it from outside the
     * callbacks.
     */
    private ActionMode contextActionMode;
    private WorkOrder workOrder;
    private UserProfile profile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_order_picture_detail_layout, container, false);
        try {
            workOrder = getApplication().getCurrentWorkOrder();
            profile = getApplication().getProfile();


            beforeVoice = (ImageButton)view.findViewById(R.id.add_media_before);
            afterVoice = (ImageButton)view.findViewById(R.id.add_media_after);
            beforeSectionTitle = (TextView)view.findViewById(R.id.before_section);

            before = (GridView)view.findViewById(R.id.work_order_media_before);
            // The before grid is always built. The after grid and its adapter are only built for
            // states other than NEW.
            beforeAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.audios.beforeAudios);
            before.setAdapter(beforeAdapter);
            beforeVoice.setOnClickListener(this);

            before.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Media audio = beforeAdapter.getItem(position);
                    // TextUtils.isEmpty treats both null and "" as missing, so a clip whose
                    // localPath is "" plays from awsPath instead.
                    playVoice(TextUtils.isEmpty(audio.localPath) ? audio.awsPath : audio.localPath);
                }
            });

            if(workOrder.state != WorkOrderState.NEW){

                afterVoice.setOnClickListener(this);
                after = (GridView)view.findViewById(R.id.work_order_media_after);
                afterAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.audios.afterAudios);
                after.setAdapter(afterAdapter);

                after.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Media audio = afterAdapter.getItem(position);
                        playVoice(TextUtils.isEmpty(audio.localPath) ? audio.awsPath : audio.localPath);
                    }
                });
            }else{
                // A NEW order shows only the before grid, with its title hidden, and this fragment
                // handles multi-selection on that grid.
                beforeSectionTitle.setVisibility(View.GONE);
                //hide after section
                View afterSection = view.findViewById(R.id.after_media_holder);
                afterSection.setVisibility(View.GONE);

                before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                before.setMultiChoiceModeListener(this);

            }

            // technicianWorking, defined in the base class, decides whether editing is allowed.
            // When it is, both grids get modal multi-select. Otherwise both record buttons are
            // hidden so nothing can be added.
            if(technicianWorking(workOrder.state)){

                before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                before.setMultiChoiceModeListener(this);

                after.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                //separate multi selection handling for the after section; disables the before grid while active
                after.setMultiChoiceModeListener(new GridView.MultiChoiceModeListener() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Stores the mode in the same field the before listener uses, so
                        // clearContxtualActionBar can finish whichever mode is open.
                        contextActionMode = mode;
                        mode.setTitle(getString(R.string.select_items));
                        mode.setSubtitle(getString(R.string.item_selected));
                        getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.item_delete:
                                // Deletes the items gathered in afterAdapter's selection through
                                // the base class deleteMedia. Finishing the mode then runs
                                // onDestroyActionMode, which clears that selection.
                                deleteMedia(afterAdapter.getSelection(), afterAdapter);
                                mode.finish();
                        }
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Re-enables the before grid that onItemCheckedStateChanged disabled.
                        afterAdapter.clearSelection();
                        before.setEnabled(true);
                    }

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                        // The first check in the after grid disables the before grid, so only one
                        // grid is in selection mode at a time.
                        if (before.isEnabled()) {
                            before.setEnabled(false);
                        }

                        // The count comes from the grid's checked state, not from the adapter, so
                        // items left out of the adapter selection below still count in the
                        // subtitle.
                        final int checkedCount = after.getCheckedItemCount();

                        if (afterAdapter.getCount() > 0) {
                            Media workOrderMedia = afterAdapter.getItem(position);
                            // Only items with a non-null localPath enter the adapter selection.
                            // Checking a clip that has only an awsPath removes it from the
                            // selection, so delete skips that clip.
                            if (checked && workOrderMedia.localPath != null) {
                                afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                            } else {
                                afterAdapter.removeSelection(position);
                            }
                        }

                        // For example, 3 checked items give the subtitle "3 " followed by the
                        // items_selected string. A count of 0 also uses this plural form.
                        if (checkedCount != 1) {
                            mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
                        } else {
                            mode.setSubtitle(getString(R.string.one_item_selected));
                        }

                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework the menu was not changed.
                        return false;
                    }
                });

            }else{
                beforeVoice.setVisibility(View.GONE);
                afterVoice.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            // Any exception during setup is only logged, and the view is returned with whatever
            // was wired before the failure.
            YLog.e(TAG, "onCreateView() :: " + e.getMessage());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks cover an adapter that was never created. Refreshing here redraws the
        // grids when the user returns, for example from the recorder.
        if (beforeAdapter != null) {
            beforeAdapter.notifyDataSetChanged();
        }

        if (afterAdapter != null) {
            afterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.add_media_before) {
            // The codes 9 and 10 are the ones onActivityResult matches to pick the before or after
            // section.
            recordVoice(9);
        }else if(v.getId() == R.id.add_media_after){
            recordVoice(10);
        }
    }

    private void recordVoice(int requestCode) {
        Intent voiceRecorder = new Intent(getActivity(), VoiceRecorderActivity.class);
        voiceRecorder.putExtra("VOICE_OPERATION_MODE", 500);
        // Started for a result so that the recorded file path comes back to onActivityResult.
        startActivityForResult(voiceRecorder, requestCode);
    }

    private void playVoice(final String voicePath) {
        YLog.i(TAG, "voice Path " + voicePath);
        // The player is shown as a dialog fragment under the tag "voicePlay".
        VoicePlayerFragment voicePlayer = VoicePlayerFragment.newInstance(voicePath);
        voicePlayer.show(getActivity().getSupportFragmentManager(), "voicePlay");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The recorder returns the file path in the "VOICE_PATH" extra. The new Audio gets the
            // MediaState of its section and only a localPath, so tapping it later plays the local
            // file.
            String filePath = data.getStringExtra("VOICE_PATH");
            if (requestCode == 9) {
                YLog.i(TAG, "onActivityResult() :: VOICE_BEFORE " + requestCode + " " + requestCode + " " + data + " ");
                Audio audio = new Audio(MediaState.BEFORE);
                audio.localPath = filePath;
                beforeAdapter.add(audio);
            } else if (requestCode == 10) {
                YLog.i(TAG, "onActivityResult() :: VOICE_AFTER " + requestCode + " " + requestCode + " " + data + " ");
                Audio audio = new Audio(MediaState.AFTER);
                audio.localPath = filePath;
                afterAdapter.add(audio);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled recording is logged and adds nothing.
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Callbacks for the before grid's selection mode.
        contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch(item.getItemId()){
            case R.id.item_delete:
                deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
                mode.finish();
                break;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the field here keeps clearContxtualActionBar from finishing a mode that has
        // already ended.
        beforeAdapter.clearSelection();
        contextActionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Unlike the after grid, every checked item is added to the selection whatever its
        // localPath.
        final int checkedCount = before.getCheckedItemCount();
        if (checked) {
            beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
        } else {
            beforeAdapter.removeSelection(position);
        }

        if (checkedCount != 1) {
            mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
        } else {
            mode.setSubtitle(getString(R.string.one_item_selected));
        }
    }

    /**
     * Clears both adapters' selections and ends any open mode. afterAdapter is null for NEW
     * orders, hence the checks.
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
        // Hiding the page drops any selection so its action bar does not stay over another page.
        if (!isVisibleToUser) {
            clearContxtualActionBar();
        }
    }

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
}
