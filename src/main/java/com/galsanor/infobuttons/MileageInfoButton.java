package com.galsanor.infobuttons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;

/**
 * Explains the "power delivered" and "miles added" figures. Opened from an active charge with
 * "isActiveCharge" true, it closes with result code 5 so Charge checks the session again; with no
 * extras (SessionDetails) it is a plain back.
 */
public class MileageInfoButton extends Activity implements View.OnClickListener {

	private String sans_light = "OpenSansLight.ttf";
	private boolean isActiveCharge = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mileage_info);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("isActiveCharge")) {
			isActiveCharge = bundle.getBoolean("isActiveCharge");
		}
		Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		TextView backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		backButton.setTypeface(sansLight);
		((TextView) findViewById(R.id.mileageInformation)).setTypeface(sansLight);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// During an active charge the result code 5 makes Charge check for a completed session.
		if (isActiveCharge) {
			setResult(5, new Intent().putExtra("isActiveCharge", isActiveCharge));
		}
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}
}
