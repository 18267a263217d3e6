package com.galsanor.support;

import android.app.Activity;

import com.galsanor.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shared setup for the support, notification and activity-feed tests: a fresh backend and Alice signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class IssueTest {

    @Before
    public void freshBackend() {
        Host.backend().reset();
        Host.signIn(1);
    }

    /** Starts a screen the way the app does (setup: created, started, resumed). */
    public static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Rows of a backend table, as a copy taken under the backend's lock (its requests change tables meanwhile). */
    public static JSONArray table(String name) {
        try {
            synchronized (Host.backend()) {
                return new JSONArray(Host.backend().table(name).toString());
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject last(String name) {
        JSONArray t = table(name);
        return t.optJSONObject(t.length() - 1);
    }
}
