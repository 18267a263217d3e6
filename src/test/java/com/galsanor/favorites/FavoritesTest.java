/*
 * Tests favourite locations: adding and removing them at the charger and on station details,
 * listing them from either tab, and charging from a nearby favourite. Each test starts from the
 * FavoritesHost setup, with a fresh backend and user 1 signed in with favourite location 101, and
 * uses placeDevice to give the device a position. Assertions compare what the screens show against
 * the favorites table, which favourites() reads directly. myLocations waits for an exact row
 * count, so a list that never reaches that count fails with a timeout.
 */
package com.galsanor.favorites;

import static com.galsanor.host.Host.text;
import static backend.Backend.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.galsanor.R;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;
import com.galsanor.stations.StationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Favourite locations, JOBS.md §5 (F1–F6). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends FavoritesHost {

    /** Location ids in Alice's favourites on the server. */
    private List<Long> favourites() {
        // The favorites table is scanned in stored order and filtered to user 1. The result is a
        // list, so equality checks against List.of also test order and duplicates.
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < backend.table("favorites").length(); i++) {
            JSONObject f = backend.table("favorites").optJSONObject(i);
            if (f.optLong("userId") == 1) {
                ids.add(f.optLong("locationId"));
            }
        }
        return ids;
    }

    private static LinearLayout rows(Activity a, int id) {
        // The cast fails with ClassCastException if the id does not name a LinearLayout.
        return (LinearLayout) a.findViewById(id);
    }

    /** Favorites opened with the My locations button, once its rows arrived. */
    private static Favorites myLocations(Activity from, int button, int count) {
        from.findViewById(button).performClick();
        Favorites f = Host.nextStarted(from);
        // The wait needs the count to be exactly equal. More rows than expected never satisfy it,
        // and waitFor fails after its 20 second limit.
        waitFor(() -> rows(f, R.id.locationRows).getChildCount() == count);
        return f;
    }

    @Test
    public void addAndRemoveAtTheCharger() {
        // The test starts from the add control because location 102 is not in the seeded
        // favourites.
        Charge c = atCharger("GN-1003"); // Westlake Center, location 102: not a favourite
        assertTrue(shown(c, R.id.addLocation));
        assertFalse(shown(c, R.id.removeFromMyLocations));

        c.findViewById(R.id.addLocation).performClick();
        waitFor(() -> shown(c, R.id.removeFromMyLocations));
        assertFalse(shown(c, R.id.addLocation));
        // The server row must exist once the remove control appears, because the button only swaps
        // after the request completes.
        assertTrue(favourites().contains(102L));

        c.findViewById(R.id.removeFromMyLocations).performClick();
        waitFor(() -> shown(c, R.id.addLocation));
        assertFalse(shown(c, R.id.removeFromMyLocations));
        assertFalse(favourites().contains(102L));
    }

    @Test
    public void removeAndAddOnStationDetails() {
        placeDevice(PIKE_LAT, PIKE_LNG);
        StationView v = details(stationsTab(), "Pike Place Market Garage");
        waitFor(() -> shown(v, R.id.removeFromMyLocations));
        assertFalse(shown(v, R.id.addLocation));

        v.findViewById(R.id.removeFromMyLocations).performClick();
        waitFor(() -> shown(v, R.id.addLocation));
        assertFalse(shown(v, R.id.removeFromMyLocations));
        // Removing the only seeded favourite leaves user 1 with no rows. Adding it again must give
        // back exactly one row, with no duplicate.
        assertTrue(favourites().isEmpty());

        v.findViewById(R.id.addLocation).performClick();
        waitFor(() -> shown(v, R.id.removeFromMyLocations));
        assertFalse(shown(v, R.id.addLocation));
        assertEquals(List.of(101L), favourites());
    }

    @Test
    public void myLocationsFromTheChargeAndStationsTabs() {
        // A second favourite, row 702 for location 107, gives the list two rows. The nearer Pike
        // row comes first in both tabs.
        backend.table("favorites").put(obj("id", 702, "userId", 1, "locationId", 107));
        placeDevice(PIKE_LAT, PIKE_LNG);

        Favorites f = myLocations(chargeTab(), R.id.myLocationsBtn, 2);
        View pike = rows(f, R.id.locationRows).getChildAt(0);
        assertEquals("Pike Place Market Garage", text(pike, R.id.locationName));
        // The address is two lines, street then city, state and postal code, joined by a newline.
        assertEquals("1531 Western Ave\nSeattle, WA 98101", text(pike, R.id.address));
        assertEquals("2 Available", text(pike, R.id.numAvailable));
        assertEquals("Pioneer Courthouse Square",
                text(rows(f, R.id.locationRows).getChildAt(1), R.id.locationName));
        f.findViewById(R.id.backButton).performClick();
        assertTrue(f.isFinishing());

        Favorites g = myLocations(stationsTab(), R.id.myLocations, 2);
        assertEquals("Pioneer Courthouse Square",
                text(rows(g, R.id.locationRows).getChildAt(1), R.id.locationName));
    }

    @Test
    public void removeOneFromTheList() {
        backend.table("favorites").put(obj("id", 702, "userId", 1, "locationId", 107));
        placeDevice(PIKE_LAT, PIKE_LNG);
        Favorites f = myLocations(chargeTab(), R.id.myLocationsBtn, 2);
        View pike = rows(f, R.id.locationRows).getChildAt(0);

        pike.findViewById(R.id.removeFromMyLocations).performClick();
        // The charge icon is hidden at once on click, while the remove control is hidden only once
        // the server answers, which is why only the second needs a wait.
        assertEquals(View.GONE, pike.findViewById(R.id.icon_edit_location).getVisibility());
        waitFor(() -> pike.findViewById(R.id.removeFromMyLocations).getVisibility() == View.GONE);
        assertEquals(List.of(107L), favourites());
        // Removing one row must leave the other row's remove control in place.
        assertEquals(View.VISIBLE,
                rows(f, R.id.locationRows).getChildAt(1).findViewById(R.id.removeFromMyLocations).getVisibility());
    }

    @Test
    public void leavingTheListStopsLocationUpdates() {
        placeDevice(PIKE_LAT, PIKE_LNG);
        ActivityController<Favorites> c = Robolectric.buildActivity(Favorites.class).setup();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Setting up the activity registers it as a location listener, and destroying it must
        // unregister it, which the shadow's listener set shows.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(c.get()));
        c.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(c.get()));
    }

    @Test
    public void chargeAtAFavouriteNearby() {
        placeDevice(PIKE_LAT, PIKE_LNG);
        Favorites f = myLocations(chargeTab(), R.id.myLocationsBtn, 1);
        rows(f, R.id.locationRows).getChildAt(0).findViewById(R.id.icon_edit_location).performClick();
        SelectChargeStation ports = Host.nextStarted(f);
        assertNotNull(ports);
        // The port list is loaded after opening. Row 0 is free and row 1 costs $1.50/hr and is
        // available.
        waitFor(() -> rows(ports, R.id.myLocationsStationRow).getChildCount() == 2);
        View second = rows(ports, R.id.myLocationsStationRow).getChildAt(1);
        assertEquals("Market L2 #2 - 1", text(second, R.id.txtTitle));
        assertEquals("$1.50/hr", text(second, R.id.cost));
        assertEquals(app.getString(R.string.chargeLblAvailable), text(second, R.id.Status));
        assertEquals("Free", text(rows(ports, R.id.myLocationsStationRow).getChildAt(0), R.id.cost));

        second.findViewById(R.id.stationRow).performClick();
        Charge c = Host.nextStarted(ports);
        waitFor(() -> shown(c, R.id.removeFromMyLocations)); // a saved location shows the remove control
        // The location name is read from the decor view, not through findViewById on the activity.
        assertEquals("Pike Place Market Garage", text(c.getWindow().getDecorView(), R.id.atStationLocationName));
        LinearLayout stations = rows(c, R.id.stationListViewLayout);
        assertEquals(1, stations.getChildCount());
        // Picking port "Market L2 #2 - 1" opens Charge with one station row, titled without the "
        // - 1" suffix.
        assertEquals("Market L2 #2", text(stations.getChildAt(0), R.id.txtTitle));
        assertFalse(shown(c, R.id.addLocation));
    }

    /** Charging is offered only within 0.5 km of the favourite, measured from the last known fix. */
    @Test
    public void distanceRule() {
        Charge c = chargeTab();
        String mustBeNear = app.getString(R.string.stationsLblMustBeNearLocationToCharge);

        Favorites noFix = myLocations(c, R.id.myLocationsBtn, 1);
        // With no position yet, opening the list shows the location error, and tapping charge
        // shows the must-be-near toast and starts nothing.
        assertEquals(app.getString(R.string.stationsLblErrorGettingLocation), ShadowToast.getTextOfLatestToast());
        rows(noFix, R.id.locationRows).getChildAt(0).findViewById(R.id.icon_edit_location).performClick();
        assertEquals(mustBeNear, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noFix).getNextStartedActivity());

        // 0.0054° of latitude × about 111.2 km per degree ≈ 0.60 km, which is beyond the 0.5 km
        // limit. 0.0036° ≈ 0.40 km, which is inside it.
        placeDevice(PIKE_LAT + 0.0054, PIKE_LNG); // 0.60 km north
        // The toast is reset so the must-be-near assertion only sees toasts from this attempt. In
        // the near case the latest toast must stay null.
        ShadowToast.reset();
        Favorites far = myLocations(c, R.id.myLocationsBtn, 1);
        rows(far, R.id.locationRows).getChildAt(0).findViewById(R.id.icon_edit_location).performClick();
        assertEquals(mustBeNear, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(far).getNextStartedActivity());

        placeDevice(PIKE_LAT + 0.0036, PIKE_LNG); // 0.40 km north
        ShadowToast.reset();
        Favorites near = myLocations(c, R.id.myLocationsBtn, 1);
        rows(near, R.id.locationRows).getChildAt(0).findViewById(R.id.icon_edit_location).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The started activity gets the favourite's location id as the string "101" in the "id"
        // extra.
        assertEquals("101", shadowOf(near).getNextStartedActivity().getStringExtra("id"));
    }

    /** A rejected add (the session expired meanwhile) tells the user and keeps the add control. */
    @Test
    public void addThatFailsShowsTheError() {
        Charge c = atCharger("GN-1003");
        // Dropping the token from the backend's session map makes the next request from this
        // session fail.
        backend.db().optJSONObject("sessionTokens").remove(token);

        c.findViewById(R.id.addLocation).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.stationsLblErrorAddToMyFavorites), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(c, R.id.addLocation));
        assertFalse(shown(c, R.id.removeFromMyLocations));
        // The failed add changes neither the controls nor the stored favourites.
        assertFalse(favourites().contains(102L));
    }
}
