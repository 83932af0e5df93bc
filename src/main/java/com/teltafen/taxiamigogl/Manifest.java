/*
 * Holds the CALL_PRIVILEGED permission-name string, nested like the platform's
 * Manifest.permission.
 */
package com.teltafen.taxiamigogl;

public final class Manifest {

    public static final class permission {

        public static final String CALL_PRIVILEGED = "android.permission.CALL_PRIVILEGED";

    }

}
