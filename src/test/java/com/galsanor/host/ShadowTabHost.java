package com.galsanor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost shadow (which keeps tab indicators outside the TabWidget) with
 * an empty one, so the framework's own TabHost code runs.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
