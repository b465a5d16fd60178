/*
 * Splash activity that shows its layout at 90% opacity and closes itself after about one second,
 * ignoring Back meanwhile.
 */
package com.dravenex.apps.goproject.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dravenex.apps.goproject.R;
import com.dravenex.apps.goproject.utility.Logcat;

public class GoSplash extends AppCompatActivity {
    private static final String TAG = "GoSplash";
    private static final int DEFAULT_SPLASHSCREEN_DURATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.d("Splash On Create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_splash);
        LinearLayout splashLayout = findViewById(R.id.go_splash_activity);
        splashLayout.setAlpha(0.9f);

        // The wait runs on a separate thread so the UI thread is not blocked; finish() follows the
        // sleep, or comes at once if the sleep is interrupted.
        new Thread(new Runnable() {


            @Override
            public void run() {

                try {
                    Thread.sleep(DEFAULT_SPLASHSCREEN_DURATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();

            }

        }).start();
    }

    /**
     * Left empty so Back cannot dismiss the splash before the timer closes it.
     */
    @Override
    public void onBackPressed() {

    }

}
