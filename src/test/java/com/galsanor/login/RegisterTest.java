/*
 * Robolectric tests for the registration form reached from Login: a successful sign-up followed by
 * a login with the new account, and two failures that must leave the form open and the backend
 * users unchanged. They reuse LoginBase's backend `b` and helpers, plus LoginTest's static
 * pushIdStored and logIn.
 */
package com.galsanor.login;

import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.host.Host;
import com.galsanor.register.Register;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** S4: register a new account from Login, then log in with it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends LoginBase {

    /**
     * Types all five fields in form order, then clicks register; the last two arguments let a test
     * send mismatching passwords.
     */
    private static void fill(Register r, String first, String last, String email, String password, String confirm) {
        type(r, R.id.registerFirstName, first);
        type(r, R.id.registerLastName, last);
        type(r, R.id.registerEmail, email);
        type(r, R.id.registerPassword, password);
        type(r, R.id.registerConfirmPassword, confirm);
        r.findViewById(R.id.btnRegister).performClick();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        Login login = openLogin();
        login.findViewById(R.id.register_button).performClick();
        // Host.nextStarted hands back the Register activity that the register button started.
        Register register = Host.nextStarted(login);
        fill(register, "Dana", "New", "dana@example.com", "dana123", "dana123");
        assertEquals(str(R.string.registerLblAccountCreated), awaitToast());
        // A successful sign-up closes the form.
        assertTrue(register.isFinishing());
        // The new user exists on the backend with the last name typed.
        assertEquals("New", userByEmail("dana@example.com").getString("lastName"));

        // With a push id stored, the new login goes straight to MyActivity instead of through the
        // first-login push set-up.
        LoginTest.pushIdStored("device-1");
        Login again = openLogin();
        LoginTest.logIn(again, "dana@example.com", "dana123");
        assertEquals(MyActivity.class.getName(), awaitStarted(again).getComponent().getClassName());
        // The active row's user id equals the id the backend gave Dana.
        assertEquals(userByEmail("dana@example.com").getString("id"), activeRow()[1]);
    }

    /** Mistakes: passwords that differ (checked here, nothing sent); an e-mail in use (the server's error). */
    @Test
    public void mistakesKeepTheFormOpen() throws Exception {
        Login login = openLogin();
        login.findViewById(R.id.register_button).performClick();
        Register register = Host.nextStarted(login);
        // Counts users before both attempts so the end can prove neither added one.
        int users = b.table("users").length();
        fill(register, "Dana", "New", "dana@example.com", "dana123", "dana124");
        // The mismatch toast is read directly, without awaiting, because it appears before any
        // request is sent.
        assertEquals(str(R.string.registerLblPasswordsDoNotMatch), ShadowToast.getTextOfLatestToast());
        // Clearing the toast ensures awaitToast then reports the server's message, not the earlier
        // one.
        ShadowToast.reset();
        // Bob's e-mail is already used by a seeded user, so the server refuses this sign-up.
        fill(register, "Bob", "Again", "bob@example.com", "bob1234", "bob1234");
        assertEquals("An account with this e-mail address already exists", awaitToast());
        assertFalse(register.isFinishing());
        assertEquals(users, b.table("users").length());
        assertNull(userByEmail("dana@example.com"));
    }
}
