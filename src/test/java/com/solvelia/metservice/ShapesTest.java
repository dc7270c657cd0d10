package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.shapes.TMShapeData;
import com.solvelia.android.library.shapes.concreteshapes.TMPolygon;
import com.solvelia.android.library.shapes.helpers.GeometricMathUtils;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import apiserver.ApiServer;

/**
 * Shapes near the map centre (highlight, snap, holes) and alert areas, against the API server
 * stand-in; then the geometry rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShapesTest {
    /** A polygon with a hole, a line north-east of it, and an area far away. */
    private static final String DATA = "{\"shapes\":["
            + "{\"id\":101,\"wkt\":\"POLYGON ((174.755 -36.855, 174.755 -36.845, 174.765 -36.845, 174.765 -36.855, 174.755 -36.855),"
            + " (174.758 -36.852, 174.758 -36.848, 174.762 -36.848, 174.762 -36.852, 174.758 -36.852))\","
            + "\"normal_color\":\"#3366CC\",\"highlight_color\":\"#FF00FF00\"},"
            + "{\"id\":102,\"wkt\":\"LINESTRING (174.766 -36.844, 174.770 -36.842, 174.775 -36.841)\","
            + "\"normal_color\":\"#CC3333\",\"highlight_color\":\"#FFFF0000\"},"
            + "{\"id\":103,\"wkt\":\"POLYGON ((174.770 -41.295, 174.770 -41.285, 174.785 -41.285, 174.770 -41.295))\","
            + "\"normal_color\":\"#33AA33\",\"highlight_color\":\"#FF00FF00\"}],\"reports\":[]}";
    private static final int POLYGON_NORMAL = 0x663366CC;
    private static final int POLYGON_HIGHLIGHT = 0x6600FF00;
    private static final double METRES_PER_DEGREE = 111320;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private AppDriver app;
    private AppDriver.Call events;

    /** Signs in with every shape type displayed, highlighted, snapped and supported, at zoom 17. */
    private void signIn() throws Exception {
        Path data = folder.newFile("data.json").toPath();
        Files.write(data, DATA.getBytes(StandardCharsets.UTF_8));
        server = ApiServer.start(0, data);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app = new AppDriver();
        events = app.events();
        app.exec("App", "Setup", new JSONObject("{\"servers\":[\"http://127.0.0.1:" + server.getPort()
                + "\"],\"brand\":\"demo\",\"appId\":\"demo-app\",\"shape\":{\"display\":\"ALL\","
                + "\"highlight\":\"ALL\",\"snap\":\"ALL\",\"support\":\"ALL\"}}"));
        app.exec("Location", "Setup", new JSONObject(
                "{\"defaultLocation\":{\"latitude\":-36.85,\"longitude\":174.76},\"defaultZoom\":17}"));
        app.exec("Login", "Signin", new JSONObject("{\"Identifier\":\"u1\",\"FirstName\":\"A\",\"LastName\":\"B\","
                + "\"Email\":\"a@b.c\",\"AuthToken\":\"t\",\"ClientID\":\"c1\",\"TeamID\":0}"));
        app.exec("MainMap", "Setreportbtnstate", true);
        // The app info and the user are stored on a background thread, in that order.
        for (long end = System.currentTimeMillis() + 10000; !UserInfo.isLoggedIn(app.activity)
                && System.currentTimeMillis() < end; ) {
            AppDriver.idle(50);
        }
        settle();
    }

    /** Waits for a load of shapes after the given count of loads, then for the loads to stop. */
    private void awaitShapes(int loads) {
        long end = System.currentTimeMillis() + 10000;
        while (loadCount() <= loads && System.currentTimeMillis() < end) {
            AppDriver.idle(50);
        }
        assertTrue("shapes loaded", loadCount() > loads);
        settle();
    }

    /** Idles until no shapes have loaded for a second (a load started earlier may still come). */
    private void settle() {
        long quietSince = System.currentTimeMillis();
        for (int seen = loadCount(); System.currentTimeMillis() - quietSince < 1000; AppDriver.idle(50)) {
            if (loadCount() != seen) {
                seen = loadCount();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Each load of shapes sends MainMap's InvalidateLocationSearch. */
    private int loadCount() {
        int count = 0;
        for (PluginResult result : events.results) {
            count += result.getMessage().contains("\"InvalidateLocationSearch\"") ? 1 : 0;
        }
        return count;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Moves the camera there as JS does, waits for the shapes near it, and answers getreporttarget. */
    private JSONObject targetAt(double latitude, double longitude) throws Exception {
        int loads = loadCount();
        app.exec("MainMap", "Moveto", new JSONObject().put("latitude", latitude).put("longitude", longitude));
        awaitShapes(loads);
        return new JSONObject(app.exec("MainMap", "Getreporttarget").last().getMessage());
    }

    private MapboxMap map() {
        return app.activity.getMapmanager().getMapBoxMap();
    }

    private int polygonFill() {
        List<Polygon> polygons = map().getPolygons();
        assertEquals(1, polygons.size());
        return polygons.get(0).getFillColor();
    }

    @Test
    public void insideThePolygonHighlightsItOnceAndTargetsIt() throws Exception {
        signIn();
        targetAt(-36.8465, 174.7565);
        // A second download of the same polygon leaves it drawn once.
        JSONObject target = targetAt(-36.846, 174.757);
        assertEquals(101, target.getInt("shapeID"));
        assertEquals(-36.846, target.getDouble("latitude"), 1e-9);
        assertEquals(POLYGON_HIGHLIGHT, polygonFill());
    }

    @Test
    public void tenMetresBesideTheLineSnapsToIt() throws Exception {
        signIn();
        // 10 m north-west of the middle of the line's first segment, square to it.
        double latitude = -36.843 + 8.482 / METRES_PER_DEGREE;
        double longitude = 174.768 - 5.297 / (METRES_PER_DEGREE * Math.cos(Math.toRadians(-36.843)));
        JSONObject target = targetAt(latitude, longitude);
        assertEquals(102, target.getInt("shapeID"));
        double[] snap = metres(target.getDouble("latitude"), target.getDouble("longitude"));
        double[] end = metres(-36.842, 174.770);
        // On the segment from its start (the origin) to end, and 10 m from the centre.
        assertEquals(0, (snap[0] * end[1] - snap[1] * end[0]) / Math.hypot(end[0], end[1]), 0.1);
        double[] centre = metres(latitude, longitude);
        assertEquals(10, Math.hypot(centre[0] - snap[0], centre[1] - snap[1]), 0.2);
    }

    /** Local metres east and north of the line's start. */
    private static double[] metres(double latitude, double longitude) {
        return new double[] {(longitude - 174.766) * METRES_PER_DEGREE * Math.cos(Math.toRadians(-36.843)),
                (latitude + 36.844) * METRES_PER_DEGREE};
    }

    @Test
    public void inTheHoleNothingIsHighlighted() throws Exception {
        signIn();
        assertEquals(101, targetAt(-36.8465, 174.7565).getInt("shapeID"));
        JSONObject target = targetAt(-36.85, 174.76);
        assertFalse(target.has("shapeID"));
        assertEquals(POLYGON_NORMAL, polygonFill());
    }

    @Test
    public void alertAreasAreAddedThenUpdatedByIdAndBadOnesSkipped() throws Exception {
        app = new AppDriver();
        String first = "POLYGON ((174.70 -36.80, 174.71 -36.80, 174.71 -36.81, 174.70 -36.80))";
        String second = "POLYGON ((174.72 -36.80, 174.73 -36.80, 174.73 -36.81, 174.72 -36.80))";
        String moved = "POLYGON ((174.74 -36.80, 174.75 -36.80, 174.75 -36.81, 174.74 -36.80))";
        // An area with an unknown colour is skipped without a throw; the good ones beside it are drawn.
        app.exec("MainMap", "Addalertareas", new JSONArray().put(area(1, first))
                .put(area(3, moved).put("normal_color", "greenish")).put(area(2, second)));
        assertEquals(2, map().getPolygons().size());
        PluginResult answer = app.exec("MainMap", "Addalertareas", new JSONArray().put(area(2, moved))).last();
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        assertEquals(2, map().getPolygons().size());
        Set<Double> wests = new HashSet<>();
        for (Polygon polygon : map().getPolygons()) {
            wests.add(polygon.getPoints().get(0).getLongitude());
        }
        assertEquals(new HashSet<>(Arrays.asList(174.70, 174.74)), wests);
    }

    private static JSONObject area(int id, String wkt) throws Exception {
        return new JSONObject().put("id", id).put("wkt", wkt);
    }

    @Test
    public void pointInPolygonLeavesItsHoleOut() {
        // Square 0..10 with hole 4..6, both closed rings; the hole's vertex nearest the join is not
        // its first.
        List<LatLng> outline = points(0, 0, 10, 0, 10, 10, 0, 10, 0, 0);
        List<LatLng> hole = points(6, 6, 4, 6, 4, 4, 6, 4, 6, 6);
        List<LatLng> joined = new TMPolygon(outline, Collections.singletonList(hole), null,
                new TMShapeData(1, "Polygon")).getPoints();
        // Inside, beside the edge of the hole that faces the join.
        assertTrue(GeometricMathUtils.polygonContainsPoint(new LatLng(4.2, 3), joined));
        assertFalse(GeometricMathUtils.polygonContainsPoint(new LatLng(5, 5), joined));
        assertFalse(GeometricMathUtils.polygonContainsPoint(new LatLng(5, 11), joined));
    }

    /** Points from x (longitude), y (latitude) pairs. */
    private static List<LatLng> points(double... xy) {
        LatLng[] points = new LatLng[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new LatLng(xy[2 * i + 1], xy[2 * i]);
        }
        return Arrays.asList(points);
    }

    @Test
    public void closestPointLiesOnTheSegmentOrItsEnd() {
        List<LatLng> segment = points(0, 0, 0.002, 0);
        LatLng beside = GeometricMathUtils.closestLatLngOnShapeToTarget(new LatLng(0.0005, 0.0015), segment);
        assertEquals(0, beside.getLatitude(), 1e-9);
        assertEquals(0.0015, beside.getLongitude(), 1e-9);
        LatLng beyond = GeometricMathUtils.closestLatLngOnShapeToTarget(new LatLng(0.0005, 0.003), segment);
        assertEquals(0.002, beyond.getLongitude(), 1e-9);
    }

    @Test
    public void circlePointsAreTheRadiusAwayAndClosed() {
        LatLng centre = new LatLng(-41.2889, 174.7772);
        List<LatLng> circle = GeometricMathUtils.generateCirclePoints(centre, 150, 64);
        assertEquals(65, circle.size());
        assertEquals(circle.get(0).getLatitude(), circle.get(64).getLatitude(), 1e-12);
        assertEquals(circle.get(0).getLongitude(), circle.get(64).getLongitude(), 1e-12);
        for (LatLng point : circle) {
            assertEquals(150, centre.distanceTo(point), 0.01);
        }
    }
}
