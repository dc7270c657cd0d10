/*
 * Builds the MarkerFocused event from a marker, copying its title and snippet into the message
 * when the event is constructed.
 */
package com.solvelia.android.library.cordovaplugin.event;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import java.util.HashMap;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Sends {"target":"MainMap","name":"MarkerFocused","data":{"title","subtitle"}} once the camera
 * has focused on a marker; the data fields are those of MainMapMarkerTapped.
 */
public class MainMapMarkerFocused extends Event {
    /**
     * Built once in the constructor, so later changes to the marker's title or snippet do not
     * reach this event.
     */
    private final JSONObject message;

    public MainMapMarkerFocused(CordovaActivity activity, Marker marker) {
        super(activity);
        HashMap<String, Object> data = new HashMap<>();
        data.put("title", marker.getTitle());
        // The marker's snippet fills the subtitle field.
        data.put("subtitle", marker.getSnippet());
        message = formatMessage("MainMap", "MarkerFocused", new JSONObject(data));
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
