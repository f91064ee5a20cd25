/*
 * Drives the project-inspection home screen. It builds the navigation drawer, asks for location
 * permission, then takes the user profile from local storage or fetches it through
 * LoadingActivity, and shows drawer entries according to the profile's inspection rights. Control
 * runs onCreate, gatherPermissions, the permission result if one was asked, setupProfileData, then
 * either getUserProfile or updateUserProfileSection and updateNavigation, which also opens the
 * first screen. Drawer choices travel as option indices from NavTask through navigateHandler to
 * the NavigationClickListener registered by a caller. Results from LoadingActivity and
 * ProfileActivity return through onActivityResult to refresh the header and menu.
 */
package net.brilazo.yottaguard.projectInspections.activities;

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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.activities.ProfileActivity;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.model.InspectionModel;
import net.brilazo.yottaguard.listeners.NavigationClickListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.projectInspections.enums.ProjectInspectionsDrawerOptions;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class ProjectInspectionHomeActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = ProjectInspectionHomeActivity.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;
    private NavigationView navigationView;
    private LinearLayout profileContainer;
    /**
     * Current profile, read from ProfileController or from the app object after a load or edit;
     * null until setupProfileData runs.
     */
    private UserProfile profile;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Receives each drawer option index from navigateHandler; stays null until
     * setNavigationClickListener is called.
     */
    private NavigationClickListener navigationClickListener;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_pi_home;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(getResources().getString(R.string.yotta_project_inspection));

        // inflate drawer navigation
        navigationView = findViewById(R.id.nav_view);
        // The selection listener is attached before the menu is inflated, so every inflated item
        // reports to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.inflateMenu(R.menu.activity_pi_home_drawer);
        // The profile block lives in the drawer's first header view, and tapping it is routed to
        // onClick.
        profileContainer = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.profile_section);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawerLayout != null)
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState();
        if (profileContainer != null)
            profileContainer.setOnClickListener(this);

        // check for permissions and gather them
        gatherPermissions();
    }

    /**
     * Every path ends in setupProfileData, either at once or after the permission dialog answers,
     * so profile loading never waits on a grant.
     */
    private void gatherPermissions() {
        // check for location permissions
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Runtime requests exist only from API 23; older versions get no dialog and go
            // straight on. Only fine location is requested, although either fine or coarse counts
            // as held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GEO_LOCATION);
            else
                setupProfileData();
        } else
            setupProfileData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GEO_LOCATION) {
            // A grant needs exactly one result marked granted. A denial or an empty result only
            // shows a toast, and loading continues either way.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                setupProfileData();
            } else {
                // permission denied
                longToast(R.string.fine_geo_location_denied);
                setupProfileData();
            }
        }
    }

    /**
     * Refetches the profile when none is stored or when the APP_UPDATED preference is true
     * (default false); otherwise it publishes the stored profile to the app and redraws the
     * drawer.
     */
    private void setupProfileData() {
        // setup user profile section
        profile = new ProfileController(this).getProfile();
        boolean isAppUpdated = PrefManager.getBool(this, "APP_UPDATED", false);
        if (profile == null || isAppUpdated) {
            // user profile missing or app updated, fetch it again
            getUserProfile();
        } else {
            getApp().setProfile(profile);
            updateUserProfileSection();

            List<InspectionModel> dbInspections = new InspectionController(this).getModelsforProjectInspections();

            // Inspection essentials are fetched only when the submit right is 1 and either
            // IS_FIRST_TIME is true (true when unset) or no project inspections are stored. For
            // example, submit 1, IS_FIRST_TIME false and three stored inspections skip the fetch,
            // while the same case with none stored runs it.
            if ((PrefManager.getBool(this, "IS_FIRST_TIME", true) && profile.pInsRights.submit == 1) ||
                    (dbInspections == null || dbInspections.size() <= 0) && profile.pInsRights.submit == 1)
                getInspectionEssentials();
        }
    }

    private void updateUserProfileSection() {
        if (profile != null) {
            // The profile field ids are looked up inside profileContainer, so the header layout
            // must hold them; a missing text view is skipped instead of failing.
            TextView nameTxt = (TextView) profileContainer.findViewById(R.id.nav_profile_name);
            if (nameTxt != null)
                nameTxt.setText(profile.getProfileName());
            TextView mobileTxt = (TextView) profileContainer.findViewById(R.id.nav_profile_email);
            if (mobileTxt != null)
                mobileTxt.setText(profile.email);
            if (!TextUtils.isEmpty(profile.profilePicture))
                loadPictureIntoImageView(this, (ImageView) profileContainer.findViewById(R.id.nav_profile_image), profile.profilePicture);
        }
        updateNavigation(profile);
    }

    /**
     * Menu.getItem takes a position, so each drawer option's getIndex must equal that item's place
     * in the inflated drawer menu. Each right counts as granted only when it equals 1; any other
     * value hides its entries.
     */
    private void updateNavigation(UserProfile profile) {
        ProjectInspectionRights rights = profile.pInsRights;
        navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.ALL.getIndex()).setVisible(true);
        // Besides visibility, this picks the first screen: Projects when the view right is 1,
        // otherwise All, which is always visible.
        if (rights.view == 1) {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.PROJECTS.getIndex()).setVisible(true);
            new NavTask().execute(ProjectInspectionsDrawerOptions.PROJECTS.getIndex());
        } else {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.PROJECTS.getIndex()).setVisible(false);
            new NavTask().execute(ProjectInspectionsDrawerOptions.ALL.getIndex());
        }

        // The submit right alone governs three entries: Drafts, In progress and Submitted.
        if (rights.submit == 1) {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
        } else {
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
        }

        if (rights.pending == 1)
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);
        else
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);

        if (rights.reInspection == 1)
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(true);
        else
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(false);

        if (rights.approved == 1)
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.APPROVED.getIndex()).setVisible(true);
        else
            navigationView.getMenu().getItem(ProjectInspectionsDrawerOptions.APPROVED.getIndex()).setVisible(false);
    }

    /**
     * The request code and the loading_type extra are both LOAD_PROFILE, and onActivityResult
     * tests the returned result code against that constant. Offline, only a snackbar is shown and
     * the profile stays unset.
     */
    private void getUserProfile() {
        if (NetworkConnection.isConnectedToNetwork(this))
            startActivityForResult(new Intent(this, LoadingActivity.class).putExtra("loading_type", YottaConstants.LOAD_PROFILE), YottaConstants.LOAD_PROFILE);
        else
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();

        // Each menu id maps to one drawer option index; an unknown id starts no navigation, but
        // the drawer still closes and the item is still reported as selected.
        if (id == R.id.nav_insp_all) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.ALL.getIndex());
        } else if (id == R.id.nav_insp_drafts) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.DRAFTS.getIndex());
        } else if (id == R.id.nav_insp_submitted) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.SUBMITTED.getIndex());
        } else if (id == R.id.nav_insp_pending) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.PENDING_APPROVAL.getIndex());
        } else if (id == R.id.nav_insp_approved) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.APPROVED.getIndex());
        } else if (id == R.id.nav_insp_reinspection) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.RE_INSPECTIONS.getIndex());
        } else if (id == R.id.nav_insp_inprogress) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.IN_PROGRESS.getIndex());
        } else if (id == R.id.nav_project_insp) {
            new NavTask().execute(ProjectInspectionsDrawerOptions.PROJECTS.getIndex());
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true tells NavigationView to show the tapped item as selected.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.inspection_add) {
            createNewInspection();
        } else if (view.getId() == R.id.profile_section) {
            // The profile screen opens only once a profile exists, but the drawer closes either
            // way.
            if (profile != null)
                startActivityForResult(new Intent(this, ProfileActivity.class), UPDATE_PROFILE_REQUEST_CODE); // GO PROFILE ACTIVITY

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Uses INSPECTION_ESSENTIALS as both the loading type and the request code. onActivityResult
     * has no branch for its result, so nothing on this screen is refreshed afterwards.
     */
    public void getInspectionEssentials() {
        if (NetworkConnection.isConnectedToNetwork(this))
            startActivityForResult(new Intent(this, LoadingActivity.class).putExtra("loading_type", YottaConstants.INSPECTION_ESSENTIALS), YottaConstants.INSPECTION_ESSENTIALS);
        else
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
    }

    /**
     * Opens the login screen and finishes this one, so Back does not return here.
     */
    private void startFailResultActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish(); // close this activity
    }

    public void setNavigationClickListener(NavigationClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The profile-edit branch needs both the request code and the result code; the loading
        // branch tests only the result code. Both read the profile held by the app object and
        // redraw the header and menu.
        if (requestCode == UPDATE_PROFILE_REQUEST_CODE && resultCode == UPDATE_PROFILE_RESULT_CODE) {
            // profile update success
            profile = getApp().getProfile();
            updateUserProfileSection();
        } else if (resultCode == YottaConstants.LOAD_PROFILE) {
            // profile fetched
            profile = getApp().getProfile();
            updateUserProfileSection();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createNewInspection() {
        // Clearing the app-wide current inspection means NewInspectionActivity starts with none
        // set.
        getApp().setCurrentInspection(null);
        startActivity(new Intent(this, NewInspectionActivity.class)); // GO NEW INSPECTION ACTIVITY
    }

    /**
     * Takes a string resource id, not text; does nothing if the toolbar is absent.
     */
    public void setActionBarTitle(int title) {
        if (toolbar != null)
            toolbar.setTitle(title);
    }

    /**
     * Carries one drawer option index to navigateHandler; only the first argument is read, so
     * execute needs at least one.
     */
    class NavTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {
            navigateHandler.sendEmptyMessage(integers[0]);
            return null;
        }
    }

    /**
     * Built while the activity is being constructed, this handler is tied to the looper of the
     * thread that created it, so messages sent from NavTask's background thread are handled there.
     * Each message's what field holds the drawer option index.
     */
    Handler navigateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgWhat = msg.what;
            navigationClickListener.onNavigationClick(msgWhat);
        }
    };
}
