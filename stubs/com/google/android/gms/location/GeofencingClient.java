/**
 * Stand-in for the device services host's geofencing client. While fences are registered it
 * listens to the GPS and network providers of android.location.LocationManager; each fix is
 * checked against every fence (inside: distance <= radius), and each ENTER or EXIT is sent to the
 * fence's PendingIntent with the GeofencingEvent fill-in extras.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingClient {
    private static final String TAG = "GeofencingClient";

    private static GeofencingClient instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            check(location);
        }
    };

    private GeofencingClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The client of the application, so fences live as long as the process; a new application
     * (a new process, or a new test) starts with none.
     */
    static synchronized GeofencingClient of(Context applicationContext) {
        if (instance == null || instance.context != applicationContext) {
            instance = new GeofencingClient(applicationContext);
        }
        return instance;
    }

    /** A fence with the id of a registered one replaces it. */
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            registrations.put(geofence.getRequestId(), new Registration(geofence, pendingIntent, request.getInitialTrigger()));
        }
        listen();
        return new Task<>(null);
    }

    /** Removing an id that is not registered is no error. */
    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        registrations.keySet().removeAll(requestIds);
        listen();
        return new Task<>(null);
    }

    /** The request ids of the registered fences (not in the host's API: for tests). */
    public synchronized Set<String> getRegisteredRequestIds() {
        return new LinkedHashSet<>(registrations.keySet());
    }

    /** Listens to the providers while any fence is registered. */
    @SuppressWarnings("MissingPermission")
    private void listen() {
        locationManager.removeUpdates(listener);
        if (!registrations.isEmpty()) {
            for (String provider : FusedLocationProviderClient.PROVIDERS) {
                locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            }
        }
    }

    /**
     * Works out each fence's transition at this fix and sends one event per PendingIntent and
     * transition.
     */
    private synchronized void check(Location location) {
        Map<PendingIntent, ArrayList<Geofence>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<Geofence>> exited = new LinkedHashMap<>();
        float[] distance = new float[1];
        for (Registration registration : registrations.values()) {
            Geofence geofence = registration.geofence;
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.getLatitude(), geofence.getLongitude(), distance);
            boolean inside = distance[0] <= geofence.getRadius();
            int transition = 0;
            if (registration.inside == null) {
                // First fix since the fence was added: only the initial trigger can fire.
                if (inside && (registration.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                }
            } else if (inside != registration.inside) {
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            registration.inside = inside;
            if ((geofence.getTransitionTypes() & transition) != 0) {
                Map<PendingIntent, ArrayList<Geofence>> group =
                        transition == Geofence.GEOFENCE_TRANSITION_ENTER ? entered : exited;
                if (!group.containsKey(registration.pendingIntent)) {
                    group.put(registration.pendingIntent, new ArrayList<Geofence>());
                }
                group.get(registration.pendingIntent).add(geofence);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    /** The fill-in extras only add to the app's own, which keep their keys. */
    private void send(Map<PendingIntent, ArrayList<Geofence>> groups, int transition) {
        for (Map.Entry<PendingIntent, ArrayList<Geofence>> group : groups.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_GEOFENCES, group.getValue());
            try {
                group.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                TLog.w(TAG, "Geofence event not delivered, the PendingIntent was cancelled");
            }
        }
    }

    /** A registered fence, its PendingIntent and whether the last fix was inside it. */
    private static final class Registration {
        private final Geofence geofence;
        private final PendingIntent pendingIntent;
        private final int initialTrigger;
        /** Null until the first fix after the fence was added. */
        private Boolean inside;

        Registration(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }
}
