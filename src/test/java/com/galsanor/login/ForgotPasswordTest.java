/*
 * Covers the forgotten-password screen reached from Login after a fresh launch: a send goes
 * through a confirmation dialog and then a server request whose toast decides whether the screen
 * finishes, while cancel just leaves. Each outcome is read through awaitToast, which idles the
 * looper for up to 10 seconds.
 */
package com.galsanor.login;

import static com.galsanor.host.Host.str;
import static com.galsanor.host.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galsanor.R;
import com.galsanor.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** S5 reset a forgotten password, S6 cancel it. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends LoginBase {

    /**
     * The launcher start goes to Login, whose forgot-password button starts ForgotPassword;
     * nextStarted builds it as the system would.
     */
    private static ForgotPassword open() {
        Login login = openLogin();
        login.findViewById(R.id.forgot_password_button).performClick();
        ForgotPassword f = Host.nextStarted(login);
        // The e-mail field holds the focus (the layout requests it); Robolectric's
        // getCurrentFocus only answers what the test sets.
        shadowOf(f).setCurrentFocus(f.findViewById(R.id.forgetPasswordEmail));
        return f;
    }

    /**
     * Types the address, presses send, requires the reset confirmation message on the latest
     * dialog and then accepts it with the positive button.
     */
    private static void send(ForgotPassword f, String email) {
        type(f, R.id.forgetPasswordEmail, email);
        f.findViewById(R.id.sendForgotPasswordEmailButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.loginLblResetPasswordConfirm), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void resetSendsTheRequestAndReturnsToLogin() {
        ForgotPassword f = open();
        send(f, "alice@example.com");
        // The success toast names the address that was sent, and the screen finishes back to
        // Login.
        assertEquals("Instructions to reset your password were sent to alice@example.com", awaitToast());
        assertTrue(f.isFinishing());
    }

    /** Mistake: an empty e-mail is sent as it is; the server's message shows and the screen stays. */
    @Test
    public void emptyEmailShowsTheServersMessage() {
        ForgotPassword f = open();
        send(f, "");
        assertEquals("Please enter your e-mail address", awaitToast());
        assertFalse(f.isFinishing());
    }

    @Test
    public void cancelReturnsToLogin() {
        ForgotPassword f = open();
        f.findViewById(R.id.cancelButton).performClick();
        assertTrue(f.isFinishing());
        // Cancel shows no toast at all, unlike either send.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
