/*
 * Drives the login screen end to end through TestApp, which launches activities, types credentials
 * and waits on a test server started before each test. Each test signs in or opens a screen, then
 * checks what the app left behind: preferences, the login and profile stored through the
 * controllers, toasts and dialogs, and the server's stored records such as device registrations
 * and password resets. storePreviousUsersData seeds an earlier user's session for the
 * different-user tests, clickOnDifferentUserDialog answers the prompt those tests raise, and
 * assertFormEnabled checks the form is usable again after a failed attempt.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.gcm.ResidentPushMessageListener;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.model.UserTimeSlot;
import net.brilazo.yottaguard.model.Zone;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

/**
 * Log in, log in as another user, forgot password and the push-token registration, from the
 * launcher against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The application the activities run in, so preferences and stored data they write can be read
     * back here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        // A fresh server for every test; the accounts signed in with below must exist on it.
        TestApp.startServer();
    }

    @Test
    public void goodCredentialsOpenTheHomeOfTheUsersService() {
        TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);

        assertTrue(PrefManager.getBool(context, "IS_LOGGED_IN", false));
        // The default of -1 makes a missing key fail the check instead of matching 0.
        assertEquals(0, PrefManager.getInt(context, "SERVICE_IN_USE", -1));
        assertEquals("inspector@yottaguard.test", new LoginController(context).getLoginResult().userName);
        // User id 101 and account key "12" belong to this account on the server; ProfileTest
        // builds its uploaded picture path from the same two values.
        assertEquals(101, new ProfileController(context).getProfile().userId);
        assertEquals("12", PrefManager.getString(context, "ACCOUNT_KEY", null));
        // the app holds no push token, so no device is registered
        assertEquals(0, TestApp.server.store().list("userDevices").size());
    }

    @Test
    public void aTimeClockOnlyUserOpensTheTimeClock() {
        // This account opens no typed home, so the started intent is read and its class name
        // compared instead.
        TestApp.signIn(TestApp.launch(), "clock@yottaguard.test", "clock123");

        assertEquals(TimeClockActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aUserWithoutAServiceIsToldSoAndTheAppCloses() {
        Activity login = TestApp.launch();
        // This account has no service, so instead of a home screen the app shows an alert.
        TestApp.signIn(login, "technician@yottaguard.test", "tech1234");
        // the progress dialogs of the requests are alert dialogs too
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // After the wait, the latest alert is the real message, not a request's progress dialog.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals(context.getString(R.string.no_services_available), shadowOf(alert).getMessage().toString());
        // With a default of true, the check only passes if the flag is actually false.
        assertFalse(PrefManager.getBool(context, "IS_LOGGED_IN", true));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK must finish the login activity; waitUntil polls until isFinishing turns
        // true.
        TestApp.waitUntil(login::isFinishing);
    }

    @Test
    public void theFormChecksEmailAndPasswordAndSendsNothingOtherwise() {
        Activity login = TestApp.launch();

        // Three bad inputs on one screen: a blank email, an address whose domain has no dot, and a
        // blank password; each toast is read right after the click, so validation has to run
        // synchronously.
        TestApp.signIn(login, "  ", "inspect123");
        assertEquals(context.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        TestApp.signIn(login, "inspector@yottaguard", "inspect123");
        assertEquals(context.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        TestApp.signIn(login, "inspector@yottaguard.test", "  ");
        assertEquals(context.getString(R.string.enter_valid_password), ShadowToast.getTextOfLatestToast());

        // Lets pending work run, so any request the clicks had started would have shown its dialog
        // by now.
        TestApp.settle();
        // a request shows its progress dialog when it starts: none did
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(new LoginController(context).getLoginResult());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheFormCanBeUsedAgain() {
        Activity login = TestApp.launch();
        // The toast waited for is the server's wording, so the app passes the server's message
        // through rather than a local string.
        TestApp.signIn(login, "inspector@yottaguard.test", "wrong-password");

        TestApp.waitUntil(() -> "The user name or password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertFormEnabled(login);
        assertNull(new LoginController(context).getLoginResult());
        assertFalse(PrefManager.getBool(context, "IS_LOGGED_IN", false));
    }

    @Test
    public void offlineTheFormSaysSoAndCanBeUsedAgain() {
        Activity login = TestApp.launch();
        // Removing the active network makes the app refuse the sign-in before any request is sent.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestApp.signIn(login, "inspector@yottaguard.test", "inspect123");

        TestApp.waitUntil(() -> context.getString(R.string.no_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertFormEnabled(login);
        assertNull(new LoginController(context).getLoginResult());
    }

    @Test
    public void anotherUserThanLastTimeConfirmsAndThePreviousUsersDataIsCleared() {
        storePreviousUsersData();
        TestApp.signIn(TestApp.launch(), "inspector@yottaguard.test", "inspect123");
        // Confirming the prompt continues the login as the new user, wiping the seeded zone and
        // time slot.
        clickOnDifferentUserDialog(DialogInterface.BUTTON_POSITIVE);

        TestApp.next(InspectionHomeActivity.class);
        assertTrue(new ZoneController(context).getAllZones().isEmpty());
        List<UserTimeSlot> slots = new UserTimeSlotsController(context).getAllTimeSlots();
        // The time slots may come back as null or as an empty list; both count as cleared.
        assertTrue(slots == null || slots.isEmpty());
        assertEquals("inspector@yottaguard.test", new LoginController(context).getLoginResult().userName);
    }

    @Test
    public void decliningTheOtherUserStopsTheLoginAndKeepsThePreviousUsersData() {
        storePreviousUsersData();
        Activity login = TestApp.launch();
        TestApp.signIn(login, "inspector@yottaguard.test", "inspect123");
        // Declining halts the login; the seeded zone and the earlier user's stored login must
        // survive.
        clickOnDifferentUserDialog(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(context.getString(R.string.login_halted), ShadowToast.getTextOfLatestToast());
        assertFormEnabled(login);
        // The one zone seeded by storePreviousUsersData is still there.
        assertEquals(1, new ZoneController(context).getAllZones().size());
        assertEquals("supervisor@yottaguard.test", new LoginController(context).getLoginResult().userName);
        assertFalse(PrefManager.getBool(context, "IS_LOGGED_IN", false));
    }

    @Test
    public void forgotPasswordSendsTheRequestAndConfirms() {
        TestApp.launch().findViewById(R.id.login_layout_forgot_password).performClick();
        ForgotPasswordActivity forgot = TestApp.next(ForgotPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.forgot_password_login_txt)).setText("supervisor@yottaguard.test");
        forgot.findViewById(R.id.forgot_password_send).performClick();

        // On success the forgot-password screen finishes itself.
        TestApp.waitUntil(forgot::isFinishing);
        assertEquals(context.getString(R.string.successful_changed_pasword), ShadowToast.getTextOfLatestToast());
        // The server records each reset request; a fresh server per test means index 0 is this
        // test's request.
        JsonObject reset = TestApp.server.store().list("passwordResets").get(0).getAsJsonObject();
        assertEquals("supervisor@yottaguard.test", reset.get("email").getAsString());
    }

    @Test
    public void forgotPasswordForAnUnknownAddressShowsTheServersMessage() {
        TestApp.launch().findViewById(R.id.login_layout_forgot_password).performClick();
        ForgotPasswordActivity forgot = TestApp.next(ForgotPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.forgot_password_login_txt)).setText("nobody@yottaguard.test");
        forgot.findViewById(R.id.forgot_password_send).performClick();

        TestApp.waitUntil(() -> "No user is registered with this e-mail address.".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the screen stays open so the address can be corrected.
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void thePushTokenTheAppHoldsIsRegisteredAfterLogin() {
        // Delivers a push token before logging in, so the app holds one at login; compare the
        // first test, where no token means no device row.
        Robolectric.buildService(ResidentPushMessageListener.class).get().onNewToken("push-token-1");
        TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);

        // Registration runs after login in the background; the wait is on the sentTokenToServer
        // flag the app sets in default preferences.
        TestApp.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false));
        JsonObject device = TestApp.server.store().find("userDevices", "deviceToken", "push-token-1");
        // The device row is tied to the logged-in user's id 101 and marked active.
        assertEquals(101, device.get("userId").getAsInt());
        assertEquals(1, device.get("platformId").getAsInt());
        assertTrue(device.get("isActive").getAsBoolean());
    }

    /** A session of another user on this device, with data downloaded for that user. */
    private void storePreviousUsersData() {
        // Only userName is set; that alone differs from the account signed in with, which is what
        // raises the different-user prompt.
        LoginResult previous = new LoginResult();
        previous.userName = "supervisor@yottaguard.test";
        new LoginController(context).saveLogin(previous);
        Zone zone = new Zone();
        zone.zoneId = "2";
        new ZoneController(context).saveZone(zone);
        // A zone and a time slot give the different-user tests data to find cleared or kept.
        new UserTimeSlotsController(context).saveTimeSlot(new UserTimeSlot("104", "21"));
    }

    private void clickOnDifferentUserDialog(int button) {
        // Waits for any alert, then checks by message that it is the different-user prompt before
        // pressing the button.
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.sign_diff_user), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Lets the work started by the click finish before the caller checks the outcome.
        TestApp.settle();
    }

    /**
     * A failed attempt must re-enable the button and both fields, or the user could not retry.
     */
    private static void assertFormEnabled(Activity login) {
        assertTrue(login.findViewById(R.id.login_layout_login_btn).isEnabled());
        assertTrue(login.findViewById(R.id.login_layout_login_txt).isEnabled());
        assertTrue(login.findViewById(R.id.login_layout_password_txt).isEnabled());
    }
}
