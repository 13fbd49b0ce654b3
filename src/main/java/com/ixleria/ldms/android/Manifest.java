/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ixleria.ldms.android;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixleria.ldms.android.permission.C2D_MESSAGE";
    }
}
