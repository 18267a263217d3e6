/*
 * Checks the station details screens: the directions link and menu item, request access from a
 * private location with each server answer, pricing by hour and by power, the reduced
 * out-of-network screen, stopping location updates, and the remaining menu items and buttons.
 * details opens the map and taps a marker's info window. requestAccess starts RequestAccess
 * directly with a location id and waits until it shows a status or finishes. row finds a station
 * row by its title, and started reads the class of the next launched activity.
 */
package com.galsanor.stations;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.galsanor.R;
import com.galsanor.host.Host;
import com.galsanor.infobuttons.PricingPolicyInfoButton;
import com.galsanor.keyfob.OrderKeyFob;
import com.galsanor.messaging.SendMessage;
import com.galsanor.profile.EditBilling;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** M16–M20: the station details screens, directions, pricing and access requests. */
@RunWith(RobolectricTestRunner.class)
public class StationViewTest extends StationsBase {

    /** The details of a location, opened from its marker's info window once they have loaded. */
    static StationView details(String title) {
        Stations s = openStations();
        map(s).tapInfoWindow(marker(s, title));
        // Waits for at least one station row, so callers see loaded details.
        return next(s, a -> rows(a, R.id.stationListViewLayout) > 0);
    }

    static RequestAccess requestAccess(String locationId) {
        // The location id travels as a string, and the name is appended to the status text that
        // RequestAccess shows.
        Intent i = new Intent().putExtra("id", locationId).putExtra("name", "GalsaNor Charging");
        RequestAccess r = Robolectric.buildActivity(RequestAccess.class, i).setup().get();
        // The wait ends on a status message or on the screen finishing, which covers an unknown
        // id, where no status ever appears.
        Host.idleUntil(() -> !text(r, R.id.statusText).isEmpty() || r.isFinishing(), 10000);
        return r;
    }

    static View row(android.app.Activity a, String title) {
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.stationListViewLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.txtTitle).equals(title)) {
                return rows.getChildAt(i);
            }
        }
        // A missing title fails at once with the title in the message instead of returning null.
        throw new AssertionError("no row " + title);
    }

    static String started(android.app.Activity a) {
        // Each call takes the next started intent from the shadow, so two calls in a row read two
        // different launches.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void m16_directionsFromHereToTheStation() {
        StationView v = details("Pike Place Market Garage");
        // The link starts an ACTION_VIEW intent from the device position to the station; the menu
        // item must build the same URI.
        click(v, R.id.directionsLink);
        Intent maps = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=47.6062,-122.3321&daddr=47.6097,-122.3425", maps.getDataString());
        shadowOf(v).clickMenuItem(R.id.getdirections);
        // The first intent was already taken from the shadow, so this call reads the one started
        // by the menu item.
        assertEquals(maps.getDataString(), shadowOf(v).getNextStartedActivity().getDataString());
    }

    @Test
    public void m17_requestAccessToAPrivateLocation() throws Exception {
        MapListView l = ListTest.openList(openStations());
        ListTest.row(l, "Harbor Steps Residents Garage").findViewById(R.id.locationRow).performClick();
        StationView v = next(l, a -> rows(a, R.id.stationListViewLayout) > 0);
        View button = v.findViewById(R.id.request_access_button);
        // For a private location the request button is visible and the station status reads
        // unknown.
        assertEquals(View.VISIBLE, button.getVisibility());
        View row = ((LinearLayout) v.findViewById(R.id.stationListViewLayout)).getChildAt(0);
        assertEquals(str(R.string.stationsLblUnknown), text(row, R.id.Status));

        button.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.chargeLblRequestAccessConfirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirm handler start RequestAccess before the wait for
        // its status begins.
        ShadowLooper.idleMainLooper();
        RequestAccess r = next(v, a -> !text(a, R.id.statusText).isEmpty());
        assertEquals(str(R.string.stationsLblRequestApproved) + " GalsaNor Charging", text(r, R.id.statusText));
        assertEquals(R.drawable.approved_stamp, image(r.getWindow().getDecorView(), R.id.requestAccessStampIcon));
        // The fake backend's accessRequests table must hold the saved request as its first row,
        // with the location, user id 1 and approved status.
        JSONObject saved = backend.table("accessRequests").getJSONObject(0);
        assertEquals(105, saved.getLong("locationId"));
        assertEquals(1, saved.getLong("userId"));
        assertEquals("APPROVED", saved.getString("status"));
        click(r, R.id.stationBack);
        assertTrue(r.isFinishing());
    }

    @Test
    public void m17_theScreenShowsWhatTheServerAnswers() {
        set("locations", 105, "accessPolicy", "PENDING");
        RequestAccess pending = requestAccess("105");
        assertEquals(str(R.string.stationsLblRequestWillBeReviewed) + " GalsaNor Charging", text(pending, R.id.statusText));
        assertEquals(R.drawable.pending_stamp, image(pending.getWindow().getDecorView(), R.id.requestAccessStampIcon));

        // The backend is reset and user 1 signed in again before the policy is changed to denied.
        backend.reset();
        Host.signIn(1);
        set("locations", 105, "accessPolicy", "DENIED");
        assertEquals(str(R.string.stationsLblRequestDenied) + " GalsaNor Charging", text(requestAccess("105"), R.id.statusText));

        // For an unknown id the access error toast shows and the screen finishes without a status,
        // which is why requestAccess also stops waiting on isFinishing.
        RequestAccess failed = requestAccess("999"); // no such location
        assertEquals(str(R.string.accessError), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void m17_aPrivateStationPricedByPowerShowsItsRate() throws Exception {
        set("stations", 1007, "pricingPolicy", backend.require("stations", 1003).getJSONObject("pricingPolicy"));
        MapListView l = ListTest.openList(openStations());
        ListTest.row(l, "Harbor Steps Residents Garage").findViewById(R.id.locationRow).performClick();
        StationView v = next(l, a -> rows(a, R.id.stationListViewLayout) > 0);
        assertEquals(".35" + str(R.string.lblPerKwh), text(row(v, "Harbor Steps L2"), R.id.cost));
        assertEquals(View.VISIBLE, v.findViewById(R.id.request_access_button).getVisibility());
    }

    @Test
    public void m18_aStationPricedByPowerShowsItsRate() {
        StationView v = details("Westlake Center");
        View row = row(v, "Westlake DC Fast - 1");
        // A per-kWh rate shows as ".35", with no leading zero or currency sign, both in the row
        // and in the pricing info screen.
        assertEquals(".35" + str(R.string.lblPerKwh), text(row, R.id.cost));
        assertEquals(View.VISIBLE, v.findViewById(R.id.locationstatusimage).getVisibility());
        row.findViewById(R.id.stationhorizontal).performClick();
        PricingPolicyInfoButton p = Host.nextStarted(v);
        assertEquals(".35" + str(R.string.lblPerKwh), text(p, R.id.cost));
    }

    @Test
    public void m18_aStationsPricingPolicy() {
        StationView v = details("Pike Place Market Garage");
        View row = ((LinearLayout) v.findViewById(R.id.stationListViewLayout)).getChildAt(1);
        row.findViewById(R.id.stationhorizontal).performClick();
        PricingPolicyInfoButton p = Host.nextStarted(v);
        // The description puts the hourly rate, the minimum and the maximum per session together
        // in one sentence.
        assertEquals("$1.50 per hour, at least $1.00 and at most $12.00 a session.", text(p, R.id.descriptionVal));
        assertEquals("$1.50" + str(R.string.lblPerHour), text(p, R.id.baseRateVal));
    }

    @Test
    public void m19_outOfNetworkDetailsFromTheMap() {
        // Adds organization 3 and moves location 104 to it, which puts the location out of
        // network.
        backend.table("organizations").put(Backend.obj("id", 3, "name", "Unmanaged"));
        set("locations", 104, "organizationId", 3);
        set("stations", 1006, "status", "UNAVAILABLE"); // no status known for an unmanaged station
        Stations s = openStations();
        map(s).tapInfoWindow(marker(s, "Capitol Hill Co-op"));
        StationViewNoOptionMenu v = next(s, a -> rows(a, R.id.stationListViewLayout) > 0);
        // The company name becomes the out-of-network label instead of the organization's name.
        assertEquals(str(R.string.stationsLblOutOfNetwork), text(v, R.id.CompanyName));
        assertEquals("1620 Broadway\nSeattle, WA 98122", text(v, R.id.locAddress));
        View row = ((LinearLayout) v.findViewById(R.id.stationListViewLayout)).getChildAt(0);
        assertEquals("Broadway L2", text(row, R.id.txtTitle));
        click(v, R.id.mapBack);
        assertTrue(v.isFinishing());
    }

    @Test
    public void m20_leavingTheDetailsStopsLocationUpdates() {
        // Started directly with location id 101, so the test owns the whole lifecycle.
        ActivityController<StationView> c = Robolectric.buildActivity(StationView.class, new Intent().putExtra("id", "101")).setup();
        LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(c.get()));
        c.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(c.get()));
    }

    @Test
    public void m20_otherControls() {
        StationView v = details("Pike Place Market Garage");
        shadowOf(v).clickMenuItem(R.id.contact);
        Intent contact = shadowOf(v).getNextStartedActivity();
        assertEquals(SendMessage.class.getName(), contact.getComponent().getClassName());
        // The contact screen receives the location id and organization name as extras.
        assertEquals("101", contact.getStringExtra("id"));
        assertEquals("GalsaNor Charging", contact.getStringExtra("name"));
        click(v, R.id.setuppayments);
        assertEquals(EditBilling.class.getName(), started(v));
        click(v, R.id.orderKeyFob);
        assertEquals(OrderKeyFob.class.getName(), started(v));
        click(v, R.id.startCharge);
        // Start charge launches no activity from this screen.
        assertEquals(null, shadowOf(v).getNextStartedActivity());
        click(v, R.id.mapBack);
        assertTrue(v.isFinishing());
    }
}
