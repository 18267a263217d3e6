/*
 * Shows a message form with a cancel link and a send button. Cancel returns to the previous
 * screen. Send shows a "message sent" toast and then returns as well; the shown code reads no form
 * data and transmits nothing.
 */
package com.galsanor.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;

public class SendMessage extends Activity implements View.OnClickListener {

	private TextView cancelLink, sendBtn;
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sendmessage);
	    initiViews();
	}
	
	public void initiViews()
	{
		cancelLink = (TextView) findViewById(R.id.sendMessageCancel);
		cancelLink.setOnClickListener(this);
		sendBtn = (TextView) findViewById(R.id.sendButton);
		sendBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Both actions leave through super.onBackPressed(); send shows its toast first so that it
		// stays visible after the screen closes.
		switch(v.getId()){
		case R.id.sendMessageCancel :
			super.onBackPressed();
			break;
		case R.id.sendButton :
			Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.chargeLblMessageSent), Toast.LENGTH_LONG).show();
			super.onBackPressed();
			break;
		default:
			break;
		}
	}
}
