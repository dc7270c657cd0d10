package com.solvelia.android.library.offline;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.solvelia.android.library.utils.TLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrapper over the map SDK's offline manager. Each region keeps its JS area id as its
 * metadata (the id in decimal, UTF-8). Call it on the main thread; its callbacks come there too.
 */
public class TMOfflineRegionManager {
    private static final String TAG = "TMOfflineRegionManager";
    private static final double MIN_ZOOM = 0;
    /**
     * The map's max zoom while the server can't be reached (MapManager.setMaxZoom).
     */
    private static final double MAX_ZOOM = 15;

    private final Context context;

    public TMOfflineRegionManager(Context context) {
        this.context = context;
    }

    /**
     * Gets the listed regions, each with its area id.
     */
    public interface ListCallback {
        void onList(List<TMOfflineRegion> regions);

        void onError(String error);
    }

    /**
     * Lists the regions that carry an area id; others are skipped.
     */
    public void list(final ListCallback callback) {
        OfflineManager.getInstance(context).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                List<TMOfflineRegion> regions = new ArrayList<>(offlineRegions.length);
                for (OfflineRegion region : offlineRegions) {
                    try {
                        long areaId = Long.parseLong(new String(region.getMetadata(), StandardCharsets.UTF_8));
                        regions.add(new TMOfflineRegion(areaId, region));
                    } catch (NumberFormatException e) {
                        TLog.w(TAG, "Region " + region.getID() + " has no area id");
                    }
                }
                callback.onList(regions);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Creates a region of the bounds in the given style, from zoom MIN_ZOOM to MAX_ZOOM at the
     * display's density. It does not start downloading.
     */
    public void create(final long areaId, LatLngBounds bounds, String styleUrl, final OfflineAreaCreatedCallBack callBack) {
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                styleUrl, bounds, MIN_ZOOM, MAX_ZOOM, context.getResources().getDisplayMetrics().density);
        byte[] metadata = Long.toString(areaId).getBytes(StandardCharsets.UTF_8);
        OfflineManager.getInstance(context).createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(OfflineRegion offlineRegion) {
                callBack.offlineAreaCreated(new TMOfflineRegion(areaId, offlineRegion));
            }

            @Override
            public void onError(String error) {
                TLog.w(TAG, "Offline area " + areaId + " not created: " + error);
                callBack.offlineAreaFailed(new TMOfflineRegion(areaId, null));
            }
        });
    }

    /**
     * Reports the region's progress to the observer and starts downloading it.
     */
    public void download(TMOfflineRegion region, OfflineRegion.OfflineRegionObserver observer) {
        region.getRegion().setObserver(observer);
        region.getRegion().setDownloadState(OfflineRegion.STATE_ACTIVE);
    }

    public void getStatus(TMOfflineRegion region, OfflineRegion.OfflineRegionStatusCallback callback) {
        region.getRegion().getStatus(callback);
    }

    public void delete(TMOfflineRegion region, OfflineRegion.OfflineRegionDeleteCallback callback) {
        region.getRegion().delete(callback);
    }
}
