package com.solvelia.android.library.cordovaplugin.event;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends {"target":"MainMap","name":"InvalidateLocationSearch"}
 * when the shapes that location searches use are reloaded or cleared.
 */
public class InvalidateLocationSearch extends Event {

    /**
     * Declares JSONException for its callers, which catch it; building the message cannot
     * throw it.
     */
    public InvalidateLocationSearch(CordovaActivity activity) throws JSONException {
        super(activity);
    }

    @Override
    protected PluginResult.Status getStatus() {
        return PluginResult.Status.OK;
    }

    @Override
    protected JSONObject getMessage() {
        return formatMessage("MainMap", "InvalidateLocationSearch");
    }
}
