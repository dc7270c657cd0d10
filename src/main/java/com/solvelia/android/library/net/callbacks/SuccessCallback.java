/*
 * Generic one-method callback receiving the result of a successful operation.
 */
package com.solvelia.android.library.net.callbacks;

public interface SuccessCallback<T> {
    void onSuccess(T result);
}
