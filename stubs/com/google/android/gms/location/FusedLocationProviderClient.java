/**
 * Stand-in for the device services host's fused location client: it runs on
 * android.location.LocationManager, passing on the fixes of its GPS and network providers.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String TAG = "FusedLocationClient";
    /** The providers both location clients listen to. */
    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final LocationManager locationManager;
    /** The LocationManager listener of each request, keyed by its callback or PendingIntent. */
    private final Map<Object, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A task holding the newest last-known fix of the providers, or null when there is none. */
    @SuppressWarnings("MissingPermission")
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return new Task<>(newest);
    }

    /** Each fix reaches the callback on the looper, one fix per result. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        return listen(callback, new FixFilter(request) {
            @Override
            void deliver(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        }, looper);
    }

    /** Each fix is sent to the PendingIntent in the LocationResult.EXTRA_LOCATIONS fill-in extra. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        return listen(pendingIntent, new FixFilter(request) {
            @Override
            void deliver(Location location) {
                Intent fillIn = new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS,
                        new ArrayList<>(Collections.singletonList(location)));
                try {
                    pendingIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    TLog.w(TAG, "Location updates stopped, the PendingIntent was cancelled");
                    removeLocationUpdates(pendingIntent);
                }
            }
        }, Looper.getMainLooper());
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return stop(callback);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        return stop(pendingIntent);
    }

    /** A second request for the same callback or PendingIntent replaces the first. */
    @SuppressWarnings("MissingPermission")
    private Task<Void> listen(Object key, LocationListener listener, Looper looper) {
        stop(key);
        for (String provider : PROVIDERS) {
            locationManager.requestLocationUpdates(provider, 0, 0, listener, looper);
        }
        listeners.put(key, listener);
        return new Task<>(null);
    }

    private Task<Void> stop(Object key) {
        LocationListener listener = listeners.remove(key);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new Task<>(null);
    }

    /**
     * Passes on a fix only when it lies at least the request's smallest displacement from the last
     * one passed on.
     */
    private abstract static class FixFilter implements LocationListener {
        private final float smallestDisplacement;
        private Location lastDelivered;

        FixFilter(LocationRequest request) {
            this.smallestDisplacement = request.getSmallestDisplacement();
        }

        @Override
        public void onLocationChanged(@NonNull Location location) {
            if (lastDelivered != null && location.distanceTo(lastDelivered) < smallestDisplacement) {
                return;
            }
            lastDelivered = location;
            deliver(location);
        }

        abstract void deliver(Location location);
    }
}
