/*
 * Thin static wrapper that sends an error message and its throwable to Logcat.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public class LogUtils {
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
