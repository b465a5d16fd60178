/*
 * Startup checks that need no server. A launcher start of GoActivity should start GoSplash and
 * BackGroundService, keep the device id as go_uuid, and show LoginFragment with the bundled login
 * page. Device.getLanguage maps the default locale to the language code sent to the server.
 */
package com.dravenex.apps.goproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.activity.GoSplash;
import com.dravenex.apps.goproject.fragment.LoginFragment;
import com.dravenex.apps.goproject.plugin.Device;
import com.dravenex.apps.goproject.plugin.Preference;
import com.dravenex.apps.goproject.service.BackGroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartShowsSplashAndLoginPage() throws Exception {
        GoActivity activity = GoTestSupport.launch().get();

        assertEquals(GoSplash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BackGroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(GoTestSupport.DEVICE_ID, new Preference(GoTestSupport.app()).getString("go_uuid"));
        // Preference returns the id, yet the raw value in "PreferenceFile" does not contain it, so
        // Preference stores values in another form than given.
        String stored = GoTestSupport.app().getSharedPreferences("PreferenceFile", Context.MODE_PRIVATE).getString("go_uuid", "");
        assertFalse(stored.contains(GoTestSupport.DEVICE_ID));
        Fragment fragment = GoTestSupport.shown(activity);
        assertTrue(fragment instanceof LoginFragment);
        assertEquals("file:///android_asset/login.html", shadowOf(GoTestSupport.webView(fragment)).getLastLoadedUrl());

        // The splash is built separately because the test runner does not launch activities from
        // startActivity; it must finish by itself while waitUntil runs the looper.
        GoSplash splash = Robolectric.setupActivity(GoSplash.class);
        GoTestSupport.waitUntil(splash::isFinishing);
    }

    @Test
    public void languageSentToServerFollowsLocale() {
        Device device = new Device(GoTestSupport.app());
        // Traditional Chinese maps to zh-TW, simplified Chinese to zh-CN and Japanese to ja, while
        // German falls back to en.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("zh-TW", device.getLanguage());
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh-CN", device.getLanguage());
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ja", device.getLanguage());
        Locale.setDefault(Locale.GERMANY);
        assertEquals("en", device.getLanguage());
    }
}
