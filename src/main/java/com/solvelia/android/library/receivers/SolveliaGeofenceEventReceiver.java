/*
 * Forwards geofence broadcasts to the ProximityManager singleton, but only when Google Play
 * services reports SUCCESS on this device; otherwise the event is dropped without logging.
 */
package com.solvelia.android.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solvelia.android.library.proximityalerting.ProximityManager;

public class SolveliaGeofenceEventReceiver extends BroadcastReceiver {

    private static final String TAG = "SolveliaGeofenceEventReceiver";

    /**
     * The action is the app package plus ".ProcessGeofenceEvent", for example
     * "com.example.app.ProcessGeofenceEvent", so each app using the library gets its own action.
     */
    public static String getActionName(Context context) {
        return context.getApplicationContext().getPackageName() + ".ProcessGeofenceEvent";
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);

        if (result == ConnectionResult.SUCCESS) {
            ProximityManager.getInstance().geofenceEventReceived(context, intent);
        }
    }
}
