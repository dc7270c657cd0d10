/*
 * Application startup logs creation, initialises the crash-reporting client with this application,
 * then enables crash reporting, so reporting is active before any activity runs.
 */
package com.solvelia.android.library;

import android.app.Application;

import com.dalrevex.dalrevex4android.DalrevexClient;
import com.solvelia.android.library.utils.TLog;

public class SolveliaApplication extends Application {
    private static final String TAG = "SolveliaApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        TLog.d(TAG, "onCreate called");
        DalrevexClient.init(this);
        DalrevexClient.enableCrashReporting();
    }
}
