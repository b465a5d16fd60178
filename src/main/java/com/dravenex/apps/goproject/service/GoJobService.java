/*
 * JobDispatcher service with no work: onStartJob returns true, meaning work continues, and
 * onStopJob returns false, so a stopped job is not retried.
 */
package com.dravenex.apps.goproject.service;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class GoJobService extends JobService {
    private static final String TAG = "GoJobService";
    @Override
    public boolean onStartJob(JobParameters job) {
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
