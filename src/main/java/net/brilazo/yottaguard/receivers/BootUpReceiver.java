/*
 * Restores geofences after the device boots, since registrations do not survive a restart. When
 * the user is logged in and the saved profile needs geofencing, onReceive keeps the context,
 * builds the fence list from stored GeoLocations and connects a GoogleApiClient. onConnected then
 * adds the fences through the client-based GeofencingApi. The context and list are fields because
 * the callback runs later on the same instance.
 */
package net.brilazo.yottaguard.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.controller.GeoFenceController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.model.GeoLocation;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.services.GeofenceTransitionsIntentService;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;

public class BootUpReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Context mContext;
    /**
     * Created for each qualifying broadcast; the GeofencingApi call in onConnected passes it
     * along.
     */
    private GoogleApiClient mGoogleApiClient;
    private ArrayList<Geofence> mGeofenceList;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        YLog.d("Boot Receiver", "Boot intent received.");

        ProfileController controller = new ProfileController(context);
        UserProfile profile = controller.getProfile();


        // Nothing is built or connected unless all three conditions hold, so onConnected can only
        // run after the list exists.
        if (PrefManager.getBool(context, "IS_LOGGED_IN", false) != false && profile != null && profile.needGeofence) {
            checkForGeoFenceSetUp();

            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();

        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            YLog.d("Recreating GeoFence", " Size" + mGeofenceList.size());
            if (mGeofenceList != null && mGeofenceList.size() > 0) {
                // Uses the client-based GeofencingApi, so mGoogleApiClient must still be
                // connected. The result callback receives the Status and takes no action on it.
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        getGeofencingRequest(mGeofenceList),
                        getGeofencePendingIntent()
                ).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
            }
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Same construction as the update receiver: one circular enter/exit fence per saved site,
     * using the site id as request id plus the stored radius and expiry. Each call starts a fresh
     * list.
     */
    private void checkForGeoFenceSetUp() {
        mGeofenceList = new ArrayList<>();
        GeoFenceController controller = new GeoFenceController(mContext);
        List<GeoLocation> geoLocations = controller.getAllGeoLocations();

        for (GeoLocation location : geoLocations) {
            mGeofenceList.add(new Geofence.Builder()
                    .setRequestId(location.siteId)
                    .setCircularRegion(location.latitude, location.longitude, location.geoRadius)
                    .setExpirationDuration(location.expires)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
    }

    /**
     * With INITIAL_TRIGGER_ENTER, a device already inside a fence at boot gets an enter transition
     * as soon as the fence is added.
     */
    protected GeofencingRequest getGeofencingRequest(ArrayList<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Reads mContext, so it is valid only after onReceive has run. It targets the transitions
     * receiver from API 26 and the intent service before that, always with request code 0.
     */
    protected PendingIntent getGeofencePendingIntent() {
        // Android 12+ refuses a PendingIntent without a mutability flag; location services fill this one in.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(mContext, GeofenceTransitionsReceiver.class);
            return PendingIntent.getBroadcast(mContext, 0, intent, flags);
        }

        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(mContext, 0, intent,  flags);
    }
}
