/*
 * Writes debug and error messages to the Android log under one fixed tag, so all library output
 * can be filtered together.
 */
package com.norvarel.framework.core.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "norvarel";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
