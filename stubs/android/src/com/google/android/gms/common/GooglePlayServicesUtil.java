// Stand-in for Google Play services (play-services-base), written for this project because the real
// library needs a device host with Play services, which these machines lack. Only what the app calls.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Play services are always reported as available here. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
