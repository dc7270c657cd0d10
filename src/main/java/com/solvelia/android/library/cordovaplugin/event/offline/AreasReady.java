/*
 * Sends an OfflineArea/AreasReady event whose data is a JSON array of the given area ids, always
 * with an OK status. The message is filled in once, in the constructor, so later changes to the
 * set don't reach it.
 */
package com.solvelia.android.library.cordovaplugin.event.offline;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import java.util.Set;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreasReady extends Event {

    private static final String json = "{ \"target\": \"OfflineArea\", \"name\": \"AreasReady\"}";
    private final JSONObject message;
    private final PluginResult.Status status;
    private final JSONArray ids;

    public AreasReady(CordovaActivity app, Set<Long> areas) throws JSONException {
        super(app);
        status = PluginResult.Status.OK;
        // Parsing the template for each event gives every instance its own JSONObject, so adding
        // "data" never touches another event's message.
        message = new JSONObject(json);
        ids = new JSONArray();
        // Ids appear in the set's iteration order, and an empty set gives "data": []. Unboxing
        // means a null element throws NullPointerException.
        for (long i : areas) {
            ids.put(i);
        }
        message.put("data", ids);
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
