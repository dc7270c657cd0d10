/*
 * Keeps a static registry of map report markers keyed by the JSON "subtitle" id, plus a set of
 * disabled channel ids, with all static state guarded by locking on sReports. addReportMarker
 * creates or refreshes a Report from JSON, asks MapManager on the UI thread to show it, then waits
 * for a location to run a proximity check. Each Report builds a ReportPin whose icon may arrive
 * later. iconChanged pushes that icon onto the marker, and if the marker is not yet on the map, a
 * dirty flag makes markerAdded repeat the update. removeReportMarker and disableChannel drop
 * entries and post map removals, while reset only empties the registry and the disabled set.
 */
package com.solvelia.android.library.annotations;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.SparseArray;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.MapManager;
import com.solvelia.android.library.TMHandler;
import com.solvelia.android.library.TMLocationManager;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.net.requestdata.ReportAppearance;
import com.solvelia.android.library.proximityalerting.ProximityManager;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Report
        implements Iconable.IconChangeListener,
        Markable,
        OnMarkerAddedListener {

    private static final String TAG = "ReportMarker";
    private final MapManager mMapManager;
    private final int mId;
    private final Activity mActivity;

    /**
     * Read and written only inside UI-thread runnables, so queued add and remove requests apply in
     * order and a repeated add or remove does nothing.
     */
    private boolean mIsOnMap = false;
    private LatLng mCoord;
    private String mTitle;
    private String mAppearance = "normal";
    /**
     * Built once in the constructor; later JSON updates reach the map marker only through
     * updateMarker, which sets the position and icon.
     */
    private final MarkerOptions mOptions;
    private ReportPin mPin;
    private int mChannelId;

    /**
     * Set on the UI thread when an icon update finds no marker yet; markerAdded checks it to apply
     * the update once the marker exists.
     */
    private volatile boolean dirty = false;

    /**
     * The registry is also the lock for sDisabledChannels, so every static method synchronizes on
     * it.
     */
    private static final SparseArray<Report> sReports = new SparseArray<>();

    /**
     * Channels turned off by disableChannel; their reports are not added until enableChannel.
     */
    private static final Set<Integer> sDisabledChannels = new HashSet<>();

    /**
     * updateFromJSON must run before the options are built because it sets mCoord, mTitle and
     * mPin. The pin's icon may still be null here if its load has not finished.
     */
    private Report(final CordovaActivity activity, final JSONObject data) throws JSONException {
        mId = data.getInt("subtitle");
        mActivity = activity;
        mMapManager = activity.getMapmanager();

        updateFromJSON(data);

        mOptions = new MarkerOptions()
                .position(mCoord)
                .icon(mPin.getIcon())
                .title(mTitle)
                .snippet(Integer.toString(mId));
    }

    /**
     * Missing "subtitle", "channel_id", "coordinate" or "title" keys throw JSONException to the
     * caller; for an existing report, fields set before the failing key stay changed.
     */
    public static void addReportMarker(final CordovaActivity activity, final JSONObject data) throws JSONException {
        synchronized (sReports) {
            final int subtitle = data.getInt("subtitle");
            Report report = sReports.get(subtitle);

            // Invisible reports, and reports of a disabled channel, are neither created nor
            // updated. A marker that already exists is left on the map.
            if (data != null && data.has("appearance")
                    && "invisible".equalsIgnoreCase(data.getString("appearance"))
                    || sDisabledChannels.contains(data.getInt("channel_id"))) {
                // && binds tighter than ||, so this returns for an "invisible" appearance or for a
                // disabled channel_id on its own.
                return;
            }

            if (report != null) {
                TLog.v(TAG, "Updating existing report marker " + subtitle);
                // Replaces the pin, which starts a new icon load; the new position reaches the
                // existing marker when that icon arrives and iconChanged runs.
                report.updateFromJSON(data);
            } else {
                TLog.v(TAG, "Creating new report marker " + subtitle);
                report = new Report(activity, data);
                sReports.put(subtitle, report);
            }

            // Runs for new and updated reports alike; for a report already on the map the posted
            // runnable does nothing.
            report.addToMap();

            // The lambda needs an effectively final reference; it reads appearance, channel and
            // coordinate when the location arrives, so it sees the latest update at that time.
            final Report finalReport = report;
            TMLocationManager.getLocationAndRequestPermission(activity,
                    location -> ProximityManager.getInstance()
                            .checkReport(
                                    activity, subtitle, ReportAppearance.from(finalReport.mAppearance),
                                    finalReport.mChannelId, finalReport.mCoord, location
                            ),
                    activity.getPermissionsManager());
        }
    }

    /**
     * Only failures inside the try are reported through SolveLiaError; a missing "subtitle" throws
     * before it. The registry entry goes at once, while the map removal is posted to the UI
     * thread.
     */
    public static void removeReportMarker(final JSONObject data) throws JSONException {
        synchronized (sReports) {
            final int subtitle = data.getInt("subtitle");
            try {
                Report report = sReports.get(subtitle);
                if (report == null) {
                    TLog.v(TAG, "Unable to remove marker as it doesnt exist." + subtitle);
                } else {
                    TLog.v(TAG, "Removing Marker." + subtitle);
                    sReports.remove(subtitle);
                    report.removeFromMap();
                }
            } catch (Exception ex) {
                new SolveLiaError.Builder(TAG, "Error trying to remove mMarker", ex)
                        .addTags(ErrorTags.Annotations, ErrorTags.Reports)
                        .build().send();
            }
        }
    }

    public static void enableChannel(int channelId) {
        synchronized (sReports) {
            sDisabledChannels.remove(channelId);
        }
    }

    public static void disableChannel(int channelId) {
        synchronized (sReports) {
            sDisabledChannels.add(channelId);
            if (sReports.size() == 0) {
                // nothing to do!
                return;
            }

            // Ids are collected first because removing from the SparseArray while walking it by
            // index would shift later entries and skip some.
            final Collection<Integer> toRemoveIds = new ArrayList<>();

            for (int i = 0; i < sReports.size(); i++) {
                final Report report = sReports.valueAt(i);

                // The channel stays in sDisabledChannels, so later addReportMarker calls for it
                // return early until enableChannel.
                if (report.mChannelId == channelId) {
                    report.removeFromMap();
                    toRemoveIds.add(report.mId);
                }
            }

            for (Integer toRemoveId : toRemoveIds) {
                sReports.remove(toRemoveId);
            }
        }
    }

    /**
     * This only clears the registry and turns every channel back on. Markers already placed on the
     * map are not removed.
     */
    public static void reset() {
        // A later addReportMarker for a cleared subtitle builds a fresh Report whose mIsOnMap
        // starts false, so it asks MapManager to add a marker again.
        synchronized (sReports) {
            sReports.clear();
            sDisabledChannels.clear();
        }
    }

    private void addToMap() {
        // Passes this both as the Markable and as the OnMarkerAddedListener, so markerAdded runs
        // when MapManager adds the marker.
        TMHandler.getInstance().postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mIsOnMap) {
                    mIsOnMap = true;
                    TLog.d(TAG, "Calling addMarker to mapMapnager");
                    mMapManager.addMarker(Report.this, Report.this);
                }
            }
        });
    }

    private void removeFromMap() {
        TMHandler.getInstance().postToUiThread(() -> {
            if (mIsOnMap) {
                mIsOnMap = false;
                TLog.d(TAG, "Calling addMarker to mapMapnager");
                // getMarker is a UI-thread lookup, which is why it runs inside the posted
                // runnable.
                mMapManager.removeMarker(getMarker());
            }
        });
    }

    /**
     * "appearance" keeps its previous value when absent, and "loud" or "attention" in any case
     * make the pin loud. Every call creates a new ReportPin, which starts its own icon load and
     * calls back into iconChanged.
     */
    private void updateFromJSON(JSONObject data) throws JSONException {
        final JSONObject coordinate = data.getJSONObject("coordinate");
        mCoord = new LatLng(coordinate.getDouble("latitude"), coordinate.getDouble("longitude"));

        if (data.has("appearance")) {
            mAppearance = data.getString("appearance");
        }
        mTitle = data.getString("title");

        String url = null;
        if (data.has("icon")) {
            url = data.getString("icon");
        }

        boolean isLoud = "loud".equalsIgnoreCase(mAppearance)
                || "attention".equalsIgnoreCase(mAppearance);

        mPin = new ReportPin(mActivity, this, url, isLoud);
        mChannelId = data.getInt("channel_id");
    }

    private void updateMarker() {
        // Posted to the UI thread because it is reached from icon callbacks and from markerAdded.
        TMHandler.getInstance().postToUiThread(() -> {
            TLog.d(TAG, "updateMarker " + mId);

            final Marker marker = getMarker();
            if (marker == null) {
                // Marker not on the map yet; update again once it is added
                dirty = true;
                return;
            }

            marker.setPosition(mCoord);
            marker.setIcon(mPin.getIcon());
            mMapManager.updateMarker(marker);
        });
    }

    @Override
    public void iconChanged(Iconable icon) {
        TLog.d(TAG, "iconChanged " + mId);

        updateMarker();
    }

    @Override
    public MarkerOptions getOptions() {
        return mOptions;
    }

    @Nullable
    @UiThread
    @Override
    public Marker getMarker() {
        return mMapManager.getMarker(String.valueOf(mId));
    }

    @Override
    public void markerAdded(Marker mark) {
        // Replays an icon update that arrived before the marker existed.
        if (dirty) {
            updateMarker();
        }
    }
}
