package com.galsanor.stations;

import static org.junit.Assert.*;
import com.androidmapsextensions.Marker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Probe extends StationsBase {
    @Test
    public void probe() {
        Stations s = openStations();
        for (Marker m : markers(s)) System.out.println("MARKER " + m.getTitle() + " | " + m.getSnippet().replace("\n"," / "));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        search(s, "westlake");
        for (Marker m : markers(s)) System.out.println("AFTER " + m.getTitle() + " | " + m.getSnippet().replace("\n"," / "));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
    }
}
