/*
 * Writes verbose log lines prefixed with the calling class and method.
 */
package com.qualadex.android;

import android.util.Log;

import java.util.Locale;

/** Verbose logging, with the calling class and method. */
public class Debug {

    private static final String TAG = "Qualadex";

    public static void v() {
        log("");
    }

    public static void v(String format, Object... args) {
        log(String.format(Locale.US, format, args));
    }

    private static void log(String message) {
        // Index 0 is log, 1 is the v overload and 2 is its caller; one more call level in between
        // would name the wrong method.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName() + "() " + message);
    }
}
