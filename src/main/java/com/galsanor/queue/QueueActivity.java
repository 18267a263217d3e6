/*
 * Shows one queue group of charging stations to the logged-in user and lets them join, leave,
 * accept a charge, wait or skip. onCreate reads the organization and queue ids from the intent,
 * and the token and user id from the active row of the local Authentication table. It then builds
 * the request service and starts a poll in which getQueueInfo refetches the group every 20
 * seconds. Each fetch recomputes the user's position and status, fills the labels, sets which
 * buttons are visible and stores the action URLs that the button handlers later post to. Polling
 * stops in onPause, onDestroy and onBackPressed and restarts in onResume.
 */
package com.galsanor.queue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.charge.Charge;
import com.galsanor.charge.ChargeEntity;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class QueueActivity extends Activity implements View.OnClickListener{
	
	//declare button views
    private TextView backButton;
    /**
     * Shown by getQueueInfo only when the user is neither queued nor a current driver, and hidden
     * again after a successful add.
     */
    private Button addtoQueueButton;
    private Button acceptButton;
    private Button removeButton;
    private Button waitButton;
    private Button skipButton;
    /**
     * The three info icons, like the two extra info views wired in initViews, each open Disclaimer
     * with a different messageType extra.
     */
    private ImageView acceptinfoButton;
    private ImageView waitinfoButton;
    private ImageView skipinfoButton;
    
    //create instance of charge entity
    final ChargeEntity chargeEntity = new ChargeEntity();
    
    /**
     * Built only when an active login row exists, so it stays null otherwise; onResume relies on
     * that null to skip polling.
     */
    private RequestService profileSvc;
    private String baseUrl;
    private String token;
    private String orgId;
    private String queueId;
    /**
     * Seeded from the intent extras, then overwritten by every poll in which the user's id is
     * found in the queue; the two flags are never both set true by the poll.
     */
    private boolean inQueueState;
    private boolean acceptChargeState;
    /**
     * Compared with Long.equals against current-driver ids, but as a decimal string against queue
     * entry ids.
     */
    private Long userId;
    /**
     * Set from the intent's position extra or from the returnVal of a successful add.
     */
    private int position;
    //queue urls
    private String addToQueueUrl;
    /**
     * These action URLs, together with addToQueueUrl, stay null until a successful getQueueInfo
     * copies them from the queueing plugin's actionUrlPairs; a button pressed before that builds
     * its request URL from baseUrl plus "null".
     */
    private String removeFromQueueUrl;
    private String acceptUrl;
    private String waitUrl;
    private String skipUrl;
    
    
    
    /**
     * Created with the activity on the main thread, so every posted run of the poll executes on
     * the UI thread.
     */
    Handler mHandler = new Handler();

    /**
     * Fetches immediately, then reposts itself 20000 ms later, which gives a 20-second poll that
     * lasts until stopRepeatingTask removes the pending post.
     */
    Runnable mHandlerTask = new Runnable()
    {
         @Override 
         public void run() { 
        	 
             getQueueInfo();
              
             // Each direct call to run() adds one more delayed post; removeCallbacks in
             // stopRepeatingTask clears every pending post of this runnable at once.
             mHandler.postDelayed(mHandlerTask, 20000);
         }
    };

	/**
	 * Order matters: the extras and the login row must be read before initViews and the first
	 * poll, because the poll's URL and the user matching depend on orgId, queueId, token and
	 * userId.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.queue_root);
        
        try {
        	// If the intent carries no extras, getExtras() returns null and the exception is
        	// caught, leaving both ids null and both state flags false.
        	orgId = getIntent().getExtras().getString("org");
        	queueId = getIntent().getExtras().getString("queueId");
        	// currentlyInQueue takes priority; currentDriver is read only when that key is absent,
        	// so at most one of the two flags is seeded here.
        	if(getIntent().getExtras().containsKey("currentlyInQueue")) {
        		inQueueState = getIntent().getExtras().getBoolean("currentlyInQueue");
        		position = getIntent().getExtras().getInt("position");
        		Log.e("IN QUEUE", "IN QUEUE");
        	} else if(getIntent().getExtras().containsKey("currentDriver")) {
        		acceptChargeState = getIntent().getExtras().getBoolean("currentDriver");
        	}
        	
        } catch(Exception e) {e.printStackTrace();}
        
        // Only the first row with Active=1 is used; its Token authenticates every request and its
        // UserId identifies the user in queue responses.
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		
		final SQLiteDatabase db = dbHelper.getReadableDB();
		String query = "Select * from Authentication where Active=1";

		final Cursor cur = db.rawQuery(query,new String[]{});

		// With no active login, no views get listeners and no poll starts; the user only sees the
		// database error toast.
		if (cur.moveToFirst()) {
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getLong(cur.getColumnIndex("UserId"));
			
			dbHelper.close();
			cur.close();
			
			// The cast requires the application object to be GalsaNorApplication, which supplies
			// the REST base URL prepended to every request path.
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			baseUrl = app.getRest_url();
			profileSvc = new RequestService(token, getApplicationContext());
        
        	initViews();
        	// Runs the first fetch right away; onResume, which follows onCreate, starts a second
        	// chain.
        	startRepeatingTask();

		} else {
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so the first fetch happens in onCreate and another
        // one here. Without an active login there is no request service and no poll.
        if (profileSvc != null)
        	startRepeatingTask();
	}

	/**
	 * Calls run() directly, so the first request goes out now rather than after the 20-second
	 * delay.
	 */
	void startRepeatingTask() 
	{
	    mHandlerTask.run(); 
	}

	/**
	 * Only cancels future posts; a request already sent still reaches its success or failure
	 * handler.
	 */
	void stopRepeatingTask() 
	{
	    mHandler.removeCallbacks(mHandlerTask);
	}
	
	/**
	 * Every control shares this activity as its click listener, and onClick tells them apart by
	 * view id.
	 */
	public void initViews() {
		// back button pressed
		backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		addtoQueueButton = (Button) findViewById(R.id.addToQueueButton);
		addtoQueueButton.setOnClickListener(this);
		
		waitButton = (Button) findViewById(R.id.waitQueueButton);
		waitButton.setOnClickListener(this);
		
		removeButton = (Button) findViewById(R.id.removeFromQueueButton);
		removeButton.setOnClickListener(this);
		
		skipButton = (Button) findViewById(R.id.skipPositionButton);
		skipButton.setOnClickListener(this);
		
		acceptButton = (Button) findViewById(R.id.acceptChargeButton);
		acceptButton.setOnClickListener(this);
		
		acceptinfoButton = (ImageView) findViewById(R.id.acceptInfo);
		acceptinfoButton.setOnClickListener(this);
		
		waitinfoButton = (ImageView) findViewById(R.id.waitInfo);
		waitinfoButton.setOnClickListener(this);
		
		skipinfoButton = (ImageView) findViewById(R.id.skipInfo);
		skipinfoButton.setOnClickListener(this);
		
		// These two info views are not kept in fields because nothing but their click handling
		// needs them.
		findViewById(R.id.waitTimeInfo).setOnClickListener(this);
		findViewById(R.id.maxChargeInfo).setOnClickListener(this);
	}
	
	/**
	 * Stops the poll before finishing so no further fetch is posted for a closing screen; the wait
	 * and skip success handlers and the poll's error path also leave through here, returning the
	 * default canceled result.
	 */
	@Override
	public void onBackPressed()
	{
		stopRepeatingTask();	
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Stopping the poll here as well covers exits that bypass onBackPressed, such as finish()
	 * after a remove or an accept.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stopRepeatingTask();
	}
	
	/**
	 * Pausing stops the poll so no requests run while another screen, such as Disclaimer, is in
	 * front; onResume restarts it.
	 */
	@Override
	public void onPause(){
        super.onPause();
        stopRepeatingTask();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backButton:
				Log.e("back button","go");
				QueueActivity.this.onBackPressed();
				break;
	        case R.id.addToQueueButton:
	        	// The URL comes from the last successful poll, so it may be null if no poll has
	        	// succeeded yet.
	        	addUserToQueue(addToQueueUrl);
	        	break;
	        case R.id.acceptChargeButton:
	        	acceptUserInQueue(acceptUrl);
	        	break;
	        case R.id.acceptInfo:
	        	// Each info target opens Disclaimer with its own messageType: acceptInfo,
	        	// skipInfo, waitInfo, estWait or maxWait.
	        	Bundle b = new Bundle();
		    	b.putString("messageType","acceptInfo");
		    	Intent i = new Intent(this, Disclaimer.class);
	            i.putExtras(b);
	            startActivity(i);
	        	break;
	        case R.id.skipPositionButton:
	        	skipUserInQueue(skipUrl);
	        	break;
	        case R.id.skipInfo:
	        	Bundle b2 = new Bundle();
		    	b2.putString("messageType","skipInfo");
		    	Intent i2 = new Intent(this, Disclaimer.class);
	            i2.putExtras(b2);
	            startActivity(i2);
	        	break;
	        case R.id.waitQueueButton:
	        	Log.e("here", "here");
	        	AlertDialog.Builder alert = new AlertDialog.Builder(this);

	        	alert.setTitle("Rejoin Queue Later");
	        	alert.setMessage("Rejoin queue after a period of time(mins)");

	        	// Set an EditText view to get user input 
	        	final EditText input = new EditText(this);
	        	// Raw input type asks for a numeric keyboard without filtering what is pasted, so
	        	// parsing below can still fail.
	        	input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	        	alert.setView(input);

	        	alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {

	        		// Empty or non-numeric text leaves 0, and the request is still sent; for
	        		// example, a blank field posts reAddMins 0.
	        		int readdMins = 0;
	        		try {
	        			readdMins= Integer.parseInt(input.getText().toString());
	        		}catch(Exception e) {}

	        		// Cancel does nothing, so the wait request is sent only from Submit.
	        		waitUserInQueue(waitUrl,readdMins);
	        	}
	        	});

	        	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	}
	        	});

	        	alert.show();
	        	break;
	        case R.id.waitInfo:
	        	Bundle b3 = new Bundle();
		    	b3.putString("messageType","waitInfo");
		    	Intent i3 = new Intent(this, Disclaimer.class);
	            i3.putExtras(b3);
	            startActivity(i3);
	        	break;
	        case R.id.waitTimeInfo:
	        	Bundle b4 = new Bundle();
		    	b4.putString("messageType","estWait");
		    	Intent i4 = new Intent(this, Disclaimer.class);
	            i4.putExtras(b4);
	            startActivity(i4);
	        	break;
	        case R.id.maxChargeInfo:
	        	Bundle b5 = new Bundle();
		    	b5.putString("messageType","maxWait");
		    	Intent i5 = new Intent(this, Disclaimer.class);
	            i5.putExtras(b5);
	            startActivity(i5);
	        	break;
	        case R.id.removeFromQueueButton:
	        	removeUserFromQueue(removeFromQueueUrl);
	        	break;
    	}
	}
	
	/**
	 * GETs organizations/{orgId}/queueGroups/{queueId}, then walks the currentDrivers, queue and
	 * stationList arrays in turn to update the state flags, labels, button visibility and stored
	 * action URLs.
	 */
	@SuppressWarnings("deprecation")
	public void getQueueInfo(){
		 final QueueActivity activity = this;
		 Log.e("url",baseUrl+"organizations/"+orgId+"/queueGroups/"+queueId);
		 profileSvc.getClient().get(baseUrl +"organizations/"+orgId+"/queueGroups/"+queueId,new AsyncHttpResponseHandler(){
        
		 @Override
		 public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
		     String response = new String(bytes);
		     // The fonts are loaded from asset paths held by ChargeEntity on every successful
		     // poll.
		     Typeface lightSans = Typeface.createFromAsset(getAssets(),
		                     chargeEntity.getSans_light());
		     Typeface regularSans = Typeface.createFromAsset(getAssets(),
                 			chargeEntity.getSans_regular());
		     Typeface boldSans = Typeface.createFromAsset(getAssets(),
         				chargeEntity.getSans_bold());
		     // Starts false on each poll, so a user dropped from currentDrivers loses the accept
		     // controls unless the queue marks them CURRENT.
		     boolean currentDriver = false;
		     try {
		    	 JSONObject queueGroup = new JSONObject(response);
		    	 // A body with an error key is skipped silently: nothing on screen changes and the
		    	 // poll keeps running.
		    	 if (!queueGroup.has("error")) {
		    	 	Log.e("queue response",response);
		    	 	JSONArray stationList = queueGroup.getJSONArray("stationList");
		    	 	JSONArray queue = null;
		    	 	JSONArray currentDriversArray = null;
		    	 	// queue and currentDrivers are optional; when a key is missing its array stays
		    	 	// null and that step is skipped, while a missing stationList throws into the
		    	 	// outer catch.
		    	 	try {
		    	 		queue = queueGroup.getJSONArray("queue");
		    	 	}catch(Exception e) {}
		    	 	try {
		    	 		currentDriversArray = queueGroup.getJSONArray("currentDrivers");
		    	 		Log.e("currentDriversArray", currentDriversArray.toString());
		    	 	}catch(Exception e) {
		    	 		Log.e("currentDriverArray","none");
		    	 	}
		    	 	
		    	 	//currentdrivers
		    	 	if(currentDriversArray != null) {
		    	 		// The user counts as a current driver when any entry's user.id equals
		    	 		// userId; duplicates simply set the flag again.
		    	 		for(int i=0;i<currentDriversArray.length();i++){
		    	 			JSONObject currentDriverItem = currentDriversArray.getJSONObject(i);
		    	 			JSONObject user = currentDriverItem.getJSONObject("user");
		    	 			Long currentDriverUserId = user.getLong("id");
		    	 			if(currentDriverUserId.equals(userId)){
		    	 				currentDriver = true;
		    	 			}
		    	 		}
		    	 	} 
		    	 	
		    	 	
		    	 	Log.e("currentDriver", (currentDriver)+"");
		    	 	
		    	 	boolean reachedUser = false;
		    	 	String userIdString = String.valueOf(userId);
		    	 	int queuePosition = 0;
		    	 	// Counts entries up to and including the user's, skipping CHARGING and CURRENT
		    	 	// ones; for statuses CHARGING, WAITING, CURRENT, WAITING (user), WAITING the
		    	 	// count is 2. If the user is absent, every non-charging, non-current entry is
		    	 	// counted.
		    	 	if(queue != null){
				    	for(int i=0;i<queue.length();i++){
							JSONObject driver = queue.getJSONObject(i);
							JSONObject user = driver.getJSONObject("user");
							Log.e("queueu Driver status", driver.getString("status").toString());
							Log.e("queueu User", user.toString());
							if(reachedUser == false){
								if(!driver.getString("status").equals("CHARGING") && !driver.getString("status").equals("CURRENT")) {
									queuePosition++;
								}
							}
							Log.e("queuePosition", queuePosition+"");
							// A CURRENT status means the user may accept a charge now; any other
							// status means they are still waiting. When the user is not found,
							// both flags keep their previous values.
							if(user.getString("id").equals(userIdString)){
								if(driver.getString("status").equals("CURRENT")){
									acceptChargeState = true;
									inQueueState = false;
								} else {
									acceptChargeState = false;
									inQueueState = true;
								}
								reachedUser = true;
								Log.e("reached User", "true");
							}
						}
		    	 	}
		    	 	
		    	 	Log.e("final queue position", queuePosition+"");
			    	
		    		((TextView)findViewById(R.id.queueNumDrivers)).setText(queuePosition+"");
					((TextView)findViewById(R.id.queueNumDrivers)).setTypeface(regularSans);

					// Only the first station is used, because the loop ends with a break; an empty
					// stationList leaves the labels and buttons unchanged.
					for(int i=0; i<stationList.length(); i++){
						JSONObject station = (JSONObject) stationList.get(i);
						JSONObject location = station.getJSONObject("location");
						JSONObject organization = location.getJSONObject("organization");
						
						//company name and loc
						((TextView)findViewById(R.id.queueCompanyName)).setText(organization.getString("name"));
						((TextView)findViewById(R.id.queueCompanyName)).setTypeface(boldSans);
						((TextView)findViewById(R.id.queueLocationName)).setText(location.getString("name"));
						((TextView)findViewById(R.id.queueLocationName)).setTypeface(regularSans);
						
						//address
						String fullAddress = location.getString("address") + "\n"+location.getString("city")+" ,"+location.getString("state")+" "+location.getString("zipcode");
						((TextView)findViewById(R.id.queueAddress)).setText(fullAddress);
						((TextView)findViewById(R.id.queueAddress)).setTypeface(regularSans);
						
						//button group
						//if queue
						Log.e("station queue", station.toString());
						Log.e("reached User", reachedUser+"");
						// Waiting users get Remove and no accept controls; users who may accept,
						// or are current drivers, get the accept layout plus Remove; all others
						// get Add.
						if(inQueueState){
							Log.e("IN QUEUE","IN QUEUE");
							removeButton.setVisibility(View.VISIBLE);
							findViewById(R.id.acceptLayout).setVisibility(View.GONE);
						}else{
							if(acceptChargeState || (currentDriver)){
								findViewById(R.id.acceptLayout).setVisibility(View.VISIBLE);
								removeButton.setVisibility(View.VISIBLE);
							} else if(reachedUser){
								removeButton.setVisibility(View.VISIBLE);
							} else{
								Log.e("Num in queue",queuePosition+"");
								addtoQueueButton.setVisibility(View.VISIBLE);
								findViewById(R.id.acceptLayout).setVisibility(View.GONE);
								removeButton.setVisibility(View.GONE);
								
							}
						}
						
						//estimated wait time
						if(acceptChargeState){
							((TextView)findViewById(R.id.queueWaitTime)).setText("0:00");
						} else{
							// estWaitTime is split by 60 with the remainder padded to two digits,
							// so 125 shows as 2:05 and 130 as 2:10; users who may accept see 0:00.
							if(queueGroup.getInt("estWaitTime")%60 <10){
								((TextView)findViewById(R.id.queueWaitTime)).setText(queueGroup.getInt("estWaitTime")/60 + ":0"+queueGroup.getInt("estWaitTime")%60);
							} else {
								((TextView)findViewById(R.id.queueWaitTime)).setText(queueGroup.getInt("estWaitTime")/60 + ":"+queueGroup.getInt("estWaitTime")%60);
							}
						}
						
						((TextView)findViewById(R.id.queueWaitTime)).setTypeface(regularSans);
						
						//maxcharge
						if(station.has("stationPlugins")){
							// Only the plugin whose pluginId is evcloud.plugins.feature.queueing
							// supplies maxCharge and the action URLs; maxCharge uses the same
							// split by 60, so 90 shows as 1:30.
							JSONArray plugins = station.getJSONArray("stationPlugins");
							
							for(int j=0;j<plugins.length();j++){
								JSONObject plugin = plugins.getJSONObject(j);
								if(plugin.getString("pluginId").equals("evcloud.plugins.feature.queueing")){
									JSONArray actionUrlPairs = plugin.getJSONArray("actionUrlPairs");
									JSONObject props = plugin.getJSONObject("properties");
									Log.e("props", props.toString());
									if(props.getInt("maxCharge")%60 <10){
										((TextView)findViewById(R.id.queueMaxChargeTime)).setText(props.getInt("maxCharge")/60 + ":0"+props.getInt("maxCharge")%60);
									} else {
										((TextView)findViewById(R.id.queueMaxChargeTime)).setText(props.getInt("maxCharge")/60 + ":"+props.getInt("maxCharge")%60);
									}
									
									((TextView)findViewById(R.id.queueMaxChargeTime)).setTypeface(regularSans);
									
									// Maps each known action name to its URL field;
									// getStationStats and unknown names are ignored, and a field
									// keeps its earlier value when its action is missing.
									for(int actionUrlCount=0; actionUrlCount< actionUrlPairs.length(); actionUrlCount++){
										JSONObject action = actionUrlPairs.getJSONObject(actionUrlCount); 
										if(action.getString("action").equals("getStationStats")) {
											// station stats are not used on this screen
										} else if(action.getString("action").equals("addUserToQueue")){
											 addToQueueUrl = action.getString("url");
										} else if(action.getString("action").equals("removeFromQueuePosition")){
											 removeFromQueueUrl = action.getString("url");
										} else if(action.getString("action").equals("acceptQueueStart")){
											 acceptUrl = action.getString("url");
										} else if(action.getString("action").equals("changeStatustoWait")){
											 waitUrl = action.getString("url");
										} else if(action.getString("action").equals("skipQueuePosition")){
											 skipUrl = action.getString("url");
										}
									}
									// Stops at the first matching plugin, so a second queueing
									// plugin is never read.
									break;
								}
							}						
						}
						// Leaves the station loop after the first station.
						break;
					}
					
				 }
		    	 
			 }catch(Exception e){
				 // Any parse failure, such as a missing stationList, estWaitTime or required
				 // location field, logs the stack trace, shows the empty-queue toast and leaves
				 // through onBackPressed, which also stops the poll.
				 StringWriter sw = new StringWriter();
				 PrintWriter pw = new PrintWriter(sw);
				 e.printStackTrace(pw);
				 Log.e("Error", sw.toString());     
				 Toast.makeText(activity, "The queue is currently empty", Toast.LENGTH_LONG).show();
				 onBackPressed();
			 }
		 }
		        
		 // A failed request is only logged; the screen keeps its last values and the next poll
		 // still runs.
		 @Override
		 public void onFailure(int statusCode, Header[] headers,
		                    byte[] bytes, Throwable e) {
		      try{
		      	   Log.e("OnFailure!",e.getMessage());
		      	   StringWriter sw = new StringWriter();
		      	   PrintWriter pw = new PrintWriter(sw);
		      	   e.printStackTrace(pw);
		      	   Log.e("Error", sw.toString());
		      }catch(Exception ex){
		    	  
		      }
	         		
		 }
	      });
	}

	/**
	 * POSTs a JSON body holding only queueGroupId; on success the response must contain a
	 * returnVal array, and parse errors are logged.
	 */
	public void getQueueDetails(String actionUrl) {
		 try {
			 Log.e("url",baseUrl+actionUrl);
			 JSONObject jsonParams = new JSONObject();
			 jsonParams.put("queueGroupId",queueId);
			 StringEntity entity = new StringEntity(jsonParams.toString());
			 final QueueActivity activity = this;
			 profileSvc.getClient().post(this, baseUrl + actionUrl, entity, "application/json",new AsyncHttpResponseHandler(){
			        
			 @Override
			 public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			     String response = new String(bytes);
			     
			     try {
			    	 Typeface lightSans = Typeface.createFromAsset(getAssets(),
			                     chargeEntity.getSans_light());
			    	 Typeface regularSans = Typeface.createFromAsset(getAssets(),
                     			chargeEntity.getSans_regular());
					 Log.e("queuegroupdetails",response);
					 
					 JSONObject resObj = new JSONObject(response);
					 JSONArray queueCharges = resObj.getJSONArray("returnVal");
					 
				} catch(Exception e) {
					StringWriter sw = new StringWriter();
			    	PrintWriter pw = new PrintWriter(sw);
			    	e.printStackTrace(pw);
			    	Log.e("Error", sw.toString());
				}
			 }
			        
			 @Override
			 public void onFailure(int statusCode, Header[] headers,
			                    byte[] bytes, Throwable e) {
			      try{
			    	   Log.e("OnFailure!",e.getMessage());
			    	   StringWriter sw = new StringWriter();
			    	   PrintWriter pw = new PrintWriter(sw);
			    	   e.printStackTrace(pw);
			    	   Log.e("Error", sw.toString());
			      }catch(Exception ex){
			    	  
			      }
		         		
			}
			        
			});
		 } catch(Exception ex) {}
	}
	
	public void addUserToQueue(String actionUrl) {
		 try {
			 Log.e("url",baseUrl+actionUrl);
			 JSONObject jsonParams = new JSONObject();
			 // The body carries queueGroupId and userId, as do the remove, accept, wait and skip
			 // requests below.
			 jsonParams.put("queueGroupId",queueId);
			 jsonParams.put("userId", userId);
			 StringEntity entity = new StringEntity(jsonParams.toString());
			 final QueueActivity activity = this;
			 final ProgressDialog dialog = new ProgressDialog(this);
			 dialog.setMessage("Adding to Queue...");
			 dialog.show();
			 profileSvc.getClient().post(this, baseUrl + actionUrl, entity, "application/json",new AsyncHttpResponseHandler(){
			        
			 @Override
			 public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			     String response = new String(bytes);
			     
			     try {
					 // The progress dialog is dismissed first in both callbacks, so it closes even
					 // when the response cannot be parsed.
					 dialog.dismiss();
			    	 Typeface lightSans = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_light());
			    	 Typeface regularSans = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_regular());
			    	 
			    	 Log.e("add to queue",response);
			    	 JSONObject addedToQueueResponse = new JSONObject(response);
			    	 // Only a status of SUCCESS counts; any other status shows the generic error
			    	 // toast and leaves the state unchanged.
			    	 if(addedToQueueResponse.getString("status").equals("SUCCESS")){
			    		 Toast.makeText(activity, "You have been added to the Queue", Toast.LENGTH_LONG).show();
			    		 inQueueState = true;
			    		 addtoQueueButton.setVisibility(View.GONE);
			    		 // returnVal must be an int here; if it is not, the exception is logged
			    		 // after the state flag and button have already changed, so the immediate
			    		 // refresh is skipped.
			    		 position = addedToQueueResponse.getInt("returnVal");
			    		 //update queue info
			    		 getQueueInfo();
			    	 } else {
				    	 Toast.makeText(activity, "There was an error adding you to the queue", Toast.LENGTH_LONG).show();
			    	 }
			    	
				} catch(Exception e) {
					StringWriter sw = new StringWriter();
			    	PrintWriter pw = new PrintWriter(sw);
			    	e.printStackTrace(pw);
			    	Log.e("Error", sw.toString());
				}
			 }
			        
			 @Override
			 public void onFailure(int statusCode, Header[] headers,
			                    byte[] bytes, Throwable e) {
				 // Error bodies are expected to be JSON with a statusMessage; an unreadable or
				 // missing body shows no toast and ends quietly.
				 dialog.dismiss();
			      try {
			    	  JSONObject returnVal = new JSONObject(new String(bytes));
			    	  Toast.makeText(activity, returnVal.getString("statusMessage"), Toast.LENGTH_LONG).show();
			    	  Log.e("Failure", "OnFailure!" + new String(bytes), e);
			      } catch (Exception e2) {
			    	  
			      }
			}
			        
			});
		 } catch(Exception ex) {}
	}
	
	public void removeUserFromQueue(String actionUrl) {
		 try {
			 Log.e("url",baseUrl+actionUrl);
			 JSONObject jsonParams = new JSONObject();
			 jsonParams.put("queueGroupId",queueId);
			 jsonParams.put("userId", userId);
			 StringEntity entity = new StringEntity(jsonParams.toString());
			 final QueueActivity activity = this;
			 final ProgressDialog dialog = new ProgressDialog(this);
			 dialog.setMessage("Removing from Queue...");
			 dialog.show();
			 profileSvc.getClient().post(this, baseUrl + actionUrl, entity, "application/json",new AsyncHttpResponseHandler(){
			        
			 @Override
			 public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			     String response = new String(bytes);
			     
			     try {
					 dialog.dismiss();
			    	 Typeface lightSans = Typeface.createFromAsset((activity.getAssets()), chargeEntity.getSans_light());
			    	 Typeface regularSans = Typeface.createFromAsset((activity.getAssets()), chargeEntity.getSans_regular());
			    	 
			    	 Log.e("removed from queue",response);
			    	 JSONObject removedFromQueueResponse = new JSONObject(response);
			    	 // On SUCCESS the activity finishes with result code 2 and an empty intent;
			    	 // the poll is then stopped by onPause and onDestroy.
			    	 if(removedFromQueueResponse.getString("status").equals("SUCCESS")){
			    		 Toast.makeText(activity, "You have been Removed from the Queue", Toast.LENGTH_LONG).show();
			    		
			    		//exit page
			            Intent resultIntent = new Intent();
			            setResult(2,resultIntent);
			            QueueActivity.this.finish();
			            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			    		
			            
			    	 } else {
				    	 Toast.makeText(activity, "There was an error removing you from the queue", Toast.LENGTH_LONG).show();
			    	 }
			    	
				} catch(Exception e) {
					StringWriter sw = new StringWriter();
			    	PrintWriter pw = new PrintWriter(sw);
			    	e.printStackTrace(pw);
			    	Log.e("Error", sw.toString());
				}
			 }
			        
			 @Override
			 public void onFailure(int statusCode, Header[] headers,
			                    byte[] bytes, Throwable e) {
				 dialog.dismiss();
			      try {
			    	  JSONObject returnVal = new JSONObject(new String(bytes));
			    	  Toast.makeText(activity, returnVal.getString("statusMessage"), Toast.LENGTH_LONG).show();
			    	  Log.e("Failure", "OnFailure!" + new String(bytes), e);
			      } catch (Exception e2) {
			    	  
			      }
			}
			        
			});
		 } catch(Exception ex) {}
	}
	
	public void acceptUserInQueue(String actionUrl) {
		 try {
			 Log.e("url",baseUrl+actionUrl);
			 JSONObject jsonParams = new JSONObject();
			 jsonParams.put("queueGroupId",queueId);
			 jsonParams.put("userId", userId);
			 Log.e("userId",userId + " ");
			 StringEntity entity = new StringEntity(jsonParams.toString());
			 final QueueActivity activity = this;
			 final ProgressDialog dialog = new ProgressDialog(this);
			 dialog.setMessage(getApplicationContext().getString(R.string.chargeLblAcceptingChargeAndMakingReservation));
			 dialog.show();
			 profileSvc.getClient().post(this, baseUrl + actionUrl, entity, "application/json",new AsyncHttpResponseHandler(){
			        
			 @Override
			 public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			     String response = new String(bytes);
			     
			     try {
			    	 
			    	 // The local ChargeEntity is marked as not first opened before the response is
			    	 // parsed, so this happens even when acceptance fails.
			    	 chargeEntity.setFirstOpened(false);
					 dialog.dismiss();
			    	 Typeface lightSans = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_light());
			    	 Typeface regularSans = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_regular());
			    	 
			    	 Log.e("accept queue",response);
			    	 JSONObject acceptToChargeResponse = new JSONObject(response);
			    	 if(acceptToChargeResponse.getString("status").equals("SUCCESS")){
			    		 // A successful accept must return returnVal.port.qrCode; the code is
			    		 // shown in the toast and handed back in the result.
			    		 JSONObject returnVal = acceptToChargeResponse.getJSONObject("returnVal");
			    		 JSONObject thisPort = returnVal.getJSONObject("port");
			    		 Toast.makeText(activity, getApplicationContext().getString(R.string.chargeLblYourReservationHasBeenMadeFor) + " " + thisPort.getString("qrCode"), Toast.LENGTH_LONG).show();
			    		
			    		//exit page
			            Intent resultIntent = new Intent();
			            Bundle b = new Bundle();
			            b.putString("qrCode", thisPort.getString("qrCode"));
			            resultIntent.putExtras(b);
			            // Result code 3 with the qrCode extra tells the caller a reservation was
			            // made, as opposed to code 2 from a removal.
			            setResult(3,resultIntent);
			            QueueActivity.this.finish();
			            
			            Log.e("finsihed activity",  "returning with activity");
			            
			    	 } else {
				    	 Toast.makeText(activity, getApplicationContext().getString(R.string.chargeLblErrorAcceptingPosition), Toast.LENGTH_LONG).show();
			    	 }
			    	
				} catch(Exception e) {
					StringWriter sw = new StringWriter();
			    	PrintWriter pw = new PrintWriter(sw);
			    	e.printStackTrace(pw);
			    	Log.e("Error", sw.toString());
				}
			 }
			        
			 @Override
			 public void onFailure(int statusCode, Header[] headers,
			                    byte[] bytes, Throwable e) {
				 dialog.dismiss();
			      try {
			    	  JSONObject returnVal = new JSONObject(new String(bytes));
			    	  Toast.makeText(activity, returnVal.getString("statusMessage"), Toast.LENGTH_LONG).show();
			    	  Log.e("Failure", "OnFailure!" + new String(bytes), e);
			    	  // Charge opens only when the error body parses and has a statusMessage,
			    	  // since an earlier exception skips this step.
			    	  Intent openDefaultScreen = new Intent(getApplicationContext(),Charge.class);
				      startActivity(openDefaultScreen);
				      
			      } catch (Exception e2) {
			    	  
			      }
			}
			        
			});
		 } catch(Exception ex) {}
	}
	
	/**
	 * POSTs queueGroupId, userId and reAddMins, then leaves the screen on SUCCESS so the user is
	 * no longer shown as queued here.
	 */
	public void waitUserInQueue(String actionUrl, int reAddmins) {
		 try {
			 Log.e("url",baseUrl+actionUrl);
			 JSONObject jsonParams = new JSONObject();
			 jsonParams.put("queueGroupId",queueId);
			 jsonParams.put("userId", userId);
			 int minsToWait = reAddmins;
			 // Values below 1 are sent as 0; for example, -5 becomes 0 and 15 stays 15.
			 if(minsToWait > 0) {
				 jsonParams.put("reAddMins", (minsToWait));
			 } else {
				 jsonParams.put("reAddMins", 0);
			 }
			 
			 StringEntity entity = new StringEntity(jsonParams.toString());
			 final QueueActivity activity = this;
			 final ProgressDialog dialog = new ProgressDialog(this);
			 dialog.setMessage("Removing to re-add later...");
			 dialog.show();
			 profileSvc.getClient().post(this, baseUrl + actionUrl, entity, "application/json",new AsyncHttpResponseHandler(){
			        
			 @Override
			 public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			     String response = new String(bytes);
			     
			     try {
					 dialog.dismiss();
			    	 Typeface lightSans = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_light());
			    	 Typeface regularSans = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_regular());
			    	 
			    	 Log.e("removed from queue",response);
			    	 JSONObject waitToReAddResponse = new JSONObject(response);
			    	 // On SUCCESS, leaving through onBackPressed stops the poll and returns the
			    	 // default canceled result rather than a result code.
			    	 if(waitToReAddResponse.getString("status").equals("SUCCESS")){
			    		 Toast.makeText(activity, "You have will be re-added to the queue after the time you set.", Toast.LENGTH_LONG).show();
			    		
			    		//exit page
			            
			            QueueActivity.this.onBackPressed();
			    		
			            
			    	 } else {
				    	 Toast.makeText(activity, "There was an error with setting you up to be re-added", Toast.LENGTH_LONG).show();
			    	 }
			    	
				} catch(Exception e) {
					StringWriter sw = new StringWriter();
			    	PrintWriter pw = new PrintWriter(sw);
			    	e.printStackTrace(pw);
			    	Log.e("Error", sw.toString());
				}
			 }
			        
			 @Override
			 public void onFailure(int statusCode, Header[] headers,
			                    byte[] bytes, Throwable e) {
				 dialog.dismiss();
			      try {
			    	  JSONObject returnVal = new JSONObject(new String(bytes));
			    	  Toast.makeText(activity, returnVal.getString("statusMessage"), Toast.LENGTH_LONG).show();
			    	  Log.e("Failure", "OnFailure!" + new String(bytes), e);
			      } catch (Exception e2) {
			    	  
			      }
			}
			        
			});
		 } catch(Exception ex) {}
	}
	
	/**
	 * POSTs queueGroupId and userId to the skip URL and, on SUCCESS, leaves the screen the same
	 * way the wait action does.
	 */
	public void skipUserInQueue(String actionUrl) {
		 try {
			 Log.e("url",baseUrl+actionUrl);
			 JSONObject jsonParams = new JSONObject();
			 jsonParams.put("queueGroupId",queueId);
			 jsonParams.put("userId", userId);
			 
			 StringEntity entity = new StringEntity(jsonParams.toString());
			 final QueueActivity activity = this;
			 final ProgressDialog dialog = new ProgressDialog(this);
			 dialog.setMessage("Moving you back one spot...");
			 dialog.show();
			 profileSvc.getClient().post(this, baseUrl + actionUrl, entity, "application/json",new AsyncHttpResponseHandler(){
			        
			 @Override
			 public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			     String response = new String(bytes);
			     
			     try {
					 dialog.dismiss();
			    	 Typeface lightSans = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_light());
			    	 Typeface regularSans = Typeface.createFromAsset(getAssets(), chargeEntity.getSans_regular());
			    	 
			    	 Log.e("removed from queue",response);
			    	 JSONObject skipPositionResponse = new JSONObject(response);
			    	 // Any status other than SUCCESS keeps the screen open and shows an error
			    	 // toast, and the next poll shows the unchanged position.
			    	 if(skipPositionResponse.getString("status").equals("SUCCESS")){
			    		 Toast.makeText(activity, "You have been skipped", Toast.LENGTH_LONG).show();
			    		
			    		//exit page
			            
			    		 QueueActivity.this.onBackPressed();
			            
			    	 } else {
				    	 Toast.makeText(activity, "There was an error skipping you", Toast.LENGTH_LONG).show();
			    	 }
			    	
				} catch(Exception e) {
					StringWriter sw = new StringWriter();
			    	PrintWriter pw = new PrintWriter(sw);
			    	e.printStackTrace(pw);
			    	Log.e("Error", sw.toString());
				}
			 }
			        
			 @Override
			 public void onFailure(int statusCode, Header[] headers,
			                    byte[] bytes, Throwable e) {
				 dialog.dismiss();
			      try {
			    	  JSONObject returnVal = new JSONObject(new String(bytes));
			    	  Toast.makeText(activity, returnVal.getString("statusMessage"), Toast.LENGTH_LONG).show();
			    	  Log.e("Failure", "OnFailure!" + new String(bytes), e);
			      } catch (Exception e2) {
			    	  
			      }
			}
			        
			});
		 } catch(Exception ex) {}
	}
}
