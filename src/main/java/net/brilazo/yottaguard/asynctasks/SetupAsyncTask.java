/*
 * Puts one AsyncTask round trip in front of the splash screen's next step. doInBackground does
 * nothing and returns null, then onPostExecute calls goToNextScreen on the stored SplashActivity
 * on the UI thread.
 */
package net.brilazo.yottaguard.asynctasks;

import android.os.AsyncTask;

import net.brilazo.yottaguard.activities.SplashActivity;

public class SetupAsyncTask extends AsyncTask<Void, Void, Void> {

    private SplashActivity mSplashScreen;

    public SetupAsyncTask(SplashActivity mainActivity) {
        mSplashScreen = mainActivity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        mSplashScreen.goToNextScreen();
    }
}
