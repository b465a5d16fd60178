/*
 * A started Service that accepts no binding and, on destroy, stops the showTime runnable by
 * removing its pending posts from the handler.
 */
package com.dravenex.apps.goproject.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.dravenex.apps.goproject.utility.Logcat;

public class BackGroundService extends Service {
    private Handler handler = new Handler();
    private static final String TAG = "BackGroundService";
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {

    }

    @Override
    public void onDestroy() {
        Logcat.d( "Service onDestroy");
        handler.removeCallbacks(showTime);
        super.onDestroy();
    }

    /**
     * Each run reposts itself 1000 ms later, so once posted it keeps repeating until onDestroy
     * removes it.
     */
    private Runnable showTime = new Runnable() {
        @Override
        public void run() {

            handler.postDelayed(this,1000);
        }
    };

}
