// Stand-in for Google Maps Android API v2 (play-services-maps), written for this project because the
// real library needs a device host with Play services and a map renderer, which these machines lack.
// Only what the app calls; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A move of the camera; made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera. */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
