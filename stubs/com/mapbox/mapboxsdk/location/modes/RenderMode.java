/** Stand-in for the map SDK's location RenderMode constants. */
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    /** The location dot shows the compass heading. */
    public static final int COMPASS = 1;
    /** A plain location dot. */
    public static final int NORMAL = 0;

    private RenderMode() {
    }
}
