/*
 * Switches the main map between a street and a satellite style at the script side's request.
 * performAction reads a style name from argument 2 and an optional layer tile array from argument
 * 3, hands both to the activity's map manager, and answers the callback once. keepCallBack returns
 * false, so each request gets a single result.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.MapStyleEnum;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.utils.TLog;

import java.util.Locale;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class Setmapstyle implements Action{

    private static final String TAG = "MM.SetMapStyle Action";

	@Override
	public boolean keepCallBack() {
		return false;
	}

	@Override
	public void performAction(final ActionCallBack callBack) {

		try {
			final CordovaArgs jsonArgs = callBack.getArgs();
			// Lower-casing with a fixed locale lets "Streets" or "SATELLITE" match the comparisons
			// below whatever the device language.
			final String style = jsonArgs.getString(2).toLowerCase(Locale.US);

			final CordovaActivity activity = callBack.getActivity();
			// Argument 3 is optional. When it is absent or not an array, the JSONException is
			// caught here and the tile JSON is reset to null, so the style change still goes
			// ahead.
			try {
				activity.getMapmanager().setLayerTileJson(callBack.getArgs().getJSONArray(3));
			} catch (JSONException e) {
				activity.getMapmanager().setLayerTileJson(null);
			}

			if (style.equals("streets")) {
				activity.getMapmanager().setMapStyle(MapStyleEnum.STREETS);
				callBack.actionComplete( new PluginResult(PluginResult.Status.OK));
			} else if (style.equals("satellite")) {
				activity.getMapmanager().setMapStyle(MapStyleEnum.SATELLITE);
				callBack.actionComplete( new PluginResult( PluginResult.Status.OK) );
			} else {
                TLog.d(TAG, "Invalid map type specified");
				callBack.actionComplete( new PluginResult(PluginResult.Status.ERROR) );
			}

		} catch (JSONException e) {
			callBack.actionComplete( ActionJsonException.send(TAG, e) );
		}
	}
}
