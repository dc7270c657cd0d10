/*
 * Groups several TMPolygon instances, one per outline, and passes each setter, highlight call and
 * map call on to all of them. Queries that need a single answer, such as isOnMap, getShapeData,
 * hashCode and equals, read the first polygon, since every polygon is built with the same shape
 * data and receives the same calls. Hit testing succeeds if any polygon contains the point. At
 * least one outline is needed, because the first polygon is read with get(0).
 */
package com.solvelia.android.library.shapes.concreteshapes;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.shapes.TMShapeData;
import com.solvelia.android.library.shapes.abstractshapes.TMFillableShape;
import com.solvelia.android.library.shapes.abstractshapes.TMLineShape;
import com.solvelia.android.library.shapes.helpers.PointD;

import java.util.ArrayList;
import java.util.List;

public class TMMultiPolygon implements TMFillableShape, TMLineShape {
    private static final String TAG = "TMMultiPolygon";
    private List<TMPolygon> polygons;

    public TMMultiPolygon(List<List<LatLng>> shapes, List<List<List<LatLng>>> holes, MapboxMap mapboxMap, TMShapeData shapeData) {

        // A mismatch is only reported and construction goes on. An outline with no holes entry
        // gets no holes.
        if (shapes.size() != holes.size()) {
            new SolveLiaError.Builder()
                    .setTag(TAG)
                    .setMessage("Number of shape outlines doesn't match number of holes")
                    .build()
                    .send();
        }

        // Holes past the number of outlines are ignored; outline i uses holes.get(i) when it
        // exists, else null, which TMPolygon treats as having no holes.
        polygons = new ArrayList<>(shapes.size());
        for (int i = 0; i < shapes.size(); i++) {
            polygons.add(new TMPolygon(shapes.get(i), i < holes.size() ? holes.get(i) : null, mapboxMap, shapeData));
        }
    }

    @Override
    public void setNormalFillColor(@ColorInt int normalFillColor) {
        for (TMPolygon polygon : polygons) {
            polygon.setNormalFillColor(normalFillColor);
        }
    }

    @Override
    public void setHighlightFillColor(@ColorInt int highlightFillColor) {
        for (TMPolygon polygon : polygons) {
            polygon.setHighlightFillColor(highlightFillColor);
        }
    }

    @Override
    public boolean containsPointOnScreen(PointD screenPoint) {
        for (TMPolygon polygon : polygons) {
            if (polygon.containsPointOnScreen(screenPoint)) {
                // Stops at the first polygon that contains the point; the result is the same
                // whatever the order of outlines.
                return true;
            }
        }
        return false;
    }

    @Override
    public void setNormalLineColor(@ColorInt int normalLineColor) {
        for (TMPolygon polygon : polygons) {
            polygon.setNormalLineColor(normalLineColor);
        }
    }

    @Override
    public void setHighlightLineColor(@ColorInt int highlightLineColor) {
        for (TMPolygon polygon : polygons) {
            polygon.setHighlightLineColor(highlightLineColor);
        }
    }

    @Override
    public void setLineWidth(float lineWidth) {
        for (TMPolygon polygon : polygons) {
            polygon.setLineWidth(lineWidth);
        }
    }

    @Override
    public PointD closestScreenPointToTarget(@NonNull PointD targetPoint) {
        throw new RuntimeException("TODO");
    }

    @Override
    public LatLng closestLatLngToTarget(@NonNull LatLng targetLatLng) {
        throw new RuntimeException("TODO");
    }

    @Override
    public boolean setHighlighted(boolean highlighted) {
        boolean didChange = false;

        for (TMPolygon polygon : polygons) {
            // Every polygon is updated with no early exit, and the value returned is the one
            // reported by the last polygon in the list.
            didChange = polygon.setHighlighted(highlighted);
        }

        return didChange;
    }

    @Override
    public boolean isHighlighted() {
        return firstPoly().isHighlighted();
    }

    @Override
    public boolean addToMap() {
        boolean didChange = false;

        for (TMPolygon polygon : polygons) {
            // Every polygon is added even when an earlier one was already on the map; only the
            // last polygon's result is returned.
            didChange = polygon.addToMap();
        }

        return didChange;
    }

    @Override
    public boolean removeFromMap() {
        boolean didChange = false;

        for (TMPolygon polygon : polygons) {
            // Every polygon is removed with no early exit; only the last polygon's result is
            // returned.
            didChange = polygon.removeFromMap();
        }

        return didChange;
    }

    @Override
    public boolean isOnMap() {
        return firstPoly().isOnMap();
    }

    @Override
    public TMShapeData getShapeData() {
        return firstPoly().getShapeData();
    }

    @Override
    public List<LatLng> getPoints() {
        throw new RuntimeException("TODO get points of multipolygon");
    }

    @Override
    public MapboxMap getMapboxMap() {
        return firstPoly().getMapboxMap();
    }

    private TMPolygon firstPoly() {
        // Throws IndexOutOfBoundsException when the multipolygon was built from an empty outline
        // list.
        return polygons.get(0);
    }

    @Override
    public int hashCode() {
        // Equal to the shape-data id, because the first polygon hashes its filled shape, which
        // uses that id.
        return firstPoly().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return firstPoly().equals(o);
    }
}
