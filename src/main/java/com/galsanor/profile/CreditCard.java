/*
 * Collects card details and registers them with a remote payment plugin. onCreate reads the token
 * and user id of the active login from the local Authentication table and builds the request
 * client. Saving then makes two chained asynchronous calls: a GET of the plugin descriptor to find
 * the "setUpAccount" URL, then a POST of the card fields as JSON to that URL. The activity closes
 * when the POST succeeds; failures show a toast and are logged.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard extends Activity implements View.OnClickListener {
	/**
	 * Used only to build profileSvc, which then sends every request made from this screen.
	 */
	String token;
	private String userId;
    Bundle bundle;
	private TextView profileBack;
	private Button btn_saveCreditCard;
	private EditText cardNumber;
	private EditText expirationDateMo;
	private EditText expirationDateYr;
	private EditText cardCode;
	private EditText zipCode;
	private EditText firstName;
	private EditText lastName;
	private TextView txtViewTerms;
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";
	private String baseUrl;
	private RequestService profileSvc;
    ProfileService profileService;
	public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that this screen slides in from the right; onBackPressed
        // plays the reverse slide when leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_editcreditcard);
		Cursor cur = null;
		initViews();
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase database = dbHelper.getReadableDB();
		// Needs a row with Active=1. Without one, only a toast is shown and token, baseUrl and
		// profileSvc stay null; saveCardInfo then shows the same toast and sends nothing.
		cur = database.rawQuery("Select * from Authentication where Active=1", new String[0]);
		bundle = getIntent().getExtras();

		// Only the first row with Active=1 is read if there are several. The helper and the cursor
		// are closed in both branches once the values have been copied out.
		if (cur.moveToFirst()) {
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getString(cur.getColumnIndex("UserId"));
			dbHelper.close();
			cur.close();
			GalsaNorApplication objGalsaNorApplication = (GalsaNorApplication) getApplicationContext();
			// The request paths are appended to this with no separator added, so it has to end
			// with a slash.
			baseUrl = objGalsaNorApplication.getRest_url();
			
			profileSvc = new RequestService(token, getApplicationContext());
			profileService = new ProfileService(getApplicationContext());
		} else {
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(),getApplicationContext().getString( R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Every field gets this activity as its click listener, but onClick has no case for their ids,
	 * so those clicks fall through to the default and do nothing.
	 */
	public void initViews(){
		
        Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
        Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);
        Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);
        
        profileBack = (TextView) findViewById(R.id.profileBack);
        profileBack.setOnClickListener(this);

		cardNumber = (EditText)findViewById(R.id.editCardNumber);
		cardNumber.setOnClickListener(this);
		cardNumber.setEnabled(true);
		
		expirationDateMo = (EditText)findViewById(R.id.editExpMonth);
		expirationDateMo.setOnClickListener(this);
		expirationDateMo.setEnabled(true);

		expirationDateYr = (EditText)findViewById(R.id.editExpYear);
		expirationDateYr.setOnClickListener(this);
		expirationDateYr.setEnabled(true);
		
		cardCode = (EditText)findViewById(R.id.editCcv);
		cardCode.setOnClickListener(this);
		cardCode.setEnabled(true);
		
		zipCode = (EditText)findViewById(R.id.editZip);
		zipCode.setOnClickListener(this);
		zipCode.setEnabled(true);
		
		firstName  = (EditText)findViewById(R.id.editCardFirstName);
		firstName.setOnClickListener(this);
		firstName.setEnabled(true);
		
		lastName = (EditText)findViewById(R.id.editCardLastName);
		lastName.setOnClickListener(this);
		lastName.setEnabled(true);
		
		btn_saveCreditCard = (Button) findViewById(R.id.btn_saveCreditCard);
		btn_saveCreditCard.setOnClickListener(this);
		
		txtViewTerms = (TextView) findViewById(R.id.txtViewTerms);
		txtViewTerms.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		 // Runs after the activity has been finished; it still hides any open soft keyboard, using
		 // the back link's window token.
		 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(profileBack.getWindowToken(), 0);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profileBack:
			onBackPressed();
			break;
		case R.id.txtViewTerms:
			// Opens the terms page in whatever app handles ACTION_VIEW for a web link.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.vendor.example/terms"));
			startActivity(browserIntent);
			break;
		case R.id.btn_saveCreditCard :
			saveCardInfo();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The guard covers a failed onCreate lookup. The progress dialog is shown before the GET
	 * starts and is closed on every outcome of that GET.
	 */
	public void saveCardInfo(){
		if (profileSvc == null) {
			Toast.makeText(getApplicationContext(),getApplicationContext().getString( R.string.lblDbError), Toast.LENGTH_LONG).show();
			return;
		}
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getApplicationContext().getString(R.string.lblLoading));
		dialog.show();
		profileSvc.getClient().get(baseUrl+"plugins/evcloud.plugins.payment.authorize?orgId=1", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String response = new String(body);
				
				try {
					JSONObject jObject = new JSONObject(response);
					String setUpAccount = null;
					if(jObject.has("actionUrlPairs")){
						JSONArray actions = jObject.getJSONArray("actionUrlPairs");
						if(actions.length()>0){
							// Every pair is scanned, so if several have the action "setUpAccount",
							// the URL of the last one is used.
							for (int i = 0; i < actions.length(); i++) {
								JSONObject action = (JSONObject) actions.get(i);
								// A pair without "action" or "url" throws JSONException. The outer
								// catch then skips the POST, and the dialog is still dismissed at
								// the end of this handler.
								if(action.getString("action").equals("setUpAccount")){
									setUpAccount = action.getString("url");
								}
							}
						}
					}
					Log.e("setUpAccount - final","" + setUpAccount);
					JSONObject parms = new JSONObject();
					String firstNameFld = firstName.getText().toString();
					String lastNameFld = lastName.getText().toString();
					String zipCodeFld = zipCode.getText().toString();
					String cardNumberFld = cardNumber.getText().toString();
					String expirationDateYrFld = expirationDateYr.getText().toString();
					String expirationDateMoFld = expirationDateMo.getText().toString();
					String cardCodeFld = cardCode.getText().toString();
					String errorResponse = "";
					Boolean error = false;
					StringEntity entity = null;
					// Fields are checked only after the GET succeeds, and only for emptiness;
					// their format is not checked.
					if(firstNameFld.isEmpty() || lastNameFld.isEmpty() || zipCodeFld.isEmpty() || cardNumberFld.isEmpty() ||
							expirationDateYrFld.isEmpty() || expirationDateMoFld.isEmpty() || cardCodeFld.isEmpty() ){
						errorResponse += getApplicationContext().getString( R.string.profileLblAllFieldsRequired);
						error = true;
						}
					if(error){
						Toast.makeText(getApplicationContext(), errorResponse, Toast.LENGTH_LONG).show();
					}else{
						// create json string
						try {
							parms.put("userId", userId);
							parms.put("firstName",firstNameFld);
							parms.put("lastName", lastNameFld);
							parms.put("zipCode", zipCodeFld);
							parms.put("cardNumber", cardNumberFld);
							// Sent as the year text, a hyphen, then the month text, each exactly
							// as typed, with no padding or reordering.
							parms.put("expirationDate", expirationDateYrFld + "-" + expirationDateMoFld);
							parms.put("cardCode", cardCodeFld);
							// Exceptions while building the body are printed, and the code goes on
							// to the post anyway.
							entity = new StringEntity(parms.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// post only queues the request and returns, so the dismiss at the end of
						// the outer handler runs before this response arrives.
						profileSvc.getClient().post(getApplication(),baseUrl+setUpAccount , entity, "application/json", new AsyncHttpResponseHandler() {
				            @Override
				            public void onSuccess(int responseCode,Header[] headers,  byte[] body) {
				                String responseBody = new String(body);
				                try{
				                	dialog.dismiss();
				                	// Closing the screen is the only visible sign of success; the
				                	// response body is not examined, and nothing about the card is
				                	// stored on the device.
				                	CreditCard.this.finish();
				                }catch(Exception ex)
				                {
				                	StringWriter errors = new StringWriter();
									PrintWriter pw = new PrintWriter(errors);
									ex.printStackTrace(pw);
									Log.e("Error",errors.toString());
				                }
				            }

				            @Override
				            public void onFailure(int responseCode,Header[] headers,byte[] body, Throwable ex) {
				            	try {
					            	// The toast comes before the logging, so it still appears if
					            	// building a String from the body or reading the exception
					            	// message throws and the empty catch swallows the error.
					            	Toast.makeText(getApplicationContext(),getApplicationContext().getString( R.string.profileLblErrorSavingCard), Toast.LENGTH_LONG).show();
									 String errormsg = new String(body) ;
					                    Log.e("errormsg", errormsg);
					                    Log.e("OnFailure!", ex.getMessage());
										StringWriter errors = new StringWriter();
										PrintWriter pw = new PrintWriter(errors);
										ex.printStackTrace(pw);
										Log.e("Error",errors.toString());
				            	}catch (Exception e) {
								}
				                
				            }
				        });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Reached after a validation toast, after a JSON error and after the POST is
				// queued, so the dialog never stays open past the GET.
				dialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				Log.e("response Auth.net","error");
				if(dialog != null)
					dialog.dismiss();
			}
		});
		
		
	}


}
