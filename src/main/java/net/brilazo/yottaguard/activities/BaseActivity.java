/*
 * Gives every screen the same onCreate order: the subclass's layout is set first, then the toolbar
 * it names is looked up and installed as the action bar, so subclasses call super.onCreate before
 * their own findViewById calls. onResume and onPause keep isActivityPaused current for fragment
 * work. Logging out runs along one path: inactiveGCMUser unregisters the push token, then
 * cleanUpAndRelogin calls clearUserData and restarts at LoginActivity in a new task. Geofences are
 * registered and removed through the one PendingIntent from geofencePendingIntent, which lets a
 * removal match the registration.
 */
package net.brilazo.yottaguard.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.api.builder.LoginBuilder;
import net.brilazo.yottaguard.api.request.UserDeviceRequest;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.controller.GeoFenceController;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.controller.SiteController;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.fragments.ServicesChangeFragment;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.receivers.GeofenceTransitionsReceiver;
import net.brilazo.yottaguard.services.GeofenceTransitionsIntentService;
import net.brilazo.yottaguard.services.SubmitInspectionService;
import net.brilazo.yottaguard.services.UserDataSyncService;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.services.InProgressUpdateService;
import net.brilazo.yottaguard.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaguard.templatewo.services.UpdateWOSubmitService;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.controller.WorkOrderController;
import net.brilazo.yottaguard.workorder.services.SubmitWorkOrderService;
import net.brilazo.yottaguard.workorder.services.UpdateMyWorkOrderSubmitService;

/**
 * Base of the app's screens: sets the layout and toolbar each screen names, and holds what the
 * screens share: toasts, alerts, permissions, pictures, geofences, the service picker and the
 * log-out and re-login steps.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final int UPDATE_PROFILE_REQUEST_CODE = 1201;
    public static final int UPDATE_PROFILE_RESULT_CODE = 1202;

    protected Toolbar toolbar;
    protected Context context;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * True between onPause and onResume, when a fragment transaction can no longer be committed
     * safely.
     */
    protected boolean isActivityPaused;

    protected abstract int getLayoutResource();

    /**
     * @return the id of the screen's Toolbar, or 0 for a screen without one
     */
    protected abstract int getToolbarResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, kept for anonymous listeners and dialogs that need a Context.
        context = this;
        // The layout must be set before the toolbar lookup below, because findViewById searches
        // the content view.
        setContentView(getLayoutResource());
        // With 0 no action bar is installed here, so getSupportActionBar can be null;
        // setupActionBar and setTitles check for that.
        if (getToolbarResource() != 0) {
            toolbar = (Toolbar) findViewById(getToolbarResource());
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after super.onResume, so fragment transactions are allowed again only once the
        // activity is running.
        isActivityPaused = false;
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so anything the pause triggers already sees the activity as
        // paused.
        isActivityPaused = true;
        super.onPause();
    }

    public YottaApplication getApp() {
        return (YottaApplication) getApplication();
    }

    protected void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setTitles(String title, String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Every list screen's menu has the service picker; it is handled here for all of them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reached only when a subclass passes the item up through super. Returning true marks the
        // item as consumed.
        if (item.getItemId() == R.id.service_selection) {
            ServicesChangeFragment.newInstance().show(getSupportFragmentManager(), ServicesChangeFragment.class.getSimpleName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void shortToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    protected void shortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    protected void longToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public boolean hasTokenExpired() {
        // The decision rests on the login result stored by LoginController, not on the answer that
        // triggered the check.
        return Utils.hasUserTokenExpired(new LoginController(this).getLoginResult());
    }

    public void showReLoginDialog(String message) {
        // The dialog cannot be cancelled, so the user's only way on is the re-login button, which
        // clears all local user data.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.action_re_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cleanUpAndRelogin();
                    }
                }).show();
    }

    protected void showCommonAlert(int messageId, Object target, Method method, Object[] args) {
        showCommonAlert(getString(messageId), target, method, args);
    }

    /**
     * Yes runs the given public method on the target by reflection; No only closes the alert.
     */
    protected void showCommonAlert(String message, final Object target, final Method method, final Object[] args) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Exceptions are only printed, including an IllegalAccessException for
                            // a method that is not public and an InvocationTargetException
                            // wrapping one thrown by the method itself. The dialog closes either
                            // way. The method must belong to the target's class, and the array is
                            // unpacked as the method's arguments.
                            method.invoke(target, args);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Removes the signed-in user's geofences and local data and marks the app as logged out. The
     * stored login stays, so the next login can tell whether another user signs in.
     */
    public static void clearUserData(Context context) {
        // Static so a receiver or service can log out with only a Context. Geofences are removed
        // by matching the PendingIntent they were registered with, so this uses the same one.
        LocationServices.getGeofencingClient(context).removeGeofences(geofencePendingIntent(context));
        new ZoneController(context).deleteAllZones();
        new SiteController(context).deleteAllSites();
        InspectionController inspectionController = new InspectionController(context);
        inspectionController.deleteAllModels();
        inspectionController.deleteAllInspections();
        new WorkOrderController(context).deleteAllWorkOrders();
        WOController woController = new WOController(context);
        woController.deleteAllWOTemplates();
        woController.deleteAllWorkOrders();
        new DepartmentsController(context).deleteAllDepartments();
        new CategoryController(context).deleteAllCategories();
        new UserTimeSlotsController(context).deleteAllTimeSlots();
        new GeoFenceController(context).deleteAllGeoLocations();
        ProfileController profileController = new ProfileController(context);
        profileController.deleteAllProfiles();
        profileController.deleteEssentials();
        ((YottaApplication) context.getApplicationContext()).setProfile(null);
        PrefManager.saveBool(context, "IS_LOGGED_IN", false);
        // Resetting this flag makes postGCMTokenToServer register the push token again after the
        // next login.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(YottaConstants.SENT_TOKEN_TO_SERVER, false).apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * The page a FragmentPagerAdapter shows at a position, found under the tag the adapter gives
     * it, so no fragment is made or attached here.
     */
    protected FragmentLifeCycle shownPage(ViewPager pager, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its pages
        // by default. This returns null for a page that has not been created yet, and the cast
        // throws if the page does not implement FragmentLifeCycle.
        return (FragmentLifeCycle) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    protected void cleanUpAndRelogin() {
        // Data is cleared before LoginActivity starts, so the login screen never sees the old
        // user's records.
        clearUserData(this);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every screen of the task, so Back cannot
        // return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Stores whether the server accepted the token. Failure callbacks leave the flag as it was,
     * normally false, so the next postGCMTokenToServer call tries again.
     */
    private OnRequestListener userDeviceListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit()
                    .putBoolean(YottaConstants.SENT_TOKEN_TO_SERVER, dataResult.successful).apply();
        }

        @Override
        public <T> void onRequestFail(String message) {
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
        }
    };

    /**
     * Registers the push token, when the app has one that was not sent yet, for the signed-in
     * user.
     */
    protected void postGCMTokenToServer() {
        String token = PrefManager.getString(this, YottaConstants.GCM_TOKEN, null);
        boolean sent = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(YottaConstants.SENT_TOKEN_TO_SERVER, false);
        // Sends only if a token is stored and it was not yet marked as sent. For example, after
        // clearUserData resets the flag, the same token is posted again.
        if (!TextUtils.isEmpty(token) && !sent) {
            new DataApiAsyncTask(true, this, null).execute(userDeviceRequest(token,
                    LoginBuilder.LoginRequestType.INSERT_USER_DEVICE, userDeviceListener));
        }
    }

    /**
     * Takes this device off the user's push list, then logs out whatever the server answers.
     */
    protected void inactiveGCMUser() {
        OnRequestListener listener = new OnRequestListener() {
            @Override
            public <T> void onRequestStart() {
            }

            @Override
            public <T> void onRequestResult(DataResult<T> dataResult) {
                // Logout runs from this callback and from the message-only failure below. The
                // other two callbacks do nothing.
                cleanUpAndRelogin();
            }

            @Override
            public <T> void onRequestFail(String message) {
                cleanUpAndRelogin();
            }

            @Override
            public <T> void onRequestFail(DataResult<T> dataResult) {
            }

            @Override
            public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            }
        };
        new DataApiAsyncTask(true, this, null).execute(userDeviceRequest(PrefManager.getString(this,
                YottaConstants.GCM_TOKEN, null), LoginBuilder.LoginRequestType.INACTIVATE_USER_DEVICE, listener));
    }

    /**
     * Builds the request that registering and deactivating both use; only the request type and
     * listener differ. The response body is parsed as Object, since neither listener reads it.
     */
    private UserDeviceRequest userDeviceRequest(String token, LoginBuilder.LoginRequestType type, OnRequestListener listener) {
        UserDeviceRequest request = new UserDeviceRequest();
        request.data.deviceToken = token;
        request.data.platformId = YottaConstants.GCM_PLATFORM_TYPE;
        request.requestDelegate = new LoginBuilder<>(listener, Object.class);
        request.requestType = type;
        request.context = this;
        return request;
    }

    protected boolean isSystemInSubmissionProcess() {
        // True while any one of the six submission services is running.
        return SubmitInspectionService.isServiceRunning(this)
                || SubmitTemplateWOService.isServiceRunning(this)
                || UpdateWOSubmitService.isServiceRunning(this)
                || InProgressUpdateService.isServiceRunning(this)
                || SubmitWorkOrderService.isServiceRunning(this)
                || UpdateMyWorkOrderSubmitService.isServiceRunning(this);
    }

    /**
     * connect() returns at once; the client connects in the background.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    protected void clearExistingGeoFence() {
        // Removes the fences registered with the system and the local copies in the database, so
        // both stay in step.
        LocationServices.getGeofencingClient(this).removeGeofences(getGeofencePendingIntent());
        new GeoFenceController(this).deleteAllGeoLocations();
    }

    protected GeofencingRequest getGeofencingRequest(ArrayList<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A device already inside a fence when it is registered gets an enter transition right
        // away, without having to cross the boundary.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * The same PendingIntent the boot and update receivers register, so a new registration
     * replaces the old one.
     */
    protected PendingIntent getGeofencePendingIntent() {
        return geofencePendingIntent(this);
    }

    /**
     * Package-private and static so clearUserData can build the same intent without an activity.
     */
    static PendingIntent geofencePendingIntent(Context context) {
        // Android 12+ refuses a PendingIntent without a mutability flag; location services fill this one in.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // From API 26 the transitions go to a broadcast receiver; below that, to the intent
        // service. Both use request code 0 and the same component, so FLAG_UPDATE_CURRENT returns
        // the PendingIntent already registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, GeofenceTransitionsReceiver.class);
            return PendingIntent.getBroadcast(context, 0, intent, flags);
        }
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(context, 0, intent, flags);
    }

    /**
     * Uploads the geofence time slots every half hour.
     */
    protected void setServiceAlarm() {
        // Request code 0 and FLAG_UPDATE_CURRENT make a repeat call reuse this PendingIntent, so
        // the alarm is replaced, not doubled.
        PendingIntent syncIntent = PendingIntent.getService(this, 0, new Intent(this, UserDataSyncService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device. The first run comes about 30 minutes
        // after this call, and the inexact timing lets the system batch it with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, syncIntent);
    }

    /**
     * Loads a local file, or a stored picture through a pre-signed S3 URL.
     */
    protected void loadPictureIntoImageView(Context context, ImageView imageView, String path) {
        // Any path starting with "http" is passed whole to YottaStorageService to get a signed
        // URL; anything else is read as a local file. A null path throws NullPointerException
        // here.
        if (path.startsWith("http")) {
            Picasso.with(context).load(new YottaStorageService(context).getPreSignedUrl(path).toString()).into(imageView);
        } else {
            Picasso.with(context).load(new File(path)).into(imageView);
        }
    }

    protected Typeface getTypeFace(String assetFont) {
        // The font is read from the assets on every call; nothing is cached.
        return Typeface.createFromAsset(getAssets(), assetFont);
    }

    protected void requestPermissionAccess(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    protected void navigateFragment(int containerId, Fragment fragment, String tag, Bundle args, boolean addToBackStack) {
        // Arguments are attached only when given, before the transaction adds the fragment, as
        // setArguments requires.
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag);
        if (addToBackStack) {
            // The back stack entry is named by the tag, so Back restores the fragment that was
            // replaced.
            transaction.addToBackStack(tag);
        }
        // commit() throws IllegalStateException once the state has been saved; callers can check
        // isActivityPaused first.
        transaction.commit();
    }

    protected boolean checkIfIntentExists(Intent intent) {
        // Null means no installed app handles the intent, in which case startActivity would throw
        // ActivityNotFoundException.
        return intent.resolveActivity(getPackageManager()) != null;
    }

    /**
     * The screens pass the absolute paths of their media files.
     */
    @Override
    public boolean deleteFile(String path) {
        // Context.deleteFile takes a name inside the app's private files folder; this override
        // takes any path instead. It returns false if the file is missing or cannot be deleted.
        return new File(path).delete();
    }
}
