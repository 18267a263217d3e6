/*
 * Checks the list screen reached from the map: rows sorted by increasing distance, a locale with a
 * comma decimal separator, the marker shown for a fully occupied managed location, location
 * updates stopping on teardown, the map's keyword carrying over, and the details screens opened
 * from a row. openList clicks the list button and waits until rows exist. row finds a row by its
 * location name; tests then click inside that row to reach StationView or StationViewNoOptionMenu.
 */
package com.galsanor.stations;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.galsanor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import backend.Backend;

/** M11, M12: the list of stations sorted by distance, and details from a row. */
@RunWith(RobolectricTestRunner.class)
public class ListTest extends StationsBase {

    static MapListView openList(Stations s) {
        click(s, R.id.mapListView);
        // The predicate requires at least one row in listRows before the activity is returned, so
        // callers never read a list that is still loading.
        return next(s, a -> rows(a, R.id.listRows) > 0);
    }

    static View row(MapListView l, String name) {
        LinearLayout list = (LinearLayout) l.findViewById(R.id.listRows);
        // Linear scan of the row views by their name text; if two rows share a name, the first one
        // wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.locationName).equals(name)) {
                return list.getChildAt(i);
            }
        }
        // A missing name fails the test at once with the name in the message, instead of returning
        // null and failing later with a NullPointerException.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void m11_listSortedByDistance() {
        MapListView l = openList(openStations());
        LinearLayout list = (LinearLayout) l.findViewById(R.id.listRows);
        assertEquals(6, list.getChildCount());
        assertEquals("Harbor Steps Residents Garage", text(list.getChildAt(0), R.id.locationName));
        assertEquals("South Lake Union Hub", text(list.getChildAt(5), R.id.locationName));
        // Distances must never decrease from one row to the next; starting at 0 accepts any first
        // row.
        double last = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            String d = text(list.getChildAt(i), R.id.locationDistance);
            assertTrue(d, d.endsWith(" mi"));
            // The " mi" suffix is stripped before parsing, so "0.4 mi" becomes 0.4;
            // Double.parseDouble always expects a dot, whatever the default locale.
            double miles = Double.parseDouble(d.replace(" mi", ""));
            assertTrue(miles >= last);
            last = miles;
        }
        assertEquals("400 Pine St\nSeattle, WA 98101", text(row(l, "Westlake Center"), R.id.locationAddress));
        click(l, R.id.backButton);
        assertTrue(l.isFinishing());
    }

    @Test
    public void m11_theListWithACommaDecimalSeparator() {
        Locale before = Locale.getDefault();
        // Under the German default locale, formatted numbers use a comma; the test passes only if
        // the screen still builds all six rows.
        Locale.setDefault(Locale.GERMANY);
        try {
            MapListView l = openList(openStations());
            assertEquals(6, rows(l, R.id.listRows));
        } finally {
            // Restores the JVM-wide default in finally, so later tests in the same run see the
            // original locale even if this one fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void m11_aManagedLocationWithNoneFreeIsMarkedInUse() {
        set("stations", 1006, "status", "UNAVAILABLE"); // Capitol Hill Co-op's only station
        MapListView l = openList(openStations());
        // With its only station unavailable, the location shows the in-use marker, while a
        // location with a free station keeps the available one.
        assertEquals(R.drawable.marker_evc_inuse, image(row(l, "Capitol Hill Co-op"), R.id.locationMarker));
        assertEquals(R.drawable.marker_evc_available, image(row(l, "Westlake Center"), R.id.locationMarker));
    }

    @Test
    public void m11_leavingTheListStopsLocationUpdates() {
        // Built directly with an empty filters extra instead of through the map, so the test
        // controls the whole lifecycle.
        ActivityController<MapListView> c = Robolectric.buildActivity(MapListView.class,
                new Intent().putExtra("filtersEntity", new SearchFiltersEntity())).setup();
        LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
        // The activity itself registers as a listener on setup and must be gone after pause, stop
        // and destroy.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(c.get()));
        c.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(c.get()));
    }

    @Test
    public void m11_theMapsKeywordGoesToTheList() {
        Stations s = openStations();
        search(s, "pike place");
        // The list inherits the map's keyword, so only the single matching location appears.
        MapListView l = openList(s);
        assertEquals(1, rows(l, R.id.listRows));
        assertEquals("Pike Place Market Garage", text(l, R.id.locationName));
    }

    @Test
    public void m12_detailsFromARow() {
        MapListView l = openList(openStations());
        row(l, "Westlake Center").findViewById(R.id.locationRow).performClick();
        // This location's details hold two station rows; waiting for both keeps the assertions
        // from reading a partly built screen.
        StationView v = next(l, a -> rows(a, R.id.stationListViewLayout) == 2);
        assertEquals("Westlake Center", text(v, R.id.locationName));
        assertEquals("1 " + str(R.string.stationsLblAvailable), text(v, R.id.locAvail)); // Carol uses the other
    }

    @Test
    public void m12_outOfNetworkRowOpensTheReducedDetailsWithItsCount() {
        // Renames organization 2 in the fake backend before any screen loads, so the reduced
        // details show that name as the company.
        Backend.put(backend.require("organizations", 2), "name", "Out Of Network Partners");
        MapListView l = openList(openStations());
        row(l, "Capitol Hill Co-op").findViewById(R.id.locationRow).performClick();
        StationViewNoOptionMenu v = next(l, a -> rows(a, R.id.stationListViewLayout) == 1);
        assertEquals("Out Of Network Partners", text(v, R.id.CompanyName));
        assertEquals("1 " + str(R.string.stationsLblAvailable), text(v, R.id.locAvail));
        // Out-of-network locations open the reduced details class with one station row, and its
        // action button is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.actionButton).getVisibility());
    }
}
