/*
 * Runs a scheduled job that wraps the job's extras as a BundleCompat and passes them to
 * NotificationHandler. This work happens on a new thread named OS_JOBSERVICE_BASE, which then
 * reports the job finished.
 */
package com.dravenex.apps.goproject.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.dravenex.apps.goproject.utility.Logcat;

//JobService to be scheduled by the JobScheduler.
public class FCMJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logcat.d("----------------------- FCMJobService.onStartJob");
        // With no extras there is nothing to handle; returning false tells the system the job is
        // already done.
        if (jobParameters.getExtras() == null)
            return false;

        final JobService jobService = this;

        new Thread(new Runnable() {
            public void run() {
                Logcat.d("----------------------- FCMJobService running job");
                NotificationHandler.handleNotification(jobService, new BundleCompatPersistableBundle(jobParameters.getExtras()));
                // false asks for no reschedule; the job counts as running until this call.
                jobFinished(jobParameters, false);
            }
        }, "OS_JOBSERVICE_BASE").start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the system to reschedule the job if it is stopped before finishing.
        return true;
    }
}
