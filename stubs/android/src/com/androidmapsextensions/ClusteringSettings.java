// Stand-in for android-maps-extensions, written for this project because the real library needs Google
// Play services maps on a device host, which these machines lack. Only what the app calls.
package com.androidmapsextensions;

public class ClusteringSettings {

    private boolean addMarkersDynamically;
    private boolean enabled = true;
    private ClusterOptionsProvider clusterOptionsProvider;

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        this.clusterOptionsProvider = provider;
        return this;
    }

    public boolean isAddMarkersDynamically() {
        return addMarkersDynamically;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ClusterOptionsProvider getClusterOptionsProvider() {
        return clusterOptionsProvider;
    }
}
