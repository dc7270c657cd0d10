/** Stand-in for the map SDK's CameraUpdateFactory. */
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * An update to the given position; its unset values (-1, or a null target) are taken from the
     * map's camera when the update is applied.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return mapboxMap -> {
            CameraPosition current = mapboxMap.getCameraPosition();
            return new CameraPosition(
                    position.target != null ? position.target : current.target,
                    position.zoom != -1 ? position.zoom : current.zoom,
                    position.tilt != -1 ? position.tilt : current.tilt,
                    position.bearing != -1 ? position.bearing : current.bearing);
        };
    }
}
