/*
 * Runs the GCM network task that resumes pending work-order updates once connectivity returns.
 * onRunTask clears JOB_SCHEDULED and starts InProgressUpdateService unless it or
 * UpdateWOSubmitService is already running. The library calls onInitializeTasks when scheduled
 * tasks were cleared, as after an app update, and it reschedules the job if the flag still shows
 * one pending.
 */
package net.brilazo.yottaguard.templatewo.services;

import android.content.Intent;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;

public class UpdateWorkOrderService extends GcmTaskService {
    private static final String TAG = "UpdateWorkOrderService";

    @Override
    public void onInitializeTasks() {
        if (PrefManager.getBool(this, "JOB_SCHEDULED", false)) {
            YLog.d(TAG, "Job is created back after app update");
            Utils.scheduleWOUpdateJob(this, TAG);
        }
        super.onInitializeTasks();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        YLog.d(TAG, "Started update as we got network back");
        PrefManager.saveBool(this, "JOB_SCHEDULED", false);
        if (!InProgressUpdateService.isServiceRunning(this) && !UpdateWOSubmitService.isServiceRunning(this)) {
            Intent inProgressService = new Intent(this, InProgressUpdateService.class);
            startService(inProgressService);
        }
        // 0 is GcmNetworkManager.RESULT_SUCCESS, so the task is not retried.
        return 0;
    }
}
