/*
 * Stand-in for play-services-gcm's GcmNetworkManager (not served by any registry), written from the
 * app's calls: scheduling a task starts its GcmTaskService at once, or, for a task that needs a
 * network, as soon as one is connected; the service runs onRunTask off the main thread. Not the
 * real library.
 */
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
