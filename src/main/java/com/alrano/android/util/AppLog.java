/*
 * Thin wrappers over android.util.Log: e, w and d take the caller's tag, while ue and uw always
 * use the fixed TAG.
 */
package com.alrano.android.util;

import android.util.Log;

// ue and uw log for the developer who integrates the library
public class AppLog {
    private static final String TAG = "AlraNo";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void ue(String msg) {
        Log.e(TAG, msg);
    }

    public static void uw(String msg) {
        Log.w(TAG, msg);
    }

    public static void printStackTrace(String tag, Exception e) {
        // Logs the whole stack trace as one error entry.
        Log.e(tag, Log.getStackTraceString(e));
    }
}
