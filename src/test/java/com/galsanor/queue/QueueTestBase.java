package com.galsanor.queue;

import static com.galsanor.host.Host.text;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galsanor.R;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Backend;

/**
 * Shared setup for the queue tests: queue group 301 (organisation 1) holds station 1003, where
 * Carol (3) charges; Alice (1) is the member under test, Bob (2) the other driver in line.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class QueueTestBase {
    static final long ALICE = 1, BOB = 2, CAROL = 3;
    static final String PLUGIN = "plugins/evcloud.plugins.feature.queueing/";
    Backend b;

    @Before
    public void startBackend() {
        b = Host.backend();
        b.reset();
        Host.signIn(ALICE);
        Context ctx = RuntimeEnvironment.getApplication();
        // the updates pager opens on a first run only
        ctx.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE).edit()
                .putInt("version", NotificationTasks.getVersionCode(ctx)).commit();
    }

    /** Calls the backend as the given user, as another phone would; returns the reply body. */
    String http(long user, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.rest_url) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-EVC-Token", b.issueToken(user));
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Posts a queue action of queue group 301 for the given user. */
    String action(long user, String action, String extra) throws Exception {
        return http(user, "POST", PLUGIN + action, "{\"queueGroupId\":\"301\",\"userId\":" + user + extra + "}");
    }

    /** Puts a driver at the end of group 301's line, as the server keeps it. */
    void inLine(long user, String status) throws Exception {
        entries().put(Backend.obj("userId", user, "status", status));
    }

    JSONArray entries() throws Exception {
        return b.find("queueGroups", 301).getJSONArray("entries");
    }

    /** "userId:status" of every entry of group 301, in order, after the server brought it up to date. */
    String line() throws Exception {
        http(ALICE, "GET", "organizations/1/queueGroups/301", null);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < entries().length(); i++) {
            JSONObject e = entries().getJSONObject(i);
            s.append(i > 0 ? " " : "").append(e.getLong("userId")).append(':').append(e.getString("status"));
        }
        return s.toString();
    }

    /** Carol's session on 1003 ends, so the queue's charger is free. */
    void carolStops() throws Exception {
        assertTrue(http(CAROL, "POST", "chargeSessions/901/stop", "").startsWith("200"));
    }

    /** The Charge tab as Main starts it. */
    Charge openCharge() {
        return Robolectric.buildActivity(Charge.class).setup().get();
    }

    /** Types a station id on the manual-entry screen and waits for the station row. */
    void lookUp(Charge c, String qrCode) {
        c.findViewById(R.id.manualStationBtn).performClick();
        ((EditText) c.findViewById(R.id.stationIDBox)).setText(qrCode);
        c.findViewById(R.id.manaualStationIdSubmit).performClick();
        assertTrue(Host.idleUntil(() -> c.findViewById(R.id.atStationTextAbove) != null
                && text(c, R.id.atStationTextAbove).length() > 0, 10000));
    }

    /** Waits until the activity starts one, and returns its intent (left queued for nextStarted). */
    Intent started(Activity a) {
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
        return shadowOf(a).peekNextStartedActivity();
    }

    /** The queue screen as Charge starts it (req 2, org and queueId), after its first poll. */
    QueueActivity openQueue(Bundle extras) {
        Bundle x = new Bundle(extras);
        x.putString("org", "1");
        x.putString("queueId", "301");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QueueActivity.class).putExtras(x);
        QueueActivity q = Robolectric.buildActivity(QueueActivity.class, i).setup().get();
        return polled(q);
    }

    /** Waits for the queue screen's poll to fill it. */
    QueueActivity polled(QueueActivity q) {
        assertTrue(Host.idleUntil(() -> text(q, R.id.queueCompanyName).length() > 0, 10000));
        return q;
    }

    /** Carol has left the charger: Alice is offered it (CURRENT) with Bob behind her; her queue screen. */
    QueueActivity currentWithBobBehind() throws Exception {
        carolStops();
        inLine(ALICE, "QUEUED");
        inLine(BOB, "QUEUED");
        Bundle x = new Bundle();
        x.putBoolean("currentDriver", true);
        QueueActivity q = openQueue(x);
        assertTrue(Host.idleUntil(() -> shown(q, R.id.acceptChargeButton), 10000));
        return q;
    }

    boolean toastIs(String text) {
        return Host.idleUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
    }

    static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }
}
