/*
 * Builds a "RegionDidChange" event for one of two targets chosen by mode: MODE_OFFLINE addresses
 * "OfflineArea" and MODE_ONLINE addresses "MainMap". Status is always OK. RegionWillChange reuses
 * these mode constants.
 */
package com.solvelia.android.library.cordovaplugin.event;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionDidChange extends Event {

    public final static int MODE_OFFLINE = 0;
    public final static int MODE_ONLINE = 1;

    private final static String offlineJson =
            "{ \"target\": \"OfflineArea\", \"name\": \"RegionDidChange\"}";
    
    private final static String onlineJson =
            "{ \"target\": \"MainMap\", \"name\": \"RegionDidChange\"}";
    
    private final PluginResult.Status status = PluginResult.Status.OK;
    private final JSONObject message;

    /**
     * @param mode can be either MODE_OFFLINE or MODE_ONLINE
     * @throws JSONException
     */
    public RegionDidChange(CordovaActivity activity, int mode, JSONObject eventData) throws JSONException {
        super(activity);
        if (mode == MODE_OFFLINE) {
            message = new JSONObject(offlineJson);
        } else if (mode == MODE_ONLINE) {
            message = new JSONObject(onlineJson);
            // Only the online event carries data; eventData is ignored in offline mode, and a null
            // value adds no "data" key.
            if (eventData != null) {
                message.put("data", eventData);
            }
        } else {
            // Any mode other than 0 or 1 fails at construction with IllegalArgumentException,
            // before a message exists.
            throw new IllegalArgumentException("Invalid mode proived");
        }
    }

    /**
     * Shorthand for an event with no data.
     */
    public RegionDidChange(CordovaActivity activity, int mode) throws JSONException {
        this(activity, mode, null);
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
