package net.brilazo.yottaguard.services;

import android.app.IntentService;
import android.content.Intent;

import net.brilazo.yottaguard.receivers.GeofenceTransitionsReceiver;

/**
 * Target of the geofence PendingIntent before Android O: handles a transition the same way
 * GeofenceTransitionsReceiver does from O on.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new GeofenceTransitionsReceiver().onReceive(this, intent);
    }
}
