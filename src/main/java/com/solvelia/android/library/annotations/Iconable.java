package com.solvelia.android.library.annotations;

import com.mapbox.mapboxsdk.annotations.Icon;

/**
 * Supplies a marker icon that may change over time.
 */
public interface Iconable {
    /**
     * @return the current icon, or null while there is none
     */
    Icon getIcon();

    /**
     * Told each time an Iconable's icon changes.
     */
    interface IconChangeListener {
        void iconChanged(Iconable icon);
    }
}
