/*
 * Runs the inspection home screen: a navigation drawer whose entries follow the user's inspection
 * rights, a button that starts a new inspection, and a drawer header that shows the user's
 * profile. On creation it asks for location permission if the app holds neither location
 * permission, then loads the stored profile. A missing profile or a set APP_UPDATED flag sends the
 * user through a loading screen to fetch the profile again. Separately, it requests the
 * application essentials when online, or schedules a one-off background job when offline. Drawer
 * choices become an index that a background task hands to a main-thread handler, which passes it
 * to the registered NavigationClickListener.
 */
package net.brilazo.yottaguard.inspection.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.activities.ProfileActivity;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.api.request.ApplicationEssentialsRequest;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.enums.InspectionDrawerOptions;
import net.brilazo.yottaguard.inspection.model.InspectionModel;
import net.brilazo.yottaguard.inspection.model.InspectionRights;
import net.brilazo.yottaguard.inspection.model.YottaLiterals;
import net.brilazo.yottaguard.listeners.NavigationClickListener;
import net.brilazo.yottaguard.model.ApplicationEssentials;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.services.EssentialsSyncService;
import net.brilazo.yottaguard.services.UserDataSyncService;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class InspectionHomeActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener
{

    private static final String TAG = InspectionHomeActivity.class.getSimpleName();
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private NavigationView navigationView;
    private LinearLayout profileContainer;
    private UserProfile profile;
    /**
     * Request code sent with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;
    private FloatingActionButton add_inspection;
    private YottaLiterals literals;
    private NavigationClickListener navigationClickListener;

    /**
     * Receives the application-essentials response started by getApplicationEssentials. Only a
     * non-null entity is stored, and only a failure that carries a message is shown to the user;
     * the other callbacks do nothing.
     */
    private OnRequestListener essentialsListener = new OnRequestListener()
    {
        @Override
        public <T> void onRequestStart()
        {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result)
        {
            // The cast expects the response entity to be ApplicationEssentials. A null entity
            // leaves the stored essentials and the APP_UPDATED flag unchanged.
            ApplicationEssentials essentials = (ApplicationEssentials) result.entity;
            if (essentials != null)
            {
                ProfileController controller = new ProfileController(InspectionHomeActivity.this);
                // The old essentials are deleted before the new ones are saved, so these two calls
                // must stay in this order.
                controller.deleteEssentials();
                controller.saveEssentials(essentials);
                YLog.d("Essentials profile updated", essentials.applicationName + " " + essentials.bucketName);

                // Clearing APP_UPDATED lets the next setupProfileData use the stored profile
                // instead of fetching it again.
                if (PrefManager.getBool(InspectionHomeActivity.this, "APP_UPDATED", false))
                    PrefManager.saveBool(InspectionHomeActivity.this, "APP_UPDATED", false);
            }
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result)
        {

        }

        @Override
        public <T> void onRequestFail(DataResult<T> result)
        {

        }

        @Override
        public <T> void onRequestFail(String message)
        {
            // A failure with a text message is shown as a long toast; failures with a result
            // object and unauthorized responses are silently ignored.
            longToast(message);
        }
    };

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_inspection_home;
    }

    @Override
    protected int getToolbarResource()
    {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);
        // The menu must be inflated here, before gatherPermissions runs below, because
        // updateNavigation looks up drawer items by position in this menu.
        navigationView.inflateMenu(R.menu.activity_inspection_home_drawer);
        add_inspection = (FloatingActionButton) findViewById(R.id.inspection_add);
        // Takes the first header of the navigation view. The click listener is only attached when
        // the profile section is found in it.
        profileContainer = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.profile_section);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar inherited from BaseActivity; syncState below sets the
        // toggle icon to match the drawer's current open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string
                .navigation_drawer_close);


        if (drawer != null) {
            drawer.addDrawerListener(actionBarDrawerToggle);
        }
        actionBarDrawerToggle.syncState();

        if (profileContainer != null) {
            profileContainer.setOnClickListener(this);
        }
        add_inspection.setOnClickListener(this);

        gatherPermissions();
    }

    private void gatherPermissions()
    {
        // Permission is only requested when both are missing, so holding coarse location alone
        // counts as enough.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {

            // On API 23 and up, setupProfileData is deferred to onRequestPermissionsResult. On
            // older versions it runs straight away, because runtime requests do not exist there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_GEO_LOCATION);

            } else
            {
                setupProfileData();
            }

        } else
        {
            setupProfileData();
        }

        // Runs on every path, so the essentials fetch does not wait for the user to answer the
        // permission dialog.
        getApplicationEssentials();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUEST_GEO_LOCATION:
                // Exactly one result is expected, because only fine location was requested. On
                // denial a toast is shown, but profile setup still continues, so the screen works
                // without location.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                    setupProfileData();

                } else
                {
                    longToast(R.string.fine_geo_location_denied);
                    setupProfileData();
                }
                break;


        }
    }

    private void setupProfileData()
    {
        ProfileController profileController = new ProfileController(this);
        profile = profileController.getProfile();
        // APP_UPDATED defaults to false. When it is true, the stored profile is skipped and
        // getUserProfile fetches a fresh one.
        boolean appUpdated = PrefManager.getBool(this, "APP_UPDATED", false);

        if (profile != null && !appUpdated)
        {
            getApp().setProfile(profile);
            updateUserProfileSection();

            // Only the log line depends on this check; the model lookup and the branch below run
            // whenever a stored profile is used.
            if (profile.applicationEssentials != null)
                YLog.d("Essentials", profile.applicationEssentials.applicationName + " " + profile.applicationEssentials.bucketName);

                InspectionController inspectionController = new InspectionController(this);
                List<InspectionModel> modelList = inspectionController.getModelsforInspections();

                // The rule is submit == 1 and (first run or no stored models). For example, with
                // submit 1, IS_FIRST_TIME false and 3 models, the fetch is skipped and only the
                // geofence check remains. With submit 0, nothing is ever fetched. IS_FIRST_TIME is
                // read here but not reset.
                if ((PrefManager.getBool(this, "IS_FIRST_TIME", true) && profile.inspectionRights.submit == 1) ||
                        (modelList == null || modelList.size() <= 0) && profile.inspectionRights.submit == 1)
                {
                    getInspectionEssentials();
                } else
                {
                    // Profiles that need geofencing start UserDataSyncService to refresh the
                    // user's data in the background.
                    if (profile.needGeofence)
                        updateUserData();
                }

        } else
        {
            getUserProfile();
        }

    }

    private void getApplicationEssentials()
    {
        if (NetworkConnection.isConnectedToNetwork(this))
        {
            ApplicationEssentialsRequest request = new ApplicationEssentialsRequest();
            // The builder routes the response to essentialsListener, typed as
            // ApplicationEssentials.
            request.requestDelegate = new ProfileBuilder<ApplicationEssentials>(essentialsListener,
                    ApplicationEssentials.class);
            request.requestType = ProfileBuilder.ProfileRequestType.GET_APP_ESSENTIALS;
            request.context = this;

            DataApiAsyncTask task = new DataApiAsyncTask(true, this, null);
            task.execute(request);

        } else {
            // When offline, APP_UPDATED stays set, so the next launch online still fetches the
            // profile again; the scheduled job fetches the essentials.
            createJob();

        }
    }


    /**
     * Schedules EssentialsSyncService through FirebaseJobDispatcher with the Google Play driver.
     */
    private void createJob() {
        Driver driver = new GooglePlayDriver(context);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

        // One-off job that syncs the application essentials once a network is available.
        com.firebase.jobdispatcher.Job job = dispatcher.newJobBuilder()
                .setService(EssentialsSyncService.class)
                .setTag("SYNC_ESSENTIALS")
                .setRecurring(false) // Do not repeat the task
                .setTrigger(Trigger.executionWindow(0, 0))
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT) // The job is active, until the phone is newly booted or rebooted
                .setReplaceCurrent(false)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL).build();

        // mustSchedule throws if the dispatcher cannot schedule the job, instead of returning a
        // result code.
        dispatcher.mustSchedule(job);
    }


    private void updateUserData()
    {
        // Starts UserDataSyncService as a started service through the activity context.
        Intent mServiceIntent = new Intent(context, UserDataSyncService.class);
        context.startService(mServiceIntent);
    }

    /**
     * Fills the drawer header from the cached profile, then updates the drawer items and the
     * action bar title.
     */
    private void updateUserProfileSection()
    {
        if (profile != null)
        {
            TextView profile_name = (TextView) profileContainer.findViewById(R.id.nav_profile_name);
            if (profile_name != null)
            {
                profile_name.setText(profile.getProfileName());
            }

            TextView profile_email = (TextView) profileContainer.findViewById(R.id.nav_profile_email);
            if (profile_email != null)
            {
                profile_email.setText(profile.email);
            }

            // The picture is only loaded when the profile has one; otherwise the image view keeps
            // its layout default.
            if (!TextUtils.isEmpty(profile.profilePicture))
            {
                ImageView profileImage = (ImageView) profileContainer.findViewById(R.id.nav_profile_image);
                loadPictureIntoImageView(this, profileImage, profile.profilePicture);
            }
        }

        updateNavigation(profile);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title comes from the profile's literals rather than from a string resource.
            actionBar.setTitle(profile.literals.lbl_yotta_inspection);
        }
    }

    /**
     * Shows or hides drawer items by their position in the menu, using the InspectionDrawerOptions
     * index, and flags each right as on only when it equals 1.
     */
    private void updateNavigation(UserProfile profile)
    {
        InspectionRights inspectionRights = profile.inspectionRights;
        navigationView.getMenu().getItem(InspectionDrawerOptions.ALL.getIndex()).setVisible(true);
        // The All entry is always visible, and it is dispatched at once, so each profile refresh
        // resets the listener to the All view.
        new NavTask().execute(InspectionDrawerOptions.ALL.getIndex());


        // Any submit value other than 1 hides the three authoring lists and the add button.
        if (inspectionRights.submit == 1)
        {
            navigationView.getMenu().getItem(InspectionDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(InspectionDrawerOptions.IN_PROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(InspectionDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
            updateInspectionAddition(true);
        } else
        {
            navigationView.getMenu().getItem(InspectionDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.IN_PROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
            updateInspectionAddition(false);
        }
        if (inspectionRights.pending == 1)
        {
            navigationView.getMenu().getItem(InspectionDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);
        } else
        {
            navigationView.getMenu().getItem(InspectionDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);
        }
        if (inspectionRights.reInspection == 1)
        {
            // The re-inspection item's title is replaced with the profile's literal before the
            // item is shown.
            navigationView.getMenu().getItem(InspectionDrawerOptions.RE_INSPECTIONS.getIndex()).setTitle(profile
                    .literals.lbl_re_inspection_title);
            navigationView.getMenu().getItem(InspectionDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(true);
        } else
        {
            navigationView.getMenu().getItem(InspectionDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(false);
        }
        if (inspectionRights.approved == 1)
        {
            navigationView.getMenu().getItem(InspectionDrawerOptions.APPROVED.getIndex()).setVisible(true);
        } else
        {
            navigationView.getMenu().getItem(InspectionDrawerOptions.APPROVED.getIndex()).setVisible(false);
        }
    }

    private void getUserProfile()
    {

        // Online, LoadingActivity fetches the profile, and its LOAD_PROFILE result code refreshes
        // the header in onActivityResult. Offline, only a short snackbar is shown and nothing is
        // retried.
        if (NetworkConnection.isConnectedToNetwork(this))
        {
            Intent loadingIntent = new Intent(this, LoadingActivity.class);
            loadingIntent.putExtra("loading_type", YottaConstants.LOAD_PROFILE);
            startActivityForResult(loadingIntent, YottaConstants.LOAD_PROFILE);

        } else
        {
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Maps each drawer item id to its InspectionDrawerOptions index and dispatches it through
     * NavTask. An unknown id dispatches nothing.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_insp_all)
        {
            new NavTask().execute(InspectionDrawerOptions.ALL.getIndex());

        }
        else if (id == R.id.nav_insp_drafts)
        {
            new NavTask().execute(InspectionDrawerOptions.DRAFTS.getIndex());
        }
        else if (id == R.id.nav_insp_submitted)
        {
            new NavTask().execute(InspectionDrawerOptions.SUBMITTED.getIndex());

        }
        else if (id == R.id.nav_insp_pending)
        {
            new NavTask().execute(InspectionDrawerOptions.PENDING_APPROVAL.getIndex());
        }
        else if (id == R.id.nav_insp_approved)
        {
            new NavTask().execute(InspectionDrawerOptions.APPROVED.getIndex());
        }
        else if (id == R.id.nav_insp_reinspection)
        {
            new NavTask().execute(InspectionDrawerOptions.RE_INSPECTIONS.getIndex());
        }
        else if (id == R.id.nav_insp_inprogress)
        {
            new NavTask().execute(InspectionDrawerOptions.IN_PROGRESS.getIndex());
        }
        else if (id == R.id.nav_project_insp)
        {
            new NavTask().execute(InspectionDrawerOptions.PROJECTS.getIndex());
        }

        // The drawer closes for every selection, including unmatched ids. Returning true marks the
        // item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.inspection_add)
        {
            createNewInspection();

        } else if (v.getId() == R.id.profile_section)
        {
            // Without a loaded profile, the profile screen is not opened, but the drawer still
            // closes.
            if (profile != null)
            {
                Intent profileActivity = new Intent(this, ProfileActivity.class);
                startActivityForResult(profileActivity, UPDATE_PROFILE_REQUEST_CODE);

            }

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);

        }
    }

    /**
     * Opens LoadingActivity to download inspection essentials when online; offline it shows a
     * snackbar and nothing else.
     */
    public void getInspectionEssentials()
    {
        if (NetworkConnection.isConnectedToNetwork(this))
        {
            Intent loadingIntent = new Intent(this, LoadingActivity.class);
            loadingIntent.putExtra("loading_type", YottaConstants.INSPECTION_ESSENTIALS);
            startActivityForResult(loadingIntent, YottaConstants.INSPECTION_ESSENTIALS);

        } else
        {
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    private void startFailResultActivity()
    {
        // Replaces this screen with the login screen, and finish() removes it from the back stack.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The listener must be set before any NavTask runs, because the handler calls it without a
     * null check.
     */
    public void setNavigationClickListener(NavigationClickListener navigationClickListener)
    {
        this.navigationClickListener = navigationClickListener;
    }

    /**
     * Created on the thread that builds the activity, which is the main thread, so the listener is
     * always called there. The message's what field carries the drawer index.
     */
    Handler navigateHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            int index = msg.what;
            navigationClickListener.onNavigationClick(index);
        }
    };

    // Posts the selected drawer index to the handler so the listener is notified on the main thread.
    class NavTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // Only the first parameter is used; each task sends exactly one index.
            navigateHandler.sendEmptyMessage(params[0]);
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The profile screen reports a change with UPDATE_PROFILE_RESULT_CODE; the header is then
        // reloaded from the application's copy of the profile.
        if (requestCode == UPDATE_PROFILE_REQUEST_CODE && resultCode == UPDATE_PROFILE_RESULT_CODE)
        {
            profile = getApp().getProfile();
            updateUserProfileSection();

        } else if (resultCode == YottaConstants.LOAD_PROFILE)
        {
            // This branch checks only the result code, so any request that returns LOAD_PROFILE
            // reloads the profile from the application and refreshes the header.
            profile = getApp().getProfile();
            updateUserProfileSection();
        }

        // Runs after the local handling, so BaseActivity sees every result as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateInspectionAddition(boolean enable)
    {
        // GONE also removes the button from the layout, rather than only hiding it.
        if (enable)
        {
            add_inspection.setVisibility(View.VISIBLE);
        } else
        {
            add_inspection.setVisibility(View.GONE);
        }


    }

    private void createNewInspection()
    {
        // Clearing the current inspection and the project flag makes InspectionMetaDataActivity
        // start a new, standalone inspection.
        getApp().setCurrentInspection(null);
        getApp().setInspectionForProject(false);

        // Take user to next step


        Intent inspectionMetaDataActivity = new Intent(this, InspectionMetaDataActivity.class);
        startActivity(inspectionMetaDataActivity);


    }

    /**
     * Takes a string resource id and does nothing when the inherited toolbar is null.
     */
    public void setActionBarTitle(int title)
    {
        if (toolbar != null)
        {
            toolbar.setTitle(title);
        }
    }

}
