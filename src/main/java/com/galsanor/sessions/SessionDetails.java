/*
 * Shows the details of one charge session. onCreate reads the active login's token from local
 * SQLite and builds the request client. populateSessionInfo then fetches the session named by the
 * intent's "sessionId" extra and fills the timeline, energy, cost and payment views. It also
 * starts a second request, retrieveLocationbyId, for the station's company and address. Both
 * responses arrive through asynchronous handlers that write into views looked up by initViews, so
 * initViews has to run before any request. baseUrl and sessionSvc, set in onCreate, are shared by
 * both requests, and stationIdHolder carries the loaded station to the price button in onClick.
 */
package com.galsanor.sessions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.infobuttons.MileageInfoButton;
import com.galsanor.infobuttons.PricingPolicyInfoButton;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One listener serves the back, price and stats buttons; onClick tells them apart by view id.
 */
public class SessionDetails extends Activity implements View.OnClickListener
{
	private TextView comapnyName;
	private TextView duration;
	private TextView stationName;
	private ImageView powerLevel;
	private TextView address;
	private TextView cost;
	private TextView power;
	private TextView milesAdded;
	private TextView paymentMethod;
	private LinearLayout startedLayout;
	private LinearLayout completedLayout;
	private TextView startedTimeAgo;
	private TextView completedTimeAgo;
	private LinearLayout disconnectedLayout;
	private TextView disconnectedTimeAgo;
	private TextView backButton;
	private Button priceInfoButton;
	private Button powerInfoButton;
	private ImageView locationInfoButton;
	/**
	 * Asset paths handed to Typeface.createFromAsset in initViews; only the light and regular
	 * faces are loaded there.
	 */
	String sans_light = "fonts/OpenSansLight.ttf";
	String sans_regular = "fonts/OpenSansRegular.ttf";
	String sans_bold = "fonts/OpenSansBold.ttf";
	private String baseUrl;
	private RequestService sessionSvc;
	/**
	 * Filled by the station-location callback, which sets only its id from the response.
	 */
	final locationViewContainer locationViewHolder = new locationViewContainer();
	/**
	 * Null until a session response has parsed through to its last step; onClick checks it before
	 * opening pricing.
	 */
	final StationId stationIdHolder = new StationId();
	LinearLayout chargeStatusLayout;
	ImageView chargeStatusIcon;
	TextView chargeStatusText;
	/**
	 * Zone suffix read from the application object and appended to every server timestamp before
	 * ISO parsing.
	 */
	private String timeOffset;
	
	class StationId
	{
		Long id;
	}

	class locationViewContainer
	{
		String id; 
		double latitude;
		double longitude;
	}

	/**
	 * Taken from the active Authentication row in onCreate; the token is what authorizes the
	 * requests.
	 */
	private String token;
	private String userId;


	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
 			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
 	        this.setContentView(R.layout.sessiondetails);
 	        initViews();
 	        
 	        // The cast requires the manifest's application class to be GalsaNorApplication.
 	        GalsaNorApplication app =  (GalsaNorApplication)getApplicationContext();
 	        // Read before any request starts, because the response handlers append it to each
 	        // timestamp they parse.
 	        timeOffset=app.getTime_offset();
 	        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
 	        SQLiteDatabase db = dbHelper.getReadableDB(); 
	        // Only the first row with Active=1 is used. An empty result skips the branch below and
	        // leaves baseUrl and sessionSvc null.
	        Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
	        if (cur.moveToFirst()) 
 	        {
	        	token=cur.getString(cur.getColumnIndex("Token")); 
 	        	userId=cur.getString(cur.getColumnIndex("UserId"));
				    baseUrl = app.getRest_url();
					// Both populateSessionInfo and retrieveLocationbyId issue their GETs through
					// this client, so it has to exist before either is called.
					sessionSvc = new RequestService(token, getApplicationContext());
			        dbHelper.close();
 	        	cur.close();
 	        }
 	        else
 	        {
 	        	dbHelper.close();
 	        	cur.close();
 	        	// The screen still proceeds to the request below, which then fails on the null
 	        	// client.
 	        	Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG);
 	        	toast.show();
 	        }

				try
				{
					// A missing extras bundle, or the null sessionSvc left by the empty-table
					// branch, throws here; the empty catch then leaves every view at its layout
					// default.
					populateSessionInfo (this.getIntent().getExtras().getString ("sessionId"));
					
					
				}
				catch (Exception ex)
				{
				
				}
	    }

	 		
		//TO POPULATE THE CHARGE SESSION DETAILS
		public void populateSessionInfo (String sessionId) {
			final ProgressDialog dialog = new ProgressDialog(this);
			String url = null;
			// baseUrl is concatenated as is, so it has to end with the path separator for this URL
			// to be well formed.
			url = baseUrl + "chargeSessions/" +sessionId;
			Log.e("url",url);
			SimpleDateFormat dateFormat = new SimpleDateFormat("DD:hh:mm:ss");
			 sessionSvc.getClient().get(url, new AsyncHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = new String(responseBody);
					Long  startTime,endTime;
						// Everything below shares one try: the first missing key or unparsable
						// time aborts the rest, keeping views already set and leaving
						// stationIdHolder.id null.
						try {
							JSONObject chargeSession = new JSONObject(response);
							Log.e("Charge Session",chargeSession.toString());
							
							java.util.Date startTimeDate,endTimeDate,currentTime;
							currentTime=new Date();
							//POULATING THE ACTIVITY TAB 
							if (chargeSession.has("endTime"))
							{
								String tempStartTime=chargeSession.getString("startTime");
								// dateTimeNoMillis needs a zone at the end of the text; the offset
								// supplies it, so "yyyy-MM-ddTHH:mm:ss" plus "-05:00" parses. A
								// suffix it can't read makes parseDateTime throw into the catch.
								tempStartTime=tempStartTime+timeOffset;		
								DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
						        DateTime dateTime = parser.parseDateTime(tempStartTime);
						        startTimeDate=dateTime.toDate();
						        String tempEndTime=chargeSession.getString("endTime");
								tempEndTime=tempEndTime+timeOffset;
						         dateTime = parser.parseDateTime(tempEndTime);
						        endTimeDate=dateTime.toDate();
								startTime=startTimeDate.getTime();
								endTime = endTimeDate.getTime();
								
							}
							else
							{
								String tempStartTime=chargeSession.getString("startTime");
								tempStartTime=tempStartTime+timeOffset;
								DateTimeFormatter parserForStart = ISODateTimeFormat.dateTimeNoMillis();
						        DateTime dateTimeForStart = parserForStart.parseDateTime(tempStartTime);
						        startTimeDate=dateTimeForStart.toDate();
								
								startTime=startTimeDate.getTime();
								 endTime=System.currentTimeMillis();
							}
							// Status decides which timeline rows appear, and each row shows the
							// gap from now back to its event. A DISCONNECTED session with no
							// disconnectedTime matches none of the branches, so no row is made
							// visible.
							if (chargeSession.getString("status").equals("DISCONNECTED") && chargeSession.has("disconnectedTime")) {
								String tempEndTime=chargeSession.getString("disconnectedTime");
								tempEndTime=tempEndTime+timeOffset;
								DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
				                DateTime dateTime = parser.parseDateTime(tempEndTime);
								Long disconnectedEndTime=dateTime.toDate().getTime();
								// First argument is the elapsed milliseconds; the second is the
								// event's own time, used only when that gap is more than seven
								// days.
								startedTimeAgo.setText(getTimeAway(System.currentTimeMillis() - startTime,startTime));
								completedTimeAgo.setText(getTimeAway(System.currentTimeMillis() - endTime,endTime));
								startedLayout.setVisibility(View.VISIBLE);
								completedLayout.setVisibility(View.VISIBLE);
								disconnectedTimeAgo.setText(getTimeAway(System.currentTimeMillis() - disconnectedEndTime,disconnectedEndTime));
								disconnectedLayout.setVisibility(View.VISIBLE);
							}else if (chargeSession.getString("status").equals("COMPLETED")) {
								startedTimeAgo.setText(getTimeAway(System.currentTimeMillis() - startTime,startTime));
								completedTimeAgo.setText(getTimeAway(System.currentTimeMillis() - endTime,endTime));
								startedLayout.setVisibility(View.VISIBLE);
								completedLayout.setVisibility(View.VISIBLE);
							} else if (chargeSession.getString("status").equals("CHARGING")) {
								startedTimeAgo.setText(getTimeAway(System.currentTimeMillis() - startTime,startTime));
								startedLayout.setVisibility(View.VISIBLE);
							}

							//Populate the Station Info
							JSONObject station = chargeSession.getJSONObject("station");
							// Starts an independent request; company and address fill in when it
							// answers, whether or not this handler gets further.
							retrieveLocationbyId (station.getString("id"));
							
							//Populate the Charge Info Tab
							if (chargeSession.has("chargeDuration")) {
								// chargeDuration is taken as whole minutes, so 125 displays as
								// "02:05".
								duration.setText(minuteTimeBuilder(chargeSession.getInt("chargeDuration")));
							}
							// "#.00" always prints two decimals but drops a leading zero, so 0.5
							// displays as ".50".
							DecimalFormat decimalFormat = new DecimalFormat("#.00");
							
							if (chargeSession.has("energyDispensed")) {
								// For 10 kWh the energy view shows "10.00" and the miles view
								// "35.00".
								power.setText(decimalFormat.format(chargeSession.getDouble("energyDispensed")));
								// miles added, estimated at 3.5 miles per kWh
								milesAdded.setText(decimalFormat.format(chargeSession.getDouble("energyDispensed") * 3.5));
							}
							// When amountPaid is absent the value stays zero and the cost view
							// keeps its layout text.
							Double sessionCost = Double.valueOf(0);

							if (chargeSession.has("amountPaid")) {
								sessionCost = chargeSession.getDouble("amountPaid");
								cost.setText(decimalFormat.format(sessionCost));
							} 
							String cardType;
							String cardTypeName = null;
							String prevBillingInfoId = null;
							// An explicit payment object takes precedence; otherwise the method is
							// inferred from the user's first saved billing entry.
							if(chargeSession.has("payment")) {
								JSONObject payment = chargeSession.getJSONObject("payment");
								Log.e("payment",payment.toString());
								if (payment.has("type")) {
									// Any type other than AUTHORIZE is labelled PayPal. With no
									// type at all cardTypeName stays null, and setText shows empty
									// text.
									if (payment.getString("type").equals("AUTHORIZE")) {
										cardType = payment.getString("cardType");
										if (cardType.equals("VISA")) {
											cardTypeName = "Visa";
										}else if (cardType.equals("MASTERCARD")) {
											cardTypeName = "MC";
										}else if (cardType.equals("DISCOVER")) {
											cardTypeName = "Discover";
										}else if (cardType.equals("AMERICAN_EXPRESS")) {
											cardTypeName = "Amex";
										}else{
											// Card types not listed fall back to the localized
											// generic credit-card label.
											cardTypeName = getApplicationContext().getString(R.string.chargeLblCreditCard);
										}
									}else{
										cardTypeName = "PayPal";
									}
								}
								paymentMethod.setText(cardTypeName);
							} else if (chargeSession.has("user")) {
								JSONObject user = chargeSession.getJSONObject("user");
								if (user.has("billingInfoList")) {
									JSONArray billingInfoList = user.getJSONArray("billingInfoList");
									if (billingInfoList.length() > 0) {
										// Only index 0 is examined; its id is kept for the
										// comparison with the preferred billing id below.
										JSONObject billing = (JSONObject) billingInfoList.get(0);
										prevBillingInfoId = billing.getString("id");
										cardType = billing.getString("cardType");
										if (cardType.equals("VISA")) {
											cardTypeName = "Visa";
										}else if (cardType.equals("MASTERCARD")) {
											cardTypeName = "MC";
										}else if (cardType.equals("DISCOVER")) {
											cardTypeName = "Disc";
										}else if (cardType.equals("AMERICAN_EXPRESS")) {
											cardTypeName = "Amex";
										}else {
											cardTypeName = getApplicationContext().getString(R.string.chargeLblCreditCard);
										}
									}
								}

								// The card label appears only when that first entry is the
								// preferred one; every other case, including a missing or empty
								// billing list, displays PayPal.
								if (user.has("preferredBillingInfoId") && user.getString("preferredBillingInfoId").equals(prevBillingInfoId)) {
									paymentMethod.setText(cardTypeName);
								}else{
									paymentMethod.setText("PayPal");
								}
							}
							
							// Station name and id are set last, so they appear only when every
							// earlier step succeeded.
							stationName.setText(station.getString("name"));
							// This is set only after everything above has parsed. Until then
							// stationIdHolder.id is null, and the price info button opens
							// nothing.
							stationIdHolder.id = Long.valueOf(station.getLong("id"));
						}
						
						catch (Exception ex)
						{
							// The trace goes only into this local writer; nothing is logged or
							// shown to the user.
							StringWriter errors = new StringWriter();
							PrintWriter pw = new PrintWriter(errors);
							ex.printStackTrace(pw);
						}
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] bytes, Throwable ex) {

					try {
						// A failed request only logs; all views keep whatever was set before.
						Log.e("OnFailure!",ex.getMessage());
						dialog.dismiss();
					}
					catch (Exception exc) {
					}
				}
	    	 });
		}

		// Retrieve Station location by its Id
		private void retrieveLocationbyId(String id) 
		{
			String url = null;

			// The station endpoint takes the id as a query parameter and answers with a JSON
			// array.
			url = baseUrl + "stations/?id=" + id;
			final ProgressDialog pd = new ProgressDialog(this);
			sessionSvc.getClient().get(url, new AsyncHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = new String(responseBody);
					try {
						JSONArray jsonArray = new JSONArray(response);
						// Only the first element is read; an empty array throws and leaves company
						// and address unchanged.
						JSONObject station = (JSONObject) jsonArray.get(0);
						JSONObject location = station.getJSONObject("location");
						JSONObject org = station.getJSONObject("organization");
						String company = org.getString("name");
					
						// Only the location id is stored; this handler does not set the holder's
						// latitude or longitude.
						locationViewHolder.id = location.getString("id");
						comapnyName.setText(company);
						// Lays out as the street on one line, then city, a space, a comma, the
						// state and the zip, e.g. "X ,Y Z".
						String fullAddress = location.getString("address") + "\n" + location.getString("city") + " ,"
								+ location.getString("state") + " " + location.getString("zipcode");
						address.setText(fullAddress);
					}
					
					catch (Exception ex) {
						StringWriter errors = new StringWriter();
						PrintWriter pw = new PrintWriter(errors);
						ex.printStackTrace(pw);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] arg1,
						byte[] bytes, Throwable ex) {
					try {
						Log.e("OnFailure!",ex.getMessage());
					} catch (Exception exc) {
					}
				}

			});
		}
		     
	
	//CALCULATING THE TIME DIFFERENCE
		 String getTimeAway (Long timeAgo, Long startTime) { 
			 // Splits the elapsed milliseconds into whole days, leftover hours and leftover
			 // minutes, then reports the largest non-zero unit. For 11,100,000 ms: 0 days, 3
			 // hours, 185 − 180 = 5 minutes, so the hours branch returns "3" and the plural hours
			 // label.
			 long diffday;                       
			 long diffhour;    
			 long diffminute;    
			 long diffsecond;
			 Date start_time;
			 start_time = new Date(startTime);
				    
				 diffday = TimeUnit.MILLISECONDS.toDays(timeAgo);
			     diffhour = TimeUnit.MILLISECONDS.toHours(timeAgo) - (diffday*24);
			     diffminute   = TimeUnit.MILLISECONDS.toMinutes(timeAgo) - 
			                    (diffday*24*60) - (diffhour * 60); 
			     diffsecond   = TimeUnit.MILLISECONDS.toSeconds(timeAgo) - 
			                   (diffday*24*60) - (diffhour * 60) - (diffminute * 60);
				    
					    
				    String timeAwayValue;
				    
				    // Exactly 7 days still uses the day text; only 8 or more days switch to the
				    // event's own date in the localized format.
				    if (diffday > 7)
				    	//if difference is more than 7 days, show in date format
				    {
				    	String date_format_string = getApplicationContext().getString(R.string.lblDateFormat);
				    	 
			    	// Create a DateFormatter object for displaying date in specified format.
			    	SimpleDateFormat formater = new SimpleDateFormat(date_format_string);
			    	 
			    	timeAwayValue = formater.format(start_time);
				    }
				    
				    else if (diffday > 0)
				    	//1 or more than 1 day but less than 8 days - show as 1 day or x days ago
				    {
					    // For 90,000,000 ms, which is 1 day and 1 hour, only the day is reported,
					    // with the singular label.
					    if (diffday == 1)
					    {
					    	timeAwayValue = String.valueOf(diffday) + " " + getApplicationContext().getString(R.string.profileLblDayAgo);
					    }
					    else
					    {
					    	timeAwayValue = String.valueOf(diffday) + " " + getApplicationContext().getString(R.string.profileLblDaysAgo);
					    }
				    }
				    
				    else if (diffhour > 0)
				    	//1 or more hours and less than 1 day - show as 1 hour or x hours ago
				    {
				    	if (diffhour == 1)
					    {
					    	timeAwayValue = String.valueOf(diffhour) + " " + getApplicationContext().getString(R.string.profileLblHourAgo);
					    }
					    else
					    {
					    	timeAwayValue = String.valueOf(diffhour) + " " + getApplicationContext().getString(R.string.profileLblHoursAgo);
					    }
				    }
				    
				    else if (diffminute > 0)
				    	//1 or more minutes and less than 1 hour - show as 1 minute or x minutes ago
				    {
				    	if (diffminute == 1)
					    {
					    	timeAwayValue = String.valueOf(diffminute) + " " + getApplicationContext().getString(R.string.profileLblMinuteAgo);
					    }
					    else
					    {
					    	timeAwayValue = String.valueOf(diffminute) + " " + getApplicationContext().getString(R.string.profileLblMinutesAgo);
					    }
				    }
					
				    else if (diffsecond > 0)
				    	//less than 1 minute - show as  a second or x seconds ago
				    {
				    	if (diffsecond == 1)
					    {
					    	timeAwayValue = String.valueOf(diffsecond) + " " + getApplicationContext().getString(R.string.profileLblSecondAgo);
					    }
					    else
					    {
					    	timeAwayValue = String.valueOf(diffsecond) + " " + getApplicationContext().getString(R.string.profileLblSecondsAgo);
					    }
				    }

					else
					{
						// Reached when no unit is positive, for instance a gap of zero.
						timeAwayValue = "";
					}
					
					return timeAwayValue;
					}
	     
	    /**
	     * Splits minutes into hours and minutes and pads each below 10 with one zero: 125 gives
	     * "02:05", 0 gives "00:00", and 6000 gives "100:00", since larger hours are not padded or
	     * capped.
	     */
	    public String minuteTimeBuilder(int duration) {
	    	String time = "";
	    	int hour = duration / 60;
	    	int minute = duration % 60;
	    	
	    	if (hour < 10) {
	    		time += "0";
	    	}
	    	time += hour + ":";
	    	
			if (minute < 10) {
	    		time += "0";
	    	}
	    	time += minute;
	    	
			return time;
	    }
	    
	    /**
	     * Must run after setContentView, since every lookup and cast assumes the sessiondetails
	     * layout and its view types.
	     */
	    public void initViews(){
	    	Typeface custom_font_light = Typeface.createFromAsset(getAssets(), sans_light);
	    	Typeface custom_font_regular = Typeface.createFromAsset(getAssets(), sans_regular);
	    	
	    	comapnyName = (TextView)findViewById(R.id.chargeCompanyName);
	    	comapnyName.setTypeface(custom_font_regular);
			stationName= (TextView) findViewById(R.id.chargeSationName);
			stationName.setTypeface(custom_font_light);
		    powerLevel = (ImageView)findViewById(R.id.powerLevelImage);
		    
		    address = (TextView) findViewById(R.id.chargeAddress);
		    address.setTypeface(custom_font_light);
		    duration =(TextView) findViewById(R.id.duration);
		    duration.setTypeface(custom_font_regular);
		    cost = (TextView)findViewById(R.id.chargeCost);
		    cost.setTypeface(custom_font_regular);
		    paymentMethod =(TextView)findViewById(R.id.paymentMethod);
		    paymentMethod.setTypeface(custom_font_light);
		    power = (TextView)findViewById(R.id.kWh_added);
		    power.setTypeface(custom_font_regular);
		    milesAdded = (TextView)findViewById(R.id.Miles_added);
		    milesAdded.setTypeface(custom_font_regular);
		    
		    startedLayout = (LinearLayout) findViewById(R.id.chargeStaredLayout);
		    completedLayout = (LinearLayout) findViewById(R.id.chargeEndedLayout);
		    startedTimeAgo = (TextView) findViewById(R.id.startedTimeAgo);
		    completedTimeAgo = (TextView) findViewById(R.id.completedTimeAgo);
			disconnectedLayout = (LinearLayout) findViewById(R.id.disconnectedLayout);
			disconnectedTimeAgo = (TextView) findViewById(R.id.disconnectedTimeAgo);
		    
			backButton =  (TextView)findViewById(R.id.BackButton);
			backButton.setOnClickListener(this);
			backButton.setTypeface(custom_font_light);
			priceInfoButton = (Button)findViewById(R.id.priceInfo);
			priceInfoButton.setOnClickListener(this);
			powerInfoButton = (Button)findViewById(R.id.statsInfo);
			powerInfoButton.setOnClickListener(this);
			// kWHLabel marks layouts that carry the full label set; when it is present, the other
			// ids are assumed present as well and are not checked.
			if(findViewById(R.id.kWHLabel) != null){
				((TextView)findViewById(R.id.kWHLabel)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.timeLabel)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.dollarsign)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.milesLabel)).setTypeface(custom_font_light);
				
				((TextView)findViewById(R.id.durationTitle)).setTypeface(custom_font_regular);
				((TextView)findViewById(R.id.CostTile)).setTypeface(custom_font_regular);
				((TextView)findViewById(R.id.PowerTitle)).setTypeface(custom_font_regular);
				((TextView)findViewById(R.id.MIlesAddedTitle)).setTypeface(custom_font_regular);
				
				((TextView)findViewById(R.id.milesLabel)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.activityLabel)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.chargeStartedText)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.startedTimeAgo)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.chargeCompletedText)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.completedTimeAgo)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.disconnectedTimeAgo)).setTypeface(custom_font_light);
				((TextView)findViewById(R.id.disconnectedText)).setTypeface(custom_font_light);
			}
	    }
	    
		@Override
		public void onBackPressed() {
			
			super.onBackPressed();
			// Set after super so the exit slides back in the opposite direction to onCreate's
			// entrance.
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}

		public void onClick(View view)
		{
		  switch(view.getId()){
		  case R.id.BackButton:      
			  onBackPressed();
			  break;
		  case R.id.priceInfo:
			  // The pricing screen needs the station, which only a loaded session gives.
			  if (stationIdHolder.id == null)
				  break;
			  // The station id is passed as a long extra under the key "stationId".
			  Bundle b = new Bundle();
			  b.putLong("stationId", stationIdHolder.id);
			  Intent pi = new Intent(getApplicationContext(), PricingPolicyInfoButton.class);
			  pi.putExtras(b);
			  startActivity(pi);
			  
			  break;
		  case R.id.statsInfo:
			  // Opens without extras; nothing about this session is passed along.
			  startActivity(new Intent(getApplicationContext(), MileageInfoButton.class));
			  break;
		 } 
		}

	}
