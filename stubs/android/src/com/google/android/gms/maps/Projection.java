// Stand-in for Google Maps Android API v2 (play-services-maps), written for this project because the
// real library needs a device host with Play services and a map renderer, which these machines lack.
// Only what the app calls; nothing is drawn.
// The visible region is worked out from the camera (Web Mercator, 256-pixel tiles) for a fixed
// view of GoogleMap.VIEW_WIDTH x GoogleMap.VIEW_HEIGHT pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LAT = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double size = worldSize(camera.zoom);
        double cx = x(camera.target.longitude, size);
        double cy = y(camera.target.latitude, size);
        LatLng farLeft = fromPixels(cx - width / 2.0, cy - height / 2.0, size);
        LatLng farRight = fromPixels(cx + width / 2.0, cy - height / 2.0, size);
        LatLng nearLeft = fromPixels(cx - width / 2.0, cy + height / 2.0, size);
        LatLng nearRight = fromPixels(cx + width / 2.0, cy + height / 2.0, size);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    static float clampZoom(float zoom) {
        return Math.max(2f, Math.min(21f, zoom));
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double x(double longitude, double size) {
        return (longitude + 180.0) / 360.0 * size;
    }

    static double y(double latitude, double size) {
        double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude)));
        return (1.0 - Math.log(Math.tan(Math.PI / 4.0 + phi / 2.0)) / Math.PI) / 2.0 * size;
    }

    static LatLng fromPixels(double x, double y, double size) {
        double n = Math.PI * (1.0 - 2.0 * y / size);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / size * 360.0 - 180.0);
    }
}
