/*
 * Implements the sign-in screen. It checks the email and password, sends a login request and
 * receives the reply through this activity's request callbacks. When the returned user name
 * differs from the login stored on the device, it asks before running CleanupTask, which deletes
 * the previous user's local data. On success it stores the session, posts the GCM token, fetches
 * the user profile and opens the inspection or time clock screen based on the profile's rights.
 * The callbacks, CleanupTask and the profile listener all share the progress dialog in pd, and
 * currentLoggedInDetails must be set before proceedForLoginSuccess runs.
 */
package net.brilazo.yottaguard.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.api.builder.LoginBuilder;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.api.request.LoginRequest;
import net.brilazo.yottaguard.api.request.ProfileRequest;
import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.controller.GeoFenceController;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.controller.SiteController;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;

/**
 * Login request callbacks come to this activity's OnRequestListener methods, while the profile
 * request uses the separate userProfileListener.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, OnRequestListener {

    private Button newToYottaServices;
    private Button login;
    private EditText email;
    private EditText password;

    private GoogleApiClient client;
    /**
     * One progress dialog reference is shared by the login callbacks, CleanupTask and
     * userProfileListener, and each new ProgressDialog.show replaces it.
     */
    private ProgressDialog pd;
    private TextView forgotPassword;
    private LoginController loginController;
    /**
     * Holds the login stored from an earlier session, read once in onCreate. When it is null, any
     * user proceeds without the different-user prompt.
     */
    private LoginResult oldUserDetails;
    /**
     * Set from a successful login response. proceedForLoginSuccess reads it directly and again
     * after CleanupTask, so it must be assigned before either path runs.
     */
    private LoginResult currentLoggedInDetails;
    /**
     * Filled by userProfileListener and read by navigateToMainScreen to choose the next screen.
     */
    private UserProfile profile;
    private ProfileController profileController;

    @Override
    protected int getToolbarResource() {
        return 0;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The re-login action of a submission notification opens this screen itself, because
        // Android 12 and later block a screen started from a receiver that a notification runs.
        if (YottaConstants.CLEANUP_TEXT.equals(getIntent().getAction()))
            clearUserData(this);

        initUi();


        loginController = new LoginController(this);
        // Read after the optional clearUserData call, so the comparison in onRequestResult sees
        // whatever stored login remains after it.
        oldUserDetails = loginController.getLoginResult();

    }

    private void initUi() {
        login = (Button) findViewById(R.id.login_layout_login_btn);
        login.setOnClickListener(this);

        email = (EditText) findViewById(R.id.login_layout_login_txt);
        password = (EditText) findViewById(R.id.login_layout_password_txt);

        // Both a hardware Enter key event and the keyboard's Done action trigger login. Returning
        // false leaves the event unconsumed, so default handling still runs.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                }
                return false;
            }
        });

        Typeface typeFace = getTypeFace("Roboto-Regular.ttf");
        login.setTypeface(typeFace);

        forgotPassword = (TextView) findViewById(R.id.login_layout_forgot_password);
        forgotPassword.setOnClickListener(this);

        newToYottaServices = (Button) findViewById(R.id.login_layout_new_to_yotta);
        newToYottaServices.setOnClickListener(this);

    }


    /**
     * Validation stops at the first failure, shows a toast and sends nothing. For example, an
     * email of "   " fails the trimmed-length check and "abc" fails the pattern, and both show
     * enter_valid_email. A password made only of spaces is rejected.
     */
    private void login() {
        if (email.getText().toString().trim().length() == 0) {
            shortToast(R.string.enter_valid_email);
            return;
        }

        if (!isValidEmail(email.getText())) {
            shortToast(R.string.enter_valid_email);
            return;
        }

        if (password.getText().toString().trim().length() == 0) {
            shortToast(R.string.enter_valid_password);
            return;
        }

        doLogin();
    }

    /**
     * Matches Patterns.EMAIL_ADDRESS against the whole untrimmed text, so surrounding spaces are
     * part of what must match.
     */
    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Sends the email and password exactly as typed, without trimming. LoginBuilder gets this
     * activity as its listener, so the reply comes back through onRequestStart, onRequestResult or
     * onRequestFail below.
     */
    private void doLogin() {
        hideKeyboard();
        LoginRequest request = new LoginRequest();
        request.userName = email.getText().toString();
        request.password = password.getText().toString();
        request.requestDelegate = new LoginBuilder<LoginResult>(this, LoginResult.class);
        request.requestType = LoginBuilder.LoginRequestType.LOGIN;
        request.context = this;
        new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{request});
    }


    /**
     * Inspection rights are checked before time clock rights, so a profile with both opens
     * InspectionHomeActivity. With neither, IS_LOGGED_IN is set back to false after
     * saveCurrentSessionInfo had set it true, and the alert follows.
     */
    private void navigateToMainScreen() {


        if (Utils.inspectionsEnabled(profile.inspectionRights)) {
            PrefManager.saveInt(this, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
            startActivity(new Intent(getApplicationContext(), InspectionHomeActivity.class));
            closeLogin();

        } else if (Utils.timeClockEnabled(profile.timeClockRights)) {
            PrefManager.saveInt(this, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
            startActivity(new Intent(getApplicationContext(), TimeClockActivity.class));
            closeLogin();

        } else {
            PrefManager.saveBool(this, "IS_LOGGED_IN", false);
            showNoServicesAlert();
        }

    }

    public void showNoServicesAlert() {
        try {
            // closeLogin is looked up by reflection and passed to the alert. If that public
            // no-argument method is renamed or removed, getMethod throws, only a stack trace is
            // printed and no alert appears.
            showCommonAlert(R.string.no_services_available, this, LoginActivity.class.getMethod("closeLogin"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept public with no parameters because showNoServicesAlert finds it through getMethod.
     */
    public void closeLogin() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_layout_login_btn) {
            login();
        } else if (v.getId() == R.id.login_layout_forgot_password) {
            forgotPassword();
        } else if (v.getId() == R.id.login_layout_new_to_yotta) {
            startIntroductionActivity();
        }
    }

    private void startIntroductionActivity() {
        startActivity(new Intent(this, IntroductionActivity.class));
    }

    private void forgotPassword() {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the password field. Any view attached to this window would
        // do.
        imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Stores the full LoginResult through LoginController, and puts the logged-in flag, user name
     * and access token in preferences.
     */
    private void saveCurrentSessionInfo(LoginResult loginResult) {
        new LoginController(context).saveLogin(loginResult);
        PrefManager.saveBool(LoginActivity.this, "IS_LOGGED_IN", true);
        PrefManager.saveString(this, "USER_NAME", loginResult.userName);
        PrefManager.saveString(this, "TOKEN", loginResult.access_token);
    }

    /**
     * Turns the controls back on, because onRequestStart disables them when a request begins.
     */
    private void errorLogin(String message) {
        longToast(message);
        manageControls(true);
    }

    private void manageControls(boolean isEnabled) {
        login.setEnabled(isEnabled);
        email.setEnabled(isEnabled);
        password.setEnabled(isEnabled);
    }

    // Clears the local data of the previously signed-in user before continuing the login.
    private class CleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Stored in the shared pd so that onPostExecute can cancel it.
            pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loading));

            pd.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and deletes each local store for zones, sites, inspection
            // models and inspections, work orders, templates, departments, categories, time slots
            // and geo locations.
            ZoneController zoneController = new ZoneController(LoginActivity.this);
            zoneController.deleteAllZones();

            SiteController siteController = new SiteController(LoginActivity.this);
            siteController.deleteAllSites();

            InspectionController inspectionController = new InspectionController(LoginActivity.this);
            inspectionController.deleteAllModels();
            inspectionController.deleteAllInspections();

            WorkOrderController workOrderController = new WorkOrderController(LoginActivity.this);
            workOrderController.deleteAllWorkOrders();

            WOController woController = new WOController(LoginActivity.this);
            woController.deleteAllWOTemplates();
            woController.deleteAllWorkOrders();

            DepartmentsController DepartmentsController = new DepartmentsController(LoginActivity.this);
            DepartmentsController.deleteAllDepartments();

            CategoryController categoryController = new CategoryController(LoginActivity.this);
            categoryController.deleteAllCategories();
            new UserTimeSlotsController(LoginActivity.this).deleteAllTimeSlots();
            new GeoFenceController(LoginActivity.this).deleteAllGeoLocations();

            // Clears every notification this app has showing, so none from the previous user
            // remain.
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the deletions and continues the login with the already
            // received currentLoggedInDetails.
            pd.cancel();
            proceedForLoginSuccess();
            super.onPostExecute(aVoid);
        }
    }

    @Override
    public <T> void onRequestResult(DataResult<T> dataResult) {
        // A null result is ignored, so the controls stay disabled and any dialog stays open.
        if (dataResult != null) {
            if (dataResult.successful && dataResult.entity != null) {

                currentLoggedInDetails = (LoginResult) dataResult.entity;

                if (oldUserDetails != null) {
                    if (currentLoggedInDetails.userName.compareToIgnoreCase(oldUserDetails.userName) == 0) {
                        proceedForLoginSuccess();
                    } else {
                        showReLoginDifferenceDailog();
                    }
                } else {
                    proceedForLoginSuccess();
                }

                // The dialog from onRequestStart is cancelled only after the same-user or
                // different-user branch has been started.
                if (pd != null) {
                    pd.cancel();
                }
            } else {
                if (pd != null) {
                    pd.cancel();
                }
                errorLogin(getString(R.string.error_login));
            }
        }
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {

    }

    /**
     * Controls stay disabled until a failure path enables them again, or until this activity
     * finishes.
     */
    @Override
    public <T> void onRequestStart() {
        manageControls(false);
        pd = ProgressDialog.show(this, "", getString(R.string.loading));
    }

    @Override
    public <T> void onRequestFail(DataResult<T> tDataResult) {
        if (tDataResult.entity != null) {
            // A non-null entity is treated as the server's Error model, and its error_description
            // is shown as the toast.
            errorLogin(((net.brilazo.yottaguard.model.Error) tDataResult.entity).error_description);
        } else {
            errorLogin(getString(R.string.error_connecting_server));
        }
        if (pd != null)
            pd.cancel();
    }

    @Override
    public <T> void onRequestFail(String message) {
        if (pd != null) {
            pd.cancel();
        }
        // Every failure comes here first; a server error body then also reaches onRequestFail(DataResult).
        manageControls(true);
        if (!NetworkConnection.isConnectedToNetwork(this)) {
            longToast(R.string.no_internet_connection);
        }
    }

    /**
     * A separate listener keeps profile replies out of the activity's onRequestResult, which casts
     * every entity to LoginResult.
     */
    private OnRequestListener userProfileListener = new OnRequestListener() {

        @Override
        public <T> void onRequestStart() {
            pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loading));
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {

            // The result is cast without a null check. If the entity is null, nothing is saved and
            // no screen opens.
            profile = (UserProfile) dataResult.entity;
            if (pd != null) {
                pd.cancel();
            }
            if (profile != null) {

                YottaApplication application = (YottaApplication) getApplication();
                application.setProfile(profile);

                profileController = new ProfileController(LoginActivity.this);
                // Stored profiles are cleared before saving, so an earlier user's profile is not
                // left beside the new one.
                profileController.deleteAllProfiles();
                profileController.saveProfile(profile);

                // Formatting with %d under Locale.ENGLISH writes ASCII digits on any device
                // locale. For example, accountId 42 is saved as "42".
                PrefManager.saveString(getApplicationContext(), "ACCOUNT_KEY", String.format(Locale.ENGLISH, "%d", profile.accountId));
                navigateToMainScreen();
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {

            pd.cancel();
        }

        @Override
        public <T> void onRequestFail(String s) {
            pd.cancel();
            errorLogin(getString(R.string.error_login));
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> tDataResult) {

        }
    };

    private void getUserProfile() {
        ProfileRequest request = new ProfileRequest();
        // The reply goes to userProfileListener, although this activity is still the second
        // argument to DataApiAsyncTask.
        request.requestDelegate = new ProfileBuilder<UserProfile>(userProfileListener, UserProfile.class);
        request.requestType = ProfileBuilder.ProfileRequestType.GET_PROFILE;
        request.context = this;
        new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{request});
    }

    /**
     * Not cancelable, so the user must choose. Yes runs CleanupTask, which then continues the
     * login. No shows login_halted and re-enables the controls without saving the new session.
     */
    private void showReLoginDifferenceDailog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sign_diff_user);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new CleanupTask().execute();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pd.cancel();
                errorLogin(getString(R.string.login_halted));
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sets the application's user name and token first, then persists the session, posts the GCM
     * token and requests the profile, whose reply decides the next screen. currentLoggedInDetails
     * must be non-null here.
     */
    private void proceedForLoginSuccess() {

        YottaApplication application = (YottaApplication) getApplication();
        application.setUserName(currentLoggedInDetails.userName);
        application.setAccessToken(currentLoggedInDetails.access_token);

        saveCurrentSessionInfo(currentLoggedInDetails);


        postGCMTokenToServer();
        getUserProfile();
    }
}
