/*
 * Exercises the keyword search typed into the map's search bar, the Enter key, the clear button
 * and the recent searches screen. Searches go through the base class's search helper. Recent
 * searches persist between searches, as RecentSearches.load shows. The last test reopens that
 * screen after three searches to check ordering and merging.
 */
package com.galsanor.stations;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.galsanor.R;
import com.galsanor.host.Host;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** M5, M6, M14: the keyword search on the map and the recent searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends StationsBase {

    @Test
    public void m5_keywordSearchAndOneThatMatchesNothing() {
        Stations s = openStations();
        search(s, "westlake");
        assertEquals(Collections.singletonList("Westlake Center"), titles(s));
        // Latitude is compared with a tolerance of 0.001 degrees.
        assertEquals(47.6119, map(s).getCameraPosition().target.latitude, 0.001); // zoomed to the result

        search(s, "nowhere at all");
        // A keyword with no match shows the modify-search toast and empties the map.
        assertEquals(str(R.string.stationsLblModifySearch), ShadowToast.getTextOfLatestToast());
        assertTrue(markers(s).isEmpty());
    }

    @Test
    public void m5_enterWithNothingFocusedSearchesTheView() {
        Stations s = openStations();
        // Enter sent to the activity with no field focused starts a search of the visible area,
        // which brings all six markers back.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitSearch();
        assertEquals(6, markers(s).size());
    }

    @Test
    public void m5_aKeywordOfTwoLettersIsNotSent() {
        Stations s = openStations();
        // Two letters are not sent: the markers stay as they were, no toast appears and nothing is
        // recorded in recent searches.
        search(s, "zz");
        assertEquals(6, markers(s).size());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(RecentSearches.load(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void m6_clearTheSearchBox() {
        Stations s = openStations();
        search(s, "pioneer");
        assertEquals(1, markers(s).size());
        click(s, R.id.clearSearchButton);
        assertEquals("", text(s, R.id.searchBar));
        assertEquals(View.GONE, s.findViewById(R.id.clearSearchButton).getVisibility());
        // the map is zoomed in on the result; zooming back out fetches around the camera again
        map(s).userMoveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 14));
        // A set drops duplicate titles, so the wait counts six distinct locations.
        Host.idleUntil(() -> new HashSet<>(titles(s)).size() == 6, 10000);
        assertEquals(6, new HashSet<>(titles(s)).size());
    }

    @Test
    public void m14_recentSearchesShowTheirResultsInTheList() {
        Stations s = openStations();
        click(s, R.id.recentSearches);
        RecentSearches none = Host.nextStarted(s);
        assertEquals(View.VISIBLE, none.findViewById(R.id.noRecentSearches).getVisibility());

        search(s, "pike place");
        search(s, "westlake");
        // The same words in a different case replace the earlier entry and move it to the top,
        // leaving two entries with the newest first.
        search(s, "Pike Place");
        click(s, R.id.recentSearches);
        RecentSearches recent = Host.nextStarted(s);
        ListView list = (ListView) recent.findViewById(R.id.recentSearchesList);
        // populateItems makes the shadow ListView build its items, so positions can be read and
        // clicked.
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("Pike Place", "westlake"),
                Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        assertEquals(2, list.getCount());

        // Clicking a recent search opens the list screen holding only that keyword's result.
        shadowOf(list).performItemClick(0);
        MapListView rows = next(recent, a -> rows(a, R.id.listRows) > 0);
        assertEquals(1, rows(rows, R.id.listRows));
        assertEquals("Pike Place Market Garage", text(rows, R.id.locationName));
    }
}
