/** Stand-in for the map SDK's LocationComponentOptions: nothing is drawn, so the look set on it is not kept. */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {

    private LocationComponentOptions() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder elevation(float elevation) {
            return this;
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
