package com.solvelia.android.library.cordovaplugin;

/** Thrown for an action name that no handler knows. */
public class UnsupportedCordovaActionException extends Exception {
    public UnsupportedCordovaActionException(String action) {
        super("Unsupported action: " + action);
    }
}
