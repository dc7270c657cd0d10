package com.solvelia.android.library.cordovaplugin;

import android.content.BroadcastReceiver;
import android.util.Log;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.legacy.TMLocation;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.StringUtils;
import com.solvelia.android.library.utils.TLog;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * The Solvelia Cordova Plugin
 * This class instantiates Action (or legacy equivalent)
 * objects to handle the various requests that will be received.
 */
public class SolveLiaCordovaPlugin extends CordovaPlugin {
    private static final String TAG = "TMCordovaPlugin";

    private BroadcastReceiver serviceStateChangeReceiver;

    /**
     * All Plugin methods are received here and handled as appropriate or passed on if the method is still using older code
     * @param originalAction the name of the method sent from JS
     * @param args the arguments sent from JS
     * @param callbackContext the callbackContext that results will be passed back to JS though
     * @return true if the action was handled, false otherwise
     */
    @Override
    public boolean execute(String originalAction, final CordovaArgs args, final CallbackContext callbackContext) {
        final long startTime = System.currentTimeMillis();
        // Locale.US keeps the case conversion independent of the device locale, so "EXEC" always
        // matches "exec".
        final String action = originalAction.toLowerCase(Locale.US);
        TLog.v(TAG, "Execute Action: " + originalAction);
        boolean result;
        try {
            // Any action other than "exec" goes to the legacy handler.
            if (!action.equals("exec")) {//LEGACY CDP EXEC METHOD
                result = checkLegacyAction(originalAction, args, callbackContext);
            } else {//NEW EXEC METHOD
                // Argument 0 is lowercased to form the package segment. Argument 1 is uppercased,
                // then passed to toCamelCase to form the class name.
                final String targetString = args.getString(0).toLowerCase(Locale.US);
                final String targetAction = args.getString(1).toUpperCase(Locale.US);
                String argument = "none";//used when there is no argument
                // The third argument is optional and is only used for logging. Any failure to read
                // it leaves "none" in place.
                try {
                    argument = args.getString(2);
                } catch (Exception e) {//no argument
                }
                final String actionNiceName = targetString + "." + targetAction + "(" + argument + ")";//the target, action and argument for logging
                TLog.d(TAG, "CDP Action: " + actionNiceName);

                //get the class with the given targetString and targetAction names and instantiate it
                final Action actionHandler = (Action)(Class.forName("com.solvelia.android.library.cordovaplugin.action." + targetString + "." + StringUtils.toCamelCase(targetAction))).newInstance();

                final long prep = System.currentTimeMillis();
                // Warns when lookup and instantiation took more than 10 ms.
                if (prep-startTime > 10) TLog.w(TAG, actionNiceName + " Prep Time: " + (prep-startTime) + "ms");
                //execute the action on a thread from the pool
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        actionHandler.performAction(new ActionCallBack() {
                            @Override
                            public void actionComplete(PluginResult result) {
                                // When keepCallBack is true, the action can send more than one
                                // result on the same callback.
                                result.setKeepCallback(actionHandler.keepCallBack());//tell cordova to keep calling this callBack if necessary
                                TLog.d(TAG, "SENDRESULT for ACTION: " + actionNiceName + " Result: (" + result.getStatus() + ")" + result.getMessage());
                                callbackContext.sendPluginResult(result);
                                long end = System.currentTimeMillis();
                                // Execution time is measured from prep, so it excludes the
                                // dispatch time already logged above.
                                if (end-prep > 10) TLog.w(TAG, actionNiceName + " Execution Time: " + (end-prep) + "ms");
                            }

                            @Override
                            public CallbackContext getCordovaCallbackContext() {
                                return callbackContext;
                            }

                            @Override
                            public CordovaActivity getActivity() {
                                return (CordovaActivity)cordova.getActivity();
                            }

                            @Override
                            public CordovaArgs getArgs() {
                                return args;
                            }
                        });
                    }
                });
                result = true;
            }
        } catch (UnsupportedCordovaActionException e) {//thrown if the action is not supported by the legacy handler
            result = false;
            new SolveLiaError.Builder(TAG, "CordovaPlugin error", e).addTags(ErrorTags.CordovaPlugin).build().send();
            TLog.w(TAG, Log.getStackTraceString(e));
        } catch (JSONException e) {//thrown if there is a JSON error
            new SolveLiaError.Builder(TAG, "CordovaPlugin error", e).addTags(ErrorTags.CordovaPlugin, ErrorTags.JSON).build().send();
            TLog.w(TAG, Log.getStackTraceString(e));
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            result = true;
        } catch (ClassNotFoundException e) {//thrown if the action/target combination cannot the identified to a class
            result = false;
            new SolveLiaError.Builder(TAG, "CordovaPlugin error", e).addTags(ErrorTags.CordovaPlugin, ErrorTags.Reflection).build().send();
            TLog.w(TAG, Log.getStackTraceString(e));
        } catch (Exception e) {//any other exception is reported and dealt with accordingly
            result = false;
            new SolveLiaError.Builder(TAG, "CordovaPlugin error", e).addTags(ErrorTags.CordovaPlugin).build().send();
            TLog.w(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /** The method returns true if the action passed got handled by one of the legacy classes, false otherwise */
    private boolean checkLegacyAction(String action, CordovaArgs args, CallbackContext callbackContext) throws UnsupportedCordovaActionException, JSONException {
        // A new TMLocation is created for every legacy call.
        TMLocation tmLocation = new TMLocation(cordova, this);

        return tmLocation.execute(action, args, callbackContext);
    }

    @Override
    public void onDestroy() {
        // Clearing the field after unregistering means a repeated onDestroy does not unregister
        // the same receiver twice.
        if (serviceStateChangeReceiver != null) {
            cordova.getActivity().unregisterReceiver(serviceStateChangeReceiver);
            serviceStateChangeReceiver = null;
        }
    }

    /**
     * A receiver set here is unregistered from the activity in onDestroy.
     */
    public void setServiceStateChangeReceiver(BroadcastReceiver serviceStateChangeReceiver) {
        this.serviceStateChangeReceiver = serviceStateChangeReceiver;
    }

    public BroadcastReceiver getServiceStateChangeReceiver() {
        return serviceStateChangeReceiver;
    }
}
