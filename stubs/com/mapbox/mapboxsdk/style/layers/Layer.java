/** Stand-in for the map SDK's style Layer: an id and its greatest zoom. */
package com.mapbox.mapboxsdk.style.layers;

public abstract class Layer {

    private final String id;
    private float maxZoom = 24f;

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Nothing is drawn, so the least zoom is not kept. */
    public void setMinZoom(float zoom) {
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float zoom) {
        this.maxZoom = zoom;
    }
}
