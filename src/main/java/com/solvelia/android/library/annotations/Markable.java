package com.solvelia.android.library.annotations;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;

/**
 * Something shown on the map as a marker.
 */
public interface Markable {
    /**
     * @return the options the marker is added with
     */
    MarkerOptions getOptions();

    /**
     * @return the marker on the map, or null while it is not there
     */
    @Nullable
    @UiThread
    Marker getMarker();
}
