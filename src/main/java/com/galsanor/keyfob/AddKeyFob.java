/*
 * Lets the user type a key fob tag id and sends it to the server to add the fob to their profile.
 * onCreate reads the session token from the first active Authentication row and builds the
 * service. When the user leaves the screen by the back button, the hardware back key or Enter, a
 * non-empty field brings up a confirmation. "Yes" starts a background task that posts the tag,
 * shows a progress dialog and closes the screen only when the reply holds an id. "No" closes the
 * screen without sending.
 */
package com.galsanor.keyfob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class AddKeyFob extends Activity implements View.OnClickListener {

	// declaring views
	
	private TextView backButton;
	
	/**
	 * Holds the tag id the user enters. onBackPressed reads it to decide whether to confirm, and
	 * the background task sends its text as tagId.
	 */
	private EditText keyFob;

	
	
	// declaring variables
		
	private Long userId;
	
	/**
	 * Stays null when no active Authentication row exists, as does keyFobService. A send then
	 * throws inside the task's catch, and the user sees the error toast.
	 */
	private String token;
	
	private String baseUrl;
	
	private OrderKeyFobService keyFobService;
	
	/**
	 * Paths are relative to the app's assets folder, as Typeface.createFromAsset expects.
	 */
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Animation for transition of views
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addkeyfob);
		// Views are set up before the database read, so the screen is usable even when no active
		// row is found.
		intiViews();

		
		DatabaseHelper dbHelper = new DatabaseHelper(
				getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		String query = "Select * from Authentication where Active=1";
		Cursor cur = db.rawQuery(query, new String[] {});
		// Only the first active authentication row is used. With none, token and keyFobService stay
		// null and only a toast is shown.
		if (cur.moveToFirst()) {
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getLong(cur.getColumnIndex("UserId"));
			

			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			baseUrl = app.getRest_url();
			baseUrl = app.getRest_url();
			keyFobService = new OrderKeyFobService(getApplicationContext());
		} else {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
		// The cursor and helper are closed after both branches, so each path releases them.
		cur.close();
		dbHelper.close();
	
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with activityPaused in onPause so the application object can track whether an
		// activity is in front.
		GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}



	// handling enter key press
		public void setKeyboardListener() {
			// Treats Enter like back, so typing a tag and pressing Enter leads to the same
			// confirmation. Only key-down is handled, so one press opens one dialog. Returning
			// false lets the EditText still process the key.
			View.OnKeyListener keyListener = new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {

						case KeyEvent.KEYCODE_ENTER:
							onBackPressed();
							break;
						default:
							break;
						}
					}
					return false;
				}
			};
			keyFob.setOnKeyListener(keyListener);
		}

	// Handling Button Click Events
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.backButton:
				onBackPressed();
				break;

			default:
				break;
			}

		}

	@Override
	public void onBackPressed() {
		
		// Hides the soft keyboard before any dialog or exit, so it does not stay over the
		// confirmation or the previous screen.
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		// A non-empty field asks before leaving. An empty field finishes straight away with the
		// reverse slide animation.
		if(!keyFob.getText().toString().isEmpty()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getApplicationContext().getString(R.string.profileLblAddKeyFobConfirm));
			builder.setCancelable(true);
			builder.setPositiveButton(getApplicationContext().getString(R.string.lblYes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					sendRequest();
					}	
				});
			
			builder.setNegativeButton(getApplicationContext().getString(R.string.lblNo), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Calls callOnBack rather than onBackPressed, because the field is still
					// non-empty and the override would show the same dialog again.
					callOnBack();
					}	
				});
			AlertDialog alert = builder.create();
			alert.show();
		}else{
		
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		}
	
	}
		
		/**
		 * A new task is made on each call because an AsyncTask instance can be executed only once.
		 */
		public void sendRequest(){	
			addKeyFobtoProfile keyFObSvc = new addKeyFobtoProfile (this);
			keyFObSvc.execute();
		}
		
		/**
		 * Reads keyFob, token and keyFobService straight from the enclosing activity. The activity
		 * field is the same object and is used for the dialog, toasts and closing.
		 */
		private class addKeyFobtoProfile extends AsyncTask<String, Integer, String> {
			AddKeyFob activity;
			ProgressDialog progressDialog;
			addKeyFobtoProfile(AddKeyFob activity) {
				this.activity = activity;
			}

			@Override
			protected void onPreExecute() {
				// Show Progress Dialog
				progressDialog = ProgressDialog.show(
						activity,
						"",
						AddKeyFob.this.getApplicationContext().getString(
								R.string.profileLblAddingKeyFob));
			}

			@Override
			protected String doInBackground(String... key) {
				// Any failure in the call leaves this empty string. It then fails to parse in
				// onPostExecute, which shows the error toast.
				String response = "";
				GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
				JSONObject params = new JSONObject();
				try {
					// "enabled" is sent as the string "true", not a JSON boolean.
					params.put("enabled", "true");
					params.put("tagId", keyFob.getText().toString());
					response = keyFobService.addKeyFob(app.getRest_url(), token, params);
					Log.e("location responce", response);
				} catch (Exception e) {

				}
				return response;
			}

			/**
			 * This is a plain no-argument method, not an override of AsyncTask.onProgressUpdate,
			 * whose parameter is Integer varargs. It runs on the main thread from onPostExecute.
			 */
			void onProgressUpdate() {
				activity.callOnBack();
			}

			@Override
			protected void onPostExecute(String response) {
				// The dialog is dismissed first, so it closes whatever the reply is.
				progressDialog.dismiss();
				Log.e("return profile update array", response);

				try {
					JSONObject returnObject = new JSONObject(response);
					
					// Only the presence of an id key counts as success. Any other reply shows the
					// error toast.
					if(returnObject.has("id")){
						onProgressUpdate();
					}else {
						Toast.makeText(
								activity,
								AddKeyFob.this
										.getApplicationContext()
										.getString(
												R.string.profileLblErrorAddingKeyFob),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// Reached for an empty reply from a failed call as well as for malformed JSON.
					Toast.makeText(activity, AddKeyFob.this.getApplicationContext().getString(
							R.string.profileLblErrorAddingKeyFob), Toast.LENGTH_LONG).show();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e("map error", sw.toString());
				}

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

		
		keyFob = (EditText)findViewById(R.id.editKeyFobNumber);
		keyFob.setTypeface(sans_light_font);

		// Must come after keyFob is assigned, since the listener is attached to it.
		setKeyboardListener();
		
	}

	
	
	/**
	 * Calls Activity.onBackPressed directly, skipping this class's override, so the screen
	 * finishes even though the field still has text.
	 */
	void callOnBack(){
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
}
