/*
 * Keeps, for each report, whether the user is thought to be inside or outside its alert zone,
 * along with the report's channel, position and last alert time. It stores each state as JSON in
 * TMDataProvider under a prefixed key and keeps a static in-memory map by report id in front of
 * it. Instances are obtained through get, createNew or getAll, and each setter writes back to
 * storage. registerGeofence uses the stored status to pick which boundary to watch next: an
 * outside state waits for the user to move closer, and an inside state waits for the user to move
 * farther away.
 */
package com.solvelia.android.library.proximityalerting;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.solvelia.android.library.TMLocationManager;
import com.solvelia.android.library.cache.TMDataProvider;
import com.solvelia.android.library.utils.TLog;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of whether the user has entered the proximity alert area
 * <p/>
 * The app needs to be able to track what reports it is keeping track of,
 * and whether the user is suspected of being inside or outside the
 * proximity zone.
 */
@Instrumented
public class ReportProximityState {

    /**
     * Accuracy in metres, used when no current location is available.
     */
    private static final float FALLBACK_ACCURACY = 100;
    private static final String KEY_PREFIX = "report_proximity_state.";
    private static final String TAG = "ReportProximityState";

    /**
     * Shared across all instances. Every method that adds or removes a state updates this map
     * together with the persisted entry keyed by KEY_PREFIX plus the report id.
     */
    private static final Map<Integer, ReportProximityState> internalCache
            = new ConcurrentHashMap<>();
    private final Context context;
    private int reportId;
    private int channelId;
    private long lastAlertTime;
    private LatLng reportPosition;
    private boolean isFarther;

    /**
     * Clears storage and memory, so later calls to get return null until states are created again.
     */
    public synchronized static void reset(Context context) {
        TMDataProvider.removeCacheItemsByPrefix(context, KEY_PREFIX);
        internalCache.clear();
    }

    @Nullable
    public synchronized static ReportProximityState get(Context context, int reportId) {

        // The memory map is checked first; a stored entry is parsed once and then cached, and
        // unparseable JSON returns null just like a missing entry.
        if (internalCache.containsKey(reportId)) {
            return internalCache.get(reportId);
        }

        String data = TMDataProvider.getCacheItem(context, KEY_PREFIX + reportId);
        if (data == null) {
            return null;
        }

        try {
            ReportProximityState item = deSerialize(context, data);

            if (item != null) {
                internalCache.put(reportId, item);
            }
            return item;
        } catch (JSONException e) {
            // Silence
        }

        return null;
    }

    /**
     * Creates a new entry for the report proximity state, and stores it.
     */
    public synchronized static ReportProximityState createNew(int reportId, int channelId,
            LatLng reportPosition, Context context) {

        // Zero is the epoch, the oldest possible alert time.
        long aLongAgo = 0;

        // A new state starts as outside, so its first geofence uses the plain radius.
        ReportProximityState result = new ReportProximityState(reportId, channelId, aLongAgo,
                reportPosition, true, context);

        // Replaces any existing state for the same report id, both in memory and in storage.
        internalCache.put(reportId, result);

        result.save();
        return result;
    }

    private synchronized void save() {
        try {
            String serializedData = serialize();
            TMDataProvider.setCacheItem(context, KEY_PREFIX + reportId, serializedData);
        } catch (JSONException ex) {
            TLog.e(TAG, ex);
        }
    }

    public static synchronized Collection<ReportProximityState> getAll(Context context) {

        // Every stored entry is parsed again, replacing the in-memory objects, so instances held
        // from earlier calls are no longer the ones in the map. Entries that fail to parse are
        // skipped.
        String[] data = TMDataProvider.getCacheItemsByPrefix(context, KEY_PREFIX);

        if (data != null) {
            for (String item : data) {
                if (item != null) {
                    try {
                        ReportProximityState state = deSerialize(context, item);
                        internalCache.put(state.reportId, state);
                    } catch (JSONException ignore) {
                    }
                }
            }
        }

        // A read-only view of the map's values, so later puts and removes show through it.
        return Collections.unmodifiableCollection(internalCache.values());
    }

    private synchronized static ReportProximityState deSerialize(Context context, String data)
            throws JSONException {
        JSONObject json = new JSONObject(data);
        return new ReportProximityState(
                json.getInt("report_id"),
                json.getInt("channel_id"),
                json.getLong("last_alert_time"),
                new LatLng(json.getDouble("latitude"), json.getDouble("longitude")),
                json.getString("status").equalsIgnoreCase("outside"),
                context
        );
    }

    private synchronized String serialize() throws JSONException {

        JSONObject result = new JSONObject();

        result.put("report_id", reportId);
        result.put("channel_id", channelId);
        result.put("last_alert_time", lastAlertTime);
        result.put("latitude", reportPosition.getLatitude());
        result.put("longitude", reportPosition.getLongitude());
        result.put("status", isFarther ? "outside" : "inside");
        return result instanceof JSONObject ? JSONObjectInstrumentation.toString(result)
                : result.toString();
    }

    private ReportProximityState(int reportId, int channelId, long lastAlertTime,
            LatLng reportPosition, boolean outside, Context context) {
        this.lastAlertTime = lastAlertTime;
        // The position is copied here, unlike setReportPosition, which keeps the reference it is
        // given.
        this.reportPosition = new LatLng(reportPosition);
        this.reportId = reportId;
        this.channelId = channelId;
        isFarther = outside;
        this.context = context;
    }

    synchronized private static float getBufferRadius(float proximityAlertRadius,
            float userLocationAccuracy) {
        final int bufferFactor = 2;
        // Example: a 50 m alert radius with 20 m accuracy gives 50 + 2*20 = 90 m.
        return proximityAlertRadius + bufferFactor * userLocationAccuracy;
    }

    synchronized public LatLng getReportPosition() {
        return reportPosition;
    }

    synchronized public int getChannelId() {
        return channelId;
    }

    public synchronized void registerGeofence(Context context,
            float proximityAlertRadius) {
        // Outside waits to move closer, with the plain radius; inside waits to move farther away,
        // with the buffered radius from getBufferRadius.
        if (isFarther) {
            registerMoveCloserProximityAlert(proximityAlertRadius, context);
        } else {
            registerMoveFartherAwayProximityAlert(proximityAlertRadius, context);
        }
    }

    /**
     * Moving farther away is slightly fuzzy.
     * As we only approximate where the user is, the proximity alert is registered
     * with a larger radius than the one used to alert for entering, buffered by
     * the location accuracy.
     */
    private void registerMoveFartherAwayProximityAlert(float proximityAlertRadius,
            Context context) {
        Location location = TMLocationManager.getLocation(context);
        Float accuracy = null;
        // With no known location the 100 m fallback applies, so a 50 m radius becomes 50 + 200 =
        // 250 m.
        if (location != null) {
            accuracy = location.getAccuracy();
        }

        if (accuracy == null) {
            // Fall back accuracy
            accuracy = FALLBACK_ACCURACY;
        }

        GeoFenceHelper.requestAlertOnProximityTo(context, new GeofenceData(reportId, channelId,
                reportPosition, getBufferRadius(proximityAlertRadius, accuracy)));
    }

    private void registerMoveCloserProximityAlert(float proximityAlertRadius, Context context) {
        GeoFenceHelper.requestAlertOnProximityTo(context, new GeofenceData(reportId, channelId,
                reportPosition, proximityAlertRadius));
    }

    synchronized public boolean wasInsideProximityArea() {
        return !isFarther;
    }

    synchronized public void leavingArea() {
        // Storage is written only when the status actually flips, so repeated calls cost nothing.
        if (!isFarther) {
            isFarther = true;
            save();
        }
    }

    synchronized public void enteredArea() {
        if (isFarther) {
            isFarther = false;
            save();
        }
    }

    synchronized public void setLastAlertTime(long time) {
        // Saves on every call, even when the time is unchanged.
        lastAlertTime = time;
        save();
    }

    /**
     * Removes the state from storage and memory, but a later setter on this object would write it
     * back to storage only.
     */
    public synchronized void delete() {
        TMDataProvider.removeCacheItem(context, KEY_PREFIX + reportId);
        internalCache.remove(reportId);
    }

    public synchronized void setChannelId(int channelId) {
        if (channelId != this.channelId) {
            this.channelId = channelId;
            save();
        }
    }

    public synchronized void setReportPosition(LatLng reportPosition) {
        // Saves even when the position is unchanged.
        this.reportPosition = reportPosition;
        save();
    }

    public synchronized long getLastAlertTime() {
        return lastAlertTime;
    }
}
