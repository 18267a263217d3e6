package com.galsanor.login;

import static com.galsanor.host.Host.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;
import com.galsanor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    /** A guest whose account has expired on the server. */
    private String guestId() {
        long id = b.newId();
        b.table("users").put(Backend.obj("id", id, "isTemporary", true,
                "accountExpiration", System.currentTimeMillis() - 1000, "firstName", "Guest"));
        return String.valueOf(id);
    }
}
