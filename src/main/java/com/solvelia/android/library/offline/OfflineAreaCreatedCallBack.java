package com.solvelia.android.library.offline;

/**
 * Told once whether an offline area was created.
 */
public interface OfflineAreaCreatedCallBack {
    void offlineAreaCreated(TMOfflineRegion wrapper);

    /**
     * @param wrapper the area's id, with no region
     */
    void offlineAreaFailed(TMOfflineRegion wrapper);
}
