package com.solvelia.android.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.solvelia.android.library.annotations.Markable;
import com.solvelia.android.library.annotations.OnMarkerAddedListener;
import com.solvelia.android.library.annotations.Report;
import com.solvelia.android.library.cordovaplugin.event.MainMapMarkerFocused;
import com.solvelia.android.library.cordovaplugin.event.MainMapMarkerTapped;
import com.solvelia.android.library.cordovaplugin.event.MainMapMarkerUnfocused;
import com.solvelia.android.library.cordovaplugin.event.MainMapUserTouchBegan;
import com.solvelia.android.library.cordovaplugin.event.MainMapUserTouchEnded;
import com.solvelia.android.library.cordovaplugin.event.RegionDidChange;
import com.solvelia.android.library.cordovaplugin.event.RegionWillChange;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.EventJsonException;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.info.AppInfo;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.net.AppState;
import com.solvelia.android.library.net.ServerAPI;
import com.solvelia.android.library.shapes.SafetyBubble;
import com.solvelia.android.library.shapes.ShapeManager;
import com.solvelia.android.library.shapes.TMShapeData;
import com.solvelia.android.library.shapes.TMShapeFactory;
import com.solvelia.android.library.utils.TLog;
import com.vividsolutions.jts.io.WKTReader;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solvelia.com.library.android.cordova.R;

/**
 * Connects the Mapbox map view to the Cordova side, turning touches, marker taps and camera
 * changes into events and handling the map view's lifecycle.
 */
public class MapManager implements OnMapReadyCallback, SolveliaServiceManager, View.OnTouchListener,
        MapboxMap.OnMarkerClickListener, MapboxMap.OnMapClickListener, MapboxMap.OnCameraMoveListener,
        MapView.OnDidFinishLoadingStyleListener, MapView.OnCameraDidChangeListener, MapView.OnCameraWillChangeListener {

    private static final String SHOWMAP_KEY = "com.solvelia.bundle.mapmanager.showmap";
    /**
     * MapManager log tag
     */
    private static final String TAG = "MapManager";
    /**
     * Upper bound on markerCount; addMarker refuses new markers at this count.
     */
    private static final int MAX_MARKERS = 200;

    private static final LatLng DEFAULT_DEFAULT_LOCATION = new LatLng(-41.2889d, 174.7772d);
    private static final int DEFAULT_DEFAULT_ZOOM = 17;
    private final MapView mapView;
    private SafetyBubble safetyBubble;
    private final CordovaActivity activity;
    private Style mStyle;

    private boolean fingerIsDown;
    private LocationComponent locationComponent;

    private MapStyleEnum mapStyleEnum = MapStyleEnum.STREETS;

    @Nullable
    private LatLng defaultLocation = DEFAULT_DEFAULT_LOCATION;
    private int defaultZoom = DEFAULT_DEFAULT_ZOOM;
    private boolean showMap = false;
    @Nullable
    private MapboxMap mapBoxMap;
    /**
     * Non-null only between a focus starting and the matching unfocus or cancelled focus.
     */
    private CameraPosition focusResetCameraPosition = null;
    private int markerCount;
    private ShapeManager shapeManager;
    @Nullable
    private JSONArray layerTileJson = null;

    /**
     * Instantiates a MapManager.
     *
     * @param activity the CordovaActivity to assist with the creation of MapManager
     */
    public MapManager(CordovaActivity activity) {
        this.activity = activity;
        mapView = (MapView) activity.findViewById(R.id.mapview);
        safetyBubble = new SafetyBubble();
        mapView.setOnTouchListener(this);
        mapView.addOnCameraDidChangeListener(this);
        mapView.addOnCameraWillChangeListener(this);
    }

    /**
     * Called to show or hide the map
     *
     * @param show flag to show or hide the map. If false the app will render without a map if true the map is shown.
     */
    public void displayMap(final boolean show) {
        showMap = show;
        // Posted to the map view, so the visibility change and view refresh run on its UI thread
        // whatever thread calls this.
        mapView.post(() -> {
            if (show) {
                mapView.setVisibility(View.VISIBLE);
                activity.getViewManager().refreshViews(null);
            } else {
                mapView.setVisibility(View.GONE);
                activity.getViewManager().refreshViews(null);
            }
        });
    }

    /**
     * Adjust the default location of the map if there is no location service. If the map is newly instantiated then
     * this should correspond with the default position of the map.
     *
     * @param defaultLocation the default location for the map camera to center on
     */
    public void setDefaultLocation(LatLng defaultLocation) {
        this.defaultLocation = defaultLocation;
    }

    /**
     * Adjust the default zoom of the map if there is no location service. If the map is newly instantiated then this
     * should correspond with the default zoom of the map.
     *
     * @param zoom the default zoom for the map
     */
    public void setDefaultZoom(int zoom) {
        this.defaultZoom = zoom;
    }

    /**
     * Sets the layerTileJSON if this is supplied it is used to overlay the Base map with additional layers.
     *
     * @param layerTileJson the layerTileJSON
     */
    public void setLayerTileJson(JSONArray layerTileJson) {
        this.layerTileJson = layerTileJson;
    }

    /**
     * Checks if the map is visible or not
     *
     * @return true if the map is shown
     */
    public boolean isShown() {
        return (mapView.getVisibility() == View.VISIBLE);
    }

    /**
     * False until both the map and the location component exist, and when the camera is not
     * following the location.
     */
    public boolean isTracking() {
        return (mapBoxMap != null
                && locationComponent != null
                && locationComponent.getCameraMode() != CameraMode.NONE);
    }

    /**
     * Gets the LatLng of the center of mapBoxMap.
     *
     * @return center of the map
     */
    public LatLng getCenter() {

        LatLng latLng;
        // Fallback order until setupMap places the camera: configured default, then the built-in
        // constant.
        if (locationComponent == null && defaultLocation == null) {
            // Map hasn't been set up yet, but we can give an approximate value.
            latLng = DEFAULT_DEFAULT_LOCATION;
        } else if (locationComponent == null) {
            latLng = defaultLocation;
        } else {
            try {
                // When the map is unusable, this returns the built-in constant rather than the
                // configured default.
                latLng = mapBoxMap.getCameraPosition().target;
            } catch (IllegalStateException ex) {
                // The view likely isn't useable. This will generally occur
                // when the view is mid closing.
                latLng = DEFAULT_DEFAULT_LOCATION;
            }
        }

        return latLng;
    }

    /**
     * Gets the ReportTarget of the map.
     *
     * @return the report target of the map
     */
    public ReportTarget getReportTarget() {

        if (shapeManager == null) {

            return getReportTargetNoShape();

        } else {

            LatLng snapPosition = shapeManager.getSnapPosition();
            TMShapeData highlightedShapeData = shapeManager.getHighlightedShapeData();
            LatLng mapCenter = getCenter();

            // Snap position beats map center whenever both it and highlight data exist. Highlight
            // data without a snap reports the map center with the shape id. A snap without
            // highlight data is reported as an error and treated as no shape.
            if (snapPosition == null && highlightedShapeData == null) {
                return getReportTargetNoShape();
            } else if (snapPosition == null) { // There should be no position data
                return new ReportTarget(mapCenter, highlightedShapeData.getId());
            } else if (highlightedShapeData == null) {
                SolveLiaError error = new SolveLiaError.Builder()
                        .setTag(TAG)
                        .setMessage("A shape was snapped to, but there is no highlight data")
                        .build();
                error.send();
                return getReportTargetNoShape();
            }

            return new ReportTarget(snapPosition, highlightedShapeData.getId());
        }
    }

    /**
     * Get the data for the currently highlighted shape (if there is one)
     *
     * @return highlighted shape data
     */
    @Nullable
    public TMShapeData getHighlightedShapeData() {
        return (shapeManager == null) ? null : shapeManager.getHighlightedShapeData();
    }

    public VisibleRegion getRegion() {
        // Null until the map is ready.
        return (mapBoxMap != null) ? mapBoxMap.getProjection().getVisibleRegion() : null;
    }

    /**
     * Sets the map style
     *
     * @param mapStyleEnum the map style to use
     */
    public void setMapStyle(final MapStyleEnum mapStyleEnum) {
        this.mapStyleEnum = mapStyleEnum;
        String styleUrl = mapStyleEnum.getUrl(activity);

        if (styleUrl == null) {
            return;
        }

        // The style callback is what sets mStyle, which setupMap and onDidFinishLoadingStyle
        // depend on. A null URL returns early but still records the new enum, as does a call
        // before the map is ready, whose onMapReady then applies STREETS.
        mapView.post(() -> {
            if (mapBoxMap != null) {
                mapBoxMap.setStyle(styleUrl, style -> {
                    mStyle = style;
                });
            }
        });
    }

    /**
     * @return the current map style being used
     */
    public MapStyleEnum getMapStyleEnum() {
        return mapStyleEnum;
    }

    /**
     * Reloads the style into the map
     */
    @SuppressWarnings("unused")
    public void resetMapStyle() {
        setMapStyle(mapStyleEnum);
    }

    /**
     * Get marker with the specified id.
     *
     * @param reportId the ReportId
     * @return {@link Marker} the marker
     */
    @Nullable
    public Marker getMarker(final String reportId) {
        if (mapBoxMap != null) {
            for (Marker marker : mapBoxMap.getMarkers()) {
                // Markers are matched by snippet holding the report id, and the first match wins.
                // reportId must be non-null because equals is called on it.
                if (reportId.equals(marker.getSnippet())) {
                    return marker;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Adds a marker to the mapView
     *
     * @param markable the markable to add
     * @param listener the listener notified once the marker has been added
     */
    public void addMarker(final Markable markable, final OnMarkerAddedListener listener) {
        activity.runOnUiThread(() -> {
            // The check and increment run on the UI thread, like the decrement in removeMarker. At
            // 200 markers further adds are dropped with only a warning, and the listener is not
            // called.
            if (markerCount >= MAX_MARKERS) {
                TLog.w(TAG, "Not adding this marker because there are already too many");
            } else if (mapBoxMap == null) {
                // The map is not ready yet: try again shortly, as onSignIn does.
                TMHandler.getInstance().postToUiThreadDelayed(() -> addMarker(markable, listener), 500);
            } else {
                markerCount++;
                Marker mark = mapBoxMap.addMarker(markable.getOptions());
                TLog.v(TAG, "Added marker: " + mark.getSnippet());
                listener.markerAdded(mark);
            }
        });
    }

    /**
     * Removes a marker from the mapView
     *
     * @param marker the marker to remove
     */
    public void removeMarker(@NonNull final Marker marker) {
        TLog.v(TAG, "Remove marker: " + marker.getSnippet());
        mapView.post(() -> {
            if (mapBoxMap != null) {
                mapBoxMap.removeMarker(marker);
                // The count drops only when the map exists; reset() sets it back to 0.
                markerCount--;
            }
        });
    }

    /**
     * Update a marker position
     *
     * @param marker to reposition
     */
    public void updateMarker(final Marker marker) {
        TLog.v(TAG, "Update marker: " + marker.getSnippet());
        mapView.post(() -> {
            if (mapBoxMap != null) {
                mapBoxMap.updateMarker(marker);
            }
        });
    }

    public void moveTo(final LatLng latLng) {
        TLog.d(TAG, "Moving to " + latLng.getLatitude() + " " + latLng.getLongitude());
        mapView.post(() -> {
            if (mapBoxMap != null) {
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(latLng.getLatitude(), latLng.getLongitude())) // Sets the new camera position
                        .build(); // Creates a CameraPosition from the builder
                mapBoxMap.easeCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        });
    }

    public void moveToUserLocation() {
        activity.runOnUiThread(() -> {
            try {
                Location location = activity.getLocationManager().getLocation(activity);
                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    moveTo(latLng);
                }
            } catch (SecurityException ex) {
                new SolveLiaError.Builder(TAG, "need permissions to get location", ex)
                        .addTags(ErrorTags.Marker, ErrorTags.JSON)
                        .build()
                        .send();
            }
        });
    }

    @Nullable
    public MapboxMap getMapBoxMap() {
        return mapBoxMap;
    }

    /**
     * Reset the map to north.
     */
    public void resetNorth() {
        mapView.post(() -> {
            if (mapBoxMap != null) {
                // Only the bearing is set, turning the map to north over 500 ms.
                CameraPosition position = new CameraPosition.Builder().bearing(0).build();
                mapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);
            }
        });
    }

    public double getBearing() {
        // Reports 0 before the map is ready.
        return (mapBoxMap != null) ? mapBoxMap.getCameraPosition().bearing : 0;
    }

    /**
     * Focus on a marker.
     *
     * @param marker the marker we will focus on
     */
    public void focusOnMarker(final Marker marker) {
        activity.runOnUiThread(() -> {
            if (mapBoxMap != null) {
                // The pre-focus camera is saved before animating, so unfocusMarker can return to
                // it. The focused view keeps that position's values except target, a bearing 30
                // degrees further round, tilt 0 and zoom 18.
                focusResetCameraPosition = mapBoxMap.getCameraPosition();
                CameraPosition position = new CameraPosition.Builder(focusResetCameraPosition)
                        .target(marker.getPosition())
                        .bearing(focusResetCameraPosition.bearing + 30)
                        .tilt(0)
                        .zoom(18)
                        .build();
                try {
                    mapBoxMap.animateCamera(
                            CameraUpdateFactory.newCameraPosition(position),
                            new MapboxMap.CancelableCallback() {
                                @Override
                                public void onCancel() {
                                    // A cancelled focus drops the saved position, which makes a
                                    // later unfocusMarker a no-op, and reports the marker as
                                    // unfocused instead.
                                    focusResetCameraPosition = null;
                                    new MainMapMarkerUnfocused(activity).send();
                                }

                                @Override
                                public void onFinish() {
                                    new MainMapMarkerFocused(activity, marker).send();
                                }
                            });
                } catch (Exception ex) {
                    new SolveLiaError.Builder().setTag(TAG).setThrowable(ex).build().send();
                }
            }
        });
    }

    /**
     * Unfocuses on the previously focused marker
     */
    public void unfocusMarker() {
        // Acts only while a focus position is saved. The position is cleared right after the
        // animation starts, so a second call does nothing. Both completion paths send the same
        // unfocused event.
        if (focusResetCameraPosition != null && mapBoxMap != null) {
            mapBoxMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(focusResetCameraPosition),
                    new MapboxMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            new MainMapMarkerUnfocused(activity).send();
                        }

                        @Override
                        public void onFinish() {
                            new MainMapMarkerUnfocused(activity).send();
                        }
                    });
            focusResetCameraPosition = null;
        }
    }

    /**
     * Ensure the compass and free look button/view are in the correct position when the screen is moving.
     */
    @Override
    public void onCameraMove() {
        activity.getViewManager().updateCompass();
    }

    private ReportTarget getReportTargetNoShape() {
        return new ReportTarget(getCenter(), null);
    }

    /**
     * Gets all the markers in the map.
     *
     * @return a list of all markers on the map
     */
    public List<Marker> getAllMarkers() {
        return (mapBoxMap == null) ? Collections.emptyList() : mapBoxMap.getMarkers();
    }

    /**
     * Redraws the safety bubble
     */
    public void updateSafetyBubble() {
        activity.runOnUiThread(() -> {
            if (mapBoxMap != null) {
                safetyBubble.update(mapBoxMap, activity.getLocationManager(), activity);
            }
        });
    }

    @Override
    public void networkStateChanged() {
        if (mapBoxMap != null) {
            setMaxZoom();
        }
    }

    @Override
    public void reset() {
        // Clears markers, the marker count and Report state together, but only once the map
        // exists.
        if (mapBoxMap != null) {
            mapBoxMap.clear();
            // The cleared rings are gone with the map's annotations; the next update draws anew.
            safetyBubble = new SafetyBubble();
            markerCount = 0;
            Report.reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            if (mapView != null) {
                mapView.onCreate(savedInstanceState);
                // Restores the flag written by onSaveInstanceState; without a saved state the map
                // stays hidden.
                if (savedInstanceState != null && savedInstanceState.containsKey(SHOWMAP_KEY)) {
                    showMap = savedInstanceState.getBoolean(SHOWMAP_KEY);
                }
                mapView.getMapAsync(this);
                mapView.addOnDidFinishLoadingStyleListener(this);
            }
        } catch (Error e) {
            // Catches Error rather than Exception, since map setup failures here arrive as Errors.
            // Only a message containing "eglChooseConfig()" gets the dialog. The dialog cannot be
            // cancelled, so its close button, which finishes the activity, is the only way out.
            // The error is logged in every case, with the SDK level attached.
            if (e.getMessage().contains("eglChooseConfig()")) {
                // The map could not set up OpenGL; explain it to the user and close the app
                int message;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    message = R.string.egl_kitkat;
                } else {
                    message = R.string.egl_old_version;
                }
                new AlertDialog.Builder(activity).setTitle(R.string.egl_title).setMessage(message).
                        setCancelable(false).setPositiveButton(R.string.egl_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).create().show();
            }
            TLog.e(new SolveLiaError.Builder(TAG, e.getMessage(), e).addCustomData("OS", String.valueOf(Build.VERSION.SDK_INT)).build());
        }
    }

    public void onSignIn() {
        if (activity.getPermissionsManager().hasLocationPermissions()) {
            if(mapBoxMap == null || mStyle == null) {
                // Retries every 500 ms until the map and its style are ready, with no limit.
                // Nothing happens at all without location permission.
                TMHandler.getInstance().postToUiThreadDelayed(() -> onSignIn(), 500);
            } else {
                setupMap();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SHOWMAP_KEY, showMap);
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Always applies STREETS here, which also overwrites mapStyleEnum. Any style chosen before
        // the map was ready is replaced. ShowMapRunnable then applies the visibility flag restored
        // in onCreate or set by displayMap.
        this.mapBoxMap = mapboxMap;

        setMapStyle(MapStyleEnum.STREETS);
        mapView.post(new ShowMapRunnable(showMap));
    }

    private void setupMap() {
        LocationComponentOptions options = LocationComponentOptions.builder(activity)
                .elevation(5)
                .accuracyAlpha(0.6f)
                .accuracyColor(activity.getResources().getColor(R.color.accuracy_ring))
                .build();

        this.locationComponent = mapBoxMap.getLocationComponent();
        try {
            // Activation uses mStyle, which is assigned only in the setMapStyle callback once a
            // style has finished loading.
            locationComponent.activateLocationComponent(activity, mStyle, options);
            locationComponent.setLocationComponentEnabled(true);
            locationComponent.setCameraMode(CameraMode.TRACKING);
            locationComponent.setRenderMode(RenderMode.COMPASS);

            mapBoxMap.addOnCameraMoveListener(this);
            setMaxZoom();
            UiSettings settings = mapBoxMap.getUiSettings();
            settings.setTiltGesturesEnabled(true);
            settings.setLogoEnabled(false);

            LatLng myLocation;
            // Initial camera target falls back in order: last known device location, then the
            // configured default, then the built-in constant.
            Location lastLocation = activity.getLocationManager().getLocation(activity);

            if (lastLocation != null) {
                myLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                TLog.d(TAG, "Using lastLocation as inital map point: " + lastLocation.toString());
            } else if (defaultLocation != null) {
                myLocation = defaultLocation;
                TLog.d(TAG, "Using Default Location as initial map point: " + myLocation.toString());
            } else {
                myLocation = DEFAULT_DEFAULT_LOCATION;
                TLog.d(TAG, "Using default default location (Wellington) as initial map point");
            }

            LatLng location = new LatLng(myLocation.getLatitude(), myLocation.getLongitude()); // Sets the center of the map to location user
            CameraPosition position = new CameraPosition.Builder()
                    .target(location) // Sets the new camera position
                    .zoom(defaultZoom) // Sets the zoom
                    .tilt(0) // Set the camera tilt
                    .bearing(0)
                    .build(); // Creates a CameraPosition from the builder
            // Allows use of custom flybys
            mapBoxFlyIn(position);

            mapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            onCameraDidChange(false);

            // Removed first, so a repeated sign-in does not deliver each map click twice.
            mapBoxMap.removeOnMapClickListener(this);
            mapBoxMap.addOnMapClickListener(this);
            mapBoxMap.setOnMarkerClickListener(this);
            // Re-applies the current style after setup, so a style chosen before setup ends up on
            // the map.
            setMapStyle(mapStyleEnum);
            updateSafetyBubble();
        } catch (SecurityException se) {
            new SolveLiaError.Builder(TAG, "need permissions to get location", se)
                    .addTags(ErrorTags.Marker, ErrorTags.JSON)
                    .build()
                    .send();
        }
    }


    private void mapBoxFlyIn(CameraPosition position) {
        mapBoxMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(position),
                8000,
                new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {
                        onCameraDidChange(false);
                    }
                });
    }

    /**
     * Gets the MapManager's ShapeManager.
     *
     * @return the shape manager
     */
    public ShapeManager getShapeManager() {
        if (shapeManager == null) {
            // Created once on first call with whatever mapBoxMap and mapView hold at that moment,
            // then reused.
            shapeManager = new ShapeManager(mapBoxMap, mapView, activity, new TMShapeFactory(mapBoxMap, new WKTReader()), ServerAPI.getInstance(activity).getQueue());
        }
        return shapeManager;
    }

    // Listen for touches on map
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN and ACTION_UP are handled. Returning false leaves the gesture to the
        // map view. A lift also sends a region-did-change event with the current tilt and bearing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Finger is down on the map
            try {
                new MainMapUserTouchBegan(activity).send();
            } catch (JSONException ex) {
                new SolveLiaError.Builder(TAG, "Error sending event", ex)
                        .addTags(ErrorTags.Event, ErrorTags.MainMap, ErrorTags.JSON)
                        .build()
                        .send();
            }
            fingerIsDown = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            try {
                new MainMapUserTouchEnded(activity).send();
            } catch (JSONException ex) {
                new SolveLiaError.Builder(TAG, "Error sending event", ex)
                        .addTags(ErrorTags.Event, ErrorTags.MainMap, ErrorTags.JSON)
                        .build()
                        .send();
            }
            fingerIsDown = false;
            onCameraDidChange(false);
        }
        return false;
    }

    // Listen for taps on markers
    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        TLog.v(TAG, "Click marker: " + marker.getSnippet());

        try {
            new MainMapMarkerTapped(activity, marker).send();
            focusOnMarker(marker);
        } catch (JSONException ex) {
            new SolveLiaError.Builder(TAG, "Error handling Marker Click", ex)
                    .addTags(ErrorTags.Marker, ErrorTags.JSON)
                    .build()
                    .send();
        }
        // Returning true consumes the click, so the map's own marker click handling does not run.
        return true;
    }

    @Override
    public void locationChanged(Location location) {
    }

    private void updateShapeManager() {
        if (shapeManager == null) {
            AppInfo appInfo = AppInfo.getCurrentAppInfo(activity);
            // These conditions gate only the first creation. Once a ShapeManager exists, every
            // camera change refreshes it.
            if (appInfo == null || !UserInfo.isLoggedIn(activity) || appInfo.getShapeInfo().getSupport().isEmpty() || mapView == null || mapBoxMap == null) {
                return;
            }
        }
        getShapeManager().onMapChanged();
    }

    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ViewManager.MAP_CLICK_KEY, point);
        activity.getViewManager().refreshViews(bundle);
        // Returning false leaves the click unconsumed after the view manager has been told about
        // the point.
        return false;
    }

    public void onMyLocationTrackingModeChange(int myLocationTrackingMode) {
        activity.getViewManager().refreshViews(null);
    }

    /**
     * The main map must be notified that the system lifecycle has changed.
     */
    @Override
    public void onResume() {
        mapView.onResume();
    }

    /**
     * The main map must be notified that the system lifecycle has changed.
     */
    @Override
    public void onPause() {
        mapView.onPause();
    }

    /**
     * The main map must be notified that the system lifecycle has changed.
     */
    @Override
    public void onRestart() {
    }

    /**
     * The main map must be notified that the system lifecycle has changed.
     */
    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    /**
     * The main map must be notified that the system lifecycle has changed.
     */
    @Override
    public void onStart() {
        mapView.onStart();
    }

    /**
     * The main map must be notified that the system lifecycle has changed.
     */
    @Override
    public void onStop() {
        mapView.onStop();
    }

    @Override
    public void onDidFinishLoadingStyle() {
        if (layerTileJson != null) {
            for (int i = 0; i < layerTileJson.length(); i++) {
                try {
                    JSONObject layerData = layerTileJson.getJSONObject(i);
                    // Each entry must have source.tiles[0] as the tile URL, an "id" used for both
                    // the source and the layer, and a "based_layer_id" naming the existing layer
                    // to insert above. A missing key throws JSONException, which skips only that
                    // entry; the loop continues with the rest.
                    String url = layerData.getJSONObject("source").getJSONArray("tiles").getString(0);
                    RasterSource source = new RasterSource(layerData.getString("id"),
                            new TileSet("tileset", url));

                    // The source must be in the style before the layer that names it by source id
                    // is added.
                    mStyle.addSource(source);
                    RasterLayer layerToInsert = new RasterLayer(layerData.getString("id"), source.getId());

                    if (layerData.has("maxzoom")) {
                        // getInt truncates fractional zooms, so a maxzoom of 14.7 becomes 14.
                        // Without the key, the layer stays visible up to zoom 19, and minzoom
                        // defaults to 0.
                        layerToInsert.setMaxZoom(layerData.getInt("maxzoom"));
                    } else {
                        layerToInsert.setMaxZoom(19f);
                    }

                    if (layerData.has("minzoom")) {
                        layerToInsert.setMinZoom(layerData.getInt("minzoom"));
                    } else {
                        layerToInsert.setMinZoom(0f);
                    }
                    mStyle.addLayerAbove(layerToInsert, layerData.getString("based_layer_id"));
                } catch (JSONException ex) {
                    TLog.e(TAG, ex);
                }
            }
        }
    }

    @Override
    public void onCameraDidChange(boolean animated) {
        activity.getViewManager().updateCompass();
        try {
            if (mapBoxMap != null) {
                JSONObject mapData = new JSONObject();
                mapData.put("pitch", mapBoxMap.getCameraPosition().tilt);
                mapData.put("heading", mapBoxMap.getCameraPosition().bearing);

                // Payload maps camera tilt to "pitch" and bearing to "heading". Nothing is sent
                // before the map is ready, but the compass is still updated.
                new RegionDidChange(activity, RegionDidChange.MODE_ONLINE, mapData).send();
            }
        } catch (JSONException ex) {
            EventJsonException.send(TAG, ex);
        }
    }

    @Override
    public void onCameraWillChange(boolean animated) {
        activity.getViewManager().updateCompass();
        try {
            new RegionWillChange(activity, RegionDidChange.MODE_ONLINE).send();
        } catch (JSONException ex) {
            EventJsonException.send(TAG, ex);
        }

        // Shapes are refreshed when the camera starts to change, after the will-change event is
        // sent.
        updateShapeManager();
    }

    public void onMainMapStateChanged() {
        if (shapeManager != null) {
            shapeManager.onMapChanged();
        }
    }

    private void setMaxZoom() {
        activity.runOnUiThread(() -> {
            if (mapBoxMap != null) {
                // Max zoom is 19 while the server is reachable and 15 otherwise.
                // networkStateChanged re-applies it.
                if (AppState.getInstance().isServerAvailable()) {
                    mapBoxMap.setMaxZoomPreference(19);
                } else {
                    mapBoxMap.setMaxZoomPreference(15);
                }
            }
        });
    }

    /**
     * Visibility flag captured when posted, so a later change to showMap does not affect a pending
     * run.
     */
    private final class ShowMapRunnable implements Runnable {
        private final boolean show;

        public ShowMapRunnable(boolean show) {
            this.show = show;
        }

        @Override
        public void run() {
            if (show) {
                mapView.setVisibility(View.VISIBLE);
                activity.getViewManager().refreshViews(null);
            } else {
                mapView.setVisibility(View.GONE);
                activity.getViewManager().refreshViews(null);
            }
        }
    }


    /**
     * shapeID is null when the target is not tied to a shape.
     */
    public class ReportTarget {

        final public LatLng latLng;
        @Nullable
        final public Integer shapeID;

        public ReportTarget(LatLng latLng, @Nullable Integer shapeID) {
            this.latLng = latLng;
            this.shapeID = shapeID;
        }
    }
}
