/*
 * Builds a notification for a report whose state changed: it reads the title, body, a positive
 * report id and a channel. When the payload carries coordinates and the device has a location, it
 * replaces the texts with a distance and compass direction such as "1.2km North-East". calcDist
 * gets the device fix, niceDist formats the straight-line distance and bearing names the
 * direction. The result goes to NotificationSender.send together with the serialized payload.
 */
package com.solvelia.android.library.pushhandlers;

import android.content.Context;
import android.location.Location;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.solvelia.android.library.TMLocationManager;
import com.solvelia.android.library.utils.NotificationSender;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class StateChangedHandler implements PushHandlerService.NotificationHandler {
    public static final String TAG = "StateChangedPushHandler";

    /**
     * handles standard incoming push messages
     *
     * @param context Application context
     * @param json    push data
     * @throws IllegalArgumentException if report_id is invalid
     */
    @Override
    public void handle(Context context, JSONObject json) throws JSONException {
        String title = json.getString("notification_title");
        String body = json.getString("notification_body");
        int report_id = json.optInt("report_id", -1);

        if (report_id < 1) {
            throw new IllegalArgumentException("Invalid report id: " + report_id);
        }

        // getString throws JSONException if channel is absent, so a state change without a channel
        // produces no notification.
        String channel = json.getString("channel");
        // -1000 lies outside every valid latitude and longitude, so a missing coordinate fails the
        // check below and the payload texts are kept.
        double latitude = json.optDouble("latitude", -1000);
        double longitude = json.optDouble("longitude", -1000);
        boolean isNew = json.optBoolean("isnew", false);

        String dist = null;
        if (latitude > -90 && longitude > -180) {
            try {
                // If permission is lacking or no fix is known, dist stays null and the payload
                // title and body are used unchanged.
                dist = calcDist(context, latitude, longitude);
            } catch (TMLocationManager.TMSecurityException | LocationNotFoundException ignored) {
            }
        }

        if (channel != null && dist != null) {
            if (isNew) {
                title = "New alert on " + channel;
                body = "A report has occurred " + dist + " of you";
            } else {
                title = "Report updated on " + channel;
                body = "A report " + dist + " of you has been updated";
            }
        }
        NotificationSender.send(context, report_id, title, body, !(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json));
    }

    @SuppressWarnings("MissingPermission")
    private String calcDist(Context context, double latitude, double longitude) throws TMLocationManager.TMSecurityException, LocationNotFoundException {
        Location loc = TMLocationManager.getLocation(context);
        if (loc == null) {
            throw new LocationNotFoundException();
        }
        double clong = loc.getLongitude();
        double clat = loc.getLatitude();

        float[] res = new float[3];
        Location.distanceBetween(clat, clong, latitude, longitude, res);

        // Joins distance and direction, where res[0] is the distance in meters; for example,
        // 1234.7 m due east gives "1.2km East".
        return niceDist(res[0]) + bearing(clat, clong, latitude, longitude);
    }

    /**
     * Computes the initial great-circle bearing from the start point to the end point with atan2,
     * then maps it to one of eight compass names.
     */
    private String bearing(double startLat, double startLong, double endLat, double endLong) {

        double startLatRad = Math.toRadians(startLat);
        double startLongRad = Math.toRadians(startLong);
        double endLatRad = Math.toRadians(endLat);
        double endLongRad = Math.toRadians(endLong);

        double longitudeDiff = endLongRad - startLongRad;

        double y = Math.sin(longitudeDiff) * Math.cos(endLatRad);
        double x = Math.cos(startLatRad) * Math.sin(endLatRad) - Math.sin(startLatRad) * Math.cos(endLatRad) * Math.cos(longitudeDiff);
        // normalise to 0..359 degrees
        int bear = ((int) Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        // Sectors by whole degrees: 23 to 67 is North-East, 68 to 117 East, 118 to 157 South-East,
        // 158 to 202 South, 203 to 247 South-West, 248 to 292 West, 293 to 337 North-West, and 0
        // to 22 or 338 to 359 North. A bearing of 90 gives "East".
        return bear <= 337 && bear > 22 ? bear > 22 && bear <= 67 ? "North-East" : bear > 67 && bear <= 117 ? "East" : bear > 117 && bear <= 157 ? "South-East" : bear > 157 && bear <= 202 ? "South" : bear > 202 && bear <= 247 ? "South-West" : bear > 247 && bear <= 292 ? "West" : "North-West" : "North";
    }

    private String niceDist(double dist) {
        // meters
        int m = (int) dist;
        String s;
        if (m > 999) {
            int km = m / 1000;
            // Keeps one truncated decimal: 2345 m gives km 2 and r 3, so the result is "2.3km ".
            // The trailing space separates the distance from the direction.
            int r = (m % 1000) / 100;
            s = km + "." + r + "km ";
        } else {
            s = m + " meters ";
        }
        return s;
    }

    private static class LocationNotFoundException extends Exception {
        public LocationNotFoundException() {
            super("Unable to find location");
        }
    }
}
