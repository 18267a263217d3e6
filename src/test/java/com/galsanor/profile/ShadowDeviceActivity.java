package com.galsanor.profile;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Two things as a device does them, where Robolectric's activity shadow differs: back on a screen
 * above another ends in the activity's own finish() (the shadow finishes without calling an
 * overridden finish(), losing the result an edit screen sets there), and the focused view is the
 * window's (the shadow answers null unless a test sets it).
 */
@Implements(Activity.class)
public class ShadowDeviceActivity extends ShadowActivity {

    @RealObject
    private Activity real;

    @Implementation
    @Override
    protected void onBackPressed() {
        real.finish();
    }

    @Implementation
    @Override
    protected View getCurrentFocus() {
        return real.getWindow() == null ? null : real.getWindow().getCurrentFocus();
    }
}
