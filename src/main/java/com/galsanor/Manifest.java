/*
 * Constant permission name strings for cloud-message receipt and map access.
 */
package com.galsanor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.galsanor.permission.MAPS_RECEIVE";
    }
}
