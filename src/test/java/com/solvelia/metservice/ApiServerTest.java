/*
 * Starts a local ApiServer on a free port, reading a JSON data file in a temporary folder, and
 * points the app at it through App/Setup. Each request is built by the app's own request classes
 * and sent on ServerAPI's queue, while the main looper is pumped until a result or an error
 * arrives. The first test checks tiles, report search ids with paging and a date filter, and
 * shapes by location. The others rewrite the data file to switch maintenance on and off. They
 * check that AppState and the OnStateChange events follow, including after a poll that times out
 * and in a process with no live activity.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.info.AppInfo;
import com.solvelia.android.library.net.AppState;
import com.solvelia.android.library.net.ServerAPI;
import com.solvelia.android.library.net.WktHelper;
import com.solvelia.android.library.net.requestdata.ReportAppearance;
import com.solvelia.android.library.net.requestdata.ReportBasicData;
import com.solvelia.android.library.net.requestdata.ReportFilterInfo;
import com.solvelia.android.library.net.requestdata.ShapeResponseData;
import com.solvelia.android.library.net.requests.ReportsByReportsSearchIdRequest;
import com.solvelia.android.library.net.requests.ReportsSearchIdRequest;
import com.solvelia.android.library.net.requests.ShapesByLocationRequest;
import com.solvelia.android.library.net.requests.TilesRequest;
import com.solvelia.android.library.net.tile.Tile;
import com.solvelia.android.library.net.tile.TileScale;
import com.solvelia.android.library.utils.DateUtils;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** The API server stand-in answering the app's own requests, and the app's reaction to maintenance. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    /** Tile x=1747 y=-369 of the 0.1 degree grid holds all but the last report. */
    private static final String REPORTS = "[" + report(1, 174.76, 1, "loud", "01") + "," + report(2, 174.77, 1, "loud", "02")
            + "," + report(3, 174.78, 1, "loud", "03") + "," + report(4, 174.76, 1, "normal", "03")
            + "," + report(5, 174.76, 2, "loud", "03") + "," + report(6, 174.83, 1, "loud", "03") + "]";
    /**
     * Of these two shapes, the shapes query in the first test expects only the polygon, id 101,
     * back.
     */
    private static final String SHAPES = "[{\"id\":101,\"wkt\":\"POLYGON ((174.755 -36.855, 174.755 -36.845, 174.765 -36.845,"
            + " 174.755 -36.855))\",\"normal_color\":\"#3366CC\",\"highlight_color\":\"#FF3366CC\"},"
            + "{\"id\":102,\"wkt\":\"POINT (174.7600 -36.8504)\",\"normal_color\":\"#CC3333\",\"highlight_color\":\"#FFFF0000\"}]";

    /** The app's 0.1 degree square around a point: it spans two tiles of the grid. */
    private static final String AREA = WktHelper.rectToWktString(WktHelper.getSquareAroundLocation(new LatLng(-36.85, 174.80), 0.1));

    /**
     * Each test gets its own data file, and it is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path data;
    private ApiServer server;
    private AppDriver app;
    private Context context;

    /**
     * All reports share latitude -36.85, so only longitude, channel, appearance and day of month
     * tell them apart. For example, report(4, 174.76, 1, "normal", "03") differs from report 3
     * only in longitude and appearance.
     */
    private static String report(int id, double longitude, int channel, String appearance, String day) {
        return String.format(java.util.Locale.US, "{\"id\":%d,\"latitude\":-36.85,\"longitude\":%s,\"channel_id\":%d,"
                + "\"appearance\":\"%s\",\"updated_at\":\"2024-03-%sT09:00:00.000Z\"}", id, longitude, channel, appearance, day);
    }

    @Before
    public void start() throws Exception {
        // The file must exist and hold data before the server starts. The maintenance tests later
        // rewrite it while the server runs and expect the next answers to change.
        data = folder.newFile("data.json").toPath();
        setMaintenance(false);
        server = ApiServer.start(0, data);
        app = new AppDriver();
        context = app.activity;
        useServer("http://127.0.0.1:" + server.getPort());
    }

    /**
     * Setup takes effect asynchronously, so this polls AppInfo for up to 2 seconds until the first
     * server is the new URL.
     */
    private void useServer(String url) throws Exception {
        app.exec("App", "Setup", new JSONObject().put("servers", new JSONArray().put(url)).put("brand", "demo").put("appId", "demo-app"));
        waitFor(() -> url.equals(AppInfo.getCurrentAppInfo(context).getServers().get(0)), 2000);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void setMaintenance(boolean on) throws Exception {
        // Rewrites the whole file each time, so the maintenance flag, reports and shapes always
        // stay together.
        Files.writeString(data, "{\"maintenance\":" + on + ",\"reports\":" + REPORTS + ",\"shapes\":" + SHAPES + "}");
    }

    /**
     * Unlike a plain functional interface, make may throw checked exceptions, which lets a lambda
     * call DateUtils.getDateFromIsoString.
     */
    private interface RequestMaker {
        Request<?> make(Response.Listener<Object> listener, Response.ErrorListener errorListener) throws Exception;
    }

    /** Sends a request on the app's queue and runs the main looper until it is answered (its result, or its error). */
    private Object send(RequestMaker maker) throws Exception {
        // The same reference serves both listeners, so a non-null value means answered, whether
        // with a result or with a VolleyError.
        AtomicReference<Object> answer = new AtomicReference<>();
        ServerAPI.getInstance(context).getQueue().add(maker.make(answer::set, answer::set));
        // After 10 seconds with no answer, send returns null, and the caller's cast or assertion
        // fails.
        waitFor(() -> answer.get() != null, 10000);
        return answer.get();
    }

    /**
     * Returns silently on timeout, so callers either assert the condition themselves or rely on
     * later assertions.
     */
    private static void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round runs the main looper for 50 ms, so network callbacks posted there can
            // fire.
            AppDriver.idle(50);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Integer> reportIds(int searchId, int from, int to) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // The raw Listener cast bridges the Object listener to each request's own result type.
        for (ReportBasicData report : (Collection<ReportBasicData>) send((ok, fail) -> new ReportsByReportsSearchIdRequest(
                searchId, from, to, (Response.Listener) ok, fail, context, ServerAPI.getInstance(context).getQueue(), true))) {
            ids.add(report.getId());
        }
        return ids;
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void endpointsAnswerTheAppsOwnRequests() throws Exception {
        // AREA spans two grid tiles, so two tiles come back.
        List<Tile> tiles = new ArrayList<>((Collection<Tile>) send((ok, fail) ->
                new TilesRequest(AREA, TileScale.LOUD_REPORTS, (Response.Listener) ok, fail, context)));
        assertEquals(2, tiles.size());

        // Tile 0 must be the tile holding reports 1 to 5. Among those, channel 1 and LOUD leave 1,
        // 2 and 3: report 4 is normal and report 5 is on channel 2.
        String tile = tiles.get(0).getUuid();
        int search = (Integer) send((ok, fail) -> new ReportsSearchIdRequest(new ReportFilterInfo(
                tile, Collections.singletonList(1), ReportAppearance.LOUD, null), (Response.Listener) ok, fail, context));
        assertEquals(List.of(1, 2), reportIds(search, 0, 1));
        assertEquals(List.of(3), reportIds(search, 2, 3));
        assertEquals(List.of(), reportIds(search, 4, 5));

        // The cutoff equals report 1's updated_at, and report 1 is left out, so the filter keeps
        // only strictly later reports.
        int later = (Integer) send((ok, fail) -> new ReportsSearchIdRequest(new ReportFilterInfo(tile, Collections.singletonList(1),
                ReportAppearance.LOUD, DateUtils.getDateFromIsoString("2024-03-01T09:00:00.000Z")), (Response.Listener) ok, fail, context));
        // A range past the end returns just the reports that exist.
        assertEquals(List.of(2, 3), reportIds(later, 0, 99));

        List<ShapeResponseData> shapes = new ArrayList<>((Collection<ShapeResponseData>) send((ok, fail) -> new ShapesByLocationRequest(
                "POINT(174.757 -36.850)", 30.0, 0, 2, (Response.Listener) ok, fail, context, ServerAPI.getInstance(context).getQueue())));
        assertEquals(1, shapes.size());
        assertEquals(101, shapes.get(0).getId());
        assertTrue(shapes.get(0).getWkt().startsWith("POLYGON"));
        assertEquals("#FF3366CC", shapes.get(0).getHighlightColor());
    }

    private List<String> stateEvents(AppDriver.Call events) throws Exception {
        List<String> states = new ArrayList<>();
        // events.results holds every result pushed on the events call, so each state change shows
        // up in order.
        for (PluginResult result : events.results) {
            if (result.getMessage().contains("OnStateChange")) {
                JSONObject state = new JSONObject(result.getMessage()).getJSONObject("data");
                // Each change is recorded as name=enabled, for example maintenance=true.
                states.add(state.getString("state_name") + "=" + state.getBoolean("is_state_enabled"));
            }
        }
        return states;
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void maintenanceAnswerSetsTheStateAndThePollClearsIt() throws Exception {
        AppDriver.Call events = app.events();
        setMaintenance(true);
        // A maintenance answer reaches the error listener as a ServerError and switches AppState
        // into maintenance.
        assertTrue(send((ok, fail) -> new TilesRequest(AREA, TileScale.LOUD_REPORTS, (Response.Listener) ok, fail, context)) instanceof ServerError);
        assertTrue(AppState.getInstance().isInMaintenance());
        // Exactly one event so far, so the failing request raised a single state change.
        assertEquals(List.of("maintenance=true"), stateEvents(events));

        setMaintenance(false);
        // A poll meets a server that accepts but never answers; it times out and polling goes on.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            AtomicReference<Socket> polled = new AtomicReference<>();
            // accept blocks, so it runs on its own thread; closing the socket at the end of the
            // try throws IOException there and ends that thread.
            new Thread(() -> {
                try {
                    polled.set(silent.accept());
                } catch (IOException closed) {
                }
            }).start();
            // The next maintenance poll then goes to this port rather than the data server.
            useServer("http://127.0.0.1:" + silent.getLocalPort());
            waitFor(() -> polled.get() != null, 15000);
            assertTrue(polled.get() != null);
            // After the silent poll, the app is pointed back at the data server. The 45 second
            // wait leaves room for the poll's timeout and a later poll that finds the server
            // available.
            useServer("http://127.0.0.1:" + server.getPort());
            waitFor(() -> AppState.getInstance().isServerAvailable(), 45000);
        }
        // Only one true and one false, so the timed-out poll neither set maintenance again nor
        // cleared it.
        assertEquals(List.of("maintenance=true", "maintenance=false"), stateEvents(events));
    }

    /** The background downloader's case: a maintenance answer while no activity is alive. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void maintenanceWithNoActivityAliveIsStillSetAndCleared() throws Exception {
        Field instance = CordovaActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field leaves the library with no current activity.
        instance.set(null, null); // as in a process started for a background service
        // The application context is what a background service would have.
        Context service = context.getApplicationContext();
        setMaintenance(true);
        // Any request meeting a maintenance answer should set the state; the tile value here is
        // never checked.
        assertTrue(send((ok, fail) -> new ReportsSearchIdRequest(new ReportFilterInfo("tile",
                Collections.singletonList(1), ReportAppearance.LOUD, null), (Response.Listener) ok, fail, service)) instanceof ServerError);
        assertTrue(AppState.getInstance().isInMaintenance());

        setMaintenance(false);
        // Polling must still run and clear maintenance with no activity alive.
        waitFor(() -> AppState.getInstance().isServerAvailable(), 20000);
        assertFalse(AppState.getInstance().isInMaintenance());
    }
}
