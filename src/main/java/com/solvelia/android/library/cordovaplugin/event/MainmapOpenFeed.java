package com.solvelia.android.library.cordovaplugin.event;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends {"target":"MainMap","name":"OpenFeed"} when the feed button is tapped.
 */
public class MainmapOpenFeed extends Event {

    /**
     * Declares JSONException for its callers, which catch it; building the message cannot
     * throw it.
     */
    public MainmapOpenFeed(CordovaActivity activity) throws JSONException {
        super(activity);
    }

    @Override
    protected PluginResult.Status getStatus() {
        return PluginResult.Status.OK;
    }

    @Override
    protected JSONObject getMessage() {
        return formatMessage("MainMap", "OpenFeed");
    }
}
