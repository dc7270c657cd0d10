package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.location.LocationServices;
import com.solvelia.android.library.cache.TMDataProvider;
import com.solvelia.android.library.net.ServerAPI;
import com.solvelia.android.library.net.TileDownloadInfo;
import com.solvelia.android.library.proximityalerting.ReportProximityState;
import com.solvelia.android.library.services.SolveliaReportDownloaderService;
import com.solvelia.android.library.utils.NotificationSender;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.ApiServer;

/**
 * Report download, proximity alerts and the notification tap, against the API server stand-in.
 * The user is at -36.85,174.76; A (11) loud on channel 1, 1 km north; B (12) loud on channel 1,
 * 5 km east (another tile); C (13) loud on channel 2, near; D (14) normal on channel 1, near.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityTest {
    private static final double LAT = -36.85;
    private static final double LON = 174.76;
    /** 400 m south of A: inside its fence with the 500 m radius, outside one with the 150 m minimum. */
    private static final double NEAR_A = -36.8446;
    /** 560 m south of A: outside its 550 m fence, inside one buffered by the 10 m accuracy. */
    private static final double EDGE_A = -36.84604;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>(Arrays.asList(
            report(11, -36.841, LON, 1, "loud"), report(12, LAT, 174.816, 1, "loud"),
            report(13, -36.849, 174.761, 2, "loud"), report(14, -36.851, 174.759, 1, "normal")));
    /** URLs of the download requests queued since the last clear, and how many finished. */
    private final List<String> queued = new CopyOnWriteArrayList<>();
    private final List<String> finished = new CopyOnWriteArrayList<>();
    private final RequestQueue.RequestEventListener listener = (Request<?> request, int event) -> {
        if (!request.getUrl().matches(".*/api/v4/(tiles|reports/search|report_searches).*")) {
            return;
        }
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            queued.add(request.getUrl());
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            finished.add(request.getUrl());
        }
    };
    private Path data;
    private ApiServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // The app's statics outlive a test in Robolectric's shared class loader.
        setStatic(SolveliaReportDownloaderService.class, "lastDownloadTry", new Date(0));
        setStatic(TileDownloadInfo.class, "currentTileDownloadInfo", null);
        data = tmp.newFile("data.json").toPath();
        writeData();
        server = ApiServer.start(0, data);
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app = new AppDriver();
        ReportProximityState.reset(ctx);
        ServerAPI.getInstance(ctx).getQueue().addRequestEventListener(listener);
        app.exec("App", "Setup", new JSONObject().put("servers", new JSONArray().put("http://127.0.0.1:" + server.getPort()))
                .put("brand", "demo").put("appId", "demo-app"));
        AppDriver.fix(LAT, LON);
    }

    @After
    public void tearDown() {
        // Leaves no pending save of this test's tile dates for the next test's cache.
        TileDownloadInfo.getInstance(ctx).deleteAll();
        ServerAPI.getInstance(ctx).getQueue().removeRequestEventListener(listener);
        server.stop();
    }

    @Test
    public void downloadReadsTilesSearchesAndPagesThenAsksOnlyForWhatChanged() throws Exception {
        for (int i = 0; i < 100; i++) {
            reports.add(report(1000 + i, LAT + i * 0.0001, 174.82, 1, "loud"));
        }
        writeData();
        signIn();
        awaitDownload();
        // 2 tiles x channel 1: one search each; B's tile has 101 reports, so pages 0-99, 100-199, 200-299.
        assertEquals(1, count("/tiles?"));
        assertEquals(2, count("/reports/search?"));
        assertEquals(0, count("updated_after"));
        assertEquals(5, count("/report_searches/"));
        Set<String> fences = fences();
        assertEquals(102, fences.size());
        assertTrue(fences.containsAll(Arrays.asList("11", "12", "1099")));

        reports.add(report(15, -36.86, 174.75, 1, "loud"));
        writeData();
        setStatic(SolveliaReportDownloaderService.class, "lastDownloadTry", new Date(0));
        // The 15-minute alarm fires, as the system would start the service.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        clearRequests();
        Robolectric.buildService(TMReportDownloaderService.class, start).create().startCommand(0, 1);
        awaitDownload();
        assertEquals(2, count("updated_after"));
        // Only A's tile has a changed report: pages 0 and 1 there, page 0 in B's tile.
        assertEquals(3, count("/report_searches/"));
        assertTrue(fences().contains("15"));

        // After a sign-out the next sign-in reads everything again.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("Login", "Signout").last().getStatus());
        AppDriver.idle(500);
        setStatic(SolveliaReportDownloaderService.class, "lastDownloadTry", new Date(0));
        signIn();
        awaitDownload();
        assertEquals(0, count("updated_after"));
        assertNotNull(TMDataProvider.getCacheItem(ctx, "report_proximity_state.11"));

        // A date not saved yet is newer than the one stored for its tile.
        TMDataProvider.setCacheItem(ctx, "currentTileDownloadInfo-t", "[{\"channel_id\":1,\"date\":\"2026-01-01T00:00:00.000Z\"}]");
        TileDownloadInfo tiles = TileDownloadInfo.getInstance(ctx);
        assertNotNull(tiles.getTileChannelDate("t", 1));
        Date newer = new Date();
        tiles.updateTileChannel("t", 1, newer);
        assertEquals(newer, tiles.getTileChannelDate("t", 1));
    }

    @Test
    public void loudReportsOfSelectedChannelsAlertOnEnteringAtMostEveryHalfHour() throws Exception {
        signIn();
        awaitDownload();
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), fences());
        // Re-registering makes B's fence the last one registered.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("Push", "UpdateRegisteredProximityAlert").last().getStatus());

        NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
        AppDriver.fix(EDGE_A, LON);
        assertEquals(0, shadowOf(notifications).size());
        AppDriver.fix(NEAR_A, LON);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("You are approaching a Storms report",
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String payload = shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("tms_data_extra");
        assertEquals(11, new JSONObject(payload).getInt("report_id"));

        notifications.cancelAll();
        AppDriver.fix(LAT, LON);
        AppDriver.fix(NEAR_A, LON);
        assertEquals(0, shadowOf(notifications).size());
        AppDriver.fix(LAT, LON);
        ReportProximityState.get(ctx, 11).setLastAlertTime(System.currentTimeMillis() - 31 * 60 * 1000);
        AppDriver.fix(NEAR_A, LON);
        assertEquals(1, shadowOf(notifications).size());

        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("MainMap", "DeleteReport",
                new JSONObject().put("reportId", 11).put("channelId", 1)).last().getStatus());
        assertEquals(new HashSet<>(Arrays.asList("12")), fences());
    }

    @Test
    public void tappingANotificationOpensTheAppWhichAnswersItsPayloadOnce() throws Exception {
        NotificationSender.send(ctx, 42, "Storm", "A storm nearby", "{\"type\":\"report\",\"report_id\":42}");
        Notification notification = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(42);
        notification.contentIntent.send();
        Intent opened = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        app.controller.newIntent(opened);

        PluginResult first = app.exec("Push", "GetLaunchNotification").last();
        assertEquals(42, new JSONObject(first.getMessage()).getInt("report_id"));
        PluginResult second = app.exec("Push", "GetLaunchNotification").last();
        assertEquals(PluginResult.Status.OK.ordinal(), second.getStatus());
        assertTrue(second.getMessageType() != PluginResult.MESSAGE_TYPE_JSON);
    }

    /**
     * Signs in, which starts a download 10 s later, then stores what the web app keeps: the
     * selected channels, their names and the radius.
     */
    private void signIn() throws Exception {
        clearRequests();
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("Login", "Signin", new JSONObject()
                .put("Identifier", "u1").put("FirstName", "Ann").put("LastName", "Lee").put("Email", "a@example.com")
                .put("AuthToken", "token").put("ClientID", "client").put("TeamID", JSONObject.NULL)).last().getStatus());
        setCache("client.model", "{\"channels\":[1]}");
        setCache("r.channels", "{\"data\":[{\"id\":1,\"name\":\"Storms\"},{\"id\":2,\"name\":\"Roads\"}]}");
        setCache("proximity.radius", "500");
    }

    private void clearRequests() {
        queued.clear();
        finished.clear();
    }

    private void setCache(String key, String value) {
        app.call("setCacheItem", new JSONArray().put(key).put(value), null);
    }

    /** Waits until the download started since the last clearRequests() has read its last page. */
    private void awaitDownload() {
        long end = System.currentTimeMillis() + 60000;
        while ((queued.isEmpty() || queued.size() != finished.size()) && System.currentTimeMillis() < end) {
            AppDriver.idle(50);
        }
        assertTrue("download did not finish: " + queued, !queued.isEmpty() && queued.size() == finished.size());
    }

    /** How many of the download's requests hold this text in their decoded URL. */
    private int count(String part) {
        int n = 0;
        for (String url : queued) {
            n += Uri.decode(url).contains(part) ? 1 : 0;
        }
        return n;
    }

    private Set<String> fences() {
        return LocationServices.getGeofencingClient(ctx).getRegisteredRequestIds();
    }

    private void writeData() throws Exception {
        Files.writeString(data, "{\"reports\":[" + String.join(",", reports) + "]}");
    }

    private static String report(int id, double latitude, double longitude, int channel, String appearance) {
        // Reports added later carry a later update time.
        return String.format(Locale.US, "{\"id\":%d,\"latitude\":%.6f,\"longitude\":%.6f,\"channel_id\":%d,"
                + "\"appearance\":\"%s\",\"updated_at\":\"%s\"}", id, latitude, longitude, channel, appearance, Instant.now());
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
