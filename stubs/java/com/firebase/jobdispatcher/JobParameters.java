/*
 * Stand-in for the Firebase JobDispatcher library, which no package registry serves: the job
 * description that JobService receives.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
}
