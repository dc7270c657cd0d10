/*
 * Holds a report's geofence parameters and converts them to and from a JSON string, which is how
 * they travel in the geofence broadcast intent. Unset or unparsed fields keep the defaults of -1
 * for the ids and radius and (0, 0) for the center.
 */
package com.solvelia.android.library.proximityalerting;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class GeofenceData {

    private int reportId = -1;
    private int channelId = -1;
    private LatLng center = new LatLng(0, 0);
    private double radius = -1;

    public GeofenceData(int reportId, int channelId, LatLng center, float radius) {
        this.reportId = reportId;
        this.channelId = channelId;
        this.center = center;
        this.radius = radius;
    }

    /**
     * A JSONException stops parsing where it occurs and is swallowed: with latitude missing, the
     * report and channel ids are kept but radius stays -1 and center stays (0, 0); malformed input
     * leaves every default.
     */
    public GeofenceData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            reportId = json.getInt("report_id");
            channelId = json.getInt("channel_id");

            double latitude = json.getDouble("latitude");
            double longitude = json.getDouble("longitude");

            radius = json.getDouble("radius");
            center = new LatLng(latitude, longitude);

        } catch (JSONException e) {
        }
    }

    public static GeofenceData fromString(String data) {
        return new GeofenceData(data);
    }

    @Override
    public String toString() {
        // Returned if putting a value fails, e.g. a NaN or infinite latitude or radius, which
        // JSONObject.put rejects.
        String json = "{\"report_id\":-1,\"channel_id\":-1}";
        try {
            JSONObject obj = new JSONObject();
            obj.put("report_id", reportId);
            obj.put("channel_id", channelId);
            obj.put("latitude", center.getLatitude());
            obj.put("longitude", center.getLongitude());
            obj.put("radius", radius);
            json = obj.toString();
        } catch (JSONException e) {
        }

        return json;
    }

    public LatLng getCenter() {
        return center;
    }

    public int getReportId() {
        return reportId;
    }

    public int getChannelId() {
        return channelId;
    }

    public double getRadius() {
        return radius;
    }

}
