/*
 * Asks the map manager to redraw its safety bubble on the UI thread. The action takes no arguments
 * and always answers OK.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.TMHandler;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;

import org.apache.cordova.PluginResult;

public class Updatesafetybubble implements Action {

    private static final String TAG = "MainMap.UpdateSafetyBubble";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(final ActionCallBack callBack) {
        // OK is sent before the update is queued, so the caller gets its answer without waiting
        // for the map work, and a failure inside updateSafetyBubble cannot change that answer.
        callBack.actionComplete( new PluginResult(PluginResult.Status.OK) );

        TMHandler.getInstance().postToUiThread(new Runnable() {
            @Override
            public void run() {
                callBack.getActivity().getMapmanager().updateSafetyBubble();
            }
        });
    }
}
