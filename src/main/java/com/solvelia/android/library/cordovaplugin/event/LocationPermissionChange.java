/*
 * Builds the Location PermissionChange event, reading the permission state once in the constructor
 * so the data sent reflects the moment the event was made.
 */
package com.solvelia.android.library.cordovaplugin.event;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Sends {"target":"Location","name":"PermissionChange","data":granted}, where granted tells
 * whether the location permission is held when the event is made.
 */
public class LocationPermissionChange extends Event {
    private final boolean granted;

    public LocationPermissionChange(CordovaActivity activity) {
        super(activity);
        // Read here rather than in getMessage, so a later grant or revoke does not change an event
        // already made.
        granted = activity.getPermissionsManager().hasLocationPermissions();
    }

    @Override
    protected PluginResult.Status getStatus() {
        return PluginResult.Status.OK;
    }

    @Override
    protected JSONObject getMessage() {
        return formatMessage("Location", "PermissionChange", granted);
    }
}
