/*
 * Stand-in for play-services-gcm's GcmNetworkManager (not served by any registry), written from the
 * app's calls: scheduling a task starts its GcmTaskService at once, or, for a task that needs a
 * network, as soon as one is connected; the service runs onRunTask off the main thread. Not the
 * real library.
 */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.requiredNetwork);
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private int requiredNetwork = NETWORK_STATE_ANY;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        /**
         * The stand-in runs a task as soon as it may: the window is not kept.
         */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
