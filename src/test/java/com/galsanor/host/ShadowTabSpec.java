package com.galsanor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Empty shadow: the framework's own TabHost.TabSpec code runs. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
