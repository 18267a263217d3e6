package com.galsanor.charge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsanor.R;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.host.Host;
import com.galsanor.host.ShadowLocalActivityManager;
import com.galsanor.main.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Before public void setUp() { Host.backend().reset(); }

    String text(Activity a, int id) { View v = a.findViewById(id); return v == null ? null : ((TextView) v).getText().toString(); }

    @Test public void flow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.galsanor", 0).edit().putInt("version", NotificationTasks.getVersionCode(app)).commit();
        Host.signIn(1);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Charge c = (Charge) ShadowLocalActivityManager.tab("tabCharge");
        Host.idleUntil(() -> false, 1500);
        System.out.println("started: " + shadowOf(main).peekNextStartedActivity() + " / " + shadowOf(c).peekNextStartedActivity());
        c.findViewById(R.id.manualStationBtn).performClick();
        ((EditText) c.findViewById(R.id.stationIDBox)).setText("gn-1001");
        c.findViewById(R.id.manaualStationIdSubmit).performClick();
        Host.idleUntil(() -> c.findViewById(R.id.atStationLocationName) != null && !text(c, R.id.atStationLocationName).isEmpty(), 5000);
        System.out.println("loc " + text(c, R.id.atStationLocationName) + " / " + text(c, R.id.atStationCompanyName) + " / " + text(c, R.id.atStationTextAbove));
        View start = c.findViewById(R.id.stationStartChargeBtn);
        System.out.println("start vis " + start.getVisibility());
        start.performClick();
        Host.idleUntil(() -> c.findViewById(R.id.plugInText) != null, 5000);
        System.out.println("plugin " + text(c, R.id.plugInText));
        Thread.sleep(3200);
        for (int i = 0; i < 20 && c.findViewById(R.id.stopChargeButton) == null; i++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Host.idleUntil(() -> false, 300);
        }
        System.out.println("charging " + text(c, R.id.chargingStatus) + " dur " + text(c, R.id.duration) + " kwh " + text(c, R.id.kWh_added) + " mi " + text(c, R.id.Miles_added) + " cost " + text(c, R.id.chargeCost) + " pay " + text(c, R.id.paymentMethod) + " addr " + text(c, R.id.chargeAddress));
        c.findViewById(R.id.stopChargeButton).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> false, 2000);
        Thread.sleep(5500);
        Host.idleUntil(() -> c.findViewById(R.id.doneButton) != null && c.findViewById(R.id.doneButton).getVisibility() == View.VISIBLE, 8000);
        System.out.println("done " + text(c, R.id.chargingStatus) + " done vis " + c.findViewById(R.id.doneButton).getVisibility() + " toast " + ShadowToast.getTextOfLatestToast());
    }
}
