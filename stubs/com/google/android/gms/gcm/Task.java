/*
 * Stand-in for play-services-gcm's GcmNetworkManager (not served by any registry), written from the
 * app's calls: scheduling a task starts its GcmTaskService at once, or, for a task that needs a
 * network, as soon as one is connected; the service runs onRunTask off the main thread. Not the
 * real library.
 */
package com.google.android.gms.gcm;

public abstract class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_ANY = 2;

    final Class<? extends GcmTaskService> service;
    final String tag;
    final int requiredNetwork;

    Task(Class<? extends GcmTaskService> service, String tag, int requiredNetwork) {
        this.service = service;
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
    }
}
