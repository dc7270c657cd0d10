/*
 * Registers and removes Play Services geofences for reports, using the report id as the geofence
 * request id so each report maps to one fence id. requestAlertOnProximityTo first asks to remove
 * any fence for that id. Then, if Play Services is available and fine location is granted, it adds
 * a circular enter/exit fence whose broadcast carries the GeofenceData as JSON to
 * SolveliaGeofenceEventReceiver. Failures from either call are only logged through logError.
 */
package com.solvelia.android.library.proximityalerting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.solvelia.android.library.receivers.SolveliaGeofenceEventReceiver;
import com.solvelia.android.library.utils.TLog;

import java.util.Collections;
import java.util.Locale;

public final class GeoFenceHelper {
    private static final String TAG = "GeoFenceManager";

    /**
     * The permission is checked by hasLocationPermission before addGeofences, which lint cannot
     * trace, hence the suppression.
     */
    @SuppressLint("MissingPermission")
    public static void requestAlertOnProximityTo(Context context, final GeofenceData geofenceData) {
        GeoFenceHelper.cancelProximityAlert(context, geofenceData.getReportId());

        TLog.d(TAG, String.format(Locale.US, "Requested proximity alert for report %d with radius %.2f",
                geofenceData.getReportId(), geofenceData.getRadius()));
        // Without Play Services or the permission nothing is registered, though the removal above
        // has still been requested.
        if (checkGooglePlayServices(context) && hasLocationPermission(context)) {
            // Fences never expire and fire on both entering and leaving; the radius is narrowed
            // from double to float, and the responsiveness lets the service delay events by up to
            // 3000 ms.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(geofenceData.getReportId()))
                    .setCircularRegion(geofenceData.getCenter().getLatitude(), geofenceData.getCenter().getLongitude(), (float) geofenceData.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness(3000)
                    .build();

            // INITIAL_TRIGGER_ENTER makes the service send an enter event at once when the device
            // is already inside the circle at registration.
            final GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofence(geofence).build();

            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context.getApplicationContext());

            // The report id doubles as the PendingIntent request code, so each report gets its own
            // intent, and FLAG_UPDATE_CURRENT replaces an existing one's extras with the new JSON.
            PendingIntent geoFenceEventPendingIntent = PendingIntent.getBroadcast(context, geofenceData.getReportId(), new Intent()
                            .setAction(SolveliaGeofenceEventReceiver.getActionName(context))
                            .setClass(context, SolveliaGeofenceEventReceiver.class)
                            .putExtra("geofence_data", geofenceData.toString()),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            geofencingClient.addGeofences(geofencingRequest, geoFenceEventPendingIntent)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    logError("Error adding geofence", e);
                                }
                            });
        }
    }

    public static void cancelProximityAlert(Context context, int reportId) {
        TLog.d(TAG, String.format(Locale.US, "Cancelled proximity alert for report %d if it exists", reportId));
        // Removal by request id needs only Play Services, not the location permission.
        if (checkGooglePlayServices(context)) {
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context.getApplicationContext());
            geofencingClient.removeGeofences(Collections.singletonList(String.valueOf(reportId)))
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    logError("Error removing geo fence", e);
                                }
                            });
        }
    }

    /**
     * Any status other than SUCCESS is logged and treated as unavailable.
     */
    private static boolean checkGooglePlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int status = googleAPI.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            TLog.e(TAG, new Exception("Google play services not available, status: " + status));
            return false;
        }
        return true;
    }

    private static boolean hasLocationPermission(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds one message from the base text and the exception message, adding the status code for
     * an ApiException, e.g. "Error adding geofence, with message: `x`, with status code: N", and
     * logs it wrapped around the original exception.
     */
    private static final void logError(final String basetext, final Exception e) {
        String text = String.format(Locale.US, "%s, with message: `%s`", basetext, e.getMessage() == null ? "Null message" : e.getMessage());

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            text = text + ", with status code: " + apiException.getStatusCode();
        }

        TLog.e(TAG, new Exception(text, e));
    }
}
