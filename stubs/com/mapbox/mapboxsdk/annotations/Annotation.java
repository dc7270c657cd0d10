/** Stand-in for the map SDK's Annotation: something placed on a map. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class Annotation {

    private MapboxMap mapboxMap;

    /**
     * @return the map this annotation is on, or null once it is removed
     */
    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    /**
     * Called by the map when the annotation is added (the map) or removed (null).
     */
    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }
}
