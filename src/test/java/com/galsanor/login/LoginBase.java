package com.galsanor.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Shared steps of the start and login tests: the backend, the launcher start, typing, waiting. */
abstract class LoginBase {

    Backend b;

    @Before
    public void resetBackend() {
        b = Host.backend();
        b.reset();
    }

    /** Launches MyActivity as the launcher does. */
    static MyActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MyActivity.class, launch).setup().get();
    }

    /** Fresh install: the launcher start goes to Login, which is returned. */
    static Login openLogin() {
        return Host.nextStarted(launch());
    }

    /** Waits (bounded) until the activity has started another one and returns that intent. */
    static Intent awaitStarted(Activity a) {
        Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits (bounded) for a toast and returns its text. */
    static String awaitToast() {
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Token, UserId, isGuestAccount and accountExpiration of the active Authentication row, or null. */
    static String[] activeRow() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDB();
        try (Cursor c = db.rawQuery("Select Token, UserId, isGuestAccount, accountExpiration from Authentication"
                + " where Active=1", new String[] {})) {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)}
                    : null;
        } finally {
            db.close();
        }
    }

    JSONObject userByEmail(String email) throws Exception {
        for (int i = 0; i < b.table("users").length(); i++) {
            JSONObject u = b.table("users").getJSONObject(i);
            if (email.equals(u.optString("email"))) {
                return u;
            }
        }
        return null;
    }
}
