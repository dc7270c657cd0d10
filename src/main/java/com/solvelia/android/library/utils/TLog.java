/*
 * Thin wrappers over android.util.Log. The level methods pass the message through String.valueOf,
 * so a null message logs as "null", and both error methods end in e(SolveLiaError), which logs
 * with the throwable and then calls send.
 */
package com.solvelia.android.library.utils;

import android.util.Log;

import com.solvelia.android.library.exceptions.SolveLiaError;

/**
 * Logging for the app. Never throws; errors are also reported to the crash-reporting client.
 */
public class TLog {
    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        // The throwable's toString becomes the message, and the tag is reused as the error's tag.
        e(new SolveLiaError.Builder(tag, String.valueOf(t), t).build());
    }

    public static void e(SolveLiaError error) {
        Log.e(error.getTag(), String.valueOf(error.getMessage()), error.getThrowable());
        error.send();
    }
}
