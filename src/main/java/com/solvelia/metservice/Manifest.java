/*
 * Holds the app's C2D_MESSAGE permission name, scoped under the app's package.
 */
package com.solvelia.metservice;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solvelia.metservice.permission.C2D_MESSAGE";
    }
}
