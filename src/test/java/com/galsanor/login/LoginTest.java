/*
 * Robolectric tests that drive the Login screen by typing e-mail and password and clicking buttons
 * against the in-process backend `b`, then check which activity is started next, the active
 * authentication row, the stored push id and the user's push contacts on the backend. Whether the
 * "isRegisteredForPush" key in the "com.galsanor" preferences already holds a value decides which
 * path login takes: with a value it goes straight on, without one it sets up push first. The
 * static helpers pushIdStored and logIn are shared with RegisterTest, so their signatures are used
 * outside this class.
 */
package com.galsanor.login;

import static com.galsanor.host.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;
import com.galsanor.main.Main;
import com.galsanor.services.GCMIntentService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.Backend;

/** S2 log in, S3 first-login push set-up, G1 guest login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LoginBase {

    /**
     * Writes the push id into the same preferences file and key the app reads; commit() writes
     * synchronously, so the value is in place before the Login screen is opened afterwards.
     */
    static void pushIdStored(String id) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galsanor", Context.MODE_PRIVATE)
                .edit().putString("isRegisteredForPush", id).commit();
    }

    /**
     * Both fields are filled before the button is clicked, so the login that the click triggers
     * carries these values.
     */
    static void logIn(Login login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** S2: e-mail and password of a seeded user, on a device with a push id → MyActivity → Main. */
    @Test
    public void logInGoesToMain() {
        // A stored push id means login skips the first-login push set-up covered by the S3 tests.
        pushIdStored("device-1");
        Login login = openLogin();
        logIn(login, "alice@example.com", "alice123");
        // awaitStarted yields the intent of the activity that Login starts next, waiting for the
        // backend reply.
        Intent next = awaitStarted(login);
        assertEquals(MyActivity.class.getName(), next.getComponent().getClassName());
        // row[1] is the signed-in user's id, the same index the guest test parses as a user id.
        String[] row = activeRow();
        assertEquals("1", row[1]);
        assertEquals("2", row[2]);
        // Logging in must leave the push service component enabled; the sign-out test in
        // NotificationsTest checks the reverse.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, RuntimeEnvironment.getApplication()
                .getPackageManager().getComponentEnabledSetting(
                        new ComponentName(RuntimeEnvironment.getApplication(), GCMIntentService.class)));
        // Builds MyActivity from the exact intent Login started, so any extras it carries reach
        // the start screen, which must then route to Main.
        MyActivity start = Robolectric.buildActivity(MyActivity.class, next).setup().get();
        assertEquals(Main.class.getName(), awaitStarted(start).getComponent().getClassName());
    }

    /** S2 mistake: a wrong password shows the server's error text and stays on Login. */
    @Test
    public void wrongPasswordShowsTheServersError() {
        Login login = openLogin();
        logIn(login, "alice@example.com", "wrong");
        assertEquals("Invalid e-mail or password", awaitToast());
        // No activity is queued, so the failed login keeps the user on Login.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The active row stays the placeholder that opening Login left, so no token was stored for
        // the failed attempt.
        assertEquals("placeholder", activeRow()[0]);
    }

    /** S3: no push id yet → a push contact with the three charge-session subscriptions, then MyActivity. */
    @Test
    public void firstLoginMakesThePushContactAndItsSubscriptions() throws Exception {
        // Seeds a stale push contact for user 1 with no subscriptions; since the test later waits
        // for exactly one push contact, this one has to be deleted while the new one is added.
        b.table("contacts").put(Backend.obj("id", 900, "userId", 1, "uri", "androidpush:old-install",
                "subscriptions", new JSONArray()));
        Login login = openLogin();
        logIn(login, "alice@example.com", "alice123");
        Intent next = awaitStarted(login);
        assertEquals(MyActivity.class.getName(), next.getComponent().getClassName());
        // The id the app registered during login is read back to build the expected contact uri.
        String pushId = login.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE)
                .getString("isRegisteredForPush", "");
        assertTrue(!pushId.isEmpty());
        // Polls for up to 10000 ms: a count of one is reached only once the old contact is gone
        // and the new one exists.
        assertTrue("the old install's contact is deleted", Host.idleUntil(() -> pushContacts().size() == 1, 10000));
        JSONObject contact = pushContacts().get(0);
        assertEquals("androidpush:" + pushId, contact.getString("uri"));
        JSONArray subs = contact.getJSONArray("subscriptions");
        // A set makes the check independent of subscription order; a duplicated type would
        // collapse into one entry, so this checks which types exist, not how many rows.
        Set<String> types = new HashSet<>();
        for (int i = 0; i < subs.length(); i++) {
            types.add(subs.getJSONObject(i).getString("subscriptionType"));
        }
        assertEquals(Set.of("CHARGE_SESSION_STARTED", "CHARGE_SESSION_STOPPED", "CHARGE_SESSION_STOPPED_WITH_FAULT"),
                types);
    }

    /** S3 mistake: the contacts fail to load (the server forgot the new token): the error shows, no dialog stays. */
    @Test
    public void contactsThatFailToLoadLeaveNoDialogUp() {
        // A paused executor holds the AsyncTask background work until runAll, so the backend can
        // be changed between the request being queued and its being executed.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Login login = openLogin();
        logIn(login, "alice@example.com", "alice123");
        // The push id is being fetched (a reply left from the previous test may have queued a task before).
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && Host.str(R.string.loginLblSettingUpPushNotifications).equals(
                        String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())), 10000));
        // Resetting the backend drops the token the login just obtained, so the queued contact
        // load is answered with an error.
        b.reset();
        // Runs the held background work now, against the reset backend.
        background.runAll();
        assertEquals(Host.str(R.string.lblInputError), awaitToast());
        // The push set-up progress dialog has to be dismissed even though the load failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** S2 on a device whose push id a guest registered (Charge kept the version): Alice gets a push contact. */
    @Test
    public void logInOnADeviceWithAPushIdMakesThisUsersPushContact() {
        // Push id and current version code are both stored, so MyActivity sees an already
        // registered install of this version.
        pushIdStored("device-1");
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galsanor", Context.MODE_PRIVATE).edit()
                .putInt("version", NotificationTasks.getVersionCode(RuntimeEnvironment.getApplication())).commit();
        Login login = openLogin();
        logIn(login, "alice@example.com", "alice123");
        // The intent Login started is fed straight into MyActivity, which should go on to Main.
        MyActivity start = Robolectric.buildActivity(MyActivity.class, awaitStarted(login)).setup().get();
        assertEquals(Main.class.getName(), awaitStarted(start).getComponent().getClassName());
        // Even with an existing push id, the user still gets exactly one push contact with all
        // three subscriptions; polled because the contact is created asynchronously.
        assertTrue(Host.idleUntil(() -> pushContacts().size() == 1
                && pushContacts().get(0).optJSONArray("subscriptions").length() == 3, 10000));
    }

    /** G1: guest login → stand-alone Charge in guest mode, with the expiry the server gave stored. */
    @Test
    public void guestLoginOpensChargeInGuestMode() throws Exception {
        Login login = openLogin();
        // The guest button needs no typed credentials; the server creates the temporary user.
        login.findViewById(R.id.guest_button).performClick();
        Intent next = awaitStarted(login);
        assertEquals(Charge.class.getName(), next.getComponent().getClassName());
        // The guest flag travels as the string "1" in the extras.
        assertEquals("1", next.getStringExtra("isGuestAccount"));
        String[] row = activeRow();
        // row[1] holds the new guest's id, used to fetch the user the server created.
        JSONObject guest = b.find("users", Long.parseLong(row[1]));
        assertTrue(guest.getBoolean("isTemporary"));
        assertEquals("1", row[2]);
        // The stored expiry must equal the server's accountExpiration, compared as decimal
        // strings.
        assertEquals(String.valueOf(guest.getLong("accountExpiration")), row[3]);
        // The guest user's deviceId on the server matches the push id kept in the preferences.
        assertEquals(login.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE)
                .getString("isRegisteredForPush", ""), guest.getString("deviceId"));
        Charge charge = Robolectric.buildActivity(Charge.class, next).setup().get();
        // The condition is never true, so this simply lets pending work run for 500 ms before the
        // button is checked.
        Host.idleUntil(() -> false, 500);
        assertEquals(View.VISIBLE, charge.findViewById(R.id.btnExitGuestMode).getVisibility());
    }

    /** Alice's push contacts on the backend. */
    private List<JSONObject> pushContacts() {
        // Collects user 1's contacts whose uri starts with "androidpush:"; optLong yields 0 when
        // userId is missing, so such rows are skipped.
        List<JSONObject> list = new ArrayList<>();
        // The table is read while holding the backend's lock, so it is not traversed while another
        // holder of that lock changes it.
        synchronized (b) {
            JSONArray all = b.table("contacts");
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.optJSONObject(i);
                if (c.optLong("userId") == 1 && c.optString("uri").startsWith("androidpush:")) {
                    list.add(c);
                }
            }
        }
        return list;
    }
}
