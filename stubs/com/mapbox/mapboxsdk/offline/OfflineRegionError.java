/** Stand-in for the map SDK's OfflineRegionError: why a region's download failed. */
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {

    /** The reason given for failures other than the network's. */
    public static final String REASON_OTHER = "REASON_OTHER";

    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
