/*
 * Forwards a message to an in-app addon. The third Cordova argument is read as a JSON string and
 * parsed here. Its uuid, action, callbackId and data are passed to the addon manager, and the
 * callback gets OK. Any exception is reported through the library error builder with plugin,
 * action and event tags, and the callback then gets ERROR.
 */
package com.solvelia.android.library.cordovaplugin.action.inappaddon;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.inappaddon.InAppAddonManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class Sendaddonmessage implements Action {

    private static final String TAG = "InAppAddon.SendAddonMessage Action";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            // The argument must be text holding an object, for example
            // {"uuid":3,"action":"open","callbackId":"c1","data":{}}. Malformed text throws here
            // and goes to the catch.
            JSONObject jsonObject = new JSONObject(callBack.getArgs().getString(2));
            // All four keys are required, and any missing key throws. getInt also turns the
            // numeric string "3" into 3. data must be a JSON object, so null or a string there
            // fails.
            int uuid = jsonObject.getInt("uuid");
            String action = jsonObject.getString("action");
            String callbackId = jsonObject.getString("callbackId");
            JSONObject data = jsonObject.getJSONObject("data");

            InAppAddonManager.sendAddonMessage(uuid, action, callbackId, data);
            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            new SolveLiaError.Builder(TAG, "", e)
                    .addTags(ErrorTags.CordovaPlugin, ErrorTags.Action, ErrorTags.Event)
                    .build()
                    .send();
            callBack.actionComplete(new PluginResult(PluginResult.Status.ERROR));
        }
    }
}
