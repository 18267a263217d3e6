package com.galsanor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galsanor.EV_Connect.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the backend replacement, launches MyActivity as the launcher
 * would, follows the activities it starts and writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        Host.backend();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.galsanor", MyActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Robolectric.buildActivity(MyActivity.class, launch).setup().get();
        for (int step = 0; screen != null && step < 6; step++) {
            final Activity current = screen;
            Host.idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null, 3000);
            String name = String.format("%02d-%s", step, current.getClass().getSimpleName());
            Host.screenshot(current, name);
            System.out.println("screen: target/screens/" + name + ".png");
            screen = Host.nextStarted(current);
        }
    }
}
