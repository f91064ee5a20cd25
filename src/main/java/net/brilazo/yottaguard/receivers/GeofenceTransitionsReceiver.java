/*
 * Handles geofence transitions that location services deliver through the broadcast PendingIntent,
 * and logs and drops a malformed event. For a profile with timeClockRights equal to 1, it tells
 * in-app listeners by local broadcast; on enter it attaches a JSON list of the time-clock
 * locations whose site ids match the fences. For a profile that needs geofencing, it records enter
 * and exit times per site and, after an exit, schedules an immediate one-off sync job. Both paths
 * can run for the same event. Helper methods read the context from a field, so onReceive must set
 * it first.
 */
package net.brilazo.yottaguard.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.controller.GeoFenceController;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.UserTimeSlot;
import net.brilazo.yottaguard.services.DataSyncJobService;
import net.brilazo.yottaguard.timeclock.controller.GeoLocationController;
import net.brilazo.yottaguard.timeclock.models.GeoLocation;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class GeofenceTransitionsReceiver extends BroadcastReceiver {

    protected static final String TAG = "GeofenceTransition RC";
    private UserProfile profile;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        YottaApplication application = (YottaApplication) context.getApplicationContext();
        // The profile comes from the application object, not from storage; with no profile neither
        // path runs.
        profile = application.getProfile();

        // Error events carry no usable transition or fences, so nothing else is read from them.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "GeofencingEvent Error: " + geofencingEvent.getErrorCode());
            return;
        }

        if (profile != null && profile.timeClockRights == 1) {
            timeClockEvent(geofencingEvent);
        }

        if (profile != null && profile.needGeofence) {
            saveTimeSlot(context, geofencingEvent);
        }
    }


    private void timeClockEvent(GeofencingEvent geofencingEvent) {

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only enter and exit are handled; any other transition value, such as dwell, is logged
        // with the invalid-type message.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            String geofenceTransitionDetails = getGeofenceTransitionDetails(
                    mContext,
                    geofenceTransition,
                    triggeringGeofences
            );

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Intent inIntent = new Intent("net.brilazo.yottaguard.location.Geofence.GEOFENCE_IN");
                // Fences whose site id has no time-clock location are left out, so the JSON list
                // can be empty but never holds nulls.
                List<GeoLocation> allEntered = new ArrayList<>();
                for (Geofence fence : triggeringGeofences) {
                    GeoLocation employeeGeo = getGeoLocation(fence.getRequestId());
                    if (employeeGeo != null) allEntered.add(employeeGeo);
                    YLog.d(TAG, "fence for employee");
                }
                inIntent.putExtra("net.brilazo.yottaguard.location.Geofence.GEO_FENCE_LIST", new Gson().toJson(allEntered));
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(inIntent);
            }

            // The exit broadcast carries no extras, so listeners are not told which fences were
            // left.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("net.brilazo.yottaguard.location.Geofence.GEOFENCE_OUT"));

            // The readable summary is logged only while the APP_ACTIVE preference is false.
            if (!PrefManager.getBool(mContext, "APP_ACTIVE", false)) {
                Log.i(TAG, geofenceTransitionDetails);
            }

        } else {
            Log.e(TAG, mContext.getString(
                    R.string.geofence_transition_invalid_type, geofenceTransition)
            );
        }
    }

    /**
     * Builds text such as "entered label: Site A, 42". Each fence shows the time-clock location
     * name when one matches its id and falls back to the raw request id otherwise.
     */
    private String getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {
        String geofenceTransitionString = getTransitionString(geofenceTransition);
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            GeoLocation employeeGeo = getGeoLocation(geofence.getRequestId());
            triggeringGeofencesIdsList.add(employeeGeo == null ? geofence.getRequestId() : employeeGeo.name);
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }

    /**
     * Only fences whose site id is known to GeoFenceController are recorded; others are skipped on
     * both enter and exit.
     */
    private void saveTimeSlot(Context context, GeofencingEvent geofencingEvent) {
        GeoFenceController controller = new GeoFenceController(context);
        UserTimeSlotsController timeSlotsController = new UserTimeSlotsController(context);
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                if (controller.getGeoLocationBySite(geofence.getRequestId()) != null) {
                    // Each enter opens a new slot holding only timeIn, in local time with the
                    // yyyy-MM-dd'T'HH:mm:ss pattern.
                    UserTimeSlot slot = new UserTimeSlot();
                    slot.siteId = geofence.getRequestId();
                    slot.timeIn = Utils.getLocalTime("yyyy-MM-dd'T'HH:mm:ss");
                    timeSlotsController.saveTimeSlot(slot);
                }
            }
        } else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                if (controller.getGeoLocationBySite(geofence.getRequestId()) != null) {
                    List<UserTimeSlot> slots = timeSlotsController.getTimeSlotsForSite(geofence.getRequestId());
                    // With no earlier slot for the site, the exit is not recorded and no sync is
                    // scheduled.
                    if (slots != null && slots.size() > 0) {

                        // The last slot the controller returns is the one closed: if its timeOut
                        // is empty it gets the exit time, otherwise a separate slot holding only
                        // timeOut is saved. For example, enter then exit fills one slot, while two
                        // exits in a row leave a second slot with just timeOut.
                        UserTimeSlot oldSlot = slots.get(slots.size() - 1);
                        if (oldSlot.timeOut == null) {
                            oldSlot.timeOut = Utils.getLocalTime("yyyy-MM-dd'T'HH:mm:ss");
                            timeSlotsController.saveTimeSlot(oldSlot);
                        } else {
                            UserTimeSlot slot = new UserTimeSlot();
                            slot.siteId = geofence.getRequestId();
                            slot.timeOut = Utils.getLocalTime("yyyy-MM-dd'T'HH:mm:ss");
                            timeSlotsController.saveTimeSlot(slot);
                        }
                        // Scheduled once for each recorded exit fence, so an event with two known
                        // fences asks for two syncs.
                        syncGeoFenceData(context);
                    }
                }
            }
        }
    }

    private void syncGeoFenceData(Context context) {
        // A zero-to-zero execution window asks the dispatcher to run DataSyncJobService once, as
        // soon as it can. mustSchedule throws if the job cannot be scheduled, and this method does
        // not catch it.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job myJob = dispatcher.newJobBuilder()
                .setService(DataSyncJobService.class)
                .setTag("USER_DATA_SYNC")
                .setRecurring(false)
                .setTrigger(Trigger.executionWindow(0, 0))
                .build();
        dispatcher.mustSchedule(myJob);
    }

    private void sendNotification(Context context, GeofencingEvent event) {
        // Get the Ids of each geofence that was triggered.
        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
        List triggeringGeofencesIdsList = new ArrayList();

        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }

        YottaConstants.PUSH_NOTIFICATION_ID++;

        if(YottaConstants.PUSH_NOTIFICATION_ID > 20000){
            YottaConstants.PUSH_NOTIFICATION_ID = 105;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "submit_inspection");

        String geoFenceText = "";

        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            geoFenceText = "Fence Entered";
        } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            geoFenceText = "Fence Exited";
        }

        builder.setColor(ContextCompat.getColor(context, R.color.yotta_secondary_color))
                .setContentTitle(String.format("%s", TextUtils.join(", ", triggeringGeofencesIdsList)))
                .setContentText(geoFenceText)
                .setSmallIcon(R.drawable.icn_guard_notification)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(YottaConstants.PUSH_NOTIFICATION_ID, builder.build());
    }

    /**
     * Maps the transition code to its localized label, using the unknown label for anything other
     * than enter or exit.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return mContext.getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return mContext.getString(R.string.geofence_transition_exited);
            default:
                return mContext.getString(R.string.unknown_geofence_transition);
        }
    }

    /**
     * Looks the site id up in the time-clock location store, creating a new controller per call;
     * null means no match.
     */
    private GeoLocation getGeoLocation(String siteId) {
        return new GeoLocationController(mContext).getGeoLocation(siteId);
    }
}
