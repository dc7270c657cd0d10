package com.solvelia.android.library.shapes.abstractshapes;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.mapbox.mapboxsdk.annotations.BasePointCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.shapes.TMShapeData;
import com.solvelia.android.library.shapes.helpers.GeometricMathUtils;
import com.solvelia.android.library.shapes.helpers.PointD;

import java.util.Collections;
import java.util.List;

/**
 * Base for shapes drawn as one Mapbox annotation. It tracks whether the shape is highlighted and
 * whether it is on the map; subclasses supply the appearance and build the annotation.
 */
public abstract class TMAbstractShape implements TMShape {
    private final List<LatLng> points;
    private final MapboxMap mapboxMap;
    private final TMShapeData shapeData;
    private boolean isHighlighted;
    private boolean isOnMap;
    private BasePointCollection mapboxShape;

    public TMAbstractShape(@NonNull @Size(min = 2) List<LatLng> points,
                           @NonNull MapboxMap mapboxMap,
                           TMShapeData shapeData) {
        // At least two points are required. The list is kept by reference, so later changes to the
        // caller's list change this shape.
        if(points.size() < 2) throw new IllegalArgumentException("points argument is too small");
        this.points = points;
        this.mapboxMap = mapboxMap;
        this.shapeData = shapeData;
    }

    @Override
    public PointD closestScreenPointToTarget(@NonNull PointD targetPoint) {
        // The target is moved to map coordinates, the nearest point on the shape is found there,
        // and that point is projected back to the screen.
        LatLng targetLatLng = mapboxMap.getProjection().fromScreenLocation(targetPoint.toPointF());
        LatLng closest = GeometricMathUtils.closestLatLngOnShapeToTarget(targetLatLng, points);
        PointF closestPoint = mapboxMap.getProjection().toScreenLocation(closest);
        return new PointD(closestPoint);
    }

    @Override
    public LatLng closestLatLngToTarget(@NonNull LatLng targetLatLng) {
        return GeometricMathUtils.closestLatLngOnShapeToTarget(targetLatLng, points);
    }

    /**
     *  Sets whether the shape is highlighted or not
     * @param highlighted set to true if you want the shape to be highlighted, false otherwise
     * @return true if the state changed as a result of this call, or false otherwise
     */
    @Override
    public boolean setHighlighted(boolean highlighted) {
        // Setting the current state again does nothing and causes no redraw.
        boolean didChange = highlighted != isHighlighted;
        if(didChange) {
            isHighlighted = highlighted;
            if(isHighlighted) {
                setHighlightedOn();
            } else {
                setHighlightedOff();
            }
           // A shape that is off the map only records the new look; addToMap uses it when it
           // draws.
           if(isOnMap){
               redraw();
           }
        }
        return didChange;
    }

    /**
     * Adds the shape to the map specified in the shape's constructor.

     * @return true if the shape was added as a result of this function call, false if the shape was already added
     */
    @Override
    public boolean addToMap() {
        if(!isOnMap) {
            // addShapeToMap does not check for duplicates, so this flag alone keeps the shape from
            // being added twice.
            isOnMap = true;
            mapboxShape = addShapeToMap(mapboxMap);
            return true;
        }
        return false;
    }

    /**
     * Removes the shape from the map.
     *
     * @return true if the shape was removed from the map as a result of this call, false otherwise
     */
    @Override
    public boolean removeFromMap() {
        if(isOnMap) {
            mapboxMap.removeAnnotation(mapboxShape);
            mapboxShape = null;
            isOnMap = false;
            return true;
        }
        return false;
    }

    @Override
    public TMShapeData getShapeData() {
        return shapeData;
    }

    @Override
    public List<LatLng> getPoints() { return Collections.unmodifiableList(points); }

    /**
     * Removes the shapes from the map and adds them again. You should use this to apply changes in a shape's properties
     */
    protected void redraw(){
        // The annotation is built from the current fields when it is added, so a property change
        // shows only after removing and adding it again.
        if(isOnMap){
            removeFromMap();
            addToMap();
        }
    }

    /**
     * Applies the highlighted appearance to the shape
     */
    protected abstract void setHighlightedOn();

    /**
     * Applies the normal (not highlighted) appearance to the shape
     */
    protected abstract void setHighlightedOff();

    /**
     * Creates the shape's Mapbox Annotation object and adds it the map.
     * @param mapboxMap the MapboxMap class instance to add the shape to. DOES NOT check if the shape has already been added or not (can lead to 2 instances of the same shape on the same map).
     * @return the shape's Mapbox Annotation object
     */
    protected abstract BasePointCollection addShapeToMap(MapboxMap mapboxMap);

    /**
     * @return true if the shape is currently highlighted, false otherwise
     */
    @Override
    public boolean isHighlighted(){
        return isHighlighted;
    }

    /**
     * @return true if the shape is currently on a Mapbox Map instance, false otherwise
     */
    @Override
    public boolean isOnMap(){
        return isOnMap;
    }

    /**
     * @return the Mapbox map the shape was created with
     */
    @Override
    public MapboxMap getMapboxMap() { return this.mapboxMap; }

    /**
     * Re-applies the current highlight state and redraws the shape if it is on the map.
     * Call this after changing any of a shape's properties so the change becomes visible.
     */
    protected void update() {
        // Subclasses copy their normal or highlight color into the color they draw with only here
        // and in setHighlighted. Changing a stored color therefore needs this step before the
        // redraw.
        if(isHighlighted()) {
            setHighlightedOn();
        } else {
            setHighlightedOff();
        }

        if (isOnMap) {
            redraw();
        }
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the shapeData id, so shapeData must be non-null. TMPolygon
        // gives its fill and border parts the same shapeData, so those parts compare equal.
        return shapeData.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TMShape)) return false;

        TMShape other = (TMShape) o;

        return shapeData.getId() == other.getShapeData().getId();
    }
}
