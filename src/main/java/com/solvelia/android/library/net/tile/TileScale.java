package com.solvelia.android.library.net.tile;

/**
 * Tile sizes, in degrees of latitude and longitude. The server's grid uses the scale it is sent.
 */
public enum TileScale {
    LOUD_REPORTS(0.1);

    private final double scale;

    TileScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }
}
