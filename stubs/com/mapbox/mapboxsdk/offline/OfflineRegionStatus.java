/** Stand-in for the map SDK's OfflineRegionStatus: a region's download state and progress. */
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {

    private final int downloadState;
    private final long completedResourceCount;
    private final long requiredResourceCount;

    /**
     * The SDK's status also carries byte sizes and tile counts, which this one lacks.
     */
    OfflineRegionStatus(int downloadState, long completedResourceCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    /**
     * @return {@link OfflineRegion#STATE_ACTIVE} or {@link OfflineRegion#STATE_INACTIVE}
     */
    public int getDownloadState() {
        return downloadState;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }
}
