/*
 * Queues the activity's reset on the UI thread and completes with OK straight away. The result can
 * therefore reach JavaScript before the reset has run. Nothing is read from the arguments and no
 * exception is caught.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;

import org.apache.cordova.PluginResult;

/*
 * Resets the activity on the UI thread.
 */
public class Reset implements Action {

    @Override
    public void performAction(ActionCallBack callBack) {
        callBack.getActivity().runOnUiThread(
                () -> callBack.getActivity().reset()
        );

        callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public boolean keepCallBack() {
        return false;
    }

}
