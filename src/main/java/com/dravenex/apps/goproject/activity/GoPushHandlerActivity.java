/*
 * Activity that finishes as soon as it is created and shows nothing of its own.
 */
package com.dravenex.apps.goproject.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class GoPushHandlerActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        finish();
    }
}
