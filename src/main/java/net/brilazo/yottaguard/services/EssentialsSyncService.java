/*
 * When the dispatcher starts the job, an ApplicationEssentials request runs on a DataApiAsyncTask
 * while the job stays open. The result callback replaces the stored essentials through
 * ProfileController and ends the job with jobFinished. A reschedule is asked for when no entity
 * came back or when the string failure callback fires.
 */
package net.brilazo.yottaguard.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;

import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.api.request.ApplicationEssentialsRequest;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.model.ApplicationEssentials;

/**
 * Job scheduled by the inspection home when it is offline: fetches the application essentials
 * once a network is there, and stores them as the home screen does. APP_UPDATED stays set, so the
 * next launch online still fetches the profile again.
 */
public class EssentialsSyncService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        ApplicationEssentialsRequest request = new ApplicationEssentialsRequest();
        request.requestDelegate = new ProfileBuilder<ApplicationEssentials>(new OnRequestListener() {
            @Override
            public <T> void onRequestStart() {
            }

            @Override
            public <T> void onRequestResult(DataResult<T> result) {
                ApplicationEssentials essentials = (ApplicationEssentials) result.entity;
                if (essentials != null) {
                    ProfileController controller = new ProfileController(EssentialsSyncService.this);
                    // The old essentials are deleted before the new ones are saved, so only the
                    // fetched set remains stored.
                    controller.deleteEssentials();
                    controller.saveEssentials(essentials);
                }
                // The second argument asks for a reschedule: true when nothing came back, false
                // once the essentials are stored.
                jobFinished(job, essentials == null);
            }

            @Override
            public <T> void onRequestFail(String message) {
                jobFinished(job, true);
            }

            @Override
            public <T> void onRequestFail(DataResult<T> result) {
            }

            @Override
            public <T> void onRequestUnAuthorized(DataResult<T> result) {
            }
        }, ApplicationEssentials.class);
        request.requestType = ProfileBuilder.ProfileRequestType.GET_APP_ESSENTIALS;
        request.context = this;
        new DataApiAsyncTask(true, this, null).execute(request);
        // Returning true keeps the job running after this method returns; it ends only through
        // jobFinished in a callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the dispatcher to run the job again if it is stopped before
        // jobFinished.
        return true;
    }
}
