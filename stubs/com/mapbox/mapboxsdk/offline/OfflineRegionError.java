/** Stand-in for the map SDK's OfflineRegionError: a region's download failed. */
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {

    OfflineRegionError() {
    }
}
