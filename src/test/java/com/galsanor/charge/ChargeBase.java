package com.galsanor.charge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsanor.R;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.host.Host;
import com.galsanor.host.ShadowLocalActivityManager;
import com.galsanor.main.Main;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared steps of the charging tests: the backend, the Charge tab, station lookup, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChargeBase {

    protected Backend b;
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetBackend() {
        b = Host.backend();
        b.reset();
        seenUpdates();
    }

    /** The version pref as Charge leaves it after a first run, so the updates pager stays shut. */
    protected void seenUpdates() {
        app.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE).edit()
                .putInt("version", NotificationTasks.getVersionCode(app)).commit();
    }

    /** Signs the member in and opens the tab host; returns the Charge tab once its start-up calls are answered. */
    protected Charge chargeTab(long userId) {
        Host.signIn(userId);
        main = Robolectric.buildActivity(Main.class).setup().get();
        Charge c = (Charge) ShadowLocalActivityManager.tab("tabCharge");
        settle();
        return c;
    }

    protected Main main;

    /** Lets pending replies arrive (the start-up calls of a screen have no visible end when nothing changes). */
    protected void settle() {
        Host.idleUntil(() -> false, 700);
    }

    protected void waitFor(BooleanSupplier cond) {
        assertTrue("timed out", Host.idleUntil(cond, 10000));
    }

    /** Waits while moving the looper clock on, for the screens that poll with postDelayed (2 s steps). */
    protected void pollUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!Host.idleUntil(cond, 300)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
    }

    /** C3: manual entry of a station id, as typed; waits for the station screen or the scan screen. */
    protected void typeStationId(Charge c, String id) {
        c.findViewById(R.id.manualStationBtn).performClick();
        ((EditText) c.findViewById(R.id.stationIDBox)).setText(id);
        c.findViewById(R.id.manaualStationIdSubmit).performClick();
        waitFor(() -> !text(c, R.id.atStationLocationName).isEmpty() || c.findViewById(R.id.qrCodeBtn) != null);
    }

    protected static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    protected static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** Presses a button of the latest alert dialog (DialogInterface.BUTTON_POSITIVE: Yes / OK). */
    protected static void answer(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The next activity the screen started, built as the system would (null if none). */
    protected static <T extends Activity> T next(Activity from) {
        return Host.nextStarted(from);
    }

    /** Hands a child's result back to the Charge tab, as the tab host does. */
    protected static void returnTo(Charge c, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(c).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The charge session of a user as the backend keeps it (newest first). */
    protected JSONObject lastSession(long userId) {
        JSONObject last = null;
        for (int i = 0; i < b.table("chargeSessions").length(); i++) {
            JSONObject s = b.table("chargeSessions").optJSONObject(i);
            if (s.optLong("userId") == userId && (last == null || s.optLong("id") > last.optLong("id"))) {
                last = s;
            }
        }
        return last;
    }
}
