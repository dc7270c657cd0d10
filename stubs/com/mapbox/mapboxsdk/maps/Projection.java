/** Stand-in for the map SDK's Projection: Web Mercator between the camera and MapView-local pixels. */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * The world is 256 * 2^zoom pixels wide; the camera target sits at the centre of the view and the
 * map is turned by the camera bearing (the direction the top of the view faces). Tilt is ignored.
 */
public class Projection {

    private static final double TILE_SIZE = 256;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = TILE_SIZE * Math.pow(2, camera.zoom);
        double dx = worldX(location.getLongitude(), size) - worldX(camera.target.getLongitude(), size);
        double dy = worldY(location.getLatitude(), size) - worldY(camera.target.getLatitude(), size);
        double bearing = Math.toRadians(camera.bearing);
        double cos = Math.cos(bearing);
        double sin = Math.sin(bearing);
        return new PointF((float) (mapView.getWidth() / 2.0 + dx * cos + dy * sin),
                (float) (mapView.getHeight() / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = TILE_SIZE * Math.pow(2, camera.zoom);
        double sx = point.x - mapView.getWidth() / 2.0;
        double sy = point.y - mapView.getHeight() / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        double cos = Math.cos(bearing);
        double sin = Math.sin(bearing);
        double x = worldX(camera.target.getLongitude(), size) + sx * cos - sy * sin;
        double y = worldY(camera.target.getLatitude(), size) + sx * sin + sy * cos;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, x / size * 360 - 180);
    }

    /**
     * @return the bounds holding the view's corners on the map
     */
    public VisibleRegion getVisibleRegion() {
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0, 0)))
                .include(fromScreenLocation(new PointF(width, 0)))
                .include(fromScreenLocation(new PointF(0, height)))
                .include(fromScreenLocation(new PointF(width, height))).build());
    }

    private static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    private static double worldY(double latitude, double size) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2 * size;
    }
}
