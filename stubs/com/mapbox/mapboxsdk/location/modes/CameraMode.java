/** Stand-in for the map SDK's location CameraMode constants. */
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {

    /** The camera does not follow the location. */
    public static final int NONE = 0;
    /** The camera follows the location. */
    public static final int TRACKING = 1;

    private CameraMode() {
    }
}
