/*
 * Builds a "RegionWillChange" event, the counterpart to RegionDidChange, using that class's
 * MODE_OFFLINE and MODE_ONLINE constants to pick the "OfflineArea" or "MainMap" target. Unlike
 * RegionDidChange it never carries a "data" field, and its status is always OK.
 */
package com.solvelia.android.library.cordovaplugin.event;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionWillChange extends Event {

    private final static String offlineJson =
            "{ \"target\": \"OfflineArea\", \"name\": \"RegionWillChange\"}";

    private final static String onlineJson =
            "{ \"target\": \"MainMap\", \"name\": \"RegionWillChange\"}";

    private final PluginResult.Status status = PluginResult.Status.OK;
    private final JSONObject message;

    /**
     * @param mode can be either MODE_OFFLINE or MODE_ONLINE
     * @throws JSONException
     */
    public RegionWillChange(CordovaActivity activity, int mode) throws JSONException {
        super(activity);
        if (mode == RegionDidChange.MODE_OFFLINE) {
            message = new JSONObject(offlineJson);
        } else if (mode == RegionDidChange.MODE_ONLINE) {
            message = new JSONObject(onlineJson);
        } else {
            // Any other mode, for example 2, is rejected at construction with
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid mode proived");
        }
    }

    @Override
    protected PluginResult.Status getStatus() {
        return status;
    }

    @Override
    protected JSONObject getMessage() {
        return message;
    }
}
