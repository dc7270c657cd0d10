package com.solvelia.android.library.offline;

import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.util.List;

/**
 * Told once whether an offline area was removed.
 */
public interface OfflineAreaRemovedCallback {
    /**
     * @param offlineRegions the regions that remain
     */
    void areaRemoved(long regionId, List<OfflineRegion> offlineRegions);

    /**
     * @param offlineRegions the regions as they were listed (empty if they could not be listed)
     */
    void removeFailed(long regionId, List<OfflineRegion> offlineRegions);
}
