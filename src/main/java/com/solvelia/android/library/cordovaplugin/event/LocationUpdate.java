/*
 * Builds a "Location"/"Update" event whose "data" holds the latitude and longitude of a device
 * location, with OK status. The nested Factory binds an activity once, so callers can create and
 * send an update for each location in one call.
 */
package com.solvelia.android.library.cordovaplugin.event;

import android.location.Location;
import android.support.annotation.Nullable;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdate extends Event {

    private final static String locationUpdateJson =
            "{ \"target\": \"Location\", \"name\": \"Update\"}";
    private final PluginResult.Status status = PluginResult.Status.OK;
    private final JSONObject message = new JSONObject(locationUpdateJson);

    public LocationUpdate(CordovaActivity activity, @Nullable Location location) throws JSONException {
        super(activity);

        // A null location is reported as latitude 0 and longitude 0 rather than being left out.
        String dataString = "{\"latitude\": 0, \"longitude\": 0}";

        if (location != null) {
            // The coordinates are spliced into JSON text and parsed back, so 48.1 and 11.5 give
            // {"latitude": 48.1, "longitude": 11.5}.
            dataString = "{\"latitude\": " + location.getLatitude() + ", \"longitude\": " + location.getLongitude() + "}";
        }

        JSONObject data = new JSONObject(dataString);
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

    public static class Factory {

        private final CordovaActivity activity;

        public Factory(CordovaActivity activity) {
            this.activity = activity;
        }

        public void createAndSend(Location location) throws JSONException {
            new LocationUpdate(activity, location).send();
        }
    }
}
