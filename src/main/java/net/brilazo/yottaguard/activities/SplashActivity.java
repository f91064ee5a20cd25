package net.brilazo.yottaguard.activities;

import android.content.Intent;
import android.os.Bundle;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.asynctasks.SetupAsyncTask;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaguard.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;

/**
 * Launcher: shows the app's name while the setup task runs, then opens the login screen, or the
 * home of the service in use when a user is still logged in.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_splash;
    }

    @Override
    protected int getToolbarResource() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SetupAsyncTask(this).execute();
    }

    public void goToNextScreen() {
        UserProfile profile = new ProfileController(this).getProfile();
        Class<?> next = LoginActivity.class;
        if (PrefManager.getBool(this, "IS_LOGGED_IN", false) && profile != null) {
            getApp().setProfile(profile);
            next = getServiceHome(profile, PrefManager.getInt(this, "SERVICE_IN_USE",
                    YottaServicesAvailable.YOTTA_INSPECTION.getIndex()));
        }
        startActivity(new Intent(this, next));
        finish();
    }

    /**
     * The login screen saves the inspection index for time-clock users too, so that index opens
     * the time clock when the user has no inspection rights.
     */
    private Class<?> getServiceHome(UserProfile profile, int serviceInUse) {
        if (serviceInUse == YottaServicesAvailable.YOTTA_WORKORDER.getIndex()) {
            return WorkOrderHomeActivity.class;
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            return WoHomeActivity.class;
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            return PWOHomeActivity.class;
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            return ProjectInspectionHomeActivity.class;
        } else if (!Utils.inspectionsEnabled(profile.inspectionRights) && Utils.timeClockEnabled(profile.timeClockRights)) {
            return TimeClockActivity.class;
        }
        return InspectionHomeActivity.class;
    }
}
