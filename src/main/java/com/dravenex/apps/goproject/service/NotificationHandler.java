/*
 * Turns an incoming push message into a system notification that opens GoActivity, and updates the
 * launcher badge count. handleNotification reads the title, subtitle, url and badge strings from
 * the bundle and copies them into the activity intent. It posts only when the title is non-empty
 * and the user is logged in. Two static counters are shared across calls: NOTIFICATION_ID gives
 * each posted notification and its pending intent a new id, and unread supplies the number shown
 * on it. Both start at 0 in each new process.
 */
package com.dravenex.apps.goproject.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.dravenex.apps.goproject.R;
import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.plugin.Preference;
import com.dravenex.apps.goproject.utility.Logcat;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationHandler {

    public static final String NOTIFICATION_CHANNEL_ID = "goprojectplus_notification_channel";

    public static final String MESSAGE_TITLE_KEY = "title";
    public static final String MESSAGE_SUBTITLE_KEY = "subtitle";
    public static final String URL_KEY = "url";
    public static final String BADGE_KEY = "badge";

    /**
     * Used first as the PendingIntent request code and then as the notify id, after which it is
     * incremented. For example, the first posted notification uses 0 and the next uses 1.
     */
    public static int NOTIFICATION_ID;
    /**
     * Increased before each post, so the first notification shows 1 and the second shows 2.
     * Nothing in this class lowers it.
     */
    public static int unread = 0;

    /**
     * Sets the badge and posts the notification only when the title is non-empty and the
     * "is_login" preference is true.
     */
    public static void handleNotification(Context context, BundleCompat bundle){

        Logcat.d("Preparing to handle notification.");

        String title = bundle.getString(MESSAGE_TITLE_KEY);
        String subtitle=bundle.getString(MESSAGE_SUBTITLE_KEY);
        String url=bundle.getString(URL_KEY);
        String badge=bundle.getString(BADGE_KEY);

        Logcat.d("Got message: "+title+" sub: "+subtitle+" url: "+url+" badge: "+badge);

        Intent notifyIntent = new Intent(context, GoActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing GoActivity is reused and the activities above
        // it are removed, instead of a second copy being stacked.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        notifyIntent.putExtra(MESSAGE_TITLE_KEY, title);
        notifyIntent.putExtra(MESSAGE_SUBTITLE_KEY, subtitle);
        notifyIntent.putExtra(URL_KEY, url);
        notifyIntent.putExtra(BADGE_KEY, badge);
        // The notification's own id is the request code, so each notification keeps its own extras.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                context, NOTIFICATION_ID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        boolean isLoggedIn = false;

        Preference preferences = new Preference(context.getApplicationContext());
        isLoggedIn = preferences.getBoolean("is_login");

        Logcat.d("Is logged In: "+isLoggedIn);
        if(title!=null && !title.isEmpty() && isLoggedIn) {

            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // If on Oreo then notification required a notification channel.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not reset it, so calling this on
                // every message keeps any settings the user changed.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Go+ Notification", NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.setDescription("GoProject+");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setVibrationPattern(new long[]{0, 150, 100, 150, 100, 150});
                notificationChannel.enableVibration(true);

                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder mBuilder = null;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setVibrate(new long[] { 0, 150, 100, 150, 100, 150 })
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(title)
                            .setContentText(subtitle)
                            .setAutoCancel(true)
                            .setNumber(++unread);

                      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                          mBuilder.setColor(context.getResources().getColor(R.color.colorAccent));
                      }

                      mBuilder.setContentIntent(notifyPendingIntent);
            } else {
                Logcat.d("Building Notification... ");
                // This builder, which takes no channel id, is used only below Android O. There,
                // sound, vibration and lights are set on the notification itself.
                mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setAutoCancel(true)
                        .setContentText(subtitle)
                        .setVibrate(new long[] { 0, 150, 100, 150, 100, 150 })
                        .setLights(Color.GREEN, 3000, 3000)
                        .setNumber(++unread);

                // This branch can run below Lollipop, so the accent color is only applied on
                // Lollipop and later.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    mBuilder.setColor(context.getResources().getColor(R.color.colorAccent));
                }

                mBuilder.setContentIntent(notifyPendingIntent);
            }

            Logcat.d("Building notification...");
            // Built before the badge step because the Xiaomi branch needs the Notification object
            // to attach the count to.
            Notification notification = mBuilder.build();

            // Badge counter for qualified devices
            if (ShortcutBadger.isBadgeCounterSupported(context)) {

                Logcat.d("ShortcutBadger counter supported...");
                // badge must be a decimal integer string. "3" sets the launcher count to 3, and a
                // missing or empty value leaves the count as it is. A non-numeric value makes
                // parseInt throw NumberFormatException, so the notification is never posted.
                if (badge != null && !badge.isEmpty()) {
                    ShortcutBadger.applyCount(context, Integer.parseInt(badge));
                }

            } else if ( Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {

                Logcat.d("ShortcutBadger counter Xiaomi supported..." + badge);
                // On Xiaomi the count travels with the notification itself, so a missing badge is
                // sent as 0 rather than skipped.
                if (badge != null && !badge.isEmpty()) {
                    ShortcutBadger.applyNotification(context, notification, Integer.parseInt(badge));
                } else {
                    ShortcutBadger.applyNotification(context, notification, 0);
                }
            }

            // The fixed tag plus a new id means each message adds a notification instead of
            // replacing the last one. The post-increment keeps this id equal to the pending
            // intent's request code.
            mNotificationManager.notify("notify_goprojectplus", NOTIFICATION_ID++, notification);
        }

        Logcat.d("Notification is handled successfully.");
    }
}
