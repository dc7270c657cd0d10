package com.solvelia.android.library.shapes;

import android.graphics.Color;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.net.requestdata.ShapeResponseData;
import com.solvelia.android.library.shapes.abstractshapes.TMFillableShape;
import com.solvelia.android.library.shapes.abstractshapes.TMLineShape;
import com.solvelia.android.library.shapes.abstractshapes.TMShape;
import com.solvelia.android.library.shapes.concreteshapes.TMMultiPolygon;
import com.solvelia.android.library.shapes.concreteshapes.TMPolygon;
import com.solvelia.android.library.shapes.concreteshapes.TMPolyline;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds map shapes from the shapes the server sends: their WKT (x is longitude, y latitude) and
 * their colours.
 */
public class TMShapeFactory {
    private final MapboxMap mapboxMap;
    private final WKTReader wktReader;

    public TMShapeFactory(MapboxMap mapboxMap, WKTReader wktReader) {
        this.mapboxMap = mapboxMap;
        this.wktReader = wktReader;
    }

    /**
     * @return a TMPolyline, TMPolygon or TMMultiPolygon, or null for empty geometries and other
     * types
     * @throws ParseException if the WKT is not a valid geometry, a part is too short or a colour
     * is unknown
     */
    @Nullable
    public TMShape createShape(ShapeResponseData data) throws ParseException {
        try {
            return buildShape(data);
        } catch (IllegalArgumentException e) {
            // JTS rejects open rings and too-short lines this way rather than with a ParseException,
            // as do the shape constructors a part of under two points and Color.parseColor an
            // unknown colour.
            throw new ParseException(e.getMessage());
        }
    }

    @Nullable
    private TMShape buildShape(ShapeResponseData data) throws ParseException {
        Geometry geometry = wktReader.read(data.getWkt());
        if (geometry.isEmpty()) {
            return null;
        }
        // JTS names types as WKT does ("Polygon"); TMShapeData upper-cases them.
        TMShapeData shapeData = new TMShapeData(data.getId(), geometry.getGeometryType());

        TMShape shape;
        if (geometry instanceof MultiPolygon) {
            List<List<LatLng>> outlines = new ArrayList<>();
            List<List<List<LatLng>>> holes = new ArrayList<>();
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                Polygon polygon = (Polygon) geometry.getGeometryN(i);
                outlines.add(toLatLngs(polygon.getExteriorRing()));
                holes.add(holesOf(polygon));
            }
            shape = new TMMultiPolygon(outlines, holes, mapboxMap, shapeData);
        } else if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            shape = new TMPolygon(toLatLngs(polygon.getExteriorRing()), holesOf(polygon), mapboxMap, shapeData);
        } else if (geometry instanceof LineString) {
            shape = new TMPolyline(toLatLngs((LineString) geometry), mapboxMap, shapeData);
        } else {
            return null;
        }

        applyColors(shape, data.getNormalColor(), data.getHighlightColor());
        return shape;
    }

    /**
     * Colours are "#RRGGBB" or "#AARRGGBB". Fillable shapes take them as fill colours and line
     * shapes as line colours (polygons as both).
     */
    private static void applyColors(TMShape shape, String normalColor, String highlightColor) {
        int normal = Color.parseColor(normalColor);
        int highlight = Color.parseColor(highlightColor);
        if (shape instanceof TMFillableShape) {
            ((TMFillableShape) shape).setNormalFillColor(normal);
            ((TMFillableShape) shape).setHighlightFillColor(highlight);
        }
        if (shape instanceof TMLineShape) {
            ((TMLineShape) shape).setNormalLineColor(normal);
            ((TMLineShape) shape).setHighlightLineColor(highlight);
        }
    }

    private static List<List<LatLng>> holesOf(Polygon polygon) {
        List<List<LatLng>> holes = new ArrayList<>(polygon.getNumInteriorRing());
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            holes.add(toLatLngs(polygon.getInteriorRingN(i)));
        }
        return holes;
    }

    private static List<LatLng> toLatLngs(LineString line) {
        Coordinate[] coordinates = line.getCoordinates();
        List<LatLng> points = new ArrayList<>(coordinates.length);
        for (Coordinate coordinate : coordinates) {
            points.add(new LatLng(coordinate.y, coordinate.x));
        }
        return points;
    }
}
