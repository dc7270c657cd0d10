/*
 * Listens for the app's push-notification broadcast while the activity lives and turns each
 * payload into a notification event sent through the activity. onCreate builds and registers the
 * receiver and onDestroy unregisters it, so the two calls must be paired. The other lifecycle and
 * state callbacks do nothing here.
 */
package com.solvelia.android.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.solvelia.android.library.cordovaplugin.event.push.Notification;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;

/**
 * Receives push notification broadcasts and forwards them as notification events.
 */
public class NotificationBroadcastReceiver implements SolveliaServiceManager {

    /**
     * Action the receiver filters on; senders put the JSON payload string under
     * PUSH_NOTIFICATION_DATA.
     */
    public static final String PUSH_NOTIFICATION_ACTION = "com.solvelia.intent.push.action";
    public static final String PUSH_NOTIFICATION_DATA = "com.solvelia.intent.push.data";

    private static final String TAG = "NoteBcastRcvr";

    private final CordovaActivity activity;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only between those two calls.
     */
    private BroadcastReceiver receiver;

    public NotificationBroadcastReceiver(CordovaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already admits only this action; this check keeps any other intent
                // from being parsed.
                if (intent.getAction().equals(PUSH_NOTIFICATION_ACTION)) {
                    try {
                        new Notification(activity, intent.getStringExtra(PUSH_NOTIFICATION_DATA)).send();
                    } catch (JSONException ex) {
                        // A payload that fails to parse is logged and dropped, so no event is sent
                        // for it.
                        TLog.e(new SolveLiaError.Builder(TAG, "Error handling notification payload", ex)
                                .build());
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PUSH_NOTIFICATION_ACTION);
        // From API 33 a receiver must declare whether other apps may reach it; not exported limits
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onRestart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onLowMemory() {}

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws, so this relies on onCreate
        // having run first.
        activity.unregisterReceiver(receiver);
        this.receiver = null;
    }

    @Override
    public void reset() {}

    @Override
    public void networkStateChanged() {}

    @Override
    public void locationChanged(Location location) {}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}
}
