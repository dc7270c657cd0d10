/*
 * Tests the native Mapbox map as the plugin drives it: display, style and overlays, report markers
 * and channels, pin downloads, camera focus on tap, touch events, server-state zoom limits, the
 * safety bubble and reset. signIn must run first in each test; it grants location permission,
 * launches the app, registers the event callback, configures app and location, feeds a fix, signs
 * in, shows the map and keeps its MapboxMap. The helpers read markers, camera and MainMap events
 * sent after a given index, and await polls the looper until a condition holds. Report.reset after
 * each test clears the report registry, which outlives a single activity.
 */
package com.solvelia.metservice;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.solvelia.android.library.annotations.Report;
import com.solvelia.android.library.info.MapInfo;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The native map jobs, reached from the plugin as the JS side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The Status ordinal, the int that getStatus answers.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    /**
     * Set by signIn; a test that skips it finds these null.
     */
    private AppDriver app;
    private AppDriver.Call events;
    private MapboxMap map;

    @After
    public void tearDown() {
        // The report registry is static, so without this reset a report from one test would count
        // as already shown in the next.
        Report.reset();
    }

    /**
     * org.json accepts unquoted keys and single-quoted strings, which keeps these literals short.
     */
    private static final String SETUP = "{servers:['http://127.0.0.1:9'],brand:'demo',appId:'demo-app'}";
    private static final String SIGNIN = "{Identifier:'u',FirstName:'A',LastName:'B',Email:'e',AuthToken:'t',ClientID:'c',TeamID:null}";

    /** Starts the app as a new user would, at a fix in Auckland, signs in and shows the map. */
    private void signIn() throws Exception {
        // Granted before the activity is built so the map's location component can be enabled at
        // sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        app = new AppDriver();
        events = app.events();
        // The streets style URL given here is the style the map loads first.
        app.exec("app", "setup", new JSONObject(SETUP).put("map", new JSONObject("{streetsURL:'mapbox://styles/test/streets'}")));
        // The default location is -41,175 at zoom 16, but the fix below arrives before sign-in, so
        // the camera starts at the fix with the zoom from here.
        app.exec("location", "setup", new JSONObject("{defaultLocation:{latitude:-41,longitude:175},defaultZoom:16}"));
        AppDriver.fix(-36.85, 174.76);
        app.exec("login", "signin", new JSONObject(SIGNIN));
        // The legacy displayMap call shows the map; the map object is fetched only after it, from
        // the activity's map manager.
        app.call("displayMap", new JSONArray("[true]"), null);
        map = app.activity.getMapmanager().getMapBoxMap();
    }

    private int status(AppDriver.Call call) {
        // The status of the last result the call received.
        return call.last().getStatus();
    }

    /** The names (and data) of the MainMap events sent from the given result on. */
    private String eventNames(int from) throws Exception {
        List<String> names = new ArrayList<>();
        // Each result from the given index on is parsed as an object, so from must be taken after
        // signIn's registration answer.
        for (PluginResult result : events.results.subList(from, events.results.size())) {
            JSONObject message = new JSONObject(result.getMessage());
            if ("MainMap".equals(message.getString("target"))) {
                // An event with data is written as "name data", and the list's toString gives "[a,
                // b]", the form the tests compare against.
                names.add(message.getString("name") + (message.has("data") ? " " + message.get("data") : ""));
            }
        }
        return names.toString();
    }

    private JSONObject report(int id, int channel, String appearance) throws Exception {
        // Report id n is titled Rn with subtitle n, at longitude 174.76 + n × 0.0001, so id 2 sits
        // at 174.7602 and no two pins share a point.
        return new JSONObject("{subtitle:" + id + ",title:'R" + id + "',channel_id:" + channel
                + ",coordinate:{latitude:-36.85,longitude:" + (174.76 + id * 0.0001) + "}}")
                .putOpt("appearance", appearance);
    }

    private List<String> snippets() {
        // Each marker's snippet is its report's subtitle, so these lists read as report ids in map
        // order.
        return map.getMarkers().stream().map(Marker::getSnippet).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier done) {
        // Up to 200 rounds of 50 ms, about 10 s of looper time; on timeout it returns quietly and
        // the caller's assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            AppDriver.idle(50);
        }
    }

    private List<Object> camera() {
        CameraPosition camera = map.getCameraPosition();
        // Target, zoom and bearing in a list, so a whole camera state compares in one
        // assertEquals.
        return List.of(camera.target, camera.zoom, camera.bearing);
    }

    private void tap(PointF point) {
        View view = app.activity.findViewById(R.id.mapview);
        long t = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart make a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // Runs the looper so the tap's events and camera moves are sent before the test reads
        // them.
        AppDriver.idle(100);
    }

    @Test
    public void displayMapShowsAndHidesTheMapAndItsButtons() throws Exception {
        signIn();
        View mapView = app.activity.findViewById(R.id.mapview);
        View button = app.activity.findViewById(R.id.make_report_button);
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(mapView.getVisibility(), button.getVisibility()));
        app.call("displayMap", new JSONArray("[false]"), null);
        // Hiding the map hides the report button with it.
        assertEquals(List.of(View.GONE, View.GONE), List.of(mapView.getVisibility(), button.getVisibility()));
        // A recreated activity (a rotation) keeps the map as last shown.
        app.call("displayMap", new JSONArray("[true]"), null);
        app.controller.recreate();
        AppDriver.idle(200);
        // Recreation builds a new activity, so the page is marked loaded on it and views are read
        // from controller.get() rather than app.activity.
        AppDriver.pageLoaded(app.controller.get());
        assertEquals(View.VISIBLE, app.controller.get().findViewById(R.id.mapview).getVisibility());
    }

    @Test
    public void styleComesFromTheAppInfoAndCarriesItsOverlays() throws Exception {
        signIn();
        assertEquals("mapbox://styles/test/streets", map.getStyle().getUri());
        // One raster overlay named radar, to sit directly above the water layer and show only up
        // to zoom 12.
        JSONArray overlays = new JSONArray("[{id:'radar',source:{tiles:['http://127.0.0.1:9/{z}/{x}/{y}.png']},based_layer_id:'water',maxzoom:12}]");
        assertEquals(OK, status(app.exec("mainmap", "setmapstyle", "SATELLITE", overlays)));
        AppDriver.idle(100);
        Style style = map.getStyle();
        assertEquals(MapInfo.DEFAULT_SATELLITE_STYLE, style.getUri());
        List<Layer> layers = style.getLayers();
        // Directly above means the radar index is the water index plus one.
        assertEquals(layers.indexOf(style.getLayer("water")) + 1, layers.indexOf(style.getLayer("radar")));
        assertTrue(style.getSource("radar") != null && style.getLayer("radar").getMaxZoom() == 12);
        // A later style load (app.setup resets the style) carries the overlay again.
        app.exec("app", "setup", new JSONObject(SETUP));
        AppDriver.idle(100);
        assertTrue(map.getStyle() != style && map.getStyle().getLayer("radar") != null);
        // An unknown style name is answered with ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), status(app.exec("mainmap", "setmapstyle", "purple")));
    }

    @Test
    public void markersFollowReportsAndChannels() throws Exception {
        signIn();
        // Three reports, two on channel 20; the invisible one gets no marker, so only "1" and "2"
        // appear.
        assertEquals(OK, status(app.exec("mainmap", "addmarker",
                new JSONArray().put(report(1, 10, null)).put(report(2, 20, "loud")).put(report(3, 20, "invisible")))));
        // Icons are drawn asynchronously, so the sizes below are read only after every marker has
        // one.
        await(() -> map.getMarkers().stream().allMatch(m -> m.getIcon() != null));
        assertEquals(List.of("1", "2"), snippets());
        // A loud pin carries the banner above the default pin.
        int normal = map.getMarkers().get(0).getIcon().getBitmap().getHeight();
        assertTrue(map.getMarkers().get(1).getIcon().getBitmap().getHeight() > normal * 2);

        // Removing channel 10 takes report 1 off the map, and while the channel stays removed a
        // new report on it is ignored.
        app.exec("mainmap", "removechannel", new JSONArray("[10]"));
        assertEquals(List.of("2"), snippets());
        app.exec("mainmap", "addmarker", new JSONArray().put(report(1, 10, null)));
        assertEquals(List.of("2"), snippets());
        // Once the channel is back, report 1 is shown again, added after report 2.
        app.exec("mainmap", "addchannel", new JSONArray("[10]"));
        app.exec("mainmap", "addmarker", new JSONArray().put(report(1, 10, null)));
        assertEquals(List.of("2", "1"), snippets());
        // removemarker takes a report and removes its pin by id; the rest of the report need not
        // match.
        app.exec("mainmap", "removemarker", new JSONArray().put(report(2, 20, null)));
        assertEquals(List.of("1"), snippets());
        // An existing report is moved once its new pin arrives.
        app.exec("mainmap", "addmarker", new JSONArray().put(report(1, 10, null).put("coordinate",
                new JSONObject("{latitude:-37,longitude:175}"))));
        // The move waits for the new pin image, so the test polls until the position changes.
        await(() -> map.getMarkers().get(0).getPosition().getLatitude() == -37);
        assertEquals(new LatLng(-37, 175), map.getMarkers().get(0).getPosition());

        JSONArray many = new JSONArray();
        // Ids 100 to 300 give 201 reports; with report 1 already shown that is 202 pins, and the
        // map holds 200.
        for (int i = 100; i < 301; i++) {
            many.put(report(i, 30, null));
        }
        app.exec("mainmap", "addmarker", many);
        assertEquals(200, map.getMarkers().size());
    }

    @Test
    public void downloadpinsLoadsPinsAhead() throws Exception {
        // The app's own default pin image is served, so the download yields a valid bitmap.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_pin.png"));
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pin.png", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            signIn();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pin.png";
            assertEquals(OK, status(app.exec("mainmap", "downloadpins", new JSONArray().put(url))));
            // downloadpins answers at once; the fetch happens later, so the test waits for the
            // server's first hit.
            await(() -> hits.get() > 0);
            app.exec("mainmap", "addmarker", new JSONArray().put(report(1, 10, null).put("icon", url)));
            await(() -> map.getMarkers().get(0).getIcon() != null);
            assertNotNull(map.getMarkers().get(0).getIcon());
            // One hit in all: the marker's icon came from the pin downloaded ahead, not from a
            // second fetch.
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void markerTapFocusesAndActivateUnfocuses() throws Exception {
        signIn();
        app.exec("mainmap", "addmarker", new JSONArray().put(report(1, 10, null)));
        LatLng position = map.getMarkers().get(0).getPosition();
        CameraPosition before = map.getCameraPosition();
        int from = events.results.size();
        // The pin's map position is projected to screen pixels so the tap lands on it.
        tap(map.getProjection().toScreenLocation(position));
        String names = eventNames(from);
        // MarkerTapped carries the report's title and subtitle, and MarkerFocused follows it
        // somewhere after.
        assertTrue(names, names.matches(".*MarkerTapped \\{\"title\":\"R1\",\"subtitle\":\"1\"}.*MarkerFocused.*"));
        // Focusing centres on the pin at zoom 18 and turns the bearing 30 degrees from where it
        // was.
        assertEquals(List.of(position, 18.0, before.bearing + 30), camera());

        from = events.results.size();
        // activate ends the focus: the last event is MarkerUnfocused and the camera returns to
        // where it was before the tap.
        assertEquals(OK, status(app.exec("mainmap", "activate")));
        AppDriver.idle(100);
        assertTrue(eventNames(from).endsWith(", MarkerUnfocused]"));
        assertEquals(List.of(before.target, before.zoom, before.bearing), camera());
    }

    @Test
    public void touchEventsAndMapClicksToggleTheReportButton() throws Exception {
        signIn();
        // A second sign-in must not make each click count twice.
        app.exec("login", "signin", new JSONObject(SIGNIN));
        int from = events.results.size();
        // Each tap sends touch began, touch ended and a region change once; the report button's
        // state then alternates, Location after the first tap and ViewOnly after the second, which
        // shows the second sign-in added no second listener.
        tap(new PointF(10, 10));
        tap(new PointF(10, 10));
        String touch = "UserTouchBegan, UserTouchEnded, RegionDidChange {\"pitch\":0,\"heading\":0}, ";
        assertEquals("[" + touch + "StateChanged Location, " + touch + "StateChanged ViewOnly]", eventNames(from));
    }

    /** Changes the server state and answers the max zoom once it has changed. */
    private double maxZoomIn(String state) throws Exception {
        // Polls until the max zoom changes; if it never does, the unchanged value is returned
        // after about 10 s.
        double before = map.getMaxZoomLevel();
        app.exec("networkconnection", "changestate", new JSONObject(state));
        await(() -> map.getMaxZoomLevel() != before);
        return map.getMaxZoomLevel();
    }

    @Test
    public void signInSetsUpTheMap() throws Exception {
        signIn();
        LocationComponent component = map.getLocationComponent();
        // Sign-in turns on the location component, tracking the camera and drawing with a compass.
        assertEquals(List.of(true, CameraMode.TRACKING, RenderMode.COMPASS), List.of(
                component.isLocationComponentEnabled(), component.getCameraMode(), component.getRenderMode()));
        // The camera starts at the fix, not the default location, at the configured zoom 16 and
        // bearing 0.
        assertEquals(List.of(new LatLng(-36.85, 174.76), 16.0, 0.0), camera());
        assertEquals(19, map.getMaxZoomLevel(), 0);
        // Maintenance lowers the max zoom from 19 to 15, and ending it brings back 19.
        assertEquals(15, maxZoomIn("{state_name:'maintenance',is_state_enabled:true}"), 0);
        assertEquals(19, maxZoomIn("{state_name:'maintenance',is_state_enabled:false}"), 0);
    }

    @Test
    public void movetoThenReportTargetAnswersTheMovedToPoint() throws Exception {
        signIn();
        int from = events.results.size();
        assertEquals(OK, status(app.exec("mainmap", "moveto", new JSONObject("{latitude:-36.9,longitude:174.8}"))));
        // moveto sends a will-change and a did-change for the one move.
        assertEquals("[RegionWillChange, RegionDidChange {\"pitch\":0,\"heading\":0}]", eventNames(from));
        String target = "{\"latitude\":-36.9,\"longitude\":174.8}";
        assertEquals(target, app.exec("mainmap", "getreporttarget").last().getMessage());
        // After moveto, the report target and the centre both equal the moved-to point.
        assertEquals(target, app.exec("mainmap", "getcenter").last().getMessage());
        JSONObject sw = new JSONObject(app.exec("mainmap", "getregion").last().getMessage()).getJSONObject("sw");
        // The region's south-west corner lies south and west of the centre.
        assertTrue(sw.getDouble("latitude") < -36.9 && sw.getDouble("longitude") < 174.8);
    }

    /** The distance in metres from the fix to the first point of the outer ring. */
    private float bubbleRadius() {
        List<Polyline> rings = map.getPolylines();
        // The bubble is drawn as 15 polylines, with the outer ring first.
        assertEquals(15, rings.size());
        LatLng point = rings.get(0).getPoints().get(0);
        float[] distance = new float[1];
        // distanceBetween writes the distance in metres into the array's first slot, measured from
        // signIn's fix.
        Location.distanceBetween(-36.85, 174.76, point.getLatitude(), point.getLongitude(), distance);
        return distance[0];
    }

    @Test
    public void safetyBubbleRadiusComesFromTheProximityRadius() throws Exception {
        signIn();
        // The radius is cached as a string of metres.
        app.call("setCacheItem", new JSONArray("['proximity.radius','500']"), null);
        assertEquals(OK, status(app.exec("mainmap", "updatesafetybubble")));
        AppDriver.idle(100);
        // Within 1 m of the 500 m cached above.
        assertEquals(500, bubbleRadius(), 1);
    }

    @Test
    public void resetEmptiesTheMapAndTheReportRegistry() throws Exception {
        signIn();
        app.exec("mainmap", "addmarker", new JSONArray().put(report(1, 10, null)));
        // A tap moves the report button off its first state, so the check below shows reset put it
        // back.
        tap(new PointF(10, 10));
        assertEquals(OK, status(app.exec("mainmap", "reset")));
        AppDriver.idle(100);
        assertTrue(map.getMarkers().isEmpty() && map.getPolylines().isEmpty());
        // Reset returns the report button to its Initial state.
        assertEquals("Initial", app.activity.getViewManager().getMakeReportButton().getCurrentState().name());
        // The registry is empty too, so the same report comes back, and so does the bubble.
        app.exec("mainmap", "addmarker", new JSONArray().put(report(1, 10, null)));
        app.exec("mainmap", "updatesafetybubble");
        AppDriver.idle(100);
        assertEquals(List.of("1"), snippets());
        // With no proximity.radius cached, the bubble is drawn at 150 m.
        assertEquals(150, bubbleRadius(), 1);
    }
}
