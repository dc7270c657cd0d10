/*
 * Shows the map-layers button whenever the screen is showing, whatever the connection state, and
 * sends a MainmapSidePanel event when it is tapped; the button keeps no state, so saving and reset
 * do nothing.
 */
package com.solvelia.android.library.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.event.MainmapSidePanel;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;

import solvelia.com.library.android.cordova.R;

/**
 * Layers button view handler
 *
 */
public class LayersButton extends SolveLiaViewState {

    private static final String TAG = "LayersButton";

    public LayersButton(final CordovaActivity activity,
                        final Bundle savedInstanceState) {
        super(activity, savedInstanceState, R.id.map_layers_button);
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
            TLog.d(TAG, "Layers button Clicked");
            // The click changes no view here and only emits the event. A JSONException is reported
            // with the JSON tag in addition to the plugin, event and view tags.
            new MainmapSidePanel(activity).send();
        } catch (JSONException e) {
            new SolveLiaError.Builder(TAG, "Event error", e)
                    .addTags(ErrorTags.CordovaPlugin, ErrorTags.Event,
                            ErrorTags.View, ErrorTags.JSON)
                    .build().send();
        }
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        if (showing) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
