/*
 * Deletes one offline area whose id comes as a plain number in argument 2, unlike the create and
 * state actions, which parse a JSON string. The offline manager does the removal and calls
 * areaRemoved or removeFailed, which answer OK or ERROR after performAction has returned.
 */
package com.solvelia.android.library.cordovaplugin.action.offlinearea;

import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.offline.OfflineAreaRemovedCallback;

import java.util.List;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class Removearea implements Action {

	private static final String TAG = "Offline.RemoveArea";

	@Override
	public boolean keepCallBack() {
		return false;
	}

	@Override
	public void performAction(final ActionCallBack callBack) {
		try {
			final CordovaArgs jsonArgs = callBack.getArgs();
			long regionId = jsonArgs.getLong(2);

			callBack.getActivity().getOfflineManager().removeArea(regionId, new OfflineAreaRemovedCallback() {
				@Override
				public void areaRemoved(long regionId, List<OfflineRegion> offlineRegions) {
					callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
				}

				@Override
				public void removeFailed(long regionId, List<OfflineRegion> offlineRegions) {
					callBack.actionComplete(new PluginResult(PluginResult.Status.ERROR));
				}
			});
		} catch (JSONException e) {
			callBack.actionComplete( ActionJsonException.send(TAG, e) );
		}
	}
}
