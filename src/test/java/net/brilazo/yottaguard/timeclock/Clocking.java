/*
 * Provides shared steps for the time-clock tests. `open` grants permissions and logs in.
 * `transition` builds geofence events in the shape Play Services sends and hands them directly to
 * the app's receiver. `network` switches the shadowed connectivity. `clock` taps a button and
 * confirms its dialog. `timeSheets`, `details` and `row` walk the self-approval screens in that
 * order. `today` seeds a daily time-sheet value into the server store. Each step settles or waits
 * before returning, so callers can assert on the screen immediately.
 */
package net.brilazo.yottaguard.timeclock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.receivers.GeofenceTransitionsReceiver;
import net.brilazo.yottaguard.timeclock.activities.TimeClockActivity;
import net.brilazo.yottaguard.timeclock.activities.TimeSheetsActivity;
import net.brilazo.yottaguard.timeclock.activities.TimeSheetsDetailsActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;

/**
 * Support for the time-clock tests: the signed-in employee's clock screen, and the geofence
 * transitions that Play Services (the host) delivers to the app's receiver.
 */
final class Clocking {

    /**
     * The private constructor means the class is never instantiated.
     */
    private Clocking() {
    }

    /** Logs the seeded employee in, with location and storage already allowed, and waits for the profile. */
    static TimeClockActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these permissions up front means login goes straight to the profile and no
        // permission requests appear.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TimeClockActivity clock = TestApp.login("clock@yottaguard.test", "clock123", TimeClockActivity.class);
        // A non-empty profile name shows that the employee has been loaded.
        TestApp.waitUntil(() -> ((TextView) clock.findViewById(R.id.profile_name)).length() > 0);
        return clock;
    }

    /** Delivers a geofence transition for these fences (request id = geoLocationId) as Play Services does. */
    static void transition(int transition, String... geoLocationIds) {
        // The geofence-list extra carries each fence as the byte array of its marshalled Parcel.
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : geoLocationIds) {
            // The request id carries the geo-location id that the app matches on. The region and
            // expiry values are only there because the builder needs them to produce a fence.
            Geofence fence = new Geofence.Builder().setRequestId(id).setCircularRegion(39.799, -89.644, 150)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            fences.add(parcel.marshall());
            // `marshall` has already copied the bytes, so the parcel can be returned to the pool.
            parcel.recycle();
        }
        // These extra keys and value types are the ones Play Services puts on a geofence
        // transition intent.
        Intent event = new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // Calls `onReceive` directly instead of broadcasting, so the receiver runs at once. The
        // settle afterwards lets the UI work it posted finish.
        new GeofenceTransitionsReceiver().onReceive(RuntimeEnvironment.getApplication(), event);
        TestApp.settle();
    }

    static void enter(String... geoLocationIds) {
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, geoLocationIds);
    }

    static void exit(String... geoLocationIds) {
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, geoLocationIds);
    }

    /** Turns the device's network on or off. */
    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the detailed state and the coarse state follow `connected`, and the network is
        // reported as Wi-Fi and available.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Taps a clock button and confirms the clock dialog it opens. */
    static void clock(TimeClockActivity clock, int button) {
        clock.findViewById(button).performClick();
        // Settles so the confirmation dialog is showing before its positive button is pressed.
        TestApp.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the self-approval search screen from the clock's menu, once its choices have arrived. */
    static TimeSheetsActivity timeSheets() {
        TimeClockActivity clock = open();
        // Self-approval is reached from the clock screen's options menu.
        shadowOf(clock).clickMenuItem(R.id.self_approval);
        TimeSheetsActivity search = TestApp.next(TimeSheetsActivity.class);
        // The pay-period spinner receives an adapter only once the search choices have loaded.
        TestApp.waitUntil(() -> ((Spinner) search.findViewById(R.id.timesheet_employee_payperiod)).getAdapter() != null);
        return search;
    }

    /** Searches the pay period at this position (0 = the current one) and waits for its days. */
    static TimeSheetsDetailsActivity details(TimeSheetsActivity search, int payPeriod) {
        ((Spinner) search.findViewById(R.id.timesheet_employee_payperiod)).setSelection(payPeriod);
        // Settles after changing the pay period so the selection is applied before the search is
        // submitted.
        TestApp.settle();
        search.findViewById(R.id.timesheet_btn_employee_sites_submit).performClick();
        TimeSheetsDetailsActivity details = TestApp.next(TimeSheetsDetailsActivity.class);
        LinearLayout rows = details.findViewById(R.id.timesheet_list_holder);
        TestApp.waitUntil(() -> {
            // Each check first advances the main looper by 100 ms so delayed posts that build the
            // rows get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rows.getChildCount() > 0;
        });
        return details;
    }

    /** The row of the time sheet showing this entry (job title / pay category). */
    static View row(TimeSheetsDetailsActivity details, String description) {
        LinearLayout rows = details.findViewById(R.id.timesheet_list_holder);
        // Compares the exact text of each row's description. If no row matches, an AssertionError
        // naming the description fails the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (description.equals(((TextView) rows.getChildAt(i).findViewById(R.id.timesheet_description)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + description);
    }

    /** A server-side entry for today on the full-day security shift (one 08:00-12:00 clock pair). */
    static JsonObject today(int jobTitleId, boolean accepted) {
        // `LocalDate.now()` prints as ISO yyyy-MM-dd, so `day` is today's date followed by "T",
        // ready for a time to be appended.
        String day = LocalDate.now() + "T";
        JsonObject value = new JsonObject();
        // The id is "77" followed by the job title id, for example 701 gives "77701", so two
        // entries seeded with different job titles get different ids.
        value.addProperty("timeSheetDailyValueId", "77" + jobTitleId);
        value.addProperty("employeeId", "EMP-102");
        value.addProperty("timeSheetDate", day + "00:00:00");
        value.addProperty("siteLevelShiftId", 501);
        value.addProperty("jobTitleId", jobTitleId);
        value.addProperty("isAccepted", accepted);
        JsonObject pair = new JsonObject();
        pair.addProperty("clockInTime", day + "08:00:00");
        pair.addProperty("clockOutTime", day + "12:00:00");
        JsonArray pairs = new JsonArray();
        pairs.add(pair);
        value.add("clockInOuts", pairs);
        // The value is added to the live store list and returned. Tests read fields of this same
        // object after submitting, so they rely on the server updating it in place.
        TestApp.server.store().list("timeSheetDailyValues").add(value);
        return value;
    }
}
