/*
 * Push tests: receive builds a RemoteMessage with title, subtitle, url and badge and hands it to
 * GoFirebaseMessagingService, which is expected to schedule jobs with JobScheduler. runJobs then
 * runs each pending job in a new FCMJobService and returns the notifications posted. The tests
 * check notification text and count, the badge broadcast, and that a tapped notification opens the
 * URL in GoActivity. They also check that new tokens are stored and registered only after login.
 */
package com.dravenex.apps.goproject;

import static com.dravenex.apps.goproject.GoTestSupport.app;
import static com.dravenex.apps.goproject.GoTestSupport.launch;
import static com.dravenex.apps.goproject.GoTestSupport.saveLogin;
import static com.dravenex.apps.goproject.GoTestSupport.shown;
import static com.dravenex.apps.goproject.GoTestSupport.signIn;
import static com.dravenex.apps.goproject.GoTestSupport.waitUntil;
import static com.dravenex.apps.goproject.GoTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.fragment.app.Fragment;

import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.fragment.WebFragment;
import com.dravenex.apps.goproject.plugin.Preference;
import com.dravenex.apps.goproject.service.FCMJobService;
import com.dravenex.apps.goproject.service.GoFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerSupport {
    /** Hands a message to the service as Firebase does. */
    private static void receive(String title, String url) {
        // The badge travels as the string "3" and is expected back as badge count 3.
        RemoteMessage message = new RemoteMessage.Builder("400944870695@fcm.googleapis.com")
                .addData("title", title).addData("subtitle", "Review due").addData("url", url).addData("badge", "3").build();
        Robolectric.setupService(GoFirebaseMessagingService.class).onMessageReceived(message);
    }

    /** Runs the scheduled jobs to their end, as the scheduler does, and returns the notifications shown. */
    private static List<Notification> runJobs() throws Exception {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Every pending job must target FCMJobService; only the id and extras are filled in,
            // the other arguments being null, empty or false.
            assertEquals(FCMJobService.class.getName(), job.getService().getClassName());
            FCMJobService jobService = Robolectric.setupService(FCMJobService.class);
            assertTrue(jobService.onStartJob(new JobParameters(null, "", job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null)));
            // onStartJob returning true means the work goes on elsewhere, so wait until the
            // service reports the job finished.
            waitUntil(() -> shadowOf(jobService).getIsJobFinished());
            // Cancelling removes the job so a later runJobs call does not run it again.
            scheduler.cancel(job.getId());
        }
        // Returns every notification posted so far in the test, not only those from these jobs.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static List<Notification> deliver(String title, String url) throws Exception {
        receive(title, url);
        return runJobs();
    }

    @Test
    public void messageWhileLoggedInPostsNotificationThatOpensEip() throws Exception {
        // saveLogin sets is_login, which notifications need; the device is then set offline so
        // launch makes no sign-in request.
        saveLogin(server, "demo", "certification");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<GoActivity> controller = launch();
        // Installed after launch so the badge broadcast has a home app that takes it.
        GoTestSupport.installBadgeLauncher();
        String url = GoTestSupport.fullUrl(server) + "/mobile/task.php?id=5";

        receive("New task", url);
        receive("Task moved", GoTestSupport.fullUrl(server) + "/mobile/task.php?id=6");
        List<Notification> posted = runJobs();
        // Two messages give two notifications, so the second does not replace the first; the first
        // is picked by title since order is not relied on.
        assertEquals(2, posted.size());
        Notification notification = posted.stream()
                .filter(n -> "New task".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("New task", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Review due", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, GoTestSupport.lastBadge());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GoActivity.class.getName(), tap.getComponent().getClassName());

        // The tap intent goes to the running activity; idling runs its posted fragment work, after
        // which EIP should load the notification's URL.
        controller.newIntent(tap);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment eip = shown(controller.get());
        assertTrue(eip instanceof WebFragment);
        assertEquals(url, shadowOf(webView(eip)).getLastLoadedUrl());

        // A URL on another host must leave the same fragment in place, so it is not opened.
        controller.newIntent(new Intent(tap).putExtra("url", "https://elsewhere.example.com/mobile/task.php"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(eip, shown(controller.get()));
    }

    @Test
    public void noNotificationWhileLoggedOutOrWithoutTitle() throws Exception {
        // Logged out, a titled message posts nothing; logged in, an empty title posts nothing
        // either.
        assertTrue(deliver("New task", "").isEmpty());

        new Preference(app()).putBoolean("is_login", true);
        assertTrue(deliver("", "").isEmpty());
    }

    @Test
    public void newTokenIsRegisteredWhileLoggedIn() throws Exception {
        // Logged in with a valid certification, a new token is expected to be stored as go_token
        // and registered with the device id as uuid.
        saveLogin(server, "demo", signIn(server, "demo", "demo123").getString("certification"));
        GoActivity activity = launch().get();
        waitUntil(() -> shown(activity) instanceof WebFragment);

        Robolectric.setupService(GoFirebaseMessagingService.class).onNewToken("token-new");
        waitUntil(() -> server.registrations.containsKey("token-new"));
        assertEquals("token-new", new Preference(app()).getString("go_token"));
        assertEquals(GoTestSupport.DEVICE_ID, server.registrations.get("token-new").getString("uuid"));
    }

    @Test
    public void newTokenIsOnlyStoredWhileLoggedOut() throws Exception {
        // Only the server URL is stored and is_login is not set, so the token should be stored but
        // not sent; the sleep gives any request time to reach the server.
        new Preference(app()).putString("full_server_url", GoTestSupport.fullUrl(server));
        launch();

        Robolectric.setupService(GoFirebaseMessagingService.class).onNewToken("token-out");
        Thread.sleep(300);
        assertEquals("token-out", new Preference(app()).getString("go_token"));
        assertTrue(server.registrations.isEmpty());
    }
}
