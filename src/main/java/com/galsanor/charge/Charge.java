/*
 * Runs the charging screen of the app. On start it reads the active login from the local
 * Authentication table and compares the stored app version to decide whether to show the update
 * pager. It then switches between the scan/station-entry layout, the manual-entry layout and the
 * charge-status layout with setContentView. One ChargeEntity holds the shared state (token, ids,
 * services and the views of whichever layout is current) and is handed to ChargeAsyncTasks, which
 * looks up stations, starts and ends sessions and checks the queue. After each layout switch
 * initViews must run so the entity points at the new views. Results from the scanner, queue and
 * info screens return through onActivityResult as numbered result codes.
 */
package com.galsanor.charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.asynctasks.ChargeAsyncTasks;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.favorites.Favorites;
import com.galsanor.guest.GuestCharge;
import com.galsanor.infobuttons.MileageInfoButton;
import com.galsanor.infobuttons.PricingPolicyInfoButton;
import com.galsanor.login.Login;
import com.galsanor.profile.EditBilling;
import com.galsanor.queue.QueueActivity;
import com.galsanor.reviews.UserReviews;
import com.galsanor.services.ChargeService;
import com.galsanor.services.GCMIntentService;
import com.galsanor.services.RequestService;
import com.galsanor.services.StationService;
import com.galsanor.stations.RequestAccess;
import com.galsanor.support.CallSupport;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Charge extends Activity implements View.OnClickListener{
	private ImageView addLocation, icon_user_review;
	private LinearLayout viewQueueBtn;
	/**
	 * Neither set nor read anywhere in this class.
	 */
	private int isSubscriptionLocation;
	/**
	 * Set to 1 by isSavedLocation when the shown station is among the user's favorites;
	 * onBackPressed and the scanBack button then finish the activity instead of returning to the
	 * scan screen.
	 */
	private int isSavedLocation;
	private TextView txtViewActiveSession, txtSupport, viewActiveQueueLbl;
	private TextView swipeFobLabel;
	private Button removeFromMyLocations;
	private SharedPreferences prefs;
	private Button btnExitGuestMode, btnHideActiveSession, startCharge;
	/**
	 * State shared with ChargeAsyncTasks: every task is built with this same instance, so views
	 * bound here by initViews are the ones the tasks update.
	 */
	final ChargeEntity chargeEntity = new ChargeEntity();
	/**
	 * Set to true only when the stored version differs from the running version code.
	 */
	Boolean needToUpdatePush = false;
	/**
	 * Sets up the entity, loads the active login from the database and picks the first layout;
	 * guest flags, bundle extras and queue checks are applied in the order below.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
		chargeEntity.setTimeoffset(app.getTime_offset());
		chargeEntity.getChargeInfo().context = this;
		chargeEntity.setContext(this);
		prefs = getSharedPreferences("com.galsanor", Context.MODE_PRIVATE);
		// A stored version that differs from the current version code, or no stored version at
		// all, stores the current code and opens the update pager; an unchanged version shows
		// nothing.
		if (prefs.contains("version")) {
			Log.e("did it go here?","yes");
			Integer version = prefs.getInt("version",0);
			if(!version.equals(NotificationTasks.getVersionCode(this))){
				needToUpdatePush = true;
				prefs.edit().putInt("version", NotificationTasks.getVersionCode(this)).commit();
				showUpdates();
			}

		} else {
			
			Log.e("did it go here?","no");
			
			
			prefs.edit().putInt("version", NotificationTasks.getVersionCode(this)).commit();
			showUpdates();

		}
		// The light font is loaded once here for the entity; the layout methods load their own
		// copies.
		chargeEntity.setSansLight(Typeface.createFromAsset(getApplicationContext().getAssets(), chargeEntity.getSans_light()));
		chargeEntity.setChargeService(new ChargeService(app.getRest_url(), getApplicationContext()));
		chargeEntity.setStationService(new StationService(app.getRest_url(), getApplicationContext()));
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());    	
		SQLiteDatabase db= dbHelper.getReadableDB();
		// Only the row flagged Active=1 matters; its Token, UserId, guest flag and expiry drive
		// the rest of onCreate.
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[] {});
		chargeEntity.setIsGuestAccount("2");  // default state in case of a database error
		// No active row leaves the guest flag at "2", skips services and layout setup, and only
		// shows a database-error toast.
		if (cur.moveToFirst()){ 
			Date now = new Date();
			Log.e("now",""+now.getTime());
			Log.e("exp date",""+cur.getLong(cur.getColumnIndex("accountExpiration")));
			chargeEntity.setToken(cur.getString(cur.getColumnIndex("Token")));
			chargeEntity.setUserId(cur.getString(cur.getColumnIndex("UserId")));
			// The guest flag is read from the fifth column (index 4) by position, not by name, so
			// this depends on the Authentication table's column order.
			chargeEntity.setIsGuestAccount(cur.getString(4));
			Log.e("DB isGuestAccount", cur.getString(4));
			// A guest whose accountExpiration (epoch milliseconds) is earlier than now is logged
			// out before anything else is loaded.
			if(chargeEntity.isGuestAccount().equals("1") && now.getTime() > cur.getLong(cur.getColumnIndex("accountExpiration"))){
				Log.e("LOGOUT","logout guest");
				logoutGuest();
			}
			// The profile service is built with the stored token; getVehicleInfo, isSavedLocation
			// and checkInQueue all send their requests through its client.
			chargeEntity.setProfileSvc(new RequestService(chargeEntity.getToken(), getApplicationContext()));
			chargeEntity.setBaseUrl(app.getRest_url());
			dbHelper.close();
			cur.close();
			initViews();
			Bundle bundle = getIntent().getExtras();
			// A "startGuestCharge" extra shows a loading screen and starts a session for the given
			// station at once, clearing any earlier completed session first.
			if (bundle != null  && bundle.containsKey("startGuestCharge")){
				setContentView(R.layout.whiteloadingscreen);
				chargeEntity.getTimeObject().completedSession = null;
				new ChargeAsyncTasks(this, chargeEntity).startChargeSession(bundle.getString("station_id"));
			}else{
				setContentView(R.layout.startchargescreenv2); 
			}
			// Coming from favorites looks up the passed qrCode as if it had been typed in.
			if (bundle != null  && bundle.containsKey("fromFavorites")){
				manualIdEntry(bundle.getString("qrCode"));
			}
			// An "isGuestAccount" extra overrides the value read from the database, so the checks
			// below use the caller's value.
			if (bundle != null  && bundle.containsKey("isGuestAccount")){
				chargeEntity.setIsGuestAccount(bundle.getString("isGuestAccount"));
				Log.e("setIsGuestAccount","bundle");
			}
			Log.e("isGuestAccount44",""+chargeEntity.isGuestAccount()); 
			// Vehicle data and queue membership are only fetched for non-guest accounts.
			if (!chargeEntity.isGuestAccount().equals("1")){
				getVehicleInfo(chargeEntity.getUserId());
				new ChargeAsyncTasks(this, chargeEntity).checkForUserInQueue(chargeEntity.getUserId());

			}
			// Runs for guests and non-guests alike, so a finished session is still shown on
			// return.
			new ChargeAsyncTasks(this, chargeEntity).checkForCompletedChargeSession();
			Log.e("TOKEN", chargeEntity.getToken().toString());       
		} else{
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
		initViews();
	}
	
	
	//get milesPerKwh from user profile
	public void getVehicleInfo(String userId) {

		chargeEntity.setMilesPerKwh(3.5);

		chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "users/" + userId, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {

				// The response body is decoded with the platform's default charset before JSON
				// parsing.
				String user_response = new String(response);

				try {
					JSONObject userProfile = new JSONObject(user_response);
					if (userProfile.has("vehicles")){
						JSONArray vehicleInfo = userProfile.getJSONArray("vehicles");
						// With an empty vehicles array or no vehicles key, the 3.5 default stays.
						if(vehicleInfo.length()>0){
							//only the first vehicle is used
							JSONObject vehicle = (JSONObject) vehicleInfo.get(0);
							chargeEntity.setMilesPerKwh(vehicle.getDouble("milesPerKwh"));
						}
					}
				} catch (JSONException e) {
				}

			}


			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// The toast and the logging are wrapped together, so an error while building the
				// log text (for example, a null error body) is swallowed.
				try {
					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
					Log.e("OnFailure!", new String(errorResponse));
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e("Error", sw.toString());
				} catch (Exception e2) {
				}
			}

		});
	}
	
	
	/**
	 * Wires the Enter key on the manual station-id box, which exists only in the manual-entry
	 * layout, to the same lookup as the submit button.
	 */
	public void setKeyboardListener(){
		final EditText stationID = (EditText)findViewById(R.id.stationIDBox);
		
		View.OnKeyListener enterKeyListener = new View.OnKeyListener(){
			
			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {
				// Only key-down is handled, so one Enter press triggers one lookup rather than
				// two; other keys return false and reach the EditText normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				switch (keycode) {
				case KeyEvent.KEYCODE_ENTER:
					manualIdEntry(stationID.getText().toString());
					return true;
				}
				return false;
			}
		};
	 
		stationID.setOnKeyListener(enterKeyListener);
	}

	/**
	 * Back navigation depends on which layout is showing. Views are tested by id: the presence of
	 * qrBtn marks the scan screen, and activeChargeLayout marks the charge screen.
	 */
	public void onBackPressed(){
		if (isSavedLocation == 1){
			finish();
		}else if (chargeEntity.isGuestAccount().equals("1")){
			if(getWindow().getDecorView().findViewById(R.id.activeChargeLayout) != null){
				moveTaskToBack(true);
			} else if(getWindow().getDecorView().findViewById(R.id.qrBtn) == null){
				loadQRscreen();
			} else{
				moveTaskToBack(true);
			}

		}else{
			// A signed-in user returns to the scan screen from any other layout, and only leaves
			// the activity from the scan screen itself.
			if(getWindow().getDecorView().findViewById(R.id.qrBtn) == null){
				loadQRscreen();			
			} else{
				super.onBackPressed();
			}
		}
	}

	/**
	 * Result codes, not request codes, choose the action, so the screens launched from here signal
	 * what to do next through the code they finish with.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("here result code", resultCode+" ");
		if (resultCode == RESULT_OK) {
			// RESULT_OK is taken to be a scanner result carrying the scanned text in SCAN_RESULT.
			String result = data.getStringExtra("SCAN_RESULT");
			// Handle successful scan
			
			chargeEntity.setStation_id(result.substring(result.lastIndexOf(":") + 2));
			manualIdEntry(chargeEntity.getStation_id().trim());
		}
		// Code 2 rechecks queue membership and returns to the scan screen.
		if(resultCode == 2){
			new ChargeAsyncTasks(this, chargeEntity).checkForUserInQueue(chargeEntity.getUserId());
			loadQRscreen();
		}
		// Code 3 returns to the scan screen and then looks up the qrCode it carries.
		if (resultCode == 3){
			loadQRscreen();
			Log.e("here","Activity result 3");
			for (String key: data.getExtras().keySet()){
				Log.d("myApplication", key + " is a key in the bundle");
			}
			String qrCode = data.getExtras().getString("qrCode"); 
			manualIdEntry(qrCode.trim());
		}
		// Code 5 only rechecks for a completed session; the info screens are launched with this
		// number as their request code.
		if(resultCode == 5){
			for (String key: data.getExtras().keySet()){
				Log.d("myApplication", key + " is a key in the bundle");
			}
			new ChargeAsyncTasks(this, chargeEntity).checkForCompletedChargeSession();
		}
		// Code 6 looks up a station only when a non-empty qrCode extra is present.
		if(resultCode == 6){
			Log.e("here","Activity result 6");
			Bundle extras = data.getExtras();
			Log.e("tempbudnle",extras.toString());
			Log.e("bool",""+extras.getString("qrCode"));
			//check for station first and then load charge screen. 
			if((extras.containsKey("qrCode") )&& !extras.getString("qrCode").isEmpty()){
				new ChargeAsyncTasks(this, chargeEntity).retrieveStation(this,extras.getString("qrCode"));
			}
		}
	}
	
	/**
	 * Binds the buttons of the station-details layout to onClick; each findViewById must succeed,
	 * so this is only valid once that layout is showing.
	 */
	public void initStartChargeButtons(){
		Button stationStartChargeBtn = (Button)findViewById(R.id.stationStartChargeBtn);
		stationStartChargeBtn.setOnClickListener(this);

		Button stationRequestAccessBtn = (Button)findViewById(R.id.stationRequestAccessBtn); 
		stationRequestAccessBtn.setOnClickListener(this);

		Button stationSetUpPaymentsBtn = (Button)findViewById(R.id.stationSetUpPaymentsBtn); 
		stationSetUpPaymentsBtn.setOnClickListener(this);

		Button addToQueueButton = (Button)findViewById(R.id.addToQueueButton);
		addToQueueButton.setOnClickListener(this);

		TextView scanBack = (TextView)findViewById(R.id.scanBack);
		scanBack.setOnClickListener(this);

		addLocation = (ImageView) findViewById(R.id.addLocation);
		addLocation.setOnClickListener(this);

		removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations);
		removeFromMyLocations.setOnClickListener(this);
		
		icon_user_review = (ImageView) findViewById(R.id.icon_user_review);
		icon_user_review.setOnClickListener(this);
	}
	
	/**
	 * Fetches the user's favorites and, when one has the given id, swaps the add-location icon for
	 * the remove button. The field is only raised to 1 here and never reset.
	 */
	public void isSavedLocation(final String locId) {
		chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "users/" + chargeEntity.getUserId() + "/favorites/", new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {

				String user_response = new String(response);
				try {
					JSONArray faves = new JSONArray(user_response);
					
					// Each favorite is compared by string id; a match sets the flag but the loop
					// continues over the rest.
					for (int i=0; i<faves.length(); i++){
						
						JSONObject fave = (JSONObject) faves.get(i);
						
						Log.e("fave id", fave.getString("id"));
						
						String faveId = fave.getString("id");
						
						if (faveId.equals(locId)){
							isSavedLocation = 1;
							
							removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations);
							removeFromMyLocations.setVisibility(View.VISIBLE);
							addLocation = (ImageView) findViewById(R.id.addLocation);
							addLocation.setVisibility(View.GONE);
							
						} 
						
					}
					
					// With no match, the add icon is shown if the current layout still has it,
					// since the response may arrive after a layout change.
					if (isSavedLocation < 1){
						addLocation = (ImageView) findViewById(R.id.addLocation);
						if (addLocation != null){
							addLocation.setVisibility(View.VISIBLE);
						}
					} 
				} catch (JSONException e1) {
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e1.printStackTrace(pw);
					Log.e("is saved location error", sw.toString());
				}

			}


			// A failed request changes nothing, so both controls keep their current visibility.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
			}
			
		});
	} 
	
	/**
	 * "hide" returns to the scan screen and shows the link for reopening the session. Any other
	 * value shows the session again and starts the completed-session, queue-membership and
	 * queue-group checks.
	 */
	public void clickActiveSession(String action) {
		if (action.equals("hide")){
			chargeEntity.setShowChargeSession(false);
			loadQRscreen();
			
			// Guests get the support link in place of the active-session link, the same split
			// initViews makes.
			if (chargeEntity.isGuestAccount().equals("1")){
				
				if (findViewById(R.id.txtViewActiveSession) != null) {
					txtViewActiveSession = (TextView) findViewById(R.id.txtViewActiveSession);
					txtViewActiveSession.setVisibility(View.GONE);
				}
				if (findViewById(R.id.txtSupport) != null) {
					txtSupport = (TextView) findViewById(R.id.txtSupport);
					txtSupport.setVisibility(View.VISIBLE);
					txtSupport.setOnClickListener(this);
				}
				
				
			}else{
				if (findViewById(R.id.txtViewActiveSession) != null) {
					txtViewActiveSession = (TextView) findViewById(R.id.txtViewActiveSession);
					txtViewActiveSession.setVisibility(View.VISIBLE);
					txtViewActiveSession.setOnClickListener(this);
				}
				if (findViewById(R.id.txtSupport) != null) {
					txtSupport = (TextView) findViewById(R.id.txtSupport);
					txtSupport.setVisibility(View.GONE);
				}
			}
			
		} else {
			// The flag is set before the async checks start, so they see the session as visible.
			chargeEntity.setShowChargeSession(true);
			new ChargeAsyncTasks(this, chargeEntity).checkForCompletedChargeSession();
			new ChargeAsyncTasks(this, chargeEntity).checkForUserInQueue(chargeEntity.getUserId());
			// shows viewQueueBtn on the scan screen while the user waits to rejoin a queue
			checkInQueue();

			
			// The hide and info buttons exist only on the charge layout, so they are wired only
			// when that layout is current.
			if (findViewById(R.id.btnHideActiveSession) != null) {
				btnHideActiveSession = (Button) findViewById(R.id.btnHideActiveSession);  
				btnHideActiveSession.setOnClickListener(this);
				
				Button costInfoButton = (Button)findViewById(R.id.costInfoButton);
				costInfoButton.setOnClickListener(this);
				Button powerMIlesInfoButton = (Button)findViewById(R.id.powerMIlesInfoButton);
				powerMIlesInfoButton.setOnClickListener(this);
				
				 
			}
			
		} 
	}
	
	/**
	 * Hides the popup layout whose id is editText2.
	 */
	public void closePopup() {
		RelativeLayout popup = (RelativeLayout) findViewById(R.id.editText2);
		popup.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the update pager, sliding it up over this screen while this screen stays still.
	 */
	public void showUpdates(){
		Intent openPager = new Intent(getApplicationContext(), PageViewActivity.class);
		startActivity(openPager);
		overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	}
	
	/**
	 * Central click handler for every layout: initViews and initStartChargeButtons register this
	 * activity on each clickable view, and a click is routed by the view's id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_closePopup:
			closePopup();
			break;
		case R.id.scanBack:
			// The back arrow on the station screen closes the activity when the station is a saved
			// location, otherwise it returns to scanning.
			if (isSavedLocation == 1){
				finish();
			} else { 
				loadQRscreen();
			} 
			break;
 
		case R.id.addLocation:
			// The Favorites helper receives both views so it can swap their visibility after
			// saving; startCharge is passed as held in the field.
			try {
				Favorites favorites = new Favorites();
				favorites.initVariables(this, chargeEntity.getLocationViewHolder().id);
				removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations);
				addLocation = (ImageView) findViewById(R.id.addLocation);
				favorites.addToMyLocations(chargeEntity.getLocationViewHolder().id, removeFromMyLocations, addLocation, startCharge);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break; 
		case R.id.icon_user_review:
			Log.e("locId", chargeEntity.locId);
			//load user review page
			Bundle b = new Bundle();
			b.putString("locId", chargeEntity.locId);
			Intent openUserReviews = new Intent(getApplicationContext(), UserReviews.class);
			openUserReviews.putExtras(b);
			startActivity(openUserReviews);
			
			break;
			
		case R.id.stationStartChargeBtn:
			Log.e("isPaid",""+chargeEntity.getIsPaid());
			// Guests go to a separate charge screen with the station id, station object and paid
			// flag; signed-in users start the session here.
			if(chargeEntity.isGuestAccount().equals("1")){  
				loadGuestChargeScreen(chargeEntity.getStation_id(), chargeEntity.getStationObject(), chargeEntity.getIsPaid());
			}else{ 
				// The button is disabled so a second tap cannot start another session while the
				// first request runs, and the old completed session is cleared so it is not shown
				// again.
				findViewById(R.id.stationStartChargeBtn).setEnabled(false);
				chargeEntity.getTimeObject().completedSession = null;
				startChargeSession(chargeEntity.getStation_id());
			}
			break;
		case R.id.stationRequestAccessBtn:
			// Asks for confirmation before opening the request-access screen with the location id
			// and company name.
			AlertDialog.Builder builderRequestAccess = new AlertDialog.Builder(this);
			builderRequestAccess.setMessage(R.string.chargeLblRequestAccessConfirm) 
			       .setCancelable(true)
			       .setPositiveButton(R.string.lblYes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Bundle bundle = new Bundle();
			        	   Intent intent = new Intent(getApplicationContext(), RequestAccess.class);
			        	   bundle.putString("id", chargeEntity.getLocId());
			        	   bundle.putString("name", chargeEntity.getRequestCompanyName());
			        	   intent.putExtras(bundle);
			        	   startActivity(intent);
			           }
			       })
			       .setNegativeButton(R.string.lblNo, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alertRequestAccess = builderRequestAccess.create();
			alertRequestAccess.show();
			break;

		case R.id.stationSetUpPaymentsBtn:
			Bundle bundleBilling = new Bundle();
			Log.e("user", chargeEntity.getUserId());
			bundleBilling.putString("userId",  chargeEntity.getUserId());
			Log.e("bb bundle", bundleBilling.toString());
			// Opens the billing editor with the user's id, then returns this activity to the scan
			// screen underneath it.
			startActivityForResult(new Intent(getApplicationContext(), EditBilling.class).putExtras(bundleBilling) ,RESULT_OK);
			loadQRscreen();
			break;
		case R.id.addToQueueButton:
			// Opens the queue screen for the current organization and queue, whose ids come from
			// checkInQueue.
			Bundle bundleAddToQueue = new Bundle();
			bundleAddToQueue.putString("org", chargeEntity.getOrgId());
			bundleAddToQueue.putString("queueId", chargeEntity.getQueueId());
			Intent  openAddToQueue = new Intent(this, QueueActivity.class);
			openAddToQueue.putExtras(bundleAddToQueue);
            startActivityForResult(openAddToQueue, ChargeEntity.QUEUE_REQUEST);
            break;
            
		case R.id.removeFromMyLocations:
			try {
				Favorites favorites = new Favorites();
				favorites.initVariables(Charge.this, chargeEntity.getLocationViewHolder().id);
				removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations);
				addLocation = (ImageView) findViewById(R.id.addLocation);
				favorites.removeLocation(chargeEntity.getLocationViewHolder().id, removeFromMyLocations, addLocation, startCharge);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;  
			
		case R.id.costInfoButton:
			// Both info screens are started with request code 5, and the stationId comes from the
			// entity's station holder.
			Log.e("cost info session", ""+chargeEntity.isActiveSession());
			Bundle bundle = new Bundle();
			bundle.putLong("stationId", chargeEntity.getStationIdHolder().id);
			bundle.putBoolean("isActiveCharge", chargeEntity.isActiveSession());
			Intent openPricingInfo = new Intent(getApplicationContext(), PricingPolicyInfoButton.class);
			openPricingInfo.putExtras(bundle);
			startActivityForResult(openPricingInfo, 5);
			break;
		
		case R.id.powerMIlesInfoButton:
			Log.e("power miles session", ""+chargeEntity.isActiveSession());
			Bundle bundleMileageInfo = new Bundle();
			bundleMileageInfo.putBoolean("isActiveCharge", chargeEntity.isActiveSession());
			Intent openMileageInfo = new Intent(getApplicationContext(), MileageInfoButton.class);
			openMileageInfo.putExtras(bundleMileageInfo);
			startActivityForResult(openMileageInfo, 5); 
			break;

		case R.id.stopChargeButton: 
			AlertDialog.Builder builderStopCharge = new AlertDialog.Builder(this);
			builderStopCharge.setMessage(R.string.chargeLblCancelChargeConfirm) 
			       .setCancelable(true)
			       .setPositiveButton(R.string.lblYes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           chargeEntity.getTimeObject().stop = true;
			           new ChargeAsyncTasks(Charge.this, chargeEntity).endChargeSession();
			           Log.e("Button",String.valueOf(chargeEntity.getTimeObject().stop));
			           }
			       })
			       .setNegativeButton(R.string.lblNo, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alertStopCharge = builderStopCharge.create();
			alertStopCharge.show();
			break;
			
		case R.id.doneButton:
			loadQRscreen();
			break;
			
		case R.id.btnHideActiveSession:
			clickActiveSession("hide");
			break;
		case R.id.chargeBack:
			loadQRscreen();
			break;
			
		// Reads the typed id into the entity, closes the soft keyboard, then runs the same lookup
		// used for scanned codes.
		case R.id.manaualStationIdSubmit:
			chargeEntity.setStation_id(chargeEntity.getManaualStationId().getText().toString());
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(chargeEntity.getManaualStationId().getWindowToken(), 0);
			manualIdEntry(chargeEntity.getStation_id());
			break;
		
		case R.id.txtViewActiveSession:
			Log.e("active session", "clicked");
			clickActiveSession("show");
			break;
		
		case R.id.txtSupport:
			Intent openSupport = new Intent(getApplicationContext(), CallSupport.class);
			startActivity(openSupport); 
			break;
			
		case R.id.viewQueueBtn:
			Bundle bundleQueue = new Bundle();
			Log.e("ORGid",chargeEntity.getOrgId().toString());
			Log.e("QUEUEid",chargeEntity.getQueueId().toString());
			bundleQueue.putString("org", chargeEntity.getOrgId());
			bundleQueue.putString("queueId", chargeEntity.getQueueId());
			Intent  openViewQueue = new Intent(this, QueueActivity.class);
			openViewQueue.putExtras(bundleQueue);
            startActivityForResult(openViewQueue, ChargeEntity.QUEUE_REQUEST);
            break;
					
		case R.id.qrCodeBtn:
			Intent openScanner = new Intent(this, ZBarScannerActivity.class);
			startActivityForResult(openScanner, ChargeEntity.ZBAR_QR_SCANNER_REQUEST);
			break;
			
		// Switching to the manual-entry layout needs initViews and the Enter-key listener again,
		// because the old views are gone.
		case R.id.manualStationBtn:
			setContentView(R.layout.manaulidentry);
			initViews();
			setKeyboardListener();
			break;
			
		case R.id.myLocationsBtn:
			Intent openFavorites = new Intent(getApplicationContext(), Favorites.class);
			startActivity(openFavorites);
			break;
		case R.id.btnExitGuestMode:
			// Guest logout is confirmed first; on yes, the stored login is deleted and the login
			// screen opens.
			AlertDialog.Builder builderLogout = new AlertDialog.Builder(this);
			builderLogout.setMessage(getApplicationContext().getString(R.string.profileLblLogoutConfirm)) 
			       .setCancelable(true)
			       .setPositiveButton(getApplicationContext().getString(R.string.lblYes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           logoutGuest();
			           }
			       })
			       .setNegativeButton(getApplicationContext().getString(R.string.lblNo), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alertLogout = builderLogout.create();
			alertLogout.show();
			break;
		default:
			break;
			
		}
	}


	/**
	 * Hides the soft keyboard only when some view has focus, since the window token comes from the
	 * focused view.
	 */
	public static void hideSoftKeyboard(Charge activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    if (activity.getCurrentFocus() != null){
	    inputMethodManager.hideSoftInputFromWindow(
	        activity.getCurrentFocus().getWindowToken(), 0);
	    }
	}
		  
	/**
	 * Rebuilds the scan screen: new layout, keyboard closed, fonts applied, then initViews so the
	 * entity and click handlers point at the new views.
	 */
	public void loadQRscreen(){
		setContentView(R.layout.startchargescreenv2); 
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());    	
		SQLiteDatabase db= dbHelper.getReadableDB();
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[] {});
		dbHelper.close();
		cur.close();
		hideSoftKeyboard(this);
		// Light and regular are applied to the labels below; the bold font is created but not
		// used.
		Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), chargeEntity.getSans_light());
		Typeface sansRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), chargeEntity.getSans_regular());
		Typeface.createFromAsset(getApplicationContext().getAssets(), chargeEntity.getSans_bold());
		((TextView)findViewById(R.id.scanQRCodeLabel)).setTypeface(sansLight);
		((TextView)findViewById(R.id.statioIdLabel)).setTypeface(sansLight);
		((TextView)findViewById(R.id.swipeFobLabel)).setTypeface(sansLight);
		((TextView)findViewById(R.id.chargeManualEntryLabel)).setTypeface(sansRegular);
		((TextView)findViewById(R.id.chargeManualEntryLabel)).setTypeface(sansRegular);
		((TextView)findViewById(R.id.chargeScanLabel)).setTypeface(sansRegular);

		initViews();
	}
	
	/**
	 * Switches the charge screen to the completed state and shows how long ago the session ended.
	 * Without an endTime the end is taken as now, which gives an empty "ago" text.
	 */
	public void loadDoneScreen(JSONObject completedSession){
		Long endTime =System.currentTimeMillis();
		try {
			if (completedSession.has("endTime")){
				DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
				String tempEndTime = completedSession.getString("endTime");
				// The time offset is appended to the endTime text because the no-millis ISO format
				// needs a zone designator to parse.
				tempEndTime = tempEndTime + chargeEntity.getTimeoffset();
				Date endTimeDate = parser.parseDateTime(tempEndTime).toDate();
				endTime =  endTimeDate.getTime();
			}
			TextView chargeStatusText = (TextView) findViewById(R.id.chargingStatus);
			LinearLayout chargingLayout = (LinearLayout) findViewById(R.id.chargingStatusLayout);
			ImageView chargingIcon = (ImageView) findViewById(R.id.chargingStatusIcon);
			chargeStatusText.setText(R.string.chargeLblChargeCompleted);
			chargingIcon.setImageResource(R.drawable.charge_completed_status_icon);
			chargingLayout.setBackgroundColor(getResources().getColor(R.color.arrow_color));
			chargeEntity.getStopButton().setVisibility(View.GONE);
			chargeEntity.getDoneButton().setVisibility(View.VISIBLE);
			// The elapsed time is now minus the end time, and the end time itself is used for the
			// date when more than seven days have passed.
			chargeEntity.getCompletedTimeAgo().setText(getTimeAway(System.currentTimeMillis()-endTime,endTime));
			chargeEntity.getCompletedLayout().setVisibility(View.VISIBLE);
		} catch (Exception e){}
	}
	
	/**
	 * Binds whatever views the current layout has to the entity and to onClick. Each block checks
	 * that its view exists first, because the same method serves the scan, manual-entry and charge
	 * layouts.
	 */
	public void initViews(){
		Typeface sansLight = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_light());
		Typeface sansRegular = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_regular());
		Typeface.createFromAsset(getAssets(), chargeEntity.getSans_bold());
		
		if (findViewById(R.id.btn_closePopup) != null) {
			ImageView btn_closePopup = (ImageView)findViewById(R.id.btn_closePopup);  
			btn_closePopup.setOnClickListener(this);
		}
		if (findViewById(R.id.qr) != null) {
			chargeEntity.setQr((Button)findViewById(R.id.qr));  
			chargeEntity.getQr().setOnClickListener(this);
		}
		if(findViewById(R.id.manualIdButton) != null){
			chargeEntity.setManual_entry_button((Button)findViewById(R.id.manualIdButton));
			chargeEntity.getManual_entry_button().setOnClickListener(this);
		}
		if (findViewById(R.id.manualId) != null){
			chargeEntity.setManaul_entry_text((EditText)findViewById(R.id.manualId));  
			  chargeEntity.getManaul_entry_text().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Check if the event is a key down and if the key is the enter key
						boolean returnvalue = false;
					    // Enter on key-down submits the manual id and hides the keyboard;
					    // consuming the event stops a second handling.
					    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					        manualIdEntry(chargeEntity.getManaul_entry_text().getText().toString());
					    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(chargeEntity.getManaul_entry_text().getWindowToken(), 0);
							returnvalue = true;
					    } 
					    return returnvalue;
					}
					});
		}
		// The exit-guest button is shown and clickable only for guests and hidden for everyone
		// else.
		if (findViewById(R.id.btnExitGuestMode) != null){  
			if (chargeEntity.isGuestAccount().equals("1")){
				btnExitGuestMode = (Button)findViewById(R.id.btnExitGuestMode);  
				btnExitGuestMode.setVisibility(View.VISIBLE);
				btnExitGuestMode.setOnClickListener(this);
			}else{
				btnExitGuestMode = (Button)findViewById(R.id.btnExitGuestMode);  
				btnExitGuestMode.setVisibility(View.GONE);
			}
		}
		
		if (findViewById(R.id.scanQRCodeLabel) != null) {
			((TextView)findViewById(R.id.scanQRCodeLabel)).setTypeface(sansLight);  
		}
		if (findViewById(R.id.scanQRCodeLabel) != null) {
			((TextView)findViewById(R.id.statioIdLabel)).setTypeface(sansLight);
		}
		if (findViewById(R.id.scanQRCodeLabel) != null) {
			((TextView)findViewById(R.id.swipeFobLabel)).setTypeface(sansLight);
		}
		if (findViewById(R.id.duration) != null) {
			chargeEntity.setDuration((TextView)findViewById(R.id.duration)); 
			chargeEntity.getDuration().setTypeface(sansRegular);
		}
		if (findViewById(R.id.qrCodeBtn) != null) {
			chargeEntity.setQrButton((LinearLayout)findViewById(R.id.qrCodeBtn));  
			chargeEntity.getQrButton().setOnClickListener(this);
		}
		// Guests see the support link and not the active-session link, and signed-in users see the
		// reverse; clickActiveSession("hide") applies the same rule.
		if (chargeEntity.isGuestAccount().equals("1")){
			
			if (findViewById(R.id.txtViewActiveSession) != null) {
				txtViewActiveSession = (TextView) findViewById(R.id.txtViewActiveSession);
				txtViewActiveSession.setVisibility(View.GONE);
			}
			if (findViewById(R.id.txtSupport) != null) {
				txtSupport = (TextView) findViewById(R.id.txtSupport);
				txtSupport.setVisibility(View.VISIBLE);
				txtSupport.setOnClickListener(this);
			}
			
		}else{
			if (findViewById(R.id.txtViewActiveSession) != null) {
				txtViewActiveSession = (TextView) findViewById(R.id.txtViewActiveSession);
				txtViewActiveSession.setVisibility(View.VISIBLE);
				txtViewActiveSession.setOnClickListener(this);
			}
			if (findViewById(R.id.txtSupport) != null) {
				txtSupport = (TextView) findViewById(R.id.txtSupport);
				txtSupport.setVisibility(View.GONE);
			}
		}
		if (findViewById(R.id.viewQueueBtn) != null) {
			viewQueueBtn = (LinearLayout) findViewById(R.id.viewQueueBtn);
			viewQueueBtn.setOnClickListener(this);
		}
		if (findViewById(R.id.viewActiveQueueLbl) != null) {
			viewActiveQueueLbl = (TextView) findViewById(R.id.viewActiveQueueLbl);
			viewActiveQueueLbl.setTypeface(sansLight);
		}
		if (findViewById(R.id.swipeFobLabel) != null) {
			swipeFobLabel = (TextView) findViewById(R.id.swipeFobLabel);
			swipeFobLabel.setTypeface(sansLight);
		}
		if(findViewById(R.id.manualStationBtn) != null){
			chargeEntity.setManualStationButton((LinearLayout)findViewById(R.id.manualStationBtn));
			chargeEntity.getManualStationButton().setOnClickListener(this);
		}
		// Guests have no favorites, so the my-locations button is hidden for them instead of
		// wired.
		if(findViewById(R.id.myLocationsBtn) != null){
			if (chargeEntity.isGuestAccount().equals("1")){
				chargeEntity.setMyLocationsButton((LinearLayout)findViewById(R.id.myLocationsBtn));
				chargeEntity.getMyLocationsButton().setVisibility(View.GONE);
			}else{
				chargeEntity.setMyLocationsButton((LinearLayout)findViewById(R.id.myLocationsBtn));
				chargeEntity.getMyLocationsButton().setOnClickListener(this);
			}
		}
		if (findViewById(R.id.chargeCompanyName) != null) {
			chargeEntity.setCompanyName((TextView)findViewById(R.id.chargeCompanyName));
			chargeEntity.getCompanyName().setTypeface(sansRegular);
			chargeEntity.getCompanyName().setTypeface(sansRegular);	
		}
		if (findViewById(R.id.chargeCost) != null) {
			chargeEntity.setChargeCost((TextView)findViewById(R.id.chargeCost));
		}
		if (findViewById(R.id.chargeAddress) != null) {
			chargeEntity.setAddress((TextView)findViewById(R.id.chargeAddress));
			chargeEntity.getAddress().setTypeface(sansLight);
		}
		if (findViewById(R.id.chargeSationName) != null) {
			chargeEntity.setStationName((TextView)findViewById(R.id.chargeSationName));
			chargeEntity.getStationName().setTypeface(sansLight);
		}
		if (findViewById(R.id.powerLevelImage) != null) {
			chargeEntity.setStationPoweLevel((ImageView)findViewById(R.id.powerLevelImage));
		}
		if (findViewById(R.id.stopChargeButton) != null) {
			chargeEntity.setStopButton((Button)findViewById(R.id.stopChargeButton));
			chargeEntity.getStopButton().setOnClickListener(this);
		}
		if (findViewById(R.id.chargeBack) != null) {
			chargeEntity.setChargeBack((TextView)findViewById(R.id.chargeBack));
			chargeEntity.getChargeBack().setOnClickListener(this);
			chargeEntity.getChargeBack().setTypeface(sansLight);
		}
		
		if (findViewById(R.id.manaualStationIdSubmit) != null) {
			chargeEntity.setStationIdSubmit((Button)findViewById(R.id.manaualStationIdSubmit));
			chargeEntity.getStationIdSubmit().setOnClickListener(this);
		}
		if (findViewById(R.id.stationIDBox) != null) {
			chargeEntity.setManaualStationId((EditText)findViewById(R.id.stationIDBox));
		}
		// The kWh label marks the charge layout, so the other labels of that layout are assumed
		// present with it.
		if (findViewById(R.id.kWHLabel) != null) {
			((TextView)findViewById(R.id.kWHLabel)).setTypeface(sansLight);  
			((TextView)findViewById(R.id.timeLabel)).setTypeface(sansLight);
			((TextView)findViewById(R.id.dollarsign)).setTypeface(sansLight);
			((TextView)findViewById(R.id.paymentMethod)).setTypeface(sansLight);
			((TextView)findViewById(R.id.milesLabel)).setTypeface(sansLight);
			((TextView)findViewById(R.id.durationTitle)).setTypeface(sansRegular);  
			((TextView)findViewById(R.id.CostTile)).setTypeface(sansRegular);  
			((TextView)findViewById(R.id.PowerTitle)).setTypeface(sansRegular);  
			((TextView)findViewById(R.id.MIlesAddedTitle)).setTypeface(sansRegular);  
		}
		// bound on every layout; the views may be null when not present
		chargeEntity.setActiveChargeLayout((LinearLayout)findViewById(R.id.activeChargeLayout));
		// The timer object writes to the same power and miles views as the entity, so both must be
		// refreshed after each layout change; on layouts without them all four references become
		// null.
		chargeEntity.setPowerUsed((TextView)findViewById(R.id.kWh_added));
		chargeEntity.setMilesAdded((TextView)findViewById(R.id.Miles_added));
		chargeEntity.getTimeObject().power = chargeEntity.getPowerUsed();
		
		chargeEntity.getTimeObject().miles = chargeEntity.getMilesAdded();
		if (findViewById(R.id.stationRequestAccessBtn) != null){
			chargeEntity.setRequestAccessButton((Button)findViewById(R.id.stationRequestAccessBtn));
			chargeEntity.getRequestAccessButton().setOnClickListener(this);
		}
		if (findViewById(R.id.costInfoButton) != null){
			chargeEntity.setPriceInfoButton((Button)findViewById(R.id.costInfoButton));
			chargeEntity.getPriceInfoButton().setOnClickListener(this);
			chargeEntity.setPowerInfoButton((Button)findViewById(R.id.powerMIlesInfoButton));
			chargeEntity.getPowerInfoButton().setOnClickListener(this);
		}
		//charge complete 
		if (findViewById(R.id.chargeStaredLayout) != null){
			((TextView)findViewById(R.id.chargeStartedText)).setTypeface(sansLight);
			((TextView)findViewById(R.id.startedTimeAgo)).setTypeface(sansLight);
			((TextView)findViewById(R.id.chargeCompletedText)).setTypeface(sansLight);
			((TextView)findViewById(R.id.completedTimeAgo)).setTypeface(sansLight);
			((TextView)findViewById(R.id.disconnectedTimeAgo)).setTypeface(sansLight);
			((TextView)findViewById(R.id.disconnectedText)).setTypeface(sansLight);
			chargeEntity.setStartedLayout((LinearLayout)findViewById(R.id.chargeStaredLayout));
			chargeEntity.setCompletedLayout((LinearLayout)findViewById(R.id.chargeEndedLayout));
			chargeEntity.setStartedTimeAgo((TextView)findViewById(R.id.startedTimeAgo));
			chargeEntity.setCompletedTimeAgo((TextView)findViewById(R.id.completedTimeAgo));
			chargeEntity.setDisconnectedLayout((LinearLayout)findViewById(R.id.disconnectedLayout));
			chargeEntity.setDisconnectedTimeAgo((TextView)findViewById(R.id.disconnectedTimeAgo));
			chargeEntity.setDoneButton((Button)findViewById(R.id.doneButton));
			chargeEntity.getDoneButton().setOnClickListener(this);
		}
		
		// The hide-session button is hidden for guests and wired only for signed-in users.
		if (findViewById(R.id.btnHideActiveSession) != null) {
            if (chargeEntity.isGuestAccount().equals("1")){
            	btnHideActiveSession = (Button) findViewById(R.id.btnHideActiveSession);  
            	btnHideActiveSession.setVisibility(View.GONE);
	    	}else{
	    		btnHideActiveSession = (Button) findViewById(R.id.btnHideActiveSession);  
	    		btnHideActiveSession.setVisibility(View.VISIBLE);
	    		btnHideActiveSession.setOnClickListener(this);
	    	}
	    }
	}
	
	/**
	 * Loads the queue group and records its id and organization id in the entity for the queue
	 * screens. It then shows the view-queue button and hides both station entry buttons only while
	 * the user is still waiting.
	 */
	public void checkInQueue(){

		Log.e("url charge",  chargeEntity.getBaseUrl() + "queueGroups");

		chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "queueGroups", new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {

				try {
					boolean currentDriver = false;
					boolean waitingInQueue = false;
					Log.e("ququre repsonce", new String(response));
					JSONObject queueGroup = new JSONObject(new String(response));
					Log.e("queue ID Info" , queueGroup.getString("id"));
					// The queue and organization ids are stored before the error check, so a
					// response missing either field throws and is caught below without changing
					// any view.
					chargeEntity.setQueueId(queueGroup.getString("id"));
					
					JSONObject org = queueGroup.getJSONObject("organization");
					Log.e("org ID Info" , org.getString("id"));
					chargeEntity.setOrgId(org.getString("id"));
					
					if (!queueGroup.has("error")){
						JSONArray queue = queueGroup.getJSONArray("queue");
						// Only this user's entries count. CURRENT marks the user as current
						// driver; CHARGING or COMPLETED clears waiting; any other status sets it.
						// A later entry for the same user overrides an earlier one.
						for (int i=0; i<queue.length(); i++){
							JSONObject driver = queue.getJSONObject(i);
							JSONObject user = driver.getJSONObject("user");
							if (user.getString("id").equals(chargeEntity.getUserId())){
								if (driver.getString("status").equals("CURRENT")){
									currentDriver = true;
								} else if (driver.getString("status").equals("CHARGING") 
										|| driver.getString("status").equals("COMPLETED")) {
									Log.e("cahrging", currentDriver+" ");
									waitingInQueue = false;
								} else {
									waitingInQueue = true;
									
								}
							}
						}
						
						Log.e("queue 1 repsonce", currentDriver+" ");
						// Here the three views are used without null checks, so this branch
						// expects the scan layout to be showing.
						if (waitingInQueue) {
							
							LinearLayout viewQueueBtn = (LinearLayout) findViewById(R.id.viewQueueBtn);
							viewQueueBtn.setVisibility(View.VISIBLE);
							LinearLayout qrCodeBtn = (LinearLayout) findViewById(R.id.qrCodeBtn);
							qrCodeBtn.setVisibility(View.GONE);
							LinearLayout manualStationBtn = (LinearLayout) findViewById(R.id.manualStationBtn);
							manualStationBtn.setVisibility(View.GONE);
							
						} else {
							if (findViewById(R.id.viewQueueBtn) != null) {
								LinearLayout viewQueueBtn = (LinearLayout) findViewById(R.id.viewQueueBtn);
								viewQueueBtn.setVisibility(View.GONE);
							}
							LinearLayout qrCodeBtn = (LinearLayout) findViewById(R.id.qrCodeBtn);
							qrCodeBtn.setVisibility(View.VISIBLE);
							LinearLayout manualStationBtn = (LinearLayout) findViewById(R.id.manualStationBtn);
							manualStationBtn.setVisibility(View.VISIBLE);
						}
						Log.e("queue new String(bytes)", new String(response));	
					} 

				} catch (Exception e){
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw);
					Log.e("Error", sw.toString());

				}
			}



			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				try {
					// A failed request only logs; a null body makes new String throw, and that is
					// swallowed here.
					Log.e("Failure", "Onnn Failure!" + new String(errorResponse), e);

					new JSONObject(new String(errorResponse));

				} catch (Exception e2) {
				}
			}

		});
	}
	
	/**
	 * The single entry point for station lookup by id, used by scanning, typed entry, favorites
	 * and the Enter key.
	 */
	public void manualIdEntry(String station_id){
		new ChargeAsyncTasks(this, chargeEntity).retrieveStation(this,station_id);
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Without an active connected network nothing happens: no session request and no message.
	 */
	public void startChargeSession(String station_id){
		Log.e("station id start charge", station_id);
		if (isNetworkAvailable()) {
			new ChargeAsyncTasks(this, chargeEntity).startChargeSession(station_id);
		} 
	}
	
	/**
	 * Hands the station id, paid flag and raw station object text to the guest charge screen.
	 */
	public void loadGuestChargeScreen(String station_id, String stationObject, boolean isPaid){
		Bundle guestChargeBundle = new Bundle();
		Log.e("guest bundle stationID",station_id);
		guestChargeBundle.putString("station_id", station_id);
		guestChargeBundle.putBoolean("isPaid", isPaid);
		guestChargeBundle.putString("stationObject", stationObject);
		startActivity(new Intent(getApplicationContext(), GuestCharge.class).putExtras(guestChargeBundle));
	}
	/**
	 * Turns an elapsed time in milliseconds into the largest non-zero unit with a singular or
	 * plural label. Over seven days it formats the given start time with the localized date
	 * pattern instead.
	 */
	public String getTimeAway(Long timeAgo, Long startTime){
		Date start_time = new Date(startTime);
		String time_since="";
		// Each unit subtracts the larger ones. For 150000 ms: days 0, hours 0, minutes 2, so the
		// result is "2 " plus the minutes-ago label.
		long days = TimeUnit.MILLISECONDS.toDays(timeAgo);
		long hours = TimeUnit.MILLISECONDS.toHours(timeAgo)-( 24*days);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(timeAgo)-( 24*days*60) - (60*hours);
		// Seconds is used only when days, hours and minutes are all zero, and then it equals the
		// whole seconds count; zero or negative input gives an empty string.
		long seconds = TimeUnit.MILLISECONDS.toSeconds(timeAgo) - ((24*days*60) + (60*hours) + (60*minutes)); 
		// Exactly seven days still takes the "days ago" branch; only eight or more switches to a
		// date.
		if (days > 7){
			String datePattern = getApplicationContext().getString(R.string.lblDateFormat); 
			SimpleDateFormat simpleDate =  new SimpleDateFormat(datePattern);
			time_since = simpleDate.format(start_time);
		} else {
			if (days > 0){
				if(days == 1){
					time_since = days +" "+ getApplicationContext().getString(R.string.profileLblDayAgo);
				} else {
					time_since = days +" "+ getApplicationContext().getString(R.string.profileLblDaysAgo);
				}
			} else {
				if (hours > 0){
					if(hours == 1){
						time_since = hours+" "+ getApplicationContext().getString(R.string.profileLblHourAgo);
					} else {
						time_since = hours+" "+ getApplicationContext().getString(R.string.profileLblHoursAgo);
					}
				} else {
					if (minutes > 0){
						if(minutes == 1){
							time_since = minutes+" "+ getApplicationContext().getString(R.string.profileLblMinuteAgo);
						} else {
							time_since = minutes+" "+ getApplicationContext().getString(R.string.profileLblMinutesAgo);
						}
					} else {
						if (seconds > 0){
							if(seconds == 1){
								time_since = seconds+" "+ getApplicationContext().getString(R.string.profileLblSecondAgo);
							} else {
								time_since = seconds+" "+ getApplicationContext().getString(R.string.profileLblSecondsAgo);
							}
						}else{
							time_since = "";
						}
					}
				}
			}
		}
		return time_since;
	}
		
	/**
	 * Stops pending async callbacks, deletes the active login row and disables the push service
	 * component. It then opens the login screen with CLEAR_TOP and finishes this activity.
	 */
	public void logoutGuest(){
		try {
			ChargeAsyncTasks.mHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			Log.e("com.galsanor","can't stop handler");
		}
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());    	
		SQLiteDatabase db= dbHelper.getwrtieableDB();
		db.execSQL("DELETE from Authentication where Active=1");
		
		ComponentName component = new ComponentName(getApplicationContext(), GCMIntentService.class);
        // Disabling the service component with DONT_KILL_APP stops it from starting for later push
        // messages without ending the running process.
        getApplicationContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        int status = getApplicationContext().getPackageManager().getComponentEnabledSetting(component);
        Log.e("disabeled", status+" ");
		
		
		Intent intent = new Intent(getApplicationContext(),Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		// Each return to the screen reruns the "show" path, refreshing completed-session and queue
		// state.
		super.onResume();
		clickActiveSession("show");
	}

	@Override
	protected void onPause() {
		// Pending handler callbacks and the shared static timer are stopped so nothing updates
		// this screen while it is paused. Any exception from them is ignored so super.onPause
		// always runs.
		try {
			ChargeAsyncTasks.mHandler.removeCallbacksAndMessages(null);
			ChargeEntity.timer.cancel();
		} catch (Exception e) {
		}
	    super.onPause();
	    GalsaNorApplication.activityPaused();
	}
	
	@Override
	protected void onDestroy() {
		// Same cleanup as onPause, repeated in case the activity is destroyed with callbacks still
		// queued.
		try {
			ChargeAsyncTasks.mHandler.removeCallbacksAndMessages(null);
			ChargeEntity.timer.cancel();
		} catch (Exception e) {
		}
	    super.onDestroy();
	    GalsaNorApplication.activityPaused();
	}
}
