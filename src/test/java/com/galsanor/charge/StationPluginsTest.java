/*
 * Checks the station screen's plugin actions as a signed-in member: subscribing with a card,
 * redeeming a guest driver code, reporting or messaging the driver at an in-use station, and the
 * pricing and mileage info buttons of a running charge. Each test types a station id into the
 * Charge tab and waits for the matching control. It follows the started activity with next and
 * returnTo, then asserts on toasts, dialogs and the backend tables that the action wrote. The
 * billing approval flag on the backend decides whether card submissions succeed.
 */
package com.galsanor.charge;

import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static backend.Backend.obj;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galsanor.R;
import com.galsanor.host.Host;
import com.galsanor.infobuttons.MileageInfoButton;
import com.galsanor.infobuttons.PricingPolicyInfoButton;
import com.galsanor.subscriptions.SubscribeForm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** C13–C18: the plugin actions of the station screen and the info buttons of an active charge. */
public class StationPluginsTest extends ChargeBase {

    /** Types the card form; the field given as blank is left empty. */
    private static void fill(Activity a, int... blank) {
        // values and ids are parallel arrays, so the value at index i goes into the field at index
        // i.
        String[] values = {"Alice", "Driver", "4111111111111111", "12", "2028", "123", "62701"};
        int[] ids = {R.id.editCardFirstName, R.id.editCardLastName, R.id.editCardNumber, R.id.editExpMonth,
                R.id.editExpYear, R.id.editCcv, R.id.editZip};
        for (int i = 0; i < ids.length; i++) {
            EditText field = (EditText) a.findViewById(ids[i]);
            // A zero width means the field was never laid out, so a user could not reach it. Focus
            // is set before typing.
            assertTrue("box can be seen", field.getWidth() > 0);
            shadowOf(a).setCurrentFocus(field); // the user taps the field before typing
            // Only the first vararg is checked. Calling fill with no arguments fills every field,
            // and any further ids are ignored.
            field.setText(blank.length > 0 && blank[0] == ids[i] ? "" : values[i]);
        }
    }

    @Test
    public void aMemberSubscribesToTheMonthlyPlanWithACard() {
        Charge c = chargeTab(1);
        typeStationId(c, "GN-1002");
        waitFor(() -> shown(c, R.id.subscribeBtn));
        c.findViewById(R.id.subscribeBtn).performClick();
        // The subscribe button is already disabled on return from its own click, before the form
        // is read.
        assertFalse(c.findViewById(R.id.subscribeBtn).isEnabled());
        SubscribeForm form = next(c);
        assertEquals("$25", text(form, R.id.monthlyFeeAmount));
        // With the CCV left empty, save must stop at the all-fields-required toast without sending
        // anything.
        fill(form, R.id.editCcv);
        form.findViewById(R.id.btn_saveCreditCard).performClick();
        assertEquals(str(R.string.profileLblAllFieldsRequired), toast());
        fill(form);
        form.findViewById(R.id.btn_saveCreditCard).performClick();
        assertTrue("the wait dialog stays up while the card is sent", ShadowDialog.getLatestDialog().isShowing());
        // A declined card dismisses the wait dialog and leaves the form open, so the same form can
        // be submitted again once approvals are switched on.
        waitFor(() -> str(R.string.profileLblErrorSavingCard).equals(toast())); // the billing stand-in declines
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(form.isFinishing());
        b.setBillingApproves(true);
        form.findViewById(R.id.btn_saveCreditCard).performClick();
        waitFor(form::isFinishing);
        returnTo(c, form);
        waitFor(() -> shown(c, R.id.currentlySubscribedText));
        assertFalse(shown(c, R.id.subscribeBtn));
        // One successful save adds exactly one entry to the member's subscriptions array on the
        // server.
        assertEquals(1, b.find("users", 1).optJSONArray("subscriptions").length());
    }

    @Test
    public void withoutASignedInAccountSaveShowsTheDbError() {
        // The form is built directly from its extras and skips the Charge tab, so no account is
        // signed in when it opens.
        Intent open = new Intent(app, SubscribeForm.class).putExtra("subscribeUrl", "plugins/x").putExtra("subscriptionCost", 25)
                .putExtra("stationId", "GN-1002");
        SubscribeForm form = Robolectric.buildActivity(SubscribeForm.class, open).setup().get();
        fill(form);
        form.findViewById(R.id.btn_saveCreditCard).performClick();
        assertEquals(str(R.string.lblDbError), toast());
        assertEquals(2, ShadowToast.shownToastCount()); // on opening, and on save
        assertFalse(form.isFinishing());
    }

    @Test
    public void aGuestDriverCodeMakesTheStationFreeForTheMember() {
        Charge c = chargeTab(2); // Bob has no payment source: Pioneer L1 ($1.00/hr) asks him to set one up
        typeStationId(c, "GN-1005");
        // The payment setup button shows the station is blocked for this member until a code is
        // accepted.
        waitFor(() -> shown(c, R.id.stationSetUpPaymentsBtn));
        ((EditText) c.findViewById(R.id.redemptionCode)).setText("bluefleet");
        c.findViewById(R.id.submitRedemptionCode).performClick();
        // A rejected code leaves the screen unchanged apart from the toast, so the second code is
        // typed into the same box.
        waitFor(() -> "That code is not valid for this station".equals(toast()));
        ((EditText) c.findViewById(R.id.redemptionCode)).setText("greenfleet");
        c.findViewById(R.id.submitRedemptionCode).performClick();
        waitFor(() -> shown(c, R.id.stationStartChargeBtn) && !text(c, R.id.atStationLocationName).isEmpty());
        // The payment button's visibility may change after the start button appears, so the queue
        // is drained before asserting it is hidden.
        settle();
        assertFalse(shown(c, R.id.stationSetUpPaymentsBtn));
        // The accepted code puts member id 2 first in the memberIds of guest driver group 501.
        assertEquals(2, b.find("guestDriverGroups", 501).optJSONArray("memberIds").optInt(0));
    }

    @Test
    public void aMemberReportsTheDriverAtTheStation() {
        Charge c = chargeTab(1);
        typeStationId(c, "GN-1003");
        c.findViewById(R.id.snitchButton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.chargeLblReportDriverConfirm), shadowOf(d).getMessage().toString());
        ((EditText) shadowOf(d).getView()).setText("Car left blocking the bay");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> str(R.string.chargeLblYourMessageHasBeenSent).equals(toast()));
        JSONObject report = b.table("driverReports").optJSONObject(0);
        assertEquals("Car left blocking the bay", report.optString("message"));
        // The report is stored against the user at GN-1003, id 3, and not against the reporting
        // member.
        assertEquals(3, report.optInt("driverUserId"));
    }

    @Test
    public void aMemberMessagesTheDriverAtAnInUseStation() {
        Charge c = chargeTab(1);
        typeStationId(c, "GN-1003");
        c.findViewById(R.id.sendD2DMessage).performClick();
        SendD2DMessage send = next(c);
        ViewGroup messages = (ViewGroup) send.findViewById(R.id.cannedMessageHolder);
        // The inline comment indicates the entries come from one table, of which only
        // INITIAL_MESSAGE rows are listed.
        assertEquals(3, messages.getChildCount()); // the three INITIAL_MESSAGE entries, not the reply
        assertEquals(".35" + str(R.string.lblPerKwh), Host.text(send, R.id.cost)); // the station's POWER rate
        send.findViewById(R.id.sendButton).performClick();
        // With nothing checked, send still asks for confirmation, and then only shows the
        // no-messages toast.
        yes();
        assertEquals(str(R.string.chargeLblNoMessagesChecked), toast());
        CheckBox first = (CheckBox) messages.getChildAt(0).findViewById(R.id.messageText);
        CheckBox second = (CheckBox) messages.getChildAt(1).findViewById(R.id.messageText);
        first.performClick();
        second.performClick();
        // Clicking the second message clears the first, so only one canned message is selected at
        // a time, and the second one is what gets sent.
        assertFalse(first.isChecked());
        settle();
        ((CheckBox) send.findViewById(R.id.checkCarInfo)).setChecked(true);
        send.findViewById(R.id.sendButton).performClick();
        yes();
        waitFor(send::isFinishing);
        assertEquals(str(R.string.chargeLblYourMessageHasBeenSent), toast());
        JSONObject m = b.table("driverMessages").optJSONObject(0);
        assertEquals(3, m.optInt("toUserId"));
        assertEquals(second.getText().toString(), m.optString("message"));
        // Ticking the car info box adds the sender's licence plate to the stored message.
        assertEquals("EV 1234", m.optString("licensePlate"));
    }

    @Test
    public void theInfoButtonsOfAnActiveChargeReturnToTheSession() {
        // A CHARGING row started 30 minutes ago is enough for the tab to open on the active
        // session with its info buttons.
        b.table("chargeSessions").put(obj("id", 990, "userId", 1, "stationId", 1002, "status", "CHARGING", "startedMinutesAgo", 30));
        Charge c = chargeTab(1);
        waitFor(() -> shown(c, R.id.costInfoButton));
        c.findViewById(R.id.costInfoButton).performClick();
        PricingPolicyInfoButton cost = next(c);
        assertNotNull(cost);
        // Pricing is loaded after the page opens, so the test waits for the base rate. The cap
        // then reads $12.00 per hour.
        waitFor(() -> text(cost, R.id.baseRateVal).equals("$1.50" + str(R.string.lblPerHour)));
        assertEquals("$12.00" + str(R.string.lblPerHour), text(cost, R.id.maxPriceVal));
        cost.findViewById(R.id.backButton).performClick();
        returnTo(c, cost);
        c.findViewById(R.id.powerMIlesInfoButton).performClick();
        MileageInfoButton miles = next(c);
        miles.findViewById(R.id.backButton).performClick();
        // The mileage page closes with result code 5. The session screen must come back showing
        // the stop button and the charging status.
        assertEquals(5, shadowOf(miles).getResultCode());
        returnTo(c, miles);
        waitFor(() -> shown(c, R.id.stopChargeButton));
        assertEquals(str(R.string.chargeLblCharging), text(c, R.id.chargingStatus));
    }
}
