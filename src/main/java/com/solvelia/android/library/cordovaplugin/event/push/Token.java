/*
 * Passes a push token to the web side as a Push/Token event with an OK status, with the token
 * string as its data.
 */
package com.solvelia.android.library.cordovaplugin.event.push;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Token extends Event {

    private static final String json = "{ \"target\": \"Push\", \"name\": \"Token\"}";
    private final JSONObject message;
    private final PluginResult.Status status;

    public Token(CordovaActivity app, String token) throws JSONException {
        super(app);
        status = PluginResult.Status.OK;
        message = new JSONObject(json);
        // The token is stored as a plain string, not parsed. With a null token, org.json's put
        // removes the key, so the message has no data field.
        message.put("data", token);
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
