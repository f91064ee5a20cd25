/*
 * Runs the work-order home screen: it takes the user profile from local storage, or asks the
 * server for it, then fills the drawer header and menu and downloads the lookup data that work
 * orders need. The download is a chain of three server calls, sites then departments then
 * categories, and each call is started from the result of the one before. A progress dialog field
 * is shared by the chain: it is opened at the start and cancelled when categories arrive or a step
 * fails. A failed request in the chain sends the user to the login screen. Drawer taps reach a
 * registered NavigationClickListener through a background task and a main-thread Handler.
 */
package net.brilazo.yottaguard.workorder.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.activities.ProfileActivity;
import net.brilazo.yottaguard.api.builder.AccountBuilder;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.api.request.ProfileRequest;
import net.brilazo.yottaguard.api.request.SiteRequest;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.controller.SiteController;
import net.brilazo.yottaguard.listeners.NavigationClickListener;
import net.brilazo.yottaguard.model.Site;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.ui.views.CircularImageView;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderNavigationListAdapter;
import net.brilazo.yottaguard.workorder.api.builder.WODataBuilder;
import net.brilazo.yottaguard.workorder.api.request.GetWOCategoriesRequest;
import net.brilazo.yottaguard.workorder.api.request.GetWODepartmentsRequest;
import net.brilazo.yottaguard.workorder.fragments.WorkOrderListFragment;
import net.brilazo.yottaguard.workorder.model.WorkOrderCategories;
import net.brilazo.yottaguard.workorder.model.WorkOrderDepartments;

public class WorkOrderHomeActivity extends BaseActivity implements ListView.OnItemClickListener {

    /**
     * Kept so the sites listener can open the progress dialog with this activity as its context.
     */
    private Context mContext;

    private DrawerLayout drawer;
    private ListView listView;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private WorkOrderNavigationListAdapter drawAdapter;
    private LinearLayout profileContainer;
    private LinearLayout drawerLayout;

    /**
     * Shared by the three setup listeners: the sites step, or the departments step when the chain
     * starts there, opens it, and the categories result or a failure cancels it.
     */
    private ProgressDialog pd;

    /**
     * Null until it is read from local storage or delivered by the server; the profile click and
     * the header update check for that first.
     */
    private UserProfile profile;
    /**
     * Set from outside through setNavigationClickListener; it must be set before the first
     * navigation message is handled, because handleMessage calls it directly.
     */
    private NavigationClickListener navigationClickListener;

    /**
     * Created while the activity is built, so it is bound to the main thread's looper and
     * onNavigationClick runs there; msg.what carries the drawer item's own index, not its list
     * position.
     */
    Handler navigateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int pos = msg.what;
            navigationClickListener.onNavigationClick(pos);
        }
    };

    /**
     * The background thread only posts the index to navigateHandler, so the listener runs on the
     * main thread after the current onItemClick has returned.
     */
    class NavTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            navigateHandler.sendEmptyMessage(params[0]);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        getSupportActionBar().setTitle(getResources().getString(R.string.yotta_workorder));

        drawerLayout = (LinearLayout) findViewById(R.id.drawer_container);
        profileContainer = (LinearLayout) findViewById(R.id.profile_holder);

        // setup navigation drawer
        listView = (ListView) findViewById(R.id.left_drawer);

        // The layout may have no DrawerLayout, so the toggle is built only when one exists, and
        // each later use of drawer or the toggle checks the same condition.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer != null){
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer,
                    toolbar, R.string.app_name, R.string.app_name);
        }

        profileContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile screen only once a profile is loaded, and its answer comes
                // back in onActivityResult; the drawer closes in both cases.
                if(profile != null){
                    startActivityForResult(new Intent(WorkOrderHomeActivity.this, ProfileActivity.class), UPDATE_PROFILE_REQUEST_CODE);
                }
                if(drawer != null){
                    drawer.closeDrawer(drawerLayout);
                }
            }
        });

        // With a stored profile, setup runs at once; otherwise the server is asked, and
        // userProfileListener runs the same two setup steps when the profile arrives.
        ProfileController controller = new ProfileController(this);
        profile = controller.getProfile();

        if(profile == null){
            // get profile
            getUserProfile();
        } else {
            ((YottaApplication) getApplication()).setProfile(profile);
            setupWorkOrderFlow();
            getEssentialsForWorkOrder();
        }
    }

    /**
     * Picks where the download chain starts. On first run, or when no site is stored, it starts at
     * sites. Otherwise it starts at departments, but only after an app update or when no
     * department is stored. Example: IS_FIRST_TIME false, three stored sites and APP_UPDATED true
     * start at departments; with no update and departments stored, nothing is downloaded.
     */
    private void getEssentialsForWorkOrder(){
        boolean firstTime = PrefManager.getBool(this, "IS_FIRST_TIME", true);
        boolean versionUpdated = PrefManager.getBool(this, "APP_UPDATED", false);

        SiteController siteController = new SiteController(this);
        DepartmentsController deptController = new DepartmentsController(this);
        List<Site> sites = siteController.getAllSites();

        List<WorkOrderDepartments> depts = deptController.getAllDepartments();

        if(firstTime || sites == null || sites.size() <= 0){
            getSites();
        } else {
            if(versionUpdated || (depts == null || depts.size() <= 0)){
                getWODepartments();
            }
        }

    }

    /**
     * Replaces whatever the container holds with the fragment; only when animate is set is the
     * change added to the back stack under tag, so Back can undo it.
     */
    protected void navigateFragment(Fragment fragment, String tag, Bundle args, boolean animate){
        if(args != null){
            fragment.setArguments(args);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.container, fragment);
        if(animate){
            ft.addToBackStack(tag);
        }

        // While isActivityPaused is set, commitAllowingStateLoss is used, because commit after the
        // state has been saved throws IllegalStateException.
        if(isActivityPaused){
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_workorderhome;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if(drawer != null){
            // Brings the toggle icon in line with the drawer's open or closed state once the
            // restored state is in place.
            actionBarDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(drawer != null){
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // set list view item to be selected
        view.setSelected(true);
        // Sends the item's index through NavTask, so the navigation listener runs after this click
        // has finished.
        new NavTask().execute(drawAdapter.getItem(position).getIndex());

        drawAdapter.setSelectedPos(position);

        if(drawer != null){
            drawer.closeDrawer(drawerLayout);
        }
    }

    /**
     * Does nothing while profile is null; the avatar is loaded only when a picture value is
     * present, so an empty one leaves the layout's image unchanged.
     */
    private void updateUserProfileSection(){
        if(profile != null){
            // set name
            TextView nameView = (TextView)findViewById(R.id.user_name);
            nameView.setText(profile.getProfileName());

            // set email
            TextView emailview = (TextView)findViewById(R.id.user_email);
            emailview.setText(profile.email);

            // set user avatar

            if(!TextUtils.isEmpty(profile.profilePicture)){
                CircularImageView userAvatar = (CircularImageView)findViewById(R.id.user_avatar);
                loadPictureIntoImageView(this, userAvatar, profile.profilePicture);
            }
        }
    }

    /**
     * Rebuilds the drawer menu for this profile. It then simulates a tap on row 0, so onItemClick
     * sends the first item's index to the navigation listener; an empty menu sends nothing.
     */
    private void updateNavigationDraw(UserProfile profile){
        drawAdapter = new WorkOrderNavigationListAdapter(this, profile);
        listView.setAdapter(drawAdapter);
        listView.setOnItemClickListener(this);

        if(drawer != null){
            drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            drawer.setDrawerListener(actionBarDrawerToggle);
        }

        if(listView.getAdapter().getCount() > 0){
            // getView builds a fresh row view for the simulated tap; onItemClick marks that view
            // selected and records position 0 in the adapter.
            listView.performItemClick(listView.getAdapter().getView(0, null, null),
                    0, listView.getItemIdAtPosition(0));
        }

    }

    private OnRequestListener userProfileListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // The field is overwritten with whatever arrives, but setup runs only for a non-null
            // profile.
            profile = (UserProfile) result.entity;
            if (profile != null) {

                ((YottaApplication) getApplication()).setProfile(profile);
                // The account id is stored as a decimal string, for example 42 becomes "42".
                PrefManager.saveString(getApplicationContext(), "ACCOUNT_KEY", String.format("%d", profile.accountId));

                setupWorkOrderFlow();
                getEssentialsForWorkOrder();
            }
        }

        // Profile failures are not reported, and the screen is left without setup.
        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestFail(String message) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // The re-login dialog appears only when hasTokenExpired reports true; other
            // unauthorized replies are ignored.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            }
        }
    };

    private OnRequestListener getSitesListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            // Opens a new dialog each time the sites step starts; the departments step then reuses
            // it instead of opening a second one.
            pd = ProgressDialog.show(mContext, "", mContext.getString(R.string.yotta_workorder_setup));
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {

            // Only a non-empty site list replaces the stored sites, so an empty list keeps them;
            // departments are fetched in both cases.
            if(result != null){
                if(result.entities.size() > 0){
                    SiteController controller = new SiteController(WorkOrderHomeActivity.this);
                    controller.deleteAllSites();
                    controller.saveSites((List<Site>) result.entities);
                }
                getWODepartments();
            }

        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            setupFailed();
        }

        @Override
        public <T> void onRequestFail(String message) {
            setupFailed();
            if (pd != null) {
                pd.cancel();
            }
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            }
        }

    };

    private OnRequestListener departmentsListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            // Opens a dialog only when the sites step has not already opened one, that is, when
            // the chain starts at departments.
            if (pd == null) {
                pd = ProgressDialog.show(WorkOrderHomeActivity.this, "", getString(R.string.downloading_categories));
            }
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // save to database
            DepartmentsController departmentsController = new DepartmentsController(WorkOrderHomeActivity.this);
            // Replaces all stored departments with the new download, like sites and categories.
            departmentsController.deleteAllDepartments();
            departmentsController.saveDepartments((List<WorkOrderDepartments>) result.entities);

            // Categories are requested only after departments are saved, which keeps the three
            // downloads in order.
            getWOCategories();

        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            setupFailed();
            if (pd != null) {
                pd.cancel();
            }
        }

        @Override
        public <T> void onRequestFail(String message) {
            setupFailed();
            if (pd != null) {
                pd.cancel();
            }
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            }
        }
    };

    private OnRequestListener categoriesListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // save to database
            CategoryController categoryController = new CategoryController(WorkOrderHomeActivity.this);
            categoryController.deleteAllCategories();
            categoryController.saveCategories((List<WorkOrderCategories>) result.entities);

            // Clearing APP_UPDATED stops getEssentialsForWorkOrder from fetching departments and
            // categories again on later starts, as long as departments are stored.
            if(PrefManager.getBool(WorkOrderHomeActivity.this, "APP_UPDATED", false)){
                PrefManager.saveBool(WorkOrderHomeActivity.this, "APP_UPDATED", false);
            }

            // Categories end the chain, so this result closes the dialog opened by an earlier
            // step.
            if (pd != null) {
                pd.cancel();
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            setupFailed();
            if (pd != null) {
                pd.cancel();
            }
        }

        @Override
        public <T> void onRequestFail(String message) {
            setupFailed();
            if (pd != null) {
                pd.cancel();
            }
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            }
        }
    };

    /**
     * Sends the profile request on DataApiAsyncTask; userProfileListener handles every outcome.
     */
    private void getUserProfile(){
        ProfileRequest profileRequest = new ProfileRequest();
        profileRequest.requestDelegate = new ProfileBuilder<>(userProfileListener, UserProfile.class);
        profileRequest.requestType = ProfileBuilder.ProfileRequestType.GET_PROFILE;
        profileRequest.context = this;

        new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{profileRequest});
    }

    public void setNavigationClickListener(NavigationClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
    }

    /**
     * Needs a non-null profile, because it reads workOrderRights directly. The add button is shown
     * only when the container holds a fragment and the submit right is above zero.
     */
    private void setupWorkOrderFlow(){
        updateUserProfileSection();
        updateNavigationDraw(profile);

        WorkOrderListFragment listFragment = (WorkOrderListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.container);
        if(listFragment != null && profile.workOrderRights.submit > 0){
            listFragment.showAddWOButton();
        }

    }

    /**
     * Each download step checks the network first; when offline it only shows a toast, and the
     * chain stops at that step.
     */
    private void getSites(){
        if(NetworkConnection.isConnectedToNetwork(this)) {

            SiteRequest request = new SiteRequest();
            request.context = this;

            // The anonymous TypeToken keeps the List<Site> element type, so the builder can parse
            // the reply as a list of sites.
            Type sites = new TypeToken<List<Site>>() {
            }.getType();
            request.requestDelegate = new AccountBuilder<>(getSitesListener, sites);
            request.requestType = AccountBuilder.AccountRequestType.GET_SITES;

            new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{request});
        } else {
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Every failed request in the setup chain ends here: a toast, then the login screen replaces
     * this activity.
     */
    private void setupFailed() {
        shortToast(R.string.yotta_setup_failed);
        startFailResultActivity();
    }

    private void startFailResultActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The drawer header is refreshed only when the profile screen reports an update; the new
        // profile is read from the application object.
        if(requestCode == UPDATE_PROFILE_REQUEST_CODE &&
                resultCode == UPDATE_PROFILE_RESULT_CODE){
            profile = getApp().getProfile();
            updateUserProfileSection();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last step of the chain; on success its listener closes the shared progress dialog.
     */
    private void getWOCategories(){
        if(NetworkConnection.isConnectedToNetwork(this)){
            GetWOCategoriesRequest getWOCategoryRequest = new GetWOCategoriesRequest();

            Type categories = new TypeToken<List<WorkOrderCategories>>(){}.getType();
            getWOCategoryRequest.requestDelegate = new
                    WODataBuilder<>(categoriesListener, categories);
            getWOCategoryRequest.requestType = WODataBuilder.WODataType.GET_CATEGORIES;
            getWOCategoryRequest.context = this;

            new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{getWOCategoryRequest});

        } else {
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Middle step of the chain, started by the sites result or directly by
     * getEssentialsForWorkOrder.
     */
    private void getWODepartments(){
        if(NetworkConnection.isConnectedToNetwork(this)) {
            GetWODepartmentsRequest getWODepartmentsRequest = new GetWODepartmentsRequest();

            Type departments = new TypeToken<List<WorkOrderDepartments>>(){}.getType();
            getWODepartmentsRequest.requestDelegate = new
                    WODataBuilder<>(departmentsListener, departments);
            getWODepartmentsRequest.requestType = WODataBuilder.WODataType.GET_DEPARTMENTS;
            getWODepartmentsRequest.context = this;

            new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{getWODepartmentsRequest});
        } else {
            shortToast(R.string.no_connection);
        }
    }
}
