package com.solvelia.android.library.annotations;

import com.mapbox.mapboxsdk.annotations.Marker;

/**
 * Told when a marker has been added to the map.
 */
public interface OnMarkerAddedListener {
    void markerAdded(Marker marker);
}
