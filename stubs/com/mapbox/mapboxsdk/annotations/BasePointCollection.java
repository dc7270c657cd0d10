/** Stand-in for the map SDK's BasePointCollection: the points of a line or polygon annotation. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePointCollection extends Annotation {

    private List<LatLng> points;

    BasePointCollection(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    /**
     * @return a copy of the points
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /**
     * Replaces the points with a copy of the given list.
     */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
