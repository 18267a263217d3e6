/*
 * Shows one key fob, identified by the intent extras tagId, id and enabled, and offers two server
 * actions on it. The toggle button flips the fob's enabled state at once. The remove button asks
 * first, then removes the fob from the profile. Each action runs in its own AsyncTask, using the
 * token read in onCreate from the first active Authentication row and the fob id sent as a string.
 * A reply that contains a success key closes the screen through callOnBack. Any other reply, or a
 * failed call, leaves the screen open and shows an error toast. The enabled field is not changed
 * after a toggle, because the screen closes instead.
 */
package com.galsanor.keyfob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.OrderKeyFobService;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class EditKeyFob extends Activity implements View.OnClickListener{
	// declaring views
	
		private TextView backButton, deactivateBtn, removeFromProfileBtn, keyFobTagId;
		
	// declaring variables
		
		private boolean enabled;
		
		/**
		 * fobId comes from the "id" extra. Bundle.getLong gives 0 when that key is absent.
		 */
		private Long userId, fobId;
		
		private String token, tagId;
		
		private String baseUrl;
		
		/**
		 * Stays null when no active Authentication row is found. The tasks then fail inside their
		 * catch blocks and end in the error toast.
		 */
		OrderKeyFobService keyFobService;
		
		private String sans_light = "fonts/OpenSansLight.ttf";
		private String sans_regular = "fonts/OpenSansRegular.ttf";
		private String sans_bold = "fonts/OpenSansBold.ttf";	
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Animation for transition of views
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.profile_editkeyfob);
			
			
			// One try covers both the extras and the database read. A missing extras bundle throws
			// here and is only logged, and intiViews still runs with tagId null and enabled false.
			try {
				Bundle bundle = getIntent().getExtras();
					tagId = bundle.getString("tagId");
					fobId = bundle.getLong("id");
					// Bundle.getBoolean defaults to false, so a missing extra makes the button
					// read as reactivate.
					enabled = bundle.getBoolean("enabled");
					Log.e("tagId", tagId);
					

					DatabaseHelper dbHelper = new DatabaseHelper(
							getApplicationContext());
					SQLiteDatabase db = dbHelper.getReadableDB();
					String query = "Select * from Authentication where Active=1";
					Cursor cur = db.rawQuery(query, new String[] {});
					if (cur.moveToFirst()) {
						token = cur.getString(cur.getColumnIndex("Token"));
						userId = cur.getLong(cur.getColumnIndex("UserId"));
						
						// The helper and cursor are closed inside each branch, before the toast or
						// the service creation.
						dbHelper.close();
						cur.close();
						GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
						baseUrl = app.getRest_url();
						keyFobService = new OrderKeyFobService(getApplicationContext());
					} else {
						dbHelper.close();
						cur.close();
						Toast.makeText(
								getApplicationContext(),
								getApplicationContext().getString(
										R.string.lblDbError), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e1) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e1.printStackTrace(pw);
					Log.e("map error", sw.toString());
				}
			
		
			// Runs after the extras are read, because the button label and the tag text depend on
			// enabled and tagId.
			intiViews();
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
		
		// Handling Button Click Events
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.backButton:
				onBackPressed();
				break;
			case R.id.deactivateBtn:
				// Passes the current state, and the task sends its negation. For example, enabled
				// true sends enabled false, which deactivates the fob. There is no confirmation on
				// this path.
				updateKeyFobStatus statusSvc = new updateKeyFobStatus(this, enabled);
				statusSvc.execute(String.valueOf(fobId));
				break;
			case R.id.removeFromProfileBtn:
				

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getApplicationContext().getString(R.string.profileLblRemoveKeyFobConfirm));
				builder.setCancelable(true);
				// Keeps a reference to the activity, because inside the anonymous listener this
				// refers to the listener.
				final EditKeyFob fob = this;
				builder.setPositiveButton(getApplicationContext().getString(R.string.lblYes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					removeKeyFobFromProfile statusSvc = new removeKeyFobFromProfile(fob);
					statusSvc.execute(String.valueOf(fobId));
						}	
					});
				
				builder.setNegativeButton(getApplicationContext().getString(R.string.lblNo), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// "No" only closes the dialog. The screen stays open.
						dialog.cancel();
						}	
					});
				
				
				AlertDialog alert = builder.create();
				alert.show();
				break;

			default:
				break;
			}
		}

	// Initializing views

	
	public void intiViews() {

		// setting fonts
		Typeface sans_light_font = Typeface.createFromAsset(
				getApplicationContext().getAssets(), sans_light);
		Typeface.createFromAsset(
				getApplicationContext().getAssets(), sans_regular);
		Typeface.createFromAsset(
				getApplicationContext().getAssets(), sans_bold);

		backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		backButton.setTypeface(sans_light_font);
	
		deactivateBtn = (TextView)findViewById(R.id.deactivateBtn);
		deactivateBtn.setTypeface(sans_light_font);
		deactivateBtn.setOnClickListener(this);
		// A disabled fob gets the reactivate label. Otherwise the layout's own text is kept.
		if(!enabled){
			deactivateBtn.setText(getApplicationContext().getString(R.string.profileLblReactivate));
		}

		removeFromProfileBtn = (TextView)findViewById(R.id.removeFromProfileBtn);
		removeFromProfileBtn.setTypeface(sans_light_font);
		removeFromProfileBtn.setOnClickListener(this);

		keyFobTagId = (TextView)findViewById(R.id.keyFobId);
		keyFobTagId.setText(tagId);
		keyFobTagId.setTypeface(sans_light_font);

		
	}

	
	/**
	 * Unlike AddKeyFob, leaving this screen never asks for confirmation.
	 */
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		
	}
	
	/**
	 * Both tasks close the screen through this, so the exit uses the same slide animation as the
	 * back button.
	 */
	void callOnBack(){
		onBackPressed();
	}
	/**
	 * isActive is the state captured when the button was tapped, not a value read again from the
	 * activity.
	 */
	private class updateKeyFobStatus extends
	AsyncTask<String, Integer, String> {
		EditKeyFob activity;
		ProgressDialog progressDialog;
		boolean isActive;
		updateKeyFobStatus(EditKeyFob activity, boolean isActive) {
			this.activity = activity;
			this.isActive = isActive;
		}

		@Override
		protected void onPreExecute() {
			// Show Progress Dialog
			progressDialog = ProgressDialog.show(
					activity,
					"",
					EditKeyFob.this.getApplicationContext().getString(
							R.string.profileLblDeactivatingKeyFob));
		}

		@Override
		protected String doInBackground(String... key) {
			String response = "";
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			JSONObject params = new JSONObject();
			try {
				// Equivalent to !isActive, sent as a JSON boolean. AddKeyFob sends the string
				// "true" instead.
				params.put("enabled", isActive ? false : true);
				// The id is upper-cased before use. For a numeric id such as "42" this changes
				// nothing.
				response = keyFobService.updateKeyFobStatus(app.getRest_url(), token, key[0].toUpperCase(), params);
				Log.e("location responce", response);
			} catch (Exception e) {

			}
			return response;
		}

		/**
		 * A plain method with no arguments, not the AsyncTask callback. onPostExecute calls it on
		 * the main thread.
		 */
		void onProgressUpdate() {
			activity.callOnBack();
		}

		@Override
		protected void onPostExecute(String response) {
			// Dismissed before the reply is checked, so the progress dialog closes on every
			// outcome.
			progressDialog.dismiss();
			Log.e("return profile update array", response);

			try {
				JSONObject returnObject = new JSONObject(response);
				
				// Success is judged by the presence of the success key, not its value. Any other
				// reply shows the error toast.
				if(returnObject.has("success")){

					onProgressUpdate();
				}else {
					Toast.makeText(
							activity,
							EditKeyFob.this
									.getApplicationContext()
									.getString(
											R.string.profileLblErrorUpdatingKeyFob),
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// Covers an empty response from a failed call as well as a non-JSON reply.
				Toast.makeText(activity, EditKeyFob.this.getApplicationContext().getString(
						R.string.profileLblErrorUpdatingKeyFob), Toast.LENGTH_LONG).show();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Log.e("map error", sw.toString());
			}

		}
	}

	/**
	 * Same structure as updateKeyFobStatus, but it sends an empty params object and no enabled
	 * flag. Its progress dialog reuses the deactivating message.
	 */
	private class removeKeyFobFromProfile extends
	AsyncTask<String, Integer, String> {
EditKeyFob activity;
ProgressDialog progressDialog;

removeKeyFobFromProfile(EditKeyFob activity) {
	this.activity = activity;
}

@Override
protected void onPreExecute() {
	// Show Progress Dialog
	progressDialog = ProgressDialog.show(
			activity,
			"",
			EditKeyFob.this.getApplicationContext().getString(
					R.string.profileLblDeactivatingKeyFob));
}

@Override
protected String doInBackground(String... key) {
	String response = "";
	GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
	JSONObject params = new JSONObject();
	try {
		// An exception leaves response empty. The empty string then fails to parse in
		// onPostExecute, which shows the error toast.
		response = keyFobService.removeKeyFobFromProfile(app.getRest_url(), token, key[0], params);
		Log.e("location responce", response);
	} catch (Exception e) {

	}
	return response;
}

void onProgressUpdate() {
	activity.callOnBack();
}

@Override
protected void onPostExecute(String response) {
	progressDialog.dismiss();
	Log.e("return profile update array", response);

	try {
		JSONObject returnObject = new JSONObject(response);
		
		// As with the status update, success is judged by whether the key exists, not by its
		// value.
		if(returnObject.has("success")){

			onProgressUpdate();
		}else {
			Toast.makeText(
					activity,
					EditKeyFob.this
							.getApplicationContext()
							.getString(
									R.string.profileLblErrorUpdatingKeyFob),
							Toast.LENGTH_LONG).show();
		}
	} catch (JSONException e) {
		// The failure toast reuses the update error message.
		Toast.makeText(activity, EditKeyFob.this.getApplicationContext().getString(
				R.string.profileLblErrorUpdatingKeyFob), Toast.LENGTH_LONG).show();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		Log.e("map error", sw.toString());
	}

}
}
}
