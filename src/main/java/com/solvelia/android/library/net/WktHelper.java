/*
 * Builds a latitude/longitude box centred on a point and renders it as a WKT polygon string.
 * Square holds the two corners: getSquareAroundLocation derives them, and rectToWktString writes
 * them longitude first.
 */
package com.solvelia.android.library.net;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Locale;

public class WktHelper {
    /**
     * The width is applied in degrees on both axes. Example: centre (10, 179) with width 4 gives
     * SW (8, 177) and NE (12, 181), which wraps to -179, so a box crossing 180 has its NE
     * longitude below its SW longitude.
     */
    public static Square getSquareAroundLocation(LatLng centerLocation, double squareWidth) {
        double halfWidth = squareWidth / 2.0;
        LatLng southWest = new LatLng(centerLocation.getLatitude() - halfWidth, centerLocation.getLongitude() - halfWidth);
        // normalise to valid value to avoid looping around to impossible negative longitudes
        if (southWest.getLongitude() < -180) {
            southWest.setLongitude(southWest.getLongitude() + 360);
        }

        LatLng northEast = new LatLng(centerLocation.getLatitude() + halfWidth, centerLocation.getLongitude() + halfWidth);
        // normalise to valid value to avoid looping around to impossible longitudes over 180.
        if (northEast.getLongitude() > 180) {
            northEast.setLongitude(northEast.getLongitude() - 360);
        }
        return new Square(southWest, northEast);
    }

    /**
     * Lists the four corners clockwise from SW and repeats SW to close the ring, as WKT requires.
     * Locale.US keeps the decimal separator a dot, and %f prints six decimals.
     */
    public static String rectToWktString(Square area) {
        LatLng southWest = area.getSouthWest();
        LatLng northEast = area.getNorthEast();
        String wktTemplate = "POLYGON ((%f %f,%f %f,%f %f,%f %f,%f %f))";
        return String.format(Locale.US,
                wktTemplate,
                southWest.getLongitude(), southWest.getLatitude(), // SW
                southWest.getLongitude(), northEast.getLatitude(), // NW
                northEast.getLongitude(), northEast.getLatitude(), // NE
                northEast.getLongitude(), southWest.getLatitude(), // SE
                southWest.getLongitude(), southWest.getLatitude()); // SW again to complete the polygon
    }

    public static class Square {
        private final LatLng southWest;
        private final LatLng northEast;

        public Square(LatLng southWest, LatLng northEast) {
            this.southWest = southWest;
            this.northEast = northEast;
        }

        public LatLng getSouthWest() {
            return southWest;
        }

        public LatLng getNorthEast() {
            return northEast;
        }
    }
}
