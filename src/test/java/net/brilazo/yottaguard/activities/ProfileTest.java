/*
 * Covers the profile screens after a real login through TestApp: viewing, editing with a new
 * picture, changing the password and logging out. openProfile logs in, waits for the account
 * essentials, drains pending activity starts and opens ProfileActivity from the drawer header;
 * openEdit and openChangePassword step into the child screens. Their results are handed back to
 * the profile with receiveResult, because Robolectric does not run a started activity and return
 * its result by itself. Assertions read the server's stored user, uploaded objects and device
 * records, the app's preferences and ProfileController's stored profile and essentials.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.gcm.ResidentPushMessageListener;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The profile screen's jobs: view and edit the profile, change the password and log out, from the
 * launcher against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        TestApp.startServer();
        // Granted up front, so the screens can run without a permission request getting in the
        // way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void viewAndEditTheProfileWithANewPicture() throws IOException {
        ProfileActivity profile = openProfile();
        // Both fields are filled from the profile the server holds for this account.
        assertEquals("Irene", text(profile, R.id.first_name));
        assertEquals("inspector@yottaguard.test", text(profile, R.id.email));

        ProfileEditActivity edit = openEdit(profile);
        ((EditText) edit.findViewById(R.id.first_name)).setText("Irina");
        takePicture(edit);
        // Saving uploads the picture and then sends the profile with the picture's URL.
        shadowOf(edit).clickMenuItem(R.id.action_saveProfile);
        TestApp.waitUntil(edit::isFinishing);

        // The URL is the server's storage address plus the bucket, then account key 12, "profile"
        // and user id 101 with a png extension.
        String url = TestApp.server.getS3Url() + "yottaguard-media/12/profile/101.png";
        JsonObject saved = TestApp.server.store().user("inspector@yottaguard.test").getAsJsonObject("profile");
        assertEquals("Irina", saved.get("firstName").getAsString());
        assertEquals(url, saved.get("profilePicture").getAsString());
        // Reads the uploaded bytes from the server's object store under the same bucket and key.
        byte[] stored = TestApp.server.store().object("yottaguard-media", "12/profile/101.png");
        // the picture taken (7 x 5), as the app encodes it
        Bitmap picture = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(7, picture.getWidth());
        assertEquals(5, picture.getHeight());

        // The edit screen's result code is handed to the profile screen, which must then show the
        // new name and keep the uploaded URL in the stored profile.
        shadowOf(profile).receiveResult(new Intent(profile, ProfileEditActivity.class), shadowOf(edit).getResultCode(), null);
        assertEquals("Irina", text(profile, R.id.first_name));
        assertEquals(url, new ProfileController(context).getProfile().profilePicture);
    }

    @Test
    public void editRefusesABlankNameAndSendsNothing() {
        ProfileEditActivity edit = openEdit(openProfile());
        ((EditText) edit.findViewById(R.id.last_name)).setText("   ");
        shadowOf(edit).clickMenuItem(R.id.action_saveProfile);
        // Lets pending work run, so a request sent by the save would have reached the server
        // before the checks.
        TestApp.settle();

        assertEquals(context.getString(R.string.enter_valid_data), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        JsonObject saved = TestApp.server.store().user("inspector@yottaguard.test").getAsJsonObject("profile");
        assertEquals("Inspector", saved.get("lastName").getAsString());
    }

    @Test
    public void changePasswordThenOnlyTheNewPasswordLogsIn() {
        ProfileActivity profile = openProfile();
        ChangePasswordActivity change = openChangePassword(profile);
        fillPasswords(change, "inspect123", "newpass99", "newpass99");
        TestApp.waitUntil(change::isFinishing);
        // The change screen reports success to its caller with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        // back on the profile screen, the user is logged out
        shadowOf(profile).receiveResult(new Intent(profile, ChangePasswordActivity.class), Activity.RESULT_OK, null);
        // After the change the profile screen logs out to the login screen; the old password then
        // fails with the server's message and only the new one reaches the home.
        Activity login = TestApp.next(LoginActivity.class);
        TestApp.signIn(login, "inspector@yottaguard.test", "inspect123");
        TestApp.waitUntil(() -> "The user name or password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        TestApp.signIn(login, "inspector@yottaguard.test", "newpass99");
        TestApp.next(InspectionHomeActivity.class);
    }

    @Test
    public void aWrongCurrentPasswordShowsTheServersMessageAndKeepsThePassword() {
        ChangePasswordActivity change = openChangePassword(openProfile());
        fillPasswords(change, "not-my-password", "newpass99", "newpass99");

        TestApp.waitUntil(() -> "Incorrect password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
        // The server still holds the old password.
        assertEquals("inspect123", TestApp.server.store().user("inspector@yottaguard.test").get("password").getAsString());
    }

    @Test
    public void aNewPasswordTooShortOrNotConfirmedIsNotSent() {
        ChangePasswordActivity change = openChangePassword(openProfile());
        // "short" has five characters, below the minimum; the expected message is formatted with
        // the bounds 6 and 100.
        fillPasswords(change, "inspect123", "short", "short");
        assertEquals(context.getString(R.string.change_password_length, 6, 100), ShadowToast.getTextOfLatestToast());
        // A confirmation differing from the new password by one character is caught before
        // sending.
        fillPasswords(change, "inspect123", "newpass99", "newpass98");
        assertEquals(context.getString(R.string.change_password_mismatch), ShadowToast.getTextOfLatestToast());

        TestApp.settle();
        assertFalse(change.isFinishing());
        // Neither attempt reached the server: the stored password is unchanged.
        assertEquals("inspect123", TestApp.server.store().user("inspector@yottaguard.test").get("password").getAsString());
    }

    @Test
    public void logoutInactivatesTheDeviceClearsLocalDataAndOpensLogin() {
        // Delivered before login so a device row exists for logout to inactivate.
        Robolectric.buildService(ResidentPushMessageListener.class).get().onNewToken("push-token-2");
        ProfileActivity profile = openProfile();
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        answerAlert(R.string.local_data_delete);

        TestApp.next(LoginActivity.class);
        JsonObject device = TestApp.server.store().find("userDevices", "deviceToken", "push-token-2");
        // Logout keeps the device row but marks it inactive.
        assertFalse(device.get("isActive").getAsBoolean());
        assertFalse(PrefManager.getBool(context, "IS_LOGGED_IN", true));
        assertNull(new ProfileController(context).getProfile());
        assertNull(new ProfileController(context).getEssentials());
        // kept, so that the next login can tell another user
        assertEquals("inspector@yottaguard.test", new LoginController(context).getLoginResult().userName);
    }

    @Test
    public void logoutOfflineIsRefusedAndKeepsTheData() {
        ProfileActivity profile = openProfile();
        // The network is dropped only after the profile is open, so the login itself succeeded
        // online.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        answerAlert(R.string.local_data_delete);

        assertEquals(context.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        // A refused logout leaves the user logged in and the stored profile in place.
        assertTrue(PrefManager.getBool(context, "IS_LOGGED_IN", false));
        assertEquals(101, new ProfileController(context).getProfile().userId);
    }

    /** Logs in and opens the profile from the home's drawer, once the account's essentials are stored. */
    private ProfileActivity openProfile() {
        InspectionHomeActivity home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
        // The drawer header shows the essentials, so the profile is opened only once they are
        // stored.
        TestApp.waitUntil(() -> new ProfileController(context).getEssentials() != null);
        TestApp.settle(); // the essentials sync may store them a second time
        // the home also starts the set-up download: not needed here
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.profile_section).performClick();
        // Clicking the header section starts ProfileActivity, returned here for the tests.
        return TestApp.next(ProfileActivity.class);
    }

    private static ProfileEditActivity openEdit(ProfileActivity profile) {
        // The edit menu item starts ProfileEditActivity for a result; its record is read off
        // before TestApp.next returns the started screen.
        shadowOf(profile).clickMenuItem(R.id.action_editProfile);
        shadowOf(profile).getNextStartedActivityForResult();
        return TestApp.next(ProfileEditActivity.class);
    }

    private static ChangePasswordActivity openChangePassword(ProfileActivity profile) {
        shadowOf(profile).clickMenuItem(R.id.action_changePassword);
        // Changing the password first asks to confirm that the user will have to log in again.
        answerAlert(R.string.user_relogin);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        // The change screen must be started for a result with request code 1902.
        assertEquals(1902, started.requestCode);
        return TestApp.next(ChangePasswordActivity.class);
    }

    private static void fillPasswords(Activity change, String current, String newPassword, String confirm) {
        ((EditText) change.findViewById(R.id.change_password_current)).setText(current);
        ((EditText) change.findViewById(R.id.change_password_new)).setText(newPassword);
        ((EditText) change.findViewById(R.id.change_password_confirm)).setText(confirm);
        // Validation runs on this click, so the caller can read a toast right after it.
        change.findViewById(R.id.change_password_submit).performClick();
    }

    /** Taps the avatar, and the camera writes a picture into the file the screen asked for. */
    private static void takePicture(ProfileEditActivity edit) throws IOException {
        // A camera activity is registered so the capture intent resolves when the avatar is
        // tapped.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        edit.findViewById(R.id.userAvatar).performClick();

        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        // The screen names its output file with a path starting "/yotta_records/"; the rest maps
        // under YottaGuardRecords in external storage, so "/yotta_records/a.jpg" becomes
        // YottaGuardRecords/a.jpg there.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Environment.getExternalStorageDirectory(),
                "YottaGuardRecords/" + output.getPath().substring("/yotta_records/".length()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 7 by 5 PNG; the later upload check reads these dimensions back.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data: the picture travels only through the file written above.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    private static void answerAlert(int message) {
        // Takes the latest alert, so it must be called right after the action that shows it; the
        // message is checked before confirming.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    private static String text(Activity screen, int id) {
        // Reads the text of an EditText by id.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }
}
