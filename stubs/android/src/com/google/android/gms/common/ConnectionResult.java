// Stand-in for Google Play services (play-services-base), written for this project because the real
// library needs a device host with Play services, which these machines lack. Only what the app calls.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private ConnectionResult() {
    }
}
