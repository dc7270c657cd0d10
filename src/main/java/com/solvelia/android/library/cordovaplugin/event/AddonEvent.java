/*
 * Builds an event for the web layer addressed to target "InAppAddon" with name "AddonEvent",
 * carrying the given payload as a JSON string under "data". It is always bound to the activity
 * from CordovaActivity.getInstance() and always has OK status; sending is left to the Event base
 * class.
 */
package com.solvelia.android.library.cordovaplugin.event;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class AddonEvent extends Event {
    private final static String addonEventJson =
            "{ \"target\": \"InAppAddon\", \"name\": \"AddonEvent\"}";

    private final PluginResult.Status status = PluginResult.Status.OK;
    private final JSONObject message = new JSONObject(addonEventJson);

    /**
     * @param jsonObject the addon event payload
     */
    public AddonEvent(JSONObject jsonObject) throws JSONException {
        super(CordovaActivity.getInstance());
        if (!(jsonObject instanceof JSONObject)) {
            message.put("data", jsonObject.toString());
        } else {
            // The payload is stored as text, not as a nested object, so the receiver has to parse
            // "data" itself.
            message.put("data", JSONObjectInstrumentation.toString(jsonObject));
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
