/** Stand-in for the map SDK's style Layer: an id and its zoom range. */
package com.mapbox.mapboxsdk.style.layers;

public abstract class Layer {

    private final String id;
    private float minZoom = 0f;
    private float maxZoom = 24f;

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float zoom) {
        this.minZoom = zoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float zoom) {
        this.maxZoom = zoom;
    }
}
