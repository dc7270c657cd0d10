/*
 * Keeps the make-report button in one of three states, Initial, Location and ViewOnly, and swaps
 * its icon to match. Each change made through setState sends a MainMapStateChanged event carrying
 * the state's name. Map clicks and location updates arriving through update, and taps arriving
 * through onClick, drive the transitions. The current state is read through getCurrentState and is
 * saved as its enum ordinal.
 */
package com.solvelia.android.library.views;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.ViewManager;
import com.solvelia.android.library.cordovaplugin.event.MainMapStateChanged;
import com.solvelia.android.library.cordovaplugin.event.MainmapMakeReport;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;

import org.json.JSONException;

import solvelia.com.library.android.cordova.R;

/**
 * Make report button view handler
 *
 */
public class MakeReportButton extends SolveLiaViewState {

    private static final String TAG = "makeReportButton";

    private final ImageButton button;
    private STATE currentState = STATE.Initial;

    public MakeReportButton(final CordovaActivity activity,
                            final Bundle savedInstanceState) {
        super(activity, savedInstanceState, R.id.make_report_button);
        button = (ImageButton) view;
        final int drawable = R.drawable.make_report3x;
        button.setImageDrawable(activity.getResources().getDrawable(drawable));
        // Restoring goes through setState, so a saved ViewOnly or Location state is announced
        // again with an event and gets its icon. A saved Initial matches the starting field and
        // changes nothing.
        if (savedInstanceState != null && savedInstanceState.containsKey(ViewManager.STATE_KEY)) {
            final int index = savedInstanceState.getInt(ViewManager.STATE_KEY);
            setState(STATE.values()[index]);
        }
    }

    private void setState(final STATE state) {
        synchronized (currentState) {
            // Setting the same state again does nothing: no event is sent and nothing is redrawn.
            if (state != currentState) {
                currentState = state;

                try {
                    new MainMapStateChanged(activity, currentState.name()).send();
                } catch (final JSONException e) {
                    new SolveLiaError.Builder(TAG, "Event error", e)
                            .addTags(ErrorTags.CordovaPlugin, ErrorTags.Event,
                                    ErrorTags.View, ErrorTags.JSON)
                            .build().send();
                }
                // Location shows the plus icon; Initial, ViewOnly and any other state fall back to
                // the plain icon that the constructor sets.
                final int drawable;
                switch (currentState) {
                    case Location:
                        drawable = R.drawable.make_report_plus3x;
                        button.setImageDrawable(activity.getResources().getDrawable(drawable));
                        button.postInvalidate();
                        break;
                    case Initial:
                    case ViewOnly:
                    default:
                        drawable = R.drawable.make_report3x;
                        button.setImageDrawable(activity.getResources().getDrawable(drawable));
                        button.postInvalidate();
                        break;
                }
            }
        }
    }

    public STATE getCurrentState() {
        return currentState;
    }

    /**
     * True enters Location and false enters ViewOnly; this method never returns the button to
     * Initial.
     */
    public void setButtonState(final boolean buttonState) {
        if (buttonState == true) {
            setState(STATE.Location);
        } else {
            setState(STATE.ViewOnly);
        }
    }

    @Override
    public void update(final boolean showing, final boolean hasConnectionToServer, @Nullable final Bundle extras) {
        if (extras != null) {
            if (extras.containsKey(ViewManager.LOCATION_CHANGE_KEY)) {
                final Location location = extras.getParcelable(ViewManager.LOCATION_CHANGE_KEY);
                // Any location update moves the button out of Initial into ViewOnly, and leaves
                // the other two states alone.
                if (currentState == STATE.Initial) {
                    setState(STATE.ViewOnly);
                }
            }

            // A map click toggles between Location and ViewOnly, and from Initial it goes to
            // Location. When both keys arrive together, an Initial button first becomes ViewOnly
            // and then the click turns it into Location.
            if (extras.containsKey(ViewManager.MAP_CLICK_KEY)) {
                if (currentState == STATE.Location) {
                    setState(STATE.ViewOnly);
                } else {
                    setState(STATE.Location);
                }
            }
        }

        if (showing) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // The ordinal ties saved bundles to the order of the enum constants, so reordering STATE
        // would restore a different state.
        savedInstanceState.putInt(ViewManager.STATE_KEY, currentState.ordinal());
    }

    @Override
    public void reset() {
        // Assigns the field directly instead of calling setState, so reset sends no state-change
        // event.
        currentState = STATE.Initial;
        button.setImageDrawable(activity.getResources().getDrawable(R.drawable.make_report3x));
    }

    @Override
    public void onClick(final View view) {
        try {
            // The first tap arms the button by entering Location; only a tap made while already in
            // Location sends MainmapMakeReport.
            if (currentState == STATE.Location) {
                new MainmapMakeReport(activity).send();
            } else {
                setState(STATE.Location);
            }
        } catch (final JSONException e) {
            new SolveLiaError.Builder(TAG, "Event error", e)
                    .addTags(ErrorTags.CordovaPlugin, ErrorTags.Event,
                            ErrorTags.View, ErrorTags.JSON)
                    .build().send();
        }
    }

    public enum STATE {
        Initial,
        Location,
        ViewOnly
    }
}
