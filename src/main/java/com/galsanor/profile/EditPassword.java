/*
 * Lets the signed-in user change their password. onCreate reads the token and user id from the
 * active Authentication row, builds the request and profile services, and fetches the user record
 * from the REST base URL. The Back key, the back text and Enter in the new-password field all go
 * through checkToReturntoProfile. That method either closes the screen, shows a toast, or starts
 * updateProfileInformation. The task posts both field values through ProfileService off the main
 * thread and closes the screen through callOnBack only when the service returns the string "true".
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.ProfileService;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPassword extends Activity implements View.OnClickListener {

	/**
	 * Taken from the active Authentication row and passed both to RequestService and to
	 * updatePassword.
	 */
	private String token;
	private long userId;
	private EditText oldPassword;
	private EditText newPassword;
	private TextView backButton;
	private boolean unmasked = false;
	private ProfileService profileService;
	private String currentPassword;
	private String baseUrl;
	private RequestService profileSvc;
	private ImageView unmaskPassword;

	/**
	 * Asset-relative font paths passed to Typeface.createFromAsset in initViews.
	 */
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";

	/**
	 * If no active Authentication row exists, only a database error toast is shown, and token,
	 * profileSvc and profileService stay null.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the screen slides in from the right; goBack plays the
		// mirrored system slide when leaving.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_editpassword);

		// Views and listeners are bound before the database lookup, so they exist even when no
		// active login row is found.
		initViews();
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();

		/* Getting Login Credentials from Database */
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1",
				new String[] {});
		// Only the first active row is read; any further active rows are ignored.
		if (cur.moveToFirst()) {

			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getLong(cur.getColumnIndex("UserId"));
			// The helper and cursor are closed in both branches, after the values have been copied
			// into fields.
			dbHelper.close();
			cur.close();
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			baseUrl = app.getRest_url();
			profileSvc = new RequestService(token, getApplicationContext());

			profileService = new ProfileService(getApplicationContext());
			populateEditInformation();

		}
		else {
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(), getApplicationContext()
					.getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Needs setContentView to have run. It binds the profile_editpassword views, applies the light
	 * typeface, and registers this activity as click listener for the back text and the unmask
	 * icon.
	 */
	public void initViews() {
		Typeface lightFace = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), sans_light);
		Typeface regularFace = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), sans_regular);
		Typeface boldFace = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), sans_bold);

		oldPassword = (EditText) this.findViewById(R.id.currentPasswordField);
		oldPassword.setTypeface(lightFace);
		newPassword = (EditText) this.findViewById(R.id.newPasswordField);
		newPassword.setTypeface(lightFace);
		unmaskPassword = (ImageView) this.findViewById(R.id.unmaskNewPassword);
		backButton = (TextView) this.findViewById(R.id.profileBack);
		backButton.setOnClickListener(this);
		backButton.setTypeface(lightFace);
		TextView disclaimer = (TextView) this.findViewById(R.id.disclaimerText);
		disclaimer.setTypeface(lightFace);
		TextView newPasswordLabel = (TextView) this
				.findViewById(R.id.newPasswordLabel);
		newPasswordLabel.setTypeface(lightFace);
		TextView currentPasswordLabel = (TextView) this
				.findViewById(R.id.currentPasswordLabel);
		currentPasswordLabel.setTypeface(lightFace);
		unmaskPassword.setOnClickListener(this);
		setKeyboardListener();

	}

	/**
	 * Enter on key-down submits and returns true, so the key is consumed and not typed into the
	 * field. Every other key, and every key-up, returns false so the EditText still handles normal
	 * typing.
	 */
	public void setKeyboardListener() {
		newPassword.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						checkToReturntoProfile();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
	}

	/**
	 * If both fields are empty, the screen closes without saving. If the new password is empty but
	 * the current one is filled in, a toast is shown and the screen stays open. Otherwise the
	 * change is submitted, even with an empty current password; without an active login row only
	 * the database error toast is shown. After a submit, the screen closes
	 * only from updateProfileInformation on success.
	 */
	public void checkToReturntoProfile() {

		// The keyboard is hidden before closing, using the window token of the currently focused
		// view.
		if (newPassword.getText().toString().isEmpty()
				&& oldPassword.getText().toString().isEmpty()) {
			InputMethodManager inputManager = (InputMethodManager) EditPassword.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// This calls super.onBackPressed rather than onBackPressed, because the override below
			// routes straight back into this method.
			super.onBackPressed();
		} else if (newPassword.getText().toString().isEmpty()) {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.profileLblNewPasswordBlank),
					Toast.LENGTH_LONG).show();
		} else if (profileService == null) {
			Toast.makeText(getApplicationContext(), getApplicationContext()
					.getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		} else {
			// execute returns at once, so the keyboard below is hidden while the request is still
			// running.
			updateProfileInformation svc = new updateProfileInformation(
					EditPassword.this);
			svc.execute();
			InputMethodManager inputManager = (InputMethodManager) EditPassword.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		}

	}

	/**
	 * The Back key runs the same checks as the back text. Leaving with a filled current password
	 * and an empty new one is therefore blocked by a toast.
	 */
	public void onBackPressed() {
		checkToReturntoProfile();
	}

	/**
	 * Hides the keyboard, closes through Activity's own back handling, and plays the system
	 * slide-out-to-the-right transition, the reverse of onCreate's.
	 */
	public void goBack() {
		InputMethodManager inputManager = (InputMethodManager) EditPassword.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.unmaskNewPassword:
			// unmasked is true while the new password is shown in plain text. A null transformation
			// method displays the raw characters.
			if (!unmasked) {
				newPassword.setTransformationMethod(null);
				unmaskPassword.setImageResource(R.drawable.unmask_on);
			} else {
				newPassword
						.setTransformationMethod(new PasswordTransformationMethod());
				unmaskPassword.setImageResource(R.drawable.unmask_off);
			}
			// The flag is flipped after the field and icon are updated, so it always describes the
			// state just shown.
			unmasked = !unmasked;
			break;
		// The back text behaves like the Back key. The keyboard is hidden afterwards whichever way
		// the check went.
		case R.id.profileBack:
			checkToReturntoProfile();
			InputMethodManager inputManager = (InputMethodManager) EditPassword.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		default:
			break;
		}

	}

	/**
	 * Fetches users/<userId> with the token-carrying client from RequestService while a Loading
	 * dialog is shown, and both callbacks dismiss it. It needs profileSvc and baseUrl, so onCreate
	 * calls it only after the login row has been read.
	 */
	public void populateEditInformation() {
		// create final object of progress loader Dialogue
		final ProgressDialog dialog = ProgressDialog.show(EditPassword.this,
				"", "Loading...");

		profileSvc.getClient().get(baseUrl + "users/" + userId,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						dialog.dismiss();
						// The body is decoded with the platform default charset before JSON
						// parsing.
						String response = new String(responseBody);
						Log.e("responce", response);
						try {

							JSONObject user = new JSONObject(response);

							if (user.has("email")) {
							}
						}

						catch (JSONException e) {

						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dialog.dismiss();
						try {
							Log.e("password", "OnFailure!"
									+ new String(responseBody), error);
							JSONObject errorObj = new JSONObject(new String(
									responseBody));

						}
						catch (Exception ex) {

						}

					}

				});

	}

	/**
	 * Reaches Activity's back handling directly and skips checkToReturntoProfile. This lets the
	 * save task close the screen without validating the fields again.
	 */
	void callOnBack() {
		super.onBackPressed();

	}

	/**
	 * A new instance is created and executed for each submit. onPreExecute and onPostExecute run
	 * on the main thread, and doInBackground runs on a worker thread.
	 */
	private class updateProfileInformation extends
			AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog;
		/**
		 * Used by onProgressUpdate to close the screen after a successful save.
		 */
		EditPassword activity;

		updateProfileInformation(EditPassword activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(EditPassword.this, "",
					getApplicationContext().getString(
							R.string.profileLblSavingPassword));
		}

		@Override
		protected String doInBackground(String... params) {
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			// The body has the shape {"oldPassword": ..., "newPassword": ...}, with the text as
			// typed, including an empty current password.
			JSONObject post = new JSONObject();

			try {
				post.put("oldPassword", oldPassword.getText().toString());
				post.put("newPassword", newPassword.getText().toString());
			}
			catch (Exception ex) {

			}
			// A synchronous service call that blocks this worker thread until it returns its
			// result string.
			String result = profileService.updatePassword(app.getRest_url(), token,
					userId, post);
			Log.e("location responce", result);

			return result;
		}

		/**
		 * This takes no arguments, so it does not override AsyncTask's
		 * onProgressUpdate(Integer...). onPostExecute calls it directly.
		 */
		void onProgressUpdate() {
			progressDialog.dismiss();
			activity.callOnBack();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("return profile update array", result);
			// Only the exact string "true" counts as success. Any other string shows the
			// incorrect-current-password toast and leaves the fields as they are.
			if (result.equals("true")) {
				progressDialog.dismiss();
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(
								R.string.profileLblPasswordSuccessfullyUpdated),
						Toast.LENGTH_LONG).show();

				// The success toast is queued first; then the dialog is dismissed and the screen
				// closes.
				onProgressUpdate();
			}

			else {
				progressDialog.dismiss();
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(
								R.string.profileLblCurrentPasswordIncorrect),
						Toast.LENGTH_LONG).show();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume is matched by an activityPaused call in onPause.
		GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}

}
