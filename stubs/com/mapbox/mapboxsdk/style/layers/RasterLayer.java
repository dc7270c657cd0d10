/** Stand-in for the map SDK's RasterLayer: a layer showing the tiles of a raster source. */
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {

    private final String sourceId;

    public RasterLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }
}
