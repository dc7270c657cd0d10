package com.solvelia.android.library.offline;

import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.offline.OfflineRegion;

/**
 * A map SDK offline region with the id the JS side knows it by.
 */
public class TMOfflineRegion {
    private final long areaId;
    @Nullable
    private final OfflineRegion region;

    /**
     * @param region null when the region could not be created
     */
    public TMOfflineRegion(long areaId, @Nullable OfflineRegion region) {
        this.areaId = areaId;
        this.region = region;
    }

    public long getAreaId() {
        return areaId;
    }

    @Nullable
    public OfflineRegion getRegion() {
        return region;
    }
}
