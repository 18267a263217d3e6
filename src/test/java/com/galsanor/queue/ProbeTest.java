package com.galsanor.queue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsanor.R;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.charge.Charge;
import com.galsanor.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() {
        Host.backend().reset();
        Host.signIn(1);
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("com.galsanor", 0).edit().putInt("version", NotificationTasks.getVersionCode(ctx)).commit();
        Charge c = Robolectric.buildActivity(Charge.class).setup().get();
        Host.idleUntil(() -> false, 1500);
        System.out.println("STARTED " + shadowOf(c).getNextStartedActivity());
        c.findViewById(R.id.manualStationBtn).performClick();
        ((EditText) c.findViewById(R.id.stationIDBox)).setText("GN-1003");
        c.findViewById(R.id.manaualStationIdSubmit).performClick();
        boolean ok = Host.idleUntil(() -> c.findViewById(R.id.addToQueueButton) != null && c.findViewById(R.id.addToQueueButton).getVisibility() == View.VISIBLE, 10000);
        System.out.println("ADDVISIBLE " + ok + " " + ShadowToast.getTextOfLatestToast());
        System.out.println("QSTATUS " + ((TextView) c.findViewById(R.id.queueSatus)).getText());
        c.findViewById(R.id.addToQueueButton).performClick();
        QueueActivity q = Host.nextStarted(c);
        System.out.println("Q " + q + " " + q.getIntent().getExtras());
        Host.idleUntil(() -> ((TextView) q.findViewById(R.id.queueCompanyName)).getText().length() > 0, 10000);
        System.out.println("COMPANY " + ((TextView) q.findViewById(R.id.queueCompanyName)).getText()
            + " add=" + q.findViewById(R.id.addToQueueButton).getVisibility()
            + " wait=" + ((TextView) q.findViewById(R.id.queueWaitTime)).getText()
            + " max=" + ((TextView) q.findViewById(R.id.queueMaxChargeTime)).getText());
        q.findViewById(R.id.addToQueueButton).performClick();
        Host.idleUntil(() -> "You have been added to the Queue".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        Host.idleUntil(() -> false, 1500);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " num=" + ((TextView) q.findViewById(R.id.queueNumDrivers)).getText()
            + " remove=" + q.findViewById(R.id.removeFromQueueButton).getVisibility()
            + " wait=" + ((TextView) q.findViewById(R.id.queueWaitTime)).getText());
        System.out.println("DB " + Host.backend().table("queueGroups"));
    }
}
