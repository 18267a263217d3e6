package com.galsanor.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Empty shadow: the framework's own TabActivity code runs (it finds the TabHost in the layout). */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup {
}
