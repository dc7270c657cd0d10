/** Stand-in for the map SDK's RasterSource: raster tiles described by a TileSet; nothing is fetched. */
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {

    /**
     * Nothing is fetched, so the tile set is not kept.
     */
    public RasterSource(String id, TileSet tileSet) {
        super(id);
    }
}
