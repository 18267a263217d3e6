package com.galsanor.login;

import static com.galsanor.host.Host.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;
import com.galsanor.main.Main;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** S1: the launcher start routes by the stored token. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends LoginBase {

    @Test
    public void freshInstallGoesToLoginWithAPlaceholderRow() {
        MyActivity start = launch();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("placeholder", activeRow()[0]);
        assertTrue(start.isFinishing());
    }

    @Test
    public void storedValidTokenGoesToMainAndAGuestTokenToCharge() {
        Host.signIn(1);
        Intent next = awaitStarted(launch());
        assertEquals(Main.class.getName(), next.getComponent().getClassName());

        Host.signIn(3, true, System.currentTimeMillis() + 3600_000);
        next = awaitStarted(launch());
        assertEquals(Charge.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("isGuestAccount"));
    }

    /** An unknown token, the placeholder of an earlier start, and an expired guest: re-login, Login only. */
    @Test
    public void rejectedTokenAsksToLogInAgainAndStartsOnlyLogin() {
        Runnable[] stored = {
            () -> { Host.signIn(1); b.reset(); },                                // the server forgot the token
            () -> openLogin(),                                                   // placeholder row left by a start
            () -> Host.signIn(Long.parseLong(guestId()), true, System.currentTimeMillis() - 1000),
        };
        for (Runnable store : stored) {
            store.run();
            ShadowToast.reset();
            MyActivity start = launch();
            Intent next = awaitStarted(start);
            assertEquals(str(R.string.lblPleaseReLogin), ShadowToast.getTextOfLatestToast());
            assertEquals(Login.class.getName(), next.getComponent().getClassName());
            Host.idleUntil(() -> false, 300);
            assertNull("only Login is started", shadowOf(start).getNextStartedActivity());
            assertNull("the active row is gone", activeRow());
        }
    }

    /** The check itself fails (no organisation 1 on the server): the input-error toast and Login. */
    @Test
    public void failedCheckGoesToLogin() {
        Host.signIn(1);
        b.remove("organizations", 1);
        Intent next = awaitStarted(launch());
        assertEquals(str(R.string.lblInputError), ShadowToast.getTextOfLatestToast());
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    /** An update from schema 32 whose table already has the guest and expiry columns: the start goes on to Login. */
    @Test
    public void updateFromATableWithAllColumnsGoesToLogin() {
        storeOldTable(32, ", isGuestAccount BOOLEAN, accountExpiration LONG");
        Intent next = awaitStarted(launch());
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    /** A valid token in a table without the guest column, which the start adds: Main, as before. */
    @Test
    public void storedTokenInATableWithoutTheGuestColumnGoesToMain() {
        storeOldTable(33, "");
        Intent next = awaitStarted(launch());
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
    }

    /** An earlier install's database at this schema version, holding Alice's valid token. */
    private static void storeOldTable(int version, String moreColumns) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("GalsaNor");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE Authentication (AuthID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Token VARCHAR,"
                + " Active INTEGER, UserId INTEGER" + moreColumns + ")");
        db.execSQL("INSERT INTO Authentication (Token, Active, UserId) VALUES (?, 1, 1)",
                new Object[] {Host.backend().issueToken(1)});
        db.setVersion(version);
        db.close();
    }

    /** A guest whose account has expired on the server. */
    private String guestId() {
        long id = b.newId();
        b.table("users").put(Backend.obj("id", id, "isTemporary", true,
                "accountExpiration", System.currentTimeMillis() - 1000, "firstName", "Guest"));
        return String.valueOf(id);
    }
}
