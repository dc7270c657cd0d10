/** Stand-in for the map SDK's Polygon annotation. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public final class Polygon extends BasePointCollection {

    private final int fillColor;
    private final int strokeColor;

    Polygon(List<LatLng> points, int fillColor, int strokeColor) {
        super(points, 1f);
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
