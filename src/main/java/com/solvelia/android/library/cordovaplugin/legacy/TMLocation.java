package com.solvelia.android.library.cordovaplugin.legacy;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cache.TMDataProvider;
import com.solvelia.android.library.cordovaplugin.SolveLiaCordovaPlugin;
import com.solvelia.android.library.cordovaplugin.UnsupportedCordovaActionException;
import com.solvelia.android.library.utils.TLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Handles the legacy plugin actions (any action name other than "exec"). Each action is named after
 * the native member it reaches. A new instance is made for every call, so it keeps no state.
 */
public class TMLocation {
    private static final String TAG = "TMLocation";

    private final CordovaInterface cordova;

    /**
     * @param cordova the Cordova host
     * @param plugin the plugin passing the call on (not needed by any legacy action)
     */
    public TMLocation(CordovaInterface cordova, SolveLiaCordovaPlugin plugin) {
        this.cordova = cordova;
    }

    /**
     * Runs the named legacy action and answers on callbackContext.
     *
     * @return true once the action is handled
     * @throws UnsupportedCordovaActionException for an unknown action name
     * @throws JSONException when an argument is missing or of the wrong type
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws UnsupportedCordovaActionException, JSONException {
        final CordovaActivity activity = (CordovaActivity) cordova.getActivity();
        TLog.d(TAG, "Legacy action: " + action);
        switch (action) {
            case "setCordovaCallback":
                // Events go out on this callback, so it is kept open. Only the first registration
                // sets up the network receiver and tells JS the offline areas.
                boolean isFirstCallback = activity.getCordovaCallback() == null;
                activity.setCordovaCallback(callbackContext);
                PluginResult keepOpen = new PluginResult(PluginResult.Status.NO_RESULT);
                keepOpen.setKeepCallback(true);
                callbackContext.sendPluginResult(keepOpen);
                if (isFirstCallback) {
                    activity.registerNetworkReceiver();
                    activity.getOfflineManager().sendAreasReady();
                }
                return true;
            case "displayMap":
                activity.getMapmanager().displayMap(args.getBoolean(0));
                break;
            case "setActive":
                final boolean active = args.getBoolean(0);
                activity.runOnUiThread(() -> activity.getWebView().setActive(active));
                break;
            case "moveToUserLocation":
                activity.getMapmanager().moveToUserLocation();
                break;
            case "showSignatureCanvas":
                activity.getSignatureCanvasManager().show(args.getString(0));
                break;
            case "hideSignatureCanvas":
                activity.getSignatureCanvasManager().hide();
                break;
            case "activateSignatureCanvas":
                activity.getSignatureCanvasManager().activate();
                break;
            case "deactivateSignatureCanvas":
                activity.getSignatureCanvasManager().deactivate();
                break;
            case "getSignatureCanvasImage":
                // The PNG's path, or a null message when nothing is drawn.
                callbackContext.success(activity.getSignatureCanvasManager().getImage());
                return true;
            case "setCacheItem":
                TMDataProvider.setCacheItem(activity, args.getString(0), args.getString(1));
                break;
            case "getCacheItem":
                // The stored value, or a null message when the key is absent.
                callbackContext.success(TMDataProvider.getCacheItem(activity, args.getString(0)));
                return true;
            case "removeCacheItem":
                TMDataProvider.removeCacheItem(activity, args.getString(0));
                break;
            case "clearCache":
                TMDataProvider.clearCache(activity);
                break;
            default:
                throw new UnsupportedCordovaActionException(action);
        }
        callbackContext.success();
        return true;
    }
}
