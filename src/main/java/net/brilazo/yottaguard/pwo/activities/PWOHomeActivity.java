/*
 * Hosts the projects screen: a toolbar, a navigation drawer of project lists, and a list fragment
 * placed in the container. On creation it loads the fragment, wires up the drawer and the profile
 * header, and then checks location permission. Whichever way the permission resolves, it goes on
 * to load the profile, either from local storage or through LoadingActivity. The profile's
 * pwoRights decide which drawer entries are visible and which list is selected first. A selection
 * travels through NavTask to navigateHandler, which passes the list index to the registered
 * NavigationClickListener. LoadingActivity results come back in onActivityResult, which chains the
 * profile load into fetching zones, departments or templates.
 */
package net.brilazo.yottaguard.pwo.activities;

import android.Manifest;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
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
import net.brilazo.yottaguard.pwo.enums.ProjectsDrawerOptions;
import net.brilazo.yottaguard.pwo.fragments.ProjectTasksListFragment;
import net.brilazo.yottaguard.pwo.model.ProjectRights;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.model.WorkOrderDepartments;

public class PWOHomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = PWOHomeActivity.class.getSimpleName();
    private NavigationView navigationView;
    private LinearLayout profileContainer;
    private UserProfile profile;
    /**
     * Set true only when the profile's project rights allow submitting, and updateNavigation sets
     * it on every call.
     */
    private boolean shouldAddButtonBeShown = false;
    private FloatingActionButton fab;
    private ProgressDialog pd;
    /**
     * Receives the chosen drawer index. It is set from outside through setNavigationClickListener,
     * and while it is null, selections are dropped in navigateHandler.
     */
    private NavigationClickListener navigationClickListener;


    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is the enum constant's name as written in code, not a string resource.
        toolbar.setTitle(YottaServicesAvailable.YOTTA_PROJECTS.name());
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The menu is inflated here, so the positions that updateNavigation reads through
        // ProjectsDrawerOptions indexes refer to the items in this menu's order.
        navigationView.inflateMenu(R.menu.activity_pwo_home_drawer);

        fab = (FloatingActionButton) findViewById(R.id.workorder_add);
        // The add button starts hidden, and nothing in this class makes it visible again.
        fab.setVisibility(View.GONE);
        // The list fragment is placed before the profile is known, so it appears before rights
        // have been applied to the drawer.
        loadWorkOrderFragment();

        // The first header view of the drawer serves as the profile area, and
        // updateUserProfileSection looks up its name, email and image views.
        profileContainer = (LinearLayout) navigationView.getHeaderView(0);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.setDrawerListener(toggle);
        }
        toggle.syncState();

        if (profileContainer != null) {
            profileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing until a profile has been loaded into the field.
                    if(profile != null){
                        // The result comes back in onActivityResult, which refreshes the header
                        // only when ProfileActivity returns UPDATE_PROFILE_RESULT_CODE.
                        startActivityForResult(new Intent(PWOHomeActivity.this, ProfileActivity.class), UPDATE_PROFILE_REQUEST_CODE);
                        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                    }
                }
            });
        }

        // Runs last, because loading the profile and drawer rights depends on the views found
        // above.
        gatherPermissions();
    }


    /**
     * Either fine or coarse location already granted counts as enough, but only fine location is
     * requested. Below Android M there is no runtime request, so the profile loads straight away.
     */
    private void gatherPermissions() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setupProfileData();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GEO_LOCATION);
        } else {
            setupProfileData();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GEO_LOCATION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                setupProfileData();
            } else {
                longToast(R.string.fine_geo_location_denied);
                setupProfileData();
            }
        }
    }

    /**
     * replace leaves one fragment in the container, and the fragment is created for the PWO drawer
     * index.
     */
    private void loadWorkOrderFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, ProjectTasksListFragment.getInstance(ProjectsDrawerOptions.PWO.getIndex(), 2));
        transaction.commit();
    }

    /**
     * A stored profile is used only if one exists and the APP_UPDATED preference is false. For
     * example, a saved profile with APP_UPDATED set to true is ignored and fetched again through
     * getUserProfile.
     */
    private void setupProfileData() {
        ProfileController controller = new ProfileController(this);
        profile = controller.getProfile();
        boolean fresh = PrefManager.getBool(this, "APP_UPDATED", false);
        if (profile != null && !fresh) {
            getApp().setProfile(profile);
            updateUserProfileSection();
            getEssentialsForWorkOrder();
        } else {
            getUserProfile();
        }
    }

    /**
     * When offline it only shows a snackbar anchored to the add button, and nothing here retries
     * later.
     */
    private void getUserProfile() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            Intent profile = new Intent(this, LoadingActivity.class).putExtra("loading_type", YottaConstants.LOAD_PROFILE);
            // The result code LOAD_PROFILE from this activity is what onActivityResult acts on.
            startActivityForResult(profile, YottaConstants.LOAD_PROFILE);
        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Fills the drawer header from the profile, and loads the picture only when the URL is
     * non-empty, then applies the rights to the menu.
     */
    private void updateUserProfileSection() {
        if (profile != null) {
            TextView profileName = (TextView) profileContainer.findViewById(R.id.nav_profile_name);
            if (profileName != null) profileName.setText(profile.getProfileName());
            TextView profileEmail = (TextView) profileContainer.findViewById(R.id.nav_profile_email);
            if (profileEmail != null) profileEmail.setText(profile.email);
            if (!TextUtils.isEmpty(profile.profilePicture)) {
                loadPictureIntoImageView(this, (ImageView) profileContainer.findViewById(R.id.nav_profile_image), profile.profilePicture);
            }
        }
        updateNavigation(profile);
    }

    /**
     * Shows each group of drawer entries for the right it needs. It also selects one starting list
     * by priority: view picks PWO, then admin picks ALL, then submit picks DRAFTS, then approve
     * picks PENDING_APPROVAL, then assigned picks MYWORKORDERS, then review picks
     * PENDING_REVIEWALS. Each selection needs every higher right to be unset, so at most one
     * selection is made per call. For example, with view 0, admin 0, submit 0, approve 1 and
     * assigned 1, both groups show, but PENDING_APPROVAL is selected.
     */
    private void updateNavigation(UserProfile profile) {
        ProjectRights rights = profile.pwoRights;
        // Guarded separately because this step runs before the null check below.
        if (profile.pwoRights != null && profile.pwoRights.view == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PWO.getIndex()).setVisible(true);
            selectMenuItem(ProjectsDrawerOptions.PWO.getIndex());
        } else {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PWO.getIndex()).setVisible(false);
        }

        // Without project rights every list is hidden.
        if (rights == null) {
            for (int i = 0; i < navigationView.getMenu().size(); i++) navigationView.getMenu().getItem(i).setVisible(false);
            return;
        }
        if (rights.admin == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.ALL.getIndex()).setVisible(true);
            if (rights.view != 1) selectMenuItem(ProjectsDrawerOptions.ALL.getIndex());
        } else {
            // A non-admin with view 1 keeps ALL at whatever visibility the menu already had.
            if (profile.pwoRights.view != 1) navigationView.getMenu().getItem(ProjectsDrawerOptions.ALL.getIndex()).setVisible(false);
        }

        if (rights.submit == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.RETURNED.getIndex()).setVisible(true);
            if (profile.pwoRights.view != 1 && rights.admin != 1) {
                selectMenuItem(ProjectsDrawerOptions.DRAFTS.getIndex());
            }
            // Only submitters get the flag that governs the add button.
            shouldAddButtonBeShown = true;
        } else {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.RETURNED.getIndex()).setVisible(false);
            shouldAddButtonBeShown = false;
        }

        if (rights.approve == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);
            if (profile.pwoRights.view != 1 && rights.admin != 1 && rights.submit != 1) {
                selectMenuItem(ProjectsDrawerOptions.PENDING_APPROVAL.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);
        }

        if (rights.assigned == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.MYWORKORDERS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.INPROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.COMPLETED.getIndex()).setVisible(true);
            if (profile.pwoRights.view != 1 && rights.admin != 1 && rights.submit != 1 && rights.approve != 1) {
                selectMenuItem(ProjectsDrawerOptions.MYWORKORDERS.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.MYWORKORDERS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.INPROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.COMPLETED.getIndex()).setVisible(false);
        }

        if (rights.review == 1) {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PENDING_REVIEWALS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.CLOSED.getIndex()).setVisible(true);
            if (profile.pwoRights.view != 1 && rights.admin != 1 && rights.submit != 1 && rights.approve != 1 && rights.assigned != 1) {
                selectMenuItem(ProjectsDrawerOptions.PENDING_REVIEWALS.getIndex());
            }
        } else {
            navigationView.getMenu().getItem(ProjectsDrawerOptions.PENDING_REVIEWALS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(ProjectsDrawerOptions.CLOSED.getIndex()).setVisible(false);
        }
    }

    /**
     * Does not call the listener directly. It sends the index through NavTask, so the listener
     * runs later, when navigateHandler handles the message.
     */
    private void selectMenuItem(int type) {
        new NavTask().execute(type);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Created with the no-argument Handler while the activity is constructed, so messages are
     * handled on the thread that created the activity. msg.what carries the drawer index.
     */
    Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int messageType = msg.what;
            if (navigationClickListener != null) navigationClickListener.onNavigationClick(messageType);
        }
    };

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_all) {
            selectMenuItem(ProjectsDrawerOptions.ALL.getIndex());
        } else if (id == R.id.nav_drafts) {
            selectMenuItem(ProjectsDrawerOptions.DRAFTS.getIndex());
        } else if (id == R.id.nav_submitted) {
            selectMenuItem(ProjectsDrawerOptions.SUBMITTED.getIndex());
        } else if (id == R.id.nav_mytasks) {
            selectMenuItem(ProjectsDrawerOptions.MYWORKORDERS.getIndex());
        } else if (id == R.id.nav_pending) {
            selectMenuItem(ProjectsDrawerOptions.PENDING_APPROVAL.getIndex());
        } else if (id == R.id.nav_inprogress) {
            selectMenuItem(ProjectsDrawerOptions.INPROGRESS.getIndex());
        } else if (id == R.id.nav_completed) {
            selectMenuItem(ProjectsDrawerOptions.COMPLETED.getIndex());
        } else if (id == R.id.nav_returned) {
            selectMenuItem(ProjectsDrawerOptions.RETURNED.getIndex());
        } else if (id == R.id.nav_reviewals) {
            selectMenuItem(ProjectsDrawerOptions.PENDING_REVIEWALS.getIndex());
        } else if (id == R.id.nav_pwo) {
            selectMenuItem(ProjectsDrawerOptions.PWO.getIndex());
        } else if (id == R.id.nav_closed) {
            selectMenuItem(ProjectsDrawerOptions.CLOSED.getIndex());
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Only posts the index to navigateHandler from a background thread and returns, so all real
     * work happens in handleMessage.
     */
    class NavTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            navigateHandler.sendEmptyMessage(params[0]);
            return null;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BaseActivity.UPDATE_PROFILE_REQUEST_CODE && resultCode == BaseActivity.UPDATE_PROFILE_RESULT_CODE) {
            profile = getApp().getProfile();
            updateUserProfileSection();
        } else if (resultCode == YottaConstants.WORK_ORDER_TEMPLATES) {
            YLog.d("WoHomeActivity", "Templates Loaded");
        } else if (resultCode == YottaConstants.LOAD_PROFILE) {
            profile = getApp().getProfile();
            updateUserProfileSection();
            getEssentialsForWorkOrder();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only for users whose project rights allow submitting, and starts at most one load per
     * call. Zones come first if IS_FIRST_TIME is true, which is its default, or if none are
     * stored. Departments come next if none are stored, and templates come last. For example, with
     * zones stored, IS_FIRST_TIME false and no departments, it calls getWODepartments.
     */
    private void getEssentialsForWorkOrder() {
        boolean fresh = PrefManager.getBool(this, "IS_FIRST_TIME", true);
        List<Zone> zones = new ZoneController(this).getAllZones();
        List<WorkOrderDepartments> departments = new DepartmentsController(this).getAllDepartments();
        if (profile.pwoRights != null) {
            if(profile.pwoRights.submit==1){
                if (fresh || zones == null || zones.size() == 0) {
                    getZones();
                } else {
                    if (departments == null || departments.size() == 0) {
                        getWODepartments();
                    } else {
                        getWorkOrderTemplates();
                    }
                }
            }
        }
    }

    /**
     * Same offline handling as getUserProfile, but with the WORK_ORDER_SITES loading type used as
     * both extra and request code.
     */
    public void getZones() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            Intent profile = new Intent(this, LoadingActivity.class).putExtra("loading_type", YottaConstants.WORK_ORDER_SITES);
            startActivityForResult(profile, YottaConstants.WORK_ORDER_SITES);
        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Same pattern as getZones, using the WORK_ORDER_ESSENTIALS loading type.
     */
    public void getWODepartments() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            Intent profile = new Intent(this, LoadingActivity.class).putExtra("loading_type", YottaConstants.WORK_ORDER_ESSENTIALS);
            startActivityForResult(profile, YottaConstants.WORK_ORDER_ESSENTIALS);
        } else {
            Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Replaces any earlier listener. Messages already queued are delivered to whichever listener
     * is set when they are handled.
     */
    public void setNavigationClickListener(NavigationClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
    }

    /**
     * Fetches only when the database holds no project templates. With stored templates it does
     * nothing, and when offline it shows the snackbar instead.
     */
    private void getWorkOrderTemplates() {
        List<WorkOrderTemplate> dbTemplates = getWorkOrderTemplatesFromDB();
        if (dbTemplates == null || dbTemplates.size() == 0) {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                Intent profile = new Intent(this, LoadingActivity.class).putExtra("loading_type", YottaConstants.WORK_ORDER_TEMPLATES);
                startActivityForResult(profile, YottaConstants.WORK_ORDER_TEMPLATES);
            } else {
                Snackbar.make(fab, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        }
    }

    /**
     * Reads the project templates through WOController, and a null or empty result makes
     * getWorkOrderTemplates fetch them.
     */
    private List<WorkOrderTemplate> getWorkOrderTemplatesFromDB() {
        return new WOController(this).getTemplatesForProjects();
    }

    /**
     * Both overloads skip the call when the toolbar is null.
     */
    public void setActionBarTitle(int resId) {
        if (toolbar != null) toolbar.setTitle(resId);
    }

    public void setActionBarTitle(String title) {
        if (toolbar != null) toolbar.setTitle(title);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wo_home;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}
