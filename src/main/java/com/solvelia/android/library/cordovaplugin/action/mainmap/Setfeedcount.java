/*
 * Puts the integer from the third argument into a Bundle under ViewManager.UNREAD_KEY and passes
 * it to the view manager's refreshViews, then reports OK. For example, 5 is stored as 5 under that
 * key. refreshViews is called directly on the calling thread, not posted to the UI thread. A
 * non-numeric argument throws before any refresh and gives the ActionJsonException result.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import android.os.Bundle;

import com.solvelia.android.library.ViewManager;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONException;

/*
 * Passes the unread feed count to the view manager.
 */
public class Setfeedcount implements Action {

    private static final String TAG = "MainMap.Setfeedcount";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            Bundle b = new Bundle();
            b.putInt(ViewManager.UNREAD_KEY, callBack.getArgs().getInt(2));
            callBack.getActivity().getViewManager().refreshViews(b);
            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
