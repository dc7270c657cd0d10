/** Stand-in for the map SDK's CannotAddLayerException: thrown when a layer cannot be placed in the style. */
package com.mapbox.mapboxsdk.style.layers;

public class CannotAddLayerException extends RuntimeException {

    public CannotAddLayerException(String message) {
        super(message);
    }
}
