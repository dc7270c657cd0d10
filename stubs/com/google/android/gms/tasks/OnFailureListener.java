package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/**
 * Stand-in for the device services host's task failure listener.
 */
public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
