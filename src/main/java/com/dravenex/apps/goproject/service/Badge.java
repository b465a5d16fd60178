/*
 * Sets the app icon's badge number through whichever launcher mechanism matches the device. The
 * constructor finds this package's launcher activity class. Once per process, it also derives a
 * model string and a brand key from Build fields. setCount switches on that brand key and then
 * sends a broadcast, writes to or calls a content provider, or sets a count on a notification
 * through reflection. Most paths pass the package name and launcher class name, which together
 * identify the icon. Many failures are caught and printed rather than thrown to the caller.
 */
package com.dravenex.apps.goproject.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dravenex.apps.goproject.utility.Logcat;

import java.lang.reflect.Field;
import java.util.List;

public class Badge {
    private static final String TAG = "Badge";
    /**
     * Source of the package manager, content resolver and broadcasts; held for the object's whole
     * lifetime.
     */
    Context context;
    /**
     * Launcher activity name of this package, filled by init; it stays empty when no launcher
     * activity of this package is found.
     */
    String class_name = "";
    String package_name = "";
    /**
     * Static, so the first Badge computes it and every later instance in the process reuses it.
     */
    static String device_model;
    static String device_brand;
    /**
     * Created on first use in the provider-insert branch of setCount, then reused for later calls.
     */
    private AsyncQueryHandler mQueryHandler;
    /**
     * Cached result of resolving the home activity; its icon resource is used for the badge
     * notification.
     */
    private ResolveInfo resolveInfo;
    /**
     * init runs here, so class_name and the static device fields are ready before any setCount
     * call.
     */
    public Badge(Context context){
        this.context = context;
        package_name = context.getPackageName();
        init();
    }


    /**
     * Init launcher activity class name and device model and brand.
     */
    private void init(){
        PackageManager pm = context.getPackageManager();
        Intent startMain = new Intent("android.intent.action.MAIN");
        startMain.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(startMain, 0);
        // Every launcher activity on the device is scanned. If this package has more than one, the
        // last one returned wins, because each match overwrites class_name.
        for(ResolveInfo resolveInfo : resolveInfos){
            if(resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(package_name)){
                class_name = resolveInfo.activityInfo.name;
            }
        }

        // The null checks make the Build lookup happen once per process; model must be computed
        // before brand, because the brand is derived from it.
        if(device_model == null) {
            device_model = getDeviceModel();
            Logcat.d( device_model + "");
        }

        if(device_brand == null) {
            device_brand = getDeviceBrand(device_model);
            Logcat.d( device_brand + "");
        }


    }


    /**
     * Set specified count.
     */
    public void setCount(int count){
        // device_brand is never null here, because getDeviceBrand returns a literal on every path
        // and init runs in the constructor. Keys without a case of their own fall to default,
        // which shares its block with lg. Labels placed after default are still reached by their
        // own value.
        switch (device_brand){
            case "samsung":
                Logcat.d("Set badge count: samsung");
                // From API 21 on, a broadcast is used, and it is sent only if some receiver
                // handles it. Older versions write the count into the launcher's badge content
                // provider instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                    intent.putExtra("badge_count", count);
                    intent.putExtra("badge_count_package_name", context.getPackageName());
                    intent.putExtra("badge_count_class_name", class_name);
                    if(canResolveBroadcast(intent)){
                        context.sendBroadcast(intent);
                    }
                }else {
                    String[] project = { "_id", "class" };
                    Uri uri = Uri.parse("content://com.sec.badge/apps?notify=true");
                    ContentResolver contentResolver = context.getContentResolver();

                    Cursor cursor = null;
                    try {
                        // A null cursor skips all updates and the insert.
                        cursor = contentResolver.query(uri, project, "package=?", new String[] { package_name }, null);
                        if (null != cursor) {
                            boolean isExist = false;

                            // Each existing row for this package gets the new count, whatever its
                            // class. If none of those rows has class_name, one row with package,
                            // class and count is inserted. Example: rows for classes A and B, with
                            // class_name C, update both and then insert C.
                            while (cursor.moveToNext()) {
                                int _id = cursor.getInt(0);

                                ContentValues values = getContentValues(count, false);
                                contentResolver.update(uri, values, "_id=?", new String[] { String.valueOf(_id) });

                                if (class_name.equals(cursor.getString(cursor.getColumnIndex("class")))) {
                                    isExist = true;
                                }
                            }

                            if (isExist == false){
                                ContentValues values = getContentValues(count, true);
                                contentResolver.insert(uri, values);
                            }

                        }
                    } catch (Exception e) {
                        // Any exception from query, update or insert is printed and swallowed;
                        // finally still closes the cursor.
                        e.printStackTrace();
                    } finally{
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                break;
            case "sony":
                Logcat.d("Set badge count: sony");
                // When the resource provider cannot be resolved, the broadcast path is used and
                // the method returns at once. SHOW_MESSAGE is true only for a positive count.
                if ((context.getPackageManager().resolveContentProvider(
                        "com.sonymobile.home.resourceprovider", 0) ==
                        null)) {
                    Intent sony_intent = new Intent(
                            "com.sonyericsson.home.action.UPDATE_BADGE");
                    sony_intent.putExtra(
                            "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", package_name);
                    sony_intent.putExtra(
                            "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", class_name);
                    sony_intent.putExtra(
                            "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
                            count > 0);
                    sony_intent.putExtra(
                            "com.sonyericsson.home.intent.extra.badge.MESSAGE",
                            String.valueOf(count));
                    context.sendBroadcast(sony_intent);
                    return;
                }

                // Negative counts send nothing on this path. The insert runs asynchronously with
                // token 0 and no cookie, so setCount returns before it completes, and no
                // completion callback is overridden.
                if (count >= 0) {
                    if (mQueryHandler == null) {
                        mQueryHandler = new AsyncQueryHandler(context.getApplicationContext().getContentResolver()) {
                        };
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("badge_count", count);
                    cv.put("package_name", package_name);
                    cv.put("activity_name", class_name);
                    mQueryHandler.startInsert(0, null, Uri.parse("content://com.sonymobile.home.resourceprovider/badge"), cv);
                }
                break;


            case "huawei":
                Logcat.d("Set badge count: huawei");
                // The count travels in a Bundle to the provider's change_badge method; any
                // exception, such as an unknown authority, is printed and swallowed.
                Bundle extra = new Bundle();
                extra.putString("package", package_name);
                extra.putString("class", class_name);
                extra.putInt("badgenumber", count);
                try {
                    context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            case "adw":
                Logcat.d("Set badge count: adw");
                Intent adw_intent = new Intent("org.adw.launcher.counter.SEND");
                adw_intent.putExtra("PNAME", package_name);
                adw_intent.putExtra("CNAME", class_name);
                adw_intent.putExtra("COUNT", count);
                if(canResolveBroadcast(adw_intent)){
                    context.sendBroadcast(adw_intent);
                }
                break;
            case "asus":
                Logcat.d("Set badge count: asus");
                // Same action and extras as the default branch, plus a second count fixed at 0.
                Intent asus_intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                asus_intent.putExtra("badge_count_package_name", package_name);
                asus_intent.putExtra("badge_count_class_name", class_name);
                asus_intent.putExtra("badge_count", count);
                asus_intent.putExtra("badge_vip_count", 0);
                if(canResolveBroadcast(asus_intent)){
                    context.sendBroadcast(asus_intent);
                }
                break;
            case "lg":
            default:
                Logcat.d("Set badge count: lg or default");
                // Sent only when a receiver exists; this block also serves every brand key that
                // has no case of its own.
                Intent lg_intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                lg_intent.putExtra("badge_count_package_name", package_name);
                lg_intent.putExtra("badge_count_class_name", class_name);
                lg_intent.putExtra("badge_count", count);
                if(canResolveBroadcast(lg_intent)){
                    context.sendBroadcast(lg_intent);
                }
                break;
            case "apex":
                Logcat.d("Set badge count: apex");
                Intent apex_intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
                apex_intent.putExtra("package", package_name);
                apex_intent.putExtra("class", class_name);
                apex_intent.putExtra("count", count);
                if(canResolveBroadcast(apex_intent)){
                    context.sendBroadcast(apex_intent);
                }
                break;
            case "htc":
                Logcat.d("Set badge count: htc");
                // flattenToShortString gives the component in the short form pkg/.Main, which is
                // what SET_NOTIFICATION carries.
                ComponentName componentName = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName()).getComponent();
                // The two broadcasts are tried independently; each is sent only if a receiver
                // matches, so either, both or neither may go out.
                Intent htc_set_intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
                htc_set_intent.putExtra("com.htc.launcher.extra.COMPONENT", componentName.flattenToShortString());
                htc_set_intent.putExtra("com.htc.launcher.extra.COUNT", count);
                if(canResolveBroadcast(htc_set_intent)){
                    Logcat.d("resolved broadcast at SET_NOTIFICATION");
                    context.sendBroadcast(htc_set_intent);
                }
                Intent htc_update_intent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
                htc_update_intent.putExtra("packagename", class_name);
                htc_update_intent.putExtra("count", count);
                if(canResolveBroadcast(htc_update_intent)){
                    Logcat.d("resolved broadcast at UPDATE_SHORTCUT");
                    context.sendBroadcast(htc_update_intent);
                }
                break;
            case "zuk":
                Logcat.d( "Set badge count: zuk");
                Bundle bundle = new Bundle();
                bundle.putInt("app_badge_count", count);
                try {
                    context.getContentResolver().call(
                            Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, bundle);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            case "xiaomi":
                Logcat.d("Set badge count: xiaomi");
                try {
                    // Reflection on a platform class comes first. Any failure to find the class,
                    // create it or reach the field lands in the outer catch, which sends the
                    // broadcast instead.
                    Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
                    Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                    field.setAccessible(true);
                    // The field is first set as a String, empty for zero. If that fails, the int
                    // is tried, and if that fails too the outer catch sends the broadcast.
                    try{
                        // count 0 gives an empty string and count 7 gives "7"; the ternary yields
                        // an Object that String.valueOf then renders.
                        field.set(miuiNotification, String.valueOf(count == 0 ? "" : count));
                    }catch (Exception e){
                        field.set(miuiNotification, count);
                    }

                }catch (Exception ex){
                    // The component is sent as package/class, with the same empty-for-zero text as
                    // the reflection path.
                    Intent xiaomi_set_intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
                    xiaomi_set_intent.putExtra("android.intent.extra.update_application_component_name", package_name + "/" + class_name);
                    xiaomi_set_intent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(count == 0 ? "" : count));
                    if(canResolveBroadcast(xiaomi_set_intent)){
                        context.sendBroadcast(xiaomi_set_intent);
                    }
                }
                // This runs after either path above, but only when the manufacturer matches, and
                // it posts a notification that carries the count.
                if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                    try {
                        // The home activity is resolved once and kept for later calls; if none
                        // resolves, no notification is posted.
                        if (resolveInfo == null) {
                            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                            homeIntent.addCategory(Intent.CATEGORY_HOME);
                            this.resolveInfo = context.getPackageManager().resolveActivity(homeIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                        }
                        if (this.resolveInfo != null) {

                            NotificationManager notificationManager = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            // An empty notification with the home activity's icon gets its count
                            // through the reflected setMessageCount. notify uses id 0, so each
                            // call replaces the previous badge notification.
                            Notification badgeNotification = new Notification.Builder(context).setContentTitle("").setContentText("")
                                    .setSmallIcon(resolveInfo.getIconResource()).build();
                            try {
                                Field extraField = badgeNotification.getClass().getDeclaredField("extraNotification");
                                Object extraNotification = extraField.get(badgeNotification);
                                java.lang.reflect.Method setMessageCount = extraNotification.getClass().
                                        getDeclaredMethod("setMessageCount", new Class[] { Integer.TYPE });
                                setMessageCount.invoke(extraNotification, new Object[] { Integer.valueOf(count) });
                                notificationManager.notify(0, badgeNotification);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "vivo":
                Logcat.d("Set badge count: vivo");
                // This broadcast is sent without checking for a receiver, unlike most other
                // branches.
                Intent vivo_intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
                vivo_intent.putExtra("packageName", package_name);
                vivo_intent.putExtra("className", class_name);
                vivo_intent.putExtra("notificationNum", count);
                context.sendBroadcast(vivo_intent);
                break;

            case "oppo":
                Intent oppo_intent = new Intent("com.oppo.unsettledevent");
                oppo_intent.putExtra("pakeageName", package_name);
                // number carries the count only when it is positive and -1 otherwise, while
                // upgradeNumber always carries the raw count; for 0 they are -1 and 0.
                oppo_intent.putExtra("number", count > 0 ? count : -1);
                oppo_intent.putExtra("upgradeNumber", count);
                if(canResolveBroadcast(oppo_intent)){
                    context.sendBroadcast(oppo_intent);
                }
        }

    }

    /**
     * Set the parameters of Samsung.
     */
    private ContentValues getContentValues(int count, boolean insert) {
        // Update rows need only badgecount; an insert also sets package and class, so the new row
        // names the app.
        ContentValues contentValues = new ContentValues();
        if (insert) {
            contentValues.put("package", package_name);
            contentValues.put("class", class_name);
        }
        contentValues.put("badgecount", count);
        return contentValues;
    }

    /**
     * Get the model of device
     */
    public static String getDeviceModel() {
        // Example: manufacturer Acme with model "Acme One" gives "acme one", and with model "X1"
        // gives "acme X1". The startsWith test is case-sensitive.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Capitalization.
     */
    private static String capitalize(String s) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        // The result is the whole input in lower case, because toLowerCase runs last on the built
        // phrase; "Acme One" gives "acme one".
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
        return phrase.toLowerCase();
    }

    /**
     * Check can resolve broadcast or not.
     */
    public Boolean canResolveBroadcast(Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // True only when at least one broadcast receiver on the device matches this intent.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        return receivers != null && receivers.size() > 0;
    }

    /**
     * To identify which brand of the device.
     */
    public static String getDeviceBrand(String device_model){
        // The manufacturer is tested first, case-insensitively. The rest are case-sensitive
        // substring tests on the model string, in order, so the first key found wins: a model
        // containing both htc and lg gives htc. Nothing matched gives default.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            return "xiaomi";
        } else if (Build.MANUFACTURER.equalsIgnoreCase("ZUK")) {
            return "zuk";
        } else if (device_model.indexOf("htc") >= 0){
            return "htc";
        } else if (device_model.indexOf("sony") >= 0) {
            return "sony";
        } else if (device_model.indexOf("samsung") >= 0){
            return "samsung";
        } else if (device_model.indexOf("huawei") >= 0){
            return "huawei";
        } else if (device_model.indexOf("asus") >= 0){
            return "asus";
        } else if (device_model.indexOf("lg") >= 0){
            return "lg";
        } else {
            return "default";
        }
    }

}
