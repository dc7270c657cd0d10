/*
 * Recentres the map on the device's last known location when the back-to-location button is
 * tapped, then announces the move with a BackToLocation event. update keeps the button visible
 * only while the screen is showing and the map manager reports that it is not tracking, so the
 * button appears once the camera has left the followed position. The button keeps no state, so
 * saving and reset do nothing.
 */
package com.solvelia.android.library.views;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.TMLocationManager;
import com.solvelia.android.library.cordovaplugin.event.BackToLocation;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;

import solvelia.com.library.android.cordova.R;

/**
 * Back to location button handler
 *
 */
public class BackToLocationButton extends SolveLiaViewState {

    private static final String TAG = "BackToLocationButton";

    public BackToLocationButton(final CordovaActivity activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState, R.id.back_to_location_button);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void onClick(final View view) {
        TLog.d(TAG, "BackToLocation button Clicked");
        activity.getLocationManager();
        // A null location, for example before any fix, makes the click do nothing: there is no
        // move and no event.
        final Location location = TMLocationManager.getLocation(activity);

        if (location != null) {
            final LatLng latLng = new LatLng(location.getLatitude(),
                    location.getLongitude());
            // A JSONException raised in this block is reported as a tagged error instead of
            // leaving the click handler. If sending the event is what fails, the map move has
            // already been made.
            try {
                activity.getMapmanager().moveTo(latLng);
                //send back to location event
                new BackToLocation(activity).send();
            } catch (final JSONException e) {
                new SolveLiaError.Builder(TAG, "Event error", e)
                        .addTags(ErrorTags.CordovaPlugin, ErrorTags.Event,
                                ErrorTags.View)
                        .build().send();
            }
        }
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        if (showing && !activity.getMapmanager().isTracking()) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
