package com.galsanor.stations;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.StandInMap;
import com.androidmapsextensions.SupportMapFragment;
import com.galsanor.R;
import com.galsanor.host.Host;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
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
        // A phone is in touch mode: no view takes focus until touched.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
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

    /** Changes one field of a row of the backend's state (test arrangement). */
    void set(String table, long id, String key, Object value) {
        Backend.put(backend.require(table, id), key, value);
    }

    /** The Stations tab's activity with its first fetch placed on the map. */
    static Stations openStations() {
        Stations s = Robolectric.buildActivity(Stations.class).setup().get();
        Host.idleUntil(() -> !markers(s).isEmpty(), 10000);
        return s;
    }

    static StandInMap map(Stations s) {
        return (StandInMap) ((SupportMapFragment) s.getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
    }

    static List<Marker> markers(Stations s) {
        return map(s).getMarkers();
    }

    static List<String> titles(Stations s) {
        List<String> names = new ArrayList<>();
        for (Marker m : markers(s)) {
            names.add(m.getTitle());
        }
        names.sort(null);
        return names;
    }

    static Marker marker(Stations s, String title) {
        for (Marker m : markers(s)) {
            if (m.getTitle().equals(title)) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title + " in " + titles(s));
    }

    static int icon(Marker m) {
        return ((StandInMap.StandInMarker) m).getIcon().getResourceId();
    }

    /** Types the keyword into the search bar and presses Enter, then waits for the results. */
    static void search(Stations s, String keyword) {
        EditText box = (EditText) s.findViewById(R.id.searchBar);
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        box.requestFocus();
        // Robolectric's activity reports the focused view only when told (a device does it itself).
        shadowOf(s).setCurrentFocus(box);
        box.setText(keyword);
        ShadowToast.reset();
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitSearch();
    }

    /** Waits until the search's progress dialog is gone (the answer has been placed on the map). */
    static void awaitSearch() {
        Dialog d = ShadowDialog.getLatestDialog();
        Host.idleUntil(() -> !d.isShowing(), 10000);
    }

    /** Opens the filter screen from the map, as the filters button does. */
    static SearchFilters openFilters(Stations s) {
        s.findViewById(R.id.searchFilters).performClick();
        ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SearchFilters.class, started.intent).setup().get();
    }

    /** Hands the filter screen's result back to the map, as the system does when it closes. */
    static void back(Stations s, SearchFilters f) {
        shadowOf(s).receiveResult(new Intent(s, SearchFilters.class), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
    }

    /** The next activity started by from, built; then idled until cond holds for it. */
    static <T extends Activity> T next(Activity from, java.util.function.Predicate<T> cond) {
        T a = Host.nextStarted(from);
        if (a != null) {
            Host.idleUntil(() -> cond.test(a), 10000);
        }
        return a;
    }

    static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int rows(Activity a, int id) {
        return ((LinearLayout) a.findViewById(id)).getChildCount();
    }
}
