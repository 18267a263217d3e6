// Stand-in for android-maps-extensions, written for this project because the real library needs Google
// Play services maps on a device host, which these machines lack. Only what the app calls.
package com.androidmapsextensions;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

    private StandInMap extendedMap;

    public GoogleMap getExtendedMap() {
        if (extendedMap == null) {
            extendedMap = new StandInMap(getMap());
        }
        return extendedMap;
    }
}
