/** Stand-in for the map SDK's PolygonOptions. */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Color;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();
    private int fillColor = Color.BLACK;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    /** Nothing is drawn, so the stroke colour is not kept. */
    public PolygonOptions strokeColor(int color) {
        return this;
    }

    /**
     * @return a new polygon with these options, not yet on a map
     */
    public Polygon getPolygon() {
        return new Polygon(points, fillColor);
    }
}
