/*
 * Wraps a push notification payload as a Push/Notification event with an OK status.
 */
package com.solvelia.android.library.cordovaplugin.event.push;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends Event {

    private static final String json = "{ \"target\": \"Push\", \"name\": \"Notification\"}";
    private final JSONObject message;
    private final PluginResult.Status status;

    public Notification(CordovaActivity app, String data) throws JSONException {
        super(app);
        status = PluginResult.Status.OK;
        message = new JSONObject(json);
        // The payload is parsed here, so it must be the text of a JSON object. An array, plain
        // text or malformed input throws JSONException from the constructor, and no event is
        // created.
        message.put("data", new JSONObject(data));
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
