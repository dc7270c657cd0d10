/*
 * Builds the MarkerUnfocused event, which carries no data and always reports OK status.
 */
package com.solvelia.android.library.cordovaplugin.event;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Sends {"target":"MainMap","name":"MarkerUnfocused"}
 * when a marker loses focus or its focus is cancelled.
 */
public class MainMapMarkerUnfocused extends Event {

    public MainMapMarkerUnfocused(CordovaActivity activity) {
        super(activity);
    }

    @Override
    protected PluginResult.Status getStatus() {
        return PluginResult.Status.OK;
    }

    @Override
    protected JSONObject getMessage() {
        // The message is made anew at each call, since the event holds no state of its own to
        // keep.
        return formatMessage("MainMap", "MarkerUnfocused");
    }
}
