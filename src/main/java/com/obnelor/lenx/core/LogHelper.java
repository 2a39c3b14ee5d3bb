/*
 * Sends info and error messages to the Android log, tagged with the given string or, for any other
 * object, with its class's simple name.
 */
package com.obnelor.lenx.core;

import android.util.Log;

public class LogHelper {
    public static void logInfo(Object from, String msg) {
        if (from instanceof String) {
            Log.i((String)from, msg);
        } else {
            Log.i(from.getClass().getSimpleName(), msg);
        }
    }

    public static void logError(Object from, String msg) {
        if (from instanceof String) {
            Log.e((String) from, msg);
        } else {
            Log.e(from.getClass().getSimpleName(), msg);
        }
    }
}
