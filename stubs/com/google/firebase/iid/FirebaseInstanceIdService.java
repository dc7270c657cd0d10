/**
 * Stand-in for the push service's instance-id service: an intent with action INSTANCE_ID_EVENT
 * means the token was renewed, so a new token is made and kept, onTokenRefresh runs on the main
 * thread, and the service stops itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {
    private static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            FirebaseInstanceId.getInstance().renewToken();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Not bound: events arrive as start intents. */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
