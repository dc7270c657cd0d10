/*
 * Builds a "MainMap"/"MarkerTapped" event that reports a tapped map marker, with OK status. The
 * marker's title and snippet are copied at construction, so later changes to the marker do not
 * reach an event that is already built.
 */
package com.solvelia.android.library.cordovaplugin.event;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMapMarkerTapped extends Event {
    private final static String json =
            "{ \"target\": \"MainMap\", \"name\": \"MarkerTapped\"}";

    private final PluginResult.Status status = PluginResult.Status.OK;
    private final JSONObject message = new JSONObject(json);
    private final JSONObject data = new JSONObject();

    /**
     * @param activity the activity constructing the event
     * @param mark
     */
    public MainMapMarkerTapped(CordovaActivity activity, Marker mark) throws JSONException {
        super(activity);
        // A null title or snippet leaves its key out, since JSONObject.put with a null value
        // removes the mapping.
        data.put("title", mark.getTitle());
        // The marker's snippet is sent under the key "subtitle".
        data.put("subtitle", mark.getSnippet());
        message.put("data", data);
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
