/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.galtetec.fondos4khd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galtetec.fondos4khd.permission.C2D_MESSAGE";
    }
}
