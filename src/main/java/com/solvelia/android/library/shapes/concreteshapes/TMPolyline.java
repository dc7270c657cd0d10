/*
 * Draws an open line through the points, with a width and a color that switches between normal and
 * highlight values. setHighlightedOn and setHighlightedOff choose lineColor, and addShapeToMap
 * reads the width and color when the line is added. Each setter calls update(), so a line already
 * on the map is removed and added again with the new values.
 */
package com.solvelia.android.library.shapes.concreteshapes;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.mapbox.mapboxsdk.annotations.BasePointCollection;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.shapes.TMShapeData;
import com.solvelia.android.library.shapes.abstractshapes.TMAbstractShape;
import com.solvelia.android.library.shapes.abstractshapes.TMLineShape;

import java.util.List;

public class TMPolyline extends TMAbstractShape implements TMLineShape {
    private float lineWidth = 3.0F;
    /**
     * Opaque black as an ARGB int; the highlight default below is opaque red.
     */
    private int normalLineColor = 0xFF000000;
    private int highlightLineColor = 0xFFFF0000;
    /**
     * Starts at the normal color, matching the base class, which starts out not highlighted.
     */
    private int lineColor = normalLineColor;

    public TMPolyline(@NonNull @Size(min = 2) List<LatLng> points,
                      @NonNull MapboxMap mapboxMap,
                      TMShapeData shapeData) {
        super(points, mapboxMap, shapeData);
    }

    @Override
    protected void setHighlightedOn() {
        lineColor = highlightLineColor;
    }

    @Override
    protected void setHighlightedOff() {
        lineColor = normalLineColor;
    }

    @Override
    protected BasePointCollection addShapeToMap(MapboxMap mapboxMap) {
        return mapboxMap.addPolyline(
                new PolylineOptions().addAll(getPoints())
                .width(lineWidth)
                .color(lineColor)
        );
    }

    @Override
    public void setNormalLineColor(@ColorInt int normalLineColor) {
        this.normalLineColor = normalLineColor;
        update();
    }

    @Override
    public void setHighlightLineColor(@ColorInt int highlightLineColor) {
        this.highlightLineColor = highlightLineColor;
        update();
    }

    @Override
    public void setLineWidth(float lineWidth) {
        // The width is read only in addShapeToMap, so the redraw in update() is what makes the new
        // width visible.
        this.lineWidth = lineWidth;
        update();
    }
}
