/**
 * Stand-in for the device services host's location result: the fixes of one delivery, oldest
 * first. Deliveries to a PendingIntent carry them in the EXTRA_LOCATIONS extra.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {
    /** Fill-in extra (an ArrayList of Location) of a delivery to a PendingIntent. */
    static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATIONS";

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }

    /** The result a PendingIntent delivery carries, or null when the intent carries none. */
    public static LocationResult extractResult(Intent intent) {
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return locations == null ? null : new LocationResult(locations);
    }
}
