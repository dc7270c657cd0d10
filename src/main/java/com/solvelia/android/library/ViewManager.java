/*
 * Owns the map screen's overlay widgets and keeps them in step with app state. onCreate builds
 * each widget from the saved state and keeps it in a list. refreshViews reads whether the map is
 * shown and whether the server is reachable, then updates every widget on the UI thread, first
 * resizing the risk banner space. The lifecycle, network and location callbacks funnel into
 * refreshViews, and onPause and onSaveInstanceState are passed on to each widget.
 */
package com.solvelia.android.library;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvelia.android.library.net.AppState;
import com.solvelia.android.library.utils.TLog;
import com.solvelia.android.library.views.BackToLocationButton;
import com.solvelia.android.library.views.CompassButton;
import com.solvelia.android.library.views.FeedButton;
import com.solvelia.android.library.views.LayersButton;
import com.solvelia.android.library.views.MakeReportButton;
import com.solvelia.android.library.views.OfflineModeBar;
import com.solvelia.android.library.views.OfflineReportButton;
import com.solvelia.android.library.views.SearchButton;
import com.solvelia.android.library.views.SettingsButton;
import com.solvelia.android.library.views.SolveLiaViewState;

import java.util.ArrayList;
import java.util.Iterator;

import solvelia.com.library.android.cordova.R;

public class ViewManager implements SolveliaServiceManager {

    private static final String TAG = "ViewManager";

    /**
     * Prefix for the bundle keys used in saved state and in refresh extras.
     */
    public static final String KEY_BASE = "com.solvelia.bundle.buttonmanager";
    public static final String STATE_KEY = KEY_BASE + ".state";
    public static final String SEARCH_ACTIVE_KEY = KEY_BASE + ".search_show";
    public static final String SEARCH_PARAMS_KEY = KEY_BASE + ".search_params";
    public static final String OFFLINE_COUNT_KEY = KEY_BASE + ".offline_report_count";
    public static final String OFFLINE_TEXT_KEY = KEY_BASE + ".ofline_text";
    public static final String OFFLINE_MAP_KEY = KEY_BASE + ".offline_map_displayed";
    public static final String MAINTENANCE_TEXT_KEY = KEY_BASE + ".maintenance_text";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String UNREAD_KEY = KEY_BASE + ".unread";
    public static final String LOCATION_CHANGE_KEY = KEY_BASE + ".location_change";
    public static final String MAP_CLICK_KEY = KEY_BASE + ".map_click";
    public static final String PENDING_CHANGES_QUEUE = "pending_changes_queue";

    /**
     * In dp; applied only while a risk banner height is set.
     */
    private static final float RISK_BANNER_TOP_MARGIN = 15f;
    private final ArrayList<SolveLiaViewState> views = new ArrayList<>();
    /**
     * Height of the risk banner in dp; 0 collapses both its space and its margin.
     */
    private float riskBannerHeight = 0f;
    private final CordovaActivity activity;

    private CompassButton compassButton;
    private MakeReportButton makeReportButton;

    public ViewManager(CordovaActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // List order is the order in which widgets are updated, paused and saved.
        views.add(new BackToLocationButton(activity, savedInstanceState));
        views.add(new FeedButton(activity, savedInstanceState));
        views.add(new SettingsButton(activity, savedInstanceState));
        views.add(new LayersButton(activity, savedInstanceState));
        views.add(new SearchButton(activity, savedInstanceState));
        views.add(new OfflineModeBar(activity, savedInstanceState));
        views.add(new OfflineReportButton(activity, savedInstanceState));
        // The compass and report buttons are also kept in fields, which are set only here, for
        // direct access.
        compassButton = new CompassButton(activity, savedInstanceState);
        views.add(compassButton);
        makeReportButton = new MakeReportButton(activity, savedInstanceState);
        views.add(makeReportButton);
    }


    @Override
    public void onStart() {

    }


    @Override
    public void onResume() {
        refreshViews(null);
    }


    @Override
    public void onPause() {
        for (SolveLiaViewState vs : views) {
            vs.onPause();
        }
    }


    public void setRiskBannerHeight(float riskBannerHeight) {
        this.riskBannerHeight = riskBannerHeight;
        refreshViews(null);
    }

    /**
     * The extras carry event-specific values, such as a location under LOCATION_CHANGE_KEY, and
     * are passed unchanged to every widget; null means a plain refresh.
     */
    public void refreshViews(final Bundle extras) {
        long start = System.currentTimeMillis();
        logRefresh(extras);
        // Both flags are read on the calling thread before the UI work, so every widget sees the
        // same values in one pass.
        final boolean isShown = activity.getMapmanager().isShown();
        final boolean isOnline = AppState.getInstance().isServerAvailable();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRiskBannerHeight();
                for (SolveLiaViewState vs : views) {
                    vs.update(isShown, isOnline, extras);

                }
            }
        });
        long end = System.currentTimeMillis();
        // runOnUiThread runs inline only on the UI thread, so the 50 ms warning includes the
        // widget updates only then; otherwise it times just the logging and the state reads.
        if ((end-start)>50) {
            TLog.w(TAG, "RefreshViews took: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Refreshes only the compass, and only while the map is shown, without a full pass over all
     * widgets.
     */
    public void updateCompass() {
        final boolean isShown = activity.getMapmanager().isShown();
        final boolean isOnline = AppState.getInstance().isServerAvailable();
        if(isShown) {
            activity.runOnUiThread(() ->
                compassButton.update(isShown, isOnline, null)
            );
        }
    }

    public MakeReportButton getMakeReportButton() {
        return makeReportButton;
    }


    @Override
    public void reset() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SolveLiaViewState vs : views) {
                    vs.reset();
                }
                // Because this runs on the UI thread, the refresh performs its widget updates
                // immediately after the resets.
                refreshViews(null);
            }
        });
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void locationChanged(Location location) {
        Bundle extras = new Bundle();
        extras.putParcelable(LOCATION_CHANGE_KEY, location);
        refreshViews(extras);
    }

    @Override
    public void networkStateChanged() {
        refreshViews(null);
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        for (SolveLiaViewState vs : views) {
            vs.onSaveInstanceState(bundle);
        }
    }

    private void logRefresh(Bundle extras) {

        try {
            TLog.d(TAG, "Refreshing Views");

            if (extras == null) {
                TLog.v(TAG, "No Extras");
            } else {
                Iterator<String> it = extras.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();

                    // A null value for a key would throw here; the catch below logs it so that
                    // logging does not stop the refresh.
                    TLog.v(TAG, "\t" + key + ": " + extras.get(key).toString());
                }
            }
        } catch (NullPointerException e) {
            TLog.e(TAG, e);
        }
    }

    private void updateRiskBannerHeight() {
        float displayScale = activity.getResources().getDisplayMetrics().density;

        RelativeLayout mainView = activity.findViewById(R.id.mainview);
        View riskBannerSpace = activity.findViewById(R.id.risk_banner_space);
        RelativeLayout.LayoutParams riskBannerLayout = (RelativeLayout.LayoutParams) riskBannerSpace.getLayoutParams();
        // Values in dp are scaled to pixels. For example, height 40 at density 2 gives an 80 px
        // space with a 30 px top margin, and height 0 gives 0 for both.
        riskBannerLayout.topMargin = (int)((riskBannerHeight != 0f) ? (RISK_BANNER_TOP_MARGIN * displayScale) : 0f);
        riskBannerLayout.height = (int)(riskBannerHeight * displayScale);
        mainView.updateViewLayout(riskBannerSpace, riskBannerLayout);
    }
}
