/*
 * Draws a fading halo of concentric rings around the user's location on a Mapbox map. The first
 * update builds NUMBER_OF_CIRCLES polylines, each a 64-sided circle. The outer ring is brighter
 * and thicker, and inner rings shrink and fade. Later updates only move the existing polylines'
 * points to the new location and radius, leaving colour, alpha and width as they were.
 */
package com.solvelia.android.library.shapes;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.TMLocationManager;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.shapes.helpers.GeometricMathUtils;

import java.util.ArrayList;
import java.util.List;

public class SafetyBubble {
    private static final String TAG = "SafetyBubble";

    private static final float MAX_ALPHA = 0.8f;
    private static final float NONTRANSPARENT_AREA_SIZE = 0.25f;
    private static final int NUMBER_OF_CIRCLES = 15;
    private static final int NUMBER_OF_SAFETY_HALO_SIDES = 64;
    private static final float LINE_WIDTH = 3.5f;
    private static final float BOUNDARY_LINE_WIDTH = 4.2000003f;
    private static final int MAIN_COLOUR = Color.rgb(183, 239, 255);
    private static final int BOUNDARY_COLOUR = Color.rgb(224, 248, 255);

    private List<Polyline> circles = null;

    /**
     * Does nothing when no location is known, so the halo stays at its last position.
     */
    public void update(MapboxMap mapBoxMap, TMLocationManager locationManager, Context context) {
        Location location = TMLocationManager.getLocation(context);
        if (location != null) {
            update(mapBoxMap, location, context);
        }
    }

    public void update(MapboxMap mapBoxMap, Location location, Context context) {
        // The radius is read on every update, so a changed setting resizes the rings on the next
        // call.
        float safetyBubbleRadius = UserInfo.getSafetyBubbleRadius(context);
        if (circles == null) {
            createCircles(mapBoxMap, location, safetyBubbleRadius);
        } else {
            updateCircles(location, safetyBubbleRadius);
        }
    }

    /**
     * Ring i uses size = i / 15. Example for i = 3: size 0.2, radius (1 - 0.25 * 0.2) = 0.95 of
     * the bubble radius, alpha 0.8 * 0.8 = 0.64. Ring 0 is the full-radius boundary at alpha 0.8.
     * Ring 14 sits at about 0.767 of the radius with alpha about 0.053.
     */
    private void createCircles(MapboxMap mapBoxMap, Location location, double circleRadius) {
        circles = new ArrayList<>();
        for (int i = 0; i < NUMBER_OF_CIRCLES; i++) {
            float size = (float) i / (float) NUMBER_OF_CIRCLES;
            float ringIntensity = (1f - size);
            int colour;
            float lineWidth;
            // Only i = 0 gives a size of exactly 0, so only the outermost ring gets the boundary
            // colour and width.
            if (size == 0) {
                colour = BOUNDARY_COLOUR;
                lineWidth = BOUNDARY_LINE_WIDTH;
            } else {
                colour = MAIN_COLOUR;
                lineWidth = LINE_WIDTH;
            }
            PolylineOptions polylineOptions = new PolylineOptions().
                    addAll(circlePoints(location, circleRadius, size)).
                    color(colour).
                    alpha(MAX_ALPHA * ringIntensity).
                    width(lineWidth);
            Polyline polyline = mapBoxMap.addPolyline(polylineOptions);
            circles.add(polyline);
        }
    }

    private void updateCircles(Location location, double circleRadius) {
        // Relies on createCircles having stored exactly NUMBER_OF_CIRCLES polylines in the same
        // order, so index i still matches the same ring.
        for (int i = 0; i < NUMBER_OF_CIRCLES; i++) {
            float size = (float) i / (float) NUMBER_OF_CIRCLES;
            Polyline polyline = circles.get(i);
            polyline.setPoints(circlePoints(location, circleRadius, size));
        }
    }

    private List<LatLng> circlePoints(Location location, double circleRadius, float size) {
        final double radius = circleRadius * (1f - (NONTRANSPARENT_AREA_SIZE * size));
        return GeometricMathUtils.generateCirclePoints(new LatLng(location), radius, NUMBER_OF_SAFETY_HALO_SIDES);
    }
}
