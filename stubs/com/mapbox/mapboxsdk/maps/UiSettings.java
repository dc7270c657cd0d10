/** Stand-in for the map SDK's UiSettings: nothing is drawn and only taps are handled, so the flags set are not kept. */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setLogoEnabled(boolean enabled) {
    }
}
