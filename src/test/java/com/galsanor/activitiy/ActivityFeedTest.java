/*
 * Robolectric tests of the activities feed and the session details screen, run against the backend
 * fixture reached through Host. Each test opens a screen, waits with Host.idleUntil until the
 * asynchronous replies fill the feed container, then checks row texts, icons and visibilities
 * against string resources. Some tests change state first: they sign in another user, delete the
 * Authentication rows, add rows to the chargeSessions table, or end a session through
 * ChargeService. The session details screen is reached from a feed row's details button or from a
 * payments row, and its pricing and mileage buttons open their own info screens.
 */
package com.galsanor.activitiy;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanor.R;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.host.Host;
import com.galsanor.infobuttons.MileageInfoButton;
import com.galsanor.infobuttons.PricingPolicyInfoButton;
import com.galsanor.profile.Profile;
import com.galsanor.profile.ViewTransactions;
import com.galsanor.services.ChargeService;
import com.galsanor.sessions.SessionDetails;
import com.galsanor.support.IssueTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Activity feed and session details: A1–A5 (and the session details reached from payments). */
public class ActivityFeedTest extends IssueTest {

    /**
     * Supplies the string resources for the expected texts, and serves as the context for the
     * database helper, ChargeService and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each child of this container is one event row, so getChildCount() is the number of events
     * shown.
     */
    private static ViewGroup feed(Activity a) {
        return (ViewGroup) a.findViewById(R.id.activityMenuFeedParent);
    }

    /**
     * Reads a TextView inside the given row; if the row or the view is absent, it throws and the
     * test fails.
     */
    private static String rowText(Activity a, int row, int id) {
        return ((TextView) feed(a).getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Takes the screen that the click started and waits up to 10 s for its first row; the assert
     * makes a missing reply fail here, not in a later check.
     */
    private static Activities openFeed(Activity from) {
        click(from, R.id.btnActivities);
        Activities feed = Host.nextStarted(from);
        assertTrue(Host.idleUntil(() -> feed(feed).getChildCount() > 0, 10000));
        return feed;
    }

    @Test
    public void myChargingActivity() {
        Profile profile = start(Profile.class);
        Activities feed = openFeed(profile);
        // Alice's two completed sessions, newest event first.
        assertEquals(4, feed(feed).getChildCount());
        // Only the labels are checked, not which session each row belongs to.
        assertEquals(app.getString(R.string.chargeLblChargeCompleted), rowText(feed, 0, R.id.activityText));
        assertEquals(app.getString(R.string.chargeLblChargeStarted), rowText(feed, 1, R.id.activityText));
        assertFalse(rowText(feed, 0, R.id.timeAgo).isEmpty());
        // When rows are present, the empty-feed label must be GONE, the opposite of noActivityYet.
        assertEquals(View.GONE, feed.findViewById(R.id.noActivityLabel).getVisibility());
    }

    @Test
    public void refreshShowsNewActivityAndKeepsTheBackButton() {
        Host.signIn(3); // Carol, charging for 40 minutes
        Activities feed = start(Activities.class);
        assertTrue(Host.idleUntil(() -> feed(feed).getChildCount() > 0, 10000));
        assertEquals(1, feed(feed).getChildCount());
        assertEquals(app.getString(R.string.chargeLblChargeStarted), rowText(feed, 0, R.id.activityText));
        // Time-ago text is the number, a space, then the minutes-ago label, so a start 40 minutes
        // back reads "40 " followed by that string.
        assertEquals("40 " + app.getString(R.string.profileLblMinutesAgo), rowText(feed, 0, R.id.timeAgo));

        // Ends session 901 on the backend outside the UI, and checks only that the reply contains
        // "true"; the feed changes only after the refresh click.
        assertTrue(new ChargeService(app.getString(R.string.rest_url), app).endSession(null, "901").contains("true"));
        click(feed, R.id.actvityRefresh);
        // Ending the session adds a completed event, so refresh must grow the feed from 1 row to
        // 2, with the new event on top.
        assertTrue(Host.idleUntil(() -> feed(feed).getChildCount() == 2, 10000));
        assertEquals(app.getString(R.string.chargeLblChargeCompleted), rowText(feed, 0, R.id.activityText));
        click(feed, R.id.backButton);
        // The back button still finishes the screen after a refresh.
        assertTrue(feed.isFinishing());
    }

    @Test
    public void withoutASignedInAccountRefreshShowsTheDbError() {
        // Deleting every Authentication row leaves no signed-in account, so the screen's database
        // lookup fails.
        new DatabaseHelper(app).getwrtieableDB().execSQL("DELETE from Authentication");
        Activities feed = start(Activities.class);
        click(feed, R.id.actvityRefresh);
        assertEquals("DB Error", Host.toast());
        // Counts every toast shown during the test, so any additional toast would break this
        // check.
        assertEquals(2, ShadowToast.shownToastCount()); // on opening, and on refresh
        assertEquals(0, feed(feed).getChildCount());
    }

    @Test
    public void noActivityYet() {
        Host.signIn(2);
        Activities feed = start(Activities.class);
        View none = feed.findViewById(R.id.noActivityLabel);
        // The label turns VISIBLE only after the reply is handled, so the test waits for it
        // instead of reading it at once.
        assertTrue(Host.idleUntil(() -> none.getVisibility() == View.VISIBLE, 10000));
        assertEquals(0, feed(feed).getChildCount());
    }

    /**
     * Formats millis in UTC with the given pattern; both the fixture times and the expected date
     * text go through it, so both sides use the same zone.
     */
    private static String utc(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /**
     * Builds a chargeSessions row for user 2 at station 1004, with the end and disconnected times
     * equal; duration, energy and amount paid are fixed.
     */
    private static JSONObject session(long id, String status, long start, long end) throws Exception {
        String iso = "yyyy-MM-dd'T'HH:mm:ss";
        return new JSONObject().put("id", id).put("userId", 2).put("stationId", 1004).put("status", status)
                .put("startTime", utc(start, iso)).put("endTime", utc(end, iso)).put("disconnectedTime", utc(end, iso))
                .put("chargeDuration", 60).put("energyDispensed", 5.0).put("amountPaid", 0.0);
    }

    @Test
    public void activityTypesAndTimes() throws Exception {
        // Times are relative to now so the time-ago labels stay stable: 300_000 ms is 5 minutes,
        // so session 982 starts 2 h 5 min ago and ends 1 h 5 min ago, and 981 ends 10 days ago.
        long now = System.currentTimeMillis(), hour = 3600_000L, day = 24 * hour;
        Host.backend().table("chargeSessions").put(session(981, "COMPLETED", now - 10 * day - hour, now - 10 * day))
                .put(session(982, "DISCONNECTED", now - 2 * hour - 300_000, now - hour - 300_000));
        Host.signIn(2);
        Activities feed = start(Activities.class);
        // The two added sessions give four rows, two events each.
        assertTrue(Host.idleUntil(() -> feed(feed).getChildCount() == 4, 10000));
        assertEquals(app.getString(R.string.chargeLblDisconnected), rowText(feed, 0, R.id.activityText));
        assertEquals(R.drawable.disconnected_status, shadowOf(((ImageView) feed(feed).getChildAt(0)
                .findViewById(R.id.activityIcon)).getDrawable()).getCreatedFromResId());
        // The 1 h 5 min disconnect shows as "1" with the singular label; the start 2 h 5 min back
        // shows as "2" with the plural label.
        assertEquals("1 " + app.getString(R.string.profileLblHourAgo), rowText(feed, 0, R.id.timeAgo));
        assertEquals("2 " + app.getString(R.string.profileLblHoursAgo), rowText(feed, 1, R.id.timeAgo));
        // Older than a week: the date instead.
        assertEquals(utc(now - 10 * day, app.getString(R.string.lblDateFormat)), rowText(feed, 2, R.id.timeAgo));
        // Row 2 is session 981's completion 10 days back, which is shown as a date formatted with
        // lblDateFormat.
        assertEquals(app.getString(R.string.chargeLblChargeCompleted), rowText(feed, 2, R.id.activityText));

        feed(feed).getChildAt(0).findViewById(R.id.activityDetailsBtn).performClick(); // session 982
        SessionDetails details = Host.nextStarted(feed);
        // The disconnected section shows only once the details reply has loaded; for a
        // disconnected session the started and ended sections are visible as well.
        assertTrue(Host.idleUntil(() -> details.findViewById(R.id.disconnectedLayout).getVisibility() == View.VISIBLE, 10000));
        assertEquals("1 " + app.getString(R.string.profileLblHourAgo), text(details, R.id.disconnectedTimeAgo));
        assertEquals(View.VISIBLE, details.findViewById(R.id.chargeStaredLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.chargeEndedLayout).getVisibility());
    }

    @Test
    public void sessionDetailsFromTheFeedWithPricingAndStats() {
        Activities feed = start(Activities.class);
        assertTrue(Host.idleUntil(() -> feed(feed).getChildCount() > 0, 10000));
        feed(feed).getChildAt(0).findViewById(R.id.activityDetailsBtn).performClick(); // session 903
        SessionDetails details = Host.nextStarted(feed);
        // Waits until the address is filled and the station name matches, so the assertions below
        // read loaded values.
        assertTrue(Host.idleUntil(() -> !text(details, R.id.chargeAddress).isEmpty()
                && text(details, R.id.chargeSationName).equals("Market L2 #1"), 10000));
        assertEquals("GalsaNor Charging", text(details, R.id.chargeCompanyName));
        assertEquals("1531 Western Ave\nSeattle ,WA 98101", text(details, R.id.chargeAddress));
        // Duration shows as hh:mm and energy and miles with two decimals; the fixture's 25.20
        // miles for 7.20 kWh is a ratio of 3.5.
        assertEquals("01:00", text(details, R.id.duration));
        assertEquals("7.20", text(details, R.id.kWh_added));
        assertEquals("25.20", text(details, R.id.Miles_added));
        assertEquals("Visa", text(details, R.id.paymentMethod));
        assertEquals(View.VISIBLE, details.findViewById(R.id.chargeEndedLayout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.disconnectedLayout).getVisibility());

        click(details, R.id.priceInfo);
        PricingPolicyInfoButton pricing = Host.nextStarted(details);
        // Station 1001 is FLAT: this path renders HOURLY only, so it says the policy is not set.
        String notSet = app.getString(R.string.chargeLblPricingPolicyNotSet);
        assertTrue(Host.idleUntil(() -> notSet.equals(text(pricing, R.id.pricingInformation)), 10000));

        click(details, R.id.statsInfo);
        MileageInfoButton stats = Host.nextStarted(details);
        // Only checks that some mileage text is shown, not its value.
        assertFalse(text(stats, R.id.mileageInformation).isEmpty());
        click(stats, R.id.backButton);
        assertTrue(stats.isFinishing());
        // Going back from the mileage screen sets no result intent.
        assertNull(shadowOf(stats).getResultIntent());
    }

    @Test
    public void thePriceInfoButtonOfASessionThatFailedToLoadOpensNothing() {
        Intent open = new Intent(app, SessionDetails.class).putExtra("sessionId", "4040"); // no such session
        SessionDetails details = Robolectric.buildActivity(SessionDetails.class, open).setup().get();
        // Idles a fixed 500 ms, since the condition never holds, so the lookup of session 4040 has
        // time to fail before the click.
        Host.idleUntil(() -> false, 500);
        click(details, R.id.priceInfo);
        // No started activity means the price button does nothing when the session never loaded.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void sessionDetailsFromPaymentsWithHourlyPricing() {
        ViewTransactions payments = start(ViewTransactions.class);
        assertTrue(Host.idleUntil(() -> payments.findViewById(R.id.paymentDetailsBtn) != null, 10000));
        payments.findViewById(R.id.paymentDetailsBtn).performClick(); // session 902, paid by card
        SessionDetails details = Host.nextStarted(payments);
        assertTrue(Host.idleUntil(() -> text(details, R.id.chargeSationName).equals("Market L2 #2"), 10000));
        // These values agree with the hourly rate checked below: 95 minutes at 1.50 per hour is
        // 2.375, shown as 2.38.
        assertEquals("2.38", text(details, R.id.chargeCost));
        assertEquals("01:35", text(details, R.id.duration));
        assertEquals("Visa", text(details, R.id.paymentMethod));

        click(details, R.id.priceInfo);
        PricingPolicyInfoButton pricing = Host.nextStarted(details);
        // This session's station has an hourly policy, so the base rate and maximum price fields
        // are filled instead of the not-set message seen for station 1001.
        assertTrue(Host.idleUntil(() -> text(pricing, R.id.baseRateVal).contains("1.50"), 10000));
        assertTrue(text(pricing, R.id.maxPriceVal).contains("12.00"));
    }
}
