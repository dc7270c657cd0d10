package com.solvelia.android.library;

import android.location.Location;
import android.os.Bundle;

/**
 * A part of the app that CordovaActivity keeps in its serviceManagers and tells of every lifecycle,
 * connectivity, location and reset event.
 */
public interface SolveliaServiceManager {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onStop();

    void onRestart();

    void onResume();

    void onPause();

    void onLowMemory();

    void onDestroy();

    void reset();

    void networkStateChanged();

    void locationChanged(Location location);

    void onSaveInstanceState(Bundle outState);
}
