/*
 * Tells the web side which map style is in use, as an OfflineArea/MapStyle event with an OK
 * status.
 */
package com.solvelia.android.library.cordovaplugin.event.offline;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.MapStyleEnum;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class MapStyle extends Event {

    private static final String json = "{ \"target\": \"OfflineArea\", \"name\": \"MapStyle\"}";
    private final JSONObject message;
    private final PluginResult.Status status;

    public MapStyle(CordovaActivity app, MapStyleEnum style) throws JSONException {
        super(app);
        status = PluginResult.Status.OK;
        message = new JSONObject(json);
        // Only SATELLITE becomes "Satellite". Every other MapStyleEnum value, and null, is
        // reported as "Streets", so a style later added to the enum also shows up as Streets
        // unless this check changes.
        message.put("data", (style == MapStyleEnum.SATELLITE) ? "Satellite" : "Streets");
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
