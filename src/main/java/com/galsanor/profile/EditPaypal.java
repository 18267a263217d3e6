/*
 * Shows whether a PayPal billing agreement is linked to the signed-in user and lets the user link
 * or remove it. onCreate reads the token and user id from the active Authentication row and
 * fetches users/<userId>. The response decides whether the linked email with a remove button or
 * the pay-with-PayPal button is shown. Linking starts the PayPal activity, and this screen
 * finishes when that activity returns. Removing asks for confirmation; updateProfileInformation
 * then sends a profile with blank billing fields plus the name and email from the intent extras,
 * and closes the screen when the call returns.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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

public class EditPaypal extends Activity implements View.OnClickListener {

	private TextView backButton;
	private WebView mWebview;
	private TextView paypalEmail;
	String token;
	/**
	 * Kept as the cursor's string and parsed to a long only when the removal request is built.
	 */
	private String userId;
	ProfileService profileService;
	/**
	 * The starting intent's extras. Removal re-sends firstName, lastName and email from here along
	 * with the blanked billing fields.
	 */
	Bundle bundle;
	private TextView deletePayPalBtn;
	private String baseUrl;
	private RequestService profileSvc;
	private TextView payPalUsernameTitle;
	private Button paywithPaypal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_editpaypal);

		initViews();
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();

		/* Getting Login Credentials from Database */
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1",
				new String[] {});
		// The extras are read before the branch, so they are set even when no login row exists.
		bundle = getIntent().getExtras();
		if (cur.moveToFirst()) {

			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getString(cur.getColumnIndex("UserId"));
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

	public void initViews() {
		paypalEmail = (TextView) this.findViewById(R.id.payPalUserName);

		deletePayPalBtn = (TextView) this
				.findViewById(R.id.removePayPalAccountButton);
		deletePayPalBtn.setOnClickListener(this);

		backButton = (TextView) this.findViewById(R.id.profileBack);
		backButton.setOnClickListener(this);

		paywithPaypal = (Button) findViewById(R.id.paywithpayalButton);
		paywithPaypal.setOnClickListener(this);

		payPalUsernameTitle = (TextView) this
				.findViewById(R.id.paypalUserNameTitle);
	}

	/**
	 * Plays the system slide-out-to-the-right transition, the reverse of onCreate's.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.paywithpayalButton:

			Intent intent = new Intent(getApplicationContext(), PayPal.class);
			// Request code 1 is the one onActivityResult matches to close this screen.
			startActivityForResult(intent, 1);
			break;

		case R.id.profileBack:
			onBackPressed();
			break;
		case R.id.removePayPalAccountButton:

			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getApplicationContext().getString(
					R.string.profileLblRemovePaypalConfirm));
			builder1.setCancelable(true);
			builder1.setPositiveButton(
					getApplicationContext().getString(R.string.lblYes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only Yes starts the removal task. The dialog is cancelable, so Back
							// or a tap outside leaves the account linked.
							saveEditInformation();
						}
					});
			builder1.setNegativeButton(
					getApplicationContext().getString(R.string.lblNo),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert11 = builder1.create();
			alert11.show();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes for any resultCode on request 1, so this screen closes whether linking
		// succeeded or was cancelled.
		switch (requestCode) {
		case 1:
			finish();
			break;

		default:
			break;
		}
	}

	public void saveEditInformation() {

		updateProfileInformation updateSvc = new updateProfileInformation(
				EditPaypal.this);
		updateSvc.execute();
	}

	public void populateEditInformation() {
		// Dismissed in both callbacks, including after a JSON error in onSuccess.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(this.getApplicationContext().getString(
				R.string.lblLoading));
		dialog.show();
		profileSvc.getClient().get(baseUrl + "users/" + userId,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = new String(responseBody);
						Log.e("responce", response);
						try {

							JSONObject user = new JSONObject(response);

							JSONObject billingInfo = null;

							// With no billingInfo key, billingInfo stays null and the else branch
							// shows the pay button.
							if (user.has("billingInfo")) {
								billingInfo = user
										.getJSONObject("billingInfo");

							}
							// Both values must be non-empty for the linked account to be shown.
							// For example, an email with a blank billingAgreementToken still shows
							// the pay button. getString throws JSONException for a missing key;
							// that skips both branches and leaves the layout's own visibility.
							if (billingInfo != null
									&& !billingInfo.getString("paypalEmail")
											.isEmpty()
									&& !billingInfo.getString(
											"billingAgreementToken").isEmpty()) {
								paypalEmail
										.setText(billingInfo
												.getString("paypalEmail"));
								paypalEmail.setVisibility(View.VISIBLE);
								deletePayPalBtn.setVisibility(View.VISIBLE);
								payPalUsernameTitle.setVisibility(View.VISIBLE);
								paywithPaypal.setVisibility(View.GONE);
							}
							else {
								paywithPaypal.setVisibility(View.VISIBLE);
							}
						}

						catch (JSONException e) {

						}
						dialog.dismiss();

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}

				});

	}

	/**
	 * Skips the onBackPressed override, so the slide-back transition is not played when the task
	 * closes the screen.
	 */
	public void callOnBack() {
		super.onBackPressed();

	}

	private class updateProfileInformation extends
			AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog;
		EditPaypal activity;

		updateProfileInformation(EditPaypal a) {
			this.activity = a;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(EditPaypal.this, "",
					getApplicationContext().getString(
							R.string.profileLblDeletingAccount));
		}

		@Override
		protected String doInBackground(String... params) {
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			JSONObject profil = new JSONObject();
			// Blank billing fields are how the link is removed: {"billingInfo": {"paypalEmail":
			// "", "billingAgreementToken": ""}, ...}.
			JSONObject billingInfo = new JSONObject();

			try {
				billingInfo.put("paypalEmail", "");
				billingInfo.put("billingAgreementToken", "");
				profil.put("billingInfo", billingInfo);
				// If the intent had no extras, bundle is null and the resulting
				// NullPointerException is caught. The body is then sent without name and email.
				profil.put("firstName", bundle.getString("firstName"));
				profil.put("lastName", bundle.getString("lastName"));
				profil.put("email", bundle.getString("email"));
			}
			catch (Exception ex) {

			}
			String result = profileService.updateProfileInfo(app.getRest_url(),
					token, Long.parseLong(userId), profil);
			Log.e("location responce", result);

			return result;
		}

		/**
		 * This takes no arguments, so it does not override AsyncTask's
		 * onProgressUpdate(Integer...).
		 */
		void onProgressUpdate() {
			progressDialog.dismiss();
			activity.callOnBack();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("return profile update array", result);
			// The screen closes whatever the result string is, because the result is only logged.
			progressDialog.dismiss();
			callOnBack();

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
