/*
 * Launches an in-app addon from a URL string taken from the third Cordova argument (index 2), then
 * completes the callback with OK. The catch takes any exception, not only JSON errors. This covers
 * a missing argument or a failure inside the addon manager. It reports the exception through the
 * library error builder with plugin, action and event tags, then completes the callback with
 * ERROR.
 */
package com.solvelia.android.library.cordovaplugin.action.inappaddon;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.inappaddon.InAppAddonManager;

import org.apache.cordova.PluginResult;

public class Launchaddon implements Action {
    private static final String TAG = "InAppAddon.LaunchAddon Action";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            String url = callBack.getArgs().getString(2);
            InAppAddonManager.launchAddon(url);

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            // The message is empty, so the tag and the exception carry all the detail. The report
            // is sent before the ERROR result is delivered.
            new SolveLiaError.Builder(TAG, "", e)
                    .addTags(ErrorTags.CordovaPlugin, ErrorTags.Action, ErrorTags.Event)
                    .build()
                    .send();
            callBack.actionComplete(new PluginResult(PluginResult.Status.ERROR));
        }
    }
}
