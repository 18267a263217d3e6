/*
 * Drives the filter screen from the stations map under Robolectric and checks how applied filters
 * change the markers, the filter button's drawable and the clear-filters link. Every test goes
 * through applyFilters, which opens the filter screen, toggles controls, applies, returns to the
 * map and waits for the new search. The screen reopens with the filters already in force, so each
 * click toggles against that state. Later steps in a test therefore build on what earlier steps
 * left applied, and the order of steps matters.
 */
package com.galsanor.stations;

import static com.galsanor.host.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.galsanor.R;
import com.galsanor.host.Host;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** M7–M10: the search filters, and the rules of each filter. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest extends StationsBase {

    /** Opens the filter screen, clicks the given controls, applies, and waits for the map's search. */
    static void applyFilters(Stations s, int... controls) {
        SearchFilters f = openFilters(s);
        // Each id is clicked once in the given order, so passing a control that is already on
        // turns it off.
        click(f, controls);
        // Nothing reaches the map until apply is clicked; m9 shows that leaving without it keeps
        // the old markers.
        click(f, R.id.applyFiltersBtn);
        back(s, f);
        awaitSearch();
    }

    /**
     * Reads which drawable resource the view's background was created from, through Robolectric's
     * shadow, so on and off styles are told apart by resource id.
     */
    static int background(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void m7_filtersAppliedToTheSearch() {
        Stations s = openStations();
        applyFilters(s, R.id.filtersStatusAvailable, R.id.filtersNetworkGalsaNor); // available, other networks
        assertEquals(Arrays.asList("Capitol Hill Co-op"), titles(s));
        // The filter button takes its "on" drawable and the clear link shows only while a filter
        // is applied; m8 and m10 check that both revert.
        assertEquals(R.drawable.icon_search_filters_on, background(s, R.id.searchFilters));
        assertEquals(View.VISIBLE, s.findViewById(R.id.clearFiltersTxt).getVisibility());

        // while filters are applied, moving the map fetches nothing
        map(s).userMoveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5189, -122.6793), 14));
        // The predicate is always false, so idling runs its full limit of 300, giving any fetch
        // the pan might start time to land before checking that the markers did not change.
        Host.idleUntil(() -> false, 300);
        assertEquals(Arrays.asList("Capitol Hill Co-op"), titles(s));
    }

    @Test
    public void m8_resetInTheFilterScreen() {
        Stations s = openStations();
        applyFilters(s, R.id.filtersPowerLevel2, R.id.filtersPowerLevel3);
        assertEquals(Arrays.asList("Pioneer Square Lot"), titles(s));

        SearchFilters f = openFilters(s); // shows the filters in force
        // Reopening shows the level 2 control with the drawable set by the earlier apply, not a
        // fresh default.
        assertEquals(R.drawable.filters_power_level2, shadowOf(((android.widget.ImageView) f.findViewById(R.id.filtersPowerLevel2))
                .getDrawable()).getCreatedFromResId());
        click(f, R.id.clearFiltersBtn);
        // Resetting sets result code 6 on the filter screen; once back on the map, the next search
        // brings all six locations back.
        assertEquals(6, shadowOf(f).getResultCode());
        back(s, f);
        awaitSearch();
        assertEquals(6, markers(s).size());
        assertEquals(R.drawable.icon_search_filters, background(s, R.id.searchFilters));
        assertEquals(View.GONE, s.findViewById(R.id.clearFiltersTxt).getVisibility());
    }

    @Test
    public void m9_leaveTheFilterScreenWithoutApplying() {
        Stations s = openStations();
        List<com.androidmapsextensions.Marker> before = markers(s);
        SearchFilters f = openFilters(s);
        // Toggling a level and then pressing back finishes the screen without applying, so the
        // markers must stay the very same objects, checked by equality and by identity of the
        // first.
        click(f, R.id.filtersPowerLevel2, R.id.backButton);
        assertEquals(true, f.isFinishing());
        back(s, f);
        Host.idleUntil(() -> false, 300);
        assertEquals(before, markers(s));
        assertSame(before.get(0), markers(s).get(0));
        assertEquals(View.GONE, s.findViewById(R.id.clearFiltersTxt).getVisibility());
    }

    @Test
    public void m10_clearTheFiltersFromTheMap() {
        Stations s = openStations();
        applyFilters(s, R.id.filtersHandicapAccess, R.id.filtersNetworkOther);
        assertEquals(Arrays.asList("Pike Place Market Garage", "South Lake Union Hub", "Westlake Center"), titles(s));
        click(s, R.id.clearFiltersTxt);
        // Clearing from the map starts a fresh search; the wait ends when six markers are back or
        // the 10000 limit runs out.
        Host.idleUntil(() -> markers(s).size() == 6, 10000);
        assertEquals(6, markers(s).size());
        assertEquals(View.GONE, s.findViewById(R.id.clearFiltersTxt).getVisibility());
        // the filter screen opens with the defaults again
        SearchFilters f = openFilters(s);
        // The other-networks control, toggled off before clearing, shows on again, so clearing
        // also resets the screen's stored choices.
        assertEquals(R.drawable.filter_rounded_on, background(f, R.id.filtersNetworkOther));
    }

    @Test
    public void eachFilterNarrowsTheSearch() {
        Stations s = openStations();
        applyFilters(s, R.id.filtersPowerLevel1, R.id.filtersPowerLevel2); // level 3 only
        assertEquals(Arrays.asList("South Lake Union Hub", "Westlake Center"), titles(s));
        // The screen reopens with only level 3 on, so clicking levels 1 and 2 again turns them
        // back on; only the fee toggle narrows this step.
        applyFilters(s, R.id.filtersPowerLevel1, R.id.filtersPowerLevel2, R.id.filtersPriceFeesApply); // free only
        assertEquals(Arrays.asList("Pike Place Market Garage", "South Lake Union Hub"), titles(s));
        // Only the distance changes and the free-only choice stays in force, so the result is a
        // subset of the previous one.
        applyFilters(s, R.id.filtersDistance1mi); // and within a mile
        assertEquals(Arrays.asList("Pike Place Market Garage"), titles(s));
        applyFilters(s, R.id.filtersDistanceScreen, R.id.filtersPriceFeesApply, R.id.filtersStatusInuse);
        assertEquals(Arrays.asList("Westlake Center"), titles(s)); // Carol is charging there
        // Every level was on after the second apply, so clicking all three turns each one off,
        // while status returns to all.
        applyFilters(s, R.id.filtersStatusAll, R.id.filtersPowerLevel1, R.id.filtersPowerLevel2, R.id.filtersPowerLevel3);
        assertEquals(6, markers(s).size()); // no level at all: the parameter is left out
    }
}
