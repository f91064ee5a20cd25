/*
 * Hosts the template work order screen: a drawer of list filters, a profile header, an add button
 * and a list fragment placed in the container at start. After the views are wired, a location
 * permission check leads to setupProfileData, which either uses the locally stored profile or
 * starts LoadingActivity and resumes in onActivityResult. Once a profile is known, the header is
 * filled, drawer items are shown or hidden by its template work order rights, a default filter is
 * picked, and for submitters zones, departments and templates load in a chain. Drawer choices
 * reach the registered NavigationClickListener as an option index through NavTask and
 * navigateHandler.
 */
package net.brilazo.yottaguard.templatewo.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import androidx.fragment.app.FragmentTransaction;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.activities.ProfileActivity;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.listeners.NavigationClickListener;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.Zone;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.fragments.TemplateWOListFragment;
import net.brilazo.yottaguard.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.model.WorkOrderDepartments;

/**
 * This is main activity class for the template work order feature. It hosts the work order drawer.
 */
public class WoHomeActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = WoHomeActivity.class.getSimpleName();
    /**
     * Request code for the location prompt; onRequestPermissionsResult reacts only to this code.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;
    private FloatingActionButton fab;
    private NavigationView navigationView;
    private LinearLayout profileContainer;
    private UserProfile profile;
    private ProgressDialog pd;
    /**
     * Set by updateNavigation from the submit right and read by updateWorkOrderAddition, so the
     * add button can only appear for users who may submit.
     */
    private boolean shouldAddButtonBeShown = false;
    /**
     * Receives each drawer position that navigateHandler dispatches; it stays null until
     * setNavigationClickListener is called, and positions sent before then are dropped.
     */
    private NavigationClickListener navigationClickListener;

    /**
     * Created while the activity is built on the main thread, so it handles messages on the main
     * looper; msg.what carries the drawer option index posted by NavTask.
     */
    @SuppressLint("HandlerLeak")
    Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int position = msg.what;

            // With no listener registered, the selection is ignored rather than queued.
            if (navigationClickListener != null) {
                navigationClickListener.onNavigationClick(position);
            }
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wo_home;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar shows the enum constant's name until setActionBarTitle replaces it with a
        // string resource.
        toolbar.setTitle(YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.name());
        // All the navigation options are available here. The navigation is included in the content
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Inflate the drawer menu
        navigationView.inflateMenu(R.menu.activity_wo_home_drawer);

        fab = (FloatingActionButton) findViewById(R.id.workorder_add);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WoHomeActivity.this, CreateTemplateWoActivity.class);
                startActivity(intent);
            }
        });

        // Header view 0 holds the name, email and picture views that updateUserProfileSection
        // fills, and tapping it opens the profile screen.
        profileContainer = (LinearLayout) navigationView.getHeaderView(0);
        // The list fragment is placed before permissions or the profile are known, so the screen
        // has content while setup continues.
        loadWorkOrderFragment();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is always built, but it is attached only when the layout has a drawer;
        // syncState then makes the toolbar icon match the drawer's current state.
        if (drawer != null) {
            drawer.setDrawerListener(toggle);
        }

        toggle.syncState();

        if (profileContainer != null) {
            profileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The profile screen opens only once a profile is loaded; its answer comes
                    // back through onActivityResult under UPDATE_PROFILE_REQUEST_CODE.
                    if (WoHomeActivity.this.profile != null) {
                        Intent profileIntent = new Intent(WoHomeActivity.this, ProfileActivity.class);
                        startActivityForResult(profileIntent, UPDATE_PROFILE_REQUEST_CODE);
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }
            });
        }

        // Runs last because setupProfileData may run right away and uses profileContainer,
        // navigationView and fab, which must already be set.
        gatherPermissions();
    }

    /**
     * <p>This function will collect user permissions to acquire device location</p>
     */
    private void gatherPermissions() {
        boolean isFineLocationGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocationGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Setup waits for a prompt only when neither fine nor coarse location is granted; either
        // one being granted continues at once.
        if (!isFineLocationGranted && !isCoarseLocationGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only fine location is asked for; setup then resumes in
                // onRequestPermissionsResult instead of here.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_GEO_LOCATION);
            } else {
                // Below Android M permissions are granted at install, so there is no runtime
                // prompt and setup goes on directly.
                setupProfileData();
            }
        } else {
            setupProfileData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GEO_LOCATION) {
            // A grant needs exactly one result, matching the single permission requested; an empty
            // array, as when the prompt is interrupted, counts as denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                setupProfileData();
            } else {
                // Denial only shows a warning; the profile is still loaded so the work order
                // screens stay usable without location.
                longToast(R.string.fine_geo_location_denied);
                setupProfileData();
            }
        }
    }

    /**
     * This function will load the work order for the first time.
     * It will be loaded from the fragment in the activity layout
     */
    private void loadWorkOrderFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replace swaps out whatever the container holds, so calling this again shows a fresh ALL
        // list instead of stacking fragments.
        fragmentTransaction.replace(R.id.container, TemplateWOListFragment.getInstance(WorkOrderDrawerOptions.ALL.getIndex(),
                1));
        fragmentTransaction.commit();
    }

    /**
     * This function shall set up the profile as required
     */
    private void setupProfileData() {
        // The locally stored profile is tried first; the APP_UPDATED preference forces a server
        // reload even when one is stored.
        this.profile = new ProfileController(this).getProfile();
        boolean shouldUpdateProfile = PrefManager.getBool(this, "APP_UPDATED", false);
        // Example: a stored profile with APP_UPDATED false takes the else branch and needs no
        // network; no stored profile, or APP_UPDATED true, goes through LoadingActivity.
        if (profile == null || shouldUpdateProfile) {
            getUserProfile();
        } else {
            // The stored profile is handed to the app object so other screens read the same
            // instance the header and drawer use.
            getApp().setProfile(profile);
            updateUserProfileSection();
            getEssentialsForWorkOrder();
        }
    }

    /**
     * This function will update the user profile from the server
     */
    private void getUserProfile() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            Intent profileIntent = new Intent(this, LoadingActivity.class);
            profileIntent.putExtra("loading_type", YottaConstants.LOAD_PROFILE);
            // The loading type is both the extra and the request code; the loaded profile is
            // picked up in onActivityResult under the LOAD_PROFILE result code.
            startActivityForResult(profileIntent, YottaConstants.LOAD_PROFILE);
        } else {
            // Offline, only a snackbar anchored to the fab appears, and the header, drawer rights
            // and essentials stay unset.
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * This function will update the user profile within the app
     */
    private void updateUserProfileSection() {
        // Only the header texts are guarded; updateNavigation below reads profile.templateWORights
        // directly, so profile must be non-null when this runs.
        if (profile != null) {
            TextView userName = (TextView) profileContainer.findViewById(R.id.nav_profile_name);
            if (userName != null) {
                userName.setText(profile.getProfileName());
            }
            TextView email = (TextView) profileContainer.findViewById(R.id.nav_profile_email);
            if (email != null) {
                email.setText(profile.email);
            }
            // The picture loads only when profilePicture is non-empty, so the header keeps its
            // layout default otherwise.
            if (!TextUtils.isEmpty(profile.profilePicture)) {
                ImageView profilePicture = (ImageView) profileContainer.findViewById(R.id.nav_profile_image);
                loadPictureIntoImageView(this, profilePicture, profile.profilePicture);
            }
        }
        updateNavigation(profile);
        // Needed because updateNavigation shows the fab for submitters but never hides it; passing
        // true leaves the final state to shouldAddButtonBeShown.
        updateWorkOrderAddition(true);
    }


    /***
     * This function will execute the permission changes to the navigation view.
     * @param profile User Profile instance
     */
    private void updateNavigation(UserProfile profile) {

        // Each right is an int flag where only 1 grants it; any other value hides the matching
        // drawer items.
        TemplateWorkOrderRights rights = profile.templateWORights;

        // A default filter is chosen by priority: admin or allSubmitted gives ALL, then submit
        // gives DRAFTS, then approve gives PENDING_APPROVAL, then assigned gives MYWORKORDERS,
        // then review gives PENDING_REVIEWALS. Example: submit=1, approve=1, admin=0 hides ALL,
        // selects DRAFTS, and the approve branch skips its selection because submit is 1.
        if (rights.admin == 1 || rights.allSubmitted == 1) {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.ALL.getIndex()).setVisible(true);
            selectMenuItem(WorkOrderDrawerOptions.ALL.getIndex());
        } else {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.ALL.getIndex()).setVisible(false);
        }
        if (rights.submit == 1) {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.RETURNED.getIndex()).setVisible(true);
            // Tests admin, not allSubmitted, so a submitter with allSubmitted but no admin gets
            // ALL and then DRAFTS sent in that order.
            if (rights.admin != 1) {
                selectMenuItem(WorkOrderDrawerOptions.DRAFTS.getIndex());
            }
            // Shown here directly; the not-allowed case is hidden later through
            // shouldAddButtonBeShown in updateWorkOrderAddition.
            fab.setVisibility(View.VISIBLE);
            shouldAddButtonBeShown = true;
        } else {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.RETURNED.getIndex()).setVisible(false);
            shouldAddButtonBeShown = false;
        }
        if (rights.approve == 1) {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);
            // Pending approval becomes the default only when no higher-priority right is held.
            if (rights.admin != 1 && rights.submit != 1) {
                selectMenuItem(WorkOrderDrawerOptions.PENDING_APPROVAL.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);
        }
        if (rights.assigned == 1) {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.MYWORKORDERS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.INPROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.COMPLETED.getIndex()).setVisible(true);
            // My work orders becomes the default only for users who hold none of admin, submit and
            // approve.
            if (rights.admin != 1 && rights.submit != 1 && rights.approve != 1) {
                selectMenuItem(WorkOrderDrawerOptions.MYWORKORDERS.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.MYWORKORDERS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.INPROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.COMPLETED.getIndex()).setVisible(false);
        }
        if (rights.review == 1) {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.PENDING_REVIEWALS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.CLOSED.getIndex()).setVisible(true);
            // Review is the lowest priority, so pending reviews is chosen only when it is the sole
            // right held.
            if (rights.admin != 1 && rights.submit != 1 && rights.approve != 1 && rights.assigned != 1) {
                selectMenuItem(WorkOrderDrawerOptions.PENDING_REVIEWALS.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.PENDING_REVIEWALS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(WorkOrderDrawerOptions.CLOSED.getIndex()).setVisible(false);
        }
    }

    /**
     * This function will be called to trigger a different work order drawer item from the application
     *
     * @param index the index of the menu item in the navigation view
     */
    private void selectMenuItem(int index) {
        // Each call makes a new AsyncTask whose background thread posts to navigateHandler, so the
        // listener runs later on the main thread, not within this call.
        NavTask task = new NavTask();
        task.execute(index);
    }

    /**
     * Only forwards the index as msg.what; the handler, not this task, delivers it to the
     * listener.
     */
    class NavTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {

            navigateHandler.sendEmptyMessage(integers[0]);
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * This is the listener for the navigation view item selections
     *
     * @param item selected {@link MenuItem}
     * @return MenuItem selection status
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer id maps to its option index; an id not listed still closes the drawer and
        // reports the item as selected.
        if (id == R.id.nav_all) {
            selectMenuItem(WorkOrderDrawerOptions.ALL.getIndex());
        } else if (id == R.id.nav_drafts) {
            selectMenuItem(WorkOrderDrawerOptions.DRAFTS.getIndex());
        } else if (id == R.id.nav_submitted) {
            selectMenuItem(WorkOrderDrawerOptions.SUBMITTED.getIndex());
        } else if (id == R.id.nav_mytasks) {
            selectMenuItem(WorkOrderDrawerOptions.MYWORKORDERS.getIndex());
        } else if (id == R.id.nav_pending) {
            selectMenuItem(WorkOrderDrawerOptions.PENDING_APPROVAL.getIndex());
        } else if (id == R.id.nav_inprogress) {
            selectMenuItem(WorkOrderDrawerOptions.INPROGRESS.getIndex());
        } else if (id == R.id.nav_completed) {
            selectMenuItem(WorkOrderDrawerOptions.COMPLETED.getIndex());
        } else if (id == R.id.nav_returned) {
            selectMenuItem(WorkOrderDrawerOptions.RETURNED.getIndex());
        } else if (id == R.id.nav_reviewals) {
            selectMenuItem(WorkOrderDrawerOptions.PENDING_REVIEWALS.getIndex());
        } else if (id == R.id.nav_closed) {
            selectMenuItem(WorkOrderDrawerOptions.CLOSED.getIndex());
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true lets the NavigationView mark the tapped item as checked.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Profile edits match on both codes; the later branches test only resultCode, relying on
        // LoadingActivity returning its loading type as the result code.
        if (requestCode == UPDATE_PROFILE_REQUEST_CODE && resultCode == UPDATE_PROFILE_RESULT_CODE) {
            profile = getApp().getProfile();
            updateUserProfileSection();
        } else if (resultCode == YottaConstants.WORK_ORDER_TEMPLATES) {
            YLog.d(TAG,"Templates Loaded");

        } else if(resultCode == YottaConstants.LOAD_PROFILE){
            // After a server load the same steps as the stored-profile path run, except the
            // profile is read from the app object instead of written to it.
            profile = getApp().getProfile();
            updateUserProfileSection();
            getEssentialsForWorkOrder();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getEssentialsForWorkOrder(){
        // Defaults to true, so a first launch loads zones even when some are already stored.
        boolean isFirstTime = PrefManager.getBool(this, "IS_FIRST_TIME", true);
        List<Zone> zones = new ZoneController(this).getAllZones();
        List<WorkOrderDepartments> departments = new DepartmentsController(this).getAllDepartments();
        // Only users with the submit right need zones, departments and templates. Example: first
        // launch or no zones stored loads zones; zones but no departments loads departments; both
        // present checks templates.
        if(profile.templateWORights.submit == 1){
            if(!isFirstTime && zones != null && zones.size() > 0) {
                if(departments != null && departments.size() > 0){
                    getWorkOrderTemplates();
                } else {
                    getWODepartments();
                }
            } else {
                getZones();
            }
        }
    }

    public void getZones(){
        // Same pattern as getUserProfile: online it starts LoadingActivity with the loading type
        // as both extra and request code, offline it only shows a snackbar.
        if (NetworkConnection.isConnectedToNetwork(this)) {
            Intent zoneIntent = new Intent(this, LoadingActivity.class);
            zoneIntent.putExtra("loading_type", YottaConstants.WORK_ORDER_SITES);
            startActivityForResult(zoneIntent, YottaConstants.WORK_ORDER_SITES);
        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }
    public void getWODepartments(){
        // Department loading follows the same online check and snackbar fallback as getZones.
        if (NetworkConnection.isConnectedToNetwork(this)) {
            Intent deptIntent = new Intent(this, LoadingActivity.class);
            deptIntent.putExtra("loading_type", YottaConstants.WORK_ORDER_ESSENTIALS);
            startActivityForResult(deptIntent, YottaConstants.WORK_ORDER_ESSENTIALS);
        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Set a Navigation click callbacks to this class
     *
     * @param navigationClickListener Navigation click listener
     */
    public void setNavigationClickListener(NavigationClickListener navigationClickListener) {
        // Replaces any earlier listener; passing null stops drawer selections from being
        // delivered.
        this.navigationClickListener = navigationClickListener;
    }
    private void getWorkOrderTemplates() {
        List<WorkOrderTemplate> templates = getWorkOrderTemplatesFromDB();
        // A server load starts only when the local store has no templates; any stored set is used
        // as is.
        if (templates == null || templates.size() == 0) {
            if(NetworkConnection.isConnectedToNetwork(this)){
                Intent templateIntent = new Intent(this, LoadingActivity.class);
                templateIntent.putExtra("loading_type", YottaConstants.WORK_ORDER_TEMPLATES);
                startActivityForResult(templateIntent, YottaConstants.WORK_ORDER_TEMPLATES);
            } else {
                Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }
    }

    private List<WorkOrderTemplate> getWorkOrderTemplatesFromDB() {
        WOController controller = new WOController(this);
        return controller.getTemplatesForMaintenance();
    }

    /**
     * This function will update the view of adding a work order.
     * @param show indicates whether the add work order button should be displayed
     */
    public void updateWorkOrderAddition(boolean show) {
        // Both must hold: callers can hide the fab at any time but can show it only when the
        // profile grants submit.
        if(show && shouldAddButtonBeShown) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * This function will update the work order title section
     * @param title the work order title that the activity is showing.
     */
    public void setActionBarTitle(int title) {
        // The title argument is a string resource id, which the toolbar resolves itself.
        if(toolbar != null) {
            toolbar.setTitle(title);
        }
    }
}
