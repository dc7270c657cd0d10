/** Stand-in for the map SDK's Polyline annotation. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public final class Polyline extends BasePointCollection {

    private final int color;
    private final float width;

    Polyline(List<LatLng> points, int color, float alpha, float width) {
        super(points, alpha);
        this.color = color;
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
