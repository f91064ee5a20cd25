/*
 * Schedules the background work-order update job, meant for the no-network case, when the service
 * is started. It does nothing if the JOB_SCHEDULED preference already shows a pending job. Each
 * intent is handled on the IntentService worker thread.
 */
package net.brilazo.yottaguard.templatewo.services;

import android.app.IntentService;
import android.content.Intent;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;

public class CreateJobService extends IntentService {

    private static final String TAG = CreateJobService.class.getSimpleName();

    public CreateJobService() {
        super(CreateJobService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        YLog.d(TAG, "Job Created for No Network case");
        if (!PrefManager.getBool(this, "JOB_SCHEDULED", false))
            Utils.scheduleWOUpdateJob(this, getString(R.string.update_wo_inprogress));
    }
}
