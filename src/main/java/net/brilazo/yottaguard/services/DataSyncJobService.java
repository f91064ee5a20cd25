package net.brilazo.yottaguard.services;

import android.content.Intent;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Job scheduled after a geofence exit: uploads the stored time slots through UserDataSyncService.
 */
public class DataSyncJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        startService(new Intent(this, UserDataSyncService.class));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
