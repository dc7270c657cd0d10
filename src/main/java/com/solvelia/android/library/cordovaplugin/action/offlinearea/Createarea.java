/*
 * Starts creating an offline map area from a JSON string in argument 2 that holds an "id" and a
 * "region" with "ne" and "sw" corners. The corners are built into a Mapbox LatLngBounds and handed
 * with the id to the activity's offline manager. That manager's callback later answers the request
 * with OK or ERROR, after performAction has already returned.
 */
package com.solvelia.android.library.cordovaplugin.action.offlinearea;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.offline.OfflineAreaCreatedCallBack;
import com.solvelia.android.library.offline.TMOfflineRegion;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Createarea implements Action {

	private static final String TAG = "OfflineArea.CreateArea";

	@Override
	public boolean keepCallBack() {
		return false;
	}

	@Override
	public void performAction(final ActionCallBack callBack) {

		try {
			final CordovaArgs jsonArgs = callBack.getArgs();

			// Argument 2 is read as a string and then parsed, so the area must arrive as
			// serialized JSON text, not as a JSON object.
			JSONObject jsonObject = new JSONObject(jsonArgs.getString(2));

			final long areaId = jsonObject.getLong("id");
			JSONObject regionJson = jsonObject.getJSONObject("region");
			JSONObject neJson = regionJson.getJSONObject("ne");
			JSONObject swJson = regionJson.getJSONObject("sw");

			// The builder includes both corner points and takes the box spanning them.
			LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(neJson.getDouble("latitude"), neJson.getDouble("longitude")))
												.include(new LatLng(swJson.getDouble("latitude"), swJson.getDouble("longitude")))
												.build();

			// Each callback method answers the request, so one result is sent for each call the
			// offline manager makes to either method.
			callBack.getActivity().getOfflineManager().createArea(areaId, bounds, new OfflineAreaCreatedCallBack() {
				@Override
				public void offlineAreaCreated(TMOfflineRegion wrapper) {
					callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
				}

				@Override
				public void offlineAreaFailed(TMOfflineRegion wrapper) {
					callBack.actionComplete(new PluginResult(PluginResult.Status.ERROR));
				}
			});
		} catch (JSONException e) {
			callBack.actionComplete( ActionJsonException.send(TAG, e) );
		}

	}
}
