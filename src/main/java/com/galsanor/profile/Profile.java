/*
 * Shows the signed-in user's profile and opens the screens that edit it. initViews binds the views
 * and fonts, reads the active row of the local Authentication table for a token and user id, and
 * starts populateProfileInformation. Its response callback fills the labels, the billing rows, the
 * notification counts and the shared bundle that edit screens receive. It then calls
 * populateUserTokens to build the key fob rows and setOnClick to wire the listeners.
 * onActivityResult reloads the screen when an edit screen reports a change, and uploads a picked
 * picture through a background task. The handicap checkbox is saved by a background task that
 * reuses globalUser from the last response.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.activitiy.Activities;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.asynctasks.ChargeAsyncTasks;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.keyfob.AddKeyFob;
import com.galsanor.keyfob.EditKeyFob;
import com.galsanor.keyfob.OrderKeyFob;
import com.galsanor.login.Login;
import com.galsanor.services.GCMIntentService;
import com.galsanor.services.ProfileService;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so one switch on the view id serves most rows. Some rows
 * also get anonymous listeners inside the profile response handler.
 */
public class Profile extends Activity implements View.OnClickListener {

	/**
	 * Filled from the user JSON. email and signInEmail both show the same "email" value.
	 */
	private TextView name, title, company, email, signInEmail, address, phone, password;
	private TextView pushNotifications, signOutLink, emailNofitications;
	private LinearLayout emailLayout, nameAndInfo, signInEmailLayout;
	private LinearLayout addressLayout, phoneLayout, passwordLayout;
	private LinearLayout notificationLayout, creditCardLayout;
	private LinearLayout paypalLayout;
	private String creditCardId = null;
	/**
	 * The two flags are read together after each response: both true hides the add-billing-method
	 * button, and any other pair shows it.
	 */
	private boolean hasPayPal = false;
	private boolean hasCreditCard = false;
	private LinearLayout vehicleMakeModelLayout, vehicleLicensePlateLayout;
	private CheckBox requireHandicap;
	private ImageView profilePicture;
	private ImageView creditCardLogo;
	/**
	 * JPEG bytes of the picked picture. They are written in onActivityResult just before the
	 * upload task starts, and that task reads them on its worker thread. A second pick overwrites
	 * them.
	 */
	byte[] byte_arr;
	private SharedPreferences prefs;
	/**
	 * Comes from the active Authentication row. It builds profileSvc and is passed to every
	 * ProfileService call.
	 */
	private String token;

	/**
	 * Built in initViews only when an active Authentication row exists. Its client issues the GET
	 * requests for the profile and the key fobs.
	 */
	private RequestService profileSvc;
	private long userId;
	/**
	 * Replaced at the start of each populateProfileInformation call and filled by its success
	 * callback. It is passed as extras to the edit screens so they open with current values. Keys:
	 * firstName, lastName, title, company, email, address, city, state, zipcode, phone, makeModel,
	 * year, licensePlate and profilePhoto.
	 */
	private Bundle bundle;
	private TextView setUpPaypalButton;
	private TextView subscriptionsBtn;
	private TextView creditCardBtn;
	private TextView reviewTransactionsButton;
	private TextView addBillingMethodBtn;
	private TextView orderKeyFobBtn;
	private TextView addKeyFobButton;
	private LinearLayout clickBilling;
	private View keyline3;
	private TextView emailNotificationCount;
	private TextView smsNotificationCount;
	private TextView appNotificationCount;
	private TextView default_creditCard;
	private TextView default_payPal;
	/**
	 * Requests append directly to this value. For user id 42 the profile request is baseUrl +
	 * "users/42" and the key fob request is baseUrl + "users/42/tokens".
	 */
	private String baseUrl;
	/**
	 * The whole user object from the last response that parsed, or null before that. The handicap
	 * save copies firstName, lastName and email from it.
	 */
	private JSONObject globalUser;
	/**
	 * One instance shared by every key fob row and overwritten on each pass of the row loop.
	 */
	private final KeyFobHolder keyFObHolder = new KeyFobHolder();
	private Button btnActivities;

	/**
	 * Asset paths for Typeface.createFromAsset. The files must exist under the app's assets, or
	 * font creation fails.
	 */
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";
	
	// inner class to hold keyFOb data
	private static class KeyFobHolder {
		String tagId;
		long id;
		boolean isEnabeled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		prefs = this.getSharedPreferences("com.galsanor", MODE_PRIVATE);
		// profileService is called synchronously from the background tasks for the handicap and
		// picture uploads.
		profileService = new ProfileService(this.getApplicationContext());
		// initViews also reads the stored login and starts the first profile request, so the
		// screen fills in asynchronously after onCreate returns.
		initViews();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports to the application class that this screen is in the foreground. It is paired
		// with activityPaused in onPause.
		GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}

	private ProfileService profileService;

	/**
	 * Stops pending callbacks on the charge handler, deletes the active login row, disables the
	 * push receiver component and returns to Login. The next initViews on any screen that reads
	 * this table finds no active row.
	 */
	public void logoutCurrentUser() {
		// Any exception while clearing the handler is only logged, so logout still goes ahead.
		try {
			ChargeAsyncTasks.mHandler.removeCallbacksAndMessages(null);
		} catch (Exception ex) {
			Log.e("com.galsanor", "can't stop handler");
		}
		SQLiteDatabase db;
		DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
		db = dbh.getwrtieableDB();
		db.execSQL("DELETE from Authentication where Active=1");
		dbh.close();
		ComponentName receiver = new ComponentName(getApplicationContext(),
				GCMIntentService.class);
		PackageManager pm = getApplicationContext().getPackageManager();
		// DONT_KILL_APP disables the receiver without stopping the app process, so the Login
		// screen started below can still run.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		// The setting is read back only so that it can be logged.
		int state = getApplicationContext().getPackageManager()
				.getComponentEnabledSetting(receiver);
		Log.e("disabeled", state + " ");
		Intent nextScrn = new Intent(getApplicationContext(), Login.class);
		// With CLEAR_TOP, if Login is already in the task, the activities above it are removed.
		// finish then also removes this screen.
		nextScrn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextScrn);
		finish();
	}

	// Listeners
	@Override
	public void onClick(View v) {
		Intent nextScreen = null;

		String nameText = name.getText().toString();
		switch (v.getId()) {
		// Logout runs only from the Yes button; No or a cancel just closes the dialog.
		case R.id.signOutLink:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getApplicationContext().getString(R.string.profileLblLogoutConfirm));
			builder1.setCancelable(true);
			builder1.setPositiveButton(getApplicationContext().getString(
					R.string.lblYes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							logoutCurrentUser();
						}
					});
			builder1.setNegativeButton(getApplicationContext().getString(
					R.string.lblNo),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert11 = builder1.create();
			alert11.show();
			break;
		// Request code 3 reloads the whole screen on return, whatever the result.
		case R.id.ProfilenameAndInfo:
			startActivityForResult(new Intent(getApplicationContext(),
					EditNameAndInfo.class).putExtras(bundle), 3);
			break;
		// Request code 25 opens a chooser for any image type. The picked URI is handled in
		// onActivityResult.
		case R.id.profile_picture:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"),
					25);
			break;
		// Request code 1 reloads only if the returned extras carry needsUpdate set to true.
		case R.id.emailLayout:
			startActivityForResult(
					new Intent(getApplicationContext(), EditEmail.class)
							.putExtras(bundle), 1);
			break;
		case R.id.addressLayout:
			startActivityForResult(new Intent(getApplicationContext(),
					EditAddress.class).putExtras(bundle), 1);
			break;
		case R.id.phoneLayout:
			startActivityForResult(
					new Intent(getApplicationContext(), EditPhone.class)
							.putExtras(bundle), 1);
			break;
		// By the time the click listener runs, the CheckBox has already toggled, so the task reads
		// the new checked state.
		case R.id.requiredHandicapAccessCheckbox:
			updateProfileInformation handicapSvc = new updateProfileInformation(
					Profile.this);
			handicapSvc.execute();
			break;
		case R.id.signInEmailLayout:
			startActivityForResult(
					new Intent(getApplicationContext(), EditEmail.class)
							.putExtras(bundle), 1);
			break;
		// Started without a result, so returning from the password screen does not reload the
		// profile.
		case R.id.passwordLayout:
			startActivity(new Intent(getApplicationContext(),
					EditPassword.class));
			break;
		case R.id.vehicleMakeModelLayout:
			startActivityForResult(
					new Intent(getApplicationContext(), EditVehicle.class)
							.putExtras(bundle), 1);
			break;
		case R.id.vehicleLicensePlateLayout:
			startActivityForResult(
					new Intent(getApplicationContext(), EditVehicle.class)
							.putExtras(bundle), 1);
			break;
		case R.id.orderKeyFobButton:
			startActivityForResult(new Intent(getApplicationContext(),
					OrderKeyFob.class), 3);
			break;
		case R.id.addKeyFobToProfileBtn:
			startActivityForResult(new Intent(getApplicationContext(),
					AddKeyFob.class), 3);
			break;
		case R.id.clickBilling:
			startActivityForResult(
					new Intent(getApplicationContext(), EditBilling.class)
							.putExtras(bundle), 1);
			break;
		case R.id.payPalLayout:

			startActivityForResult(
					new Intent(getApplicationContext(), EditBilling.class)
							.putExtras(bundle), 1);
			break;

		case R.id.addBillingMethodBtn:
			startActivityForResult(
					new Intent(getApplicationContext(), EditBilling.class)
							.putExtras(bundle), 1);
			break;
		// Request code 2 has no case in onActivityResult, so returning from the transactions list
		// changes nothing.
		case R.id.reviewPaymentsBtn:
			startActivityForResult(new Intent(getApplicationContext(),
					ViewTransactions.class), 2);
			break;
		case R.id.payPalBtn:

			startActivityForResult(
					new Intent(getApplicationContext(), EditBilling.class)
							.putExtras(bundle), 1);
			break;
		case R.id.notificationButton:
			// The notifications screen gets email and phone as currently displayed, not from the
			// bundle. Code 3 reloads on return.
			Bundle data = new Bundle();
			data.putString("email", email.getText().toString());
			data.putString("phone", phone.getText().toString());
			nextScreen = new Intent(getApplicationContext(),
					EditNotifications.class);
			nextScreen.putExtras(data);
			startActivityForResult(nextScreen, 3);
			break;
		// Started without a result; nothing reloads on return.
		case R.id.btnActivities:
			nextScreen = new Intent(getApplicationContext(),
					Activities.class);
			startActivity(nextScreen);
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			switch (requestCode) {
			// If the edit screen returns no intent or no extras, these calls throw. The outer
			// catch only logs that, and the screen is not reloaded.
			case 1: {
				Bundle tempBundle = data.getExtras();
				Log.e("tempbudnle", tempBundle.toString());
				Log.e("bool", tempBundle.getBoolean("needsUpdate") + " ");
				// A missing key and a false value both skip the reload, so an edit screen must set
				// needsUpdate to true to refresh the profile.
				if (tempBundle.containsKey("needsUpdate")
						&& (tempBundle.getBoolean("needsUpdate") == true)) {
					initViews();
				}
				break;
			}
			case 3: {
				initViews();
				break;
			}
			case 25:{
				if(resultCode==RESULT_OK){
					// Only RESULT_OK carries a URI. A cancelled pick just logs.
					Uri image= data.getData();
			        try
			        {
			        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
			        	Log.e("image", image.getPath());
			            // Decodes the full-size image from the content URI on the main thread. A
			            // missing file or a read error prints a stack trace, and nothing is
			            // uploaded.
			            Bitmap bitmap =   MediaStore.Images.Media.getBitmap(getContentResolver(),image);

			             // Quality 70 trades size for detail. The resulting bytes in byte_arr are
			             // what the upload task sends.
			             bitmap.compress(Bitmap.CompressFormat.JPEG ,70, stream);
			             byte_arr = stream.toByteArray();
			             
			             String image_str = byte_arr.toString();
			             ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			             nameValuePairs.add(new BasicNameValuePair("file", image_str));
			             
			    			// The string passed here is only logged by the task; the uploaded
			    			// content comes from byte_arr.
			    			updateProfileImage imageSvc = new updateProfileImage(
			    					this, image_str);
			    			imageSvc.execute();

			        }
			        catch(FileNotFoundException e)
			        {
			            e.printStackTrace();
			        } catch (IOException e) {
						e.printStackTrace();
					}
				}else if (resultCode == RESULT_CANCELED) {
				   Log.e("Error","Selecting picture cancelled");
				}
				break;
			}
			default: {
				break;
			}
			}
		} catch (Exception e) {
			Log.e("Error", "Exception in onActivityResult : " + e.getMessage());
		}

	}

	public void updateHandicapStatus() {

		Boolean handicapStatus = true;
		if (requireHandicap.isChecked() == false) {
			handicapStatus = false;
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("requireHandicapAccess", handicapStatus);
			jsonObject.put("firstName",globalUser.getString("firstName"));
			jsonObject.put("lastName",globalUser.getString("lastName"));
			jsonObject.put("email",globalUser.getString("email"));


			StringEntity jsonEntity = new StringEntity(jsonObject.toString());
		} catch (Exception ex) {

		}
		populateProfileInformation(String.valueOf(userId));

	}

	
	/**
	 * Called after every profile reply, even one that fails to parse. Setting a listener again
	 * replaces the earlier one, so repeated calls do not stack handlers.
	 */
	public void setOnClick() {
		// This runs after the response handler, so it replaces the anonymous listeners set there
		// on paypalLayout and setUpPaypalButton. Both routes open EditBilling with code 1.
		// creditCardBtn and creditCardLayout are not listed here and keep their anonymous
		// listeners.
		signOutLink.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		signInEmailLayout.setOnClickListener(this);
		requireHandicap.setOnClickListener(this);
		nameAndInfo.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		paypalLayout.setOnClickListener(this);
		setUpPaypalButton.setOnClickListener(this);

		// subscriptionsBtn has no case in onClick, so tapping it does nothing.
		subscriptionsBtn.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		vehicleMakeModelLayout.setOnClickListener(this);
		vehicleLicensePlateLayout.setOnClickListener(this);
		reviewTransactionsButton.setOnClickListener(this);
		addBillingMethodBtn.setOnClickListener(this);
		notificationLayout.setOnClickListener(this);
		orderKeyFobBtn.setOnClickListener(this);
		addKeyFobButton.setOnClickListener(this);
	}

	/**
	 * Called from onCreate and again after edit screens return. Each call finds the same views by
	 * id, creates the typefaces, re-reads the login row and starts a new profile request.
	 */
	public void initViews() {
		// btnActivities and clickBilling get listeners here, before any response arrives. The
		// other rows wait for setOnClick.
		btnActivities = (Button) findViewById(R.id.btnActivities);
		btnActivities.setOnClickListener(this);
		// setup the fonts
		Typeface sansLight = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), sans_light);
		Typeface sansRegular = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), sans_regular);
		Typeface sansBold = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), sans_bold);

		profilePicture = (ImageView) findViewById(R.id.profile_picture);
		signOutLink = (TextView) findViewById(R.id.signOutLink);
		signOutLink.setTypeface(sansLight);

		name = (TextView) findViewById(R.id.profileName);
		name.setTypeface(sansBold);

		title = (TextView) findViewById(R.id.profileJobTitle);
		title.setTypeface(sansLight);

		company = (TextView) findViewById(R.id.profileCompnayName);
		company.setTypeface(sansLight);

		((TextView) findViewById(R.id.emailAddressLabel))
				.setTypeface(sansBold);
		email = (TextView) findViewById(R.id.profileEmail);
		email.setTypeface(sansLight);

		emailLayout = (LinearLayout) findViewById(R.id.emailLayout);

		((TextView) findViewById(R.id.signInEMailAddressLabel))
				.setTypeface(sansBold);
		signInEmail = (TextView) findViewById(R.id.profileSignInEmail);
		signInEmail.setTypeface(sansLight);

		((TextView) findViewById(R.id.profilePassword))
				.setTypeface(sansLight);
		signInEmailLayout = (LinearLayout) findViewById(R.id.signInEmailLayout);

		((TextView) findViewById(R.id.addressLabel)).setTypeface(sansBold);
		address = (TextView) findViewById(R.id.profileAddress);
		address.setTypeface(sansLight);

		((TextView) findViewById(R.id.phoneLabel)).setTypeface(sansBold);
		phone = (TextView) findViewById(R.id.profilePhone);
		phone.setTypeface(sansLight);

		((TextView) findViewById(R.id.handicapLabel))
				.setTypeface(sansRegular);
		requireHandicap = (CheckBox) findViewById(R.id.requiredHandicapAccessCheckbox);

		nameAndInfo = (LinearLayout) findViewById(R.id.ProfilenameAndInfo);
		addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
		phoneLayout = (LinearLayout) findViewById(R.id.phoneLayout);

		paypalLayout = (LinearLayout) findViewById(R.id.payPalLayout);
		creditCardLayout = (LinearLayout) findViewById(R.id.creditCardLayout);
		creditCardBtn = (TextView) findViewById(R.id.creditCardBtn);
		creditCardBtn.setTypeface(sansLight);
		creditCardLogo = (ImageView) findViewById(R.id.creditCardLogo);

		keyline3 = findViewById(R.id.keyline3);
		default_creditCard = (TextView) findViewById(R.id.default_creditCard);
		default_payPal = (TextView) findViewById(R.id.default_payPal);
		clickBilling = (LinearLayout) findViewById(R.id.clickBilling);
		clickBilling.setOnClickListener(this);
		setUpPaypalButton = (TextView) findViewById(R.id.payPalBtn);
		setUpPaypalButton.setTypeface(sansLight);
		subscriptionsBtn = (TextView) findViewById(R.id.subscriptionsBtn);
		subscriptionsBtn.setTypeface(sansLight);

		passwordLayout = (LinearLayout) findViewById(R.id.passwordLayout);
		vehicleMakeModelLayout = (LinearLayout) findViewById(R.id.vehicleMakeModelLayout);
		vehicleLicensePlateLayout = (LinearLayout) findViewById(R.id.vehicleLicensePlateLayout);
		reviewTransactionsButton = (TextView) findViewById(R.id.reviewPaymentsBtn);
		reviewTransactionsButton.setTypeface(sansLight);
		addBillingMethodBtn = (TextView) findViewById(R.id.addBillingMethodBtn);
		addBillingMethodBtn.setTypeface(sansLight);
		notificationLayout = (LinearLayout) findViewById(R.id.notificationButton);

		orderKeyFobBtn = (TextView) findViewById(R.id.orderKeyFobButton);
		orderKeyFobBtn.setTypeface(sansLight);
		addKeyFobButton = (TextView) findViewById(R.id.addKeyFobToProfileBtn);
		addKeyFobButton.setTypeface(sansLight);

		emailNotificationCount = (TextView) findViewById(R.id.emailNotificationAmount);
		smsNotificationCount = (TextView) findViewById(R.id.smsNotificationAmount);
		appNotificationCount = (TextView) findViewById(R.id.appNotificationAmount);
		emailNotificationCount.setTypeface(sansLight);
		smsNotificationCount.setTypeface(sansLight);
		appNotificationCount.setTypeface(sansLight);

		((TextView) findViewById(R.id.passwordLabel)).setTypeface(sansBold);
		((TextView) findViewById(R.id.payPalBtn)).setTypeface(sansLight);
		((TextView) findViewById(R.id.vehicleMakeLabel))
				.setTypeface(sansBold);
		((TextView) findViewById(R.id.vehicleMakeValue))
				.setTypeface(sansLight);
		((TextView) findViewById(R.id.vehicleLicensePlateLabel))
				.setTypeface(sansBold);
		((TextView) findViewById(R.id.vehicleLicensePlateValue))
				.setTypeface(sansLight);

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		// Reads the stored login. Only rows marked Active=1 count.
		SQLiteDatabase db = dbHelper.getReadableDB();
		String queryString = "Select * from Authentication where Active=1";
		Cursor cur = db.rawQuery(queryString, new String[] {});

		// If more than one row is active, only the first one returned is used.
		if (cur.moveToFirst()) {
			token = cur
					.getString(cur.getColumnIndex("Token"));
			userId = cur.getLong(cur
					.getColumnIndex("UserId"));

			// Token and user id are already copied into fields, so the database and cursor can be
			// closed before the network call.
			dbHelper.close();
			cur.close();

			// The cast requires the manifest's application class to be GalsaNorApplication.
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			// The REST base URL comes from the application object, so the request below depends on
			// that cast succeeding.
			baseUrl = app.getRest_url();

			// A new RequestService is created on every initViews call with the current token.
			profileSvc = new RequestService(token, getApplicationContext());
			populateProfileInformation(String.valueOf(userId));

		} else {
			// With no active row, no request is made and profileSvc keeps its earlier value, which
			// is null on the first call. Only a toast reports it.
			dbHelper.close();
			cur.close();
			cur.close();

			Toast.makeText(this.getApplicationContext(),
					getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Sends an asynchronous GET for the user. The handler runs its callbacks on the thread that
	 * started the request, here the main thread, so it can touch views directly. The parameter
	 * shadows the userId field; populateUserTokens uses the field.
	 */
	public void populateProfileInformation(String userId) {
		Log.e("here", String.valueOf(baseUrl + "users/" + userId));
		// Replaced before the request completes, so an edit screen opened in between gets an empty
		// bundle.
		bundle = new Bundle();
		profileSvc.getClient().get(baseUrl + "users/" + userId,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// The bytes are decoded with the platform default charset.
						String results = new String(response);
						Log.e("responce", "received " + response.length + " bytes");
						try {

							// Any getString, getInt or getJSONObject on a missing key throws
							// JSONException, which skips the rest of the screen for this response.
							// The catch below shows the input error and still loads the key fobs
							// and sets the click listeners.
							JSONObject user = new JSONObject(results);
							JSONObject billingInfo = null;
							
							// Reset on every response, because the check below reads both flags.
							// A refresh that no longer lists a billing method must not keep the
							// old true value.
							hasCreditCard = false;
							hasPayPal = false;
							// billingInfo is optional. When it is absent, the PayPal row is hidden
							// below.
							if (user.has("billingInfo")) {
								billingInfo = user.getJSONObject("billingInfo");
							}

							// The button shows the count followed by a label. Three entries give
							// "3 " plus the monthly subscriptions string. With no key, the earlier
							// text stays.
							if (user.has("subscriptions")) {
								Log.e("subscriptions", "true");
								JSONArray subscriptions = user.getJSONArray("subscriptions");
								int numSubs = subscriptions.length();
								subscriptionsBtn.setText(numSubs + " "
										+ getApplicationContext().getString(R.string.profileLblMonthlySubscriptions));
							} else {
								Log.e("no subs","true");
							}

							globalUser = user;
							// The name is shown only when both parts are present; otherwise the
							// earlier text stays.
							if (user.has("firstName")
									&& user.has("lastName")) {
								name.setText(user.getString("firstName")
										+ " " + user.getString("lastName"));
								bundle.putString("firstName",
										user.getString("firstName"));
								bundle.putString("lastName",
										user.getString("lastName"));
							}

							// Only ever made visible here. A later response without a title leaves
							// the earlier text and visibility.
							if (user.has("title")) {
								title.setText(user.getString("title"));
								title.setVisibility(View.VISIBLE);
								bundle.putString("title",
										title.getText().toString());
							}

							if (user.has("company")) {
								company.setText(user
										.getString("company"));
								company.setVisibility(View.VISIBLE);
								bundle.putString("company",
										company.getText().toString());
							}

							if (user.has("email")) {
								email.setText(user.getString("email"));
								signInEmail.setText(user
										.getString("email"));
								bundle.putString("email",
										email.getText().toString());
							}

							// Once "address" is present, city, state and zipcode must be present
							// too, or getString throws and the rest of the response is skipped.
							// The label is address, a line break, city, a comma and space, state,
							// a space and zipcode.
							if (user.has("address")) {
								String fullAddress = user
										.getString("address")
										+ "\n"
										+ user.getString("city")
										+ ", "
										+ user.getString("state")
										+ " " + user.getString("zipcode");
								address.setText(fullAddress);
								bundle.putString("address",
										user.getString("address"));
								bundle.putString("city",
										user.getString("city"));
								bundle.putString("state",
										user.getString("state"));
								bundle.putString("zipcode",
										user.getString("zipcode"));
							}

							if (user.has("phone")) {
								phone.setText(user.getString("phone"));
								bundle.putString("phone",
										phone.getText().toString());
							}

							// setChecked does not fire the click listener, so filling the box from
							// the response does not start a save.
							if (user.has("requireHandicapAccess")) {
								if (user.getBoolean("requireHandicapAccess")) {
									requireHandicap.setChecked(true);
								} else {
									requireHandicap.setChecked(false);
								}
							}

							if (user.has("preferredBillingInfoId")) {
								String preferredBillingInfoId = user
										.getString("preferredBillingInfoId");
							}

							// Only the first vehicle is used. The label is the year, a space, then
							// makeModel. An empty array changes nothing.
							if (user.has("vehicles")) {
								Log.e("vehicles", "has vehicle");
								JSONArray vehicles = user
										.getJSONArray("vehicles");

								if (vehicles.length() > 0) {
									JSONObject vehicle = (JSONObject) vehicles
											.get(0);

									bundle.putString("makeModel",
											vehicle.getString("makeModel"));
									bundle.putInt("year",
											vehicle.getInt("year"));

									String yearMakeModel = vehicle
											.getInt("year")
											+ " "
											+ vehicle.getString("makeModel");

									TextView vehicleMakeValue = (TextView) findViewById(R.id.vehicleMakeValue);
									vehicleMakeValue.setText(yearMakeModel);

									// Android's org.json getString returns the text "null" for a
									// JSON null, so that text marks a missing plate. In that case
									// the bundle gets null and the displayed plate is left as it
									// was.
									if (!vehicle.getString("licensePlate")
											.equals("null")) {
										bundle.putString("licensePlate",
												vehicle.getString("licensePlate"));
										String licensePlate = vehicle
												.getString("licensePlate");
										TextView vehicleLicensePlateValue = (TextView) findViewById(R.id.vehicleLicensePlateValue);
										vehicleLicensePlateValue
												.setText(licensePlate);
									} else {
										bundle.putString("licensePlate", null);
									}
								}
							}

							// PayPal counts only when billingInfo exists and both paypalEmail and
							// billingAgreementToken are non-empty. A missing key throws
							// JSONException.
							if (billingInfo != null 
									&& !billingInfo.getString("paypalEmail").isEmpty()
									&& !billingInfo.getString("billingAgreementToken").isEmpty()) {
								hasPayPal = true;
								Log.e("paypal", "has paypal");
								// The two anonymous listeners set in this branch are replaced by
								// setOnClick at the end of the handler.
								paypalLayout.setVisibility(View.VISIBLE);
								paypalLayout
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												startActivityForResult(
														new Intent(
																getApplicationContext(),
																EditBilling.class)
																.putExtras(bundle),
														1);
											}
										});

								setUpPaypalButton.setText(billingInfo
										.getString("paypalEmail"));
								// The review payments row and keyline3 are shown here or in the
								// card branch, and neither branch hides them again.
								setUpPaypalButton.setTextColor(Color.WHITE);
								// reviewPaymentsLayout
								findViewById(R.id.reviewPaymentsLayout)
										.setVisibility(View.VISIBLE);
								keyline3.setVisibility(View.VISIBLE);
								setUpPaypalButton
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												startActivityForResult(
														new Intent(
																getApplicationContext(),
																EditBilling.class)
																.putExtras(bundle),
														1);
											}
										});
							} else {
								paypalLayout.setVisibility(View.GONE);
							}

							if (user.has("billingInfoList")) {
								// Set as soon as the key exists, even for an empty list or a card
								// whose fields are "null". So PayPal plus an empty list still
								// hides the add button.
								hasCreditCard = true;

								Log.e("billingInfoList", "has billingInfoList");
								JSONArray billingInfoList = user
										.getJSONArray("billingInfoList");

								// Only the first entry is shown and compared with the preferred
								// billing id.
								if (billingInfoList.length() > 0) {
									JSONObject billing = (JSONObject) billingInfoList
											.get(0);

									// creditCardId is kept between refreshes and compared with
									// preferredBillingInfoId further down. If no list arrives, it keeps
									// its earlier value, or null, and the comparison uses that.
									creditCardId = billing.getString("id");
									if (billing != null
											&& !billing.getString("lastFour")
													.equals("null")
											&& !billing.getString("cardType")
													.equals("null")) {
										Log.e("credit card", "has cc");

										// Maps the card type to a logo and a prefix. VISA with
										// lastFour "1234" gives "Visa 1234"; an unlisted type
										// hides the logo and shows "Credit Card 1234".
										if (billing.getString("cardType")
												.equals("VISA")) {
											creditCardLogo
													.setImageResource(R.drawable.logo_visa);
											creditCardBtn.setText("Visa "
													+ billing
															.getString("lastFour"));
										} else if (billing.getString(
												"cardType").equals(
												"MASTERCARD")) {
											creditCardLogo
													.setImageResource(R.drawable.logo_mastercard);
											creditCardBtn
													.setText("MasterCard "
															+ billing
																	.getString("lastFour"));
										} else if (billing.getString(
												"cardType").equals("DISCOVER")) {
											creditCardLogo
													.setImageResource(R.drawable.logo_discover);
											creditCardBtn.setText("Discover "
													+ billing
															.getString("lastFour"));
										} else if (billing.getString(
												"cardType").equals(
												"AMERICAN_EXPRESS")) {
											creditCardLogo
													.setImageResource(R.drawable.logo_amex);
											creditCardBtn.setText("Amex "
													+ billing
															.getString("lastFour"));
										} else {
											creditCardLogo
													.setVisibility(View.GONE);
											creditCardBtn
													.setText("Credit Card "
															+ billing
																	.getString("lastFour"));
										}

										// creditCardBtn and creditCardLayout keep these listeners,
										// because setOnClick does not reset them.
										creditCardBtn
												.setOnClickListener(new View.OnClickListener() {
													public void onClick(View v) {
														startActivityForResult(
																new Intent(
																		getApplicationContext(),
																		EditBilling.class)
																.putExtras(
																		bundle),
																1);
													}
												});
										creditCardLayout
												.setVisibility(View.VISIBLE);
										creditCardLayout
												.setOnClickListener(new View.OnClickListener() {
													public void onClick(View v) {
														startActivityForResult(
																new Intent(
																		getApplicationContext(),
																		EditBilling.class)
																		.putExtras(
																				bundle),
																1);
													}
												});
										keyline3.setVisibility(View.VISIBLE);
									}
								}
							} else {
								// Only the key being absent hides the card row. An empty list
								// leaves the row as it was.
								creditCardLayout.setVisibility(View.GONE);
							}
							
							
							Log.e("addBillingMethodBtn", hasPayPal + ""+hasCreditCard);
							
							// PayPal alone, a card alone or neither keeps the add button visible;
							// only both together hide it.
							if(hasPayPal && hasCreditCard){
								addBillingMethodBtn.setVisibility(View.GONE);
							}
							else{
								addBillingMethodBtn.setVisibility(View.VISIBLE);
							}

							// The card label is bold when the preferred id equals creditCardId,
							// for example both "17". In every other case the PayPal label is bold,
							// including when there is no preferred id.
							if (user.has("preferredBillingInfoId")
									&& user.getString("preferredBillingInfoId")
											.equals(creditCardId)) {
								creditCardBtn
										.setTypeface(Typeface.createFromAsset(
												getApplicationContext()
														.getAssets(),
												sans_bold));
								setUpPaypalButton
										.setTypeface(Typeface.createFromAsset(
												getApplicationContext()
														.getAssets(),
												sans_light));
								
							} else {
								creditCardBtn
										.setTypeface(Typeface.createFromAsset(
												getApplicationContext()
														.getAssets(),
												sans_light));
								setUpPaypalButton
										.setTypeface(Typeface.createFromAsset(
												getApplicationContext()
														.getAssets(),
												sans_bold));
							}

							// The singular label is used only for a count of exactly 1. Counts of
							// 0 and 2 both use the plural, for example "0 " plus the
							// events-by-email string.
							if (user.has("notificationSummary")) {
								JSONObject notificationSummary = user
										.getJSONObject("notificationSummary");
								if (notificationSummary.getInt("emailCount") == 1) {
									emailNotificationCount.setText(notificationSummary.getInt("emailCount") + " "
											+ getApplicationContext().getString(R.string.profileLblEventByEmail));
								} else {
									emailNotificationCount.setText(notificationSummary.getInt("emailCount") + " "
											+ getApplicationContext().getString(R.string.profileLblEventsByEmail));
								}
								if (notificationSummary.getInt("pushCount") == 1) {
									appNotificationCount.setText(notificationSummary.getInt("pushCount") + " "
											+ getApplicationContext().getString(R.string.profileLblEventByApp));
								} else {
									appNotificationCount.setText(notificationSummary.getInt("pushCount") + " "
											+ getApplicationContext().getString(R.string.profileLblEventsByApp));
								}
								if (notificationSummary.getInt("smsCount") == 1) {
									smsNotificationCount.setText(notificationSummary.getInt("smsCount") + " "
											+ getApplicationContext().getString(R.string.profileLblEventBySms));
								} else {
									smsNotificationCount.setText(notificationSummary.getInt("smsCount") + " "
											+ getApplicationContext().getString(R.string.profileLblEventsBySms));
								}
							}

							// Check to see if the user has a profile photo
							// already
							if (user.has("profilePhoto")) {
								bundle.putString("profilePhoto", user.getString("profilePhoto"));
								
								loadProfileImage imageSvc = new loadProfileImage(
										user.getString("profilePhoto"));
								imageSvc.execute();
							}

							Log.e("bundle", bundle.toString());
							// Runs on every parsed response, so the key fob rows and listeners
							// follow each reload.
							populateUserTokens();
							setOnClick();

						} catch (JSONException r) {
							Toast.makeText(getApplicationContext(),
									getApplicationContext().getString(R.string.lblInputError),
									Toast.LENGTH_LONG).show();
							populateUserTokens();
							setOnClick();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// responseBody can be null on a failure. Building the string then throws,
						// the empty catch swallows it, and the stack trace below is not logged.
						try {
							Toast.makeText(getApplicationContext(),
									getApplicationContext().getString(R.string.lblInputError),
									Toast.LENGTH_LONG).show();
							String errorMessage = new String(responseBody);
							Log.e("OnFailure!", errorMessage);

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
	 * Downloads the photo on a worker thread into bmp. onPostExecute, on the main thread, shows it
	 * and scales it only when the download step reported success.
	 */
	private class loadProfileImage extends AsyncTask<String, Void, String> {
		private Bitmap bmp;
		private String imageUrl;

		loadProfileImage(String profileImageUrl) {
			imageUrl = profileImageUrl;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(imageUrl);
				bmp = BitmapFactory.decodeStream(url.openConnection()
						.getInputStream());
				// result is a field that starts as "error". It becomes "success" only when opening
				// the stream and decoding finish without an exception.
				result = "success";
			} catch (Exception e) {
				result = "error";
			}

			return result;
		}

		String result = "error";

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				profilePicture.setImageBitmap(bmp);
				scaleImage();
			}

		}
	}

	/**
	 * Draws the bitmap through a shader as a circle centred on the image, with radius half the
	 * width, onto a transparent ARGB_8888 bitmap of the same size. For 140x70 the centre is
	 * (70,35) and the radius 70, so the circle is cut off at the top and bottom edges.
	 */
	private void makeImageCircle(Bitmap aBitmap) {
		Bitmap output = Bitmap.createBitmap(aBitmap.getWidth(), aBitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		BitmapShader bitmapShader = new BitmapShader(aBitmap,
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setShader(bitmapShader);
		Canvas c = new Canvas(output);
		c.drawCircle(aBitmap.getWidth() / 2, aBitmap.getHeight() / 2,
				aBitmap.getWidth() / 2, paint);

		profilePicture.setImageBitmap(output);
	}

	/**
	 * Fits the shown bitmap inside a square 70 dp wide, keeping the aspect ratio by taking the
	 * smaller scale. At density 2 the box is 140 px. A 400x200 image gives xScale 0.35 and yScale
	 * 0.7, so it becomes 140x70. The view is then resized and the result made round.
	 */
	private void scaleImage() {
		// Get the imageview
		ImageView image = (ImageView) findViewById(R.id.profile_picture);
		Drawable drawing = image.getDrawable();
		if (drawing == null) {
			return; // Checking for null & return
		}
		// setImageBitmap wraps the bitmap in a BitmapDrawable, which makes this cast hold for
		// images set by loadProfileImage.
		Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// bounding box size
		int newSize = dpToPx(70);

		Log.i("Test", "original width = " + Integer.toString(width));
		Log.i("Test", "original height = " + Integer.toString(height));
		Log.i("Test", "bounding = " + Integer.toString(newSize));

		float xScale = ((float) newSize) / width;
		float yScale = ((float) newSize) / height;
		float scale = (xScale <= yScale) ? xScale : yScale;

		Log.i("Test", "xScale = " + Float.toString(xScale));
		Log.i("Test", "yScale = " + Float.toString(yScale));
		Log.i("Test", "scale = " + Float.toString(scale));

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Create a new bitmap and convert it to a format understood by the
		// ImageView
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		width = scaledBitmap.getWidth(); // re-use
		height = scaledBitmap.getHeight(); // re-use
		BitmapDrawable result = new BitmapDrawable(scaledBitmap);

		Log.i("Test", "scaled width = " + Integer.toString(width));
		Log.i("Test", "scaled height = " + Integer.toString(height));

		// Now change ImageView's dimensions to match the scaled image
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image
				.getLayoutParams();
		params.width = width;
		params.height = height;
		image.setLayoutParams(params);

		Log.i("Test", "done");

		// Make bitmap circle
		makeImageCircle(scaledBitmap);
	}

	/**
	 * Rounds to the nearest pixel. 70 dp at density 1.5 gives 105 px.
	 */
	private int dpToPx(int dp) {
		float density = getApplicationContext().getResources()
				.getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * Fetches the user's key fobs and rebuilds their rows. It uses the userId field, so it needs
	 * initViews to have read a login row first.
	 */
	public void populateUserTokens() {
		profileSvc.getClient().get(baseUrl + "users/" + userId + "/tokens",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String results = new String(response);
						try {
							JSONArray tokens = new JSONArray(results);
							LinearLayout root = (LinearLayout) findViewById(R.id.keyFObLinLayout);
							// Clearing first keeps repeated reloads from piling up duplicate rows.
							root.removeAllViews();
							for (int i = 0; i < tokens.length(); i++) {
								JSONObject token = (JSONObject) tokens.get(i);

								View v = getLayoutInflater().inflate(
										R.layout.keyfoblistviewlayout, null);
								root.addView(v);
								TextView keyFObId = (TextView) v
										.findViewById(R.id.keyFobId);
								keyFObId.setText(token.getString("tagId"));
								TextView isDeactivated = (TextView) v
										.findViewById(R.id.keyFObdeactivated);
								// The deactivated label is shown only when enabled is false.
								// Otherwise it keeps the visibility set in the row layout.
								if (token.getBoolean("enabled") == false) {
									isDeactivated.setVisibility(View.VISIBLE);
								}
								// The shared holder is overwritten on every pass, so after the
								// loop it holds only the last row's values.
								keyFObHolder.tagId = token.getString("tagId");
								keyFObHolder.id = token.getLong("id");
								keyFObHolder.isEnabeled = token
										.getBoolean("enabled");
								// copy this row's values for its own click handler
								final String rowTagId = keyFObHolder.tagId;
								final long rowId = keyFObHolder.id;
								final boolean rowEnabled = keyFObHolder.isEnabeled;

								v.findViewById(R.id.keyfobHorizontal)
										.setOnClickListener(
												new View.OnClickListener() {
													public void onClick(View v) {

														Bundle data = new Bundle();
														data.putString(
																"tagId",
																rowTagId);
														data.putLong("id",
																rowId);
														data.putBoolean(
																"enabled",
																rowEnabled);
														Intent intent = new Intent(
																getApplicationContext(),
																EditKeyFob.class);
														intent.putExtras(data);
														startActivityForResult(
																intent, 3);

													}
												});

								Typeface sansLight = Typeface
										.createFromAsset(getApplicationContext()
												.getAssets(), sans_light);
								Typeface sansRegular = Typeface
										.createFromAsset(getApplicationContext()
												.getAssets(), sans_regular);
								keyFObId.setTypeface(sansLight);
								isDeactivated.setTypeface(sansLight);
							}
						} catch (JSONException r) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							r.printStackTrace(pw);
							Log.e("map error", sw.toString());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						try {
							Toast.makeText(getApplicationContext(),
									getApplicationContext().getString(R.string.lblInputError),
									Toast.LENGTH_LONG).show();
							String errorMessage = new String(responseBody);
							Log.e("OnFailure!", errorMessage);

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
	 * Saves the handicap flag. onPreExecute shows a dialog on the main thread, doInBackground
	 * calls ProfileService synchronously on a worker thread, and onPostExecute dismisses the
	 * dialog.
	 */
	private class updateProfileInformation extends
			AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		Profile activity;

		updateProfileInformation(Profile activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "", getApplicationContext().getString(R.string.profileLblSavingHandicapStatus));
		}

		@Override
		protected String doInBackground(String... params) {
			// First update the profile information

			Boolean handicapStatus = true;
			// Reads the checkbox from the worker thread. The state was already toggled by the
			// click that started this task.
			if (requireHandicap.isChecked() == false) {
				handicapStatus = false;
			}

			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			JSONObject jsonObject = new JSONObject();
			// If globalUser is null or lacks a key, the exception is ignored and the body keeps
			// only the fields put before it. A missing lastName leaves requireHandicapAccess and
			// firstName.
			try {
				jsonObject.put("requireHandicapAccess", handicapStatus);
				jsonObject.put("firstName",globalUser.getString("firstName"));
				jsonObject.put("lastName",globalUser.getString("lastName"));
				jsonObject.put("email",globalUser.getString("email"));
			} catch (Exception ex) {

			}
			// Blocks this worker thread until ProfileService returns the reply body. That text is
			// logged and passed to onPostExecute.
			String response = profileService.updateProfileInfo(
					app.getRest_url(), token, userId, jsonObject);
			Log.e("location responce", response);
			return response;
		}

		void onProgressUpdate() {
			progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(String response) {
			Log.e("return profile update array", response);
			try {
				new JSONObject(response);
				// This no-argument method is not AsyncTask's onProgressUpdate. It dismisses the
				// dialog whether or not the reply parses as a JSON object.
				onProgressUpdate();
			} catch (JSONException r) {
				onProgressUpdate();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				r.printStackTrace(pw);
				Log.e("map error", sw.toString());
			}
		}
	}

	/**
	 * Uploads the picked picture as multipart data. It follows the same dialog, worker-thread call
	 * and dismiss sequence as the handicap save.
	 */
	private class updateProfileImage extends
	AsyncTask<String, Integer, String> {
ProgressDialog progressDialog;
Profile activity;

String imgString;

updateProfileImage(Profile activity, String imgStr) {
	this.activity = activity;
	imgString = imgStr;
}

@Override
protected void onPreExecute() {
	progressDialog = ProgressDialog.show(activity, "", getApplicationContext().getString(R.string.profileLblSavingImage));
}

@Override
protected String doInBackground(String... params) {
	// Upload the profile picture
	GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();

	MultipartEntity reqEntity = null;
	// A fixed multipart boundary, in browser-compatible mode with no charset given.
	String boundary = "---------------------------JAJDASD8778";

	reqEntity = new MultipartEntity(
	          HttpMultipartMode.BROWSER_COMPATIBLE, boundary, null);
	Log.e("Steam",imgString);
try{
    // The part is named "file", with the filename photo.jpg and the bytes from byte_arr. Any
    // exception is ignored, so the request can go out without the part.
    reqEntity.addPart("file",new ByteArrayBody(byte_arr,"photo.jpg"));
}catch(Exception ex){
}
	// A synchronous call on this worker thread, using the base URL, token and user id held by the
	// activity.
	String response = profileService.updateProfilePicture(
			app.getRest_url(), token, userId, reqEntity);
	Log.e("location responce", response);
	return response;
}

void onProgressUpdate() {
	progressDialog.dismiss();
}

@Override
protected void onPostExecute(String response) {
	Log.e("return profile update array", response);
	try {
		new JSONObject(response);
		// As in the profile task, the dialog is dismissed whether or not the upload reply parses
		// as a JSON object.
		onProgressUpdate();
	} catch (JSONException r) {
		onProgressUpdate();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		r.printStackTrace(pw);
		Log.e("map error", sw.toString());
	}
}
}
}
