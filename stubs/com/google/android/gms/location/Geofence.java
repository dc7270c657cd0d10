/**
 * Stand-in for the device services host's geofence: a circle with a request id and the transitions
 * it reports. Serializable, as events carry their triggering fences.
 */
package com.google.android.gms.location;

import java.io.Serializable;

public class Geofence implements Serializable {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;

    private Geofence(Builder builder) {
        this.requestId = builder.requestId;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.radius = builder.radius;
        this.transitionTypes = builder.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Radius in metres. */
    public float getRadius() {
        return radius;
    }

    /** GEOFENCE_TRANSITION_* flags of the transitions reported. */
    public int getTransitionTypes() {
        return transitionTypes;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** Fences here never expire, as the app asks (NEVER_EXPIRE). */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Transitions are sent at the fix that shows them, which meets any responsiveness. */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Geofence build() {
            return new Geofence(this);
        }
    }
}
