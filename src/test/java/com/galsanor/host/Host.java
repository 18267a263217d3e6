package com.galsanor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import backend.Backend;
import com.galsanor.db.DatabaseHelper;

/** Helpers for tests and the start command: the backend replacement, idling, screens, and working a screen as a user. */
public final class Host {

    /** JVM-wide key of the running backend (a Robolectric sandbox has its own copy of this class). */
    private static final String KEY = "galsanor.backend";
    private static Backend backend;

    private Host() {
    }

    /**
     * The backend replacement, started once per JVM on the port of R.string.rest_url. Tests call
     * {@code backend().reset()} in a @Before to reload the seed.
     */
    public static synchronized Backend backend() {
        Object running = System.getProperties().get(KEY);
        if (backend == null || running != backend) {
            if (running != null) {
                try {
                    running.getClass().getMethod("stop").invoke(running);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            String url = RuntimeEnvironment.getApplication().getString(com.galsanor.R.string.rest_url);
            int port = URI.create(url).getPort();
            backend = Backend.start(port == -1 ? 80 : port);
            System.getProperties().put(KEY, backend);
        }
        return backend;
    }

    /** Idles the paused main looper until cond holds or timeoutMs pass; returns cond's last value. */
    public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return cond.getAsBoolean();
            }
        }
    }

    /** Draws the activity's decor view and writes target/screens/NAME.png (the caller uses GraphicsMode NATIVE). */
    public static void screenshot(Activity a, String name) {
        View v = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        int w = v.getWidth() > 0 ? v.getWidth() : dm.widthPixels;
        int h = v.getHeight() > 0 ? v.getHeight() : dm.heightPixels;
        // Lay out now: a layout requested since the last frame (a tab switch, a new list) is still pending.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds (setup()) the next activity started since the last call, as the system would, and
     * returns it; null if none was started or the intent names no class of this app.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<T> cls;
        try {
            cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Signs the user in as Login's addTokentoDB leaves it: a token the backend issued, stored in the
     * active Authentication row (isGuestAccount "2" for members, "1" for guests). Returns the token.
     */
    public static String signIn(long userId, boolean guest, long accountExpiration) {
        String token = backend().issueToken(userId);
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getwrtieableDB();
        db.execSQL("DELETE from Authentication where Active=1");
        ContentValues cv = new ContentValues();
        cv.put("Token", token);
        cv.put("Active", 1);
        cv.put("UserId", userId);
        cv.put("isGuestAccount", guest ? "1" : "2");
        cv.put("accountExpiration", String.valueOf(accountExpiration));
        db.insert("Authentication", null, cv);
        db.close();
        return token;
    }

    /** A member signed in (see signIn). */
    public static String signIn(long userId) {
        return signIn(userId, false, 0);
    }

    /** Clicks the views with these ids, in turn. */
    public static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
