package com.galsanor.profile;

import static com.galsanor.host.Host.click;
import static com.galsanor.host.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.galsanor.R;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Shared setup for the profile, billing and key-fob tests: a fresh backend and Alice (user 1) signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceActivity.class, ShadowMediaImages.class})
public abstract class ProfileBase {

    protected Backend backend;

    @Before
    public void freshBackend() {
        backend = Host.backend();
        backend.reset();
        Host.signIn(1);
    }

    /** The Profile tab as the tab host starts it, once its profile and key fobs are shown. */
    public static Profile openProfile() {
        Profile p = Robolectric.buildActivity(Profile.class).setup().get();
        assertTrue(Host.idleUntil(() -> !text(p, R.id.profileName).isEmpty(), 10000));
        return p;
    }

    /** With no active login row, builds the screen, checks its error toast and forgets it. */
    public static <T extends Activity> T openSignedOut(Class<T> cls) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getwrtieableDB();
        db.execSQL("DELETE from Authentication where Active=1");
        db.close();
        T a = Robolectric.buildActivity(cls).setup().get();
        assertEquals(Host.str(R.string.lblDbError), Host.toast());
        ShadowToast.reset();
        return a;
    }

    /** The REST URL a screen has read, pointed at a port where nothing listens (the network is down). */
    public static void offline(Activity a) {
        org.robolectric.util.ReflectionHelpers.setField(a, "baseUrl", "http://127.0.0.1:1/api/");
    }

    /** Clicks the view and builds the screen it starts. */
    public static <T extends Activity> T open(Activity from, int id) {
        click(from, id);
        return Host.nextStarted(from);
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers the confirm dialog on screen: Yes (positive) or No. */
    public static void confirm(boolean yes) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits until child has finished, then hands its result to parent as the system would. */
    public static void returns(Activity child, Activity parent) {
        assertTrue(Host.idleUntil(child::isFinishing, 10000));
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** Lets 100 ms pass on the main looper's clock, so pending layout and drawing run as on a device. */
    public static void settle() {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits until the screen shows text in the view (a load or reload has arrived). */
    public static void waitFor(Activity a, int id, String text) {
        assertTrue(text + " not shown", Host.idleUntil(() -> text(a, id).equals(text), 10000));
    }

    /** A small JPEG of one colour, as a gallery would hold it. */
    public static byte[] jpeg(int rgb) throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Links a PayPal agreement to the user, as a finished PayPal set-up leaves it. */
    public void linkPayPal(long id, String email) throws Exception {
        user(id).getJSONObject("billingInfo").put("paypalEmail", email).put("billingAgreementToken", "B-77");
    }

    /** The live backend row of a user. */
    public JSONObject user(long id) {
        return backend.find("users", id);
    }
}
