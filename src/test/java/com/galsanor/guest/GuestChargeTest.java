/*
 * Tests charging as a guest: signing in from the login screen's guest button, looking up stations
 * with the guest controls, checking out at free and paid stations, and the ways a guest is signed
 * out. guestLogin records the guest's user id from the newest users row, and later assertions read
 * that user's backend rows. Signing out is checked through the local Authentication table, and a
 * redirect is checked through the Login intent. peekNextStartedActivity is used to wait without
 * consuming an intent, and getNextStartedActivity is used where the intent is consumed.
 */
package com.galsanor.guest;

import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.toast;
import static com.galsanor.host.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.galsanor.R;
import com.galsanor.charge.Charge;
import com.galsanor.charge.ChargeBase;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.host.Host;
import com.galsanor.login.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** G2–G8: charging as a guest, from the guest button of the login screen. */
public class GuestChargeTest extends ChargeBase {

    /**
     * Set only by guestLogin. It holds 0 in tests that never call guestLogin.
     */
    private long guestId;

    /** G1 as the login screen does it: a guest account, then the stand-alone Charge screen. */
    private Charge guestLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.guest_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Charge c = next(login);
        // The guest account is taken to be the last row appended to the users table when the guest
        // button is clicked.
        guestId = b.table("users").optJSONObject(b.table("users").length() - 1).optLong("id");
        // Setup work started by the new Charge screen finishes before the caller asserts on it.
        settle();
        return c;
    }

    private Charge openAsGuestCheckoutDoes(String stationId) {
        Intent start = new Intent(app, Charge.class).putExtra("startGuestCharge", true).putExtra("station_id", stationId);
        // This is the same intent that a successful checkout starts, so the tests can skip the
        // form.
        return Robolectric.buildActivity(Charge.class, start).setup().get();
    }

    private boolean signedIn() {
        Cursor cur = new DatabaseHelper(app).getReadableDB().rawQuery("Select * from Authentication where Active=1", new String[]{});
        // Any active row counts as signed in. The cursor is closed before returning so repeated
        // checks do not leak it.
        boolean row = cur.moveToFirst();
        cur.close();
        return row;
    }

    private static void assertLoginOpened(Activity from) {
        // getNextStartedActivity consumes the intent, so each test can check for the Login
        // redirect only once.
        Intent login = shadowOf(from).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void aGuestLooksUpAStationWithTheGuestControls() {
        Charge c = guestLogin();
        // A guest sees no my-locations or view-session links, but gets exit-guest-mode and
        // support.
        assertFalse(shown(c, R.id.myLocationsBtn));
        assertFalse(shown(c, R.id.txtViewActiveSession));
        assertTrue(shown(c, R.id.btnExitGuestMode));
        assertTrue(shown(c, R.id.txtSupport));
        typeStationId(c, "GN-1002"); // $1.50/hr; the guest has no payment source
        settle();
        assertEquals("$1.50/hr", text(c, R.id.cost));
        // At a paid station a guest with no payment source still gets the start button, not
        // payment setup. Subscribe and report-driver are hidden, and the general reporting button
        // stays.
        assertTrue(shown(c, R.id.stationStartChargeBtn));
        assertFalse(shown(c, R.id.stationSetUpPaymentsBtn));
        assertFalse(shown(c, R.id.subscribeBtn));
        assertFalse(shown(c, R.id.snitchButton));
        assertTrue(shown(c, R.id.reportingButton));
    }

    @Test
    public void aGuestChecksOutWithNamesAtAFreeStationAndStarts() {
        Charge c = guestLogin();
        typeStationId(c, "GN-1001");
        c.findViewById(R.id.stationStartChargeBtn).performClick();
        GuestCharge checkout = next(c);
        assertNotNull(checkout.findViewById(R.id.editCardFirstName));
        // A free station's checkout asks only for names, so it has no card number field.
        assertNull("free station: no card form", checkout.findViewById(R.id.editCardNumber));
        type(checkout, R.id.editCardFirstName, "Gina");
        checkout.findViewById(R.id.btn_submit).performClick();
        // With only the first name filled, submit stops at the all-fields-required-unless-noted
        // toast.
        assertEquals(str(R.string.profileLblAllFieldsRequiredUnlessNoted), toast());
        type(checkout, R.id.editCardLastName, "Guest");
        type(checkout, R.id.editEmailAddress, "g@x");
        checkout.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertEquals("Gina", b.find("users", guestId).optString("firstName"));
        // The guest's first name is saved, while the email entered as "g@x" is stored as an empty
        // string.
        assertEquals("", b.find("users", guestId).optString("email")); // three characters are left out
        Charge charging = next(checkout);
        waitFor(() -> text(charging, R.id.plugInText).startsWith("Plug in your vehicle at Market L2 #1"));
        // Checkout ends on the Charge screen with a PENDING session and the plug-in text for the
        // station.
        assertEquals("PENDING", lastSession(guestId).optString("status"));
    }

    @Test
    public void withoutASignedInAccountSubmitShowsTheDbError() {
        // The form is opened with no guest session, so the submit must end in the database error
        // toast and start nothing.
        Intent open = new Intent(app, GuestCharge.class).putExtra("station_id", "GN-1001").putExtra("isPaid", false)
                .putExtra("stationObject", "{\"id\":1001}");
        GuestCharge checkout = Robolectric.buildActivity(GuestCharge.class, open).setup().get();
        type(checkout, R.id.editCardFirstName, "Gina");
        type(checkout, R.id.editCardLastName, "Guest");
        checkout.findViewById(R.id.btn_submit).performClick();
        assertEquals(str(R.string.lblDbError), toast());
        assertEquals(2, ShadowToast.shownToastCount()); // on opening, and on submit
        assertNull(shadowOf(checkout).peekNextStartedActivity());
    }

    @Test
    public void aGuestAtAPaidStationPaysByCardThroughTheBillingStandIn() {
        Charge c = guestLogin();
        typeStationId(c, "GN-1002");
        settle();
        c.findViewById(R.id.stationStartChargeBtn).performClick();
        GuestCharge checkout = next(c);
        assertEquals("$1.50/hr", text(checkout, R.id.lblGuestPriceRate));
        int[] ids = {R.id.editCardFirstName, R.id.editCardLastName, R.id.editCardNumber, R.id.editExpMonth,
                R.id.editExpYear, R.id.editCcv, R.id.editZip};
        String[] values = {"Gina", "Guest", "4111111111111111", "12", "2028", "123", "62701"};
        for (int i = 0; i < ids.length; i++) {
            // Each card field must be laid out before typing, as on a paid station the form shows
            // the full card section.
            assertTrue("box can be seen", checkout.findViewById(ids[i]).getWidth() > 0);
            type(checkout, ids[i], values[i]);
        }
        checkout.findViewById(R.id.btn_submit).performClick();
        // A declined card shows the submit error and starts nothing, so the same form is submitted
        // again once approvals are switched on.
        waitFor(() -> str(R.string.chargeLblErrorSubmittingInfo).equals(toast())); // declined
        assertNull(shadowOf(checkout).peekNextStartedActivity());
        b.setBillingApproves(true);
        checkout.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        Intent start = shadowOf(checkout).getNextStartedActivity();
        assertTrue(start.getBooleanExtra("startGuestCharge", false));
        assertEquals("GN-1002", start.getStringExtra("station_id"));
        // An approved card stores one billing entry on the guest and starts Charge with
        // startGuestCharge and the station id.
        assertEquals(1, b.find("users", guestId).optJSONArray("billingInfoList").length());
    }

    @Test
    public void aGuestIsLoggedOutWhenTheChargeEnds() throws Exception {
        guestLogin();
        Charge c = openAsGuestCheckoutDoes("GN-1009");
        pollUntil(() -> shown(c, R.id.stopChargeButton));
        // Guests get no hide-session button while charging.
        assertFalse(shown(c, R.id.btnHideActiveSession));
        c.findViewById(R.id.stopChargeButton).performClick();
        // Stopping needs the confirmation. Once it is given, the screen finishes, opens Login,
        // clears the local sign-in and marks the session COMPLETED.
        yes();
        waitFor(c::isFinishing);
        assertLoginOpened(c);
        assertFalse(signedIn());
        assertEquals("COMPLETED", lastSession(guestId).optString("status"));
    }

    @Test
    public void anExpiredGuestIsLoggedOutWhenChargeOpens() {
        guestLogin();
        // The guest is signed in again with a timestamp 60000 ms before now.
        Host.signIn(guestId, true, System.currentTimeMillis() - 60000);
        Intent open = new Intent(app, Charge.class).putExtra("isGuestAccount", "1");
        Charge c = Robolectric.buildActivity(Charge.class, open).setup().get();
        // The expired account is handled during setup, so the screen is already finishing by the
        // time setup returns.
        assertTrue(c.isFinishing());
        assertLoginOpened(c);
        assertFalse(signedIn());
    }

    @Test
    public void aGuestExitsGuestMode() {
        Charge c = guestLogin();
        c.findViewById(R.id.btnExitGuestMode).performClick();
        // Exiting guest mode needs the confirmation, after which the screen finishes and signs the
        // guest out.
        yes();
        assertTrue(c.isFinishing());
        assertLoginOpened(c);
        assertFalse(signedIn());
    }

    @Test
    public void theBackKeyNeverTakesAGuestBackToLogin() {
        Charge c = guestLogin();
        typeStationId(c, "GN-1001");
        c.onBackPressed();
        // The first back returns from the station screen to the QR start screen.
        assertTrue(shown(c, R.id.qrCodeBtn));
        assertFalse(shadowOf(c).isTaskMovedToBack());
        c.onBackPressed();
        // The second back sends the task to the background without finishing the screen, so Login
        // is not reached this way.
        assertTrue(shadowOf(c).isTaskMovedToBack());
        assertFalse(c.isFinishing());
    }
}
