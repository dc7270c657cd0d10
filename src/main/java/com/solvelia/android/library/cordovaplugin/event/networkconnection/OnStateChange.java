/*
 * Builds a NetworkConnection/OnStateChange event whose data holds the state's Cordova name and
 * whether that state is enabled. It returns this message with an OK status through Event's hooks.
 */
package com.solvelia.android.library.cordovaplugin.event.networkconnection;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;
import com.solvelia.android.library.net.AppState;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class OnStateChange extends Event {
    private final JSONObject message;

    public OnStateChange(
            CordovaActivity app,
            AppState.State state, boolean isStateEnabled) {
        super(app);
        try {
            message = new JSONObject()
                    .put("target", "NetworkConnection")
                    .put("name", "OnStateChange")
                    .put("data", new JSONObject()
                                    .put("state_name", state.getCordovaName())
                                    .put("is_state_enabled", isStateEnabled));
        } catch (JSONException e) {
            // The keys are non-null literals and no value is a number, so put cannot throw here; a
            // JSONException is therefore treated as a programming error rather than passed to the
            // caller.
            throw new AssertionError(e);
        }
    }

    @Override
    protected PluginResult.Status getStatus() {
        return PluginResult.Status.OK;
    }

    @Override
    protected JSONObject getMessage() {
        return message;
    }
}
