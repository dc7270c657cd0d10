/** Stand-in for the map SDK's RasterLayer: a layer showing the tiles of a raster source. */
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {

    /**
     * Nothing is drawn, so the source id is not kept.
     */
    public RasterLayer(String layerId, String sourceId) {
        super(layerId);
    }
}
