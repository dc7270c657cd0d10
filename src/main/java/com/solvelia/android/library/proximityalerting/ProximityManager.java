/*
 * Decides when to notify the user that they are near a loud report, keeping a ReportProximityState
 * and a geofence per report. checkReport is fed report data and optionally the user location;
 * geofenceEventReceived is fed by the broadcast that GeoFenceHelper registers. Both paths end in
 * reportStateChanged, which flips the stored inside/outside flag and sends at most one alert per
 * report in each 30 minutes. The radius used is the user's safety bubble plus 50 metres.
 */
package com.solvelia.android.library.proximityalerting;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.solvelia.android.library.cache.dataaccess.ChannelData;
import com.solvelia.android.library.cache.dataaccess.TranslationData;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.net.requestdata.ReportAppearance;
import com.solvelia.android.library.net.requestdata.ReportBasicData;
import com.solvelia.android.library.utils.ModuleUtils;
import com.solvelia.android.library.utils.NotificationSender;
import com.solvelia.android.library.utils.TLog;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

@Instrumented
public class ProximityManager {
    private static final String TAG = "ProximityManager";

    // extra metres added to the safety bubble radius for the proximity alert to trigger.
    private static final int EXTRA_RADIUS_METRES = 50;
    private final static int TIME_BETWEEN_REPEAT_ALERTS = 30 * 60 * 1000;

    private static ProximityManager instance;

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static ProximityManager getInstance() {
        if (instance == null) {
            instance = new ProximityManager();
        }

        return instance;
    }

    public void geofenceEventReceived(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        TLog.d(TAG, String.format("Received GeofencingEvent: %s", new Gson().toJson(geofencingEvent)));
        // An event with an error carries no transition, so nothing is updated.
        if (geofencingEvent.hasError()) {
            TLog.e(TAG, new Exception(String.format(Locale.US, "Geo fencing event has an error: %d", geofencingEvent.getErrorCode())));
            return;
        }

        if (intent.hasExtra("geofence_data")) {
            String json = intent.getExtras().getString("geofence_data");
            GeofenceData data = GeofenceData.fromString(json);
            // Any transition other than ENTER, such as EXIT, is handled as leaving.
            boolean enter = geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
            List<Geofence> triggeredGeofenceList = geofencingEvent.getTriggeringGeofences();

            // GeofenceData leaves reportId at -1 when the extra does not parse, and only positive
            // ids are handled. Each triggering geofence repeats the same update; after the first,
            // reportStateChanged finds no change of side and does nothing.
            if (triggeredGeofenceList != null && data.getReportId() > 0) {
                for (Geofence geofence : triggeredGeofenceList) {
                    // There could be multiple geofences that match the event.
                    reportStateChanged(context, data.getReportId(), data.getChannelId(), enter);
                }

            }
        }
    }

    /**
     * The state of a report has changed. Update its stored state with the proximity.
     *
     * @param context
     * @param reportId
     * @param isEntered if we entered a report proximity state.
     */
    private void reportStateChanged(Context context, int reportId, int channelId, boolean isEntered) {
        // Reports without stored state are ignored, so a leftover geofence cannot create one.
        ReportProximityState state = ReportProximityState.get(context, reportId);
        if (state == null) {
            return;
        }

        // If the channel is no longer selected, the state and fence are dropped instead of
        // alerting.
        if (!ChannelData.instance.isSelected(context, state.getChannelId())) {
            removeReport(context, reportId, channelId);
            return;
        }

        // Only a change of side does anything: staying inside or outside, including repeated enter
        // events, leaves the state and alerts untouched.
        if (state.wasInsideProximityArea() && !isEntered) {
            state.leavingArea();
        } else if (!state.wasInsideProximityArea() && isEntered) {
            state.enteredArea();

            // dont spam the user with alerts. if an alert was sent within 30 mins, dont repeat.
            if (System.currentTimeMillis() - state.getLastAlertTime() >= TIME_BETWEEN_REPEAT_ALERTS) {
                // Example: re-entering 20 minutes after the last alert only marks the state
                // inside; re-entering after 31 minutes alerts and restarts the 1,800,000 ms
                // window.
                sendAlert(context, reportId, channelId);
                state.setLastAlertTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Removes all reports from the state trackers.
     *
     * @param context
     */
    @Deprecated
    @MainThread
    public void removeAllReports(final Context context) {
        // The reset is moved off the calling main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReportProximityState.reset(context);
            }
        }).start();
    }

    /**
     * Given a particular reportId and channelId, attempt to delete its state from the tracker.
     *
     * @param context
     * @param reportId
     * @param channelId
     */
    public void removeReport(Context context, int reportId, int channelId) {
        // Does nothing when no state exists, which also leaves any fence for that id in place.
        ReportProximityState state = ReportProximityState.get(context, reportId);
        if (state != null) {
            state.delete();
            GeoFenceHelper.cancelProximityAlert(context, reportId);
        }
    }

    /**
     * Reloads all proximity report states and re-registers their geofences.
     *
     * @param context
     */
    public void reload(Context context) {
        // Example: a 200 m safety bubble gives 250 m fences.
        float safetyBubbleRadius = UserInfo.getSafetyBubbleRadius(context) + EXTRA_RADIUS_METRES;

        Collection<ReportProximityState> all = ReportProximityState.getAll(context);

        for (ReportProximityState aReportProximityState : all) {
            aReportProximityState.registerGeofence(context, safetyBubbleRadius);
        }
    }

    /**
     * Checks each report in turn against the same user location.
     */
    public void checkReports(Context context, Collection<ReportBasicData> reportBasicDataList, Location userLocation) {
        for (ReportBasicData reportBasic : reportBasicDataList) {
            checkReport(
                    context,
                    reportBasic.getId(),
                    reportBasic.getReportAppearance(),
                    reportBasic.getChannelId(),
                    new LatLng(reportBasic.getLatitude(), reportBasic.getLongitude()),
                    userLocation
            );
        }
    }

    public void checkReport(Context context,
                            int reportId,
                            @NonNull ReportAppearance reportAppearance,
                            int channelId,
                            @NonNull LatLng reportPosition,
                            @Nullable Location userLocation) {
        // The state is created before the loud/selection test, so a non-loud report briefly gets a
        // state that is then deleted.
        ReportProximityState state = ReportProximityState.get(context, reportId);
        if (state == null) {
            state = ReportProximityState.createNew(reportId, channelId, reportPosition, context);
        }

        // if it's not loud, or not part of the current selection: delete the proximity state
        if (ReportAppearance.LOUD != reportAppearance || !ChannelData.instance.isSelected(context, channelId)) {
            // Non-loud reports and unselected channels lose both their state and their fence.
            state.delete();
            GeoFenceHelper.cancelProximityAlert(context, reportId);
            return;
        }

        // a loud report, we need a safety bubble
        UserInfo.getCurrentUserInfo(context);
        float safetyBubbleRadius = UserInfo.getSafetyBubbleRadius(context) + EXTRA_RADIUS_METRES;

        // A channel id of zero or below keeps the stored one.
        if (channelId > 0) {
            state.setChannelId(channelId);
        }
        // Each check re-registers the fence with the current radius, so a changed bubble size
        // takes effect here.
        if (reportPosition != null) {
            state.setReportPosition(reportPosition);
            state.registerGeofence(context, safetyBubbleRadius);
        }
        if (userLocation != null) {
            // The distance from the user to the stored position picks the side, e.g. 240 m against
            // a 250 m radius counts as entering, giving the same update a geofence event would.
            double distance = new LatLng(userLocation).distanceTo(state.getReportPosition());
            reportStateChanged(context, reportId, channelId, distance <= safetyBubbleRadius);
        }
    }

    /**
     * Send alert about the report being nearby.
     *
     * @param context
     * @param reportId
     */
    private void sendAlert(Context context, int reportId, int channelId) {
        context = context.getApplicationContext();

        String payloadJson = "{\"type\"=\"report\",\"category\"=\"proximity_alert\",\"report_id\"=" + reportId + "}";

        TLog.d(TAG, "Sending notification for report " + reportId);
        // The report id is passed with the translated title and body, "Proximity Alert" being the
        // default given for the title.
        NotificationSender.send(context,
                ModuleUtils.getInstance(context).getNotificationSmallIcon(),
                ModuleUtils.getInstance(context).getAppIcon(),
                reportId,
                TranslationData.instance.get(context, "proximity.title", "Proximity Alert"),
                getAlertBody(context, channelId),
                payloadJson
        );
    }

    /**
     * Replaces the placeholder together with its surrounding spaces: with channel Fire the default
     * gives "You are approaching a Fire report", with no name "You are approaching a report". A
     * template without the spaced placeholder comes back unchanged.
     */
    private String getAlertBody(Context context,
                                int channelId) {
        String template = TranslationData.instance.get(context, "proximity.body", "You are approaching a {{channelName}} report");
        String channelName = ChannelData.instance.getChannelName(context, channelId);

        if (channelName == null || channelName.isEmpty()) {
            channelName = " ";
        } else {
            channelName = " " + channelName + " ";
        }
        return template.replace(" {{channelName}} ", channelName);
    }
}
