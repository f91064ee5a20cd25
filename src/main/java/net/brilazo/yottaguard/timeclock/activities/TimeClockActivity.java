/*
 * Runs the time clock screen: once the user is logged in and has granted location and storage
 * permissions, it loads the employee profile, registers a geofence for every site location, and
 * clocks the employee in or out. The profile comes from the server when a network is available and
 * from the local store otherwise. Local broadcasts for geofence entry and exit fill or clear the
 * site label and the work plan, shift and job spinners. Selecting a job enables the clock-in or
 * clock-out button from the shift times and the stored state. A clock is sent to the server, or
 * saved locally and submitted later by a background job. The fields currentLocations, currentSite,
 * currentWorkPlan, currentShift, previousClock and siteChanged carry state between the broadcast
 * receiver, the spinner callbacks and the clock requests.
 */
package net.brilazo.yottaguard.timeclock.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.common.geofence.GeofenceErrorMessages;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.receivers.GeofenceTransitionsReceiver;
import net.brilazo.yottaguard.services.GeofenceTransitionsIntentService;
import net.brilazo.yottaguard.timeclock.adapters.JobsAdapter;
import net.brilazo.yottaguard.timeclock.adapters.ShiftsAdapter;
import net.brilazo.yottaguard.timeclock.adapters.WorkPlanAdapter;
import net.brilazo.yottaguard.timeclock.api.request.AccountRequest;
import net.brilazo.yottaguard.timeclock.api.request.ClockinOutRequest;
import net.brilazo.yottaguard.timeclock.api.result.ClockinResult;
import net.brilazo.yottaguard.timeclock.controller.ClockController;
import net.brilazo.yottaguard.timeclock.controller.EmployeeInfoController;
import net.brilazo.yottaguard.timeclock.controller.GeoLocationController;
import net.brilazo.yottaguard.timeclock.controller.SiteController;
import net.brilazo.yottaguard.timeclock.fragments.ClockInOutFragment;
import net.brilazo.yottaguard.timeclock.models.Clock;
import net.brilazo.yottaguard.timeclock.models.EmployeeInfo;
import net.brilazo.yottaguard.timeclock.models.GeoLocation;
import net.brilazo.yottaguard.timeclock.models.Job;
import net.brilazo.yottaguard.timeclock.models.LastClock;
import net.brilazo.yottaguard.timeclock.models.Shift;
import net.brilazo.yottaguard.timeclock.models.Site;
import net.brilazo.yottaguard.timeclock.models.WorkPlan;
import net.brilazo.yottaguard.timeclock.services.SubmitClocksInBackground;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;

/**
 * Acts as its own click handler, Play services connection and geofence result callback, clock
 * dialog listener and spinner selection listener, so all of those callbacks land in this single
 * instance and share its fields.
 */
public class TimeClockActivity extends BaseActivity
        implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<com.google.android.gms.common.api.Status>,
        ClockInOutFragment.OnClockInOutListener, AdapterView.OnItemSelectedListener {
    /**
     * Besides logging, TAG is the tag of the background submit job, so each scheduled job shares
     * one tag.
     */
    protected static final String TAG = TimeClockActivity.class.getSimpleName();
    /**
     * The clock state values; "CLCOK_OUT_STATE" stores them, manageClockInOutUI compares against
     * them, and postClockInout passes the server's timeClockReadingTypeId straight into the same
     * comparisons.
     */
    private static final int CLOCK_IN = 1;
    private static final int CLOCK_OUT = 2;
    /**
     * Distinct request codes let onRequestPermissionsResult tell apart the three steps of the
     * location, then read storage, then write storage chain.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;
    private static final int REQUEST_READ_STORAGE = 1002;
    private static final int REQUEST_WRITE_STORAGE = 1003;
    /**
     * Radius in metres used for any geofence whose geoRadius is 0.
     */
    private static final int MIN_GEO_FENCE_RADIUS = 50;

    // Provides the entry point to Google Play services.
    private GoogleApiClient mGoogleApiClient;
    /**
     * Recreated in each initGeoFence call, so a profile refresh replaces the fences rather than
     * adding duplicates; onConnected registers them only when the list is non-empty.
     */
    protected ArrayList<Geofence> mGeofenceList;

    private Button clockIn;
    private Button clockOut;
    private TextView name;
    private TextView notify_user;
    private ProgressDialog pd;

    /**
     * Fallback for getCurrentClockOutState when nothing is stored; 100 matches neither CLOCK_IN
     * nor CLOCK_OUT, so manageClockInOutUI treats the user as not clocked in.
     */
    private int currentClockOutState = 100;
    private UserProfile userProfile;

    /**
     * Filled asynchronously after the Play services connection; while it stays null a clock uses
     * the geofence centre as its coordinates.
     */
    private Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationClient;

    private EmployeeInfo profile;
    private Spinner workplans;
    private Spinner jobs;
    private Spinner shifts;
    /**
     * The geofences the device is inside, decoded from the last GEOFENCE_IN broadcast; null until
     * the first entry, and the first element is the location used for a clock.
     */
    private List<GeoLocation> currentLocations;
    /**
     * Last stored clock at the current site while clocked in; as long as it is non-null, the
     * spinner callbacks reselect its plan, shift and job, and the shift handler then sets it back
     * to null.
     */
    private LastClock previousClock;
    private WorkPlanAdapter workPlanAdapter;
    private JobsAdapter jobsAdapter;
    private ShiftsAdapter shiftsAdapter;
    private Site currentSite;
    private WorkPlan currentWorkPlan;
    private Shift currentShift;
    /**
     * 1 when the stored state is clocked in but the last clock belongs to a different site than
     * the fence just entered; manageClockInOutUI then only offers clock-in.
     */
    private byte siteChanged;

    /**
     * Receives the geofence transition broadcasts sent through LocalBroadcastManager; an intent
     * without an action is ignored, and the action names are compared case-insensitively.
     */
    private BroadcastReceiver clockreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("net.brilazo.yottaguard.location.Geofence.GEOFENCE_IN")) {
                    Type type = new TypeToken<List<GeoLocation>>() {
                    }.getType();
                    // The entered fences arrive as a JSON list under an extra; if the extra is
                    // missing Gson returns null, and updateCurrentJobSiteDetails then returns
                    // without changing anything.
                    currentLocations = new Gson().fromJson(intent.getStringExtra("net.brilazo.yottaguard.location.Geofence.GEO_FENCE_LIST"), type);
                    updateCurrentJobSiteDetails();
                } else if (intent.getAction().equalsIgnoreCase("net.brilazo.yottaguard.location.Geofence.GEOFENCE_OUT")) {
                    // Leaving a fence clears the screen and disables both buttons, but keeps
                    // currentLocations and currentSite.
                    clearAllControls();
                }
            }
        }
    };

    /**
     * Background-priority thread started in onCreate and quit in onDestroy.
     */
    private HandlerThread thread;

    @Override
    protected int getLayoutResource() {
        // Layout and toolbar ids are supplied to BaseActivity, which inflates them and provides
        // the toolbar field used in onCreate.
        return R.layout.activity_timeclock_new;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.time_clock));
        // The thread is started before the login check because onDestroy quits it unconditionally,
        // including when finish() has just been called for a logged-out user.
        thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // A logged-out user leaves at once; the permission chain, and through it all profile and
        // geofence setup, runs only for a logged-in user.
        if (!isLoggedIn()) {
            finish();
        } else {
            // Check permissions
            gatherPermissions();
        }
        // Created even when the activity is finishing; onConnected uses it to read the last known
        // location.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onStart() {
        // The "APP_ACTIVE" preference is true only between onStart and onStop, i.e. while this
        // screen is visible.
        PrefManager.saveBool(this, "APP_ACTIVE", true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        PrefManager.saveBool(this, "APP_ACTIVE", false);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Request for permissions
     */
    private void gatherPermissions() {
        // On Marshmallow and later, location is requested first (only when both fine and coarse
        // are denied), then read storage; setupProfileData runs directly only when both are
        // already held. Before Marshmallow permissions are granted at install, so setup starts
        // immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_GEO_LOCATION
                );
            } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_STORAGE
                );
            } else {
                setupProfileData();
            }
        } else {
            setupProfileData();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each granted step requests the next permission, and the last one calls setupProfileData;
        // any denial shows a message and closes the screen. PERMISSION_GRANTED is 0, so the index
        // reads the first and only result, and comparing it to 0 checks it was granted. A
        // cancelled request delivers an empty array, which fails the length check and counts as
        // denied.
        if (requestCode == REQUEST_GEO_LOCATION) {
            if (grantResults.length == 1
                    && grantResults[PackageManager.PERMISSION_GRANTED] == 0) {
                YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_READ_STORAGE
                    );
                } else {
                    setupProfileData();
                }
            } else {
                longToast(R.string.fine_geo_location_denied);
                finish();
            }
        } else if (requestCode == REQUEST_READ_STORAGE) {
            if (grantResults.length == 1
                    && grantResults[PackageManager.PERMISSION_GRANTED] == 0) {
                YLog.i(TAG, "READ STORAGE GRANTED");
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_STORAGE
                    );
                } else {
                    setupProfileData();
                }
            } else {
                longToast(R.string.permission_storage_denied);
                finish();
            }
        } else if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length == 1
                    && grantResults[PackageManager.PERMISSION_GRANTED] == 0) {
                YLog.i(TAG, "READ STORAGE GRANTED");
                setupProfileData();
            } else {
                longToast(R.string.permission_storage_denied);
                finish();
            }
        }
    }

    /**
     * The order matters: the stored clock state and menu profile are read first, getProfile fills
     * profile synchronously when offline, initUi needs the views before any broadcast arrives,
     * initGeoFence builds the fences and the client, and registerServices must come last because
     * it connects the client that initGeoFence creates.
     */
    private void setupProfileData() {
        userProfile = new ProfileController(this).getProfile();
        currentClockOutState = getCurrentClockOutState();
        mGeofenceList = new ArrayList<Geofence>();
        getProfile();
        initUi();
        initGeoFence();
        registerServices();
    }

    private boolean isLoggedIn() {
        return PrefManager.getBool(this, "IS_LOGGED_IN", false);
    }

    /**
     * Defaults to the field's current value, so before anything is stored it returns 100.
     */
    protected int getCurrentClockOutState() {
        return PrefManager.getInt(this, "CLCOK_OUT_STATE", currentClockOutState);
    }

    private void saveCurrentClockOutState(int currentClockOutState) {
        PrefManager.saveInt(this, "CLCOK_OUT_STATE", currentClockOutState);
    }

    /**
     * Inits the geo fence.
     */
    private void initGeoFence() {
        // setupProfileData has already created a list, but the server profile listener calls this
        // method again, and a fresh list there keeps old fences out of the new request.
        mGeofenceList = new ArrayList<Geofence>();
        populateGeofenceList();
        // A new client is built on each call; the profile listener disconnects the previous client
        // before calling this.
        buildGoogleApiClient();

    }

    /**
     * Inits the ui.
     */
    private void initUi() {
        // The work plan spinner gets its listener only in updateCurrentJobSiteDetails, after it
        // has an adapter; the job and shift spinners get theirs here.
        name = (TextView) findViewById(R.id.profile_name);
        notify_user = (TextView) findViewById(R.id.notify_user);
        clockIn = (Button) findViewById(R.id.clock_in);
        clockOut = (Button) findViewById(R.id.clock_out);
        clockIn.setOnClickListener(this);
        clockOut.setOnClickListener(this);
        workplans = (Spinner) findViewById(R.id.work_plan_items);
        jobs = (Spinner) findViewById(R.id.jobs_items);
        jobs.setOnItemSelectedListener(this);
        shifts = (Spinner) findViewById(R.id.shift_items);
        shifts.setOnItemSelectedListener(this);
        // When the profile comes from the server it is still null here, and updateUiData is called
        // again from the profile listener.
        updateUiData();
    }

    /**
     * Update current job site details.
     */
    private void updateCurrentJobSiteDetails() {
        // Nothing to show until a GEOFENCE_IN broadcast has delivered at least one location.
        if (currentLocations == null || currentLocations.size() <= 0) {
            return;
        }
        Site currentSite = null;
        SiteController controller = new SiteController(this);
        // Takes the first entered location whose siteId maps to a stored site; the field is
        // overwritten on each pass, so it ends null when none of the locations has a stored site.
        for (GeoLocation geoLocation : currentLocations) {
            currentSite = controller.getSite(geoLocation.siteId);
            this.currentSite = currentSite;
            if (this.currentSite != null)
                break;
        }
        if (currentSite != null) {
            // Reset for every entry; it becomes 1 below only when the user is clocked in at
            // another site.
            siteChanged = 0;
            ClockController clockController = new ClockController(this);
            // The first entry of the stored last clocks is treated as the latest one.
            List<LastClock> lastClocks = clockController.getLastClocks();
            if (lastClocks != null && lastClocks.size() > 0) {
                LastClock lastClock = lastClocks.get(0);
                // Missing state defaults to 0 here, which is neither CLOCK_IN nor CLOCK_OUT.
                int currentState = PrefManager.getInt(this, "CLCOK_OUT_STATE", 0);
                // Same site while clocked in: keep the last clock so the spinners restore its
                // plan, shift and job. Different site while clocked in: mark the site as changed.
                // Otherwise neither field is touched.
                if (lastClock.siteId.equals(currentSite.siteId)) {
                    if (currentState == CLOCK_IN) {
                        previousClock = lastClocks.get(0);
                    }
                } else if (!lastClock.siteId.equals(currentSite.siteId)) {
                    if (currentState == CLOCK_IN) {
                        siteChanged = 1;
                    }
                }
            }

            // The label always shows the first entered location, even when the site was found
            // through a later one.
            GeoLocation geoLocation = currentLocations.get(0);
            if (currentSite != null) {
                // A new adapter per entry; once laid out, the spinner reports its current
                // selection to the listener, which starts the plan, shift and job cascade in
                // onItemSelected.
                workPlanAdapter = new WorkPlanAdapter(this, currentSite.workPlans);
                workplans.setAdapter(workPlanAdapter);
                if (previousClock != null) {
                    currentWorkPlan = previousClock.plan;

                    // getPositionById gives -1 when the previous department is not among the
                    // site's plans; the spinner then keeps its default position.
                    int selectedid = workPlanAdapter.getPositionById(currentWorkPlan.departmentId);
                    if (selectedid > -1) {
                        workplans.setOnItemSelectedListener(this);
                        workplans.setSelection(selectedid);
                    }

                } else {
                    workplans.setOnItemSelectedListener(this);
                }
                // With fewer than two plans there is no choice, so the spinner is drawn without an
                // arrow and disabled.
                if (currentSite.workPlans.size() < 2) {
                    workplans.setBackgroundResource(R.drawable.spinner_noarrow);
                    workplans.setEnabled(false);
                } else {
                    workplans.setBackgroundResource(R.drawable.spinner_selector);
                    workplans.setEnabled(true);
                }
                ((TextView) findViewById(R.id.profile_site)).setText(currentSite.siteName);
                ((TextView) findViewById(R.id.job_location)).setText(geoLocation.name);
            }
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.work_plan_items) {
            currentWorkPlan = workPlanAdapter.getItem(position);
            if (currentWorkPlan != null) {
                shiftsAdapter = new ShiftsAdapter(this, currentWorkPlan.shifts);
                shifts.setAdapter(shiftsAdapter);
                // With a single shift, it is taken directly and the jobs are filled here, because
                // the shift spinner may not report a new selection for a single unchanged entry.
                if (currentWorkPlan.shifts.size() < 2) {
                    shifts.setBackgroundResource(R.drawable.spinner_noarrow);
                    currentShift = currentWorkPlan.shifts.get(0);
                    jobsAdapter = new JobsAdapter(this, currentShift.jobTitles);
                    jobs.setAdapter(jobsAdapter);

                    if (currentShift.jobTitles.size() < 2) {
                        jobs.setBackgroundResource(R.drawable.spinner_noarrow);
                        jobs.setEnabled(false);
                    } else {
                        jobs.setBackgroundResource(R.drawable.spinner_selector);
                        jobs.setEnabled(true);
                    }
                    shifts.setEnabled(false);
                } else {
                    shifts.setBackgroundResource(R.drawable.spinner_selector);
                    shifts.setEnabled(true);
                }
                // Restoring a previous clock: the stored shift is selected by id, which triggers
                // the shift branch below to restore the job.
                if (previousClock != null) {
                    currentShift = previousClock.shift;

                    // When the currently selected shift carries no job list, previousClock is
                    // cleared here so the shift branch does no job restore.
                    if (shiftsAdapter.getItem(shifts.getSelectedItemPosition()).jobTitles == null) {
                        previousClock = null;
                        workplans.setOnItemSelectedListener(this);

                        if (shiftsAdapter.getPositionById(currentShift.siteLevelShiftId) > -1) {
                            shifts.setSelection(shiftsAdapter.getPositionById(currentShift.siteLevelShiftId));
                        }
                    } else {
                        if (shiftsAdapter.getPositionById(currentShift.siteLevelShiftId) > -1) {
                            shifts.setSelection(shiftsAdapter.getPositionById(currentShift.siteLevelShiftId));
                        }
                    }

                }
            }
        } else if (parent.getId() == R.id.jobs_items) {
            // Any job selection recomputes the buttons from the stored clock state.
            manageClockInOutUI(getCurrentClockOutState());
        } else if (parent.getId() == R.id.shift_items) {
            // Rebuilds the job list for the chosen shift, using the same one-or-several rule as
            // the plans.
            currentShift = shiftsAdapter.getItem(position);
            jobsAdapter = new JobsAdapter(this, currentShift.jobTitles);
            jobs.setAdapter(jobsAdapter);
            if (currentShift.jobTitles.size() < 2) {
                jobs.setBackgroundResource(R.drawable.spinner_noarrow);
                jobs.setEnabled(false);
            } else {
                jobs.setBackgroundResource(R.drawable.spinner_selector);
                jobs.setEnabled(true);
            }
            // Restore ends here: the stored job is reselected when present and previousClock is
            // cleared, so later manual selections are not overridden.
            if (previousClock != null) {
                int jobPosition = jobsAdapter.getPositionById(previousClock.job.jobTitleId);
                if (jobPosition > -1) {
                    jobs.setSelection(jobsAdapter.getPositionById(previousClock.job.jobTitleId));
                }
                workplans.setOnItemSelectedListener(this);
                previousClock = null;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Returns endTime minus startTime in whole minutes, truncated toward zero and negative when
     * end is earlier. For example, on the same day an end of 09:10:00 and a start of 09:00:00 give
     * 600000 ms, i.e. 10, and 9 minutes 59 seconds gives 9. If either string fails to parse, the
     * difference stays 0.
     */
    private long getDiffInMinutes(String endTime, String startTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date startDate = null;
        Date endDate = null;
        try {
            endDate = simpleDateFormat.parse(endTime);
            startDate = simpleDateFormat.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diff = 0;
        if (startDate != null && endDate != null) {
            diff = (endDate.getTime() - startDate.getTime());
        }
        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    /**
     * Update ui data.
     */
    private void updateUiData() {
        // Nothing is shown until a profile is loaded.
        if (profile != null) {
            name.setText(String.format("%s (%s)", profile.employeeName, profile.profileId));
            notify_user.setText(R.string.not_in_fence);
        }
    }

    /**
     * Enables the buttons from the state passed in and the current job's shift window, and hides
     * the not-in-fence note.
     */
    private void manageClockInOutUI(int clockinOut) {
        notify_user.setVisibility(View.GONE);
        Job currentJob = (Job) jobs.getSelectedItem();

        // Day parts are the text before 'T' in the timestamps; with no stored "CLOCK_DATE" the
        // current time is used, so the days match.
        String currentTimeString = Utils.getCurrentClockTime();
        String clockinDate = PrefManager.getString(this, "CLOCK_DATE", currentTimeString);
        String clockDay = clockinDate.substring(0, clockinDate.indexOf("T"));
        String currentDay = currentTimeString.substring(0, currentTimeString.indexOf("T"));
        if (siteChanged == 0) {
            // Clocked in today: within start to shiftEndTimeAllowed only clock-out is offered;
            // outside it the user gets a timing message and both buttons are disabled.
            if (clockinOut == CLOCK_IN && currentDay.equalsIgnoreCase(clockDay)) {
                final boolean is_clock_in_time_valid = isClockInTimeInRange(currentJob.shiftStartTime, currentJob.shiftEndTimeAllowed);
                if (is_clock_in_time_valid) {
                    clockIn.setEnabled(false);
                    clockOut.setEnabled(true);
                } else {
                    showClockOutDiff(currentJob, currentTimeString);
                    clockIn.setEnabled(false);
                    clockOut.setEnabled(false);
                }
            } else if (clockinOut == CLOCK_OUT) {
                final boolean is_clock_in_time_valid = isClockInTimeInRange(currentJob.shiftStartTime, currentJob.shiftEndTime);
                if (is_clock_in_time_valid) {
                    clockIn.setEnabled(true);
                    clockOut.setEnabled(false);
                } else {
                    showClockInDifference(currentJob, currentTimeString);
                    clockIn.setEnabled(false);
                    clockOut.setEnabled(false);
                }
            } else {
                boolean is_clock_in_time_valid = isClockInTimeInRange(currentJob.shiftStartTime, currentJob.shiftEndTime);
                if (is_clock_in_time_valid) {
                    clockIn.setEnabled(true);
                } else {
                    showClockInDifference(currentJob, currentTimeString);
                    clockIn.setEnabled(false);
                    clockOut.setEnabled(false);
                }
            }
        } else {
            // After a site change only clock-in can be enabled; outside the window the buttons
            // keep their previous state.
            final boolean is_clock_in_time_valid = isClockInTimeInRange(currentJob.shiftStartTime, currentJob.shiftEndTime);
            if (is_clock_in_time_valid) {
                clockIn.setEnabled(true);
                clockOut.setEnabled(false);
            }
        }

    }

    /**
     * Explains why clock-out is unavailable against shiftEndTimeAllowed; within ten minutes it
     * gives the exact count. For example, with a 09:00:00 start and a current time of 08:53:30,
     * getDiffInMinutes gives 6, so the message says 6 mins. When the time equals a boundary,
     * neither check holds and no message is shown.
     */
    private void showClockOutDiff(Job currentJob, String currentTimeString) {
        String shiftStart = currentJob.shiftStartTime;
        String shiftEnd = currentJob.shiftEndTimeAllowed;

        if (checkBefore(shiftStart, currentTimeString)) {
            long minutes = getDiffInMinutes(shiftStart, currentTimeString);
            if (minutes <= 10) {
                longToast(String.format(Locale.ENGLISH, "You are %d mins before your selected shift time. Please wait.", minutes));
            } else {
                longToast("You are early for Clock-out. Please wait for your shift time");
            }
        } else if (checkAfter(shiftEnd, currentTimeString)) {
            long minutes = getDiffInMinutes(currentTimeString, shiftEnd);
            if (minutes <= 10) {
                longToast(String.format(Locale.ENGLISH, "Your selected shift has ended %d mins ago.", minutes));
            } else {
                longToast("You are late for Clock-out. Please wait for your shift time");
            }
        }
    }

    /**
     * Same as showClockOutDiff but measured against shiftEndTime and worded for clock-in.
     */
    private void showClockInDifference(Job currentJob, String currentTimeString) {
        String shiftStart = currentJob.shiftStartTime;
        String shiftEnd = currentJob.shiftEndTime;

        if (checkBefore(shiftStart, currentTimeString)) {
            if (getDiffInMinutes(shiftStart, currentTimeString) <= 10) {
                longToast(String.format(Locale.ENGLISH, "You are %d mins before your selected shift time. Please wait.", getDiffInMinutes(shiftStart, currentTimeString)));
            } else {
                longToast("You are early for Clock-In. Please wait for your shift time");
            }
        } else if (checkAfter(shiftEnd, currentTimeString)) {
            if (getDiffInMinutes(currentTimeString, shiftEnd) <= 10) {
                longToast(String.format(Locale.ENGLISH, "Your selected shift has ended %d mins ago.", getDiffInMinutes(currentTimeString, shiftEnd)));
            } else {
                longToast("You are late for Clock-In. Please wait for your shift time");
            }
        }
    }

    /**
     * Method to retrieve profile data of the user
     */
    private void getProfile() {
        // With a network the profile is fetched asynchronously, so profile is still null when
        // initUi and initGeoFence run; offline it is read at once.
        if (NetworkConnection.isConnectedToNetwork(this)) {
            getServerProfile();
        } else {
            getLocalProfile();
        }
    }

    /**
     * Create a data control request and execute
     */
    private void getServerProfile() {
        // The request is parsed into EmployeeInfo by ProfileBuilder and the result is delivered to
        // getProfileListener.
        AccountRequest request = new AccountRequest();
        request.requestDelegate = new ProfileBuilder<>(getProfileListener, EmployeeInfo.class);
        request.requestType = ProfileBuilder.ProfileRequestType.GET_EMPLOYEE_INFO;
        request.context = this;
        DataApiAsyncTask clockInTask = new DataApiAsyncTask(true, this, null);
        clockInTask.execute(request);
    }

    /**
     * Method to retrieve saved profile data instead of calling the API
     */
    private void getLocalProfile() {
        EmployeeInfoController controller = new EmployeeInfoController(this);
        // May leave profile null when nothing is stored, in which case no geofences are built.
        profile = controller.getProfile();
    }

    /**
     * Profile listener.
     */
    private OnRequestListener getProfileListener = new OnRequestListener() {

        // The order is significant: old fences are removed while the old client is still
        // connected, the new profile is saved, the old client is disconnected and the receiver
        // unregistered so registerServices does not register it twice, and then the fences, labels
        // and connection are rebuilt from the new profile.
        @Override
        public <T> void onRequestResult(DataResult<T> request) {
            if (request != null) {
                removeGeofences();
                saveProfile((EmployeeInfo) request.entity);
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.disconnect();
                }
                LocalBroadcastManager.getInstance(TimeClockActivity.this).unregisterReceiver(clockreceiver);
                initGeoFence();
                updateUiData();
                registerServices();
            }
            // The dialog is created in onRequestStart, so that callback must precede any result or
            // failure.
            pd.cancel();
        }

        @Override
        public <T> void onRequestStart() {
            // Stored in the activity's pd field; clockinListener keeps its own dialog.
            pd = ProgressDialog.show(TimeClockActivity.this, "", getString(R.string.loading));
        }

        @Override
        public <T> void onRequestFail(String failedString) {
            pd.cancel();
            shortToast(failedString);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> failedData) {
            pd.cancel();
            shortToast(R.string.error_profile);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> unauthorizedData) {
        }
    };

    /**
     * Inflates the time clock menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.time_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Logout is shown only when a profile exists and inspections are not enabled for its
        // rights; with no profile it stays hidden.
        if (userProfile != null && !Utils.inspectionsEnabled(userProfile.inspectionRights)) {
            menu.findItem(R.id.logout).setVisible(true);
        } else {
            menu.findItem(R.id.logout).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow simply closes the screen.
                finish();
                break;
            case R.id.logout:
                showLogoutDialog();
                break;
            case R.id.self_approval:
                showTimeSheets();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logout listener call back
     */
    public void logout() {
        cleanUpAndRelogin();
    }

    /**
     * Method to show the logout dialog
     */
    public void showLogoutDialog() {
        try {
            Method logoutMethod = TimeClockActivity.class.getMethod("logout");
            // The alert warns that local data will be deleted and invokes logout on this activity
            // when confirmed.
            showCommonAlert(R.string.local_data_delete, TimeClockActivity.this, logoutMethod, null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the time sheets.
     */
    private void showTimeSheets() {
        startActivity(new Intent(this, TimeSheetsActivity.class));
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    @Override
    protected synchronized void buildGoogleApiClient() {
        // Only the LocationServices API is requested; this activity receives the connection
        // callbacks and failures.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Handles clicks on the clock-in and clock-out buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clock_in:
                attemptClockin();
                break;
            case R.id.clock_out:
                attemptClockOut();
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The connection is asynchronous; the fences are added in onConnected. The receiver is
     * registered with LocalBroadcastManager, so it hears only broadcasts sent within this app's
     * process.
     */
    private void registerServices() {
        mGoogleApiClient.connect();

        IntentFilter filter = new IntentFilter();
        filter.addAction("net.brilazo.yottaguard.location.Geofence.GEOFENCE_IN");
        filter.addAction("net.brilazo.yottaguard.location.Geofence.GEOFENCE_OUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(clockreceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Releases the connection, receiver and thread set up earlier.
        super.onDestroy();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clockreceiver);
        thread.quit();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        // The location fix is read only when a location permission is held; it arrives
        // asynchronously and may still be null when the first clock is made.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                mLastLocation = location;
                            }
                        }
                    });
        }


        // Registers the geofences once there are any to monitor.
        if (mGeofenceList.size() > 0) {
            addFence();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures are only logged; no fences are registered and no retry is made.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        Log.i(TAG, "Connection suspended");
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        // With INITIAL_TRIGGER_ENTER, a device already inside a fence when it is added gets an
        // enter transition at once, so the spinners fill without the user having to move.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Copies the selected job and shift into the current plan, warns if several fences are
     * entered, and opens the confirmation dialog only inside the shift window; the dialog calls
     * back onDoClockin.
     */
    public void attemptClockin() {
        prePopulatejobDetails();
        checkCurrentLocationCount();
        Job currentJob = (Job) jobs.getSelectedItem();
        boolean is_clock_in_time_valid = isClockInTimeInRange(currentJob.shiftStartTime, currentJob.shiftEndTime);
        if (is_clock_in_time_valid) {
            ClockInOutFragment.getInstance(currentLocations, currentWorkPlan, CLOCK_IN, this).show(getFragmentManager(), ClockInOutFragment.class.getSimpleName());
        } else {
            shortToast("Clock-in is allowed only in your shift timings");
        }
    }

    /**
     * Start is exclusive and end inclusive: with a 09:00 start and a 17:00 end, exactly
     * 09:00:00.000 is rejected and exactly 17:00:00.000 is accepted.
     */
    private boolean isClockInTimeInRange(String shiftStartTime, String shiftEndTime) {
        Date startTime = Utils.getDateFromString(shiftStartTime, false);
        Date endTime = Utils.getDateFromString(shiftEndTime, false);
        long currentTime = System.currentTimeMillis();
        YLog.d("Current Date" + startTime, "end date" + endTime + "   " + Utils.getCurrentClockTime());
        return startTime.getTime() < currentTime && currentTime <= endTime.getTime();
    }

    /**
     * True when the current time is earlier than the shift time; checkAfter is its mirror, and
     * equal times satisfy neither.
     */
    private boolean checkBefore(String shiftTime, String currentTime) {
        Date shift = Utils.getDateFromString(shiftTime);
        Date current = Utils.getDateFromString(currentTime);
        return current.getTime() < shift.getTime();
    }

    private boolean checkAfter(String shiftTime, String currentTime) {
        Date shift = Utils.getDateFromString(shiftTime);
        Date current = Utils.getDateFromString(currentTime);
        return current.getTime() > shift.getTime();
    }

    /**
     * Only a warning; the clock still uses the first entered location.
     */
    private void checkCurrentLocationCount() {
        if (currentLocations.size() > 1) {
            shortToast(R.string.multiple_clockin_points);
        }
    }

    public void attemptClockOut() {
        prePopulatejobDetails();
        checkCurrentLocationCount();
        Job currentJob = (Job) jobs.getSelectedItem();
        // Clock-out uses the longer shiftEndTimeAllowed window, while clock-in uses shiftEndTime.
        boolean is_clock_in_time_valid = isClockInTimeInRange(currentJob.shiftStartTime, currentJob.shiftEndTimeAllowed);
        if (is_clock_in_time_valid) {
            ClockInOutFragment.getInstance(currentLocations, currentWorkPlan, CLOCK_OUT, this).show(getFragmentManager(), ClockInOutFragment.class.getSimpleName());
        } else {
            shortToast("Clock-out is allowed only in your shift timings");
        }

    }

    /**
     * Writes the selected job and shift ids into the object currentWorkPlan refers to, which
     * getClokinOut and checkForValidity then read.
     */
    private void prePopulatejobDetails() {
        Job currentJob = (Job) jobs.getSelectedItem();
        currentWorkPlan.jobTitleId = currentJob.jobTitleId;
        currentWorkPlan.jobTitle = currentJob.jobTitle;

        Shift currentShift = (Shift) shifts.getSelectedItem();
        currentWorkPlan.shift = currentShift.shift;
        currentWorkPlan.siteLevelShiftId = currentShift.siteLevelShiftId;
    }

    /**
     * Adds geofences, which sets alerts to be notified when the device enters or exits one of the
     * specified geofences. Handles the success or failure results returned by addGeofences().
     */
    private void addFence() {
        // Requires a connected client; otherwise it shows a message and registers nothing. The
        // result arrives in onResult.
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this);
        } catch (SecurityException securityException) {
            logSecurityException(securityException);
        }
    }

    /**
     * Removes geofences, which stops further notifications when the device enters or exits
     * previously registered geofences.
     */
    public void removeGeofences() {
        // Removes every fence registered with the same PendingIntent; without a connection it only
        // shows a message.
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
            // Without location permission no clock is allowed, so both buttons are disabled.
            clockIn.setEnabled(false);
            clockOut.setEnabled(false);
        }
    }

    private void logSecurityException(SecurityException securityException) {
        Log.e(TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    /**
     * Runs when the result of calling addGeofences() and removeGeofences() becomes available.
     * Either method can complete successfully or with an error.
     * <p>
     * Since this activity implements the {@link ResultCallback} interface, we are required to
     * define this method.
     *
     * @param status The Status returned through a PendingIntent when addGeofences() or
     *               removeGeofences() get called.
     */
    @Override
    public void onResult(com.google.android.gms.common.api.Status status) {
        // A successful add or remove calls setButtonsEnabledState; a failure is only logged, using
        // the readable message for its status code.
        if (status.isSuccess()) {
            setButtonsEnabledState();
        } else {
            // Get the status code for the error and log it using a user-friendly message.
            String errorMessage = GeofenceErrorMessages.getErrorString(this, status.getStatusCode());
            Log.e(TAG, errorMessage);
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences: a broadcast
     * receiver from Android O on, an intent service before that.
     */
    @Override
    protected PendingIntent getGeofencePendingIntent() {
        // Android 12+ refuses a PendingIntent without a mutability flag; location services fill this one in.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Android O and later deliver transitions to a broadcast receiver, older versions to an
        // intent service. The fixed request code 0 with FLAG_UPDATE_CURRENT returns the same
        // PendingIntent on each call, which is what lets removeGeofences match the fences added
        // earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, GeofenceTransitionsReceiver.class);
            return PendingIntent.getBroadcast(this, 0, intent, flags);
        } else {
            Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
            return PendingIntent.getService(this, 0, intent, flags);
        }
    }

    /**
     * Builds the geofences from the sites of the current profile.
     */
    public void populateGeofenceList() {
        // One fence per geolocation of each profile site, identified by geoLocationId. For
        // example, a location with geoRadius 0 and expires 2 becomes a 50 m fence lasting
        // 7,200,000 ms.
        if (profile != null) {
            for (Site site : profile.sites) {
                if (site.geoFences.size() > 0) {
                    for (GeoLocation geoLocation : site.geoFences) {
                        mGeofenceList.add(new Geofence.Builder()
                                // Set the request ID of the geofence. This is a string to identify this
                                // geofence.
                                .setRequestId(geoLocation.geoLocationId)
                                .setCircularRegion(
                                        geoLocation.latitude,
                                        geoLocation.longitude,
                                        (geoLocation.geoRadius == 0) ? MIN_GEO_FENCE_RADIUS : geoLocation.geoRadius
                                )
                                // Set the expiration duration of the geofence.
                                .setExpirationDuration(getGeoFenceExpireMillis(geoLocation.expires))
                                // Alerts are only generated for entry and exit transitions.
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                        Geofence.GEOFENCE_TRANSITION_EXIT)
                                        // Create the geofence.
                                .build());
                    }
                }
            }
        }
    }

    /**
     * Resets the screen after leaving a fence: labels and spinner adapters emptied, both buttons
     * disabled and the not-in-fence note shown again.
     */
    private void clearAllControls() {
        ((TextView) findViewById(R.id.profile_site)).setText("");
        ((TextView) findViewById(R.id.job_location)).setText("");
        workplans.setAdapter(null);
        jobs.setAdapter(null);
        shifts.setAdapter(null);
        clockIn.setEnabled(false);
        clockOut.setEnabled(false);
        notify_user.setVisibility(View.VISIBLE);
    }

    /**
     * When a different employee's profile arrives, the previous employee's clocks, last clock,
     * clock state and clock date are cleared first; for the same employee they are kept. Stored
     * geolocations and sites are always cleared before the new profile is saved.
     */
    private void saveProfile(EmployeeInfo entity) {
        EmployeeInfoController controller = new EmployeeInfoController(this);
        EmployeeInfo oldprofile = controller.getProfile();
        if (oldprofile != null) {
            if (!entity.employeeId.equals(oldprofile.employeeId)) {
                ClockController clockController = new ClockController(this);
                clockController.clearLastClock();
                new ClockController(this).clear();
                PrefManager.saveInt(this, "CLCOK_OUT_STATE", 0);
                PrefManager.saveString(this, "CLOCK_DATE", null);
            }
        }
        clearDb();
        controller.saveProfile(entity);
        this.profile = entity;
    }

    private void clearDb() {
        new GeoLocationController(this).clear();
        new SiteController(this).clear();
    }

    /**
     * Builds the clock from the stored profile rather than the field, stamped with the current
     * time. Job and shift ids come from currentWorkPlan as filled by prePopulatejobDetails, and
     * coordinates come from the device fix or, without one, from the fence centre.
     */
    private Clock getClokinOut(int clockInOut, GeoLocation geoLocation) {
        EmployeeInfoController controller = new EmployeeInfoController(this);
        EmployeeInfo profile = controller.getProfile();
        Clock clockinout = new Clock();
        clockinout.terminalId = null;
        clockinout.employeeId = profile.employeeId;
        clockinout.timeStamp = Utils.getCurrentClockTime();
        clockinout.clockInOut = clockInOut;
        if (currentWorkPlan != null) {
            clockinout.jobTitleId = currentWorkPlan.jobTitleId;
            clockinout.siteLevelShiftId = currentWorkPlan.siteLevelShiftId;
        }
        if (mLastLocation != null) {
            clockinout.latitude = mLastLocation.getLatitude();
            clockinout.longitude = mLastLocation.getLongitude();
        } else {
            clockinout.latitude = geoLocation.latitude;
            clockinout.longitude = geoLocation.longitude;
        }
        clockinout.geoLocationId = geoLocation.geoLocationId;
        return clockinout;
    }

    /**
     * Online, the clock is sent and the state is updated only when the server answers. Offline, it
     * is saved with a fresh timestamp, replaces the stored last clock together with the current
     * selections, updates the state and clock date right away, and a background job is scheduled
     * to submit it.
     */
    private void makeClockInOutRequest(final int clockInOutState) {
        if (checkForValidity(clockInOutState)) {
            if (currentLocations.size() > 0) {
                Clock clockinout = getClokinOut(clockInOutState, currentLocations.get(0));
                if (NetworkConnection.isConnectedToNetwork(this)) {
                    sendClock(clockinout);
                } else {
                    ClockController controller = new ClockController(this);
                    clockinout.timeStamp = Utils.getCurrentClockTime();
                    controller.saveClock(clockinout);
                    controller.clearLastClock();
                    siteChanged = 0;
                    LastClock lastClock = new LastClock(clockinout);
                    lastClock.profileId = profile.profileId;
                    lastClock.siteId = currentSite.siteId;
                    lastClock.job = jobsAdapter.getItem(jobs.getSelectedItemPosition());
                    lastClock.plan = workPlanAdapter.getItem(workplans.getSelectedItemPosition());
                    lastClock.shift = shiftsAdapter.getItem(shifts.getSelectedItemPosition());
                    controller.saveLastClock(lastClock);
                    PrefManager.saveString(this, "CLOCK_DATE", clockinout.timeStamp);
                    manageAndSave(clockinout.clockInOut);
                    createBackgroundJob();
                }
            } else {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            }
        } else {
            // An invalid clock-out means the last clock does not match the selection: a different
            // site only gets a message, while the same site restores the spinners to the last
            // clock.
            if (previousClock.siteId != null && !previousClock.siteId.equals(currentSite.siteId)) {
                Toast.makeText(this, "You have clocked in to another site", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Please clock out for the previously clockedin job", Toast.LENGTH_LONG).show();
                setUITOLastClock();
            }
        }
    }

    /**
     * Reloads the latest stored clock into previousClock and selects its plan; the plan selection
     * callback then restores its shift and job as described in onItemSelected.
     */
    private void setUITOLastClock() {
        previousClock = new ClockController(this).getLastClocks().get(0);
        currentWorkPlan = previousClock.plan;

        currentShift = previousClock.shift;
        workplans.setSelection(workPlanAdapter.getPositionById(previousClock.plan.departmentId));
    }

    /**
     * Clock-in is always valid. Clock-out is valid when no last clock is stored, or when the last
     * clock's department, job title and shift ids all match the current selection; it is invalid
     * when no plan is selected. Any other state value is invalid.
     */
    private boolean checkForValidity(int clockInOutState) {
        boolean validity = true;
        if (clockInOutState == CLOCK_IN)
            return true;
        else if (clockInOutState == CLOCK_OUT) {
            ClockController clockController = new ClockController(this);
            List<LastClock> lastClocks = clockController.getLastClocks();
            if (lastClocks != null && lastClocks.size() > 0) {
                LastClock lastClock = lastClocks.get(0);
                // Kept in previousClock so makeClockInOutRequest can compare sites and restore the
                // UI when validity is false.
                previousClock = lastClocks.get(0);
                if (currentWorkPlan == null) {
                    return false;
                }
                // The stored plan is the selected plan object, which prePopulatejobDetails has just
                // overwritten, so the job and shift are compared with the ids the last clock keeps.
                if (currentWorkPlan.departmentId != lastClock.plan.departmentId || lastClock.jobTitleId != currentWorkPlan.jobTitleId || lastClock.siteLevelShiftId != shiftsAdapter.getItem(shifts.getSelectedItemPosition()).siteLevelShiftId) {
                    validity = false;
                }
            }
            return validity;
        }
        return false;
    }

    private void createBackgroundJob() {
        // Schedules a single run of SubmitClocksInBackground 5 to 30 seconds from now once any
        // network is present, lasting until reboot with exponential retries. With
        // setReplaceCurrent(false), an already pending job with this tag is kept, and mustSchedule
        // throws if scheduling fails.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        com.firebase.jobdispatcher.Job myJob = dispatcher.newJobBuilder()
                .setService(SubmitClocksInBackground.class)
                .setTag(TAG)
                .setRecurring(false)
                .setTrigger(Trigger.executionWindow(5, 30))
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setReplaceCurrent(false)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL).build();
        dispatcher.mustSchedule(myJob);
    }

    /**
     * Sends the clock asynchronously; the parsed ClockinResult goes to clockinListener.
     */
    private void sendClock(Clock clockinout) {
        Gson gson = new Gson();
        YLog.d("Clock Model", gson.toJson(clockinout));
        ClockinOutRequest request = new ClockinOutRequest();
        request.clockinout = clockinout;
        request.requestDelegate = new ProfileBuilder<>(clockinListener, ClockinResult.class);
        request.requestType = ProfileBuilder.ProfileRequestType.CLOCK_IN_OUT;
        request.context = this;
        DataApiAsyncTask clockInTask = new DataApiAsyncTask(true, this, null);
        clockInTask.execute(request);
    }

    @Override
    public void onDoClockin() {
        makeClockInOutRequest(CLOCK_IN);
    }

    @Override
    public void onDoClockOut() {
        makeClockInOutRequest(CLOCK_OUT);
    }

    private OnRequestListener clockinListener = new OnRequestListener() {
        // Its own dialog, separate from the activity's pd used for the profile request.
        private ProgressDialog pd;

        @Override
        public <T> void onRequestResult(DataResult<T> request) {
            // After a successful clock, the clock date becomes now, the buttons and state follow
            // the server's reading type, and the stored last clock is replaced by the server's
            // values plus the current site and spinner selections.
            if (request != null) {
                Log.i(TAG, "Successful " + ((ClockinResult) request.entity).employeeId);
                ClockinResult clockResult = (ClockinResult) request.entity;
                PrefManager.saveString(TimeClockActivity.this, "CLOCK_DATE", Utils.getCurrentClockTime());
                postClockInout(clockResult);
                ClockController controller = new ClockController(TimeClockActivity.this);
                LastClock lastClock = new LastClock(clockResult.terminalTime, clockResult.siteLevelShiftId, clockResult.managementCompanyDepartmentJobTitleId, clockResult.timeClockReadingTypeId);
                lastClock.profileId = profile.profileId;
                lastClock.siteId = currentSite.siteId;
                lastClock.job = jobsAdapter.getItem(jobs.getSelectedItemPosition());
                lastClock.plan = workPlanAdapter.getItem(workplans.getSelectedItemPosition());
                lastClock.shift = shiftsAdapter.getItem(shifts.getSelectedItemPosition());
                controller.clearLastClock();
                controller.saveLastClock(lastClock);
            }
            pd.cancel();
        }

        @Override
        public <T> void onRequestStart() {
            pd = ProgressDialog.show(TimeClockActivity.this, "", getString(R.string.loading));
        }

        @Override
        public <T> void onRequestFail(String failedString) {
            Log.d(TAG, "fail " + failedString);
            pd.cancel();
            // The clock was not recorded, so the user is told and can clock again.
            longToast(failedString);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> failedData) {
            // This failure only logs and closes the dialog, without a message to the user.
            Log.i(TAG, "fail " + failedData.entity);
            pd.cancel();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> unauthorizedData) {
        }
    };

    /**
     * The server's reading type becomes the new clock state.
     */
    private void postClockInout(ClockinResult request) {
        manageAndSave(request.timeClockReadingTypeId);
    }

    private void manageAndSave(int clockinOut) {
        // Cleared before the UI update so manageClockInOutUI takes its normal same-site branches;
        // the state is passed directly, and saving it afterwards leaves the UI and stored state in
        // agreement.
        siteChanged = 0;
        manageClockInOutUI(clockinOut);
        saveCurrentClockOutState(clockinOut);
    }

    /**
     * Manage set buttons enabled state.
     */
    private void setButtonsEnabledState() {
    }

    /**
     * Converts an expiry given in hours to milliseconds; 0 means the geofence never expires.
     */
    public long getGeoFenceExpireMillis(long expiryHours) {
        // For example, 8 hours gives 8 × 60 × 60 × 1000 = 28,800,000 ms.
        if (expiryHours == 0) {
            return Geofence.NEVER_EXPIRE;
        } else {
            return expiryHours * 60 * 60 * 1000;
        }
    }
}
