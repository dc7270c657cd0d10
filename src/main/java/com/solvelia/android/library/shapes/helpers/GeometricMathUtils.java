package com.solvelia.android.library.shapes.helpers;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry on screen points and on map coordinates. Nearest-point searches run in Web Mercator,
 * the plane the map is drawn in, so "nearest" matches what the user sees.
 */
public class GeometricMathUtils {
    /**
     * Mean Earth radius in metres, as the map SDK's distance measurements use.
     */
    private static final double EARTH_RADIUS_METRES = 6371008.8;

    private GeometricMathUtils() {
    }

    /**
     * @return the straight-line distance between two screen points, in pixels
     */
    public static double distanceBetween(PointD a, PointD b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /**
     * @return the point on the segments points[i] to points[i+1] closest to the target
     */
    public static LatLng closestLatLngOnShapeToTarget(LatLng target, List<LatLng> points) {
        double tx = mercatorX(target);
        double ty = mercatorY(target);
        double bestX = mercatorX(points.get(0));
        double bestY = mercatorY(points.get(0));
        double bestDistance = square(bestX - tx) + square(bestY - ty);
        for (int i = 0; i < points.size() - 1; i++) {
            double ax = mercatorX(points.get(i));
            double ay = mercatorY(points.get(i));
            double dx = mercatorX(points.get(i + 1)) - ax;
            double dy = mercatorY(points.get(i + 1)) - ay;
            double lengthSquared = dx * dx + dy * dy;
            // Position of the perpendicular foot along the segment, clamped to its ends.
            double t = lengthSquared == 0 ? 0 : ((tx - ax) * dx + (ty - ay) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
            double x = ax + t * dx;
            double y = ay + t * dy;
            double distance = square(x - tx) + square(y - ty);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestX = x;
                bestY = y;
            }
        }
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(bestY))), Math.toDegrees(bestX));
    }

    /**
     * Even-odd ray casting with longitude as x and latitude as y; the last point joins the first.
     * A path that goes to a hole and back along the same edge therefore leaves the hole outside.
     */
    public static boolean polygonContainsPoint(LatLng point, List<LatLng> polygon) {
        double x = point.getLongitude();
        double y = point.getLatitude();
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double xi = polygon.get(i).getLongitude();
            double yi = polygon.get(i).getLatitude();
            double xj = polygon.get(j).getLongitude();
            double yj = polygon.get(j).getLatitude();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * @return the index of the point nearest to the target
     */
    public static int getClosestPointIndex(LatLng target, List<LatLng> points) {
        double tx = mercatorX(target);
        double ty = mercatorY(target);
        int closest = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            double distance = square(mercatorX(points.get(i)) - tx) + square(mercatorY(points.get(i)) - ty);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = i;
            }
        }
        return closest;
    }

    /**
     * Points of a regular polygon around the centre, each radiusMetres away along the sphere. The
     * ring is closed: it has sides + 1 points, the last equal to the first.
     */
    public static List<LatLng> generateCirclePoints(LatLng center, double radiusMetres, int sides) {
        double lat1 = Math.toRadians(center.getLatitude());
        double lng1 = Math.toRadians(center.getLongitude());
        double angular = radiusMetres / EARTH_RADIUS_METRES;
        List<LatLng> points = new ArrayList<>(sides + 1);
        for (int i = 0; i <= sides; i++) {
            double bearing = 2 * Math.PI * (i % sides) / sides;
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular)
                    + Math.cos(lat1) * Math.sin(angular) * Math.cos(bearing));
            double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angular) * Math.cos(lat1),
                    Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
            // Longitude back into [-180, 180).
            double lng = (Math.toDegrees(lng2) + 540) % 360 - 180;
            points.add(new LatLng(Math.toDegrees(lat2), lng));
        }
        return points;
    }

    private static double mercatorX(LatLng latLng) {
        return Math.toRadians(latLng.getLongitude());
    }

    private static double mercatorY(LatLng latLng) {
        double lat = Math.toRadians(latLng.getLatitude());
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double square(double value) {
        return value * value;
    }
}
