/** Stand-in for the map SDK's MapView: keeps state, draws nothing and fetches nothing. */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map is ready once onCreate has run; a touch down and up at one point is a tap on the map
 * (a marker click or a map click). The lifecycle calls other than onCreate and onDestroy have
 * nothing to do, since nothing is rendered.
 */
public class MapView extends FrameLayout {

    /** Greatest distance in pixels between touch down and up for a tap. */
    private static final float TAP_SLOP_PX = 10f;

    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final List<OnMapReadyCallback> mapReadyCallbacks = new ArrayList<>();
    private final List<OnCameraWillChangeListener> cameraWillChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraDidChangeListener> cameraDidChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OnDidFinishLoadingStyleListener> styleListeners = new CopyOnWriteArrayList<>();
    private boolean created;
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliverMap();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * Drops everything still queued for the main looper: map-ready callbacks, camera endings and
     * style loads.
     */
    public void onDestroy() {
        mapReadyCallbacks.clear();
        mapboxMap.handler.removeCallbacksAndMessages(null);
    }

    /**
     * The callback gets the map on the main looper once onCreate has run.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mapReadyCallbacks.add(callback);
        if (created) {
            deliverMap();
        }
    }

    public void addOnCameraWillChangeListener(OnCameraWillChangeListener listener) {
        cameraWillChangeListeners.add(listener);
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.add(listener);
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    /**
     * Runs after the app's OnTouchListener (when it does not consume the event) and turns a tap
     * into a click on the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= TAP_SLOP_PX) {
            mapboxMap.onTap(new PointF(event.getX(), event.getY()));
        }
        return true;
    }

    private void deliverMap() {
        mapboxMap.handler.post(() -> {
            while (!mapReadyCallbacks.isEmpty()) {
                mapReadyCallbacks.remove(0).onMapReady(mapboxMap);
            }
        });
    }

    void cameraWillChange(boolean animated) {
        for (OnCameraWillChangeListener listener : cameraWillChangeListeners) {
            listener.onCameraWillChange(animated);
        }
    }

    void cameraDidChange(boolean animated) {
        for (OnCameraDidChangeListener listener : cameraDidChangeListeners) {
            listener.onCameraDidChange(animated);
        }
    }

    void styleLoaded() {
        for (OnDidFinishLoadingStyleListener listener : styleListeners) {
            listener.onDidFinishLoadingStyle();
        }
    }

    public interface OnCameraWillChangeListener {
        void onCameraWillChange(boolean animated);
    }

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }
}
