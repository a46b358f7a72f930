/*
 * Thin wrappers over android.util.Log that send every engine message under the single tag "Mist",
 * so all engine output can be filtered together.
 */
package com.tuya.android.mist.util;

import android.util.Log;

public class KbdLog {
    private static final String TAG = "Mist";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
