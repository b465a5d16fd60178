package com.dravenex.apps.goproject.utility;

import android.util.Log;

import com.dravenex.apps.goproject.GoConfig;

/**
 * Debug logging, tagged with the calling class and method. It logs nothing unless GoConfig.LOGS.
 */
public class Logcat {
    public static void d(String message) {
        if (GoConfig.LOGS) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            String className = caller.getClassName();
            Log.d(GoConfig.APP_NAME, className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + "(): " + message);
        }
    }
}
