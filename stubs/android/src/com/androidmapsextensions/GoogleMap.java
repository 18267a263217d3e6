// Stand-in for android-maps-extensions, written for this project because the real library needs Google
// Play services maps on a device host, which these machines lack. Only what the app calls.
package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

public interface GoogleMap {

    int MAP_TYPE_NONE = 0;
    int MAP_TYPE_NORMAL = 1;
    int MAP_TYPE_SATELLITE = 2;
    int MAP_TYPE_TERRAIN = 3;
    int MAP_TYPE_HYBRID = 4;

    Marker addMarker(MarkerOptions options);

    void animateCamera(CameraUpdate update);

    void clear();

    CameraPosition getCameraPosition();

    Projection getProjection();

    UiSettings getUiSettings();

    void moveCamera(CameraUpdate update);

    void setClustering(ClusteringSettings settings);

    void setInfoWindowAdapter(InfoWindowAdapter adapter);

    void setMapType(int type);

    void setMyLocationEnabled(boolean enabled);

    void setOnCameraChangeListener(OnCameraChangeListener listener);

    void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

    interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
