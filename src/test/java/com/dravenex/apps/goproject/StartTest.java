package com.dravenex.apps.goproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.activity.GoSplash;
import com.dravenex.apps.goproject.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartShowsSplashAndLoginPage() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<GoActivity> controller = Robolectric.buildActivity(GoActivity.class, launch).setup();
        GoActivity activity = controller.get();

        assertEquals(GoSplash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof LoginFragment);
        WebView webView = fragment.getView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/login.html", shadowOf(webView).getLastLoadedUrl());
    }
}
