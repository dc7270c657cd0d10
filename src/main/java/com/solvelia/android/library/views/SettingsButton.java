/*
 * Shows the settings button whenever the screen is showing, and sends a MainmapOpenSettings event
 * when it is tapped; the connection state and the extras are ignored, and there is no state to
 * save or reset.
 */
package com.solvelia.android.library.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.event.MainmapOpenSettings;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;

import solvelia.com.library.android.cordova.R;

public class SettingsButton extends SolveLiaViewState {

    private static final String TAG = "SettingsButton";

    public SettingsButton(final CordovaActivity activity,
                          final Bundle savedInstanceState) {
        super(activity, savedInstanceState, R.id.settings_button);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void onClick(final View view) {
        try {
            TLog.d(TAG, "Settings button Clicked");
            // A JSONException from the event is not thrown out of the click; it is reported as an
            // error tagged for the plugin, event, view and JSON areas.
            new MainmapOpenSettings(activity).send();
        } catch (JSONException e) {
            new SolveLiaError.Builder(TAG, "Event error", e)
                    .addTags(ErrorTags.CordovaPlugin, ErrorTags.Event,
                            ErrorTags.View, ErrorTags.JSON)
                    .build().send();
        }
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        // Visibility follows only the showing flag, so the button stays available while offline.
        if (showing) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
