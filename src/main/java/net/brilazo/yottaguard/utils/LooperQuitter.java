package net.brilazo.yottaguard.utils;

import android.os.Handler;

/**
 * Quits a service's background looper once the service is destroyed and every request it sent
 * has answered, since the answers come back on that looper.
 */
public class LooperQuitter {
    private final Handler handler;
    private int requestsInFlight;
    private boolean destroyed;

    public LooperQuitter(Handler handler) {
        this.handler = handler;
    }

    public void requestStarted() {
        requestsInFlight++;
    }

    public void requestEnded() {
        requestsInFlight--;
        quitWhenIdle();
    }

    /**
     * Called from the service's onDestroy. Messages already queued run first, and the looper quits
     * once no request is left to answer.
     */
    public void serviceDestroyed() {
        destroyed = true;
        handler.post(this::quitWhenIdle);
    }

    private void quitWhenIdle() {
        if (destroyed && requestsInFlight == 0) {
            handler.getLooper().quit();
        }
    }
}
