/*
 * Every SDK call goes through TMOfflineRegionManager, which must be called on the main thread.
 * createArea, getState and removeArea therefore post their work to the UI thread through
 * TMHandler. Lookups by area id list all regions and search them with find, so nothing is cached
 * between calls. Once a region is created, its download is watched by one ProgressObserver, which
 * turns each SDK status into a DownloadProgress event for JS.
 */
package com.solvelia.android.library.offline;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.SolveliaServiceManager;
import com.solvelia.android.library.TMHandler;
import com.solvelia.android.library.cordovaplugin.event.offline.AreasReady;
import com.solvelia.android.library.cordovaplugin.event.offline.DownloadProgress;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Offline areas of the map, keyed by the id the JS side gives them. Creates, downloads, reports
 * and removes them; tells JS which areas exist each time the activity starts.
 */
public class OfflineMapManager implements SolveliaServiceManager {
    private static final String TAG = "OfflineMapManager";

    private final CordovaActivity activity;
    private final TMOfflineRegionManager regionManager;

    public OfflineMapManager(CordovaActivity activity, TMOfflineRegionManager regionManager) {
        this.activity = activity;
        this.regionManager = regionManager;
    }

    /**
     * Creates a region of the bounds in the current map style and starts downloading it, sending
     * DownloadProgress events. The callback hears once, when the region is created or has failed.
     */
    public void createArea(final long areaId, final LatLngBounds bounds, final OfflineAreaCreatedCallBack callBack) {
        // The style URL is read before posting, so the region uses the style that is current when
        // createArea is called, not when the posted task runs.
        final String styleUrl = activity.getMapmanager().getMapStyleEnum().getUrl(activity);
        TMHandler.getInstance().postToUiThread(() -> regionManager.create(areaId, bounds, styleUrl, new OfflineAreaCreatedCallBack() {
            @Override
            public void offlineAreaCreated(TMOfflineRegion wrapper) {
                // The caller hears of the new region before its download starts; download sets the
                // observer before activating the region, so the first status reaches the
                // ProgressObserver.
                callBack.offlineAreaCreated(wrapper);
                regionManager.download(wrapper, new ProgressObserver(areaId));
            }

            @Override
            public void offlineAreaFailed(TMOfflineRegion wrapper) {
                // The wrapper passed here has a null region, so a callback must not hand it back
                // to regionManager.
                callBack.offlineAreaFailed(wrapper);
            }
        }));
    }

    /**
     * Gives the area's status to the callback, or an error if there is no such area.
     */
    public void getState(final long areaId, final OfflineRegion.OfflineRegionStatusCallback callback) {
        TMHandler.getInstance().postToUiThread(() -> regionManager.list(new TMOfflineRegionManager.ListCallback() {
            @Override
            public void onList(List<TMOfflineRegion> regions) {
                // If two regions carry the same area id, only the first one listed is used.
                TMOfflineRegion region = find(regions, areaId);
                if (region == null) {
                    callback.onError("No offline area " + areaId);
                } else {
                    regionManager.getStatus(region, callback);
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        }));
    }

    /**
     * Deletes the area; the callback hears removeFailed if there is no such area.
     */
    public void removeArea(final long areaId, final OfflineAreaRemovedCallback callBack) {
        TMHandler.getInstance().postToUiThread(() -> regionManager.list(new TMOfflineRegionManager.ListCallback() {
            @Override
            public void onList(List<TMOfflineRegion> regions) {
                // The SDK regions are collected before the lookup so that every outcome can report
                // the list; it still holds the region being removed until the delete succeeds.
                final List<OfflineRegion> offlineRegions = new ArrayList<>();
                for (TMOfflineRegion region : regions) {
                    offlineRegions.add(region.getRegion());
                }
                final TMOfflineRegion region = find(regions, areaId);
                if (region == null) {
                    callBack.removeFailed(areaId, offlineRegions);
                    return;
                }
                regionManager.delete(region, new OfflineRegion.OfflineRegionDeleteCallback() {
                    @Override
                    public void onDelete() {
                        // This removes the same OfflineRegion instance that was added above, so
                        // the callback gets the regions that remain after the delete.
                        offlineRegions.remove(region.getRegion());
                        callBack.areaRemoved(areaId, offlineRegions);
                    }

                    @Override
                    public void onError(String error) {
                        TLog.w(TAG, "Offline area " + areaId + " not removed: " + error);
                        // On failure the list is passed unchanged and still includes the region
                        // that was not deleted.
                        callBack.removeFailed(areaId, offlineRegions);
                    }
                });
            }

            @Override
            public void onError(String error) {
                TLog.w(TAG, "Offline areas not listed: " + error);
                // Collections.emptyList() is immutable, so a callback must not add to or remove
                // from this list.
                callBack.removeFailed(areaId, Collections.emptyList());
            }
        }));
    }

    /**
     * Linear search that returns the first region whose area id matches, or null if none matches
     * or the list is empty.
     */
    @Nullable
    private static TMOfflineRegion find(List<TMOfflineRegion> regions, long areaId) {
        for (TMOfflineRegion region : regions) {
            if (region.getAreaId() == areaId) {
                return region;
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        // Sent on every start, not only the first, so JS always gets the current set of areas.
        sendAreasReady();
    }

    /**
     * Sends AreasReady with the ids of the areas that exist: when the activity starts, and when JS
     * registers its first event callback, since on a cold start the activity starts before that.
     */
    public void sendAreasReady() {
        // Unlike the other public methods, this one calls the region manager directly, so its
        // caller must already be on the main thread.
        regionManager.list(new TMOfflineRegionManager.ListCallback() {
            @Override
            public void onList(List<TMOfflineRegion> regions) {
                // A LinkedHashSet drops duplicate area ids and keeps the order in which the
                // regions were listed.
                Set<Long> ids = new LinkedHashSet<>();
                for (TMOfflineRegion region : regions) {
                    ids.add(region.getAreaId());
                }
                try {
                    new AreasReady(activity, ids).send();
                } catch (JSONException e) {
                    new SolveLiaError.Builder(TAG, "AreasReady event error", e)
                            .addTags(ErrorTags.Offline, ErrorTags.Event)
                            .build().send();
                }
            }

            @Override
            public void onError(String error) {
                // If listing fails, only a warning is logged and no AreasReady event is sent.
                TLog.w(TAG, "Offline areas not listed: " + error);
            }
        });
    }

    /**
     * This class keeps no offline state of its own between calls, so the remaining lifecycle hooks
     * have nothing to do.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void networkStateChanged() {
    }

    @Override
    public void locationChanged(Location location) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Sends one area's download progress as DownloadProgress events, keeping the last counts for
     * the error states.
     */
    private class ProgressObserver implements OfflineRegion.OfflineRegionObserver {
        private final long areaId;
        /**
         * completed and expected hold the counts from the last status. Both start at 0, so an
         * error before any status reports 0 of 0.
         */
        private long completed;
        private long expected;

        ProgressObserver(long areaId) {
            this.areaId = areaId;
        }

        @Override
        public void onStatusChanged(OfflineRegionStatus status) {
            // The counts are updated before the state is chosen, so the event carries the numbers
            // of this status.
            completed = status.getCompletedResourceCount();
            expected = status.getRequiredResourceCount();
            // Read as offlinearea.getstate reads it: completion first.
            if (status.isComplete()) {
                // Completion wins even while the SDK still reports STATE_ACTIVE.
                send(DownloadProgress.OfflineState.Complete);
            } else if (status.getDownloadState() == OfflineRegion.STATE_ACTIVE) {
                send(DownloadProgress.OfflineState.Active);
            } else {
                // Every download state other than STATE_ACTIVE, such as STATE_INACTIVE after a
                // pause, is reported as Inactive.
                send(DownloadProgress.OfflineState.Inactive);
            }
        }

        @Override
        public void onError(OfflineRegionError error) {
            TLog.w(TAG, "Offline area " + areaId + " download error: " + error);
            // The Failed event carries the counts of the last status, so JS can see how far the
            // download got.
            send(DownloadProgress.OfflineState.Failed);
        }

        @Override
        public void mapboxTileCountLimitExceeded(long limit) {
            TLog.w(TAG, "Offline area " + areaId + " exceeds the tile limit " + limit);
            // The region goes past the SDK's tile limit, reported to JS as Invalid with the last
            // counts.
            send(DownloadProgress.OfflineState.Invalid);
        }

        private void send(DownloadProgress.OfflineState state) {
            try {
                // A new event is built for each send, from the area id and the counts at that
                // moment.
                new DownloadProgress(activity, areaId, state, completed, expected).send();
            } catch (JSONException e) {
                new SolveLiaError.Builder(TAG, "DownloadProgress event error", e)
                        .addTags(ErrorTags.Offline, ErrorTags.Event)
                        .build().send();
            }
        }
    }
}
