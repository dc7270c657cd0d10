/*
 * Renders a polygon with holes as separate map objects: a polyline for the outer border, one
 * polyline per hole border, and a single filled shape whose point list walks the outline and
 * detours into each hole. Fill calls go only to the filled shape, line calls go only to the border
 * polylines, and highlight and map calls go to all of them. State queries, hit testing,
 * closest-point searches, hashCode and equals read the filled shape, so collision uses the point
 * list with the detours. All parts are built with the same shape data.
 */
package com.solvelia.android.library.shapes.concreteshapes;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.shapes.TMShapeData;
import com.solvelia.android.library.shapes.abstractshapes.TMFillableShape;
import com.solvelia.android.library.shapes.abstractshapes.TMFillableShapeBase;
import com.solvelia.android.library.shapes.abstractshapes.TMLineShape;
import com.solvelia.android.library.shapes.helpers.GeometricMathUtils;
import com.solvelia.android.library.shapes.helpers.PointD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TMPolygon implements TMLineShape, TMFillableShape {
    private final TMLineShape mainShapeBorder;
    private final Collection<TMLineShape> holeBorders;
    private final TMFillableShape mainShape;

    public TMPolygon(@Size(min = 2) List<LatLng> points,
                     @Nullable List<List<LatLng>> holes,
                     MapboxMap mapboxMap,
                     TMShapeData shapeData) {
        mainShapeBorder = new TMPolyline(points, mapboxMap, shapeData);
        // A null holes list becomes an empty one so that both loops below run without extra
        // checks.
        if (holes == null) {
            holes = Collections.emptyList();
        }
        holeBorders = new ArrayList<>();
        for (List<LatLng> holePoints : holes) {
            // Each hole needs at least two points; TMAbstractShape throws IllegalArgumentException
            // otherwise, before the hole is joined below, so sortedHolePoints.get(0) never sees an
            // empty hole.
            holeBorders.add(new TMPolyline(holePoints, mapboxMap, shapeData));
        }

        // Each hole is joined into the outline: from the last point go to the closest hole point,
        // walk around the hole back to it, then return to that last point.
        List<LatLng> mainShapePoints = new ArrayList<>(points);

        // Works on a copy of points, since mainShapeBorder stores the caller's list itself and
        // appending to it here would also change the drawn border.
        for (List<LatLng> holePoints : holes) {
            // Example: outline A,B,C and hole H0..H3 with H2 closest to C gives
            // A,B,C,H2,H3,H0,H1,H2,C.
            LatLng lastPoint = mainShapePoints.get(mainShapePoints.size() - 1);
            // lastPoint is the same for every hole, because each detour ends by adding that point
            // again, so all holes are reached from the outline's last vertex.
            int closestPointIndex = GeometricMathUtils.getClosestPointIndex(lastPoint, holePoints);
            List<LatLng> sortedHolePoints = rotateToMakeIndexFirst(holePoints, closestPointIndex);
            mainShapePoints.addAll(sortedHolePoints);
            // Close the hole. A closed ring leaves its end point doubled in the middle, an empty
            // edge that neither the fill nor the even-odd test counts.
            mainShapePoints.add(sortedHolePoints.get(0));

            // Move back to the main shape so the polygon outer border isn't cut
            mainShapePoints.add(lastPoint);
        }

        // The filled shape gets the outline plus every detour; for an outline of 3 points and one
        // hole of 4, that is 3 + 4 + 1 + 1 = 9 points.
        mainShape = new TMFillableShapeBase(mainShapePoints, mapboxMap, shapeData);
    }

    /**
     * Example: [a,b,c,d] with targetIndex 2 moves a and then b to the end, giving [c,d,a,b]; index
     * 0 returns an unchanged copy.
     */
    private static <T> List<T> rotateToMakeIndexFirst(List<T> srcList, int targetIndex) {
        List<T> rotated = new ArrayList<>(srcList);
        for (int i = 0; i < targetIndex; i++) {
            rotated.add(rotated.remove(0));
        }
        return rotated;
    }

    @Override
    public PointD closestScreenPointToTarget(@NonNull PointD targetPoint) {
        return mainShape.closestScreenPointToTarget(targetPoint);
    }

    @Override
    public LatLng closestLatLngToTarget(@NonNull LatLng targetLatLng) {
        return mainShape.closestLatLngToTarget(targetLatLng);
    }

    @Override
    public boolean setHighlighted(boolean isHighlighted) {
        // The result reflects only the filled shape; the borders are set to the same state, but
        // their own results are not used.
        boolean mainShapeChanged = mainShape.setHighlighted(isHighlighted);
        mainShapeBorder.setHighlighted(isHighlighted);
        for (TMLineShape hole : holeBorders) {
            hole.setHighlighted(isHighlighted);
        }
        return mainShapeChanged;
    }

    @Override
    public boolean isHighlighted() {
        return mainShape.isHighlighted();
    }

    @Override
    public boolean addToMap() {
        boolean mainShapeChanged = mainShape.addToMap();

        // If the filled shape was already on the map, the borders are treated as on the map too
        // and are not added a second time.
        if (!mainShapeChanged) return false;

        mainShapeBorder.addToMap();

        for (TMLineShape hole : holeBorders) {
            hole.addToMap();
        }

        return true;
    }

    @Override
    public boolean removeFromMap() {
        boolean mainShapeExists = mainShape.removeFromMap();

        // If the filled shape was not on the map, the borders are left alone, matching the way
        // addToMap adds them only together with it.
        if (!mainShapeExists) return false;

        mainShapeBorder.removeFromMap();

        for (TMLineShape hole : holeBorders) {
            hole.removeFromMap();
        }

        return true;
    }

    @Override
    public boolean isOnMap() {
        return mainShape.isOnMap();
    }

    @Override
    public TMShapeData getShapeData() {
        return mainShape.getShapeData();
    }

    /**
     * This will be the points of the main shape, with the hole borders included inside them.
     * Used for calculating collision.
     *
     * @return the points of the main shape of this polygon
     */
    @Override
    public List<LatLng> getPoints() {
        return mainShape.getPoints();
    }

    @Override
    public void setNormalLineColor(@ColorInt int normalLineColor) {
        // Line colors go only to the border polylines; the filled shape keeps its own fill colors.
        mainShapeBorder.setNormalLineColor(normalLineColor);
        for (TMLineShape hole : holeBorders) {
            hole.setNormalLineColor(normalLineColor);
        }
    }

    @Override
    public void setHighlightLineColor(@ColorInt int highlightLineColor) {
        mainShapeBorder.setHighlightLineColor(highlightLineColor);
        for (TMLineShape hole : holeBorders) {
            hole.setHighlightLineColor(highlightLineColor);
        }
    }

    @Override
    public void setLineWidth(float lineWidth) {
        mainShapeBorder.setLineWidth(lineWidth);
        for (TMLineShape hole : holeBorders) {
            hole.setLineWidth(lineWidth);
        }
    }

    @Override
    public void setNormalFillColor(@ColorInt int normalFillColor) {
        // Fill colors affect only the filled shape; the border polylines keep their line colors.
        mainShape.setNormalFillColor(normalFillColor);
    }

    @Override
    public void setHighlightFillColor(@ColorInt int highlightFillColor) {
        mainShape.setHighlightFillColor(highlightFillColor);
    }

    @Override
    public boolean containsPointOnScreen(PointD screenPoint) {
        return mainShape.containsPointOnScreen(screenPoint);
    }

    @Override
    public MapboxMap getMapboxMap() {
        return mainShape.getMapboxMap();
    }

    @Override
    public int hashCode() {
        // Equal to the shape-data id that the filled shape, the outline border and every hole
        // border all share.
        return mainShape.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Matches any shape whose shape data has the same id, including this polygon's own border
        // polylines.
        return mainShape.equals(o);
    }
}
