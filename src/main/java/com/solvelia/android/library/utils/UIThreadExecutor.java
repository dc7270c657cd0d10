package com.solvelia.android.library.utils;

import com.solvelia.android.library.TMHandler;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the main looper, through TMHandler, so a task's runtime exception is reported
 * instead of crashing the UI thread.
 */
public class UIThreadExecutor {

    private static final Executor instance = runnable -> TMHandler.getInstance().postToUiThread(runnable);

    public static Executor getInstance() {
        return instance;
    }
}
