/*
 * Creates an account. register() checks that the names, email and password are filled and that
 * both password entries match. It then posts them as JSON to the users endpoint through the client
 * RequestService provides, with a progress dialog shown until a callback arrives. On a successful
 * reply whose JSON has no non-null error, it shows a success toast and leaves via onBackPressed.
 * An error field, a failed request with a JSON error body, or anything unparsable produces a toast
 * instead and keeps the screen open.
 */
package com.galsanor.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Sign-up screen. Posts the new account to "users" without a token; on success it returns to
 * Login, where the user logs in with the new credentials.
 */
public class Register extends Activity implements View.OnClickListener {
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText password;
	private EditText confirmPassword;
	private String sans_light = "fonts/OpenSansLight.ttf";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		firstName = (EditText) findViewById(R.id.registerFirstName);
		lastName = (EditText) findViewById(R.id.registerLastName);
		email = (EditText) findViewById(R.id.registerEmail);
		password = (EditText) findViewById(R.id.registerPassword);
		confirmPassword = (EditText) findViewById(R.id.registerConfirmPassword);
		// Only the name and email fields and the back label get the light font; the password
		// fields keep the layout's typeface.
		firstName.setTypeface(sansLight);
		lastName.setTypeface(sansLight);
		email.setTypeface(sansLight);
		TextView backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		backButton.setTypeface(sansLight);
		Button registerButton = (Button) findViewById(R.id.btnRegister);
		registerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.btnRegister:
			register();
			break;
		default:
			break;
		}
	}

	public void register() {
		// Names and email are trimmed both for this check and when sent, but the password is
		// neither, so "  " counts as filled and is sent as typed.
		if (firstName.getText().toString().trim().isEmpty() || lastName.getText().toString().trim().isEmpty()
				|| email.getText().toString().trim().isEmpty() || password.getText().toString().isEmpty()) {
			showMessage(getApplicationContext().getString(R.string.profileLblAllFieldsRequired));
			return;
		}
		// An exact, untrimmed comparison; confirmPassword needs no emptiness check of its own,
		// because it must equal a password already known to be non-empty.
		if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
			showMessage(getApplicationContext().getString(R.string.registerLblPasswordsDoNotMatch));
			return;
		}
		// The dialog is dismissed on every path: in onSuccess, in onFailure, or in the catch if
		// building the request throws.
		final ProgressDialog dialog = new ProgressDialog(Register.this);
		dialog.setMessage(getApplicationContext().getString(R.string.registerLblCreatingAccount));
		dialog.show();
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("firstName", firstName.getText().toString().trim());
			jsonParams.put("lastName", lastName.getText().toString().trim());
			jsonParams.put("email", email.getText().toString().trim());
			jsonParams.put("password", password.getText().toString());
			StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			RequestService requestService = new RequestService("", getApplicationContext());
			requestService.getClient().post(this, app.getRest_url() + "users", entity, "application/json", new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					dialog.dismiss();
					try {
						JSONObject obj = new JSONObject(new String(response));
						// A reply like {"error":null} counts as success, because only a present,
						// non-null error is shown.
						if (obj.has("error") && !obj.isNull("error")) {
							showMessage(obj.getString("error"));
						} else {
							showMessage(getApplicationContext().getString(R.string.registerLblAccountCreated));
							onBackPressed();
						}
					} catch (Exception e) {
						// A success body that is not JSON lands here and shows the
						// connection-error text.
						showMessage(getApplicationContext().getString(R.string.loginLblConnectionError));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
					dialog.dismiss();
					try {
						// If response is null, new String throws NullPointerException, and the
						// catch below shows the connection-error text instead of a server message.
						Log.e("Register", "OnFailure!" + new String(response), error);
						showMessage(new JSONObject(new String(response)).getString("error"));
					} catch (Exception ex) {
						showMessage(getApplicationContext().getString(R.string.loginLblConnectionError));
					}
				}
			});
		} catch (Exception ex) {
			// If building the JSON or the entity throws, the dialog closes and no message is
			// shown.
			dialog.dismiss();
		}
	}

	public void showMessage(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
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
}
