/*
 * Drives the feed button and its unread-count badge. update takes the unread count from the extras
 * under UNREAD_KEY, and the same key saves and restores the count across instance-state bundles.
 * The badge shows the number only while it is above zero. The whole layout is visible only while
 * the screen is showing and there is a server connection, and a tap on either the button or the
 * badge sends a MainmapOpenFeed event.
 */
package com.solvelia.android.library.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.ViewManager;
import com.solvelia.android.library.cordovaplugin.event.MainmapOpenFeed;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;

import solvelia.com.library.android.cordova.R;

/**
 * Open feed handler
 *
 */
public class FeedButton extends SolveLiaViewState {

    private static final String TAG = "FeedButton";

    private TextView feedCount;
    private Button button;
    private int unreadCount;

    public FeedButton(final CordovaActivity activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState, R.id.feed_layout);
        // Restores the count and its badge, since update redraws only a different count.
        if (savedInstanceState != null && savedInstanceState.containsKey(ViewManager.UNREAD_KEY)) {
            unreadCount = savedInstanceState.getInt(ViewManager.UNREAD_KEY);
        }
        button = (Button) activity.findViewById(R.id.feed_button);
        feedCount = (TextView) activity.findViewById(R.id.feed_count);
        if (unreadCount > 0) {
            feedCount.setText(unreadCount + "");
            feedCount.setVisibility(View.VISIBLE);
        }
        // Both the button and the badge use this object as their click listener, so a tap on the
        // number also opens the feed.
        button.setOnClickListener(this);
        feedCount.setOnClickListener(this);
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        if (extras != null && extras.containsKey(ViewManager.UNREAD_KEY)) {
            final int unread = extras.getInt(ViewManager.UNREAD_KEY);
            // Only a changed count touches the badge. For example, 3 followed by 3 again leaves
            // the view alone, while 3 followed by 0 hides the badge and clears its text.
            if (unread != unreadCount) {
                unreadCount = unread;
                if (unreadCount > 0 ) {
                    feedCount.setText(unreadCount + "");
                    feedCount.setVisibility(View.VISIBLE);
                } else {
                    feedCount.setVisibility(View.GONE);
                    feedCount.setText("");
                }
            }
        }
        // Visibility is decided after the count, so a count that arrives while offline is still
        // stored and drawn into the badge, even though the layout stays hidden.
        if (showing && hasConnectionToServer) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putInt(ViewManager.UNREAD_KEY, unreadCount);
    }

    @Override
    public void reset() {
        // Clears the stored count and hides the badge, so it does not outlive the count.
        if (unreadCount != 0) {
            unreadCount = 0;
            feedCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        try {
            TLog.d(TAG, "Clicked");
            // A JSONException while building or sending the event is reported as a tagged error
            // and is not thrown out of the click.
            new MainmapOpenFeed(activity).send();
        } catch (JSONException e) {
            new SolveLiaError.Builder(TAG, "Event error", e)
                    .addTags(ErrorTags.CordovaPlugin, ErrorTags.Event, ErrorTags.View)
                    .build().send();
        }
    }
}
