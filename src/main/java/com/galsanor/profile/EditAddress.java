/*
 * Edits a group of profile fields named by keys and placed by fieldIds, two parallel arrays
 * indexed together and prefilled from the extras bundle. Leaving by Back, by the back label or by
 * Enter in the last field compares each field with its bundle value. If any field differs and an
 * account was found, updateProfileInformation sends a PUT with all the fields plus firstName,
 * lastName and email from the bundle; otherwise the screen just closes. finish() always reports
 * RESULT_OK, with needsUpdate taken from needSave, and only callOnBack sets needSave, after a
 * reply with no error.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.galsanor.services.ProfileService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the postal address (address, city, state, zipcode) passed in the Profile bundle. Leaving
 * with a change saves it; the result tells Profile through needsUpdate whether to reload.
 * EditPhone is the same screen over other fields.
 */
public class EditAddress extends Activity implements View.OnClickListener {

	private String token;
	private long userId;
	/** The Profile bundle keys edited here, the same as the user JSON's, with their fields. */
	String[] keys = { "address", "city", "state", "zipcode" };
	/**
	 * keys, fieldIds and layout are plain instance fields, so a subclass constructor can replace
	 * them before onCreate uses them. keys must never be longer than fieldIds, since loops index
	 * fields by keys.length.
	 */
	int[] fieldIds = { R.id.editAddress, R.id.editCity, R.id.editState, R.id.editZipcode };
	int layout = R.layout.profile_editaddress;
	private EditText[] fields;
	private String sans_light = "fonts/OpenSansLight.ttf";
	private ProfileService profileService;
	private Bundle bundle;
	/**
	 * Read only by finish(); it stays false unless a save succeeded, so needsUpdate is false on
	 * every other exit.
	 */
	boolean needSave = false;

	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(layout);
		initViews();
		bundle = getIntent().getExtras();
		if (bundle == null) {
			// With no extras, each field starts empty and getString falls back to "", so the
			// comparison in onBackPressed still has a baseline value.
			bundle = new Bundle();
		}
		for (int i = 0; i < keys.length; i++) {
			fields[i].setText(bundle.getString(keys[i], ""));
		}

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[] {});
		// Without an active row, profileService stays null, and onBackPressed then closes without
		// saving even when fields changed.
		if (cur.moveToFirst()) {
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getLong(cur.getColumnIndex("UserId"));
			profileService = new ProfileService(getApplicationContext());
		} else {
			Toast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
		dbHelper.close();
		cur.close();
	}

	public void initViews() {
		Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		// The array is sized from fieldIds and filled in the same order, so fields[i] pairs with
		// keys[i].
		fields = new EditText[fieldIds.length];
		for (int i = 0; i < fieldIds.length; i++) {
			fields[i] = (EditText) findViewById(fieldIds[i]);
			fields[i].setTypeface(sansLight);
		}
		TextView backButton = (TextView) findViewById(R.id.profileBack);
		backButton.setOnClickListener(this);
		backButton.setTypeface(sansLight);
		// Enter in the last field saves and leaves, like Back.
		fields[fields.length - 1].setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter leaves the screen; returning true consumes it, while
				// every other key, and the key-up of Enter, falls through to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					onBackPressed();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void finish() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putBoolean("needsUpdate", needSave);
		i.putExtras(b);
		// RESULT_OK is set on every exit, including Back with no changes, so the caller must read
		// needsUpdate rather than the result code.
		setResult(Activity.RESULT_OK, i);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = this.getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		boolean changed = false;
		for (int i = 0; i < keys.length; i++) {
			// Values are compared untrimmed, so added spaces count as a change; e.g. bundle city
			// "Springfield" and field "Springfield " give changed = true and trigger a save.
			changed |= !fields[i].getText().toString().equals(bundle.getString(keys[i], ""));
		}
		if (changed && profileService != null) {
			// The screen stays open while the task runs. It closes only through callOnBack on
			// success; after an error reply it stays open with a toast.
			new updateProfileInformation(this).execute();
		} else {
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.profileBack:
			onBackPressed();
			break;
		}
	}

	/**
	 * Leaves after a successful save, reporting needsUpdate=true. Both exits call finish()
	 * directly, so the result set there is always the one returned.
	 */
	void callOnBack() {
		needSave = true;
		finish();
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
	 * Saves the edited fields through ProfileService.updateProfileInfo with firstName, lastName and
	 * email from the bundle.
	 */
	private class updateProfileInformation extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		EditAddress activity;

		updateProfileInformation(EditAddress _self) {
			activity = _self;
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "",
					getApplicationContext().getString(R.string.profileLblSavingProfileInfo));
		}

		@Override
		protected String doInBackground(String... key) {
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			JSONObject params = new JSONObject();
			try {
				for (int i = 0; i < keys.length; i++) {
					params.put(keys[i], fields[i].getText().toString());
				}
				params.put("firstName", bundle.getString("firstName"));
				params.put("lastName", bundle.getString("lastName"));
				params.put("email", bundle.getString("email"));
			} catch (Exception e) {
			}
			// ProfileService returns "" on a failed or non-2xx request, which makes the JSON parse
			// in onPostExecute throw and show lblInputError.
			String response = profileService.updateProfileInfo(app.getRest_url(), token, userId, params);
			Log.e(keys[0] + " responce", response);
			return response;
		}

		protected void onPostExecute(String response) {
			progressDialog.dismiss();
			try {
				JSONObject result = new JSONObject(response);
				// Any JSON reply without an error key counts as success.
				if (result.has("error")) {
					Toast.makeText(activity, result.getString("error"), Toast.LENGTH_LONG).show();
				} else {
					activity.callOnBack();
				}
			} catch (JSONException e) {
				Toast.makeText(activity, getApplicationContext().getString(R.string.lblInputError),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
