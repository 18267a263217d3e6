/*
 * Lets the signed-in user order key fobs. onCreate reads the token and user id from the active
 * Authentication row, and only then creates the OrderKeyFobService. If no row is found, the
 * service stays null and submitting does nothing past validation. onClick checks the quantity and
 * address fields, then orderKeyFobTask posts them to users/{userId}/keyFobOrders behind a progress
 * dialog. A reply carrying an id shows a success toast and closes the screen; any other reply
 * shows the server's error text or a generic message.
 */
package com.galsanor.keyfob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.OrderKeyFobService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders physical key fobs for the signed-in user, shipped to the address typed here. Closes on a
 * reply with an id; Profile reloads whenever it closes.
 */
public class OrderKeyFob extends Activity implements View.OnClickListener {

	private EditText quantity;
	private EditText address;
	private EditText city;
	private EditText state;
	private EditText zipcode;
	/**
	 * userId and token are copied from the active Authentication row in onCreate and sent with
	 * every order.
	 */
	private long userId;
	private String token;
	private OrderKeyFobService keyFobService;
	private String sans_light = "fonts/OpenSansLight.ttf";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderkeyfob);
		initViews();

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		// Only the first active row is used; with none, token and userId keep their defaults and
		// keyFobService stays null.
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[] {});
		if (cur.moveToFirst()) {
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getLong(cur.getColumnIndex("UserId"));
			keyFobService = new OrderKeyFobService(getApplicationContext());
		} else {
			Toast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
		dbHelper.close();
		cur.close();
	}

	public void initViews() {
		Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		TextView backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		backButton.setTypeface(sansLight);
		Button orderButton = (Button) findViewById(R.id.orderKeyFobSubmit);
		orderButton.setOnClickListener(this);
		quantity = (EditText) findViewById(R.id.orderKeyFobQuantity);
		address = (EditText) findViewById(R.id.orderKeyFobAddress);
		city = (EditText) findViewById(R.id.orderKeyFobCity);
		state = (EditText) findViewById(R.id.orderKeyFobState);
		zipcode = (EditText) findViewById(R.id.orderKeyFobZipcode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.orderKeyFobSubmit:
			// Quantity must be a whole number of at least 1; every address field is required.
			int count = 0;
			try {
				// A blank or non-numeric quantity throws NumberFormatException, which leaves count
				// at 0 so the check below rejects it; e.g. " 3 " trims and parses to 3, while
				// "2.5" stays 0.
				count = Integer.parseInt(quantity.getText().toString().trim());
			} catch (NumberFormatException e) {
			}
			if (count < 1 || address.getText().toString().trim().isEmpty()
					|| city.getText().toString().trim().isEmpty()
					|| state.getText().toString().trim().isEmpty()
					|| zipcode.getText().toString().trim().isEmpty()) {
				Toast.makeText(getApplicationContext(),
						getApplicationContext().getString(R.string.profileLblAllFieldsRequired),
						Toast.LENGTH_LONG).show();
			} else if (keyFobService != null) {
				// Reached only when validation passed and onCreate found an account; the validated
				// count is passed in, while the address fields are read again, trimmed, when the
				// request is built.
				new orderKeyFobTask(this, count).execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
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

	/**
	 * Sends the order behind a progress dialog; a reply with an id closes the screen.
	 */
	private class orderKeyFobTask extends AsyncTask<String, Integer, String> {
		OrderKeyFob activity;
		ProgressDialog progressDialog;
		int count;

		orderKeyFobTask(OrderKeyFob activity, int count) {
			this.activity = activity;
			this.count = count;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "",
					getApplicationContext().getString(R.string.orderKeyFobLblOrdering));
		}

		@Override
		protected String doInBackground(String... key) {
			// Stays "" if building the JSON or the request throws. ProfileService.send also
			// returns "" for a non-2xx reply, so onPostExecute then fails to parse it and shows
			// the generic error.
			String response = "";
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			JSONObject params = new JSONObject();
			try {
				// count is an int, so quantity goes out as a JSON number, not a string.
				params.put("quantity", count);
				params.put("address", address.getText().toString().trim());
				params.put("city", city.getText().toString().trim());
				params.put("state", state.getText().toString().trim());
				params.put("zipcode", zipcode.getText().toString().trim());
				response = keyFobService.orderKeyFob(app.getRest_url(), token, userId, params);
				Log.e("order keyfob responce", response);
			} catch (Exception e) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			progressDialog.dismiss();
			// This default text is kept when the reply is not JSON, or has neither an id nor an
			// error key.
			String message = getApplicationContext().getString(R.string.orderKeyFobLblError);
			try {
				JSONObject returnObject = new JSONObject(response);
				if (returnObject.has("id")) {
					Toast.makeText(activity,
							getApplicationContext().getString(R.string.orderKeyFobLblOrdered),
							Toast.LENGTH_LONG).show();
					// Leaves through onBackPressed to get the slide-out animation; the return
					// skips the error toast below.
					activity.onBackPressed();
					return;
				}
				if (returnObject.has("error")) {
					message = returnObject.getString("error");
				}
			} catch (JSONException e) {
			}
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}
}
