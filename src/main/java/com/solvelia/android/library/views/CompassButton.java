/*
 * Shows a compass button that turns against the map bearing, hides it when the map points north
 * and resets the map to north when tapped; all view work runs on the UI thread through
 * runOnUiThread.
 */
package com.solvelia.android.library.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.solvelia.android.library.CordovaActivity;

import solvelia.com.library.android.cordova.R;

/**
 * Compass button view handler
 *
 */
public class CompassButton extends SolveLiaViewState {

    private static final String TAG = "CompassButton";

    // Stored compass state.
    private float targetBearing = 0f;

    public CompassButton(final CordovaActivity activity,
                         final Bundle savedInstanceState) {
        super(activity, savedInstanceState, R.id.compass_button);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void onClick(final View view) {
        activity.runOnUiThread(() -> activity.getMapmanager().resetNorth());
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        activity.runOnUiThread(() -> {
            if (showing) {
                final double bearing = activity.getMapmanager().getBearing();
                // The icon turns opposite to the map: a bearing of 90 gives 270, and a bearing of
                // 0 gives 360, which the check below treats as north.
                targetBearing = 360f - (float) bearing;
                // The cast drops the fraction first. A bearing of 359.7 gives 0.3, which truncates
                // to 0 and hides the button; a bearing of 0.5 gives 359.5, which truncates to 359
                // and keeps it shown.
                if ((int) targetBearing % 360 == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                view.setRotation(targetBearing);
            } else {
                view.setVisibility(View.GONE);
            }
        });
    }
}
