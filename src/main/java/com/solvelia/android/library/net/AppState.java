package com.solvelia.android.library.net;

import android.content.Context;
import android.support.annotation.Nullable;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.event.networkconnection.OnStateChange;
import com.solvelia.android.library.utils.TLog;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Set of TM app states, used to send OnStateChange Cordova events.
 *
 */
public class AppState {

    /**
     * Names of app states that can be used in the cordova event json objects.
     */
    public static enum State {
        MAINTENANCE,
        POORCONNECTIVITY,
        FORCEUPGRADE,
        OFFLINE;

        public String getCordovaName() {
            return this.name().toLowerCase(Locale.US);
        }

        @Nullable
        public static State forCordovaName(final String cordovaName) {
            for (final State s : values()) {
                // Matching ignores case, and an unknown name returns null. A null name throws
                // NullPointerException.
                if (s.getCordovaName().equals(cordovaName.toLowerCase(Locale.US))) {
                    return s;
                }
            }
            return null;
        }
    }

    private static final String TAG = "AppState";

    /**
     * Holds only the states that are currently on. The server counts as available only while this
     * set is empty.
     */
    private Set<State> badStates = new HashSet<>();

    private AppState() {
    }

    private static AppState instance;
    private static final Object LOCK = new Object();

    public static AppState getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (LOCK) {
            if (instance != null) {
                return instance;
            }

            instance = new AppState();
            return instance;
        }
    }

    public synchronized boolean isServerAvailable() {
        return badStates.isEmpty();
    }

    public synchronized boolean isOffline() {
        return badStates.contains(State.OFFLINE);
    }

    public synchronized boolean isInMaintenance() {
        return badStates.contains(State.MAINTENANCE);
    }

    /**
     * Sets the state to on or off and sends an OnStateChange event to the cordova code with the state<br/>
     * If any bad state remains afterwards, a server connection check is scheduled.
     */
    public synchronized AppState setState(final State state,
                                          final boolean isOn,
                                          final Context context) {
        // Acts only on a real change. Repeating the current value sends no event, schedules no
        // check and does not notify the activity.
        if (badStates.contains(state) != isOn) {
            if (isOn) {
                badStates.add(state);
            } else {
                badStates.remove(state);
            }
            TLog.d(TAG, "Set state: " + state.getCordovaName() + " to " + isOn);
            // With no activity alive (a request from a background service) there is no one to tell.
            final CordovaActivity activity = CordovaActivity.getInstance();
            if (activity != null) {
                new OnStateChange(activity, state, isOn).send();
            }
            // Any remaining bad state schedules a check, OFFLINE included.
            if (!isServerAvailable()) {
                ServerAPI.getInstance(context).checkServerConnection(context);
            }
            if (activity != null) {
                activity.notifyConnectivityChanged();
            }
        }
        // Returns this so calls can be chained, as ServerAPI.checkServerStatus does.
        return this;
    }
}
