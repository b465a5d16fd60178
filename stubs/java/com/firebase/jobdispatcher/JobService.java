/*
 * Stand-in for the Firebase JobDispatcher library, which no package registry serves: the job
 * service base that GoJobService extends. Nothing in the app dispatches jobs to it.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
