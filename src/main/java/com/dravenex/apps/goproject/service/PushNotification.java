/*
 * Fetches the Firebase instance-id token, stores it in SharedPreferences and hands it to the
 * activity. registerToken starts an asynchronous request. On success, the token is saved under
 * REG_ID in a preference file named after the simple name of the class passed to the constructor,
 * and then onTokenRegisterSuccess is called on the context. getRegistrationId reads the same file
 * and key back.
 */
package com.dravenex.apps.goproject.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dravenex.apps.goproject.activity.GoActivity;
import com.dravenex.apps.goproject.utility.Logcat;

public class PushNotification {

    private static final String TAG = PushNotification.class.getSimpleName();
    public static final String REG_ID = "regId";

    String regId;
    Context context;
    /**
     * Its simple name is the SharedPreferences file name, so passing a different class reads and
     * writes a different file.
     */
    Class object;

    public PushNotification(Context appContext, Class mClass) {
        Logcat.d("PushNotification created.");
        this.context = appContext;
        this.object = mClass;
    }

    public void registerToken(Boolean restart){

        Logcat.d("Start to connect to Firebase.");

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Runs later, and only on success. The constructor's context must be a
                        // GoActivity, or the cast below throws ClassCastException.
                        String token = instanceIdResult.getToken();
                        saveRegisterId(context, token);
                        ((GoActivity)context).onTokenRegisterSuccess(token);
                    }
                });
    }

    /**
     * Returns the stored token, or an empty string when none is stored. When restart is true it
     * also returns an empty string and ignores what is saved.
     */
    private String getRegistrationId(Context context, Boolean restart) {

        Logcat.d("Start to get registration id.");

        final SharedPreferences prefs = context.getSharedPreferences(
                object.getSimpleName(),
                Context.MODE_PRIVATE);

        String registrationId = prefs.getString(REG_ID, "");

        if(restart){
            Logcat.d("Re-Start to get registration id.");
            registrationId = "";
            return registrationId;
        }

        if (registrationId.isEmpty()) {
            Logcat.d("Registration not found.");
            return "";
        }

        return registrationId;
    }

    private void saveRegisterId(Context ctx, String regId){

        Logcat.d("Saving RegId on app");

        final SharedPreferences prefs = ctx.getSharedPreferences(
                object.getSimpleName(),
                Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regId);
        // commit writes synchronously, so the token is stored before onTokenRegisterSuccess runs.
        editor.commit();
    }

}
