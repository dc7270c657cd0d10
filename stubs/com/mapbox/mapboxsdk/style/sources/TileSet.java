/** Stand-in for the map SDK's TileSet: the tile URL templates of a source; nothing is fetched, so none is kept. */
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {

    public TileSet(String tilejson, String... tiles) {
    }
}
