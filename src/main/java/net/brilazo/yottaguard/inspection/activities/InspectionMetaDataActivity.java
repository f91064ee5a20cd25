/*
 * Hosts the inspection metadata form on its own screen and hands off to NewInspectionActivity once
 * the form reports an edit. onCreate takes the app-wide current inspection, places an
 * InspectionMetaDataFragment, and tints the app bar by the inspection's flag when one exists.
 * onMetaDataEdited saves the inspection and stores it back as the app's current inspection. It
 * then posts an UpdateList event, sends a local broadcast for inspections tied to a project
 * inspection, starts NewInspectionActivity and finishes. Because a current inspection is now set,
 * NewInspectionActivity opens on the inspection itself rather than the form.
 */
package net.brilazo.yottaguard.inspection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.events.UpdateList;
import net.brilazo.yottaguard.inspection.fragments.InspectionMetaDataFragment;
import net.brilazo.yottaguard.inspection.listeners.InspectionDataChangedListener;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.views.InspectionView;

import org.greenrobot.eventbus.EventBus;

public class InspectionMetaDataActivity extends BaseActivity implements InspectionDataChangedListener, InspectionView.EditInspectionListener
{
    private Inspection currentInspection;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupActionBar();
        // Needs a profile already cached in the app; unlike NewInspectionActivity, no fallback
        // load happens here.
        getSupportActionBar().setTitle(getApp().getProfile().literals.lbl_new_inspection);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        currentInspection = getApp().getCurrentInspection();
        // This call replaces the mode set two lines up, so the window ends with ADJUST_PAN and the
        // keyboard hidden on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        loadDefaultFragment();

        // With no current inspection, the app bar keeps its layout colour.
        if(currentInspection != null)
            setupStateColor(currentInspection.flag, appBarLayout);
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_inspection_meta_data;
    }

    @Override
    protected int getToolbarResource()
    {
        return R.id.toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadDefaultFragment()
    {
        InspectionMetaDataFragment fragment = new InspectionMetaDataFragment();

        navigateFragment
        (
                R.id.inspection_metadata_container,
                fragment,
                fragment.getClass().getSimpleName(),
                null,
                false
        );
    }

    /*
    * callback upon meta data edited or new
    * */
    @Override
    public void onMetaDataEdited(Inspection inspection)
    {
        // The argument must be non-null, because its projectInspectionId is read below.
        currentInspection = inspection;
        // save the updated inspection
        InspectionController controller = new InspectionController(this);
        controller.saveInspection(currentInspection);
        // update the current inspection singleton
        getApp().setCurrentInspection(currentInspection);
        //refresh the list
        refreshInspectionsList();
        // notify listeners when the inspection belongs to a project inspection
        if(currentInspection.projectInspectionId != null)
        {
            // The intent carries no extras, so receivers for this action learn only that a project
            // inspection changed.
            Intent intent  = new Intent("PROJECT_INSPECTION_UPDATE_RECEIVER");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // continue with the inspection itself
        startActivity(new Intent(this, NewInspectionActivity.class));
        // Finishing removes the form from the task, so Back in NewInspectionActivity does not
        // return here.
        finish();
    }

    @Override
    public void onEditInspection()
    {
        // Here user can not create inspection and just edit Meta Data
        getApp().setProjectInspection(null);
        // A fresh form replaces whatever fragment the navigation swaps out.
        InspectionMetaDataFragment fragment = new InspectionMetaDataFragment();
        navigateFragment(R.id.new_inspection_container, fragment, fragment.getClass().getSimpleName(), null, false);
    }

    private void setupStateColor(int status, AppBarLayout appBarLayout)
    {
        int color;
        // Flag to colour: -1 and 0 give local, 1 open, 2 pending, 3 rejected, 4 approved and 5 in
        // progress; any other value also falls back to local. Example: flag 3 paints the bar with
        // R.color.rejected.
        switch (status)
        {
            case -1:
            case 0:
                color = ContextCompat.getColor(this, R.color.local);
                break;

            case 1:
                color = ContextCompat.getColor(this, R.color.open);
                break;

            case 5:
                color = ContextCompat.getColor(this, R.color.inprogress);
                break;

            case 2:
                color = ContextCompat.getColor(this, R.color.pending);
                break;

            case 3:
                color = ContextCompat.getColor(this, R.color.rejected);
                break;

            case 4:
                color = ContextCompat.getColor(this, R.color.approved);
                break;

            default:
                color = ContextCompat.getColor(this, R.color.local);
                break;
        }

        appBarLayout.setBackgroundColor(color);
    }

    private void refreshInspectionsList()
    {
        // Posted on the default EventBus, so it reaches every registered subscriber of UpdateList.
        EventBus.getDefault().post(new UpdateList(true));
    }
}
