package com.galsanor.profile;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as a device does it for a screen above another: Activity.onBackPressed ends in the
 * activity's own finish() (Robolectric's shadow finishes without calling an overridden finish(),
 * so the result an edit screen sets there would be lost).
 */
@Implements(Activity.class)
public class ShadowDeviceBack extends ShadowActivity {

    @RealObject
    private Activity real;

    @Implementation
    @Override
    protected void onBackPressed() {
        real.finish();
    }
}
