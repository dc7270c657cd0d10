/*
 * Hands every broadcast it receives to the activity, together with the system ConnectivityManager,
 * without reading the intent, so any action it is registered for is treated as a connectivity
 * change.
 */
package com.solvelia.android.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solvelia.android.library.CordovaActivity;

/**
 * Registered by the activity for connectivity broadcasts; hands each one to the activity.
 */
public class SolveLiaBroadcastReceiver extends BroadcastReceiver {
    private final CordovaActivity activity;

    public SolveLiaBroadcastReceiver(CordovaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.connectivityChanged((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }
}
