/**
 * Stand-in for the device services host's location callback: receives the fixes of a
 * FusedLocationProviderClient request.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    /** Does nothing here; subclasses take the fixes. */
    public void onLocationResult(LocationResult result) {
    }
}
