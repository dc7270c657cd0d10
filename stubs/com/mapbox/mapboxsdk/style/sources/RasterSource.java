/** Stand-in for the map SDK's RasterSource: raster tiles described by a TileSet; nothing is fetched. */
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {

    private final TileSet tileSet;

    public RasterSource(String id, TileSet tileSet) {
        super(id);
        this.tileSet = tileSet;
    }

    public TileSet getTileSet() {
        return tileSet;
    }
}
