/*
 * Checks the stations map: markers and their availability icons, the prompt shown without a
 * location fix, refetching only after a large pan, the info window and the details reached from a
 * marker, the map type menu, and the switch to the search layout. Most tests start from
 * openStations. m1 instead goes through the main screen's tab host, so the map is created as a
 * tab. Several tests first edit fake backend rows with set before opening any screen.
 */
package com.galsanor.stations;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.Marker;
import com.galsanor.R;
import com.galsanor.host.Host;
import com.galsanor.host.ShadowLocalActivityManager;
import com.galsanor.main.Main;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** M1–M4, M13, M15: the map of stations around the device. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends StationsBase {

    @Test
    public void m1_stationsNearMeAreMarkedByAvailability() {
        set("stations", 1005, "reservedFor", 2); // Pioneer's only station is kept for Bob
        set("stations", 1005, "reservedUntil", System.currentTimeMillis() + 600000);
        set("locations", 104, "latitude", 47.6119); // same latitude as Westlake Center, another longitude
        // Opening through Main and clicking tab 1 exercises the tabbed path;
        // ShadowLocalActivityManager.tab then returns the activity hosted under that tab name.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        Stations s = (Stations) ShadowLocalActivityManager.tab("tabStations");
        Host.idleUntil(() -> markers(s).size() == 6, 10000);
        assertEquals(Arrays.asList("Capitol Hill Co-op", "Harbor Steps Residents Garage", "Pike Place Market Garage",
                "Pioneer Square Lot", "South Lake Union Hub", "Westlake Center"), titles(s)); // Portland is out of sight
        // A location with a free station gets the available icon, one whose only station is
        // reserved gets the in-use icon, and the private location gets a separate in-use drawable.
        assertEquals(R.drawable.marker_evc_available, icon(marker(s, "Pike Place Market Garage")));
        assertEquals(R.drawable.marker_evc_inuse, icon(marker(s, "Pioneer Square Lot")));
        assertEquals(R.drawable.marker_on_inuse, icon(marker(s, "Harbor Steps Residents Garage"))); // private: no counts
        assertTrue(marker(s, "Pike Place Market Garage").getSnippet().endsWith("<2|available:101"));
        // Asks the clustering provider for the options it would use for all six markers together
        // and expects the available drawable.
        ClusterOptions cluster = map(s).getClusteringSettings().getClusterOptionsProvider().getClusterOptions(markers(s));
        assertEquals(R.drawable.marker_evc_available, cluster.getIcon().getResourceId());
    }

    @Test
    public void m1_withoutALocationFixOffersTheLocationSettings() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A null last known GPS location means there is no fix, so starting the map must raise the
        // dialog that points to the location settings.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Robolectric.buildActivity(Stations.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.stationsLblLocationServicesOff), shadowOf(d).getMessage().toString());
    }

    @Test
    public void m2_panningFarRefreshesButASmallPanDoesNot() {
        Stations s = openStations();
        List<Marker> before = markers(s);
        // Scrolling 100 pixels sideways stays inside the fetch radius, so after idling the first
        // marker is still the identical object.
        map(s).userMoveCamera(CameraUpdateFactory.scrollBy(100, 0)); // about 0.4 mi, inside the radius
        // The predicate never holds, so the full 300 passes and any refetch would have time to
        // replace the markers.
        Host.idleUntil(() -> false, 300);
        assertSame(before.get(0), markers(s).get(0));
        assertEquals(6, markers(s).size());

        // Jumping to a far city at zoom 14 leaves the radius and must fetch; the wait polls until
        // the one location there appears.
        map(s).userMoveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5189, -122.6793), 14)); // Portland
        Host.idleUntil(() -> titles(s).contains("Pioneer Courthouse Square"), 10000);
        assertEquals(Arrays.asList("Pioneer Courthouse Square"), titles(s));
    }

    @Test
    public void m3_m4_infoWindowThenDetails() {
        Stations s = openStations();
        View window = map(s).tapMarker(marker(s, "Pike Place Market Garage"));
        assertEquals("Pike Place Market Garage", text(window, R.id.company_name));
        assertEquals("1531 Western Ave\nSeattle , WA 98101", text(window, R.id.description));
        assertEquals("2 " + str(R.string.stationsLblAvailable), text(window, R.id.avail));
        assertEquals(R.drawable.station_available, image(window, R.id.avail_icon));
        // A private location has no counts, so its info window reads unknown instead of a number.
        View unknown = map(s).tapMarker(marker(s, "Harbor Steps Residents Garage"));
        assertEquals(str(R.string.stationsLblUnknown), text(unknown, R.id.avail));

        // Tapping the info window opens the full details; waiting for two station rows keeps the
        // checks from reading a screen still loading.
        map(s).tapInfoWindow(marker(s, "Pike Place Market Garage"));
        StationView v = next(s, a -> rows(a, R.id.stationListViewLayout) == 2);
        assertEquals("GalsaNor Charging", text(v, R.id.CompanyName));
        assertEquals("Pike Place Market Garage", text(v, R.id.locationName));
        assertEquals("2 " + str(R.string.stationsLblAvailable), text(v, R.id.locAvail));
        assertEquals("Level 2 chargers on P2 next to the elevators. Open 24 hours.", text(v, R.id.locDescription));
        // No phone on record shows the not-available label.
        assertEquals(str(R.string.lblNa), text(v, R.id.locPhone));
        // Index 1 is the location's second station row.
        View row = ((android.widget.LinearLayout) v.findViewById(R.id.stationListViewLayout)).getChildAt(1);
        assertEquals("Market L2 #2 - 1", text(row, R.id.txtTitle));
        assertEquals("$1.50" + str(R.string.lblPerHour), text(row, R.id.cost));
    }

    @Test
    public void m13_mapStyles() {
        Stations s = openStations();
        // Each menu item sets its map type; switching back to normal confirms the change is not
        // one-way.
        shadowOf(s).clickMenuItem(R.id.satellite_map);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(s).getMapType());
        shadowOf(s).clickMenuItem(R.id.hybrid_map);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(s).getMapType());
        shadowOf(s).clickMenuItem(R.id.normal_map);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(s).getMapType());
    }

    @Test
    public void m15_mapSearchShowsItsLayout() {
        Stations s = openStations();
        // Clicking the map-view button while on the map changes nothing, so the search bar stays;
        // the search button then swaps in a layout without it.
        click(s, R.id.mapMapView); // no-op
        assertNotNull(s.findViewById(R.id.searchBar));
        click(s, R.id.mapSearch);
        assertNull(s.findViewById(R.id.searchBar));
    }
}
