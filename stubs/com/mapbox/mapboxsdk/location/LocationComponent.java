/** Stand-in for the map SDK's LocationComponent: keeps its activation, enabled flag and modes; draws nothing. */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponent {

    private boolean activated;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;

    /**
     * @throws IllegalStateException when the style is null (not loaded yet)
     */
    public void activateLocationComponent(Context context, Style style, LocationComponentOptions options) {
        // Only a null style is refused here, while the SDK also refuses a style that is not fully
        // loaded.
        if (style == null) {
            throw new IllegalStateException("The style must be loaded before activating the location component");
        }
        activated = true;
    }

    /**
     * Enabling starts no location updates here, unlike the SDK, where an enabled component follows
     * the device's fixes.
     */
    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        this.enabled = enabled;
    }

    public boolean isLocationComponentEnabled() {
        checkActivated();
        return enabled;
    }

    public void setCameraMode(int cameraMode) {
        checkActivated();
        this.cameraMode = cameraMode;
    }

    public int getCameraMode() {
        checkActivated();
        return cameraMode;
    }

    public void setRenderMode(int renderMode) {
        checkActivated();
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        checkActivated();
        return renderMode;
    }

    private void checkActivated() {
        if (!activated) {
            throw new LocationComponentNotInitializedException();
        }
    }
}
