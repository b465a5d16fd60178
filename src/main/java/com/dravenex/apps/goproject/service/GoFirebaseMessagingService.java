/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is broadcast in-process and saved
 * through Preference under go_token. A data message's title, subtitle, url and badge values are
 * copied into a bundle and passed to NotificationHandler. On API 26 and up this happens later,
 * through a JobScheduler job that FCMJobService runs; on older versions it happens at once. Job
 * ids come from a static counter shared by every instance in the process.
 */
package com.dravenex.apps.goproject.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravenex.apps.goproject.R;
import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.plugin.Preference;
import com.dravenex.apps.goproject.utility.Logcat;

import java.util.Map;

public class GoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "GoFirebaseMsgService";
    /**
     * Set in onCreate; onNewToken uses it, so it must exist before any token callback.
     */
    private LocalBroadcastManager broadcaster;
    private static final int FIRST_JOB_ID = 4097;
    // The id of the next job; each message gets its own, from FIRST_JOB_ID on.
    private static int jobId = FIRST_JOB_ID;


    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token2");
        Context context = getApplicationContext();
        Preference preference = new Preference(context);
        // Handed to GoActivity before it is stored, so that a running GoActivity sees a new token.
        broadcaster.sendBroadcastSync(new Intent("GoToken").putExtra("token", token));
        preference.putString("go_token",token);
    }


    /**
     * Called when message is received.
     * */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a data payload are ignored by this method.
        if (remoteMessage.getData().size() > 0) {
            Map<String,String> data = remoteMessage.getData();
            // Missing keys give null, and those nulls are put into the bundle as they are.
            String title = data.get("title");
            String subtitle = data.get("subtitle");
            String url = data.get("url");
            String badge = data.get("badge");
            Context context = getApplicationContext();
            Logcat.d("GoFirebaseMessagingService: onMessageReceived: " + title + " subtitle: " + subtitle + " url: " + url + " badge: " + badge);
            // On API 26 and up, the values go into a PersistableBundle attached to the job; below
            // that they are handled on the current thread before this method returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PersistableBundle persistableBundle = new PersistableBundle();
                persistableBundle.putString("title", title);
                persistableBundle.putString("subtitle", subtitle);
                persistableBundle.putString("url", url);
                persistableBundle.putString("badge", badge);

                // The job runs no sooner than 1 s and no later than 15 s after scheduling. Each
                // message has a job id of its own, so a still-pending job is not replaced.
                final JobInfo jobInfo = new JobInfo.Builder(jobId++, new ComponentName(context.getPackageName(), FCMJobService.class.getName()))
                        .setOverrideDeadline(15 * 1000L)
                        .setMinimumLatency(1000)
                        .setExtras(persistableBundle).build();

                final JobScheduler jobScheduler = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE));

                jobScheduler.schedule(jobInfo);
            } else {
                // The same four keys as on the job path, so NotificationHandler reads them the
                // same way whichever container holds them.
                BundleCompat bundle = new BundleCompatBundle();
                bundle.putString("title", title);
                bundle.putString("subtitle", subtitle);
                bundle.putString("url", url);
                bundle.putString("badge", badge);
                NotificationHandler.handleNotification(context, bundle);
            }


        }
    }

    /**
     * Builds a notification that reopens GoActivity and clears the activities above it in the
     * task. The pending intent uses request code 0 and FLAG_ONE_SHOT, so it can fire only once.
     */
    private void sendNotification(String title,String messageBody) {
        Intent intent = new Intent(this, GoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The same resource-backed channel id serves both the builder and the channel created
        // below.
        String channelId = getString(R.string.default_notification_channel_id);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every call.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
