// Stand-in for android-maps-extensions, written for this project because the real library needs Google
// Play services maps on a device host, which these machines lack. This is the map behind
// SupportMapFragment.getExtendedMap(): it keeps the markers, camera, listeners and map type the app
// gives it and draws nothing. The user* / tap* methods let a test act as the user on the map.
package com.androidmapsextensions;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class StandInMap implements GoogleMap {

    private final com.google.android.gms.maps.GoogleMap map;
    private final List<Marker> markers = new ArrayList<Marker>();
    private ClusteringSettings clusteringSettings;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    StandInMap(com.google.android.gms.maps.GoogleMap map) {
        this.map = map;
    }

    @Override
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new StandInMarker(this, options);
        markers.add(marker);
        return marker;
    }

    @Override
    public void animateCamera(CameraUpdate update) {
        map.animateCamera(update);
        cameraChanged();
    }

    @Override
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    @Override
    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    @Override
    public Projection getProjection() {
        return map.getProjection();
    }

    @Override
    public UiSettings getUiSettings() {
        return map.getUiSettings();
    }

    @Override
    public void moveCamera(CameraUpdate update) {
        map.moveCamera(update);
        cameraChanged();
    }

    /** As the real map: the camera-change listener hears of a move the app made once the frame is drawn. */
    private void cameraChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(map.getCameraPosition());
                }
            }
        });
    }

    @Override
    public void setClustering(ClusteringSettings settings) {
        clusteringSettings = settings;
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Override
    public void setMapType(int type) {
        map.setMapType(type);
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    @Override
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    @Override
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // ---- state, for tests ----

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public int getMapType() {
        return map.getMapType();
    }

    public boolean isMyLocationEnabled() {
        return map.isMyLocationEnabled();
    }

    public ClusteringSettings getClusteringSettings() {
        return clusteringSettings;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public OnCameraChangeListener getOnCameraChangeListener() {
        return onCameraChangeListener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the InfoWindowAdapter gave for the open info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- the user's hand, for tests ----

    /** As a user panning or zooming: moves the camera, then tells the camera-change listener. */
    public void userMoveCamera(CameraUpdate update) {
        map.moveCamera(update);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(map.getCameraPosition());
        }
    }

    /** As a user tapping a marker: opens its info window and returns the adapter's view. */
    public View tapMarker(Marker marker) {
        marker.showInfoWindow();
        return infoWindowView;
    }

    /** As a user tapping the open info window of the marker. */
    public void tapInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = view;
    }

    void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    /** A marker kept by StandInMap. */
    public static class StandInMarker implements Marker {
        private final StandInMap owner;
        private final LatLng position;
        private final String title;
        private final String snippet;
        private final BitmapDescriptor icon;

        StandInMarker(StandInMap owner, MarkerOptions options) {
            this.owner = owner;
            this.position = options.getPosition();
            this.title = options.getTitle();
            this.snippet = options.getSnippet();
            this.icon = options.getIcon();
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSnippet() {
            return snippet;
        }

        public BitmapDescriptor getIcon() {
            return icon;
        }

        @Override
        public void showInfoWindow() {
            owner.showInfoWindow(this);
        }

        @Override
        public void remove() {
            owner.removeMarker(this);
        }
    }
}
