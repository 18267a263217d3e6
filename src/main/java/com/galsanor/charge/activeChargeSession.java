/*
 * An activity that only calls the base onCreate and sets no layout or state.
 */
package com.galsanor.charge;

import android.app.Activity;
import android.os.Bundle;

public class activeChargeSession extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
