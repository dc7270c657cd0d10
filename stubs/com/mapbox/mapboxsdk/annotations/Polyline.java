/** Stand-in for the map SDK's Polyline annotation. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public final class Polyline extends BasePointCollection {

    Polyline(List<LatLng> points) {
        super(points);
    }
}
