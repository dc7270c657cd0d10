/** Stand-in for the map SDK's MapboxMap: keeps camera, style, annotations and listeners; draws nothing. */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Camera animations take no time: a camera call sends will-change at once, and the move,
 * did-change and the callback's onFinish follow on the main looper; a later camera call before
 * then cancels the pending one (onCancel). moveCamera completes at once.
 */
public final class MapboxMap {

    private static final double MAX_ZOOM = 25.5;
    private static final double MAX_LATITUDE = 85.051128779806;
    /** A tap this close to a marker's screen point, in pixels, clicks the marker. */
    private static final double MARKER_HIT_PX = 20;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Annotation> annotations = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private OnMarkerClickListener markerClickListener;

    private volatile CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double maxZoom = MAX_ZOOM;
    private Runnable pendingCamera;
    private CancelableCallback pendingCallback;
    private Style style;
    private Style loadingStyle;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition target = constrain(update.getCameraPosition(this));
        cancelPendingCamera();
        mapView.cameraWillChange(false);
        applyCamera(target, false);
    }

    public void easeCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * durationMs is ignored in this stub, here and in the overload below: the move lands on the
     * next main-looper turn. The SDK animates over the given duration instead.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        final CameraPosition target = constrain(update.getCameraPosition(this));
        cancelPendingCamera();
        mapView.cameraWillChange(true);
        pendingCallback = callback;
        pendingCamera = () -> {
            pendingCamera = null;
            pendingCallback = null;
            applyCamera(target, true);
            if (callback != null) {
                callback.onFinish();
            }
        };
        handler.post(pendingCamera);
    }

    /**
     * Caps the zoom; a camera above the cap is moved down to it.
     */
    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        if (cameraPosition.zoom > maxZoom) {
            moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(maxZoom).build()));
        }
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    /**
     * Loads the style on the main looper: the callback runs first, then the map view's
     * did-finish-loading-style listeners. A later setStyle before then replaces this one.
     */
    public void setStyle(String url, final Style.OnStyleLoaded callback) {
        final Style loading = new Style(url);
        loadingStyle = loading;
        handler.post(() -> {
            if (loadingStyle != loading) {
                return;
            }
            style = loading;
            if (callback != null) {
                callback.onStyleLoaded(loading);
            }
            mapView.styleLoaded();
        });
    }

    /**
     * @return the last loaded style, or null before one has loaded
     */
    public Style getStyle() {
        return style;
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        return attach(markerOptions.getMarker());
    }

    public Polyline addPolyline(PolylineOptions polylineOptions) {
        return attach(polylineOptions.getPolyline());
    }

    public Polygon addPolygon(PolygonOptions polygonOptions) {
        return attach(polygonOptions.getPolygon());
    }

    /**
     * Nothing is drawn, so a marker's own state is all there is to update.
     */
    public void updateMarker(Marker updatedMarker) {
    }

    public void removeMarker(Marker marker) {
        removeAnnotation(marker);
    }

    public void removeAnnotation(Annotation annotation) {
        annotations.remove(annotation);
    }

    /**
     * Removes every marker, polyline and polygon.
     */
    public void clear() {
        annotations.clear();
    }

    public List<Marker> getMarkers() {
        return annotationsOf(Marker.class);
    }

    public List<Polyline> getPolylines() {
        return annotationsOf(Polyline.class);
    }

    public List<Polygon> getPolygons() {
        return annotationsOf(Polygon.class);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * A tap at a view point: a click on the nearest marker within reach, else a map click.
     */
    void onTap(PointF point) {
        Marker nearest = null;
        double nearestDistance = MARKER_HIT_PX;
        for (Marker marker : getMarkers()) {
            PointF markerPoint = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(markerPoint.x - point.x, markerPoint.y - point.y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            // The listener's boolean result is not used, so no marker is selected and no info
            // window opens either way. In the SDK, a false result selects the marker and shows its
            // info window.
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(nearest);
            }
            return;
        }
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    private <T extends Annotation> T attach(T annotation) {
        annotations.add(annotation);
        return annotation;
    }

    private <T extends Annotation> List<T> annotationsOf(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Annotation annotation : annotations) {
            if (type.isInstance(annotation)) {
                result.add(type.cast(annotation));
            }
        }
        return result;
    }

    private CameraPosition constrain(CameraPosition position) {
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.getLatitude()));
        return new CameraPosition(new LatLng(latitude, position.target.getLongitude()),
                Math.max(0, Math.min(maxZoom, position.zoom)), position.tilt, position.bearing);
    }

    private void cancelPendingCamera() {
        if (pendingCamera != null) {
            handler.removeCallbacks(pendingCamera);
            CancelableCallback callback = pendingCallback;
            pendingCamera = null;
            pendingCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void applyCamera(CameraPosition target, boolean animated) {
        cameraPosition = target;
        for (OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
        mapView.cameraDidChange(animated);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
