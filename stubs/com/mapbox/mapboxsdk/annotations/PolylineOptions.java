/** Stand-in for the map SDK's PolylineOptions: nothing is drawn, so only the points are kept. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions alpha(float alpha) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    /**
     * @return a new polyline with these options, not yet on a map
     */
    public Polyline getPolyline() {
        return new Polyline(points);
    }
}
