/*
 * Generic one-method callback receiving the error of a failed operation.
 */
package com.solvelia.android.library.net.callbacks;

public interface FailCallback<T> {
    void onFail(T error);
}
