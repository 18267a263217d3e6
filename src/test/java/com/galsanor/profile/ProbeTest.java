package com.galsanor.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galsanor.R;
import com.galsanor.host.Host;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

public class ProbeTest extends ProfileBase {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void probe() throws Exception {
        Profile p = openProfile();
        EditNameAndInfo e = open(p, R.id.ProfilenameAndInfo);
        click(e, R.id.profile_picture);
        Intent chooser = shadowOf(e).getNextStartedActivityForResult().intent;
        java.io.File f = new java.io.File(e.getCacheDir(), "photo.jpg");
        java.nio.file.Files.write(f.toPath(), jpeg(0xCC0000));
        Uri photo = Uri.fromFile(f);
        shadowOf(e).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(Host.idleUntil(() -> user(1).has("profilePhoto"), 10000));
        try (InputStream in = new URL(user(1).getString("profilePhoto")).openStream()) {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(in);
            System.out.println("SERVED " + img.getWidth() + "x" + img.getHeight() + " " + Integer.toHexString(img.getRGB(img.getWidth()/2, img.getHeight()/2)));
        }
        EditPassword ep = open(p, R.id.passwordLayout);
        System.out.println("FOCUS0 " + ep.getCurrentFocus() + " touch=" + ep.getWindow().getDecorView().isInTouchMode());
        boolean ok = ep.findViewById(R.id.currentPasswordField).requestFocus();
        android.view.View fld = ep.findViewById(R.id.currentPasswordField);
        System.out.println("FOCUS1 " + ok + " " + ep.getCurrentFocus() + " hasWF=" + ep.hasWindowFocus() + " isF=" + fld.isFocused() + " dff=" + ep.getWindow().getDecorView().findFocus() + " root=" + fld.getRootView() + " decor=" + ep.getWindow().getDecorView() + " fa=" + fld.isFocusable()+fld.isFocusableInTouchMode()+fld.isShown());
        click(p, R.id.signOutLink);
        confirm(true);
        Host.idleUntil(() -> false, 200);
        System.out.println("NEXT " + shadowOf(p).getNextStartedActivity());
    }
}
