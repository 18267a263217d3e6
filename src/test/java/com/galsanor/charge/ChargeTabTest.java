/*
 * Drives the Charge tab as it opens and checks what it shows: the updates pager, which a stored
 * "version" preference gates; a charging or pending session read back from the backend tables; and
 * the hide/show and close-popup controls. Preferences and backend rows must be in place before
 * chargeTab is called, because the tab reads them while it opens.
 */
package com.galsanor.charge;

import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galsanor.R;
import com.galsanor.asynctasks.NotificationTasks;

import org.junit.Test;

import static backend.Backend.obj;

/** C1 (with the updates pager H5), C6 on a restored session, C9/C10 and C22: the Charge tab as it opens. */
public class ChargeTabTest extends ChargeBase {

    @Test
    public void firstRunOpensTheUpdatesPagerWithOnePagePerAlertItem() {
        // Clearing the "com.galsanor" preferences removes the stored "version" key, so the tab
        // behaves as on a first run. commit, rather than apply, makes the write land before
        // chargeTab reads it.
        app.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE).edit().clear().commit();
        Charge c = chargeTab(1);
        PageViewActivity pager = next(c);
        assertNotNull("updates pager opened on the first run", pager);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.viewPager);
        // The pager activity can come back before its adapter is attached, and getCount on a null
        // adapter would throw.
        waitFor(() -> pages.getAdapter() != null);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("What's new", text(pager, R.id.txtPageTitle));
        assertEquals("Charge from your phone", text(pager, R.id.appAlertTitle));
        pages.setCurrentItem(1);
        settle();
        // For a position that is already created, instantiateItem hands back the fragment the
        // adapter holds, so after settle its view carries the second alert's text.
        View second = ((MyFragment) pages.getAdapter().instantiateItem(pages, 1)).getView();
        assertTrue(((android.widget.TextView) second.findViewById(R.id.appAlertMessage)).getText().toString()
                .startsWith("When every station is busy"));
        // Closing after hiding must finish the pager and store the current version code, which
        // keeps the pager from opening on the next run.
        pager.findViewById(R.id.optHideUpdates).performClick();
        assertEquals("Your preferences have been updated", toast());
        pager.findViewById(R.id.btn_closePopup).performClick();
        assertTrue(pager.isFinishing());
        assertEquals(NotificationTasks.getVersionCode(app),
                app.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE).getInt("version", -1));
    }

    @Test
    public void thePagerOpensAgainOnlyForANewVersionCode() {
        assertNull("same version: no pager", next(chargeTab(1)));
        // Storing 0 as the seen version makes the next open treat the install as updated.
        app.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE).edit().putInt("version", 0).commit();
        assertTrue(next(chargeTab(1)) instanceof PageViewActivity);
    }

    @Test
    public void anActiveSessionIsRestoredWithItsMeters() {
        Charge c = chargeTab(3); // Carol has charged at Westlake DC Fast (50 kW, $0.35/kWh) for 40 minutes
        waitFor(() -> text(c, R.id.chargingStatus).equals(str(R.string.chargeLblCharging))
                && !text(c, R.id.chargeAddress).isEmpty());
        assertEquals("00:40", text(c, R.id.duration));
        double kwh = Double.parseDouble(text(c, R.id.kWh_added));
        // Worked check: 40 / 60 × 50 kW ≈ 33.33 kWh within 0.2. Cost is that figure × 0.35 ≈
        // 11.67, and miles are that figure × 3.5 ≈ 116.67, both within 0.02.
        assertEquals(40 / 60.0 * 50, kwh, 0.2);
        assertEquals(kwh * 0.35, Double.parseDouble(text(c, R.id.chargeCost)), 0.02);
        assertEquals(kwh * 3.5, Double.parseDouble(text(c, R.id.Miles_added)), 0.02); // no vehicle: 3.5 mi/kWh
        assertEquals(str(R.string.lblMasterCardPlaceholder), text(c, R.id.paymentMethod));
        assertTrue(text(c, R.id.chargeAddress).startsWith("400 Pine St"));
        assertTrue(shown(c, R.id.stopChargeButton));
        assertFalse(shown(c, R.id.doneButton));
    }

    @Test
    public void aPendingSessionIsRestoredOnThePlugInScreen() throws Exception {
        long later = System.currentTimeMillis() + 30000; // the car is plugged in 33 s from now
        // startTime is the ISO instant cut to 19 characters, yyyy-MM-ddTHH:mm:ss with no zone. The
        // PENDING status and the message are what select the plug-in screen.
        b.table("chargeSessions").put(obj("id", 990, "userId", 1, "stationId", 1009, "status", "PENDING",
                "startMillis", later, "startTime", java.time.Instant.ofEpochMilli(later).toString().substring(0, 19),
                "chargePendingMessage", "Plug in your vehicle at SLU L2 (GN-1009)."));
        Charge c = chargeTab(1);
        waitFor(() -> shown(c, R.id.plugInText));
        assertEquals("Plug in your vehicle at SLU L2 (GN-1009).", text(c, R.id.plugInText));
    }

    @Test
    public void theActiveSessionCanBeHiddenAndShownAgain() {
        Charge c = chargeTab(3);
        waitFor(() -> shown(c, R.id.btnHideActiveSession));
        c.findViewById(R.id.btnHideActiveSession).performClick();
        assertTrue(shown(c, R.id.qrCodeBtn));
        assertTrue(shown(c, R.id.txtViewActiveSession));
        c.findViewById(R.id.txtViewActiveSession).performClick();
        waitFor(() -> shown(c, R.id.stopChargeButton));
        assertEquals(str(R.string.chargeLblCharging), text(c, R.id.chargingStatus));
    }

    @Test
    public void thePopUpCloses() {
        Charge c = chargeTab(1);
        assertTrue(shown(c, R.id.editText2));
        c.findViewById(R.id.btn_closePopup).performClick();
        // The popup's text is taken out of layout with GONE, not just made INVISIBLE.
        assertEquals(View.GONE, c.findViewById(R.id.editText2).getVisibility());
    }
}
