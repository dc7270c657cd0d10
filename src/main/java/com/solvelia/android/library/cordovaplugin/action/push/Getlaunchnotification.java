/*
 * Answers a Cordova request for the notification or link that launched the activity, using the
 * activity's last launch intent. performAction first resolves a report id through getReportId, and
 * with no intent or no id it answers OK with no payload. A notification launch carrying
 * "tms_data_extra" returns that extra parsed as JSON, while any other launch returns the fields
 * built by getDataFromIntent. The launch intent is cleared only after a payload is sent, so a
 * repeated call then answers empty. JSON parse failures become the error result from
 * ActionJsonException.
 */
package com.solvelia.android.library.cordovaplugin.action.push;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Getlaunchnotification implements Action {
    private final static String TAG = "Push.GetLaunch Action";

    @Override
    public void performAction(ActionCallBack callBack) {
        Intent intent = callBack.getActivity().getLastLaunchIntent();
        try {
            if (intent == null) {
                callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
                return;
            }
            String reportId = getReportId(intent);
            if (reportId == null) {
                // If no report is found to open just return OK.
                callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
                return;
            }

            // This is the same test as the first branch of getReportId, so when the id came from
            // the notification JSON, that whole JSON is returned as the payload.
            if (intent.getIntExtra(CordovaActivity.INTENT_LAUNCH_CAUSE_KEY, CordovaActivity.LAUNCH_CAUSE_UNKNOWN) == CordovaActivity.LAUNCH_FROM_NOTIFICATION && intent.hasExtra("tms_data_extra")) {
                String tms_data_extra = intent.getStringExtra("tms_data_extra");
                JSONObject data = new JSONObject(tms_data_extra);
                callBack.actionComplete(new PluginResult(PluginResult.Status.OK, data));
            } else {
                JSONObject data = getDataFromIntent(intent);
                callBack.actionComplete(new PluginResult(PluginResult.Status.OK, data));
            }
            // Clearing happens only here, not on the early returns, so an intent without a report
            // id stays stored on the activity.
            callBack.getActivity().clearLaunchIntent();
        } catch (JSONException ex) {
            callBack.actionComplete(ActionJsonException.send(TAG, ex));
        }
    }

    private JSONObject getDataFromIntent(Intent intent) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("report_id", getReportId(intent));
        // If both "task_id" and "type" extras are present, the later "type" put overwrites the
        // same key.
        if (intent.hasExtra("task_id")) {
            object.put("type", intent.getStringExtra("task_id"));
        }
        if (intent.hasExtra("type")) {
            object.put("type", intent.getStringExtra("type"));
        }
        if (intent.hasExtra("category")) {
            object.put("category", intent.getStringExtra("category"));
        }
        return object;
    }

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Nullable
    private String getReportId(Intent intent) throws JSONException {
        String reportId = null;
        // Three sources are tried in order: the "report_id" field of the notification JSON
        // (getString throws JSONException if it is missing), the last path segment of a view
        // intent's data URI, or a "report_id" extra when "type" equals "report" ignoring case.
        if (intent.getIntExtra(CordovaActivity.INTENT_LAUNCH_CAUSE_KEY, CordovaActivity.LAUNCH_CAUSE_UNKNOWN) == CordovaActivity.LAUNCH_FROM_NOTIFICATION && intent.hasExtra("tms_data_extra")) {
            String tms_data_extra = intent.getStringExtra("tms_data_extra");
            reportId = new JSONObject(tms_data_extra).getString("report_id");
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            reportId = intent.getData().getLastPathSegment();
        } else if (intent.hasExtra("type") && intent.getStringExtra("type").equalsIgnoreCase("report") && intent.hasExtra("report_id")) {
            reportId = intent.getStringExtra("report_id");
        }
        return reportId;
    }
}
