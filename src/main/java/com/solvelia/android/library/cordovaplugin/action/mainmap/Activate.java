/*
 * All work runs in a Runnable posted to the web view, so it happens after performAction returns.
 * The web view is marked inactive and the marker unfocus is queued through runOnUiThread. The OK
 * result is then completed. If the posted code is already on the UI thread, the unfocus runs at
 * once. Otherwise it may run after the OK result is sent.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.utils.TLog;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.ThunderMapsWebView;

/*
 * Handles the activate call from JavaScript: marks the web view inactive and unfocuses the map marker.
 */
public class Activate implements Action {

    private static final String TAG = "MainMap.Activate Action";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        ThunderMapsWebView webView = callBack.getActivity().getWebView();

        webView.post(() -> {
            TLog.d(TAG, "Setting WebView Inactive");
            webView.setActive(false);
            callBack.getActivity().runOnUiThread(
                    () -> callBack.getActivity().getMapmanager().unfocusMarker()
            );

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        });
    }
}
