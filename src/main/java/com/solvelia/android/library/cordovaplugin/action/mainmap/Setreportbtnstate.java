/*
 * Sets the state of the make-report button from a boolean in argument 2 and answers OK, or sends
 * the JSON error result when that argument can't be read as a boolean.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class Setreportbtnstate implements Action {

	private static final String TAG = "MainMap.SetReportBtn";

	@Override
	public boolean keepCallBack() {
		return false;
	}

	@Override
	public void performAction(final ActionCallBack callBack) {

		try {
			final CordovaArgs jsonArgs = callBack.getArgs();
			final boolean oneTapReport = jsonArgs.getBoolean(2);

            // The flag is passed on as is; what true or false means for the button is decided by
            // setButtonState.
            callBack.getActivity().getViewManager().getMakeReportButton().setButtonState(oneTapReport);

			callBack.actionComplete( new PluginResult(PluginResult.Status.OK) );

		} catch (JSONException e) {
			callBack.actionComplete( ActionJsonException.send(TAG, e) );
		}
	}
}
