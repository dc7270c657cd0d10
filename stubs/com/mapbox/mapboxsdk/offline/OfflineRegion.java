/** Stand-in for the map SDK's OfflineRegion: a stored region whose "download" counts its tiles. */
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.io.IOException;

import org.json.JSONException;

/**
 * A region needs one resource per tile of its bounds at every zoom from its min to its max zoom.
 * Downloading (state active) completes those in a few steps on the main looper, each reported to
 * the observer; nothing is fetched. Every callback runs on the main looper.
 */
public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private static final int DOWNLOAD_STEPS = 4;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private final long requiredCount;
    private long completedCount;
    private int downloadState = STATE_INACTIVE;
    /** Bumped by every download state change, so the steps of an earlier download stop. */
    private int downloadRun;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata,
                  long completedCount) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.completedCount = completedCount;
        // Only tiles are counted here, while the SDK's required count also takes in the style,
        // sprite and glyph resources.
        this.requiredCount = countTiles(definition);
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    long getCompletedCount() {
        return completedCount;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(final int state) {
        manager.handler.post(() -> {
            downloadState = state;
            int run = ++downloadRun;
            if (state == STATE_ACTIVE) {
                downloadStep(run);
            }
        });
    }

    public void getStatus(final OfflineRegionStatusCallback callback) {
        manager.handler.post(() -> callback.onStatus(status()));
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        manager.handler.post(() -> {
            downloadState = STATE_INACTIVE;
            downloadRun++;
            try {
                if (manager.remove(this)) {
                    callback.onDelete();
                } else {
                    callback.onError("Region " + id + " does not exist");
                }
            } catch (IOException | JSONException e) {
                callback.onError(e.toString());
            }
        });
    }

    /**
     * No tile-count limit is checked, so mapboxTileCountLimitExceeded is never called, unlike the
     * SDK, which reports a region over its limit through that method.
     */
    private void downloadStep(final int run) {
        manager.handler.post(() -> {
            if (run != downloadRun) {
                return;
            }
            completedCount = Math.min(requiredCount, completedCount + (requiredCount + DOWNLOAD_STEPS - 1) / DOWNLOAD_STEPS);
            if (completedCount == requiredCount) {
                try {
                    manager.save();
                } catch (IOException | JSONException e) {
                    if (observer != null) {
                        observer.onError(new OfflineRegionError());
                    }
                }
            }
            if (observer != null) {
                observer.onStatusChanged(status());
            }
            if (completedCount < requiredCount) {
                downloadStep(run);
            }
        });
    }

    private OfflineRegionStatus status() {
        return new OfflineRegionStatus(downloadState, completedCount, requiredCount);
    }

    /**
     * Counts the slippy-map tiles covering the bounds at each zoom level in the range.
     */
    private static long countTiles(OfflineRegionDefinition definition) {
        LatLngBounds bounds = definition.getBounds();
        long count = 0;
        for (int zoom = (int) Math.floor(definition.getMinZoom()); zoom <= (int) Math.floor(definition.getMaxZoom()); zoom++) {
            int tiles = 1 << zoom;
            long columns = tileX(bounds.getLonEast(), tiles) - tileX(bounds.getLonWest(), tiles) + 1;
            long rows = tileY(bounds.getLatSouth(), tiles) - tileY(bounds.getLatNorth(), tiles) + 1;
            count += columns * rows;
        }
        return count;
    }

    private static int tileX(double longitude, int tiles) {
        return clampTile((int) Math.floor((longitude + 180) / 360 * tiles), tiles);
    }

    private static int tileY(double latitude, int tiles) {
        double phi = Math.toRadians(latitude);
        double y = (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * tiles;
        return clampTile((int) Math.floor(y), tiles);
    }

    private static int clampTile(int tile, int tiles) {
        return Math.max(0, Math.min(tiles - 1, tile));
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
