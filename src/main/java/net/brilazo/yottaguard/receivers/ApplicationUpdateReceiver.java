/*
 * Runs when the app package has been replaced. It applies one-off changes tied to the new
 * versionCode, and flags the app as updated when the saved profile lacks application essentials.
 * For a logged-in user whose profile needs geofences, it also re-registers the saved ones.
 * onReceive stores the context and builds the geofence list in fields, then connects a
 * GoogleApiClient. onConnected reads those fields to add the geofences through the geofencing
 * client and always disconnects afterwards. The list must therefore be built before connect() is
 * called.
 */
package net.brilazo.yottaguard.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.controller.GeoFenceController;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.model.GeoLocation;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.services.GeofenceTransitionsIntentService;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;

public class ApplicationUpdateReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private GoogleApiClient mGoogleApiClient;
	private ArrayList<Geofence> mGeofenceList;
    private Context mContext;

    @Override
	public void onReceive(Context context, Intent intent) {
		// PACKAGE_REPLACED names the package in its data Uri; MY_PACKAGE_REPLACED (the one a
		// manifest receiver gets from Android O on) is only sent for this app and has no data.
		Uri receivedUri = intent.getData();
        mContext = context;
        // Stays null if the package lookup fails, which skips both version checks below.
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) || receivedUri.toString().equals("package:"+context.getPackageName())) {
            // Only an update that lands exactly on versionCode 6 sets APP_UPDATED here; the
            // profile check further down can set it for other versions.
            if(info != null && info.versionCode == 6){
                PrefManager.saveBool(context, "APP_UPDATED",true);
            }

            // Exactly versionCode 16 marks every stored inspection as needing a signature.
            if(info != null && info.versionCode == 16){
                YLog.d(ApplicationUpdateReceiver.class.getSimpleName(), "Application got updated to optional siganature");
                updateDraftsForSubmission(context);
            }

            ProfileController controller = new ProfileController(context);
            UserProfile profile = controller.getProfile();

            // Geofences are rebuilt only when the user is logged in, the stored profile exists and
            // the profile asks for geofencing.
            if (PrefManager.getBool(context, "IS_LOGGED_IN", false) != false && profile != null &&  profile.needGeofence) {
				checkForGeoFenceSetUp();

				// Connecting is asynchronous; registration happens in onConnected once the client
				// is ready.
				mGoogleApiClient = new GoogleApiClient.Builder(context)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(LocationServices.API)
						.build();

				mGoogleApiClient.connect();
			}

            // Runs for any version: a profile saved without application essentials also sets
            // APP_UPDATED.
            if(profile != null && profile.applicationEssentials == null ){
                PrefManager.saveBool(context, "APP_UPDATED",true);
                YLog.d("Essentials", "app updated for essentials");
            }
		}
	}

	private void updateDraftsForSubmission(Context context) {
        InspectionController controller = new InspectionController(context);
        // Loops over a copy of the controller's list, saving each inspection back with the
        // signature flag set; an empty list saves nothing.
        ArrayList<Inspection> inspections = new ArrayList<>(controller.getAllInspections());
        for (Inspection inspection : inspections){
            inspection.isSignatureRequired = true;
            controller.saveInspection(inspection);
        }
    }

    /**
     * Turns every saved GeoLocation into a circular fence keyed by its site id and watched for
     * both enter and exit. The site id comes back as the request id in transition events. The list
     * is replaced, not appended to, on each call.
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
	 * INITIAL_TRIGGER_ENTER makes location services report an enter right away for any fence the
	 * device is already inside when it is added.
	 */
	protected GeofencingRequest getGeofencingRequest(ArrayList<Geofence> geofenceList) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofences(geofenceList);
		return builder.build();
	}

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the receiver (API 26+) or IntentService that handles geofence transitions.
     */
    protected PendingIntent getGeofencePendingIntent(Context context) {
        // From API 26 on, transitions go to a broadcast receiver; earlier versions use the
        // IntentService.
        // Android 12+ refuses a PendingIntent without a mutability flag; location services fill this one in.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Both branches use request code 0 with FLAG_UPDATE_CURRENT, so repeated registrations
        // reuse one PendingIntent per target rather than creating new ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, GeofenceTransitionsReceiver.class);
            return PendingIntent.getBroadcast(context, 0, intent, flags);
        }

        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(context, 0, intent,  flags);

    }

	@Override
	public void onConnected(Bundle bundle) {
		try {
			// An empty or unbuilt list means there is nothing to add, but the client is still
			// disconnected in finally.
			if (mGeofenceList != null && mGeofenceList.size() > 0) {
                YLog.d("Recreating GeoFence", " Size" + mGeofenceList.size());
				LocationServices.getGeofencingClient(mContext)
						.addGeofences(getGeofencingRequest(mGeofenceList), getGeofencePendingIntent(mContext));
			}
		} catch (SecurityException securityException) {
			// Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
			Log.e(ApplicationUpdateReceiver.class.getSimpleName(), "Geofences not re-registered: location permission missing", securityException);
		} finally {
			// Disconnecting here makes the client one-shot: it connects once per broadcast only to
			// add the fences.
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mGoogleApiClient.disconnect();
	}
}
