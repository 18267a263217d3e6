// Stand-in for android-maps-extensions, written for this project because the real library needs Google
// Play services maps on a device host, which these machines lack. Only what the app calls.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {

    ClusterOptions getClusterOptions(List<Marker> markers);
}
