/*
 * Signs a user in, or creates a guest account, against the app's REST server, then sets up push
 * notifications for that user before opening the main or charge screen. A full login posts
 * credentials to sessions. The returned token is saved by addTokentoDB as the single active row in
 * the Authentication table, and addTokentoDB also prepares baseUrl and profileSvc for later calls.
 * With no stored push id, RegisterDeviceId fetches one, and the chain runs
 * populateEditInformation, then createPushContact, then updateNotifications, each started from the
 * previous step's callback. The fields token, userId, regId, pushContactId and profileSvc carry
 * state between these asynchronous steps.
 */
package com.galsanor.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.charge.Charge;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.register.Register;
import com.galsanor.services.GCMIntentService;
import com.galsanor.services.NotificationService;
import com.galsanor.services.RequestService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {
	private Button login;
	private EditText email_field;
	private EditText password_field;
	private TextView txtNoAccount;
	/**
	 * Asset-relative font paths, passed to Typeface.createFromAsset in onCreate.
	 */
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";
	private Button register_link;
	private Button guest_button;
	private TextView forgotPassword;
	private GoogleCloudMessaging gcm;
	/**
	 * Push registration id cached from the "isRegisteredForPush" preference. An empty string sends
	 * a full login through RegisterDeviceId instead of the direct path to the main screen.
	 */
	private String regId = "";
	Boolean needToUpdatePush = false;
	/**
	 * Opened in onCreate. The registration tasks write the push id here with commit(), so the
	 * value is on disk before their onPostExecute reads it back.
	 */
	private SharedPreferences prefs;
    /**
     * Used only from background tasks, for creating the push contact and updating subscriptions.
     */
    private NotificationService notificationObject;
    /**
     * userId and token are first set by a successful DoLogins and set again by addTokentoDB.
     * RegisterDeviceId, createPushContact and updateNotifications read them, so they must be
     * filled before those tasks run.
     */
    private String userId;
    private String token;
    /**
     * Filled by addTokentoDB from the application's REST url. populateEditInformation and
     * deleteContactId build their URLs from it, so addTokentoDB must run first.
     */
    private String baseUrl;
    /**
     * Id returned by createPushContact; updateNotifications sends it with the subscription list.
     */
    private String pushContactId;
    /**
     * Gates populateEditInformation inside addTokentoDB. It stays false for guest access and for
     * logins that find a stored push id.
     */
    private boolean newInstall = false;
    /**
     * Request service carrying the saved token, rebuilt on each addTokentoDB call and used for the
     * contact requests.
     */
    private RequestService profileSvc;
	private String TAG = getClass().getSimpleName();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		prefs = getSharedPreferences("com.galsanor", Context.MODE_PRIVATE);
		// Read once here. RegisterTempDeviceId later writes the preference but not this field, so
		// regId keeps this value until populateEditInformation or RegisterDeviceId reads it again.
		regId = prefs.getString("isRegisteredForPush", "");
		// Set fonts
		Typeface font_login = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), sans_light);
		Typeface font_login_sign_up = Typeface.createFromAsset(
				getApplicationContext().getAssets(), sans_regular);
		// Init buttons
		login = (Button) findViewById(R.id.btnLogin);
		login.setOnClickListener(this);
		register_link = (Button) findViewById(R.id.register_button);
		register_link.setOnClickListener(this);
		email_field = (EditText) findViewById(R.id.email);
		email_field.setTypeface(font_login);
		password_field = (EditText) findViewById(R.id.password);
		password_field.setTypeface(font_login);
		forgotPassword = (TextView)findViewById(R.id.forgot_password_button);
		forgotPassword.setOnClickListener(this);
		forgotPassword.setTypeface(font_login);
		notificationObject = new NotificationService(getApplicationContext());
		guest_button = (Button)findViewById(R.id.guest_button);
		guest_button.setOnClickListener(this);
	    txtNoAccount = (TextView) findViewById(R.id.txtNoAccount);
	    txtNoAccount.setTypeface(font_login_sign_up);
		
		setKeyboardListener();
	}





	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; any other id falls to default and does nothing.
		switch (v.getId()) {

		case R.id.btnLogin:
            // The fields are sent exactly as typed; empty strings go to the server unchanged.
            login_user(email_field.getText().toString(),password_field.getText().toString()) ;
		break;
		
		case R.id.guest_button:
			login_guest();
		break;
		
		case R.id.register_button:
			registerUser();
		break;
		case R.id.forgot_password_button:
  		  // This screen is not finished here, so Back returns to it.
  		  Intent forgotPasswordIntent = new Intent(getApplicationContext(), ForgotPassword.class);
		  startActivity(forgotPasswordIntent);
		break;


		default:
		break;
		}
	}

    
	public void setKeyboardListener() {
		// Enter on the password field acts like the login button. Returning true consumes the key.
		// Every other key, and every key-up event, returns false so the field keeps its normal
		// editing.
		password_field.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
						return false;
					case KeyEvent.KEYCODE_ENTER:
						login_user(email_field.getText().toString(),password_field.getText().toString()) ;
						return true;
					case KeyEvent.KEYCODE_DEL:
						return false;
					}
				}

				return false;
			}

		});

	}

	public void showError(String error)
	{
		Toast toastAlert = Toast.makeText(getApplicationContext(), error,
				Toast.LENGTH_LONG);
		toastAlert.show();
	}
	/**
	 * Posts {"email","password"} to the sessions endpoint. The progress dialog is dismissed in
	 * both callbacks before anything else happens. The success path branches on whether a push id
	 * is already stored.
	 */
	public void DoLogins(String email,String password)
	{
		final ProgressDialog dialog = new ProgressDialog(Login.this);
		dialog.setMessage(getApplicationContext().getString(
				R.string.loginLblLoggingIn));
		dialog.show();
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("email", email);
			jsonParams.put("password", password);
		
			StringEntity entity = null;
			entity = new StringEntity(jsonParams.toString());

			GalsaNorApplication app = (GalsaNorApplication)getApplicationContext();
			RequestService requestService = new RequestService("", getApplicationContext());
			Log.e("url", app.getRest_url() + "sessions");
			final Login loginActivity =  this;
	    	// loopj delivers these callbacks on the thread that created the handler, here the UI
	    	// thread. That is why they can show toasts and start activities directly.
	    	requestService.getClient().post(this,app.getRest_url() + "sessions",entity, "application/json",new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					// JSON Object
					String byteResponse = new String(response);
					dialog.dismiss();
					JSONObject obj;
					try {
						obj = new JSONObject(byteResponse);
						
						// A JSON null error comes back from getString as the text "null", so only
						// a real message is shown. A response without an "error" field throws and
						// ends in the catch below as a connection error.
						if (!obj.getString("error").equals("null")) {
							onProgressUpdate(obj.getString("error"));
						} else {
							
							String tokentoadd = obj.getString("token");
	                		JSONObject user = obj.getJSONObject("user");
	                        userId = user.getString("id");
	                        // Kept in fields because RegisterDeviceId.onPostExecute passes them to
	                        // addTokentoDB after the push id arrives.
	                        token = tokentoadd;

							
							// A stored push id means this device has registered before, so the user
							// goes straight to the main screen while this user's push contact is set
							// up in the background (the id may have been registered for another
							// user, a guest say). With no id, RegisterDeviceId fetches one, and its
							// onPostExecute stores the token and runs contact setup.
							if (!regId.isEmpty()) {		
								// Device is already registered for push, so enable the push receiver
								ComponentName receiver = new ComponentName(getApplicationContext(), GCMIntentService.class);
								PackageManager pm = getApplicationContext().getPackageManager();
								// DONT_KILL_APP lets the receiver component be enabled without the
								// system stopping the running app.
								pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
								int is_enabled = getApplicationContext().getPackageManager().getComponentEnabledSetting(receiver);
								// "2" marks a full account, and the null expiration is stored as
								// the text "null". newInstall is false here, so no contact setup
								// runs inside this call.
								addTokentoDB(tokentoadd, user.getString("id"), "2", null);
								// Must follow addTokentoDB, which creates profileSvc and sets
								// baseUrl for this call.
								new NotificationTasks(getApplicationContext(), profileSvc, Long.valueOf(userId), baseUrl).getContacts();
								Intent loginIntent = new Intent(getApplicationContext(), MyActivity.class);
								loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(loginIntent);
								// CLEAR_TOP together with finish() keeps the login screen out of
								// the back stack.
								finish();
							} else {
								// Need to register the device for push first
	                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
	                            RegisterDeviceId regsiterSvc = new RegisterDeviceId(loginActivity);
	                            regsiterSvc.execute();
							}
						}
					} catch (Exception e) {
						// Any missing field or parse failure in the success body lands here and
						// shows the generic connection error.
						onProgressUpdate(getApplicationContext()
								.getString(R.string.loginLblConnectionError));
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String stacktrace = sw.toString();
						Log.e("login error", stacktrace);
						Log.e(TAG, "error");
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					dialog.dismiss();
					try
					{
						// A failure body is expected to be JSON with an "error" field. If it is
						// missing or not JSON, the exception is caught and no message appears.
						Log.e(TAG, "OnFailure!" + new String(arg2), arg3);
						JSONObject obj = new JSONObject(new String(arg2));
						onProgressUpdate(obj.getString("error"));
					}
					catch(Exception ex)
					{
						
					}

				}

				// A local helper on the handler, not an AsyncTask callback; it only toasts its
				// first argument.
				protected void onProgressUpdate(String... progress) {
					Toast.makeText(getApplicationContext(), progress[0],
							Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception ex) {

		}
	}
	
	public void login_guest()
	{
		// Get a push ID first; the guest access is created with it.
		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        // The guest push id is saved under the same preference key a full registration uses.
        RegisterTempDeviceId registerTempSvc = new RegisterTempDeviceId(this);
        registerTempSvc.execute();
	}
	/**
	 * Creates a temporary account for the push id in contactString. The id is concatenated into
	 * the query string as is. On success the token is saved with the guest flag, then Charge is
	 * opened.
	 */
	public void guest_access(String contactString) {
		final ProgressDialog dialog = new ProgressDialog(Login.this);
		dialog.setMessage(getApplicationContext().getString(
				R.string.loginLblCreatingGuestAccess));
		dialog.show();
		try {
			JSONObject jsonParams = new JSONObject();
			
			StringEntity entity = null;
			try {
				// The body is an empty JSON object; all inputs travel in the query string.
				entity = new StringEntity(jsonParams.toString());
			} catch (Exception ex) {
			}

			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			RequestService requestService = new RequestService("", getApplicationContext());
			Log.e("url", app.getRest_url() + "temporaryUsers?deviceId=" + contactString + "&deviceType=android");
			requestService.getClient().post(this, app.getRest_url() + "temporaryUsers?deviceId=" + contactString + "&deviceType=android", entity, "application/json", new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					// JSON Object
					String byteResponse = new String(response);
					dialog.dismiss();
					JSONObject obj;
					try {
						obj = new JSONObject(byteResponse);
						String tokentoadd = (String) obj.get("token");
						
						JSONObject user = (JSONObject) obj.get("user");
						// The casts need user id as Integer and accountExpiration as Long. A value
						// parsed as another type throws ClassCastException and is reported as a
						// connection error.
						Integer uid = (Integer) user.get("id");
						boolean isTemporary = user.getBoolean("isTemporary");
						String userId = String.valueOf(uid);
						Log.e("isTemporary", isTemporary + "");
						Long expire = (Long) user.get("accountExpiration");
						Date date=new Date(expire);

						// "1" flags a guest row. The expiration is stored via String.valueOf, so
						// 1700000000000 becomes the text "1700000000000".
						addTokentoDB(tokentoadd,userId,"1",expire);
						
						Bundle con = new Bundle();
						con.putString("isGuestAccount", "1");
						Intent intent = new Intent(getApplicationContext(),
								Charge.class)
								.putExtras(con);
						// Unlike a full login, this screen is not finished, so Back from Charge
						// returns here.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (Exception e) {
						onProgressUpdate(getApplicationContext()
								.getString(R.string.loginLblConnectionError));
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String stacktrace = sw.toString();
						Log.e("login error", stacktrace);
						Log.e(TAG, "error");
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					dialog.dismiss();
					try {
						Log.e(TAG, "OnFailure!" + new String(arg2), arg3);
						JSONObject obj = new JSONObject(new String(arg2));
						onProgressUpdate(obj.getString("error"));
					} catch (Exception ex) {

					}

				}

				protected void onProgressUpdate(String... progress) {
					Toast.makeText(getApplicationContext(), progress[0], Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception ex) {

		}
	}


	/**
	 * Always returns true; callers here ignore the result.
	 */
	public boolean login_user(String email, String password) {
		DoLogins(email,password);
		return true;
	}

	public void registerUser()
	{
		EditText myEditText = (EditText) findViewById(R.id.email);
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Uses the email field's window token to close the soft keyboard before leaving the
	    // screen.
	    imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
		Intent registerIntent = new Intent(getApplicationContext(),
				Register.class);
		startActivity(registerIntent);
	}

	/**
	 * Replaces the active Authentication row with this token. Callers pass "1" for guest and "2"
	 * for full accounts. The method then sets token, userId, baseUrl and profileSvc for later
	 * requests, and starts contact setup when newInstall is set.
	 */
	public void addTokentoDB(String tokentoadd,String id,String isGuestAccount, Long accountExpiration) {
		// Get writeable database
		DatabaseHelper databaseHelper = new DatabaseHelper(
				getApplicationContext());
		SQLiteDatabase db = databaseHelper.getwrtieableDB();
		// First, delete the currently active token
		db.execSQL("DELETE from Authentication where Active=1");

		ContentValues cv = new ContentValues();
		cv.put("Token", tokentoadd);
		// Flag token as active (Only one can be active at a time)
		cv.put("Active", 1);
		cv.put("UserId", id);
		cv.put("isGuestAccount", isGuestAccount);
		Log.e("Login isGuestAccount",""+isGuestAccount);
		// String.valueOf on a null Long yields "null", which is what full logins store here.
		cv.put("accountExpiration", String.valueOf(accountExpiration));
		token = tokentoadd;
		// Overwritten on every call, so a guest login also repoints these fields at the guest
		// account.
		userId = id;
		// Insert the token record
		db.insert("Authentication", null, cv);
		// Closed before any network work starts; nothing else in this class reuses the handle.
		db.close();
		GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
		baseUrl = app.getRest_url();
		profileSvc = new RequestService(token, getApplicationContext());
		// Only RegisterDeviceId sets newInstall, so a login with a stored push id never reaches
		// this contact setup (DoLogins starts NotificationTasks for it instead).
		if (newInstall) {
			populateEditInformation();
		}
	}

	/**
	 * Fetches the user's contacts and compares their androidpush entries against the current push
	 * id. Non-matching push contacts are queued for deletion. If none matches, the chain continues
	 * to createPushContact; otherwise it opens the main screen.
	 */
	public void populateEditInformation() {
		final ProgressDialog dialog = new ProgressDialog(Login.this);
		dialog.setMessage(getApplicationContext().getString(
				R.string.loginLblLoadingContact));
		dialog.show();
		final Login loginActivity = this;
		profileSvc.getClient().get(baseUrl + "users/" + userId + "/contacts", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String byteResponse = new String(arg2);
				dialog.dismiss();
				// Read again because RegisterDeviceId has just stored a new id in the preferences.
				regId = prefs.getString("isRegisteredForPush", "");
			    Boolean hasContactAlready = false;
			    ArrayList<String>deleteContactList = new ArrayList<String>();
				try {
					JSONArray jsonArray = new JSONArray(byteResponse);
					// Loop over contact records looking for a push notification
					// contact.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject contact = (JSONObject) jsonArray.get(i);
						// Android push notification contacts are uniquely identified by
						// "androidpush:"
						if (contact.getString("uri").contains("androidpush")) {
							// Matching uses substring containment on the uri. It does not compare
							// the whole uri.
							if (contact.getString("uri").contains(regId)) {
								// This contact is already added
								contact.getString("id");
								hasContactAlready = true;
							} else {
								// Old push contact, delete it
								Log.e("adding Delete",contact.getString("id"));
								deleteContactList.add(contact.getString("id"));
							}
						}
					}
				} catch (JSONException ex) {
					// On a parse error hasContactAlready stays false, so a new push contact is
					// created. Ids collected before the error are still deleted.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
				}
				// Deletes are fired without waiting for them, so they run alongside
				// createPushContact, each with its own dialog.
				Iterator it = deleteContactList.iterator();
				while(it.hasNext())
				{
					String value = (String) it.next();
					deleteContactId(value);
				}
				
				// Example: uris androidpush:A and androidpush:B with regId B. A is deleted and B
				// counts as present, so no new contact is made and the main screen opens.
				if (!hasContactAlready) {
					// Need to add a push notification contact for this app
					createPushContact contactSvc = new createPushContact(loginActivity);
					contactSvc.execute();
				} else {
					// Already has a valid contact. Continue with the application
					Intent i = new Intent(getApplicationContext(), MyActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				// A failed contact fetch leaves the user on the login screen with an input-error
				// toast.
				dialog.dismiss();
				try {
					Toast toastAlert = Toast.makeText(
							getApplicationContext(),
							getApplicationContext().getString(R.string.lblInputError),
							Toast.LENGTH_LONG);
					toastAlert.show();
					Log.e("OnFailure!", new String(arg2));
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					arg3.printStackTrace(pw);
					Log.e("Error", sw.toString());
				} catch (Exception ex) {

				}

			}
		});
	}

   /**
    * Sends DELETE for one contact of userId, using profileSvc and baseUrl from addTokentoDB.
    * Success only logs the body and dismisses the dialog.
    */
   public void deleteContactId(String Id) {
	   	final ProgressDialog dialog = new ProgressDialog(Login.this);
		dialog.setMessage("Cleaning old contacts...");
		dialog.show();
		Log.e("Deleting", Id);
	    profileSvc.getClient().delete(baseUrl + "users/" + userId + "/contacts/" + Id, new AsyncHttpResponseHandler() {
		    	@Override
		    	public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
		    	// A DELETE may return no body, so a null array is read as an empty string.
		    	String byteResponse = arg2 == null ? "" : new String(arg2);
		    		Log.e("responce", byteResponse);
		    		dialog.dismiss();
		    	}

		    	@Override
		    	public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
		    		dialog.dismiss();
		    		try {
		    			Toast toastAlert = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG);
		    			toastAlert.show();
						Log.e("OnFailure!", new String(arg2));
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						arg3.printStackTrace(pw);
						Log.e("Error", sw.toString());
					} catch (Exception ex) {

					}

				}
		    });
	    }
	
	/**
	 * Subscribes the push contact to three charge-session events in one call. It moves to the main
	 * screen only if the reply parses as a JSON array.
	 */
	private class updateNotifications extends
	            AsyncTask<String, Integer, String> {
	        Activity login;

	        updateNotifications(Activity l) {

	            login = l;
	        }

	        
	        @Override
	        protected String doInBackground(String... key) {
	            // Stays empty when building or sending fails. An empty string then fails the parse
	            // in onPostExecute, so no navigation happens.
	            String tempResponce = "";

	            GalsaNorApplication application = (GalsaNorApplication) getApplicationContext();
				try {
					JSONArray tempSubList = new JSONArray();

					JSONObject subscription1 = new JSONObject();
					subscription1.put("remove", "false");
					subscription1.put("subscriptionType", "CHARGE_SESSION_STARTED");
					subscription1.put("organizationId", 0);
					subscription1.put("locationId", 0);
					subscription1.put("stationId", 0);
					subscription1.put("userId", userId);

					// The three entries differ only in subscriptionType; each carries the same
					// userId.
					tempSubList.put(subscription1);

					JSONObject subscription2 = new JSONObject();
					subscription2.put("remove", "false");
					subscription2.put("subscriptionType", "CHARGE_SESSION_STOPPED");
					subscription2.put("organizationId", 0);
					subscription2.put("locationId", 0);
					subscription2.put("stationId", 0);
					subscription2.put("userId", userId);

					tempSubList.put(subscription2);


					JSONObject subscription3 = new JSONObject();
					subscription3.put("remove", "false");
					subscription3.put("subscriptionType", "CHARGE_SESSION_STOPPED_WITH_FAULT");
					subscription3.put("organizationId", 0);
					subscription3.put("locationId", 0);
					subscription3.put("stationId", 0);
					subscription3.put("userId", userId);

					tempSubList.put(subscription3);

					// Needs token, userId and pushContactId all set, which createPushContact
					// ensures before starting this task.
					tempResponce = notificationObject.updateSubScriptions(
							application.getRest_url(), token,
							Long.valueOf(userId), pushContactId,
							tempSubList);

				} catch (Exception ex) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
				}

	            return tempResponce;
	        }

	        @Override
	        protected void onPostExecute(String returnJSONArray) {
	        	boolean success = false;
				try {
					// Success is judged only by whether the reply parses as an array; its contents
					// are not checked.
					new JSONArray(returnJSONArray);
					success = true;
				} catch (JSONException ex) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
				}

				// On failure the user stays on the login screen with no message.
				if (success) {
					// Return to main menu
					Intent i = new Intent(getApplicationContext(),
							MyActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
	            
	        }
	    }

	/**
	 * Creates the "androidpush:" contact for regId. If the reply has an id, stores it in
	 * pushContactId and starts updateNotifications; otherwise it shows the push error toast.
	 */
	private class createPushContact extends
    AsyncTask<String, Integer, String> {
			Login activity;
			ProgressDialog progressDialog;
			
			createPushContact(Login a) {
			
			activity = a;
			}
			
			@Override
			protected void onPreExecute() {
			
			progressDialog = ProgressDialog.show(activity, "", getApplicationContext().getString(R.string.loginLblSettingUpPushNotifications));
			}
				
			@Override
			protected String doInBackground(String... key) {
				String tempResponce = "";			
				GalsaNorApplication application = (GalsaNorApplication) getApplicationContext();
				try {
				JSONObject tempContact = new JSONObject();
				// populateEditInformation later recognises this contact by the same prefix and
				// push id.
				tempContact.put("uri", "androidpush:" + regId);
				tempResponce = notificationObject.createContact(application.getRest_url(),
						token, Long.valueOf(userId),
						tempContact);
				} catch (Exception ex) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
				}
				return tempResponce;
			}
			
			@Override
			protected void onPostExecute(String returnJSONObject) {
			    progressDialog.dismiss();
				JSONObject contact = null;
				try {
					// An empty response from a failed request does not parse and shows the same
					// error.
					contact = new JSONObject(returnJSONObject);
					if (contact.has("id")) {
						pushContactId = contact.getString("id");
						//When we know we have a pushContactId, let's go add the subscriptions
						updateNotifications addSubs = new updateNotifications(
								activity);
						addSubs.execute();
				 
					} else {
						Toast.makeText(activity, getApplicationContext().getString(R.string.loginLblPushNotificationsError), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException ex) {
					Toast.makeText(activity, getApplicationContext().getString(R.string.loginLblPushNotificationsError), Toast.LENGTH_LONG).show();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
				}
			}
		}
 
	/**
	 * Obtains a push id for a guest and hands it to guest_access. tempRegid is a field so
	 * onPostExecute can pass it on.
	 */
	private class RegisterTempDeviceId extends
     AsyncTask<String, Integer, String> {
			Login activity;
			ProgressDialog progressDialog;
			String tempRegid;
			
			RegisterTempDeviceId(Login a) {
			
			activity = a;
			}
			
			@Override
			protected void onPreExecute() {
			
			progressDialog = ProgressDialog.show(activity, "", getApplicationContext().getString(R.string.loginLblSettingUpPushNotifications));
			}
			
			protected String doInBackground(String... params) {
				String msg = "";
				try {
					InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
					// InstanceID.getToken blocks on network I/O, so it runs in doInBackground.
					tempRegid = instanceID.getToken(getString(R.string.sender_id),
							GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
					msg = "Device registered, registration id=" + tempRegid;
                    // commit() writes synchronously, so the id is saved before onPostExecute runs.
                    prefs.edit().putString("isRegisteredForPush", tempRegid).commit();
				} catch (IOException ex) {
	                // If there is an error, don't just keep trying to register.
	                // Require the user to click a button again, or perform
	                // exponential back-off.
					msg = getApplicationContext().getString(R.string.loginLblError) + ex.getMessage();
				}
				Log.e("msg", msg);
				      return msg;
			}
			@Override
			protected void onPostExecute(String msg) {
			    progressDialog.dismiss();
	            Log.e("token", "" + tempRegid);
	            // guest_access shows its own progress dialog, so this one is dismissed first.
	            guest_access(tempRegid);
			}
		}
	
	/**
	 * Obtains a push id after a full login with none stored. It then saves the session through
	 * addTokentoDB with newInstall set, which starts populateEditInformation.
	 */
	private class RegisterDeviceId extends
    AsyncTask<String, Integer, String> {
			Login activity;
			ProgressDialog progressDialog;
			
			RegisterDeviceId(Login a) {
			
			activity = a;
			}
			
			@Override
			protected void onPreExecute() {
			
			progressDialog = ProgressDialog.show(activity, "", getApplicationContext().getString(R.string.loginLblSettingUpPushNotifications));
			}
			
			protected String doInBackground(String... params) {
				String msg = "";
				try {
					InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
					String tempRegid = instanceID.getToken(getString(R.string.sender_id),
							GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
					msg = "Device registered, registration id=" + tempRegid;
					// Add just PushId here to SharedPreferences 
                    prefs.edit().putString("isRegisteredForPush", tempRegid).commit();
				} catch (IOException ex) {
	                // If there is an error, don't just keep trying to register.
	                // Require the user to click a button again, or perform
	                // exponential back-off.
					msg = getApplicationContext().getString(R.string.loginLblError) + ex.getMessage();
				}
				Log.e("msg", msg);
				      return msg;
			}
			@Override
			protected void onPostExecute(String msg) {
			    progressDialog.dismiss();
			    // doInBackground wrote only the preferences, so the field is refreshed here on the
			    // UI thread.
			    regId = prefs.getString("isRegisteredForPush", "");
	            // Must be set before addTokentoDB, which tests it to start the contact setup
	            // chain.
	            newInstall = true;
				// token and userId here are the values DoLogins stored before starting this task.
				addTokentoDB(token, userId, "2", null);
			}
		}
}
