package com.galsanor.favorites;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsanor.R;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;
import com.galsanor.host.ShadowLocalActivityManager;
import com.galsanor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProbeFavTest {
    @Test
    public void probe() {
        Host.backend().reset();
        Host.signIn(1);
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("com.galsanor", 0).edit().putInt("version", NotificationTasks.getVersionCode(ctx)).commit();
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        Charge c = (Charge) ShadowLocalActivityManager.tab("tabCharge");
        Host.idleUntil(() -> false, 1000);
        c.findViewById(R.id.manualStationBtn).performClick();
        ((EditText) c.findViewById(R.id.stationIDBox)).setText("GN-1003");
        c.findViewById(R.id.manaualStationIdSubmit).performClick();
        boolean ok = Host.idleUntil(() -> c.findViewById(R.id.addLocation) != null && c.findViewById(R.id.addLocation).getVisibility() == View.VISIBLE, 10000);
        System.out.println("ADDVISIBLE " + ok + " rm=" + c.findViewById(R.id.removeFromMyLocations).getVisibility());
        c.findViewById(R.id.addLocation).performClick();
        ok = Host.idleUntil(() -> c.findViewById(R.id.removeFromMyLocations).getVisibility() == View.VISIBLE, 10000);
        System.out.println("RMVISIBLE " + ok + " add=" + c.findViewById(R.id.addLocation).getVisibility() + " favs=" + Host.backend().table("favorites"));
        c.findViewById(R.id.removeFromMyLocations).performClick();
        ok = Host.idleUntil(() -> c.findViewById(R.id.removeFromMyLocations).getVisibility() == View.GONE, 10000);
        System.out.println("RMGONE " + ok + " add=" + c.findViewById(R.id.addLocation).getVisibility() + " favs=" + Host.backend().table("favorites"));
        // F3 from charge tab
        c.loadQRscreen();
        c.findViewById(R.id.myLocationsBtn).performClick();
        Favorites f = Host.nextStarted(c);
        System.out.println("FAV " + f);
        ok = Host.idleUntil(() -> ((LinearLayout) f.findViewById(R.id.locationRows)).getChildCount() > 0, 10000);
        LinearLayout rows = f.findViewById(R.id.locationRows);
        System.out.println("ROWS " + ok + " " + rows.getChildCount() + " toast=" + ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            System.out.println(" row " + ((TextView) r.findViewById(R.id.locationName)).getText() + " | " + ((TextView) r.findViewById(R.id.address)).getText() + " | " + ((TextView) r.findViewById(R.id.numAvailable)).getText());
        }
        rows.getChildAt(0).findViewById(R.id.icon_edit_location).performClick();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " next=" + shadowOf(f).peekNextStartedActivity());
    }
}
