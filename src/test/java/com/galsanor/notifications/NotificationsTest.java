/*
 * Tests the notification features, in the IssueTest harness, against the shared backend: editing
 * the charge-session subscriptions of e-mail, push and SMS contacts, the push messages that
 * GCMIntentService and the C2DM broadcast post or withhold, push re-registration after a version
 * change, and enabling or disabling the push service at login and sign-out. The backend contacts
 * table is the common state; contacts() turns it into "uri letters" strings, so that one assertion
 * covers a contact's whole subscription set. The "com.galsanor" preferences hold the push id and
 * the last version, and tests set them before opening screens because the screens read them at
 * start.
 */
package com.galsanor.notifications;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.toast;
import static com.galsanor.host.Host.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ImageView;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.host.Host;
import com.galsanor.login.Login;
import com.galsanor.main.Main;
import com.galsanor.profile.EditNotifications;
import com.galsanor.profile.Profile;
import com.galsanor.services.GCMIntentService;
import com.galsanor.support.IssueTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Notifications N1–N6: contacts and subscriptions, pushes by service and broadcast, re-registration, on/off. */
public class NotificationsTest extends IssueTest {

    /**
     * Order matters: TYPES[i] corresponds to LETTERS.charAt(i).
     */
    private static final String[] TYPES =
            {"CHARGE_SESSION_STARTED", "CHARGE_SESSION_STOPPED", "CHARGE_SESSION_STOPPED_WITH_FAULT"};
    /**
     * LETTERS[i] is the letter that contacts() writes for TYPES[i].
     */
    private static final String LETTERS = "SCF"; // started, completed (stopped), fault
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ComponentName gcm = new ComponentName(app, GCMIntentService.class);

    /** The visible-screen flag is a static of the app: other tests' screens may leave it set. */
    @Before
    @After
    public void noScreenInFront() {
        // Run both before and after each test so a resumed flag never leaks in or out.
        GalsaNorApplication.activityPaused();
    }

    /** The user's contacts in the backend as "uri letters", letters from LETTERS for its subscriptions. */
    private static List<String> contacts(long userId) {
        List<String> list = new ArrayList<>();
        JSONArray all = table("contacts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.optJSONObject(i);
            if (c.optLong("userId") == userId) {
                StringBuilder s = new StringBuilder(c.optString("uri")).append(" ");
                JSONArray subs = c.optJSONArray("subscriptions");
                for (int t = 0; t < TYPES.length; t++) {
                    for (int k = 0; k < subs.length(); k++) {
                        s.append(TYPES[t].equals(subs.optJSONObject(k).optString("subscriptionType")) ? LETTERS.substring(t, t + 1) : "");
                    }
                }
                list.add(s.toString());
            }
        }
        return list;
    }

    /**
     * Deletes the active authentication rows straight from the app database, leaving the app
     * signed out without going through the UI.
     */
    private void signedOut() {
        SQLiteDatabase db = new DatabaseHelper(app).getwrtieableDB();
        db.execSQL("DELETE from Authentication where Active=1");
        db.close();
    }

    /**
     * True once no shown dialog is still visible, and also when none was ever shown.
     */
    private static boolean settled() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return false;
            }
        }
        return true;
    }

    private static int icon(EditNotifications screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits for Profile to load the phone before opening notifications, then for user 1 to have
     * three contacts (e-mail, push and SMS) and no progress dialog, so the screen's set-up is
     * finished.
     */
    private EditNotifications openFromProfile() {
        Profile profile = start(Profile.class);
        assertTrue(Host.idleUntil(() -> !Host.text(profile, R.id.profilePhone).isEmpty(), 10000));
        click(profile, R.id.notificationButton);
        EditNotifications screen = Host.nextStarted(profile);
        assertTrue(Host.idleUntil(() -> contacts(1).size() == 3 && settled(), 10000));
        return screen;
    }

    @Test
    public void chooseChargeNotifications() {
        // The push contact's uri is built from this stored id, giving "androidpush:reg-1".
        prefs.edit().putString("isRegisteredForPush", "reg-1").commit();
        EditNotifications screen = openFromProfile();
        // The e-mail contact existed with all three; push and SMS contacts were made, with none.
        assertEquals(R.drawable.email_notification_on, icon(screen, R.id.startedEmailIcon));
        assertTrue(contacts(1).contains("androidpush:reg-1 "));
        assertTrue(contacts(1).contains("sms:2175550101 "));

        // Each click toggles one channel-and-type icon; the two clicks on SMS started cancel out,
        // so SMS ends with fault only.
        click(screen, R.id.startedEmailIcon);     // e-mail: started off
        click(screen, R.id.appCompletedIcon);     // app: stopped on
        click(screen, R.id.smsDisconnectedIcon);  // SMS: fault on
        click(screen, R.id.smsChargeStartedIcon); // SMS: started on, then off again
        click(screen, R.id.smsChargeStartedIcon);
        // Going back saves; the test polls because the backend changes and the toast arrive
        // asynchronously.
        click(screen, R.id.profileBack);
        String saved = app.getString(R.string.profileLblNotificationPreferencesSaved);
        assertTrue(Host.idleUntil(() -> contacts(1).contains("sms:2175550101 F")
                && contacts(1).contains("androidpush:reg-1 C") && saved.equals(toast()), 10000));
        // The e-mail contact started with all three and only "started" was switched off, leaving C
        // and F.
        assertTrue(contacts(1).contains("mailto:alice@example.com CF"));

        // Read back when the screen opens again.
        EditNotifications again = openFromProfile();
        // The icons are set from the subscriptions the reopened screen loads, so the test waits
        // for them.
        assertTrue(Host.idleUntil(() -> icon(again, R.id.appCompletedIcon) == R.drawable.app_notification_on
                && icon(again, R.id.smsDisconnectedIcon) == R.drawable.messaging_notification_on, 10000));
        assertNotEquals(R.drawable.email_notification_on, icon(again, R.id.startedEmailIcon));
        assertNotEquals(R.drawable.messaging_notification_on, icon(again, R.id.smsChargeStartedIcon));
        assertEquals(R.drawable.email_notification_on, icon(again, R.id.completedEmailIcon));
    }

    @Test
    public void noSmsContactWithoutAPhoneNumber() {
        // Bob has no contacts and no phone, so only e-mail and push contacts can be made.
        Host.signIn(2); // Bob: no contacts, no phone
        prefs.edit().putString("isRegisteredForPush", "reg-2").commit();
        // An empty phone extra must lead to no SMS contact, hence the expected count of two below.
        Intent intent = new Intent(app, EditNotifications.class).putExtra("email", "bob@example.com").putExtra("phone", "");
        EditNotifications screen = Robolectric.buildActivity(EditNotifications.class, intent).setup().get();
        assertTrue(Host.idleUntil(() -> contacts(2).size() == 2 && settled(), 10000));
        click(screen, R.id.completedEmailIcon);
        click(screen, R.id.profileBack);
        assertTrue(Host.idleUntil(() -> contacts(2).contains("mailto:bob@example.com C"), 10000));
        assertTrue(contacts(2).contains("androidpush:reg-2 "));
    }

    @Test
    public void aFailedSubscriptionLoadRemovesNothing() {
        prefs.edit().putString("isRegisteredForPush", "reg-1").commit();
        Intent intent = new Intent(app, EditNotifications.class).putExtra("email", "alice@example.com").putExtra("phone", "2175550101");
        EditNotifications screen;
        // Holding the backend's lock while the screen starts and its baseUrl is replaced means the
        // backend cannot answer the first request until the change is made; later requests go to
        // port 1 on the local machine.
        synchronized (Host.backend()) { // the backend answers the contacts once the network is down
            screen = Robolectric.buildActivity(EditNotifications.class, intent).setup().get();
            ReflectionHelpers.setField(screen, "baseUrl", "http://127.0.0.1:1/api/");
        }
        // A longer limit than elsewhere, since requests to the unreachable address have to fail
        // first.
        assertTrue(Host.idleUntil(() -> contacts(1).size() == 3 && settled(), 30000));
        click(screen, R.id.profileBack);
        assertTrue(Host.idleUntil(() -> settled() && screen.isFinishing(), 10000));
        // Gives pending work 300 ms more so that a late removal would show up in the next check.
        Host.idleUntil(() -> false, 300);
        // The e-mail contact keeps all three subscriptions, so the failed load deleted none.
        assertTrue(contacts(1).contains("mailto:alice@example.com SCF"));
    }

    /**
     * Starts the service once with the bundle as intent extras and returns the notification with
     * id 0, or null if none was posted.
     */
    private Notification pushViaService(Bundle data) {
        Robolectric.buildService(GCMIntentService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        return shadowOf(nm).getNotification(0);
    }

    /**
     * Turns alternating key, value arguments into string extras, e.g. push("message", "x",
     * "userId", "1") gives two entries.
     */
    private static Bundle push(String... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        return b;
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushMessageIsPostedAndOpensTheApp() {
        Notification n = pushViaService(push("message", "Your charge has started", "userId", "1"));
        assertEquals("Your charge has started", text(n));

        // N4: the notification opens MyActivity, which routes the signed-in member to the tabs.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MyActivity.class.getName(), open.getComponent().getClassName());
        // Version 1 is what the re-registration test treats as unchanged, so MyActivity should go
        // straight on to the tabs.
        prefs.edit().putInt("version", 1).commit();
        assertTrue(routedToTabs(Robolectric.buildActivity(MyActivity.class, open).setup().get()));
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so polling does not consume it.
     */
    private static boolean routedToTabs(MyActivity start) {
        return Host.idleUntil(() -> {
            Intent next = shadowOf(start).peekNextStartedActivity();
            return next != null && Main.class.getName().equals(next.getComponent().getClassName());
        }, 10000);
    }

    @Test
    public void whichPushesTheServiceShows() {
        // A push for another user and a push without "message" both post nothing.
        assertNull(pushViaService(push("message", "For Bob", "userId", "2")));
        assertNull(pushViaService(push("title", "no message", "userId", "1")));
        // A "default=" text goes to anyone: the text after the last "=".
        assertEquals("Station 1004 is free", text(pushViaService(push("message", "default=Station 1004 is free"))).trim());
        // Clears notification 0 so the following null check is not satisfied by a stale
        // notification.
        nm.cancelAll();
        // Signed out: no user-addressed push is shown.
        signedOut();
        assertNull(pushViaService(push("message", "For Alice", "userId", "1")));
    }

    /**
     * Cancelling first means a null result can only come from this broadcast posting nothing; the
     * intent uses the C2DM receive action and the app's category.
     */
    private Notification broadcast(Bundle data) {
        nm.cancelAll();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.galsanor").putExtras(data));
        Host.idleUntil(() -> false, 0);
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void pushBroadcastIsHeldBackWhileAScreenIsVisibleUnlessAboutTheQueue() {
        // With no screen visible, the push for the signed-in user is shown and one for user 3 is
        // not.
        assertEquals("Charge complete", text(broadcast(push("message", "Charge complete", "userId", "1"))));
        assertNull(broadcast(push("message", "Charge complete", "userId", "3")));

        GalsaNorApplication.activityResumed();
        // Once a screen is resumed, an ordinary message is held back, but a queue message still
        // appears.
        assertNull(broadcast(push("message", "Charge complete", "userId", "1")));
        assertEquals("It is your turn in the queue", text(broadcast(push("message", "It is your turn in the queue", "userId", "1"))));
    }

    @Test
    public void pushReRegistrationAfterANewVersion() throws Exception {
        // Seeds a stale push contact for user 1 that a version change should replace.
        Host.backend().table("contacts").put(new JSONObject().put("id", 650).put("userId", 1)
                .put("uri", "androidpush:old-device").put("subscriptions", new JSONArray()));
        prefs.edit().putInt("version", 1).commit(); // same version: nothing to do
        assertTrue(routedToTabs(Robolectric.buildActivity(MyActivity.class).setup().get()));
        assertTrue(contacts(1).contains("androidpush:old-device "));

        // Version 0 is older than the running one, so this start must re-register push.
        prefs.edit().putInt("version", 0).commit(); // an older version ran last
        Robolectric.buildActivity(MyActivity.class).setup();
        String[] added = {""}; // the list is read once per check: the old contact may go between reads
        assertTrue(Host.idleUntil(() -> {
            List<String> now = contacts(1);
            // Only the second contact is taken, and only while there are exactly two; it must end
            // with all three letters.
            added[0] = now.size() == 2 ? now.get(1) : "";
            return added[0].endsWith(" SCF");
        }, 10000));
        String regId = prefs.getString("isRegisteredForPush", "");
        assertFalse(regId.isEmpty());
        assertEquals("androidpush:" + regId + " SCF", added[0]);
    }

    @Test
    public void pushServiceOnAtLoginOffAtSignOut() {
        PackageManager pm = app.getPackageManager();
        // Signing out first lets Login run a full login rather than routing an active token.
        signedOut();
        prefs.edit().putString("isRegisteredForPush", "reg-1").commit();
        Login login = start(Login.class);
        type(login, R.id.email, "alice@example.com");
        type(login, R.id.password, "alice123");
        click(login, R.id.btnLogin);
        assertTrue(Host.idleUntil(login::isFinishing, 10000));
        // Logging in enables the push service component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(gcm));

        Profile profile = start(Profile.class);
        click(profile, R.id.signOutLink);
        // Confirms the sign-out dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(profile::isFinishing, 10000);
        // Signing out disables the push service component again and closes Profile.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(gcm));
        assertTrue(profile.isFinishing());
    }
}
