/*
 * Creates a transparent button in code, adds it to the main view and keeps it hidden until update
 * sizes it and places it above the map centre, using a JSON object of search parameters. The
 * parameters and an active flag come from a bundle, either the saved instance state or the extras
 * passed to update, and they are saved back under the same keys. A tap sends a MainMapSearch event
 * only while the make-report button is in its Location state and the web view is not active.
 */
package com.solvelia.android.library.views;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.ViewManager;
import com.solvelia.android.library.cordovaplugin.event.MainMapSearch;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

import solvelia.com.library.android.cordova.R;

/**
 * Search button view handler
 *
 */
@Instrumented
public class SearchButton extends SolveLiaViewState {

    private final Button button;
    private final RelativeLayout mainView;
    /**
     * Display density that turns the width, height and bottom values from the parameters into
     * pixels; for example, 48 at density 2 gives 96.
     */
    final float scale;
    private final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);

    private static final String TAG = "SearchButton";

    private boolean active = false;
    private JSONObject searchParams;

    public SearchButton(final CordovaActivity activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState, new Button(activity));
        // A null bundle leaves the defaults in place: inactive, with no parameters.
        updateStateFromBundle(savedInstanceState);
        scale = activity.getResources().getDisplayMetrics().density;
        button = (Button) view;
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setVisibility(View.GONE);
        mainView = (RelativeLayout) activity.findViewById(R.id.mainview);
        mainView.addView(button, layoutParams);
    }

    @Override
    public void onClick(final View view) {
        final MakeReportButton.STATE currentState = activity.getViewManager().getMakeReportButton().getCurrentState();
        final boolean isWebViewActive = activity.getWebView().isActive();
        try {
            if (currentState == MakeReportButton.STATE.Location && !isWebViewActive) {
                TLog.d(TAG, "Clicked!");
                new MainMapSearch(activity).send();
            }
        } catch (final JSONException e) {
            new SolveLiaError.Builder(TAG, "Event error", e)
                    .addTags(ErrorTags.CordovaPlugin, ErrorTags.Event, ErrorTags.View, ErrorTags.JSON)
                    .build().send();
        }
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        try {
            updateStateFromBundle(extras);
            TLog.d(TAG, "Update called with active:" + active);
            // The button is shown only when the screen is showing, the button is active and
            // parameters are present. A missing width, height or bottom key throws a
            // JSONException, which is reported and leaves the button's visibility unchanged.
            if (showing && active && searchParams != null) {
                final int width = (int) (searchParams.getInt("width") * scale);
                final int height = (int) (searchParams.getInt("height") * scale);
                final int bottom = (int) (searchParams.getInt("bottom") * scale);
                // The centre offsets use the main view's current size, so a view that has not yet
                // been laid out gives 0 for both.
                final int mapViewCentreHeight = mainView.getHeight() / 2;
                final int mapViewCenterWidth = mainView.getWidth() / 2;
                button.setWidth(width);
                button.setHeight(height);
                layoutParams.width = width;
                layoutParams.height = height;
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The left margin centres the button horizontally, and the bottom margin lifts it
                // above the centre. In a 1080 by 1920 view with a width of 100 px and a bottom of
                // 40 px, the left margin is 540 - 50 = 490 and the bottom margin is 960 + 40 =
                // 1000.
                layoutParams.setMargins(mapViewCenterWidth - (width / 2), 0, 0, mapViewCentreHeight + bottom);
                button.setVisibility(View.VISIBLE);
                mainView.updateViewLayout(button, layoutParams);
            } else {
                button.setVisibility(View.GONE);
            }
        } catch (final JSONException e) {
            new SolveLiaError.Builder(TAG, "Event error", e)
                    .addTags(ErrorTags.View, ErrorTags.JSON)
                    .build().send();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        if (this.searchParams != null) {
            String paramsString;
            if (searchParams instanceof JSONObject) {
                paramsString = JSONObjectInstrumentation.toString(searchParams);
            }
            else {
                paramsString = searchParams.toString();
            }

            savedInstanceState.putString(ViewManager.SEARCH_PARAMS_KEY, paramsString);
        }
        savedInstanceState.putBoolean(ViewManager.SEARCH_ACTIVE_KEY, active);
    }

    @Override
    public void reset() {
        // With the parameters cleared, the next update hides the button even if active is set
        // again, until new parameters arrive.
        searchParams = null;
        active = false;
    }

    private void updateStateFromBundle(final Bundle bundle) {

        if (bundle != null) {
            try {
                if (bundle.containsKey(ViewManager.SEARCH_PARAMS_KEY)) {
                    // A parameter string that fails to parse is reported and leaves the previous
                    // parameters in place; the active flag in the same bundle is then not read
                    // either.
                    searchParams = new JSONObject(bundle.getString(ViewManager.SEARCH_PARAMS_KEY));
                }
                if (bundle.containsKey(ViewManager.SEARCH_ACTIVE_KEY)) {
                    active = bundle.getBoolean(ViewManager.SEARCH_ACTIVE_KEY);
                }
            } catch (final JSONException e) {
                new SolveLiaError.Builder(TAG, "Event error", e)
                        .addTags(ErrorTags.View, ErrorTags.JSON)
                        .build().send();
            }
        }
    }
}
