/*
 * Contract for a marker animation that AnimatableMarkerViewManager starts on a marker and later
 * cancels, each with an optional callback.
 */
package com.solvelia.android.library.annotations.animatedmarkerview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Marker;

public interface MarkerViewAnimation {
    void startAnimation(@NonNull Marker baseMarker, @Nullable Runnable onAnimationCompletion);
    boolean cancelAnimation(@Nullable Runnable onAnimationCompletion);
}
