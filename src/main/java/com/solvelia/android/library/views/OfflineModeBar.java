/*
 * Shows a bar with an offline message while the screen is showing and there is no server
 * connection. It keeps two texts, one for offline and one for maintenance, which start as fixed
 * English strings. Either the saved state or the extras passed to update can replace both texts,
 * and the maintenance flag in AppState decides which one is displayed.
 */
package com.solvelia.android.library.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.ViewManager;
import com.solvelia.android.library.net.AppState;

import solvelia.com.library.android.cordova.R;

/**
 * Offline mode bar
 *
 */
public class OfflineModeBar extends SolveLiaViewState {
    private static final String TAG = "OfflineModeBar";

    private final TextView textView;
    private String offlineText = "Working Offline";
    private String maintenanceText = "Server Under Maintenance";

    public OfflineModeBar(final CordovaActivity activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState, R.id.offlinebar);
        textView = (TextView) view.findViewById(R.id.offlinebar_text);

        // The maintenance text is read only when the offline key is present, because
        // updateTextStorage reads both keys together.
        if (savedInstanceState != null && savedInstanceState.containsKey(ViewManager.OFFLINE_TEXT_KEY)) {
            updateTextStorage(savedInstanceState);
        }
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        if (extras != null && extras.containsKey(ViewManager.OFFLINE_TEXT_KEY)) {
            updateTextStorage(extras);
        }

        if (showing && !hasConnectionToServer) {
            // The text is chosen again on each visible update, so a change in the maintenance flag
            // shows up without new extras.
            updateTextViewText();
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putString(ViewManager.OFFLINE_TEXT_KEY, offlineText);
        savedInstanceState.putString(ViewManager.MAINTENANCE_TEXT_KEY, maintenanceText);
    }

    @Override
    public void reset() {
        // Only hides the bar; the stored texts stay for the next time it is shown.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
    }

    private void updateTextStorage(final Bundle bundle) {
        offlineText = bundle.getString(ViewManager.OFFLINE_TEXT_KEY);
        maintenanceText = bundle.getString(ViewManager.MAINTENANCE_TEXT_KEY);
        updateTextViewText();
    }

    private void updateTextViewText() {
        if (AppState.getInstance().isInMaintenance()) {
            textView.setText(maintenanceText);
        } else {
            textView.setText(offlineText);
        }
    }
}
