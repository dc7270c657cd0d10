/*
 * Holds the app's brand, app id, server URLs, shape settings and map settings, and keeps one
 * shared current instance in a static field. getCurrentAppInfo loads that instance lazily, under
 * the class lock, from the TMDataProvider cache entry "appInfo.current", which stores JSON with
 * brand, appId and servers. setCurrentAppInfo replaces it at once and writes the JSON on the
 * background executor. Only those three fields round-trip through the cache, so an instance
 * rebuilt from it always gets empty shape lists and the default map styles.
 */
package com.solvelia.android.library.info;

import android.content.Context;
import android.support.annotation.Nullable;

import com.solvelia.android.library.cache.TMDataProvider;
import com.solvelia.android.library.utils.BackGroundThreadExecutor;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    private static final String TAG = "AppInfo";

    private static final String SERVERS = "servers";
    private static final String APP_ID = "appId";
    private static final String BRAND = "brand";
    private static final String APP_INFO_KEY = "appInfo.current";

    private final String brand;
    private final String appId;
    private final List<String> servers;
    private final ShapeInfo shapeInfo;
    private final MapInfo mapInfo;

    private static volatile AppInfo currentAppInfo;

    public AppInfo(String brand, String appId, List<String> servers, ShapeInfo shapeInfo, MapInfo mapInfo) {
        this.brand = brand;
        this.appId = appId;
        // Callers of getServers get a read-only view and cannot add or remove entries; a null list
        // throws NullPointerException here.
        this.servers = Collections.unmodifiableList(servers);
        this.shapeInfo = shapeInfo;
        this.mapInfo = mapInfo;
    }

    private AppInfo(JSONObject appInfoJson) throws JSONException {
        // getString and getJSONArray throw JSONException when a key is missing, so a cache entry
        // without brand, appId or servers yields no instance at all.
        this(appInfoJson.getString(BRAND),
                appInfoJson.getString(APP_ID),
                parseServers(appInfoJson.getJSONArray(SERVERS)),
                new ShapeInfo(null, null, null, null),
                new MapInfo(null, null));
    }

    private static List<String> parseServers(JSONArray jsonServersArray) throws JSONException {
        List<String> servers = new ArrayList<>(jsonServersArray.length());
        for (int i=0; i<jsonServersArray.length(); i++) {
            servers.add(jsonServersArray.getString(i));
        }
        return servers;
    }

    /**
     * Returns the default singleton instance
     */
    @Nullable
    public static synchronized AppInfo getCurrentAppInfo(Context context) {
        // Once set, the field is never reloaded from the cache; while it stays null, every call
        // reads the cache again.
        if (currentAppInfo == null) {
            try {
                String currentAppInfoJson = TMDataProvider.getCacheItem(context, APP_INFO_KEY);
                // A missing entry returns null without logging and leaves the field null.
                if (currentAppInfoJson == null) return null;
                JSONObject jsonObject = new JSONObject(currentAppInfoJson);
                currentAppInfo = new AppInfo(jsonObject);
            } catch (JSONException e) {
                // Malformed or incomplete JSON is logged and the still-null field is returned.
                TLog.e(TAG, e);
            }
        }
        return currentAppInfo;
    }

    public static synchronized void setCurrentAppInfo(final AppInfo currentAppInfo, final Context context) {
        // Assigned at once, under getCurrentAppInfo's lock, so a load from the cache (which keeps
        // no shape or map info) cannot replace it; only the cache write runs on the executor.
        AppInfo.currentAppInfo = currentAppInfo;
        BackGroundThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only brand, appId and servers are written, so after a restart the shape and map
                // info come back as defaults.
                TMDataProvider.setCacheItem(context, APP_INFO_KEY, currentAppInfo.toJsonObject().toString());
            }
        });
    }

    public List<String> getServers() {
        return servers;
    }

    public String getAppId() {
        return appId;
    }

    public String getBrand() {
        return brand;
    }

    public ShapeInfo getShapeInfo() {
        return shapeInfo;
    }

    public MapInfo getMapInfo() {
        return mapInfo;
    }

    private JSONObject toJsonObject() {
        JSONObject appJson = new JSONObject();
        try {
            appJson.put(BRAND, brand);
            appJson.put(APP_ID, appId);
            // The server list is stored as a JSON array of strings, which parseServers reads back
            // in the same order.
            appJson.put(SERVERS, new JSONArray(servers));
        } catch (JSONException e) {
            // On a failed put the partly filled object is still returned and cached.
            TLog.e(TAG, e);
        }
        return appJson;
    }
}
