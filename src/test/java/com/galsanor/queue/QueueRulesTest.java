/*
 * Checks the queue rules on the backend directly, calling it as different users the way other
 * phones would, and reads the results through group and line(). The last two tests drive the queue
 * screen to cover how it reports a rejoin typed in letters and actions the server refuses.
 */
package com.galsanor.queue;

import static com.galsanor.host.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.galsanor.R;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The queue rules the jobs rest on (order, wait, accept, skip, rejoin) and the screen's error paths. */
public class QueueRulesTest extends QueueTestBase {

    /**
     * Fetches the caller's queue group. http answers "code body", so the 4-character "200 " prefix
     * is checked and then cut off before parsing.
     */
    JSONObject group(long user) throws Exception {
        String reply = http(user, "GET", "queueGroups", null);
        assertTrue(reply, reply.startsWith("200 "));
        return new JSONObject(reply.substring(4));
    }

    @Test
    public void joinOrderPlacesAndEstimatedWait() throws Exception {
        // Before joining, Alice has no group (404). Joining answers her place, 1 and then 2 for
        // Bob. Joining twice and accepting while Carol still charges are both refused.
        assertTrue(http(ALICE, "GET", "queueGroups", null).startsWith("404"));
        assertTrue(action(ALICE, "addUserToQueue", "").endsWith("\"returnVal\":1}"));
        assertTrue(action(BOB, "addUserToQueue", "").endsWith("\"returnVal\":2}"));
        assertTrue(action(ALICE, "addUserToQueue", "").contains("already in this queue"));
        assertTrue(action(ALICE, "acceptQueueStart", "").contains("not your turn"));
        // the charger frees in 80 minutes (Carol at 40 of 120): Alice then, Bob one charge later
        assertEquals(80, group(ALICE).getInt("estWaitTime"));
        // Bob waits Carol's 80 minutes plus Alice's 120-minute charge, 200 in all.
        assertEquals(200, group(BOB).getInt("estWaitTime"));
        assertEquals(0, group(BOB).getJSONArray("currentDrivers").length());
        assertTrue(http(BOB, "GET", "stations?qrCode=GN-1003", null).contains("\"numberOfActiveUsersInQueue\":2"));

        carolStops();
        JSONObject g = group(BOB);
        assertEquals(1, g.getJSONArray("currentDrivers").getJSONObject(0).getJSONObject("user").getLong("id"));
        // Once Carol stops, Alice is the current driver (id 1) with no wait, and Bob waits her
        // full 120 minutes.
        assertEquals(120, g.getInt("estWaitTime"));
        assertEquals(0, group(ALICE).getInt("estWaitTime"));
    }

    @Test
    public void acceptReservesTheChargerForThatDriverUntilItLapses() throws Exception {
        carolStops();
        inLine(BOB, "QUEUED");
        inLine(ALICE, "QUEUED");
        // Bob, first in line, accepts and is answered with the reserved charger's QR code.
        assertTrue(action(BOB, "acceptQueueStart", "").contains("\"qrCode\":\"GN-1003-A\""));

        Charge c = openCharge();
        // Alice is still queued, so Charge first opens her queue screen; the lookup follows.
        assertTrue(Host.idleUntil(() -> shadowOf(c).getNextStartedActivity() != null, 10000)); // Alice's queue (Q8)
        lookUp(c, "GN-1003");
        assertEquals(c.getString(R.string.chargeLblStationReservedAddToQueueNotice), text(c, R.id.atStationTextAbove));
        assertEquals(c.getString(R.string.chargeLblAddToQueueLeftParen) + "1" + c.getString(R.string.chargeLblAddToQueueRightParen),
                text(c, R.id.addToQueueButton));
        assertFalse(shown(c, R.id.stationStartChargeBtn));

        // A reservedUntil of 1 lies long in the past, so the reservation has lapsed. On the next
        // refresh Bob's entry is gone and Alice is offered the charger.
        b.find("stations", 1003).put("reservedUntil", 1);
        assertEquals("1:CURRENT", line());
    }

    @Test
    public void skipAndLeaveMoveTheDriversBehindUp() throws Exception {
        carolStops();
        inLine(ALICE, "QUEUED");
        inLine(BOB, "QUEUED");
        assertEquals("1:CURRENT 2:QUEUED", line());
        // A skip sends the current driver behind the next one and makes that driver current.
        action(ALICE, "skipQueuePosition", "");
        assertEquals("2:CURRENT 1:QUEUED", line());
        action(ALICE, "removeFromQueuePosition", "");
        // Alone in line, Bob stays CURRENT after skipping. Alice, no longer in line, gets 409.
        action(BOB, "skipQueuePosition", "");
        assertEquals("2:CURRENT", line());
        assertTrue(action(ALICE, "skipQueuePosition", "").startsWith("409"));
    }

    @Test
    public void rejoinLaterComesBackAtTheEndOfTheLine() throws Exception {
        inLine(ALICE, "QUEUED");
        inLine(BOB, "QUEUED");
        action(ALICE, "changeStatustoWait", ",\"reAddMins\":30");
        assertEquals("2:QUEUED 1:WAITING", line());
        // A WAITING entry stays in the line but is not counted as active.
        assertEquals(1, group(BOB).getInt("numberOfActiveUsersInQueue"));
        // Moving readdAt into the past makes the next refresh re-queue Alice after Bob.
        entries().getJSONObject(1).put("readdAt", System.currentTimeMillis() - 1);
        assertEquals("2:QUEUED 1:QUEUED", line());
    }

    @Test
    public void rejoinMinutesInLettersAreSentAsZero() throws Exception {
        QueueActivity q = currentWithBobBehind();
        q.findViewById(R.id.waitQueueButton).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("soon");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same toast appears for letters, and Alice ends up QUEUED behind Bob rather than
        // WAITING.
        assertTrue(toastIs("You have will be re-added to the queue after the time you set."));
        assertEquals("2:CURRENT 1:QUEUED", line());
    }

    @Test
    public void refusedActionsShowTheServerMessage() throws Exception {
        QueueActivity q = currentWithBobBehind();
        // The server has already dropped Alice, so the screen's accept is refused and its message
        // is toasted. The screen then starts Charge and stays open.
        action(ALICE, "removeFromQueuePosition", ""); // left on another phone
        q.findViewById(R.id.acceptChargeButton).performClick();
        assertTrue(toastIs("You are not in this queue"));
        Intent i = shadowOf(q).getNextStartedActivity();
        assertEquals(Charge.class.getName(), i.getComponent().getClassName());
        assertFalse(q.isFinishing());

        // A second screen opened without extras offers add. Alice then joins elsewhere, so its add
        // is refused with the server's text.
        QueueActivity other = openQueue(new Bundle());
        assertTrue(shown(other, R.id.addToQueueButton));
        action(ALICE, "addUserToQueue", ""); // joined on another phone
        other.findViewById(R.id.addToQueueButton).performClick();
        assertTrue(toastIs("You are already in this queue"));
    }
}
