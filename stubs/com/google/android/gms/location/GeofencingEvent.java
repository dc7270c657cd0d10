/**
 * Stand-in for the device services host's geofencing event, read from the fill-in extras that
 * GeofencingClient adds to the registered PendingIntent. The stand-in sends no error events.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

public class GeofencingEvent {
    /** Fill-in extra: the transition, GEOFENCE_TRANSITION_ENTER or _EXIT (an int). */
    static final String EXTRA_TRANSITION = "geofencing.transition";
    /** Fill-in extra: the triggering fences (an ArrayList of Geofence). */
    static final String EXTRA_GEOFENCES = "geofencing.geofences";

    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;

    @SuppressWarnings("unchecked")
    private GeofencingEvent(Intent intent) {
        this.geofenceTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        this.triggeringGeofences = (List<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCES);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return false;
    }

    /** -1: no error. */
    public int getErrorCode() {
        return -1;
    }

    /** The transition, or -1 when the intent is no geofencing event. */
    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    /** The triggering fences, or null when the intent is no geofencing event. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
