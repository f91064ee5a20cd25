// Stand-in for the app's HTTP API base library (com.generaldevelopers.android.api.base), written from its callers;
// not the real library.
package com.generaldevelopers.android.api.base.async;

import android.content.Context;
import android.os.AsyncTask;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.net.ConnectException;

/**
 * Starts each request through its delegate builder off the calling thread; the builder's
 * callbacks still come back on the looper that created it.
 */
public class DataApiAsyncTask extends AsyncTask<AbstractDataRequest, Void, Void> {
    private final boolean checkNetwork;
    private final Context context;

    /**
     * @param checkNetwork when true and no network is up, each request fails at once instead of being sent
     * @param tag          unused (every caller passes null)
     */
    public DataApiAsyncTask(boolean checkNetwork, Context context, Object tag) {
        this.checkNetwork = checkNetwork;
        this.context = context;
    }

    @Override
    protected Void doInBackground(AbstractDataRequest... requests) {
        for (AbstractDataRequest request : requests) {
            if (checkNetwork && !NetworkConnection.isConnectedToNetwork(context)) {
                // start, then the failure, as for a request that could not connect
                request.requestDelegate.sendStartMessage();
                request.requestDelegate.sendFailureMessage(0, null, null, new ConnectException("No network connection"));
            } else {
                request.requestDelegate.execute(request);
            }
        }
        return null;
    }
}
