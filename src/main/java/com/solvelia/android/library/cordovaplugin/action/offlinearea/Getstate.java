/*
 * Reports the download state of one offline area. Argument 2 is a JSON string carrying the area
 * "id". The offline manager looks the area up and reports a Mapbox OfflineRegionStatus, which
 * onStatus turns into a DownloadProgress.OfflineState and returns to the caller as that enum's
 * ordinal. The answer is sent from the status callback, after performAction has returned.
 */
package com.solvelia.android.library.cordovaplugin.action.offlinearea;

import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.cordovaplugin.event.offline.DownloadProgress;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Getstate implements Action {

	private static final String TAG = "OfflineArea.GetState Action";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
	    public void performAction(final ActionCallBack callBack) {

		    try {
			    final CordovaArgs jsonArgs = callBack.getArgs();

			    JSONObject jsonObject = new JSONObject(jsonArgs.getString(2));

			    final long areaId = jsonObject.getLong("id");

			    callBack.getActivity().getOfflineManager().getState(areaId, new OfflineRegion.OfflineRegionStatusCallback() {
				    @Override
				    public void onStatus(OfflineRegionStatus status) {
					    // Unknown remains only when the region is incomplete and its download
					    // state is neither inactive nor active.
					    DownloadProgress.OfflineState state = DownloadProgress.OfflineState.Unknown;
						// Completion is checked first, so a finished region reads as Complete
						// whatever its download state.
						if (status.isComplete()) {
							state = DownloadProgress.OfflineState.Complete;
						} else {
							if (status.getDownloadState() == OfflineRegion.STATE_INACTIVE) {
								state = DownloadProgress.OfflineState.Inactive;

							} else if (status.getDownloadState() == OfflineRegion.STATE_ACTIVE) {
								state = DownloadProgress.OfflineState.Active;
							}
						}

						// The number sent is the constant's position in the enum, so reordering
						// OfflineState constants changes the values the script side receives.
						callBack.actionComplete(new PluginResult(PluginResult.Status.OK, state.ordinal()));
				    }

				    @Override
				    public void onError(String error) {
					    callBack.actionComplete( new PluginResult(PluginResult.Status.ERROR));
				    }
			    });

		    } catch (JSONException e) {
			    callBack.actionComplete( ActionJsonException.send(TAG, e) );
		    }
	    }
    }
