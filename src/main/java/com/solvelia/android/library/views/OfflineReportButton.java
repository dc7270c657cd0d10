/*
 * Drives the offline-reports button and its count badge. The cloud icon and the badge tint follow
 * the server connection, and the count comes from the extras under OFFLINE_COUNT_KEY. A
 * pending-changes flag can swap the badge for an attention icon. The whole layout is shown only
 * while the screen is showing and the count is not zero, taps on the button or the badge send a
 * MainMapOpenOfflineReports event, and the count is kept across instance-state saves.
 */
package com.solvelia.android.library.views;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.ViewManager;
import com.solvelia.android.library.cordovaplugin.event.MainMapOpenOfflineReports;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;

import solvelia.com.library.android.cordova.R;

/**
 * Offline report button
 *
 */
public class OfflineReportButton extends SolveLiaViewState {
    private static final String TAG = "OfflineReportButton";

    private final TextView reportsCount;
    /** The badge's own background, put back when an error clears. */
    private final Drawable countBackground;
    private Button button;
    private int offlineCount;

    public OfflineReportButton(final CordovaActivity activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState, R.id.offline_report_layout);
        if (savedInstanceState != null && savedInstanceState.containsKey(ViewManager.OFFLINE_COUNT_KEY)) {
            offlineCount = savedInstanceState.getInt(ViewManager.OFFLINE_COUNT_KEY);
        }
        button = (Button) activity.findViewById(R.id.offline_report_button);
        reportsCount = (TextView) activity.findViewById(R.id.offline_report_count);
        // The restored count is shown at once, since update rewrites only a different count.
        reportsCount.setText(offlineCount + "");
        // Captured in the constructor, before any update replaces the background, so it holds the
        // badge's original background.
        countBackground = reportsCount.getBackground();
        button.setOnClickListener(this);
        reportsCount.setOnClickListener(this);
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        // The icon and tint are set on every call, whatever the extras hold, so they follow the
        // connection flag each time.
        if (hasConnectionToServer) {
            button.setBackgroundResource(R.drawable.ic_home_page_upload_cloud_online);
            reportsCount.setBackgroundTintList(activity.getResources().getColorStateList(R.color.upload_reports_online));
        } else {
            button.setBackgroundResource(R.drawable.ic_home_page_upload_cloud_offline);
            reportsCount.setBackgroundTintList(activity.getResources().getColorStateList(R.color.upload_reports_offline));
        }
        if (extras != null && extras.containsKey(ViewManager.OFFLINE_COUNT_KEY)) {
            int offline = extras.getInt(ViewManager.OFFLINE_COUNT_KEY);
            // Equal counts are skipped. For example, 2 followed by 2 leaves the text as it is,
            // while 2 followed by 5 writes 5.
            if (offline != offlineCount) {
                offlineCount = offline;
                reportsCount.setText(offlineCount + "");
            }
        }
        // Visibility ignores the connection: with 4 pending reports the layout stays visible both
        // offline and online, and at 0 it hides.
        if (showing && offlineCount != 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        // Runs after the count step, so a true flag blanks the count written above in the same
        // call and swaps the badge for an attention icon. A false flag brings the count badge back.
        if (extras != null && extras.containsKey(ViewManager.PENDING_CHANGES_QUEUE)) {
            final boolean hasError = extras.getBoolean(ViewManager.PENDING_CHANGES_QUEUE);
            if (hasError) {
                reportsCount.setText("");
                reportsCount.setBackgroundTintMode(null);
                reportsCount.setBackgroundResource(R.drawable.ic_attention);
            } else {
                reportsCount.setText(offlineCount + "");
                reportsCount.setBackground(countBackground);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putInt(ViewManager.OFFLINE_COUNT_KEY, offlineCount);
    }

    @Override
    public void reset() {
        // Only the field is zeroed; the badge text and the visibility stay until the next update.
        // In that update a count of 0 counts as unchanged, so the text is not rewritten.
        offlineCount = 0;
    }

    @Override
    public void onClick(final View v) {
        try {
            TLog.d(TAG, "Clicked");
            new MainMapOpenOfflineReports(activity).send();
        } catch (JSONException e) {
            new SolveLiaError.Builder(TAG, "Event error", e)
                    .addTags(ErrorTags.CordovaPlugin, ErrorTags.Event, ErrorTags.View)
                    .build().send();
        }
    }
}
