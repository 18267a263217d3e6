/*
 * Lets the signed-in user change their email address and pushes the change to a REST backend.
 * onCreate reads the active token and user id from the local Authentication table, then fills the
 * field from the intent extras. The back key, the back link and the Enter key all go through
 * onBackPressed, which validates the address and, if it changed, calls saveEdits. saveEdits PUTs
 * the profile and closes the screen on a JSON reply, then updateContact finds the user's mailto
 * contact and updates it, or creates one if none exists. finish always returns RESULT_OK with a
 * needsUpdate flag that tells the caller whether to reload.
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
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditEmail extends Activity implements View.OnClickListener {

	/**
	 * Session token and user id are copied from the active Authentication row in onCreate; userId
	 * forms the users/{id} request paths.
	 */
	private String token;
	private long userId;
	private JSONObject globalUser;
	private EditText email;
	private TextView backButton;
	private String sans_light = "fonts/OpenSansLight.ttf", // OpenSans fonts
			sans_regular = "fonts/OpenSansRegular.ttf",
			sans_bold = "fonts/OpenSansBold.ttf";
	private ProfileService profileService;
	/**
	 * REST root taken from the application object; every request sent through profileSvc appends a
	 * path such as users/{userId} to it.
	 */
	private String baseUrl;
	/**
	 * Intent extras: firstName and lastName are re-sent unchanged with each profile PUT, and email
	 * seeds the field.
	 */
	private Bundle bundle;
	/**
	 * Address shown when the screen opened; it stays null when the extras carry no email, and then
	 * any text counts as a change.
	 */
	private String oldEmail;
	/**
	 * Set once the text differs from oldEmail and not cleared by typing the old address back;
	 * finish turns it into the needsUpdate result extra.
	 */
	boolean needSave = false;
	private final DialogObject dialog = new DialogObject();
	/**
	 * Null until onCreate finds an active login; saveEdits checks it before sending anything.
	 */
	private RequestService profileSvc;
	/**
	 * Id and subscriptions of the user's mailto contact, filled by the lookup in updateContact and
	 * sent back in the contact PUT so existing subscriptions are kept.
	 */
	private JSONArray emailSubscriptions;
	private String emailContactId;
	/**
	 * Anchored RFC 2822 style address check over letters of either case, digits and the listed
	 * symbols, with a dot-separated domain of at least two labels.
	 */
	private static final Pattern rfc2822 = Pattern
			.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",
					Pattern.CASE_INSENSITIVE);

	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the screen slides in from the right; the closing paths use
		// the opposite animation pair.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_editemail);
		initViews();

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();

		// Only the first active row is used.
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1",
				new String[] {});
		dialog.context = getApplicationContext();
		bundle = getIntent().getExtras();

		// Needs an active Authentication row. Without one, token, baseUrl and profileSvc stay
		// unset and only a toast is shown; saveEdits then shows the same toast and sends nothing.
		if (cur.moveToFirst()) {
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getLong(cur.getColumnIndex("UserId"));

			// Both columns are read before the cursor and helper are closed, since the cursor
			// cannot be read after closing.
			dbHelper.close();
			cur.close();
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();

			baseUrl = app.getRest_url();
			profileSvc = new RequestService(token, getApplicationContext());
			profileService = new ProfileService(getApplicationContext());
			populateEditInformation();
		} else {
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.lblDbError),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Must run after setContentView, because findViewById returns null before a layout is set.
	 */
	public void initViews() {
		Typeface sansLight = Typeface.createFromAsset(
				getApplicationContext().getAssets(), sans_light),
				sansRegular = Typeface.createFromAsset(getApplicationContext()
						.getAssets(), sans_regular), sansBold = Typeface
						.createFromAsset(getApplicationContext().getAssets(),
								sans_bold);
		email = (EditText) findViewById(R.id.editEmailAddress);
		email.setTypeface(sansLight);

		backButton = (TextView) findViewById(R.id.profileBack);
		backButton.setOnClickListener(this);
		backButton.setTypeface(sansLight);

		TextView disclaimerText = (TextView) findViewById(R.id.disclaimerText);
		disclaimerText.setTypeface(sansLight);
		setKeyboardListener();
	}

	/**
	 * Enter on key-down goes through the same validation and save path as the back key; returning
	 * true consumes it so the EditText does not also handle it, and the key-up event falls
	 * through.
	 */
	public void setKeyboardListener() {
		email.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						onBackPressed();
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
	 * Both branches return RESULT_OK and only needsUpdate differs, so the caller must read that
	 * extra rather than the result code. After a successful save it is true, because callOnBack
	 * sets needSave again.
	 */
	@Override
	public void finish() {
		Bundle b;
		Intent i;

		if (needSave == true) {
			i = new Intent();
			b = new Bundle();
			b.putBoolean("needsUpdate", true);
			i.putExtras(b);
			setResult(Activity.RESULT_OK, i);
		} else {
			i = new Intent();
			b = new Bundle();
			b.putBoolean("needsUpdate", false);
			i.putExtras(b);
			setResult(Activity.RESULT_OK, i);
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// The soft keyboard is hidden first so it is closed whichever branch follows.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// check if no view has focus:
		View v = this.getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		if (!email.getText().toString().equals(oldEmail)) {
			Log.e(oldEmail, email.getText().toString());
			needSave = true;
		}
		if (email.getText().toString().isEmpty()) {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.profileLblEmailCannotBeEmpty),
					Toast.LENGTH_LONG).show();
		} else if (!rfc2822.matcher(email.getText().toString()).matches()) {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.profileLblEmailIsInvalid),
					Toast.LENGTH_LONG).show();
		} else if (needSave == true) {
			saveEdits();
		} else {
			super.onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	/**
	 * Sends PUT users/{userId} whose JSON body holds firstName and lastName from the extras plus
	 * the typed email, and shows a progress dialog until a reply arrives.
	 */
	public void saveEdits() {
		if (profileSvc == null) {
			Toast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.lblDbError),
					Toast.LENGTH_LONG).show();
			return;
		}
		Boolean error = false;
		final EditEmail activity = this;
		JSONObject params = new JSONObject();
		StringEntity entity = null;
		
		try {
			params.put("firstName", bundle.getString("firstName"));
			params.put("lastName", bundle.getString("lastName"));
			params.put("email", email.getText().toString());
			Log.e("params", params.toString());
			entity = new StringEntity(params.toString());
		} catch (Exception e) {
		}
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getApplicationContext().getString(
				R.string.profileLblSavingEmail));
		dialog.show();

		profileSvc.getClient().put(getApplication(),
				baseUrl + "users/" + userId, entity, "application/json",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] bytes) {
						String response = new String(bytes);
						Log.e("response", response);
						dialog.dismiss();
						try {
							// A reply counts as success only if it parses as a JSON object; its
							// content is not read. needSave is cleared here, but callOnBack sets
							// it again, so the caller still gets needsUpdate true. The screen
							// closes before updateContact starts.
							JSONObject result = new JSONObject(response);
							needSave = false;
							callOnBack();

							// update our subscriptions contact information with
							// the new email.
							updateContact(email.getText().toString());
						} catch (JSONException e) {
							// A non-JSON reply leaves the screen open with the edited text, so the
							// user can try again.
							Toast.makeText(
									getApplicationContext(),
									getApplicationContext().getString(
											R.string.lblInputError),
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] bytes, Throwable error) {
						// Any exception while reporting the failure is swallowed, so the callback
						// does not throw.
						try {
							dialog.dismiss();
							Toast.makeText(
									activity,
									getApplicationContext()
											.getString(
													R.string.profileLblUpdatingEmailError),
									Toast.LENGTH_LONG).show();
							Log.e("OnFailure!", new String(bytes));
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							error.printStackTrace(pw);
							Log.e("Error", sw.toString());
						} catch (Exception ex) {
						}
					}
				});
	}

	/**
	 * Looks up the user's contacts, then either PUTs the new address onto the existing mailto
	 * contact or POSTs a new one; the outcome is reported only by toast and log.
	 */
	private void updateContact(final String emailAddress) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getApplicationContext().getString(
				R.string.loginLblLoadingContact));
		// The only caller runs once the screen has closed; a finishing screen shows no dialog.
		if (!isFinishing()) {
			dialog.show();
		}

		profileSvc.getClient().get(
				baseUrl + "users/" + userId + "/contacts",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] bytes) {
						String response = new String(bytes);
						Log.e("responce", response);
						dialog.dismiss();

						try {

							JSONObject jsonObject;
							JSONArray jsonArray = new JSONArray(response);

							// Every contact whose uri contains mailto: is matched, and if several
							// match, the last one wins. A JSONException stops the scan but keeps
							// any match already found.
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = (JSONObject) jsonArray.get(i);
								if (jsonObject.getString("uri").contains(
										"mailto:")) {
									emailContactId = jsonObject
											.getString("id");
									emailSubscriptions = jsonObject
											.getJSONArray("subscriptions");

								}
							}
						} catch (JSONException e1) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e1.printStackTrace(pw);
						}
						// emailContactId is a field, so an id found by an earlier lookup on this
						// instance still selects the update branch. With no match and a non-empty
						// address, a new contact whose uri is mailto: plus the address is posted.
						if (emailContactId == null || emailContactId.isEmpty()) {

						
							if(!emailAddress.isEmpty()){
								JSONObject params = new JSONObject();

								// build our json object
								try {
									params.put("uri", "mailto:" + emailAddress);

									StringEntity entity = new StringEntity(
											params.toString());

									profileSvc
											.getClient()
											.post(getApplication(),
													baseUrl + "users/" + userId
															+ "/contacts",
													entity, "application/json",
													new AsyncHttpResponseHandler() {
														@Override
														public void onSuccess(
																int statusCode,
																Header[] headers,
																byte[] bytes) {
															Log.e("new email Contact",
																	"success");
															Toast.makeText(
																	getApplicationContext(),
																	"Subscription contact info added!",
																	Toast.LENGTH_LONG)
																	.show();
														}

														@Override
														public void onFailure(
																int statusCode,
																Header[] headers,
																byte[] bytes,
																Throwable error) {
															Log.e("new email Contact",
																	"fail");
															try {
																Toast.makeText(
																		getApplicationContext(),
																		"Error added subscription info.",
																		Toast.LENGTH_LONG)
																		.show();
																Log.e("Failure",
																		"OnFailure!"
																				+ new String(
																						bytes),
																		error);
															} catch (Exception e) {
															}
														}
													});

								} catch (Exception e) {
								}
							}
						} else {
							// The update sends the id, the new uri and the subscriptions array
							// read in the lookup, so the contact keeps its subscriptions.
							JSONObject params = new JSONObject();

							// build our json object
							try {
								params.put("id", emailContactId);
								params.put("uri", "mailto:" + emailAddress);
								params.put("subscriptions", emailSubscriptions);

								StringEntity entity = new StringEntity(
										params.toString());

								profileSvc
										.getClient()
										.put(getApplication(),
												baseUrl + "users/" + userId
														+ "/contacts/"
														+ emailContactId,
												entity, "application/json",
												new AsyncHttpResponseHandler() {
													@Override
													public void onSuccess(
															int statusCode,
															Header[] headers,
															byte[] bytes) {
														Log.e("update SMS Contact",
																"success");
														Toast.makeText(
																getApplicationContext(),
																"Subscription contact info updated!",
																Toast.LENGTH_LONG)
																.show();
													}

													@Override
													public void onFailure(
															int statusCode,
															Header[] headers,
															byte[] bytes,
															Throwable error) {
														Log.e("update SMS Contact",
																"fail");
														try {

															Toast.makeText(
																	getApplicationContext(),
																	"Error updating subscription info.",
																	Toast.LENGTH_LONG)
																	.show();

															Log.e("Failure",
																	"OnFailure!"
																			+ new String(
																					bytes),
																	error);

														} catch (Exception e) {
														}
													}
												});

							} catch (Exception e) {
							}
						}
					}

					// A failed lookup only logs; no contact is created or changed.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] bytes, Throwable error) {
						try {
							Log.e("OnFailure!", new String(bytes));
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							error.printStackTrace(pw);
							Log.e("Error", sw.toString());
						} catch (Exception e) {
						}
					}
				});
	}

	@Override
	public void onClick(View view) {
		// Only the back link is handled, and it goes through the same validation as the back key.
		switch (view.getId()) {
		case R.id.profileBack:
			onBackPressed();
			break;
		}
	}

	/**
	 * Calls Activity's own onBackPressed and so skips this class's validation; both callers invoke
	 * it only after a JSON reply. Setting needSave makes finish report needsUpdate true.
	 */
	void callOnBack() {
		needSave = true;
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Enables the field and seeds it and oldEmail from the email extra; without that extra,
	 * oldEmail stays null. With no extras bundle at all, containsKey throws inside the try and the
	 * exception is ignored.
	 */
	public void populateEditInformation() {

		try {
			if (bundle.containsKey("email")) {
				email.setEnabled(true);
				email.setText(bundle.getString("email"));
				oldEmail = email.getText().toString();
			}

		} catch (Exception e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports lifecycle changes to static hooks on GalsaNorApplication.
		GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}

	/**
	 * Holds the application context assigned in onCreate.
	 */
	private static class DialogObject {
		Context context;
	}

	/**
	 * Saves the profile through ProfileService instead of the async client: the request runs
	 * synchronously in doInBackground, and onPostExecute closes the screen through callOnBack once
	 * the reply parses as a JSON object.
	 */
	private class updateProfileInformation extends
			AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		EditEmail activity;

		updateProfileInformation(EditEmail _self) {
			activity = _self;
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "", getApplicationContext()
					.getString(R.string.profileLblSavingEmail));
		}

		@Override
		protected String doInBackground(String... key) {
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			JSONObject profileInfo = new JSONObject();
			String response;

			try {
				// The EditText is read from the background thread; the body has the same three
				// keys as the one built in saveEdits.
				profileInfo.put("email", email.getText().toString());
				profileInfo.put("firstName", bundle.getString("firstName"));
				profileInfo.put("lastName", bundle.getString("lastName"));
			} catch (Exception e) {
			}

			response = profileService.updateProfileInfo(
					app.getRest_url(), token, userId, profileInfo);
			Log.e("location responce", response);
			return response;
		}

		/**
		 * A no-argument overload, not AsyncTask's onProgressUpdate(Integer...), so it runs only
		 * when onPostExecute calls it on the UI thread.
		 */
		void onProgressUpdate() {
			progressDialog.dismiss();
			activity.callOnBack();
		}

		protected void onPostExecute(String response) {
			JSONObject json;

			Log.e("return profile update array", response);
			try {
				json = new JSONObject(response);
				onProgressUpdate();
			} catch (JSONException e1) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e1.printStackTrace(pw);
				Log.e("map error", sw.toString());
			}
		}
		
	}
}
