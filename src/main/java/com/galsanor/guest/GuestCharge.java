/*
 * Collects a guest's name and optional email, plus card details when the station is paid, then
 * sets up the guest's account and opens the charging screen. onCreate reads the isPaid, station_id
 * and stationObject extras, picks the free or paid layout, loads the token and user id from the
 * active Authentication row, builds the request client and then binds the views in initViews.
 * Submitting sends free guests to updateProfile and paid guests to submitCard. submitCard looks up
 * a setUpAccount URL, posts the card to it, and on success calls updateProfile. updateProfile PUTs
 * the user and, on success, starts Charge with station_id. baseUrl, userId and profileSvc are set
 * in onCreate and must exist before any submit.
 */
package com.galsanor.guest;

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
import com.galsanor.charge.Charge;
import com.galsanor.charge.ChargeEntity;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.ProfileService;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener instance serves every clickable view; onClick tells them apart by view id.
 */
public class GuestCharge extends Activity implements View.OnClickListener{

	/**
	 * Raw JSON text from the stationObject extra, parsed into station in onCreate.
	 */
	private String stationObject;
	/**
	 * REST root taken from the application object; both the users/ path and the plugin path are
	 * appended to it.
	 */
	private String baseUrl; 
	Bundle extras;
	String token;
	/**
	 * Read from the active Authentication row; it is both the path segment of the profile PUT and
	 * a field of the card body.
	 */
	private String userId;
	/**
	 * Built with the stored token; onClick checks it for null before either submit path runs.
	 */
	private RequestService profileSvc;
	/**
	 * Supplies the font asset paths and a price holder that receives the station's pricingPolicy
	 * in initViews.
	 */
	final ChargeEntity chargeEntity = new ChargeEntity();
	final Charge charge = new Charge();
	
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";
	
	private TextView profileBack;
	private EditText firstName;
	private EditText lastName;
	private EditText emailAddress;
	private EditText cardNumber;
	private EditText expirationDateYr;
	private EditText expirationDateMo;
	private EditText cardCode;
	private EditText zipCode;
	
	/**
	 * Stays false unless the isPaid extra is present; it picks both the layout and the submit
	 * path.
	 */
	private boolean isPaid = false;
	private Button btn_submit;
	private TextView txtViewTerms;
	ProfileService profileService;
	private TextView lblGuestPriceRate;
	/**
	 * Forwarded unchanged to Charge once the profile update succeeds.
	 */
	private String station_id;
	
	/**
	 * initViews reads this for pricing, so onCreate parses it before calling initViews.
	 */
	private JSONObject station;
	
	/**
	 * The name and email fields exist in both layouts, while the card fields are bound only when
	 * editCardNumber is found, which is the paid layout. The price label is filled only when paid
	 * and the station has a pricingPolicy. getString and getDouble throw JSONException if a policy
	 * key is missing.
	 */
	public void initViews() throws JSONException {
		// Load typefaces (results are not used)
		Typeface.createFromAsset(getAssets(), chargeEntity.getSans_light());
		Typeface.createFromAsset(getAssets(), chargeEntity.getSans_regular());
		Typeface.createFromAsset(getAssets(), chargeEntity.getSans_bold());
		
		profileBack = (TextView) findViewById(R.id.profileBack);
		profileBack.setOnClickListener(this);
		
		firstName = (EditText) findViewById(R.id.editCardFirstName);
		firstName.setOnClickListener(this);
		firstName.setEnabled(true);
		lastName = (EditText) findViewById(R.id.editCardLastName);
		lastName.setOnClickListener(this);
		lastName.setEnabled(true);
		emailAddress = (EditText) findViewById(R.id.editEmailAddress);
		emailAddress.setOnClickListener(this);
		emailAddress.setEnabled(true);
		
		// card fields only exist in the paid layout
		if(findViewById(R.id.editCardNumber)!=null){
			cardNumber = (EditText) findViewById(R.id.editCardNumber);
			cardNumber.setOnClickListener(this);
			cardNumber.setEnabled(true);
			
			expirationDateMo = (EditText) findViewById(R.id.editExpMonth);
			expirationDateMo.setOnClickListener(this);
			expirationDateMo.setEnabled(true);
			
			expirationDateYr = (EditText) findViewById(R.id.editExpYear);
			expirationDateYr.setOnClickListener(this);
			expirationDateYr.setEnabled(true);
			
			cardCode = (EditText) findViewById(R.id.editCcv);
			cardCode.setOnClickListener(this);
			cardCode.setEnabled(true);
			
			zipCode = (EditText) findViewById(R.id.editZip);
			zipCode.setOnClickListener(this);
			zipCode.setEnabled(true);
			
		}
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		
		txtViewTerms = (TextView) findViewById(R.id.txtViewTerms);
		txtViewTerms.setOnClickListener(this);
		
		lblGuestPriceRate = (TextView) findViewById(R.id.lblGuestPriceRate);
		
		Double price = -1.0;
		// The pattern always prints two decimals but may drop the leading zero, so 2.5 gives
		// "2.50" and 0.5 gives ".50".
		DecimalFormat twoDForm = new DecimalFormat("#.00");
		if(station.has("pricingPolicy") && isPaid){
			JSONObject pricingPolicy = station.getJSONObject("pricingPolicy");
			chargeEntity.getPriceHolder().pricingPolicy = pricingPolicy;
			
			// A FLAT policy shows minPrice with the flat suffix. Any other policy shows baseRate
			// per costUnit, so a baseRate of 1.5 with costUnit "hr" reads as the currency sign
			// followed by "1.50/hr".
			if(pricingPolicy.getString("policyType").equals("FLAT")){
				price = pricingPolicy.getDouble("minPrice");
				lblGuestPriceRate.setText(getApplicationContext().getString(R.string.lblCurrency) +  twoDForm.format(price) + getApplicationContext().getString(R.string.LblFlat));
			}else{
				price = pricingPolicy.getDouble("baseRate");
				lblGuestPriceRate.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + "/" + pricingPolicy.get("costUnit"));
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
					
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(profileBack.getWindowToken(), 0);	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profileBack:
			onBackPressed();
			break;
			
		case R.id.btn_submit:
			// profileSvc is null when onCreate found no active login, so submit stops here with
			// the database error toast.
			if(profileSvc == null){
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
				break;
			}
			if(isPaid)
				submitCard();
			else
				updateProfile();
			break;
			
		case R.id.txtViewTerms:
			// Opens the terms page in an external viewer through ACTION_VIEW.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://portal.example/terms"));
			startActivity(browserIntent);
			break;
			
		  default:
			  break;
		
		}
	}

	
	/**
	 * First and last name are required. The JSON body marks the user as temporary, and on success
	 * the Charge screen opens with startGuestCharge set. Paid guests reach this method only after
	 * the card post succeeds.
	 */
	private void updateProfile(){
		// PUT
		JSONObject params = new JSONObject();
		StringEntity entity = null;

		// START - set params
		String firstNameFld = firstName.getText().toString();
		String lastNameFld = lastName.getText().toString();
		String emailAddressFld = null;
		// Email is sent only when it is longer than three characters, so "a@b" is left out of the
		// body entirely.
		if(emailAddress.getText()!=null && !emailAddress.getText().toString().isEmpty() && emailAddress.getText().toString().length()>3){
			emailAddressFld = emailAddress.getText().toString();
		}

		boolean error = false;
		String errorResponse = "";

		// check for errors
		if(firstNameFld.isEmpty() || lastNameFld.isEmpty()){
			errorResponse += getApplicationContext().getString(R.string.profileLblAllFieldsRequiredUnlessNoted);
			error = true;
		}

		if(error){
			Toast.makeText(getApplicationContext(), errorResponse, Toast.LENGTH_LONG).show();
		}else{
			// no errors
			try {
				params.put("firstName", firstNameFld);
				params.put("lastName", lastNameFld);
				if(emailAddressFld!=null){
					params.put("email", emailAddressFld);
				}
				params.put("isTemporary", true);
				entity = new StringEntity(params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Log.e("url", baseUrl + "users/" + userId );
			// Captured here because inside the anonymous handler below, this refers to the
			// handler, not the activity.
			final Context context = this;
			
			profileSvc.getClient().put(getApplication(), baseUrl + "users/" + userId, entity, "application/json", new AsyncHttpResponseHandler() {

				@Override 
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					String resStr = new String(response);

					try {
						Log.e("SUCCESS", "success");
						// Charge is started on top of this activity, which is not finished, so
						// Back returns to this form.
						Intent intent = new Intent(context, Charge.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("startGuestCharge", true);
						bundle.putString("station_id", station_id);
						intent.putExtras(bundle);
						startActivity(intent);
						
					}catch(Exception ex){
						
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						ex.printStackTrace(pw);
						Log.e("Error", sw.toString());

					}
				} //end onSuccess


				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable t) {
					// The catch swallows anything thrown while building the log text, for example
					// new String on a null body.
					try {
						Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.chargeLblErrorSubmittingInfo), Toast.LENGTH_LONG).show();
						String errormsg = new String(response);
						Log.e("errormsg", errormsg);
						Log.e("OnFailure!", t.getMessage());
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						t.printStackTrace(pw);
						Log.e("Error", sw.toString());
					}catch(Exception ex){	}

				}// end onFailure


			});	
		}


	}
	
	/**
	 * A progress dialog is shown, then the payment plugin descriptor is fetched. Its
	 * actionUrlPairs are scanned for the setUpAccount action, whose URL is relative to baseUrl.
	 * Validation and the card post happen inside that GET's success handler, so the fields are
	 * read only once the descriptor arrives.
	 */
	private void submitCard(){
		final ProgressDialog dialog = new ProgressDialog(this); 
		dialog.setMessage(getApplicationContext().getString(R.string.lblLoading));
		dialog.show();
		
		profileSvc.getClient().get(baseUrl + "plugins/evcloud.plugins.payment.authorize?orgId=1",  new AsyncHttpResponseHandler() {
 	        
			@Override 
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                
                String resStr = new String(response);
                
                try {
                	JSONObject json = new JSONObject(resStr);
                	String setUpAccount = null;
        			if(json.has("actionUrlPairs")){
        				JSONArray actionUrlPairs = json.getJSONArray("actionUrlPairs");
        				if(actionUrlPairs.length() > 0){
        					// Every pair is checked, so if several have action setUpAccount, the
        					// last one's url wins.
        					for(int i=0; i<actionUrlPairs.length(); i++){
        						JSONObject actionUrlPair = (JSONObject) actionUrlPairs.get(i);
        						if(actionUrlPair.getString("action").equals("setUpAccount")){
        							setUpAccount = actionUrlPair.getString("url");
        						}
        					}
        				}
        			}
                	Log.e("setUpAccount - final","" + setUpAccount);
                	
                    
        			JSONObject params = new JSONObject();
        			StringEntity entity = null;

        			// START - set params
        			String firstNameFld = firstName.getText().toString();
        			String lastNameFld = lastName.getText().toString();
        			String emailAddressFld = null;
        			if(emailAddress.getText()!=null){
        				emailAddressFld = emailAddress.getText().toString();
        			}
        			String zipCodeFld = zipCode.getText().toString();
        			String cardNumberFld = cardNumber.getText().toString();
        			String expirationDateYrFld = expirationDateYr.getText().toString();
        			String expirationDateMoFld = expirationDateMo.getText().toString();
        			String cardCodeFld = cardCode.getText().toString();
        					

        			boolean error = false;
        			String errorResponse = "";

        			// check for errors
        			if(firstNameFld.isEmpty() || lastNameFld.isEmpty() || zipCodeFld.isEmpty() || cardNumberFld.isEmpty() || expirationDateYrFld.isEmpty() || expirationDateMoFld.isEmpty() || cardCodeFld.isEmpty()){
        				errorResponse += getApplicationContext().getString(R.string.profileLblAllFieldsRequiredUnlessNoted);
        				error = true;
        			}

        			if(error){
        				Toast.makeText(getApplicationContext(), errorResponse, Toast.LENGTH_LONG).show();
        			}else{
        				// no errors
        				try {
        					params.put("userId", userId);
        					params.put("firstName", firstNameFld);
        					params.put("lastName", lastNameFld);
        					params.put("zipCode", zipCodeFld);
        					params.put("cardNumber", cardNumberFld);
        					// The year and month are joined as typed, year first, with a hyphen
        					// and no padding.
        					params.put("expirationDate", expirationDateYrFld + "-" + expirationDateMoFld);
        					params.put("cardCode", cardCodeFld);
        					entity = new StringEntity(params.toString());
        				} catch (JSONException e2) {
        					e2.printStackTrace();
        				} catch (UnsupportedEncodingException e2) {
        					e2.printStackTrace();
        				}
        			
        				
	        			// The card is posted to baseUrl plus the URL found above. Only success
	        			// goes on to the profile update.
	        			profileSvc.getClient().post(getApplication(), baseUrl + setUpAccount, entity, "application/json", new AsyncHttpResponseHandler() {
	    					
	    				        				
	    			@Override
	    			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	    	                
	    					 String resStr = new String(response);
	    					 try{
	    						    // The outer handler already dismisses the dialog right after
	    						    // queuing this post, so this call finds it already hidden.
	    						    dialog.dismiss();
	    							// The chain runs card setup first, then the profile PUT, then
	    							// the Charge screen.
	    							updateProfile();
	    							
	    			            }catch(Exception ex){
	    			    			
	    			    			StringWriter sw = new StringWriter();
	    			    			PrintWriter pw = new PrintWriter(sw);
	    			    			ex.printStackTrace(pw);
	    			    			Log.e("Error", sw.toString());
	    			    			
	    			    		}
	    					
	    	            }
	    	            
	    			  @Override
	    			  public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable t){
	
	    				try{
	    					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.chargeLblErrorSubmittingInfo), Toast.LENGTH_LONG).show();
	                        String errormsg = new String(response);
	    					Log.e("errormsg", errormsg);
	    					Log.e("OnFailure!", t.getMessage());
	    					StringWriter sw = new StringWriter();
	    	    			PrintWriter pw = new PrintWriter(sw);
	    	    			t.printStackTrace(pw);
	    	    			Log.e("Error", sw.toString());
	    				}catch(Exception ex){	}
	    				
	    	            }
	    	            
	    			});	
	        			
        			}
                  
                } catch (JSONException e1) {
					e1.printStackTrace();
				}
        		// Reached after a validation toast, after a JSON parse error, or right after the
        		// card post is queued, since that post completes asynchronously.
        		dialog.dismiss();
             }
            
            @Override
    	    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable t){
    	    	    
    	    	Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.chargeLblErrorSubmittingInfo), Toast.LENGTH_LONG).show();	
                Log.e("response Auth.net", "error");
                
                if(dialog!=null)
                	dialog.dismiss();
             
    	    }
        });
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		extras = getIntent().getExtras();
		if(extras != null){
			if(extras.containsKey("isPaid")){
				isPaid = extras.getBoolean("isPaid");
				Log.e("isPaid", isPaid + "");
			}
		}
		if(extras!=null){
			if(extras.containsKey("station_id")){
				station_id = extras.getString("station_id");
				Log.e("station_id", station_id);
			}
		}
		
		// set view according to free or paid
		if(isPaid){
			setContentView(R.layout.guest_charge);
		}else{
			setContentView(R.layout.guest_free);
		}
		
		
		if(extras!=null){
			if(extras.containsKey("stationObject")){
				try {
					stationObject = extras.getString("stationObject");
					station = new JSONObject(stationObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		//Get globals from DB via app
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		// Only the first row with Active=1 is used. It supplies the token for the client and the
		// user id.
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1",new String[] {});
		if(cur.moveToFirst()){
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getString(cur.getColumnIndex("UserId"));

			dbHelper.close();
			cur.close();

			//Setup http client with default vars
			GalsaNorApplication app = (GalsaNorApplication)this.getApplicationContext();
			baseUrl = app.getRest_url();
			profileSvc = new RequestService(token, getApplicationContext());
			
			profileService = new ProfileService(getApplicationContext());

		}
		else{
			// With no active login, baseUrl, userId and profileSvc stay null, yet initViews still
			// runs below; submit then shows this error again.
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
	    try {
			// A JSONException from the pricing policy is only printed. Views bound before the
			// failing key stay wired, but the price label is left unset.
			this.initViews();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	 	
	}
	
}
