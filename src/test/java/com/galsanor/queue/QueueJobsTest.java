/*
 * Runs each queue job end to end against the local backend, as the signed-in Alice (1) would do it
 * on screen. Each test seeds group 301's line with inLine or carolStops, opens the Charge tab or
 * the queue screen, and clicks the buttons a member would. It then waits on the paused main looper
 * with Host.idleUntil and checks toasts, result codes and visible views. Last, it reads the
 * server's own line through line(), so the test checks both what the screen shows and what the
 * backend stored.
 */
package com.galsanor.queue;

import static com.galsanor.host.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.galsanor.R;
import com.galsanor.charge.Charge;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Q1–Q10 of JOBS.md §4, each once as a member would do it. */
public class QueueJobsTest extends QueueTestBase {

    /**
     * Bob is already queued, so the station shows one driver in line, and Alice joining lands
     * behind him in entry order.
     */
    @Test
    public void q1_joinTheQueueFromTheStationScreen() throws Exception {
        inLine(BOB, "QUEUED");
        Charge c = openCharge();
        lookUp(c, "GN-1003");
        assertEquals(c.getString(R.string.chargeLblStationAddToQueueNotice), text(c, R.id.atStationTextAbove));
        assertEquals(c.getString(R.string.chargeLblThereAreCurrently) + " 1 " + c.getString(R.string.chargeLblDriversInLine),
                text(c, R.id.queueSatus));

        c.findViewById(R.id.addToQueueButton).performClick();
        // Host.nextStarted brings up the queue screen Charge launched; polled waits until its
        // first poll has filled it.
        QueueActivity q = polled(Host.nextStarted(c));
        assertTrue(shown(q, R.id.addToQueueButton));
        q.findViewById(R.id.addToQueueButton).performClick();
        assertTrue(toastIs("You have been added to the Queue"));
        // The count reaches 2 only once the screen has polled again after the join, and the add
        // button then gives way to the remove button.
        assertTrue(Host.idleUntil(() -> text(q, R.id.queueNumDrivers).equals("2"), 10000));
        assertFalse(shown(q, R.id.addToQueueButton));
        assertTrue(shown(q, R.id.removeFromQueueButton));
        assertEquals("2:QUEUED 1:QUEUED", line());
    }

    @Test
    public void q2_myPlaceWaitAndMaximumChargeRefreshEvery20Seconds() throws Exception {
        // Bob then Alice, so Alice's wait is Carol's remaining 80 minutes plus Bob's 120: 200
        // minutes, shown as 3:20.
        inLine(BOB, "QUEUED");
        inLine(ALICE, "QUEUED");
        Bundle x = new Bundle();
        x.putBoolean("currentlyInQueue", true);
        QueueActivity q = openQueue(x);
        assertEquals("GalsaNor Charging", text(q, R.id.queueCompanyName));
        assertEquals("Westlake Center", text(q, R.id.queueLocationName));
        assertEquals("400 Pine St\nSeattle ,WA 98101", text(q, R.id.queueAddress));
        assertEquals("2", text(q, R.id.queueNumDrivers));
        // Carol has charged 40 of the 120 minutes; Bob gets the charger next, then Alice
        assertEquals("3:20", text(q, R.id.queueWaitTime));
        assertEquals("2:00", text(q, R.id.queueMaxChargeTime));

        // Bob leaves from another phone; the screen learns of it only on its next poll.
        action(BOB, "removeFromQueuePosition", "");
        // A condition that never holds makes idleUntil run the whole 500 and return false, so this
        // only lets queued work run; the count is still 2 because no poll has come due.
        Host.idleUntil(() -> false, 500);
        assertEquals("2", text(q, R.id.queueNumDrivers));
        // Advancing the main looper by 20 seconds brings the poll due. With Bob gone, Alice's wait
        // is just Carol's 80 minutes, 1:20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Host.idleUntil(() -> text(q, R.id.queueNumDrivers).equals("1"), 10000));
        assertEquals("1:20", text(q, R.id.queueWaitTime));
    }

    @Test
    public void q3_leaveTheQueue() throws Exception {
        inLine(ALICE, "QUEUED");
        inLine(BOB, "QUEUED");
        Charge c = openCharge();
        // Because Alice is in line, Charge opens the queue screen by itself; started peeks at that
        // intent and leaves it queued for nextStarted.
        Intent request = started(c);
        QueueActivity q = polled(Host.nextStarted(c));
        q.findViewById(R.id.removeFromQueueButton).performClick();
        assertTrue(toastIs("You have been Removed from the Queue"));
        assertTrue(q.isFinishing());
        // Result code 2 is what Charge receives for a member who left. Only Bob's entry remains.
        assertEquals(2, shadowOf(q).getResultCode());
        assertEquals("2:QUEUED", line());

        // Every pending start is drained so that the assertNull at the end sees only starts caused
        // by the returned result.
        while (shadowOf(c).getNextStartedActivity() != null) {
            // the queue screen was opened by onCreate and again by onResume
        }
        // Hands Charge the queue screen's result as if it had returned. Charge then offers the QR
        // code button and does not reopen the queue.
        shadowOf(c).receiveResult(request, 2, shadowOf(q).getResultIntent());
        Host.idleUntil(() -> false, 1000);
        assertTrue(shown(c, R.id.qrCodeBtn));
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void q4_acceptMyTurnReservesTheChargerAndChargeLooksItUp() throws Exception {
        // With Carol gone and Alice first, Alice is the driver offered the charger, so Charge
        // passes currentDriver and her wait reads 0:00.
        carolStops();
        inLine(ALICE, "QUEUED");
        inLine(BOB, "QUEUED");
        Charge c = openCharge();
        Intent request = started(c);
        assertTrue(request.getExtras().getBoolean("currentDriver"));
        QueueActivity q = polled(Host.nextStarted(c));
        assertTrue(shown(q, R.id.acceptChargeButton));
        assertEquals("0:00", text(q, R.id.queueWaitTime));

        q.findViewById(R.id.acceptChargeButton).performClick();
        assertTrue(toastIs(q.getString(R.string.chargeLblYourReservationHasBeenMadeFor) + " GN-1003-A"));
        // Result 3 means accepted. The station's reservedFor holds Alice's id 1, and her entry
        // moves from QUEUED to CHARGING.
        assertEquals(3, shadowOf(q).getResultCode());
        assertEquals(1, b.find("stations", 1003).getLong("reservedFor"));
        assertEquals("1:CHARGING 2:QUEUED", line());

        // On result 3, Charge looks up the reserved station and ends on the start-charge screen
        // with the agreement text.
        shadowOf(c).receiveResult(request, 3, shadowOf(q).getResultIntent());
        assertTrue(Host.idleUntil(() -> shown(c, R.id.stationStartChargeBtn), 10000));
        assertEquals(c.getString(R.string.chargeLblStartChargeAgreementDisclaimer), text(c, R.id.atStationTextAbove));
    }

    @Test
    public void q5_rejoinTheQueueLater() throws Exception {
        QueueActivity q = currentWithBobBehind();
        q.findViewById(R.id.waitQueueButton).performClick();
        // The rejoin dialog's custom view is the minutes field; 15 is typed and confirmed.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("15");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(toastIs("You have will be re-added to the queue after the time you set."));
        assertTrue(q.isFinishing());
        assertEquals("2:CURRENT 1:WAITING", line());
        // After the wait Bob is at index 0, so index 1 is Alice. Her readdAt must fall between 14
        // and 15 minutes from now, which allows for the time spent since the request.
        long readd = entries().getJSONObject(1).getLong("readdAt") - System.currentTimeMillis();
        assertTrue(readd > 14 * 60000 && readd <= 15 * 60000);
    }

    @Test
    public void q6_skipMyPosition() throws Exception {
        QueueActivity q = currentWithBobBehind();
        q.findViewById(R.id.skipPositionButton).performClick();
        assertTrue(toastIs("You have been skipped"));
        assertTrue(q.isFinishing());
        // Skipping swaps the pair: Bob becomes CURRENT and Alice goes back to QUEUED behind him.
        assertEquals("2:CURRENT 1:QUEUED", line());
    }

    @Test
    public void q7_helpTexts() throws Exception {
        QueueActivity q = currentWithBobBehind();
        // The buttons and texts arrays pair by index, so both must keep the same order and length.
        int[] buttons = {R.id.acceptInfo, R.id.skipInfo, R.id.waitInfo, R.id.waitTimeInfo, R.id.maxChargeInfo};
        int[] texts = {R.string.acceptInfoDisclaimer, R.string.skipInfoDisclaimer, R.string.WaitInfoDisclaimer,
                R.string.waitTimeDisclaimer, R.string.maxChargeDisclaimer};
        Activity d = null;
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(shown(q, buttons[i]));
            q.findViewById(buttons[i]).performClick();
            // Each info button opens a disclaimer screen. d keeps the last one, the maximum-charge
            // text, whose back button is checked after the loop.
            d = Host.nextStarted(q);
            assertEquals(q.getString(texts[i]), text(d, R.id.disclaimerText));
        }
        d.findViewById(R.id.backButton).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void q8_theChargeTabSendsMeToMyQueue() throws Exception {
        inLine(BOB, "QUEUED");
        inLine(ALICE, "QUEUED");
        Charge c = openCharge();
        Intent i = started(c);
        assertEquals(QueueActivity.class.getName(), i.getComponent().getClassName());
        // Bob is first, so Alice, second, is sent with position 1 along with the organisation and
        // queue group ids.
        assertEquals("1", i.getStringExtra("org"));
        assertEquals("301", i.getStringExtra("queueId"));
        assertTrue(i.getBooleanExtra("currentlyInQueue", false));
        assertEquals(1, i.getIntExtra("position", -1));
        QueueActivity q = polled(Host.nextStarted(c));
        assertEquals("2", text(q, R.id.queueNumDrivers));
        assertTrue(shown(q, R.id.removeFromQueueButton));
    }

    @Test
    public void q9_viewMyQueueFromTheScanScreen() throws Exception {
        inLine(ALICE, "QUEUED");
        // Alice puts herself on wait for 30 minutes. The reply must start with the 200 status that
        // http prepends.
        assertTrue(action(ALICE, "changeStatustoWait", ",\"reAddMins\":30").startsWith("200"));
        Charge c = openCharge();
        // A waiting member gets the view-queue button instead of the QR code. Charge does not open
        // the queue by itself, as the assertNull shows.
        assertTrue(Host.idleUntil(() -> shown(c, R.id.viewQueueBtn), 10000));
        assertFalse(shown(c, R.id.qrCodeBtn));
        assertNull(shadowOf(c).getNextStartedActivity());

        c.findViewById(R.id.viewQueueBtn).performClick();
        Intent i = started(c);
        assertEquals("301", i.getStringExtra("queueId"));
        QueueActivity q = polled(Host.nextStarted(c));
        // Still counted as in the queue while waiting, Alice sees remove rather than add.
        assertTrue(shown(q, R.id.removeFromQueueButton));
        assertFalse(shown(q, R.id.addToQueueButton));
    }

    @Test
    public void q10_leaveTheQueueScreen() throws Exception {
        QueueActivity q = openQueue(new Bundle());
        // While the screen is open its repeating poll task is posted on mHandler. Back must cancel
        // it and finish with RESULT_CANCELED.
        assertTrue(q.mHandler.hasCallbacks(q.mHandlerTask));
        q.findViewById(R.id.backButton).performClick();
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(q).getResultCode());
        assertFalse(q.mHandler.hasCallbacks(q.mHandlerTask));
    }

    @Test
    public void q11_withoutASignedInAccountTheQueueScreenShowsTheDbError() {
        // Deleting the Authentication rows leaves no signed-in account for the screen to read.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getwrtieableDB().execSQL("DELETE from Authentication");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QueueActivity.class).putExtra("org", "1").putExtra("queueId", "301");
        QueueActivity q = Robolectric.buildActivity(QueueActivity.class, i).setup().get();
        assertEquals(Host.str(R.string.lblDbError), Host.toast());
        // With no account the screen only toasts the db error and never schedules its poll.
        assertFalse(q.mHandler.hasCallbacks(q.mHandlerTask));
    }
}
