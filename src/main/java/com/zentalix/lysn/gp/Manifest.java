/*
 * Builds the C2D_MESSAGE permission name by prefixing the app's package name.
 */
package com.zentalix.lysn.gp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zentalix.lysn.gp" +".permission.C2D_MESSAGE";
    }
}
