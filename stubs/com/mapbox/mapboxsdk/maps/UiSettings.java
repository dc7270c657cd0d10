/** Stand-in for the map SDK's UiSettings: keeps the gesture and ornament flags. */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private boolean tiltGesturesEnabled = true;
    private boolean logoEnabled = true;

    UiSettings() {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        this.tiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setLogoEnabled(boolean enabled) {
        this.logoEnabled = enabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }
}
