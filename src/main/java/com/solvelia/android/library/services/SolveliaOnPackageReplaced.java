package com.solvelia.android.library.services;

/**
 * After an app update (MY_PACKAGE_REPLACED), restarts what SolveliaOnDeviceBoot restarts after
 * boot; that receiver's work does not depend on the broadcast's action.
 */
public class SolveliaOnPackageReplaced extends SolveliaOnDeviceBoot {
}
