package com.galsanor.stations;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.StandInMap;
import com.androidmapsextensions.SupportMapFragment;
import com.galsanor.R;
import com.galsanor.host.Host;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

/** Shared setup for the station tests: a fresh backend, Alice signed in, the device in downtown Seattle. */
public abstract class StationsBase {

    static final double LAT = 47.6062, LNG = -122.3321;

    Backend backend;

    @Before
    public void setUpHost() {
        backend = Host.backend();
        backend.reset();
        Host.signIn(1);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location here = new Location(provider);
            here.setLatitude(LAT);
            here.setLongitude(LNG);
            here.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(here);
        }
    }

    /** The Stations tab's activity, started as the tab host starts it, with its first fetch answered. */
    Stations openStations() {
        Stations s = Robolectric.buildActivity(Stations.class).setup().get();
        Host.idleUntil(() -> !map(s).getMarkers().isEmpty(), 10000);
        return s;
    }

    static StandInMap map(Stations s) {
        return (StandInMap) ((SupportMapFragment) s.getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
    }

    static Marker marker(Stations s, String title) {
        for (Marker m : map(s).getMarkers()) {
            if (m.getTitle().equals(title)) {
                return m;
            }
        }
        return null;
    }

    /** Types the keyword into the search bar and presses Enter, then waits for the results. */
    static void search(Stations s, String keyword) {
        EditText box = (EditText) s.findViewById(R.id.searchBar);
        box.setFocusable(true);
        box.setFocusableInTouchMode(true);
        box.requestFocus();
        box.setText(keyword);
        ShadowToast.reset();
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitSearch();
    }

    /** Waits until the search's progress dialog is gone (the answer has been placed on the map). */
    static void awaitSearch() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        Host.idleUntil(() -> !d.isShowing(), 10000);
    }

    static <T extends Activity> T next(Activity from) {
        T a = Host.nextStarted(from);
        return a;
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static List<Marker> markers(Stations s) {
        return map(s).getMarkers();
    }
}
