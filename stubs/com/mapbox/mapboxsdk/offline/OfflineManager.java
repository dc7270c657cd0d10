/** Stand-in for the map SDK's OfflineManager: offline regions kept in a small JSON file of the app's files dir. */
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per application. The regions are read from the file on first use and written
 * back on every change; every callback runs on the main looper.
 */
public class OfflineManager {

    private static final String FILE_NAME = "offline_regions.json";
    private static OfflineManager instance;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    /** Loaded on first use; touched on the main looper only. */
    private List<OfflineRegion> regions;

    private OfflineManager(Context context) {
        this.context = context;
    }

    public static synchronized OfflineManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance here, unlike the SDK, which keeps
        // the first one it was given.
        if (instance == null || instance.context != appContext) {
            instance = new OfflineManager(appContext);
        }
        return instance;
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        // The file is read on the main looper itself, while the SDK does its storage work off that
        // thread and only reports back on it.
        handler.post(() -> {
            try {
                callback.onList(regions().toArray(new OfflineRegion[0]));
            } catch (IOException | JSONException e) {
                callback.onError(e.toString());
            }
        });
    }

    /**
     * Stores a new region (not downloaded yet) with the next free id.
     */
    public void createOfflineRegion(final OfflineRegionDefinition definition, final byte[] metadata,
                                    final CreateOfflineRegionCallback callback) {
        handler.post(() -> {
            try {
                long id = 1;
                for (OfflineRegion region : regions()) {
                    id = Math.max(id, region.getID() + 1);
                }
                OfflineRegion region = new OfflineRegion(this, id, definition, metadata, 0);
                regions.add(region);
                try {
                    save();
                } catch (IOException | JSONException e) {
                    regions.remove(region);
                    throw e;
                }
                callback.onCreate(region);
            } catch (IOException | JSONException e) {
                callback.onError(e.toString());
            }
        });
    }

    /**
     * @return false when the region was not stored
     */
    boolean remove(OfflineRegion region) throws IOException, JSONException {
        if (!regions().remove(region)) {
            return false;
        }
        save();
        return true;
    }

    void save() throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (OfflineRegion region : regions) {
            OfflineRegionDefinition definition = region.getDefinition();
            LatLngBounds bounds = definition.getBounds();
            array.put(new JSONObject()
                    .put("id", region.getID())
                    .put("styleURL", definition.getStyleURL())
                    .put("north", bounds.getLatNorth())
                    .put("east", bounds.getLonEast())
                    .put("south", bounds.getLatSouth())
                    .put("west", bounds.getLonWest())
                    .put("minZoom", definition.getMinZoom())
                    .put("maxZoom", definition.getMaxZoom())
                    .put("pixelRatio", (double) definition.getPixelRatio())
                    .put("metadata", Base64.encodeToString(region.getMetadata(), Base64.NO_WRAP))
                    .put("completed", region.getCompletedCount()));
        }
        try (OutputStream out = new FileOutputStream(file())) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<OfflineRegion> regions() throws IOException, JSONException {
        if (regions == null) {
            List<OfflineRegion> loaded = new ArrayList<>();
            if (file().exists()) {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    LatLngBounds bounds = new LatLngBounds.Builder()
                            .include(new LatLng(json.getDouble("north"), json.getDouble("east")))
                            .include(new LatLng(json.getDouble("south"), json.getDouble("west")))
                            .build();
                    OfflineRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                            json.getString("styleURL"), bounds, json.getDouble("minZoom"),
                            json.getDouble("maxZoom"), (float) json.getDouble("pixelRatio"));
                    loaded.add(new OfflineRegion(this, json.getLong("id"), definition,
                            Base64.decode(json.getString("metadata"), Base64.NO_WRAP), json.getLong("completed")));
                }
            }
            regions = loaded;
        }
        return regions;
    }

    private File file() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
