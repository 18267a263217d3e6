/*
 * Robolectric tests of the Charge tab's station flow; each one starts from chargeTab() with a
 * signed-in user and a backend reset by ChargeBase. A station is chosen by typing its id or by
 * giving a code to the scanner activity and returning its result. The tests then check which
 * buttons and texts the station screen shows, depending on the station's status and price and on
 * the user's payment source. The full-flow test follows the backend session from PENDING through
 * CHARGING to COMPLETED while polling the screen, and the other tests check the gates: no network,
 * a refused start, and a refused stop.
 */
package com.galsanor.charge;

import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.galsanor.R;
import com.galsanor.profile.EditBilling;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static backend.Backend.obj;

/** C2–C12 and C19 from the member's Charge tab: find a station, start, watch, stop, the gates. */
public class ChargeFlowTest extends ChargeBase {

    @Test
    public void memberStartsWatchesStopsAndFinishesACharge() throws Exception {
        // User 1's newest fixture session has id 903; later tests use that id to show that no new
        // session was created.
        Charge c = chargeTab(1);
        // The lower-case id is accepted here, while other tests type "GN-" ids; both reach the
        // station screen.
        typeStationId(c, "gn-1009");
        assertEquals("South Lake Union Hub", text(c, R.id.atStationLocationName));
        assertEquals("SLU L2", text(c, R.id.txtTitle));
        assertEquals(str(R.string.chargeLblStartChargeAgreementDisclaimer), text(c, R.id.atStationTextAbove));
        c.findViewById(R.id.stationStartChargeBtn).performClick();
        // The start request creates a PENDING session, and the screen asks the user to plug in at
        // the station titled SLU L2.
        waitFor(() -> text(c, R.id.plugInText).startsWith("Plug in your vehicle at SLU L2"));
        assertEquals("PENDING", lastSession(1).optString("status"));
        pollUntil(() -> text(c, R.id.chargingStatus).equals(str(R.string.chargeLblCharging))); // C19 → C6
        // Once the screen shows Charging, the backend row also reads CHARGING.
        assertEquals("CHARGING", lastSession(1).optString("status"));
        assertEquals("00:00", text(c, R.id.duration));
        assertEquals(str(R.string.lblVisaPlaceholder), text(c, R.id.paymentMethod));
        c.findViewById(R.id.stopChargeButton).performClick();
        // Presses the positive button of the confirmation dialog that the stop button opened.
        yes();
        waitFor(() -> "COMPLETED".equals(lastSession(1).optString("status")));
        // The backend status is checked first, then the done button, which appears only after the
        // screen has handled the reply.
        waitFor(() -> shown(c, R.id.doneButton));
        assertEquals(str(R.string.chargeLblChargeCompleted), text(c, R.id.chargingStatus));
        assertFalse(shown(c, R.id.stopChargeButton));
        c.findViewById(R.id.doneButton).performClick();
        // Done returns the tab to the scan screen, ready for another station.
        assertTrue(shown(c, R.id.qrCodeBtn));
    }

    @Test
    public void aScannedPortCodeOpensItsStation() {
        Charge c = chargeTab(1);
        c.findViewById(R.id.qrCodeBtn).performClick();
        // Builds the scanner from the intent the tab started for a result, so returnTo() delivers
        // the scan back as a reply to that request.
        Intent request = shadowOf(c).getNextStartedActivityForResult().intent;
        ZBarScannerActivity scanner = org.robolectric.Robolectric.buildActivity(ZBarScannerActivity.class, request).setup().get();
        // A port code with a suffix still opens its station, Westlake L2.
        scanner.onScanned("Station: gn-1004-a");
        returnTo(c, scanner);
        waitFor(() -> !text(c, R.id.atStationLocationName).isEmpty());
        assertEquals("Westlake L2", text(c, R.id.txtTitle));
        assertEquals("$3.00 flat", text(c, R.id.cost));
        assertEquals(str(R.string.chargeLblAvailable), text(c, R.id.Status));
        assertTrue(shown(c, R.id.stationStartChargeBtn));
    }

    @Test
    public void anUnknownStationIdGoesBackToTheScanScreen() {
        Charge c = chargeTab(1);
        // An unknown id shows the invalid-id toast and falls back to the scan screen, which the
        // wait in typeStationId accepts.
        typeStationId(c, "GN-4040");
        assertEquals(str(R.string.chargeLblInvalidStationId), toast());
        assertTrue(shown(c, R.id.qrCodeBtn));
    }

    @Test
    public void backLeavesTheStationAndEntryScreensButFinishesAtAFavourite() {
        Charge c = chargeTab(1);
        typeStationId(c, "GN-1004");
        // scanBack leaves the station screen and chargeBack leaves the manual entry screen; a
        // system back also returns to scanning without finishing the tab.
        c.findViewById(R.id.scanBack).performClick();
        assertTrue(shown(c, R.id.qrCodeBtn));
        c.findViewById(R.id.manualStationBtn).performClick();
        c.findViewById(R.id.chargeBack).performClick();
        assertTrue(shown(c, R.id.qrCodeBtn));
        typeStationId(c, "GN-1004");
        c.onBackPressed();
        assertTrue(shown(c, R.id.qrCodeBtn));
        assertFalse(c.isFinishing());
        typeStationId(c, "GN-1001"); // Pike Place is one of Alice's saved locations
        waitFor(() -> shown(c, R.id.removeFromMyLocations));
        c.findViewById(R.id.scanBack).performClick();
        // At a saved location, where the remove button is shown, scanBack finishes the tab instead
        // of returning to the scan screen.
        assertTrue(c.isFinishing());
    }

    @Test
    public void aMemberWithoutPaymentSourceIsSentToBillingAtAPaidStation() {
        // User 2 has no payment source and station 1002 charges a fee, so the set-up payments
        // button replaces the start button.
        Charge c = chargeTab(2);
        typeStationId(c, "GN-1002");
        waitFor(() -> shown(c, R.id.stationSetUpPaymentsBtn));
        assertFalse(shown(c, R.id.stationStartChargeBtn));
        assertEquals(str(R.string.chargeLblSetupPaymentSourceNotice), text(c, R.id.paymentCopy));
        c.findViewById(R.id.stationSetUpPaymentsBtn).performClick();
        Intent billing = shadowOf(c).getNextStartedActivity();
        assertEquals(EditBilling.class.getName(), billing.getComponent().getClassName());
        // The billing screen receives the user id as a string extra, and the tab returns to the
        // scan screen.
        assertEquals("2", billing.getStringExtra("userId"));
        assertTrue(shown(c, R.id.qrCodeBtn));
    }

    @Test
    public void anEmptyCardListIsNoPaymentSource() throws Exception {
        // An empty billingInfoList counts the same as having no card.
        b.find("users", 2).put("billingInfoList", new JSONArray());
        Charge c = chargeTab(2);
        typeStationId(c, "GN-1002");
        waitFor(() -> shown(c, R.id.stationSetUpPaymentsBtn));
        assertFalse(shown(c, R.id.stationStartChargeBtn));
    }

    @Test
    public void thePaymentGateHoldsOnlyAtPaidStationsForMembersWithoutPayment() {
        Charge bob = chargeTab(2);
        typeStationId(bob, "GN-1001"); // free
        // settle() lets late replies arrive, so a gate that appears only after loading would still
        // be caught.
        settle();
        assertTrue(shown(bob, R.id.stationStartChargeBtn));
        assertFalse(shown(bob, R.id.stationSetUpPaymentsBtn));
        // A second chargeTab() signs in user 1 and builds a new tab host on the same backend.
        Charge alice = chargeTab(1);
        typeStationId(alice, "GN-1002"); // $1.50/hr, Alice has a card
        settle();
        assertEquals("$1.50/hr", text(alice, R.id.cost));
        assertTrue(shown(alice, R.id.stationStartChargeBtn));
        assertFalse(shown(alice, R.id.stationSetUpPaymentsBtn));
    }

    @Test
    public void theStationStatusDecidesTheButtons() {
        Charge c = chargeTab(1);
        typeStationId(c, "GN-1003"); // Carol is charging there; it has a queue
        assertEquals(str(R.string.chargeLblInUse), text(c, R.id.Status));
        assertEquals("$.35/kWh", text(c, R.id.cost));
        assertEquals(str(R.string.chargeLblStationAddToQueueNotice), text(c, R.id.atStationTextAbove));
        // An in-use station offers the queue and a driver-to-driver message instead of the start
        // button.
        assertTrue(shown(c, R.id.addToQueueButton));
        assertEquals(str(R.string.chargeLblNoDriversInQueue), text(c, R.id.queueSatus));
        assertTrue(shown(c, R.id.sendD2DMessage));
        assertFalse(shown(c, R.id.stationStartChargeBtn));
        c.findViewById(R.id.scanBack).performClick();
        typeStationId(c, "GN-1008"); // out of service
        // An out-of-service station shows the status-unknown toast and the station's alert text,
        // and offers no start.
        assertEquals(str(R.string.chargeLblStationStatusUnknown), toast());
        assertEquals("Out of service for repairs - 2027-01-15", text(c, R.id.atStationAlertAbove));
        assertFalse(shown(c, R.id.stationStartChargeBtn));
        c.findViewById(R.id.scanBack).performClick();
        typeStationId(c, "GN-1007"); // private, no access
        // A private station without access offers a request-access button instead of start.
        assertEquals("Private", text(c, R.id.Status));
        assertTrue(shown(c, R.id.stationRequestAccessBtn));
        assertEquals(str(R.string.chargeLblRequestAccessDisclaimer), text(c, R.id.atStationTextAbove));
        assertFalse(shown(c, R.id.stationStartChargeBtn));
    }

    @Test
    public void withoutNetworkStartSendsNothing() {
        Charge c = chargeTab(1);
        typeStationId(c, "GN-1009");
        // The network is removed after the station has loaded; start then disables its button, and
        // the unchanged id 903 shows that no session reached the backend.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        c.findViewById(R.id.stationStartChargeBtn).performClick();
        settle();
        assertFalse(c.findViewById(R.id.stationStartChargeBtn).isEnabled());
        assertEquals(903, lastSession(1).optInt("id"));
    }

    @Test
    public void aStopTheServerRefusesClosesItsWaitDialog() throws Exception {
        Charge c = chargeTab(1);
        typeStationId(c, "GN-1009");
        c.findViewById(R.id.stationStartChargeBtn).performClick();
        pollUntil(() -> shown(c, R.id.stopChargeButton));
        lastSession(1).put("userId", 2); // the server now answers 403 to Alice's stop
        c.findViewById(R.id.stopChargeButton).performClick();
        yes();
        // Confirming the stop shows a progress dialog, and the refused reply must close it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStartTheServerRefusesShowsItsErrorAndKeepsTheStation() {
        Charge c = chargeTab(1);
        typeStationId(c, "GN-1009");
        // Another user's CHARGING session at station 1009 makes the station in use, so the server
        // refuses the start.
        b.table("chargeSessions").put(obj("id", 990, "userId", 2, "stationId", 1009, "status", "CHARGING", "startedMinutesAgo", 1));
        c.findViewById(R.id.stationStartChargeBtn).performClick();
        waitFor(() -> "This station is in use".equals(toast()));
        // After the refusal the start button is enabled again, so the user can retry.
        assertTrue(c.findViewById(R.id.stationStartChargeBtn).isEnabled());
        assertEquals(903, lastSession(1).optInt("id")); // no new session for Alice
    }
}
