/*
 * A Robolectric test of Main's tab host: it opens Main as a signed-in user, checks that there are
 * four tabs, clicks each tab in turn and compares the content activity with the resource id behind
 * every tab icon. The Charge and Stations icons swap between their active and unactive drawables,
 * and the Profile and Support icons between their selected and plain ones. Only the selected tab's
 * icon should change to its selected form.
 */
package com.galsanor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TabWidget;

import com.galsanor.R;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;
import com.galsanor.host.ShadowLocalActivityManager;
import com.galsanor.profile.Profile;
import com.galsanor.stations.Stations;
import com.galsanor.support.CallSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Main: the four tabs, their indicators, and the icons that switch with the tab. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Resets the shared backend and signs in user 1 before each test, so Main opens with a known
     * account and no state from other tests.
     */
    @Before
    public void signedIn() {
        Host.backend().reset();
        Host.signIn(1);
    }

    /**
     * Returns the resource id from which the ImageView's drawable in tab i was built, as recorded
     * by the Robolectric drawable shadow.
     */
    private static int icon(TabWidget tabs, int i) {
        return shadowOf(((ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.icon)).getDrawable())
                .getCreatedFromResId();
    }

    /**
     * Compares tab by tab in the given order; the message names the index, so a failure shows
     * which tab icon is wrong.
     */
    private static void assertIcons(TabWidget tabs, int... ids) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals("icon of tab " + i, ids[i], icon(tabs, i));
        }
    }

    @Test
    public void fourTabsWhoseIconsFollowTheSelection() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TabWidget tabs = main.getTabHost().getTabWidget();
        assertEquals(4, tabs.getTabCount());
        // The project's ShadowLocalActivityManager returns the activity hosted under a tab tag;
        // the first tab holds Charge from the start.
        assertTrue(ShadowLocalActivityManager.tab("tabCharge") instanceof Charge);
        assertIcons(tabs, R.drawable.charge_active_tab, R.drawable.stations_unactive_tab,
                R.drawable.profile_unselected, R.drawable.support_icon);

        // Clicking a tab indicator view selects that tab just as a user tap would.
        tabs.getChildTabViewAt(1).performClick();
        assertEquals("tabStations", main.getTabHost().getCurrentTabTag());
        assertTrue(ShadowLocalActivityManager.tab("tabStations") instanceof Stations);
        assertIcons(tabs, R.drawable.charge_unactive_tab, R.drawable.stations_active_tab,
                R.drawable.profile_unselected, R.drawable.support_icon);

        // The Profile tab has no current-tag check; its content activity and icons show the
        // selection.
        tabs.getChildTabViewAt(2).performClick();
        assertTrue(ShadowLocalActivityManager.tab("tabProfile") instanceof Profile);
        assertIcons(tabs, R.drawable.charge_unactive_tab, R.drawable.stations_unactive_tab,
                R.drawable.profile_selected, R.drawable.support_icon);

        tabs.getChildTabViewAt(3).performClick();
        assertTrue(ShadowLocalActivityManager.tab("tabSupport") instanceof CallSupport);
        assertIcons(tabs, R.drawable.charge_unactive_tab, R.drawable.stations_unactive_tab,
                R.drawable.profile_unselected, R.drawable.supprt_icon_selected);

        // Going back to the first tab restores exactly the icon set seen when Main first opened.
        tabs.getChildTabViewAt(0).performClick();
        assertEquals("tabCharge", main.getTabHost().getCurrentTabTag());
        assertIcons(tabs, R.drawable.charge_active_tab, R.drawable.stations_unactive_tab,
                R.drawable.profile_unselected, R.drawable.support_icon);
    }
}
