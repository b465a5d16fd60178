/*
 * Wraps device queries and runtime permission requests for a given Context: it maps the default
 * locale to one of five language codes, reads ANDROID_ID, builds a display name from Build fields
 * and compares the SDK level. On Marshmallow and later, the require*Permission methods check
 * grants against the stored context. They then either report an immediate grant by calling the
 * activity's onRequestPermissionsResult themselves, or ask the system, which calls back later, so
 * a caller handles both cases in that one callback. Below Marshmallow they only log, and no
 * callback follows.
 */
package com.dravenex.apps.goproject.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravenex.apps.goproject.utility.Logcat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Device {
    /**
     * Used for permission checks and the content resolver; the Activity passed to each require
     * method is used only for requesting and reporting.
     */
    private Context context;

    private static final String TAG = "Device";

    private final int MARSHMALLOW_VERSION_SDK_INT = Build.VERSION_CODES.M;

    private Context activity;

    public Device(Context context) {
        this.context = context;
    }

    /**
     * Lowercases Locale.toString() and matches whole values, so only an exact locale string maps:
     * "ja_JP" gives "ja" but "ja" alone falls to "en". Any "zh_" locale is folded first, with
     * "zh_TW" giving "zh-TW" and "zh_CN" giving "zh-CN".
     */
    public String getLanguage() {
        String deviceLanguage = Locale.getDefault().toString();
        Logcat.d("Language = " + deviceLanguage);
        String language = deviceLanguage.toLowerCase();

        // Checked before the general zh_ prefix, which would otherwise turn Traditional locales
        // into zh-CN.
        if (language.startsWith("zh_hant") || language.startsWith("zh_tw"))
            language = "zh-TW";
        else if (language.startsWith("zh_"))
            language = "zh-CN";

        switch (language) {
            case "zh-CN":
                return "zh-CN";
            case "zh-TW":
                return "zh-TW";
            case "ja_jp":
                return "ja";
            case "th_th":
                return "th";
            default:
                return "en";
        }
    }

    public String getUuid() {
        String uuid = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
        Logcat.d("UUID = " + uuid);
        return uuid;
    }

    /**
     * The prefix test is case-sensitive: manufacturer "foo" with model "foo X" gives "Foo X",
     * while model "Bar 1" gives "Foo Bar 1".
     */
    public String getName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            String deviceName = capitalize(model);
            Logcat.d("Device = " + deviceName);
            return deviceName;
        } else {
            String deviceName = capitalize(manufacturer) + " " + model;
            Logcat.d("Device = " + deviceName);
            return deviceName;
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves other characters as
     * they are. Non-letters do not reset the flag, so "9abc def" becomes "9Abc Def". Null or empty
     * input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    /**
     * Exact complement of isLessMarshmallow; both compare against Build.VERSION_CODES.M.
     */
    public Boolean isGreaterEqualMarshmallow() {
        return Build.VERSION.SDK_INT >=  MARSHMALLOW_VERSION_SDK_INT;
    }

    public Boolean isLessMarshmallow() {
        return Build.VERSION.SDK_INT <  MARSHMALLOW_VERSION_SDK_INT;
    }

    public Boolean isGreaterEqualKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * REQUEST_CODE_PERMISSION comes back unchanged in the callback, whether the grant is reported
     * directly here or by the system after the prompt.
     */
    public void requireStoragePermission(Activity activity, int REQUEST_CODE_PERMISSION) {
        if( isGreaterEqualMarshmallow() ) {
            boolean result = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (result) {
                Log.d(TAG, "Permission is granted");
                // Called directly, not by the system, so the activity sees the same callback it
                // would get after a user grant.
                activity.onRequestPermissionsResult(REQUEST_CODE_PERMISSION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
            }
            else {
                Log.d(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSION);
            }
        }
        else {
            Log.d(TAG, "Permission is granted");
        }
    }

    public void requireCameraPermission( Activity activity, int REQUEST_CODE_PERMISSION) {
        if( isGreaterEqualMarshmallow() ){
            boolean result = (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            if (result) {
                Log.d(TAG, "Camera Permission is granted");
                activity.onRequestPermissionsResult(REQUEST_CODE_PERMISSION, new String[]{Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
            }
            else {
                Log.d(TAG, "Camera Permission is revoked");
                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.CAMERA }, REQUEST_CODE_PERMISSION);
            }
        }
        else {
            Log.d(TAG, "Camera Permission is granted");
        }
    }

    /**
     * Only permissions still missing are requested, so the callback may list one or two. When both
     * are already held, the direct report lists both as granted.
     */
    public void requireCameraAndStoragePermission( Activity activity, int REQUEST_CODE_PERMISSION) {
        if( isGreaterEqualMarshmallow() ){
            List<String> permissions = new ArrayList<>();
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)              != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA);
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)        != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissions.size() == 0) {
                Log.d(TAG, "Camera And Storage Permission are granted");
                activity.onRequestPermissionsResult(REQUEST_CODE_PERMISSION, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            }
            else {
                Log.d(TAG, "Camera And/or Storage Permission are needed");
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSION);
            }
        }
        else {
            Log.d(TAG, "Camera And Storage Permission are granted");
        }
    }

    /**
     * Only the fine location permission is checked and requested.
     */
    public void requireGeolocationPermission( Activity activity, int REQUEST_CODE_PERMISSION) {
        if( isGreaterEqualMarshmallow() ){
            boolean result = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (result) {
                Log.d(TAG, "Permission is granted");
                activity.onRequestPermissionsResult(REQUEST_CODE_PERMISSION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
            }
            else {
                Log.d(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE_PERMISSION);
            }
        }
        else {
            Log.d(TAG, "Permission is granted");
        }
    }
}
