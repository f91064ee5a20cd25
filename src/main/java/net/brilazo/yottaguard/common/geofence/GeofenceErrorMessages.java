/*
 * Maps a geofencing status code to a localized message from the app's strings. It handles three
 * codes and gives a generic message for any other.
 */
package net.brilazo.yottaguard.common.geofence;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

import net.brilazo.yottaguard.R;

/**
 * Turns a geofencing status code into a message for the log or the user.
 */
public class GeofenceErrorMessages {

    /**
     * Not meant to be created; getErrorString is static.
     */
    private GeofenceErrorMessages() {
    }

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return context.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getString(R.string.geofence_too_many_pending_intents);
            // Any other code falls here, including codes with no error, and gets the generic
            // message.
            default:
                return context.getString(R.string.unknown_geofence_error);
        }
    }
}
