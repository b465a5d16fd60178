package com.dravenex.apps.goproject;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.plugin.Preference;
import com.dravenex.apps.goproject.service.HttpConnectionRequest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import goserver.GoServer;

/**
 * What the tests share: the device, the launcher's start, a saved login and the server stand-in.
 */
final class GoTestSupport {
    static final String DEVICE_ID = "0123456789abcdef";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's start of GoActivity on a device with an id. */
    static ActivityController<GoActivity> launch() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Each test has storage folders of its own, but FileProvider keeps the first test's roots.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(GoActivity.class, launch).setup();
    }

    static String fullUrl(GoServer server) {
        return "http://127.0.0.1:" + server.port() + GoServer.DIRECTORY;
    }

    /** Signs in at the server as the login page does and returns its reply. */
    static JSONObject signIn(GoServer server, String username, String password) throws Exception {
        HttpConnectionRequest request = new HttpConnectionRequest(fullUrl(server) + "/api/go/login");
        request.sendPost(new JSONObject().put("username", username).put("password", password)
                .put("language", "en").put("uuid", DEVICE_ID));
        return new JSONObject(request.getResponseText());
    }

    /** What the login page leaves stored after a login at the server. */
    static void saveLogin(GoServer server, String username, String certification) {
        Preference preference = new Preference(app());
        preference.putString("full_server_url", fullUrl(server));
        preference.putString("display_server_url", "127.0.0.1:" + server.port());
        preference.putString("go_username", username);
        preference.putString("go_certification", certification);
        preference.putBoolean("is_login", true);
    }

    /** Another app's activity that answers the intent. */
    static void installActivity(Intent intent, String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A home app that takes badge counts. */
    static void installBadgeLauncher() {
        installActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home", "com.example.home.Launcher");
        ComponentName receiver = new ComponentName("com.example.home", "com.example.home.BadgeReceiver");
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The newest badge count sent to the home app, -1 for none. */
    static int lastBadge() {
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    static Fragment shown(GoActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static WebView webView(Fragment fragment) {
        return fragment.getView().findViewById(R.id.web_view);
    }

    /** Runs the main looper until the condition holds, for the app's network threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private GoTestSupport() {
    }
}
