/*
 * Runs an inspection screen that starts on the metadata form when there is no current inspection
 * and on the inspection itself otherwise. onCreate makes sure a user profile is cached in the app
 * and collapses the app bar. loadDefaultFragment then chooses the fragment and the app bar state
 * together. Submitting the form saves and publishes the inspection as InspectionMetaDataActivity
 * does, but this screen stays open, swapping in InspectionFragment and expanding the bar.
 * setMetaData fills the app bar header and progress ring from an inspection, and
 * setInspectionProgress later moves that ring.
 */
package net.brilazo.yottaguard.inspection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.events.UpdateList;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.inspection.fragments.InspectionFragment;
import net.brilazo.yottaguard.inspection.fragments.InspectionMetaDataFragment;
import net.brilazo.yottaguard.inspection.listeners.InspectionDataChangedListener;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.views.InspectionView;
import net.brilazo.yottaguard.model.UserProfile;

import org.greenrobot.eventbus.EventBus;

public class NewInspectionActivity extends BaseActivity implements InspectionDataChangedListener, InspectionView.EditInspectionListener
{
    private AppBarLayout appBarLayout;
    /**
     * Assigned only in setMetaData, so setInspectionProgress depends on that call having run
     * first.
     */
    private DonutProgress inspectionProgress;
    /**
     * Null until an inspection exists; it decides which fragment loadDefaultFragment shows.
     */
    private Inspection currentInspection;
    private CollapsingToolbarLayout toolBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupActionBar();

        UserProfile profile = getApp().getProfile();
        // Falls back to loading the profile through ProfileController and caches it in the app, so
        // later getProfile calls get it directly; the title below needs profile.literals.
        if(profile == null)
        {
            profile = new ProfileController(this).getProfile();
            getApp().setProfile(profile);
        }
        getSupportActionBar().setTitle(profile.literals.lbl_new_inspection);

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // Collapsed without animation before any fragment is chosen; loadDefaultFragment then
        // keeps it collapsed or expands it.
        appBarLayout.setExpanded(false, false);
        toolBarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        currentInspection = getApp().getCurrentInspection();
        // Replaces the previous mode, ending with ADJUST_PAN and the keyboard hidden on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        loadDefaultFragment();
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_new_inspection_ui;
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
        BaseFragment fragment;

        // The bar stays collapsed over the metadata form and expands only when there is an
        // inspection header to show.
        if(currentInspection == null)
        {
            lockAppBarClosed();
            fragment = new InspectionMetaDataFragment();
        }
        else
        {
            unLockAppBarClosed();
            fragment = new InspectionFragment();
        }

        navigateFragment
        (
                R.id.new_inspection_container,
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
        // Must be non-null, because its projectInspectionId is read below.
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
            Intent intent  = new Intent("PROJECT_INSPECTION_UPDATE_RECEIVER");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // continue with the inspection itself
        InspectionFragment fragment = new InspectionFragment();
        // Unlike InspectionMetaDataActivity, the flow stays here: the form is swapped for the
        // inspection fragment and the bar opens for its header.
        navigateFragment(R.id.new_inspection_container, fragment, fragment.getClass().getSimpleName(), null, false);
        unLockAppBarClosed();
    }

    @Override
    public void onEditInspection()
    {
        // Here user can not create inspection and just edit Meta Data
        getApp().setProjectInspection(null);
        // Metadata editing moves to its own activity. Its submit starts a new
        // NewInspectionActivity, which is the path back, since this one has finished.
        startActivity(new Intent(this, InspectionMetaDataActivity.class));
        finish();
    }

    /**
     * Collapses the app bar at once, without animation.
     */
    public void lockAppBarClosed()
    {
        appBarLayout.setExpanded(false, false);
    }

    /**
     * Expands the app bar at once, without animation.
     */
    public void unLockAppBarClosed()
    {
        appBarLayout.setExpanded(true, false);
    }

    /*
    * Shows the inspection's metadata, progress and state color in the app bar
    * */
    public void setMetaData(Inspection inspection)
    {
        // Falls back to the description when there is no name; a null description then leaves the
        // field empty.
        if(inspection.inspectionName != null)
            ((TextView) findViewById(R.id.inspection_name)).setText(inspection.inspectionName);
        else
            ((TextView) findViewById(R.id.inspection_name)).setText(inspection.description);

        ((TextView) findViewById(R.id.inspection_type)).setText(inspection.accountInspectionModel);
        ((TextView) findViewById(R.id.inspection_zone)).setText(inspection.zone);
        ((TextView) findViewById(R.id.inspection_site)).setText(inspection.site);

        // With no creator name, the creator view is hidden rather than shown empty.
        if(inspection.createdByName != null)
            ((TextView) findViewById(R.id.inspection_creator)).setText(inspection.createdByName);
        else
            findViewById(R.id.inspection_creator).setVisibility(View.GONE);

        inspectionProgress = (DonutProgress) findViewById(R.id.inspection_progress);

        // The ring appears only for weighted inspections (weightageTypeId above 0). Its max is the
        // total weightage, and the cast drops any fraction of the score, so a score of 37.6 shows
        // as progress 37.
        if(inspection.weightageTypeId > 0)
        {
            inspectionProgress.setMax(inspection.getTotalWeightage());
            setInspectionProgress((int) inspection.inspectionScore);
        }
        else
            inspectionProgress.setVisibility(View.GONE);

        // Looked up by id again; these are the same views that the fields refer to.
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        CollapsingToolbarLayout toolBarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        setupStateColor(inspection.flag, appBarLayout, toolBarLayout);
    }

    private void setupStateColor(int status, AppBarLayout appBarLayout, CollapsingToolbarLayout toolBarLayout)
    {
        int color;
        // Flag to colour: -1 and 0 give local, 1 open, 2 pending, 3 rejected, 4 approved and 5 in
        // progress; any other value falls back to local.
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
        // Both scrims get the bar's colour, so the collapsed toolbar and the status bar behind it
        // match the expanded bar.
        toolBarLayout.setContentScrimColor(color);
        toolBarLayout.setStatusBarScrimColor(color);
    }

    /*
    * Updates the inspection progress, e.g. when the inspection score changes
    * */
    public void setInspectionProgress(int progress)
    {
        // Set the new value of the progress
        inspectionProgress.setProgress(progress);
    }

    private void refreshInspectionsList()
    {
        // Posted on the default EventBus, so it reaches every registered subscriber of UpdateList.
        EventBus.getDefault().post(new UpdateList(true));
    }
}
