/**
 * Stand-in for the device services host's location request. The stand-in passes on every fix as
 * it comes from LocationManager, which meets any priority, interval or wait time, so only the
 * smallest displacement shapes delivery.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 1;

    private float smallestDisplacement;

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    /**
     * A fix is passed on only when it lies at least this many metres from the last one passed on.
     */
    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
