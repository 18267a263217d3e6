package com.galsanor.profile;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galsanor.R;
import com.galsanor.host.Host;

import org.junit.Test;

public class ProbeTest extends ProfileBase {
    @Test
    public void probe() throws Exception {
        Profile p = openProfile();
        EditVehicle e = open(p, R.id.vehicleMakeModelLayout);
        Spinner years = e.findViewById(R.id.vehicleYears);
        Spinner models = e.findViewById(R.id.vehicleId);
        assertTrue(Host.idleUntil(() -> "Nissan Leaf".equals(models.getSelectedItem()), 10000));
        Host.idleUntil(() -> false, 400);
        settle();
        AdapterView.OnItemSelectedListener app = years.getOnItemSelectedListener();
        years.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> a, View v, int pos, long id) {
                System.out.println("FIRE pos=" + pos + " at " + new Throwable().getStackTrace()[1] + " / " + new Throwable().getStackTrace()[2] + " / " + new Throwable().getStackTrace()[3]);
                app.onItemSelected(a, v, pos, id);
            }
            public void onNothingSelected(AdapterView<?> a) { app.onNothingSelected(a); }
        });
        years.setSelection(7);
        Host.idleUntil(() -> false, 600);
        settle();
        System.out.println("COUNT " + models.getAdapter().getCount());
    }
}
