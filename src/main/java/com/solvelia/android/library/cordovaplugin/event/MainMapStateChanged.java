/*
 * Builds a "MainMap"/"StateChanged" event whose "data" is the given mode string, with OK status.
 */
package com.solvelia.android.library.cordovaplugin.event;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMapStateChanged extends Event {

    private final static String stateChangedJson =
            "{ \"target\": \"MainMap\", \"name\": \"StateChanged\"}";

    private final PluginResult.Status status = PluginResult.Status.OK;
    private final JSONObject message = new JSONObject(stateChangedJson);

    public MainMapStateChanged(CordovaActivity activity, String mode) throws JSONException {
        super(activity);
        message.put("data", mode);
        // Constructing the event also notifies the activity's map manager, so the notification
        // happens even if the event is never sent.
        activity.getMapmanager().onMainMapStateChanged();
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
