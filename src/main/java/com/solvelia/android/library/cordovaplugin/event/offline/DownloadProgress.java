/*
 * Reports offline-area download progress as an OfflineArea/DownloadProgress event with an OK
 * status. Its data holds the area id, the state, and the completed and expected counts.
 */
package com.solvelia.android.library.cordovaplugin.event.offline;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProgress extends Event {

    private static final String json = "{ \"target\": \"OfflineArea\", \"name\": \"DownloadProgress\"}";
    private final JSONObject message;
    private final PluginResult.Status status;

    public DownloadProgress(CordovaActivity app, long id, OfflineState state, long completed, long expected) throws JSONException {
        super(app);
        status = PluginResult.Status.OK;
        message = new JSONObject(json);
        final JSONObject data = new JSONObject();
        data.put("id", id);
        // The state is sent as its ordinal, so the receiver depends on the enum order: Unknown is
        // 0, Inactive 1, Active 2, Complete 3, Invalid 4 and Failed 5. Reordering or inserting
        // constants changes what is sent.
        data.put("state", state.ordinal());
        // Completed and expected pass through unchanged: no ratio is computed, and nothing checks
        // that completed is at most expected.
        data.put("completed", completed);
        data.put("expected", expected);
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

    public enum OfflineState { Unknown, Inactive, Active, Complete, Invalid, Failed }
}
