package com.google.android.gms.tasks;

/**
 * Stand-in for the device services host's task success listener.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
