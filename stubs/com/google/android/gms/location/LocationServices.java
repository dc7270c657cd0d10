/**
 * Stand-in for the device services host's location entry point: the fused location client and
 * the geofencing client, both running on android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }

    /** The one geofencing client of the app, holding its registered fences. */
    public static GeofencingClient getGeofencingClient(Context context) {
        return GeofencingClient.of(context.getApplicationContext());
    }
}
