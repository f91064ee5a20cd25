/*
 * Robolectric tests of where the app opens at launch. With nothing stored, launching gives
 * LoginActivity. With a saved login, a saved profile and the logged-in and service preferences
 * set, the splash screen starts WoHomeActivity.
 */
package net.brilazo.yottaguard;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.activities.SplashActivity;
import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.model.InspectionRights;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void opensLoginWhenNobodyIsLoggedIn() {
        // Needs a fresh run with no saved login or preferences, which each Robolectric test starts
        // with.
        assertEquals(LoginActivity.class, TestApp.launch().getClass());
    }

    @Test
    public void opensTheStoredServiceHomeForALoggedInUser() {
        Context context = RuntimeEnvironment.getApplication();
        LoginResult login = new LoginResult();
        login.userName = "someone@yottaguard.test";
        new LoginController(context).saveLogin(login);
        UserProfile profile = new UserProfile();
        profile.inspectionRights = new InspectionRights();
        new ProfileController(context).saveProfile(profile);
        // The logged-in flag and a stored service of 2 are what route the splash screen to
        // WoHomeActivity, as the assertion below expects.
        PrefManager.saveBool(context, "IS_LOGGED_IN", true);
        PrefManager.saveInt(context, "SERVICE_IN_USE", 2);

        // Creates, starts and resumes the splash screen. Robolectric only records an activity
        // start rather than running it, so the check reads the recorded intent's component name.
        Robolectric.buildActivity(SplashActivity.class).setup();

        assertEquals(WoHomeActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
    }
}
