package com.galsanor.favorites;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.StandInMap;
import com.androidmapsextensions.SupportMapFragment;
import com.galsanor.R;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;
import com.galsanor.host.ShadowLocalActivityManager;
import com.galsanor.main.Main;
import com.galsanor.stations.StationView;
import com.galsanor.stations.Stations;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Shared setup for the favourite and review tests: a fresh backend, Alice (user 1, favourite
 * location 101) signed in, the tab host, and the ways a user reaches the station screens.
 */
public abstract class FavoritesHost {

    /** Pike Place Market Garage, location 101, Alice's seeded favourite. */
    public static final double PIKE_LAT = 47.6097, PIKE_LNG = -122.3425;

    protected Backend backend;
    protected Context app;
    /** Alice's login token, as Login stores it. */
    protected String token;

    @Before
    public void setUpHost() {
        backend = Host.backend();
        backend.reset();
        token = Host.signIn(1);
        app = RuntimeEnvironment.getApplication();
        // The updates pager is for a new version only; this install has seen it.
        app.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE).edit()
                .putInt("version", NotificationTasks.getVersionCode(app)).commit();
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Gives the device a fix (GPS and network) at lat/lng. */
    protected void placeDevice(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location here = new Location(provider);
            here.setLatitude(lat);
            here.setLongitude(lng);
            here.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(here);
        }
    }

    protected static void waitFor(BooleanSupplier cond) {
        assertTrue(Host.idleUntil(cond, 20000));
    }

    protected static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The Charge tab of a freshly started tab host. */
    protected Charge chargeTab() {
        Robolectric.buildActivity(Main.class).setup();
        Host.idleUntil(() -> false, 300);
        return (Charge) ShadowLocalActivityManager.tab("tabCharge");
    }

    /** The Charge tab's station screen for a typed station id, once the favourite state is known. */
    protected Charge atCharger(String stationId) {
        Charge c = chargeTab();
        c.findViewById(R.id.manualStationBtn).performClick();
        ((EditText) c.findViewById(R.id.stationIDBox)).setText(stationId);
        c.findViewById(R.id.manaualStationIdSubmit).performClick();
        waitFor(() -> shown(c, R.id.addLocation) || shown(c, R.id.removeFromMyLocations));
        return c;
    }

    /** The Stations tab (the device needs a fix), with its markers loaded. */
    protected Stations stationsTab() {
        Robolectric.buildActivity(Main.class).setup();
        Main.mTabHost.setCurrentTabByTag("tabStations");
        Stations s = (Stations) ShadowLocalActivityManager.tab("tabStations");
        waitFor(() -> !map(s).getMarkers().isEmpty());
        return s;
    }

    protected static StandInMap map(Stations s) {
        return (StandInMap) ((SupportMapFragment) s.getSupportFragmentManager().findFragmentById(R.id.map))
                .getExtendedMap();
    }

    /** Station details opened from the map marker's info window, once the location is shown. */
    protected static StationView details(Stations s, String locationName) {
        for (Marker m : map(s).getMarkers()) {
            if (m.getTitle().equals(locationName)) {
                map(s).tapInfoWindow(m);
                StationView v = Host.nextStarted(s);
                waitFor(() -> shown(v, R.id.details));
                return v;
            }
        }
        throw new AssertionError("no marker " + locationName);
    }
}
