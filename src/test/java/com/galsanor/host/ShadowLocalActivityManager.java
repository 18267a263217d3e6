package com.galsanor.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a tab's activity the way a TabActivity's LocalActivityManager does (single mode): the
 * previous tab's activity is paused; a tab whose intent is the same and has no CLEAR_TOP is
 * resumed, otherwise its old activity is destroyed and a new one is built. Its window is returned,
 * and TabHost puts the window's decor view into the tab content.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

    /** The activity last started for each tab id, for tests: {@link #tab(String)}. */
    private static final Map<String, Activity> LATEST = new HashMap<>();

    @RealObject
    private LocalActivityManager realObject;

    private final Map<String, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private ActivityController<? extends Activity> resumed;

    /** The activity last started in any tab host for the tab id (for example "tabCharge"), or null. */
    public static Activity tab(String id) {
        return LATEST.get(id);
    }

    @Resetter
    public static void reset() {
        LATEST.clear();
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> c = controllers.get(id);
        if (resumed != null && resumed != c) {
            resumed.pause();
            resumed = null;
        }
        boolean reuse = c != null && c.getIntent().filterEquals(intent)
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0;
        if (reuse) {
            if (resumed != c) {
                c.resume();
            }
        } else {
            if (c != null) {
                if (resumed == c) {
                    c.pause();
                }
                c.stop().destroy();
            }
            c = build(intent);
            controllers.put(id, c);
        }
        resumed = c;
        Activity activity = c.get();
        LATEST.put(id, activity);
        Object parent = ReflectionHelpers.getField(realObject, "mParent");
        if (parent != null && Shadow.extract(parent) instanceof ShadowActivityGroup) {
            ((ShadowActivityGroup) Shadow.extract(parent)).setCurrentActivity(activity);
        }
        return activity.getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> c = controllers.get(id);
        return c == null ? null : c.get();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return resumed == null ? null : resumed.get();
    }

    /** Created, started and resumed, but not made visible: TabHost adds its decor view itself. */
    private static ActivityController<? extends Activity> build(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
    }
}
