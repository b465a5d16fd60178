/*
 * Launches GoActivity as a launcher would, through GoTestSupport.launch, and prints what follows
 * instead of asserting it. It prints the first activity it starts, the fragment in its container,
 * the URL last loaded into that fragment's web view, and the newest alert dialog's message.
 */
package com.dravenex.apps.goproject;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.dravenex.apps.goproject.activity.GoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (see README): does the host's part, launching GoActivity as the launcher does, and
 * prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GoStart {
    @Test
    public void start() {
        GoActivity activity = GoTestSupport.launch().get();
        System.out.println("Started: " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        Fragment fragment = GoTestSupport.shown(activity);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " showing " + fragment.getClass().getSimpleName());
        System.out.println("Web view: " + shadowOf(GoTestSupport.webView(fragment)).getLastLoadedUrl());
        // getLatestAlertDialog gives null when no dialog was shown, hence the "none" branch below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
    }
}
