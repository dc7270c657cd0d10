/*
 * Supplies device location in two ways. As a lifecycle service, it subscribes to the location
 * engine in onCreate and unsubscribes in onDestroy. Each result is turned into a location update
 * event by the factory and then passed to the change callback. Static helpers read the platform's
 * last known fix, choosing the newer of the network and GPS fixes, and can ask for location
 * permission first when no fix is available.
 */
package com.solvelia.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.solvelia.android.library.cordovaplugin.event.LocationUpdate;
import com.solvelia.android.library.exceptions.ExceptionHandler;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.permissions.PermissionsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

/**
 * Location manager
 */
public class TMLocationManager implements SolveliaServiceManager, LocationEngineCallback<LocationEngineResult> {

    private static final String TAG = "LocationManager";
    private final Context mContext;
    private final LocationUpdate.Factory locationUpdateFactory;
    private final OnLocationChangeCallback onLocationChangeCallback;
    private final LocationEngine locationEngine;
    private final ExceptionHandler exceptionHandler;

    public TMLocationManager(LocationUpdate.Factory locationUpdateFactory, OnLocationChangeCallback onLocationChangeCallback,
                             LocationEngine locationEngine, ExceptionHandler exceptionHandler, Context ctx) {
        mContext = ctx;

        this.locationUpdateFactory = locationUpdateFactory;
        this.onLocationChangeCallback = onLocationChangeCallback;
        this.locationEngine = locationEngine;
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Asks the engine for its last location; the answer arrives asynchronously in onSuccess, the
     * same path that periodic updates take.
     */
    public void sendUpdate() {
        getMapboxLocation();
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public void getMapboxLocation() {
        locationEngine.getLastLocation(this);
    }

    /**
     * The callback gets the stored fix at once if one exists. Otherwise location permission is
     * requested, and the callback gets null when permission is denied, or a fresh read (itself
     * possibly null) when it is granted.
     */
    public static void getLocationAndRequestPermission(Context context, LocationReceivedCallback callback, PermissionsManager permissionsManager) {
        Location osLastKnownLocation = getLocation(context);
        if (osLastKnownLocation == null) {
            permissionsManager.requestLocationPermission((manifestPermissionString, hasAccessToPermission) -> {
                if (!hasAccessToPermission) {
                    callback.onLocationReceived(osLastKnownLocation);
                    return;
                }
                callback.onLocationReceived(getLocation(context));
            });
        } else {
            callback.onLocationReceived(osLastKnownLocation);
        }
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public static Location getLocation(Context context) {
        LocationManager androidLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location;
        if (androidLocationManager == null) {
            location = null;
        } else {
            List<Location> locations = new ArrayList<>();
            try {
                locations.add(androidLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                locations.add(androidLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                // Either provider can return null; removing the nulls leaves only real fixes to
                // compare.
                locations.removeAll(Collections.singleton(null));
                if (locations.isEmpty()) {
                    location = null;
                } else {
                    // Sorted oldest to newest, so the last element is the most recent. The sort is
                    // stable, so on equal times the GPS fix, added second, wins. For example,
                    // network at 1000 and GPS at 2000 gives GPS.
                    Collections.sort(locations, new LocationComparator());
                    location = locations.get(locations.size() - 1);
                }
            } catch (SecurityException e) {
                new SolveLiaError.Builder().setMessage("we should never  see this").setThrowable(e).build().send();
                location = null;
            }
        }
        return location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests updates about every 300 ms, delivered on the main looper, so onSuccess runs on
        // the main thread.
        LocationEngineRequest requestLocations = new LocationEngineRequest.Builder(300).build();
        try {
            locationEngine.requestLocationUpdates(requestLocations, this, mContext.getMainLooper());
        } catch (SecurityException e) {
            // A missing location permission at subscribe time is reported and leaves the manager
            // without periodic updates.
            exceptionHandler.handle(TAG, e);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onDestroy() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(this);
        }
    }


    @Override
    public void reset() {
    }

    @Override
    public void networkStateChanged() {

    }

    @Override
    public void locationChanged(Location location) {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    public static class LocationComparator implements Comparator<Location> {

        @Override
        public int compare(Location o1, Location o2) {
            // Compares fix times without subtracting, so a large difference between the long times
            // cannot overflow the int result.
            return (o1.getTime() == o2.getTime()) ? 0 : (o1.getTime() < o2.getTime()) ? -1 : 1;
        }

    }

    @Override
    public void onSuccess(LocationEngineResult locationEngineResult) {
        try {
            // When the engine has no fix, the event uses the platform's last known location
            // instead.
            if (locationEngineResult.getLastLocation() != null) {
                locationUpdateFactory.createAndSend(locationEngineResult.getLastLocation());
            } else {
                locationUpdateFactory.createAndSend(getLocation(mContext));
            }
        } catch (JSONException ex) {
            exceptionHandler.handle(TAG, ex);
        }
        // The change callback gets the engine's location as it is, even when null, and runs even
        // when building the event failed.
        onLocationChangeCallback.onLocationChange(locationEngineResult.getLastLocation());
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
    }

    /**
     * Receives the result of getLocationAndRequestPermission; the location may be null.
     */
    public interface LocationReceivedCallback {
        void onLocationReceived(@Nullable Location location);
    }

    public static class TMSecurityException extends Exception {
        public TMSecurityException(Throwable e) {
            super(e);
        }
    }

    public interface OnLocationChangeCallback {
        void onLocationChange(Location location);
    }

}
