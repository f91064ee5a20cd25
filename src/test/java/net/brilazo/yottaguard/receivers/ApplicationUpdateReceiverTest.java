/*
 * Drives the update receiver by faking a new package version and broadcasting MY_PACKAGE_REPLACED,
 * then checks what each version does to stored data. Setup logs in, waits for the three site
 * fences, resets the background host and stores one blank inspection, so each test starts with the
 * fences cleared and one inspection at index 0. Version 16 flags stored inspections for a
 * signature and registers the fences again. Versions 6 and 7 set the APP_UPDATED preference
 * instead; version 7 is tried with a profile that has no essentials.
 */
package net.brilazo.yottaguard.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.brilazo.yottaguard.BackgroundHost;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.services.EssentialsSyncService;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationUpdateReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        BackgroundHost.reboot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestApp.login("supervisor@yottaguard.test", "super123", InspectionHomeActivity.class);
        TestApp.next(LoadingActivity.class);
        // Waits for login to finish registering all three fences, so the reset that follows clears
        // a finished registration and any later count of three can only come from the update.
        TestApp.waitUntil(() -> BackgroundHost.registeredFences().size() == 3);
        BackgroundHost.reboot();
        // The blank inspection gives the version-16 test something to flag and the version-6 test
        // something to find unflagged.
        new InspectionController(context).saveInspection(new Inspection());
    }

    /** Android sends MY_PACKAGE_REPLACED to the app that was updated, now at this version. */
    private void updateTo(int versionCode) {
        // The version is written on the shadow package manager's mutable package info before the
        // broadcast, so it is already in place when the receiver looks up the installed version.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = versionCode;
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        // Lets the receiver's queued work run before the caller asserts.
        TestApp.settle();
    }

    @Test
    public void theUpdateToVersion16AsksASignatureOfStoredInspectionsAndRegistersTheFencesAgain() {
        updateTo(16);

        assertTrue(new InspectionController(context).getAllInspections().get(0).isSignatureRequired);
        TestApp.waitUntil(() -> BackgroundHost.registeredFences().size() == 3);
        // The version-16 path does not leave APP_UPDATED set.
        assertFalse(PrefManager.getBool(context, "APP_UPDATED", false));
    }

    @Test
    public void theUpdateToVersion6MarksTheAppUpdatedOnly() {
        updateTo(6);

        assertTrue(PrefManager.getBool(context, "APP_UPDATED", false));
        assertFalse(new InspectionController(context).getAllInspections().get(0).isSignatureRequired);
    }

    @Test
    public void afterAnUpdateStartedOfflineTheNextStartOnlineStillLoadsTheProfileAgain() {
        updateTo(6);
        // The server now returns a different bucket name, so seeing it locally later proves the
        // essentials were fetched after the network came back and not at login.
        TestApp.server.store().account(12).getAsJsonObject("applicationEssentials").addProperty("bucketName", "yottaguard-media-2");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the launch below runs offline; the saved info is restored
        // afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestApp.launch();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network info alone notifies nobody, so the connectivity broadcast is sent
        // by hand.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BackgroundHost.runNextService(EssentialsSyncService.class);
        TestApp.waitUntil(() -> "yottaguard-media-2".equals(new ProfileController(context).getEssentials().bucketName));
        TestApp.launch();

        // The online start still passes through the loading screen, where the profile is loaded
        // again.
        TestApp.next(LoadingActivity.class);
    }

    @Test
    public void aStoredProfileWithoutEssentialsMarksTheAppUpdated() {
        ProfileController profiles = new ProfileController(context);
        UserProfile profile = profiles.getProfile();
        // With essentials cleared from the saved profile, the update is expected to set
        // APP_UPDATED.
        profile.applicationEssentials = null;
        profiles.saveProfile(profile);

        updateTo(7);

        assertTrue(PrefManager.getBool(context, "APP_UPDATED", false));
    }
}
