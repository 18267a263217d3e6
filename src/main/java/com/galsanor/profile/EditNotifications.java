/*
 * Shows and edits which charge-session events (started, completed, stopped with fault) reach the
 * user by email, SMS and push. onCreate reads the email and phone extras, the push registration id
 * and the active token from the local Authentication table; populateEditInformation then loads the
 * user's contacts and, per channel, either fetches that contact's subscriptions to switch flags
 * and icons on or creates the missing contact in a background task. Taps only flip the nine shared
 * flags and their icons; nothing is sent until back is pressed, when onBackPressed starts one
 * updateNotifications task per channel. A channel whose contact id is null at that point is
 * skipped, so the three id fields decide what gets saved.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.NotificationService;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditNotifications extends Activity implements View.OnClickListener {

	/**
	 * token comes from the active Authentication row and goes on every request; baseUrl is the
	 * application's REST root, to which paths such as "users/" are appended with no separator
	 * added.
	 */
	private String token, baseUrl;
	/**
	 * Read from the same Authentication row as token; it builds every request path and is copied
	 * into each subscription entry sent on save.
	 */
	private long userId;
	/**
	 * Built only when an active Authentication row exists; its client carries the token for the
	 * three subscription GETs and the contacts GET.
	 */
	private RequestService profileSvc;
	private TextView backButton; 
	/**
	 * Used from the background tasks to create contacts and send subscription updates; it stays
	 * null if the extras step in onCreate threw before reaching it.
	 */
	private NotificationService notificationObject;
	/**
	 * Nine icons, one per event (started, completed, disconnected) per channel (email, SMS, app
	 * push); each mirrors one flag in the next field.
	 */
	private ImageView startedEmailIcon, completedEmailIcon, disconnectEmailIcon, startedSmsIcon, completedSmsIcon, disconnectSmsIcon, startedAppIcon, completedAppIcon, disconnectedAppIcon;
	/**
	 * The current on/off choice per event and channel. They start false, turn true from server
	 * subscriptions or taps, and are read by updateNotifications when the screen is left.
	 */
	private boolean startedEmailOn, completedEmailOn, disconnectedEmailOn, startedPushON, completedPushON, disconnectedPushON, startedSmsON, completedSmSOn, disconnectedSmsOn;
	/**
	 * One list per channel: first the array returned by the subscription GET, later replaced by
	 * the three entries that updateNotifications sends.
	 */
	private JSONArray userSubscriptions, pushUserSubscriptions, smsSubscriptions;
	/**
	 * A null contact id makes updateNotifications skip that channel. regId is matched against push
	 * contact uris and builds the uri of a new push contact; userEmail and phone build the email
	 * and SMS uris.
	 */
	private String contactId, pushContactId,smsContactId, userEmail, regId, phone;
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);
		
		// All toggles start off, so any event not found in a fetched subscription list, or on a
		// freshly created contact, is saved as removed unless the user taps it on.
		startedEmailOn = false;
		completedEmailOn = false; 
		disconnectedEmailOn = false; 
		startedPushON = false;
		completedPushON = false;
		disconnectedPushON = false;
		startedSmsON = false;
		completedSmSOn = false; 
		disconnectedSmsOn = false;
		
		// Any exception here is swallowed, so userEmail, phone, regId and notificationObject can stay
		// null. Later steps read them directly.
		try{
			userEmail = getIntent().getExtras().getString("email");
			phone = getIntent().getExtras().getString("phone");
			// The push registration id is kept in the app's private preferences under the key read
			// below.
			SharedPreferences settings = getSharedPreferences("com.galsanor", MODE_PRIVATE);
			regId = settings.getString("isRegisteredForPush", "");
			notificationObject = new NotificationService(getApplicationContext());
			
		}catch(Exception ex){
			
		}
		
		// Views must be bound before the network callbacks below, because those callbacks set icon
		// images.
		initVIews();
		
		DatabaseHelper appDb = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = appDb.getReadableDB();
        // Only the first active row is used; with none, the screen shows an error and no request
        // is made.
        Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
        if (cur.moveToFirst()) {
        	token = cur.getString(cur.getColumnIndex("Token"));
            userId = cur.getLong(cur.getColumnIndex("UserId"));
            appDb.close();
	        cur.close();
			// The cast holds only if the manifest's application class is GalsaNorApplication.
			GalsaNorApplication myApp = (GalsaNorApplication) getApplicationContext(); 
			baseUrl = myApp.getRest_url();
			
			profileSvc = new RequestService(token, getApplicationContext());
			// Loading starts only after token, userId, baseUrl and profileSvc are all set, since
			// the request and its callbacks use each of them.
			populateEditInformation();
        }else{
        	appDb.close();
	        cur.close();
			// In this branch no contact id is ever set, so leaving the screen later sends nothing
			// for any channel.
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
        } 
	}
	
	/**
	 * Binds the nine toggle icons and the back label to this activity's onClick and applies the
	 * light font to the back label and the three row labels.
	 */
	public void initVIews(){
		
		Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);
		Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);
		
		startedEmailIcon = (ImageView)findViewById(R.id.startedEmailIcon);
		completedEmailIcon = (ImageView)findViewById(R.id.completedEmailIcon);
		disconnectEmailIcon = (ImageView)findViewById(R.id.disconnectedEmailIcon);
		
		startedSmsIcon = (ImageView)findViewById(R.id.smsChargeStartedIcon);
		completedSmsIcon = (ImageView)findViewById(R.id.smsCopmpletedIcon);
		disconnectSmsIcon = (ImageView)findViewById(R.id.smsDisconnectedIcon);

		startedAppIcon = (ImageView)findViewById(R.id.appChargeStartedIcon);
		completedAppIcon = (ImageView)findViewById(R.id.appCompletedIcon);
		disconnectedAppIcon = (ImageView)findViewById(R.id.appDisconnectedIcon);

		backButton = (TextView)findViewById(R.id.profileBack);
		backButton.setOnClickListener(this);
		backButton.setTypeface(font);
		
		((TextView)findViewById(R.id.chargeStartedLabel)).setTypeface(font);
		((TextView)findViewById(R.id.chargeCompletedLabel)).setTypeface(font);
		((TextView)findViewById(R.id.DisconnectedLabel)).setTypeface(font);
		
		
		startedEmailIcon.setOnClickListener(this);
		completedEmailIcon.setOnClickListener(this);
		disconnectEmailIcon.setOnClickListener(this);
		startedSmsIcon.setOnClickListener(this);
		completedSmsIcon.setOnClickListener(this);
		disconnectSmsIcon.setOnClickListener(this);
		startedAppIcon.setOnClickListener(this);
		completedAppIcon.setOnClickListener(this);
		disconnectedAppIcon.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// One task per channel: the email task shows no progress dialog, while push and SMS each
		// show their own. The tasks read the flags and contact ids when they run, after the
		// activity has begun finishing.
		updateNotifications contactHandler = new updateNotifications(EditNotifications.this, false);
		contactHandler.execute("email");
		updateNotifications pushContactHandler = new updateNotifications(EditNotifications.this, true);
		pushContactHandler.execute("push");
		updateNotifications smsContactHandler = new updateNotifications(EditNotifications.this, true);
		smsContactHandler.execute("sms");
		// super.onBackPressed finishes the activity; each update task also calls finish when it
		// completes.
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	@Override
	public void onClick(View view) {
		// Every toggle case changes only a flag and its icon; the server is updated only through
		// onBackPressed.
		switch (view.getId()) {
		// Profile
		case R.id.profileBack: {
			// The on-screen back label takes the same save-and-leave path as the hardware back
			// key.
			onBackPressed();
		}
		break;
		
		case R.id.startedEmailIcon:{
			// Email cases choose the image from the old value and then flip it; SMS and push cases
			// flip first and choose from the new value. Both end with the icon matching the flag.
			if(startedEmailOn){
				startedEmailIcon.setImageResource(R.drawable.email_notification_off);
			}else{
				startedEmailIcon.setImageResource(R.drawable.email_notification_on);	
			}
			startedEmailOn = (startedEmailOn) ? false : true;
		}
		break;
		
		case R.id.smsChargeStartedIcon:{
			startedSmsON = (startedSmsON) ? false : true;
			// Logs the new SMS started state and which branch ran.
			Log.e("SMSON", String.valueOf(startedSmsON));
			if(startedSmsON){
				Log.e("SMSON", "on");
				startedSmsIcon.setImageResource(R.drawable.messaging_notification_on);
			}else{
				Log.e("SMSON", "off");
				startedSmsIcon.setImageResource(R.drawable.messaging_notification_off);
			}
		}
		break;
		
		case R.id.appChargeStartedIcon:{
			startedPushON = (startedPushON) ? false : true;
			if(startedPushON){
				startedAppIcon.setImageResource(R.drawable.app_notification_on);
			}else{
				startedAppIcon.setImageResource(R.drawable.app_notification_off);
			}
		}
		break;
		
		case R.id.completedEmailIcon:{
			if(completedEmailOn){
				completedEmailIcon.setImageResource(R.drawable.email_notification_off);
			}else{
				completedEmailIcon.setImageResource(R.drawable.email_notification_on);	
			}
			completedEmailOn = (completedEmailOn) ? false : true;
		}
		break;
		
		case R.id.smsCopmpletedIcon:{
			completedSmSOn = (completedSmSOn) ? false : true;
			if(completedSmSOn){
				completedSmsIcon.setImageResource(R.drawable.messaging_notification_on);
			}else{
				completedSmsIcon.setImageResource(R.drawable.messaging_notification_off);
			}
		}
		break;
		
		case R.id.appCompletedIcon:{
			completedPushON = (completedPushON) ? false : true;
			if(completedPushON){
				completedAppIcon.setImageResource(R.drawable.app_notification_on);
			}else{
				completedAppIcon.setImageResource(R.drawable.app_notification_off);
			}
		}
		break;
		
		case R.id.disconnectedEmailIcon:{
			if(disconnectedEmailOn){
				disconnectEmailIcon.setImageResource(R.drawable.email_notification_off);
			}else{
				disconnectEmailIcon.setImageResource(R.drawable.email_notification_on);	
			}
			disconnectedEmailOn = (disconnectedEmailOn) ? false : true;
		}
		break;
		
		case R.id.smsDisconnectedIcon:{
			disconnectedSmsOn = (disconnectedSmsOn) ? false : true;
			if(disconnectedSmsOn){
				disconnectSmsIcon.setImageResource(R.drawable.messaging_notification_on);
			}else{
				disconnectSmsIcon.setImageResource(R.drawable.messaging_notification_off);
			}
		}
		break;
		case R.id.appDisconnectedIcon:{
			disconnectedPushON = (disconnectedPushON) ? false : true;
			if(disconnectedPushON){
				disconnectedAppIcon.setImageResource(R.drawable.app_notification_on);
			}else{
				disconnectedAppIcon.setImageResource(R.drawable.app_notification_off);
			}
		}
		break;
		}
	}

	
	/**
	 * Fetches the user's contact list, picks one contact id per channel from the uris, then for
	 * each channel either reads its subscriptions or creates the contact. With userId 42 the
	 * request path is baseUrl followed by "users/42/contacts".
	 */
	public void populateEditInformation(){
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getApplicationContext().getString(R.string.loginLblLoadingContact));
		dialog.show();
		final EditNotifications notifications = this;	
		profileSvc.getClient().get(baseUrl + "users/" + userId + "/contacts", new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	        	String response = new String(responseBody);
				// The dialog is dismissed before parsing, so it closes even if the JSON below
				// fails.
				dialog.dismiss();
				try{
	        		JSONArray contactsObject = new JSONArray(response);
	        		// When several contacts match a channel, the last one in the array wins.
	        		for(int i = 0; i < contactsObject.length(); i++){
	        			JSONObject tempObject = (JSONObject)contactsObject.get(i);
	        			// The mailto test runs first, then androidpush, then sms, so a uri is
	        			// assigned to at most one channel.
	        			if(tempObject.getString("uri").contains("mailto:")){
	        				contactId = tempObject.getString("id");
	        			}else{
	        				if(tempObject.getString("uri").contains("androidpush")){
	        					// Only the push contact whose uri holds this device's registration
	        					// id counts; push contacts of other devices are ignored.
	        					if(tempObject.getString("uri").contains(regId)){
	        						pushContactId = tempObject.getString("id");
	        					}
	        				}else{
	        					if(tempObject.getString("uri").contains("sms:")){
	        						smsContactId = tempObject.getString("id");
	        					}
	        				}
	        			}
	        		}
				}catch(JSONException ex){
					
				}
				// Same as contactId == null or empty. A newly created contact gets no subscription
				// fetch, so its toggles stay off until tapped.
				if(!(contactId != null) || contactId.isEmpty()){
					createNewEmailContact contactHandler = new createNewEmailContact(notifications);
					contactHandler.execute();
				}else{
					 
	    			 getSubscriptionInformation();
				}
				
				// Mirrors the email branch: no matching push contact means one is created from
				// regId; otherwise its subscriptions are loaded.
				if(!(pushContactId != null) || pushContactId.isEmpty()){ 
        			createPushContact contactHandler = new createPushContact(notifications);
					contactHandler.execute();
				}else{
					getPushSubscriptionInformation();
				}
				
				if(!(smsContactId != null) || smsContactId.isEmpty()){
					// An SMS contact is created only when a phone number is present; with an empty
					// phone and no SMS contact, smsContactId stays null and SMS choices are not
					// saved.
					if(!phone.isEmpty()){
						createSmsContact contactHandler = new createSmsContact(notifications);
	        			contactHandler.execute();
        			}
				}else{
					getSmsSubscriptionInformation();
				}
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	dialog.dismiss();
	        	try{
	        	    // new String on a null body throws; the surrounding catch swallows it along
	        	    // with any logging error.
	        	    Log.e("OnFailure!", new String(responseBody));
	        	    StringWriter errors = new StringWriter();
	        	    PrintWriter pw = new PrintWriter(errors);
	        	    error.printStackTrace(pw);
	        	    Log.e("Error", errors.toString());
	        	}catch(Exception ex){
	        		
	        	}
	        }
		   });
	}
	
	/**
	 * Loads the email contact's subscriptions and turns on the flag and icon of each event it
	 * lists. It relies on contactId, profileSvc, baseUrl and userId already being set.
	 */
	public void getSubscriptionInformation(){
		final ProgressDialog dialog = new ProgressDialog(this);
	    dialog.setMessage(getApplicationContext().getString(R.string.profileLblLoadingSubscriptions));
	    dialog.show();
	    
	    Log.e("Url", baseUrl + "users/" + userId + "/contacts" + contactId + "/subscriptions");
	    
		profileSvc.getClient().get(baseUrl + "users/" + userId + "/contacts/" + contactId + "/subscriptions", new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	        	String response = new String(responseBody);
				try {
					dialog.dismiss();
					JSONArray objects = new JSONArray(response);
					// Keeps the server's list; updateNotifications replaces it with what it sends.
					userSubscriptions = objects;
					// Flags are only ever set to true here; events missing from the list keep
					// their false start value.
					for(int i = 0; i < objects.length(); i++){
						JSONObject subscriptionObject = (JSONObject)objects.get(i);
						// CHARGE_SESSION_STARTED maps to started, CHARGE_SESSION_STOPPED to
						// completed, CHARGE_SESSION_STOPPED_WITH_FAULT to disconnected; other
						// types are ignored.
						if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STARTED")){
              				startedEmailOn = true;
              				startedEmailIcon.setImageResource(R.drawable.email_notification_on);
              			}else{
              				if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STOPPED")){
              					completedEmailOn = true;
              					completedEmailIcon.setImageResource(R.drawable.email_notification_on);
              				}else{
              					if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STOPPED_WITH_FAULT")){
              						disconnectedEmailOn = true;
              						disconnectEmailIcon.setImageResource(R.drawable.email_notification_on);
              					}
              				}
              			}
					}
				} catch (JSONException e) {
					StringWriter errors = new StringWriter();
					PrintWriter pw = new PrintWriter(errors);
					e.printStackTrace(pw);
					Log.e("sub error", errors.toString());
				}
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	dialog.dismiss();
	        	// The flags do not show this contact's subscriptions, so leaving saves none for it.
	        	contactId = null;
	        	try{
	        	    Log.e("OnFailure!", new String(responseBody));
	        	    StringWriter errors = new StringWriter();
	        	    PrintWriter pw = new PrintWriter(errors);
	        	    error.printStackTrace(pw);
	        	    Log.e("Error", errors.toString());
	        	}catch(Exception ex){
	        		
	        	}
	        }
		   });
	}
	
	/**
	 * Same as getSubscriptionInformation for the SMS contact, setting the three SMS flags and
	 * messaging icons.
	 */
	public void getSmsSubscriptionInformation(){
		final ProgressDialog dialog = new ProgressDialog(this);
	    dialog.setMessage(getApplicationContext().getString(R.string.profileLblLoadingSubscriptions));
	    dialog.show();
		profileSvc.getClient().get(baseUrl + "users/" + userId + "/contacts/" + smsContactId + "/subscriptions", new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	        	String response = new String(responseBody);
				try {
					dialog.dismiss();
					JSONArray objects = new JSONArray(response);
					smsSubscriptions = objects;
					// For example, a list with only CHARGE_SESSION_STOPPED leaves started and
					// disconnected off and turns completed on.
					for(int i = 0; i < objects.length(); i++){
						JSONObject subscriptionObject = (JSONObject)objects.get(i);
						if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STARTED")){
              				startedSmsON = true;
              				startedSmsIcon.setImageResource(R.drawable.messaging_notification_on);
              			}else{
              				if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STOPPED")){
              					completedSmSOn = true;
              					completedSmsIcon.setImageResource(R.drawable.messaging_notification_on);
              				}else{
              					if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STOPPED_WITH_FAULT")){
              						disconnectedSmsOn = true;
              						disconnectSmsIcon.setImageResource(R.drawable.messaging_notification_on);
              					}
              				}
              			}
					}
				} catch (JSONException e) {
					StringWriter errors = new StringWriter();
					PrintWriter pw = new PrintWriter(errors);
					e.printStackTrace(pw);
				}
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	dialog.dismiss();
	        	// The flags do not show this contact's subscriptions, so leaving saves none for it.
	        	smsContactId = null;
	        	try{
	        	    Log.e("OnFailure!", new String(responseBody));
	        	    StringWriter errors = new StringWriter();
	        	    PrintWriter pw = new PrintWriter(errors);
	        	    error.printStackTrace(pw);
	        	    Log.e("Error", errors.toString());
	        	}catch(Exception ex){
	        		
	        	}
	        }
		   });
	}
	
	/**
	 * Registers an "sms:" contact for the phone number. It uses the same createContact call
	 * as the email and push tasks.
	 */
	private class createSmsContact  extends AsyncTask<String, Integer, String> {
		
		ProgressDialog progressDialog;
		EditNotifications activity = null;
		
		/**
		 * Holds the activity for the dialog and the error toast.
		 */
		createSmsContact(EditNotifications activity) {
		    this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			// Shown on the main thread before the request; dismissed first in onPostExecute.
			progressDialog = ProgressDialog.show(activity, "",  getApplicationContext().getString(R.string.profileLblSavingNotificationPreferences));
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Stays empty if building or sending the request throws, which makes the JSON parse in
			// onPostExecute fail quietly.
			String response = "";
			GalsaNorApplication myApp = (GalsaNorApplication) getApplicationContext(); 
			try{
				JSONObject tempContact = new JSONObject();
				// The "sms:" prefix is what populateEditInformation looks for, so on the next load
				// this contact is found instead of being created again.
				tempContact.put("uri", "sms:" + phone);
				response = notificationObject.createContact(myApp.getRest_url(), token, userId, tempContact);
			}catch(Exception ex){
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				ex.printStackTrace(pw);
			}
			return response;
		}
		
		public void onProgressUpdate(){
			Toast notificationsSaveToast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.profileLblNotificationPreferencesSaved), Toast.LENGTH_LONG);
			notificationsSaveToast.show();
		}
		
		@Override
		protected void onPostExecute(String result) {	
			progressDialog.dismiss();
			try{
				// An empty result throws here and is caught, so a failed request neither sets the
				// id nor shows an error.
				JSONObject contact = new JSONObject(result);
				// A parsed but empty object counts as failure: an error toast, then the screen is
				// left through callOnBack, which runs the save tasks.
				if (contact.length() > 0) {
					// From here on a back press saves the SMS choices to this new contact.
					smsContactId = contact.getString("id");
				} else {
					Toast.makeText(activity, getApplicationContext().getString(R.string.profileLblNotificationsError), Toast.LENGTH_LONG).show();
					callOnBack();
				}  
			}catch(JSONException ex){
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				ex.printStackTrace(pw);
			}
		}
	}
	
	/**
	 * Registers an "androidpush:" contact for this device's registration id, in the same way as
	 * the SMS task, and stores the returned id in pushContactId.
	 */
	private class createPushContact  extends AsyncTask<String, Integer, String> {
	
		ProgressDialog progressDialog;
		EditNotifications activity = null;
		
		createPushContact(EditNotifications activity) {
		    this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "",  getApplicationContext().getString(R.string.profileLblSavingNotificationPreferences));
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = "";
			GalsaNorApplication myApp = (GalsaNorApplication) getApplicationContext(); 
			
			try{
				JSONObject tempContact = new JSONObject();
				// The "androidpush:" prefix plus regId is what populateEditInformation matches on
				// the next load.
				tempContact.put("uri", "androidpush:" + regId);
				response = notificationObject.createContact(myApp.getRest_url(), token, userId, tempContact);
			}catch(Exception ex){
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				ex.printStackTrace(pw);
			}
			return response;
		}
		
		public void onProgressUpdate(){
			Toast notificationsSaveToast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.profileLblNotificationPreferencesSaved), Toast.LENGTH_LONG);
			notificationsSaveToast.show();
		}
		
		@Override
		protected void onPostExecute(String result) {	
			progressDialog.dismiss();
			try{
				JSONObject contact = new JSONObject(result);
				// A non-empty object with an "id" key sets the push id; an object without it
				// throws and is caught, leaving the id null.
				if (contact.length() > 0) {
					pushContactId = contact.getString("id");
				} else {
					Toast.makeText(activity, getApplicationContext().getString(R.string.profileLblNotificationsError), Toast.LENGTH_LONG).show();
					callOnBack();
				}  
			}catch(JSONException ex){
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				ex.printStackTrace(pw);
			}
		}
	}
	
	/**
	 * Same as getSubscriptionInformation for the push contact, setting the three push flags and
	 * app icons.
	 */
	public void getPushSubscriptionInformation(){
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getApplicationContext().getString(R.string.profileLblLoadingSubscriptions));
	    dialog.show();
	    
		profileSvc.getClient().get(baseUrl + "users/" + userId + "/contacts/" + pushContactId + "/subscriptions", new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	        	String response = new String(responseBody);
				try {
					dialog.dismiss();
					JSONArray objects = new JSONArray(response);
					pushUserSubscriptions = objects;
					for(int i = 0; i < objects.length(); i++){
						JSONObject subscriptionObject = (JSONObject)objects.get(i);
						if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STARTED")){
              				startedPushON = true;
              				startedAppIcon.setImageResource(R.drawable.app_notification_on);
              			}else{
              				if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STOPPED")){
              					completedPushON = true;
              					completedAppIcon.setImageResource(R.drawable.app_notification_on);
              				}else{
              					if(subscriptionObject.getString("subscriptionType").equals("CHARGE_SESSION_STOPPED_WITH_FAULT")){
              						disconnectedPushON = true;
              						disconnectedAppIcon.setImageResource(R.drawable.app_notification_on);
              					}
              				}
              			}
					}
				} catch (JSONException e) {
					StringWriter errors = new StringWriter();
					PrintWriter pw = new PrintWriter(errors);
					e.printStackTrace(pw);
				}
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	dialog.dismiss();
	        	// The flags do not show this contact's subscriptions, so leaving saves none for it.
	        	pushContactId = null;
	        	try{
	        	    Log.e("OnFailure!", new String(responseBody));
	        	    StringWriter errors = new StringWriter();
	        	    PrintWriter pw = new PrintWriter(errors);
	        	    error.printStackTrace(pw);
	        	    Log.e("Error", errors.toString());
	        	}catch(Exception ex){
	        		
	        	}
	        }
		   });
	}
	
	
	/**
	 * Registers a "mailto:" contact for the user's email, in the same way as the other create
	 * tasks, and stores the returned id in contactId.
	 */
	private class createNewEmailContact  extends AsyncTask<String, Integer, String> {
		
		ProgressDialog progressDialog;
		EditNotifications activity = null;
		
		createNewEmailContact(EditNotifications activity) {
		    this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "",  getApplicationContext().getString(R.string.profileLblSavingNotificationPreferences));
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = "";
			GalsaNorApplication myApp = (GalsaNorApplication) getApplicationContext(); 
			try{
				JSONObject tempContact = new JSONObject();
				// The "mailto:" prefix is what populateEditInformation matches first on the next
				// load.
				tempContact.put("uri", "mailto:" + userEmail);
				response = notificationObject.createContact(myApp.getRest_url(), token, userId, tempContact);
			}catch(Exception ex){
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				ex.printStackTrace(pw);
			}
			return response;
		}
		
		public void onProgressUpdate(){
			Toast notificationsSaveToast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.profileLblNotificationPreferencesSaved), Toast.LENGTH_LONG);
			notificationsSaveToast.show();
		}
		
		@Override
		protected void onPostExecute(String result) {	
			progressDialog.dismiss();
			try{
				JSONObject contact = new JSONObject(result);
				if (contact.length() > 0) {
					// Setting contactId is what lets the email task in onBackPressed send the
					// email choices.
					contactId = contact.getString("id");
				} else {
					Toast.makeText(activity, getApplicationContext().getString(R.string.profileLblNotificationsError), Toast.LENGTH_LONG).show();
					callOnBack();
				}  
			}catch(JSONException ex){
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				ex.printStackTrace(pw);
			}
		}
	}
	
	/**
	 * Lets the inner tasks leave the screen through the same save-and-finish path as the back key.
	 */
	public void callOnBack(){
		onBackPressed();
	}
	
	/**
	 * Saves one channel's three toggles, named by its single argument, to that channel's contact,
	 * then reports the outcome and finishes the activity.
	 */
	private class updateNotifications  extends AsyncTask<String, Integer, String> {
		
		ProgressDialog progressDialog;
		EditNotifications activity = null;
		/**
		 * Set by the constructor; false means no dialog is shown, and the later dismiss calls are
		 * wrapped in try blocks for that case.
		 */
		boolean showProgress = false;
		
		updateNotifications(EditNotifications activity, boolean passInProgress) {
		    this.activity = activity;
		    showProgress = passInProgress;
		}
		
		@Override
		protected void onPreExecute() {
			try{
				if(showProgress){
					if(progressDialog == null){
						// Indeterminate and not cancelable, so the user can't dismiss it while the
						// update runs.
						progressDialog = ProgressDialog.show(activity, "",  getApplicationContext().getString(R.string.profileLblSavingNotificationPreferences), true, false);
					}
				}
			}catch(Exception ex){
				
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			String response = "";
			// Exactly one argument is expected: "email", "push" or "sms". Any other value, or a
			// channel without a contact id, sends nothing and returns the initial response.
			String contactType = params[0];
			GalsaNorApplication myApp = (GalsaNorApplication) getApplicationContext(); 
			try{
				if(contactType.equals("email") && contactId != null){
					// All three events are always sent, each with remove "false" when on and
					// "true" when off. For example, started on and the others off give STARTED
					// remove "false", STOPPED remove "true", STOPPED_WITH_FAULT remove "true".
					JSONArray tempSubList = new JSONArray();
					if(startedEmailOn){
						JSONObject tempSub = new JSONObject();
						tempSub.put("remove", "false");
						tempSub.put("subscriptionType", "CHARGE_SESSION_STARTED");
						// Organization, location and station are all sent as 0 along with the
						// user's id.
						tempSub.put("organizationId", 0);
						tempSub.put("locationId", 0);
						tempSub.put("stationId", 0);
						tempSub.put("userId", userId);
						tempSubList.put(tempSub);
					}else{
						JSONObject tempSub = new JSONObject();
						tempSub.put("remove", "true");
						tempSub.put("subscriptionType", "CHARGE_SESSION_STARTED");
						tempSub.put("organizationId", 0);
						tempSub.put("locationId", 0);
						tempSub.put("stationId", 0);
						tempSub.put("userId", userId);
						tempSubList.put(tempSub);
					}
					
					if(completedEmailOn){
						JSONObject tempSub = new JSONObject();
						tempSub.put("remove", "false");
						tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED");
						tempSub.put("organizationId", 0);
						tempSub.put("locationId", 0);
						tempSub.put("stationId", 0);
						tempSub.put("userId", userId);
						tempSubList.put(tempSub);
					}else{
						JSONObject tempSub = new JSONObject();
						tempSub.put("remove", "true");
						tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED");
						tempSub.put("organizationId", 0);
						tempSub.put("locationId", 0);
						tempSub.put("stationId", 0);
						tempSub.put("userId", userId);
						tempSubList.put(tempSub);
					}
					
					if(disconnectedEmailOn){
						JSONObject tempSub = new JSONObject();
						tempSub.put("remove", "false");
						tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED_WITH_FAULT");
						tempSub.put("organizationId", 0);
						tempSub.put("locationId", 0);
						tempSub.put("stationId", 0);
						tempSub.put("userId", userId);
						tempSubList.put(tempSub);
					}else{
						JSONObject tempSub = new JSONObject();
						tempSub.put("remove", "true");
						tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED_WITH_FAULT");
						tempSub.put("organizationId", 0);
						tempSub.put("locationId", 0);
						tempSub.put("stationId", 0);
						tempSub.put("userId", userId);
						tempSubList.put(tempSub);
					}
					
					// Replaces the fetched list with what is being sent.
					userSubscriptions = tempSubList;
					
					// The response string is handed to onPostExecute, which expects a JSON array.
					response = notificationObject.updateSubScriptions(myApp.getRest_url(), token, userId, contactId, userSubscriptions);
				}else{
					// Same three-entry build as the email branch, using the push flags and
					// pushContactId.
					if(contactType.equals("push") && pushContactId != null){
						JSONArray tempSubList = new JSONArray();
						if(startedPushON){
							JSONObject tempSub = new JSONObject();
							tempSub.put("remove", "false");
							tempSub.put("subscriptionType", "CHARGE_SESSION_STARTED");
							tempSub.put("organizationId", 0);
							tempSub.put("locationId", 0);
							tempSub.put("stationId", 0);
							tempSub.put("userId", userId);
							tempSubList.put(tempSub);
						}else{
							JSONObject tempSub = new JSONObject();
							tempSub.put("remove", "true");
							tempSub.put("subscriptionType", "CHARGE_SESSION_STARTED");
							tempSub.put("organizationId", 0);
							tempSub.put("locationId", 0);
							tempSub.put("stationId", 0);
							tempSub.put("userId", userId);
							tempSubList.put(tempSub);
						}
						
						if(completedPushON){
							JSONObject tempSub = new JSONObject();
							tempSub.put("remove", "false");
							tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED");
							tempSub.put("organizationId", 0);
							tempSub.put("locationId", 0);
							tempSub.put("stationId", 0);
							tempSub.put("userId", userId);
							tempSubList.put(tempSub);
						}else{
							JSONObject tempSub = new JSONObject();
							tempSub.put("remove", "true");
							tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED");
							tempSub.put("organizationId", 0);
							tempSub.put("locationId", 0);
							tempSub.put("stationId", 0);
							tempSub.put("userId", userId);
							tempSubList.put(tempSub);
						}
						
						if(disconnectedPushON){
							JSONObject tempSub = new JSONObject();
							tempSub.put("remove", "false");
							tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED_WITH_FAULT");
							tempSub.put("organizationId", 0);
							tempSub.put("locationId", 0);
							tempSub.put("stationId", 0);
							tempSub.put("userId", userId);
							tempSubList.put(tempSub);
						}else{
							JSONObject tempSub = new JSONObject();
							tempSub.put("remove", "true");
							tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED_WITH_FAULT");
							tempSub.put("organizationId", 0);
							tempSub.put("locationId", 0);
							tempSub.put("stationId", 0);
							tempSub.put("userId", userId);
							tempSubList.put(tempSub);
						}
					
						pushUserSubscriptions = tempSubList;
						
						response = notificationObject.updateSubScriptions(myApp.getRest_url(), token, userId, pushContactId, pushUserSubscriptions);
					}else{
						// Same build again with the SMS flags and smsContactId.
						if(contactType.equals("sms") && smsContactId != null){
							JSONArray tempSubList = new JSONArray();
							if(startedSmsON){
								JSONObject tempSub = new JSONObject();
								tempSub.put("remove", "false");
								tempSub.put("subscriptionType", "CHARGE_SESSION_STARTED");
								tempSub.put("organizationId", 0);
								tempSub.put("locationId", 0);
								tempSub.put("stationId", 0);
								tempSub.put("userId", userId);
								tempSubList.put(tempSub);
							}else{
								JSONObject tempSub = new JSONObject();
								tempSub.put("remove", "true");
								tempSub.put("subscriptionType", "CHARGE_SESSION_STARTED");
								tempSub.put("organizationId", 0);
								tempSub.put("locationId", 0);
								tempSub.put("stationId", 0);
								tempSub.put("userId", userId);
								tempSubList.put(tempSub);
							}
							
							if(completedSmSOn){
								JSONObject tempSub = new JSONObject();
								tempSub.put("remove", "false");
								tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED");
								tempSub.put("organizationId", 0);
								tempSub.put("locationId", 0);
								tempSub.put("stationId", 0);
								tempSub.put("userId", userId);
								tempSubList.put(tempSub);
							}else{
								JSONObject tempSub = new JSONObject();
								tempSub.put("remove", "true");
								tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED");
								tempSub.put("organizationId", 0);
								tempSub.put("locationId", 0);
								tempSub.put("stationId", 0);
								tempSub.put("userId", userId);
								tempSubList.put(tempSub);
							}
							
							if(disconnectedSmsOn){
								JSONObject tempSub = new JSONObject();
								tempSub.put("remove", "false");
								tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED_WITH_FAULT");
								tempSub.put("organizationId", 0);
								tempSub.put("locationId", 0);
								tempSub.put("stationId", 0);
								tempSub.put("userId", userId);
								tempSubList.put(tempSub);
							}else{
								JSONObject tempSub = new JSONObject();
								tempSub.put("remove", "true");
								tempSub.put("subscriptionType", "CHARGE_SESSION_STOPPED_WITH_FAULT");
								tempSub.put("organizationId", 0);
								tempSub.put("locationId", 0);
								tempSub.put("stationId", 0);
								tempSub.put("userId", userId);
								tempSubList.put(tempSub);
							}
						
							smsSubscriptions = tempSubList;
							
							response = notificationObject.updateSubScriptions(myApp.getRest_url(), token, userId, smsContactId, smsSubscriptions);
						}
					}
				}
				
			}catch(Exception ex){
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				ex.printStackTrace(pw);
			}
			return response;
		}
		
		/**
		 * Not the AsyncTask progress callback, since it takes no arguments; onPostExecute calls it
		 * directly on the main thread after a successful save.
		 */
		public void onProgressUpdate(){
			try{
				// For the email task progressDialog is null, and the resulting exception is
				// swallowed so the toast still shows.
				progressDialog.dismiss();
			}catch(Exception ex){
				
			}
			Toast notificationsSaveToast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.profileLblNotificationPreferencesSaved), Toast.LENGTH_SHORT);
			notificationsSaveToast.show();
		}
		
		@Override
		protected void onPostExecute(String result) {	
			try{
				// A skipped channel returns an empty string, which fails here and lands in the
				// catch, so it shows no toast.
				JSONArray subscriptions = new JSONArray(result);
				// A non-empty array shows the saved toast; an empty array shows the error toast.
				if (subscriptions.length() > 0) {
					onProgressUpdate();
				} else {
					Toast.makeText(activity, getApplicationContext().getString(R.string.profileLblNotificationsError), Toast.LENGTH_LONG).show();
				}  
			}catch(JSONException ex){
				try{
					progressDialog.dismiss();
					progressDialog = null;
				}catch(Exception ex2){
					
				}
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				ex.printStackTrace(pw);
			}
			// Runs whatever the outcome; with three tasks per back press, finish is called up to
			// three times on an activity that is already finishing.
			finish();
		}
	}
	
	
	/**
	 * Paired with onPause to report foreground state to GalsaNorApplication. Keep both calls
	 * after the super call.
	 */
	@Override
    protected void onResume() {
           // The framework super call comes first, as the existing note on this pair requires.
           super.onResume();
           GalsaNorApplication.activityResumed();
     }

     @Override
     protected void onPause() {
           super.onPause();
           GalsaNorApplication.activityPaused();
     }

	
}
