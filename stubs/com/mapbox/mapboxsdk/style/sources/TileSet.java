/** Stand-in for the map SDK's TileSet: the tile URL templates of a source. */
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {

    private final String[] tiles;

    /**
     * @param tilejson the TileJSON version (not used: nothing is fetched)
     * @param tiles    the tile URL templates
     */
    public TileSet(String tilejson, String... tiles) {
        this.tiles = tiles;
    }

    public String[] getTiles() {
        return tiles;
    }
}
