package com.solvelia.android.library.shapes.abstractshapes;

import android.support.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.shapes.TMShapeData;
import com.solvelia.android.library.shapes.helpers.PointD;

import java.util.List;

/**
 * A shape that can be drawn on a map, highlighted and snapped to. Two shapes are equal when their
 * shape data ids are.
 */
public interface TMShape {
    /**
     * @param targetPoint a point in screen pixels
     * @return the point of the shape closest to it, in screen pixels
     */
    PointD closestScreenPointToTarget(@NonNull PointD targetPoint);

    /**
     * @return the point on the shape's segments closest to the target
     */
    LatLng closestLatLngToTarget(@NonNull LatLng targetLatLng);

    /**
     * @return true if the state changed as a result of this call
     */
    boolean setHighlighted(boolean highlighted);

    boolean isHighlighted();

    /**
     * @return true if the shape was added by this call, false if it was already on the map
     */
    boolean addToMap();

    /**
     * @return true if the shape was removed by this call, false if it was not on the map
     */
    boolean removeFromMap();

    boolean isOnMap();

    TMShapeData getShapeData();

    List<LatLng> getPoints();

    MapboxMap getMapboxMap();
}
