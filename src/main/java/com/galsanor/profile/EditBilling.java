/*
 * Shows and edits the signed-in user's billing: PayPal account, first stored credit card,
 * subscriptions and which payment method is the default. onCreate reads the active row of the
 * local Authentication table for the token and user id, builds the HTTP client wrapper, then calls
 * populateEditInformation, which fetches the user record and switches each row, button and default
 * marker between visible and gone. Card and subscription removal first fetch a plugin descriptor
 * to find the action URL, then post to it; PayPal removal instead sends a profile update from a
 * background task. Adding a card or PayPal opens a child screen with request code 1, and any
 * return from it closes this screen. Every finish() hands back needsUpdate=true so the caller can
 * refresh.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.io.Writer;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tap dispatch goes through onClick's switch on view id for the views that initViews registers;
 * the two "make default" buttons get their own listeners once the user record has loaded.
 */
public class EditBilling extends Activity implements OnClickListener{

	/* ui */
	private TextView backButton, creditCardBtn, payPalUsernameTitle, paypalEmail;
	private ImageView creditCardLogo;
	private LinearLayout creditCardRow;
	private WebView mWebview;
	/**
	 * REST root taken from the application object; every request appends a relative path to it,
	 * e.g. baseUrl + "users/" + userId.
	 */
	private String baseUrl;

	/**
	 * Built in onCreate only when an active auth row exists; all network methods reach the HTTP
	 * client through it.
	 */
	private RequestService profileSvc;

	/**
	 * Both are read as strings from the Authentication row; userId goes into URL paths and request
	 * bodies, and the background update parses it as a long.
	 */
	private String token, userId;
	/**
	 * Holds billingInfo.paypalEmail from the last load; null means the record had no billingInfo
	 * object.
	 */
	private String payPalId = null;
	/**
	 * Id of the first entry of billingInfoList; the card-default button and the card removal
	 * request both send it.
	 */
	private String creditCardId = null;
	private TextView btn_addCreditCard;
	private TextView btn_removeCreditCard;
	private TextView btn_cardDefaultType;
	private TextView btn_addPayPal;
	private TextView btn_removePayPal;
	private TextView btn_payPalDefaultType;

	private LinearLayout payPalRow;
	private TextView deletePayPalBtn;
	private EditBilling editBilling;
	/**
	 * The default_creditCard and default_payPal markers are switched so that exactly one of them
	 * shows once a load completes.
	 */
	private TextView default_creditCard;
	private TextView default_payPal;
	
	/* fonts */
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";

	ProfileService profileService;
	/**
	 * Intent extras, or an empty bundle when there were none; forwarded to the card screen and
	 * read for name and email when PayPal is cleared.
	 */
	Bundle bundle;

	
	/**
	 * The transition is overridden before super.onCreate so the screen slides in from the right.
	 * Views are bound before the query, so the toast branch still leaves a laid-out screen. Only
	 * the first active Authentication row is used. Without one, no request is made and the toast
	 * reports a database error.
	 */
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_editbilling);
		this.initViews();
		DatabaseHelper dbHelper = new DatabaseHelper(this.getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1" , new String[0]);
		bundle = this.getIntent().getExtras();
		// Guarantees a non-null bundle, because onClick and the background task call isEmpty,
		// putString and getString on it.
		if(bundle == null)
			bundle = new Bundle();

		if (cur.moveToFirst()){
			token =  cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getString(cur.getColumnIndex("UserId"));
			// Helper and cursor are closed on both branches, after the two columns are read.
			dbHelper.close();
			cur.close();
			// The application object must be a GalsaNorApplication for this cast and for the REST
			// URL.
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();		
			baseUrl = app.getRest_url();	
			profileSvc = new RequestService(token, getApplicationContext());
			profileService = new ProfileService(getApplicationContext());
			Log.e("populateEDitInfo", "");
			this.populateEditInformation();
		} else {
			dbHelper.close();
			cur.close();
			Toast.makeText(this.getApplicationContext(), this.getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Must run after setContentView, since every findViewById here depends on the inflated
	 * profile_editbilling layout. The three typefaces are loaded from the assets folder on each
	 * call.
	 */
	public void initViews(){

		Typeface sansLight = Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_light);
		Typeface sansRegular = Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_regular);
		Typeface sansBold = Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_bold);
		
		paypalEmail = (TextView)findViewById(R.id.payPalUserName);
		paypalEmail.setTypeface(sansRegular);
		paypalEmail.setOnClickListener(this);
		
		payPalRow = (LinearLayout)findViewById(R.id.payPalRow);
		
		btn_addCreditCard = (TextView)findViewById(R.id.btn_addCreditCard);
		btn_addCreditCard.setTypeface(sansLight);
		btn_addCreditCard.setOnClickListener(this);
		
		btn_removeCreditCard = (TextView)findViewById(R.id.btn_removeCreditCard);
		btn_removeCreditCard.setTypeface(sansLight);
		btn_removeCreditCard.setOnClickListener(this);
		
		btn_cardDefaultType = (TextView)findViewById(R.id.btn_cardDefaultType);
		btn_cardDefaultType.setTypeface(sansLight);
		// This registration is replaced in populateEditInformation when a card id is found, so
		// taps then go to setDefaultPaymentType instead of onClick.
		btn_cardDefaultType.setOnClickListener(this);
		
		btn_addPayPal = (TextView)findViewById(R.id.btn_addPayPal);
		btn_addPayPal.setTypeface(sansLight);
		btn_addPayPal.setOnClickListener(this);
		
		
		btn_removePayPal = (TextView)findViewById(R.id.btn_removePayPal);
		btn_removePayPal.setTypeface(sansLight);
		btn_removePayPal.setOnClickListener(this);
		
		
		btn_payPalDefaultType = (TextView)findViewById(R.id.btn_payPalDefaultType);
		btn_payPalDefaultType.setTypeface(sansLight);
		// Replaced in the same way once a PayPal id is found.
		btn_payPalDefaultType.setOnClickListener(this);
		
		creditCardLogo = (ImageView)findViewById(R.id.creditCardLogo);
		creditCardBtn = (TextView)findViewById(R.id.creditCardBtn);
		creditCardBtn.setTypeface(sansRegular);
		creditCardRow = (LinearLayout)findViewById(R.id.creditCardRow);
		
		backButton = (TextView)findViewById(R.id.profileBack);
		backButton.setTypeface(sansLight);
		backButton.setOnClickListener(this);
		
		
		
		default_creditCard = (TextView)findViewById(R.id.default_creditCard);
		default_creditCard.setTypeface(sansBold);
		
		default_payPal = (TextView)findViewById(R.id.default_payPal);
		default_payPal.setTypeface(sansBold);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		
		case R.id.profileBack:
			this.onBackPressed();
			break;
			
			
		case  R.id.btn_removeCreditCard:
			//Removing Credit Card ID from user account, and removing it from our list.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setMessage(this.getApplicationContext().getString(R.string.profileLblRemoveCardConfirm));
				builder1.setCancelable(true);
				builder1.setPositiveButton(this.getApplicationContext().getString(R.string.lblYes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						removeCreditCard();
					}
				});
				builder1.setNegativeButton(this.getApplicationContext().getString(R.string.lblNo),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert11 = builder1.create();
				alert11.show();
			break;


		case R.id.btn_addCreditCard:
			//Add a credit card
			Log.e("bundle",bundle.toString());
			// userId is added only when the incoming extras were empty; a non-empty bundle (e.g.
			// with firstName) is forwarded to the card screen as it stands.
			if(bundle.isEmpty())
				bundle.putString("userId", userId);

			// Request code 1 makes onActivityResult close this screen when the card screen
			// returns.
			startActivityForResult(
					(new Intent(getApplicationContext(), CreditCard.class)).putExtras(bundle)
					,1);
			break;


		case R.id.btn_removePayPal:
			//Removing Paypal Id from user, and removing it from our list.
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(this.getApplicationContext().getString(R.string.profileLblRemovePaypalConfirm));
			builder2.setCancelable(true);
			builder2.setPositiveButton(this.getApplicationContext().getString(R.string.lblYes),  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					saveEditInformation();
				}
			});
			builder2.setNegativeButton(this.getApplicationContext().getString(R.string.lblNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			AlertDialog alert12 = builder2.create();
			alert12.show();
			break;
		case R.id.btn_addPayPal:
			Intent intent = new Intent(getApplicationContext(), PayPal.class);		
			// Same request code as the card screen, so returning from PayPal also closes this
			// screen.
			startActivityForResult(intent, 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		 
		case (1):
			try{
				finish();
			}catch(Exception e){
				Log.e("Error", "Exception in onActivityResult : " + e.getMessage());
			}
			break;
		}
	}
	
	@Override
    public void finish() {

         Intent i = new Intent();
         Bundle bundle = new Bundle();
         bundle.putBoolean("needsUpdate", true);
         i.putExtras(bundle);
         setResult(1, i); 
         super.finish();
    }

	/**
	 * Sends a PUT to users/{userId}/preferredBillingInfo with body {"id": id}; for id "42" the
	 * body is {"id":"42"}. A progress dialog stays up until the response arrives. On a JSON
	 * response the screen closes through callOnBack.
	 */
	public void setDefaultPaymentType(String id){
		final EditBilling callingActivity =  this;
		JSONObject params = new JSONObject();
		StringEntity entity = null;

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(this.getApplicationContext().getString(R.string.profileLblSavingPaymentDefault));
		dialog.show();

		// If building the JSON or the entity throws, the trace is printed and entity stays null
		// for the PUT.
		try {
			//Setting the default Payment type to id (either paypal id, or credit card id)
			params.put("id",id);
			entity = new StringEntity(params.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		profileSvc.getClient().put(this.getApplication(),baseUrl + "users/" + userId + "/preferredBillingInfo", entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				// Response bytes are decoded with the platform default charset.
				String responseString = new String(response);
				Log.e("response", responseString);
				try {
					dialog.dismiss();
					// The dialog is dismissed before parsing, so it closes even when parsing
					// fails. The parsed object is not read; a parse failure only shows the
					// input-error toast and keeps the screen open.
					JSONObject jsonResponse = new JSONObject(responseString);
	
					callOnBack();

				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), EditBilling.this.getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				dialog.dismiss();
				Toast.makeText(callingActivity, EditBilling.this.getApplicationContext().getString(R.string.profileLblErrorUpdatingDefault), Toast.LENGTH_LONG).show();
				Log.e("OnFailure!", errorResponse == null ? "" : new String(errorResponse));
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				Log.e("Error", result.toString());
			}

		});
	}


	/**
	 * Loads users/{userId} and shapes the screen from four parts of the response: billingInfo for
	 * PayPal, subscriptions, billingInfoList for the card, and preferredBillingInfoId for the
	 * default markers. Any JSONException, e.g. from getString on a missing key, leaves the rest of
	 * the updates undone and is caught silently at the end.
	 */
	public void populateEditInformation()
	{
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(this.getApplicationContext().getString(R.string.lblLoading));
		dialog.show(); 
		// Kept so the subscription confirm dialogs built inside nested listeners can use this
		// activity as their context.
		final EditBilling billing = this;

		profileSvc.getClient().get(baseUrl + "users/"+userId, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				String responseString = new String(response);
				Log.e("response billing", responseString);
				try {
					JSONObject jsonResponse = new JSONObject(responseString);
					
					JSONObject billingDetails = null;

					// payPalId is set only inside this branch, so it stays null when billingInfo
					// is absent.
					if(jsonResponse.has("billingInfo")){
						//if the object has the billing information object
						billingDetails = jsonResponse.getJSONObject("billingInfo");	

						//we'll check for the paypal ID here
						payPalId = billingDetails.getString("paypalEmail");
						Log.e("payPalId", payPalId);
					} 

					// The PayPal row is shown only when both paypalEmail and billingAgreementToken
					// are non-empty. With an email but "" as the token, the row is hidden and the
					// add button shows.
					if(billingDetails!=null && 
							!billingDetails.getString("paypalEmail").isEmpty() 
							&& !(billingDetails.getString("billingAgreementToken")).isEmpty()){

						Log.e("paypalEmail", "EMPTY");
						paypalEmail.setText(billingDetails.getString("paypalEmail"));
						paypalEmail.setVisibility(View.VISIBLE);
						payPalRow.setVisibility(View.VISIBLE);
						
						btn_removePayPal.setVisibility(View.VISIBLE);
						btn_addPayPal.setVisibility(View.GONE);
					} else {
						payPalRow.setVisibility(View.GONE);
						btn_removePayPal.setVisibility(View.GONE);
						btn_addPayPal.setVisibility(View.VISIBLE);
					}

					//Adding Subscriptions List
					if(jsonResponse.has("subscriptions")){

						JSONArray subscriptions = jsonResponse.getJSONArray("subscriptions");
						int size = subscriptions.length();
						if(size > 0){
							TextView noSubsText = (TextView) findViewById(R.id.noSubsText);
							noSubsText.setVisibility(View.GONE);
							
							for(int i = 0; i < subscriptions.length(); i++){
								JSONObject subscription = (JSONObject) subscriptions.get(i);
								Log.e("subscription", subscription.toString());
								LinearLayout root = (LinearLayout) findViewById(R.id.savedSubscriptionsRow);
								View v = getLayoutInflater().inflate(R.layout.subscriptionsrow, null);
								root.addView(v);
								
								TextView subscriptionName = (TextView) v.findViewById(R.id.subscriptionName);
								TextView removeSubscriptions = (TextView) v.findViewById(R.id.removeSubscriptions);
								
								String name = subscription.getString("name");
								// Declared final so the remove listener of this row captures its
								// own orgId rather than a later one.
								final long orgId = subscription.getLong("orgId");
								
								subscriptionName.setText(name);							
								// Removal asks for confirmation, then calls removeSubscription
								// with this row's orgId.
								removeSubscriptions.setOnClickListener(new OnClickListener(){

									@Override
									public void onClick(View v) {
										AlertDialog.Builder builder1 = new AlertDialog.Builder(billing);
										builder1.setMessage(getApplicationContext().getString(R.string.profileLblRemoveSubConfirm));
										builder1.setCancelable(true);
										builder1.setPositiveButton(getApplicationContext().getString(R.string.lblYes),
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												removeSubscription(orgId);
											}
										});
										builder1.setNegativeButton(getApplicationContext().getString(R.string.lblNo),
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
										AlertDialog alert11 = builder1.create();
										alert11.show();
									}
									
								});
								
							}
							
						}
						
					}
					
					// Only the first card in billingInfoList is used. The row is filled only when
					// getString returns something other than "null", which is what a JSON null
					// reads as. Example: cardType "VISA" and lastFour "1234" show "Visa 1234" with
					// the Visa logo; an unlisted type hides the logo and shows "Credit Card 1234".
					if(jsonResponse.has("billingInfoList")){
						//Begin checking credit cards from here

						JSONArray cards = jsonResponse.getJSONArray("billingInfoList");
						int size = cards.length();
						if(size >0){	// if we have a card in our account, we'll use the first object			

							JSONObject cardDetails = (JSONObject)cards.get(0);
							cardDetails.getString("id");
							//We'll get the first card id
							creditCardId = cardDetails.getString("id");
							Log.e("creditCardId", creditCardId);
							if(cardDetails!=null && 
									!cardDetails.getString("lastFour").equals("null") 
									&& !cardDetails.getString("cardType").equals("null")){
								if(cardDetails.getString("cardType").equals("VISA")){
									creditCardLogo.setImageResource(R.drawable.logo_visa);
									creditCardBtn.setText("Visa " + cardDetails.getString("lastFour"));
								}else if (cardDetails.getString("cardType").equals("MASTERCARD")){    
									creditCardLogo.setImageResource(R.drawable.logo_mastercard);
									creditCardBtn.setText("MasterCard " + cardDetails.getString("lastFour"));
								}else if (cardDetails.getString("cardType").equals("DISCOVER")){    
									creditCardLogo.setImageResource(R.drawable.logo_discover);
									creditCardBtn.setText("Discover " + cardDetails.getString("lastFour"));
								}else if (cardDetails.getString("cardType").equals("AMERICAN_EXPRESS")){    
									creditCardLogo.setImageResource(R.drawable.logo_amex);
									creditCardBtn.setText("Amex " + cardDetails.getString("lastFour"));
								}else {
									creditCardLogo.setVisibility(View.GONE);
									creditCardBtn.setText("Credit Card " + cardDetails.getString("lastFour"));
								}

								creditCardRow.setVisibility(View.VISIBLE);
								
								btn_removeCreditCard.setVisibility(View.VISIBLE);
								btn_addCreditCard.setVisibility(View.GONE);
							} 
						}
					} else {
						// This branch runs only when billingInfoList is missing. An empty array
						// leaves the card views as the layout set them.
						creditCardRow.setVisibility(View.GONE);		
						btn_removeCreditCard.setVisibility(View.GONE);
						btn_addCreditCard.setVisibility(View.VISIBLE);
					}

					
					// The card default button appears whenever a card id was read, even if the
					// card row itself stayed hidden.
					if(creditCardId != null){
						btn_cardDefaultType.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.e("Credit Card ID - Make Credit Card Default", creditCardId);
								setDefaultPaymentType(creditCardId);
							}
						});
						btn_cardDefaultType.setVisibility(View.VISIBLE);

					} else{
						btn_cardDefaultType.setVisibility(View.GONE);
					}
					
					// PayPal counts as present when payPalId is non-null, not the string "null"
					// and not empty. Its button sends an empty id, so the PUT body is {"id":""}.
					if(payPalId != null && !"null".equals(payPalId) && !payPalId.isEmpty()){
						Log.e("has paypal ID", "true");
						btn_payPalDefaultType.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.e("PayPal ID - Make PayPal Default", payPalId);
								setDefaultPaymentType("");
							}
						});
						btn_payPalDefaultType.setVisibility(View.VISIBLE);
					} else {
						Log.e("has paypal ID", "false");
						btn_payPalDefaultType.setVisibility(View.GONE);
					}

					// When preferredBillingInfoId matches the card id, the card is marked default
					// and its default button is hidden. In every other case, including a missing
					// key or no card, PayPal is marked default and the PayPal default button is
					// hidden. Either way this overrides the visibility set just above. Example:
					// preferred "7" and card id "7" mark the card.
					if (jsonResponse.has("preferredBillingInfoId") && jsonResponse.getString("preferredBillingInfoId").equals(creditCardId)){
						default_payPal.setVisibility(View.GONE);
						default_creditCard.setVisibility(View.VISIBLE);
						btn_cardDefaultType.setVisibility(View.GONE);
					}else{
						default_creditCard.setVisibility(View.GONE);
						default_payPal.setVisibility(View.VISIBLE);
						btn_payPalDefaultType.setVisibility(View.GONE);
					}

					// Dismissed only after every view update above has completed without a
					// JSONException.
					dialog.dismiss();

				} catch (JSONException e1) {
				}
			}

			@Override
			public void onFailure(int arg0, Header[] headers, byte[] arg2, Throwable arg3) {
				if(dialog!=null)dialog.dismiss();
			}

		});

	}
	
	/**
	 * Calls the superclass directly, so it leaves without the slide-out animation that the
	 * override of onBackPressed adds.
	 */
	public void callOnBack()
	{
		super.onBackPressed();
	}
	/**
	 * Works in two steps. It fetches the payment plugin descriptor for orgId=1 and takes the url
	 * paired with action "deleteAccountFromUser"; if several match, the last one wins. It then
	 * posts {"id": creditCardId, "userId": userId} to baseUrl plus that url. On success the card
	 * row and its buttons are hidden and the add button is shown.
	 */
	public void removeCreditCard(){

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(this.getApplicationContext().getString(R.string.lblLoading));
		dialog.show();

		profileSvc.getClient().get(baseUrl + "plugins/evcloud.plugins.payment.authorize?orgId=1",new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				String responseString = new String(response);
				try{
					String deleteAccountFromUserUrl = null;

					JSONObject jsonResponse = new JSONObject(responseString);

					if(jsonResponse.has("actionUrlPairs")){
						JSONArray actions = jsonResponse.getJSONArray("actionUrlPairs");
						if (actions.length()>0){
							for (int i = 0; i < actions.length(); i++){
								JSONObject action = (JSONObject)actions.get(i);
								if(action.getString(("action")).equals("deleteAccountFromUser")){
									deleteAccountFromUserUrl = action.getString("url");
								}
							}
						}
					}

					Log.e("deleteAccountFromUser - final", "" + deleteAccountFromUserUrl);

					JSONObject params = new JSONObject();
					StringEntity entity = null;

					try{
						params.put("id",creditCardId);
						params.put("userId",userId);
						Log.e("params", params.toString());
						entity = new StringEntity(params.toString());
					}
					catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// The second request is queued here. The outer handler then dismisses the
					// dialog at its end, without waiting for this POST to finish.
					profileSvc.getClient().post(EditBilling.this.getApplication(),baseUrl + deleteAccountFromUserUrl, entity, "application/json", new AsyncHttpResponseHandler() { 

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {

							String responseString = new String(response);
							try {

								dialog.dismiss();

								btn_removeCreditCard.setVisibility(View.GONE);
								
								btn_cardDefaultType.setVisibility(View.GONE);
								
								creditCardRow.setVisibility(View.GONE);
								
								btn_addCreditCard.setVisibility(View.VISIBLE);

							} catch (Exception e1) {
								final Writer result = new StringWriter();
								final PrintWriter printWriter = new PrintWriter(result);
								e1.printStackTrace(printWriter);
								Log.e("Error", result.toString());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
							// errorResponse or the throwable's message can be null. The try keeps
							// the resulting exception from escaping, and nothing is shown to the
							// user in either case.
							try
							{
								String errormsg=new String(errorResponse);
								Log.e("errormsg",errormsg);
								Log.e("OnFailure!", e.getMessage());
								final Writer result = new StringWriter();
								final PrintWriter printWriter = new PrintWriter(result);
								e.printStackTrace(printWriter);
								Log.e("Error", result.toString());
							}
							catch(Exception e1)
							{

							}
						}
						}); 
				} catch (JSONException e) {
					e.printStackTrace();
				}

				dialog.dismiss();
				
				}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.e("response Auth.net", "error");

				if(dialog!=null)dialog.dismiss();
			}
			});



	}
	
	/**
	 * Clearing PayPal runs on an AsyncTask because ProfileService.updateProfileInfo is called
	 * directly and returns the response string.
	 */
	public void saveEditInformation()
	{
	updateProfileInformation updateSvc = new updateProfileInformation(this);
		updateSvc.execute(new String[0]);
	}
	/**
	 * onPreExecute shows a progress dialog, doInBackground builds the body and makes the request
	 * off the main thread, and onPostExecute closes the dialog and leaves the screen.
	 */
	private class updateProfileInformation extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog;
		EditBilling activity;

		updateProfileInformation(EditBilling activity)
		{	
			this.activity = activity;	
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "", EditBilling.this.getApplicationContext().getString(R.string.profileLblDeletingAccount));
		}

		@Override
		protected String doInBackground(String... s_url) {
            
			GalsaNorApplication app = (GalsaNorApplication)(EditBilling.this.getApplicationContext());

	        JSONObject params = new JSONObject();
	        JSONObject billingInfo = new JSONObject();
	        
	        try {
	        	//Clear the PayPal billing details
	        	billingInfo.put("paypalEmail", "");
	        	billingInfo.put("billingAgreementToken", "");
	        	params.put("billingInfo", billingInfo);
	            params.put("firstName", bundle.getString("firstName"));
	            params.put("lastName", bundle.getString("lastName"));
	            params.put("email", bundle.getString("email"));

			} catch (Exception e) {
			}
	        
	        // Long.parseLong throws NumberFormatException if userId is not numeric text.
	        String response =  profileService.updateProfileInfo(app.getRest_url(), token, Long.parseLong(userId), params);
	        Log.e("location responce", response);

 			  return response;
		}

		void onProgressUpdate() {
			progressDialog.dismiss();
			activity.callOnBack();
		}

		@Override
		protected void onPostExecute(String response) {
			Log.e("return profile update array", response);
			progressDialog.dismiss();
			EditBilling.this.callOnBack();
		}
	}

	/**
	 * Follows the same two steps as removeCreditCard. It reads the monthly payment plugin
	 * descriptor for this orgId and takes the url paired with "removeSubscriptionFromUser", then
	 * posts {"userId": userId} to it. Success calls finish(), so the caller receives
	 * needsUpdate=true.
	 */
	public void removeSubscription(long orgId){
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(this.getApplicationContext().getString(R.string.lblLoading));
		dialog.show();

		profileSvc.getClient().get(baseUrl + "plugins/evcloud.plugins.payment.monthly.authorize?orgId=" + orgId,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = new String(response);
				try{
					String removeSubscriptionFromUser = null;

					JSONObject jsonResponse = new JSONObject(responseString);

					if(jsonResponse.has("actionUrlPairs")){
						JSONArray actions = jsonResponse.getJSONArray("actionUrlPairs");
						if (actions.length()>0){
							for (int i = 0; i < actions.length(); i++){
								JSONObject action = (JSONObject)actions.get(i);
								if(action.getString(("action")).equals("removeSubscriptionFromUser")){
									removeSubscriptionFromUser = action.getString("url");
								}
							}
						}
					}

					Log.e("removeSubscriptionFromUser - final", baseUrl + removeSubscriptionFromUser);

					JSONObject params = new JSONObject();
					StringEntity entity = null;

					try{
						params.put("userId",userId);
						Log.e("params", params.toString());
						entity = new StringEntity(params.toString());
					}catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// As with card removal, the outer handler dismisses the dialog right after
					// queuing this POST.
					profileSvc.getClient().post(EditBilling.this.getApplication(),baseUrl + removeSubscriptionFromUser, entity, "application/json", new AsyncHttpResponseHandler() { 

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {

							String responseString = new String(response);
							try {
								dialog.dismiss();
								
								finish();
							} catch (Exception e1) {
								final Writer result = new StringWriter();
								final PrintWriter printWriter = new PrintWriter(result);
								e1.printStackTrace(printWriter);
								Log.e("Error", result.toString());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
							// Guards against a null errorResponse or message, as in
							// removeCreditCard; failures are only logged.
							try
							{
								String errormsg=new String(errorResponse);
								Log.e("errormsg",errormsg);
								Log.e("OnFailure!", e.getMessage());
								final Writer result = new StringWriter();
								final PrintWriter printWriter = new PrintWriter(result);
								e.printStackTrace(printWriter);
								Log.e("Error", result.toString());
							}
							catch(Exception e1){}
						}
					}); 
				} catch (JSONException e) {
					e.printStackTrace();
				}

				dialog.dismiss();

			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.e("response Auth.net", "error");
				if(dialog!=null)dialog.dismiss();
			}

		});

	}

	/**
	 * Activity life-cycle callbacks
	 * 
	 */
    @Override
    protected void onResume() {
        super.onResume();
 
        // Paired with activityPaused in onPause, so the application is told each time this screen
        // becomes visible or hidden.
        GalsaNorApplication.activityResumed();
    }
 
    @Override
    protected void onPause() {
        super.onPause();
        
        GalsaNorApplication.activityPaused();
    }
	
}
