package com.galsanor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabWidget;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.login.Login;
import com.galsanor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the backend replacement, launches MyActivity as the launcher
 * would, follows the activities it starts (logging in as the seeded alice on Login) and writes a PNG
 * of each screen, and of each tab of Main, to target/screens/.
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
            shot(current, String.format("%02d-%s", step, current.getClass().getSimpleName()));
            if (current instanceof Login && shadowOf(current).peekNextStartedActivity() == null) {
                // Log in as the seeded alice through the screen's own views.
                ((EditText) current.findViewById(R.id.email)).setText("alice@example.com");
                ((EditText) current.findViewById(R.id.password)).setText("alice123");
                current.findViewById(R.id.btnLogin).performClick();
                Host.idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null, 10000);
            }
            if (current instanceof Main) {
                TabWidget tabs = ((Main) current).getTabHost().getTabWidget();
                for (int tab = 1; tab < tabs.getTabCount(); tab++) {
                    tabs.getChildTabViewAt(tab).performClick();
                    Host.idleUntil(() -> false, 1500);
                    shot(current, String.format("%02d-Main-%s", step, ((Main) current).getTabHost().getCurrentTabTag()));
                }
            }
            screen = Host.nextStarted(current);
        }
    }

    private static void shot(Activity a, String name) {
        Host.screenshot(a, name);
        System.out.println("screen: target/screens/" + name + ".png");
    }
}
