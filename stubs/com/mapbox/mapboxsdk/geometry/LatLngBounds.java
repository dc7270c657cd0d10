/** Stand-in for the map SDK's LatLngBounds: a north/east/south/west box in degrees. */
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonWest() {
        return lonWest;
    }

    /**
     * Builds the smallest box holding every included point.
     */
    public static final class Builder {
        private double latNorth = -90;
        private double lonEast = Double.NEGATIVE_INFINITY;
        private double latSouth = 90;
        private double lonWest = Double.POSITIVE_INFINITY;

        public Builder include(LatLng latLng) {
            latNorth = Math.max(latNorth, latLng.getLatitude());
            latSouth = Math.min(latSouth, latLng.getLatitude());
            lonEast = Math.max(lonEast, latLng.getLongitude());
            lonWest = Math.min(lonWest, latLng.getLongitude());
            return this;
        }

        /**
         * This builds from any number of included points, even none. With none, north stays -90,
         * south 90 and east and west infinite. The SDK's builder throws
         * InvalidLatLngBoundsException when given fewer than two points.
         */
        public LatLngBounds build() {
            return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
        }
    }
}
