/** Stand-in for the map SDK's LocationComponentNotInitializedException: a location component used before activation. */
package com.mapbox.mapboxsdk.location;

public final class LocationComponentNotInitializedException extends RuntimeException {

    public LocationComponentNotInitializedException() {
        super("The location component is used before activateLocationComponent");
    }
}
