/** Stand-in for the map SDK's Polygon annotation. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

/**
 * Keeps only the points and a fill colour fixed at creation.
 */
public final class Polygon extends BasePointCollection {

    private final int fillColor;

    Polygon(List<LatLng> points, int fillColor) {
        super(points);
        this.fillColor = fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
