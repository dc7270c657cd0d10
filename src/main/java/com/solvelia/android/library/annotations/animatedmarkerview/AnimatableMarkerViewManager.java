/*
 * Starts a pluggable animation on one map marker and hands back a handle to stop it. The
 * constructor stores the marker, its icon as it was at that moment, the map, its view, the
 * activity and the animation strategy. startAnimation passes the marker to that strategy with a
 * wrapper that skips a null completion callback.
 */
package com.solvelia.android.library.annotations.animatedmarkerview;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class AnimatableMarkerViewManager {

    private final Marker baseMarker;
    private final Icon originalBaseMarkerIcon;
    private final MapboxMap mapBoxMap;
    private final MapView mapView;
    private final MarkerViewAnimation animation;
    private Activity activity;

    public AnimatableMarkerViewManager(Marker baseMarker,
                                       MapboxMap mapBoxMap,
                                       MapView mapView,
                                       Activity activity,
                                       MarkerViewAnimation animation) {
        this.baseMarker = baseMarker;
        this.originalBaseMarkerIcon = baseMarker.getIcon();
        this.mapBoxMap = mapBoxMap;
        this.mapView = mapView;
        this.activity = activity;
        this.animation = animation;
    }

    public Runnable startAnimation(@Nullable Runnable onAnimationCompletion) {
        animation.startAnimation(baseMarker, () -> {
            if (onAnimationCompletion != null) {
                onAnimationCompletion.run();
            }
        });

        // The returned Runnable cancels through the same strategy, passes no cancel callback and
        // discards the boolean result.
        return () -> animation.cancelAnimation(null);
    }
}
