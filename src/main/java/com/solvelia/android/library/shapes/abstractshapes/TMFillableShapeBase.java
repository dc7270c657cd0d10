/*
 * Draws a filled polygon annotation whose fill switches between a normal and a highlight color.
 * The base class calls setHighlightedOn or setHighlightedOff to choose currentFillColor, and
 * addShapeToMap reads that field each time the polygon is added or re-added. A color change
 * therefore shows only after update() removes the polygon and adds it again. Hit testing turns a
 * screen point into a LatLng through the map projection and tests it against the stored points.
 */
package com.solvelia.android.library.shapes.abstractshapes;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.mapbox.mapboxsdk.annotations.BasePointCollection;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.shapes.TMShapeData;
import com.solvelia.android.library.shapes.TMShapeDefaults;
import com.solvelia.android.library.shapes.helpers.GeometricMathUtils;
import com.solvelia.android.library.shapes.helpers.PointD;

import java.util.List;

public class TMFillableShapeBase extends TMAbstractShape implements TMFillableShape {
    private int normalFillColor = TMShapeDefaults.Fill.NORMAL_COLOR;
    private int highlightFillColor = TMShapeDefaults.Fill.HIGHLIGHT_COLOR;
    /**
     * Takes the normal color because field initializers run in order, and the base class starts
     * out not highlighted, so the two agree until setHighlighted is called.
     */
    private int currentFillColor = normalFillColor;

    public TMFillableShapeBase(@NonNull @Size(min = 2) List<LatLng> points,
                               @NonNull MapboxMap mapboxMap,
                               TMShapeData shapeData) {
        super(points, mapboxMap, shapeData);
    }

    @Override
    protected void setHighlightedOn() {
        currentFillColor = highlightFillColor;
    }

    @Override
    protected void setHighlightedOff() {
        currentFillColor = normalFillColor;
    }

    @Override
    protected BasePointCollection addShapeToMap(MapboxMap mapboxMap) {
        return mapboxMap.addPolygon(
                new PolygonOptions()
                        .addAll(getPoints())
                        .strokeColor(getStrokeColor())
                        .fillColor(TMShapeDefaults.Fill.applyFillOpacity(currentFillColor))
        );
    }

    protected int getStrokeColor() {
        // 0 as an ARGB int is fully transparent, so the polygon has no visible stroke unless a
        // subclass overrides this.
        return 0;
    }

    @Override
    public void setNormalFillColor(@ColorInt int normalFillColor) {
        // update() re-runs the highlight switch so currentFillColor picks up the new value at
        // once, then redraws only if the shape is on the map.
        this.normalFillColor = normalFillColor;
        update();
    }

    @Override
    public void setHighlightFillColor(@ColorInt int highlightFillColor) {
        // Same path as the normal color: the new value is live only after update() reapplies the
        // highlight state.
        this.highlightFillColor = highlightFillColor;
        this.update();
    }

    /**
     * @param point A point, expressed relative to the top-left corner of the screen
     * @return true if the screen-point is within the shape's polygon boundary, false otherwise
     */
    @Override
    public boolean containsPointOnScreen(PointD point) {
        // The point list may include hole detours, as TMPolygon builds it, so the containment test
        // sees the holes as outside.
        return GeometricMathUtils.polygonContainsPoint(getMapboxMap().getProjection()
                .fromScreenLocation(point.toPointF()), getPoints());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LatLng closestLatLngToTarget(@NonNull LatLng targetLatLng) {
        // Delegates unchanged to the base class, which searches the stored points.
        return super.closestLatLngToTarget(targetLatLng);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointD closestScreenPointToTarget(@NonNull PointD targetPoint) {
        return super.closestScreenPointToTarget(targetPoint);
    }
}
