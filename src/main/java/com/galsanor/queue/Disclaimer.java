/*
 * Shows one disclaimer text, chosen by the "messageType" extra of the starting intent, with a back
 * button that leaves with a slide-out animation. The types handled are estWait, maxWait,
 * acceptInfo, skipInfo and waitInfo.
 */
package com.galsanor.queue;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galsanor.R;
import com.galsanor.charge.ChargeEntity;

public class Disclaimer extends Activity implements View.OnClickListener {
	private TextView discliamerText, backButton;
	/**
	 * In this class, chargeEntity is used only to supply the typeface file names.
	 */
	final ChargeEntity chargeEntity = new ChargeEntity();

	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		Typeface.createFromAsset(this.getAssets(), chargeEntity.getSans_light());
		Typeface sansRegular = Typeface.createFromAsset(this.getAssets(), chargeEntity.getSans_regular());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.queuedisclaimer);
		
		discliamerText = (TextView)findViewById(R.id.disclaimerText);
		backButton = (TextView)findViewById(R.id.backButton);
		backButton .setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		discliamerText.setTypeface(sansRegular);
		// If the intent has no extras or no "messageType", this line throws a
		// NullPointerException. An unknown type leaves the text from the layout unchanged.
		if (bundle.getString("messageType").equals("estWait")) {
			discliamerText.setText(getString(R.string.waitTimeDisclaimer));
		}
		else if(bundle.getString("messageType").equals("maxWait")){
			discliamerText.setText(getString(R.string.maxChargeDisclaimer));			
		}
		else if(bundle.getString("messageType").equals("acceptInfo")){
			discliamerText.setText(getString(R.string.acceptInfoDisclaimer));
		}
		else if(bundle.getString("messageType").equals("skipInfo")){
			discliamerText.setText(getString(R.string.skipInfoDisclaimer));
		}
		else if(bundle.getString("messageType").equals("waitInfo")){
			discliamerText.setText(getString(R.string.WaitInfoDisclaimer));
		}
	}
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}
	
	public void onClick(View v) { 
        switch(v.getId()) {
	         case R.id.backButton:
	        	onBackPressed();
	        	break;
        }
    }
}
