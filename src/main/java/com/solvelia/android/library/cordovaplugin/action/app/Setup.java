/*
 * Handles a plugin action that reads an app configuration object from the call's arguments. It
 * builds ShapeInfo, MapInfo and the server list from that object, installs the resulting AppInfo
 * as current, and then resets the map style. The action reports OK, or a JSON error result
 * produced by ActionJsonException, and does not keep the callback.
 */
package com.solvelia.android.library.cordovaplugin.action.app;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.info.AppInfo;
import com.solvelia.android.library.info.MapInfo;
import com.solvelia.android.library.info.ShapeInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setup implements Action {
    private static final String TAG = "App.Setup";

    @Override
    public void performAction(ActionCallBack callBack) {
        // Index 2 holds the argument because the plugin uses indexes 0 and 1 for the target and
        // action names.
        try {
            /* Consume the JSON passed to CDP and build an AppInfo object around the values */
            JSONObject appInfoArgument = callBack.getArgs().getJSONObject(2);

            ShapeInfo shapeInfo;
            // "shape" and "map" are optional; when either is absent, an info object with all null
            // fields is used.
            if (appInfoArgument.has("shape")) {
                JSONObject jsonShapeInfo = appInfoArgument.getJSONObject("shape");
                shapeInfo = ShapeInfo.newShapeInfo(jsonShapeInfo);
            } else {
                shapeInfo = new ShapeInfo(null, null, null, null);
            }

            MapInfo mapInfo;
            if (appInfoArgument.has("map")) {
                JSONObject jsonMapInfo = appInfoArgument.getJSONObject("map");
                mapInfo = new MapInfo(jsonMapInfo);
            } else {
                mapInfo = new MapInfo(null, null);
            }

            // "servers", "brand" and "appId" are required: a missing one throws JSONException, and
            // the current AppInfo is left unchanged. For example,
            // {"brand":"x","appId":"y","servers":["a","b"]} yields servers [a, b] with null shape
            // and map.
            JSONArray jsonServers = appInfoArgument.getJSONArray("servers");
            List<String> servers = new ArrayList<>(jsonServers.length());
            for (int i = 0; i < jsonServers.length(); ++i) {
                servers.add(jsonServers.getString(i));
            }

            AppInfo appInfo = new AppInfo(
                    appInfoArgument.getString("brand"),
                    appInfoArgument.getString("appId"),
                    servers,
                    shapeInfo,
                    mapInfo
            );

            AppInfo.setCurrentAppInfo(appInfo, callBack.getActivity());

            // Runs only after the new AppInfo has been set, and OK is sent only once both steps
            // finish; exceptions other than JSONException are not caught here.
            callBack.getActivity().getMapmanager().resetMapStyle();
            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }

    /**
     * The plugin copies this value into setKeepCallback, so Cordova releases the callback after
     * this single result.
     */
    @Override
    public boolean keepCallBack() {
        return false;
    }
}
