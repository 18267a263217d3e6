/*
 * Shows the details of one location and its stations, fetched from a REST service and laid out in
 * a fixed screen. onCreate reads the intent extras and binds the widgets through initializeViews.
 * populateLocationData then loads the active token from local SQLite and stores a RequestService
 * and base URL in stationEntity. Two GETs follow in a chain: getAccessibleLocationsForUser must
 * succeed before populateLocationInformation runs. That second call fills the header and then
 * hands the stations array to getStationsForLocation, which inflates one row per station or per
 * port.
 */
package com.galsanor.stations;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.RequestService;
import com.galsanor.services.StationService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that initializeViews can register the activity itself for the
 * back, action and request-access widgets.
 */
public class StationViewNoOptionMenu extends Activity implements View.OnClickListener{
	
	private TextView companyName;
	private TextView address;
	private TextView actionLink;
	private TextView backLink;
	private TextView locName;
	private TextView description;
	private TextView paypal;
	private TextView setUpPayements;
	private Button reqestAccess;
	private ListView stationListView;
	private TextView numberAvailableView;
	private TextView keyFob;
	private TextView OrderKeyFob;
	/**
	 * Holds the "id" extra; populateLocationData is passed the same extra directly.
	 */
	private String locId;
	private StationService stationService;

	
	/**
	 * Carries the RequestService and base URL set in populateLocationData; both response handlers
	 * read them, so they must be set before any request starts.
	 */
	StationEntity stationEntity = new StationEntity();
	/**
	 * latitude and longitude come from the location response; current_lat and current_long come
	 * from the intent extras.
	 */
	private double latitude;
	private double longitude;
	private double current_lat;
	private double current_long;
	/**
	 * Set to the organization name whenever onProgressUpdate runs.
	 */
	private String companyNameToSend;
	
	/**
	 * Asset file names passed to Typeface.createFromAsset by initializeViews and by each station
	 * row.
	 */
	private String sans_light="OpenSansLight.ttf";
	private String sans_regular="OpenSansRegular.ttf";
	private String sans_bold="OpenSansBold.ttf";
	/**
	 * Read from the "numAvail" extra, which Bundle.getInt returns as 0 when absent. Its only
	 * reader is onProgressUpdate, which runs from the response handler.
	 */
	private int numAvalible;
	private  ArrayList<String> station_ids = new ArrayList<String>();

	/**
	 * The transition is overridden before super.onCreate, and initializeViews runs after
	 * setContentView because it looks views up in that layout. If the intent has no extras, bundle
	 * is null and the first bundle.get throws. The empty catch then leaves the layout's defaults
	 * on screen and sends no request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationview);
		initializeViews();
		Bundle bundle = this.getIntent().getExtras();
		try
		{
			locId = (String) bundle.get("id");
		    
			GalsaNorApplication globalContext = (GalsaNorApplication) this.getApplicationContext();
			stationService = new StationService(globalContext.getRest_url(), getApplicationContext());
			populateLocationData((String) bundle.get("id"));
			 current_lat = bundle.getDouble("current_lat");
			 current_long = bundle.getDouble("current_long");
			numAvalible = bundle.getInt("numAvail");
		}
		catch(Exception e)
		{
			
		}
		
	}
	
	/**
	 * Only the first row with Active=1 is used, and it supplies the Token and UserId columns. With
	 * no such row the method shows the database error toast and starts no request, so the screen
	 * keeps its defaults.
	 */
	public void populateLocationData(String id)
	{	
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDB();
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[0]);
		if (cur.moveToFirst())
		{
			String token = cur.getString(cur.getColumnIndex("Token"));
			String userId = cur.getString(cur.getColumnIndex("UserId"));
			helper.close();
			cur.close();
			// The token-bearing RequestService supplies the HTTP client for both later GETs.
			stationEntity.setStationSvc(new RequestService(token,getApplicationContext()));
			GalsaNorApplication globalContext = (GalsaNorApplication) this.getApplicationContext();
			stationEntity.setBaseUrl(globalContext.getRest_url());
			// Starts the request chain: the location details are fetched only from this call's
			// success handler.
			getAccessibleLocationsForUser(userId,id);
			
		}
		else
		{
			helper.close();
			cur.close();
         	Toast.makeText(getApplicationContext(),
         		getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Plays the reverse of the slide used on entry.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	/**
	 * Only the back link and action link have cases; a click on any other registered view falls
	 * through the switch.
	 */
	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		switch(v.getId()){
		case R.id.mapBack:
			onBackPressed();
		break;
		
		case R.id.actionButton:
			 openOptionsMenu();
				
		break;
		
		}
		
	}
	
	/**
	 * Clears the menu before each display and returns true, so the menu opened from the action
	 * link shows no items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	        menu.clear();
	 
	    return true;
	}
	
	/**
	 * Requests locations/<id>?includeStations under the base URL; for id "42" the path is
	 * locations/42?includeStations. On success the organization name and header are handled first,
	 * then the stations array. A missing "stations" key therefore still leaves the header filled,
	 * and the JSONException is only logged.
	 */
	public void populateLocationInformation(String location_id)
	{
		stationEntity.getStationSvc().getClient().get(stationEntity.getBaseUrl()+"locations/"+location_id+"?includeStations",new AsyncHttpResponseHandler(){
		
			@Override
			public void onSuccess(int i, Header[] header , byte[] bytes){
				JSONObject locationDetail;
				try {
					locationDetail = new JSONObject(new String(bytes));
					JSONObject organization= (JSONObject) locationDetail.get("organization");
					final String companyName = organization.getString("name");
					onProgressUpdate(companyName, locationDetail);
					JSONArray stations = locationDetail.getJSONArray("stations");
			        getStationsForLocation(stations);

				}
				 catch (JSONException e) {
						final StringWriter sw = new StringWriter();
						final PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						Log.e("map error", sw.toString());
					}
			      

			}

			// Fills the header from the location object. A missing or non-numeric latitude or
			// longitude throws before the address and name are set. The catch logs the exception
			// and skips every later update.
			protected void onProgressUpdate(String comp , JSONObject location) {
			         try {
			        	 companyName.setText(comp);
			        	 companyNameToSend = comp;
			        	 latitude = Double.parseDouble(location.getString("latitude"));
			        	 longitude = Double.parseDouble(location.getString("longitude"));
			        	 // The address parts are read with optString, so an absent one reads as
			        	 // empty and the has("address") check decides whether the address is shown.
			        	 String fullAddress = location.optString("address")+ "\n" + location.optString("city")+", "+location.optString("state")+ " "+location.optString("zipcode");
			        	 if(location.has("address"))
			        		 address.setText(fullAddress);
			        	 if(location.has("name"))
			        		locName.setText(location.getString("name"));
			        	 // The request-access button is hidden for every location shown here.
			        	 reqestAccess.setVisibility(View.GONE);

				          
				         // An organization named exactly "Unmanaged" gets the out-of-network label
				         // in place of its name. It skips the status image, availability, payment,
				         // key fob and description updates.
				         if(!comp.equals("Unmanaged"))
				         {
				        		ImageView location_status = (ImageView) findViewById(R.id.locationstatusimage);
				        		 location_status.setVisibility(View.VISIBLE);
				        		 LinearLayout layout = (LinearLayout)findViewById(R.id.detailsLinLayout) ;
				        		 LinearLayout layout1 = (LinearLayout)findViewById(R.id.details) ;
				        		 // Any count of 0 or less, including a missing extra, shows the
				        		 // in-use image.
				        		 if(numAvalible >0)
				        		 {
				        			 location_status.setImageDrawable(getResources().getDrawable(R.drawable.station_available));
				        		 }
				        		 else
				        		 {
				        			 location_status.setImageDrawable(getResources().getDrawable(R.drawable.station_in_use));
				        		 }
				        		 
				        		 // For a count of 3 the text is "3 " followed by the available
				        		 // label.
				        		 numberAvailableView.setText(
				        				  String.valueOf(numAvalible)+" "+ 
				        				  getApplicationContext().getString(R.string.stationsLblAvailable));
				        		 paypal.setText(getApplicationContext().getString(R.string.profileLblPayPal));
				        		 // getBoolean throws when "rfidRequired" is missing. The catch
				        		 // then skips the description and the hiding of the action link.
				        		 if(!location.getBoolean("rfidRequired"))
				        		 {
				        		  keyFob.setVisibility(View.GONE);
		       
				        		 }
				        		 
						         if(location.has("description"))
				        		 {
				        		     description.setText(location.getString("description"));
				        		     Log.e("Description", location.getString("description"));
				        		 }
						         else
						         {
						        	 description.setText(getApplicationContext().getString(R.string.lblNa));

						         }
		           
			        		 
				        	 	actionLink.setVisibility(View.GONE);   
				         }
				         else
				         {
				        	 // Replaces the organization name with the out-of-network label.
				        	 companyName.setText(getApplicationContext().getString(R.string.stationsLblOutOfNetwork));
				         } 
				         
					} catch (Exception e) {
						final StringWriter sw = new StringWriter();
						final PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						Log.e("map error", sw.toString());
					}
				
			      
			}
		// Logs the response body together with the throwable and leaves the screen unchanged. Any
		// exception here, such as from a null body, is swallowed.
		@Override
		public void onFailure (int i,Header[] header, byte[] bytes, Throwable t)
		{
			try {
				final String resp = new String(bytes);
				Log.e("station", "OnFailure!" + new String(bytes),t);
				
				JSONObject jobj = new JSONObject(resp);
			}
			 catch (Exception e1) {
		    	
		    }
			
		}
	});
	
	}
	/**
	 * Appends rows to stationListViewLayout without removing earlier ones, so a second call adds
	 * duplicate rows. The try sits inside the loop, so a bad station is skipped and later stations
	 * are still processed. Rows already added for an earlier port of that station stay on screen.
	 */
	public void getStationsForLocation(JSONArray stations)
	{
		 ArrayList<JSONObject> listStations = new ArrayList<JSONObject>();
		 TextView view = (TextView)findViewById(R.id.locAvail);
		for(int i=0;i<stations.length();i++)
		{
			
			 try
			 {
			 JSONObject current_station =(JSONObject) stations.get(i);
			 
			 if(!current_station.has("ports"))
			 {
				 String name = current_station.getString("name");
				 String level = current_station.getString("powerRating");
				 String status = current_station.getString("status");
				 // -1 marks a station with no pricingPolicy. A baseRate of exactly -1 is treated
				 // the same way.
				 Double price = -1.00;
				 if(current_station.has("pricingPolicy"))
				 {
					 JSONObject pricingPolicy = current_station.getJSONObject("pricingPolicy");
					 price =pricingPolicy.getDouble("baseRate");
				 }
				 
				 
				 // Every row gets the same station icon whatever its status.
				 int icon = R.drawable.station_unavailable;
				 // "#.00" has no required integer digit: 2.5 formats as "2.50" but 0.5 formats as
				 // ".50".
				 DecimalFormat twoDForm = new DecimalFormat("#.00");
				
				
				 LinearLayout root = (LinearLayout)findViewById(R.id.stationListViewLayout) ;
				 
				 View v = getLayoutInflater().inflate(R.layout.stationlistview_item_row, null);
				 root.addView(v);
					 ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
					 TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
					 ImageView powerLevel = (ImageView) v.findViewById(R.id.powerLevelImage);
					 TextView viewStatus = (TextView) v.findViewById(R.id.Status);
					 TextView viewPrice = (TextView) v.findViewById(R.id.cost);
					 ImageView infoButton = (ImageView) v.findViewById(R.id.stationInfo);
					 infoButton.setVisibility(View.GONE);
					 
					 // Fonts are loaded again for each row; only the light one is applied to the
					 // three text views.
					 Typeface light = Typeface.createFromAsset(getApplicationContext().getAssets(),
								sans_light);
					 Typeface regular = Typeface.createFromAsset(getApplicationContext().getAssets(),
								sans_regular);
					 Typeface bold = Typeface.createFromAsset(getApplicationContext().getAssets(),
								sans_bold);
						
					viewPrice.setTypeface(light);
				   	viewStatus.setTypeface(light);
				   	txtTitle.setTypeface(light);
					 
					 // powerRating "1" and "3" pick their own icons, and any other value,
					 // including "2", uses the level-2 icon.
					 int power_icon = R.drawable.power_level2;
					 
					 if(level.equals("1"))
					 {
						 power_icon= R.drawable.power_level1;
					 }
					 else if(level.equals("3"))
					 {
						 power_icon = R.drawable.power_level3;
					 }
					 
					 txtTitle.setText(name);
					 
					 imgIcon.setImageResource(icon);
					 powerLevel.setImageResource(power_icon);
					 viewStatus.setText(getStatusbyNumber(status));
					 // price is a boxed Double, so this comparison unboxes it and compares the
					 // values rather than the references.
					 if(price==-1.00)
					 {
						 reqestAccess.setVisibility(View.GONE);	
						 viewPrice.setText(getApplicationContext().getString(R.string.stationsLblUnknown));
						 ImageView location_status = (ImageView) findViewById(R.id.locationstatusimage);
						 location_status.setVisibility(View.GONE);
					 }
					 else
					 {
						 viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency)+twoDForm.format(price)+getApplicationContext().getString(R.string.lblPerHour));

					 }
					 
					 Log.e("adding station", name);
					// The last station's row draws the full-width keyline and hides the two
					// shorter ones.
					if (i == stations.length()-1)
					{
						View keyline = v.findViewById(R.id.keylineFull);
						View keyline2 = v.findViewById(R.id.keyline2);
						View keyline3 = v.findViewById(R.id.keyline3);

						keyline.setVisibility(View.VISIBLE);
						keyline2.setVisibility(View.GONE);
						keyline3.setVisibility(View.GONE);

					}
				 
			 }
			 
			 else
			 {
				 // One row per port, filled from the station's own data
				 JSONArray ports = current_station.getJSONArray("ports");
				 // Each port gets its own row, but every value shown comes from the enclosing
				 // station, so all rows of one station look the same. A station with an empty
				 // ports array adds no row.
				 for(int k=0;k<ports.length();k++)
				 {
					 
					 Log.e("ports",current_station.getString("ports"));
					 ports.getJSONObject(k);
					 
					 String name = current_station.getString("name");
					 String level = current_station.getString("powerRating");
					 String status = current_station.getString("status");
					 Double price = -1.00;
					 if(current_station.has("pricingPolicy"))
					 {
						 JSONObject pricingPolicy = current_station.getJSONObject("pricingPolicy");
						 price =pricingPolicy.getDouble("baseRate");
					 }
					 
					 
					 int icon = R.drawable.station_unavailable;
					 DecimalFormat twoDForm = new DecimalFormat("#.00");
					
					
					 LinearLayout root = (LinearLayout)findViewById(R.id.stationListViewLayout) ;
					 
					 View v = getLayoutInflater().inflate(R.layout.stationlistview_item_row, null);
					 root.addView(v);
						 ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
						 TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
						 ImageView powerLevel = (ImageView) v.findViewById(R.id.powerLevelImage);
						 TextView viewStatus = (TextView) v.findViewById(R.id.Status);
						 TextView viewPrice = (TextView) v.findViewById(R.id.cost);
						 ImageView infoButton = (ImageView) v.findViewById(R.id.stationInfo);
						 infoButton.setVisibility(View.GONE);
						 
						 Typeface light = Typeface.createFromAsset(getApplicationContext().getAssets(),
									sans_light);
						 Typeface regular = Typeface.createFromAsset(getApplicationContext().getAssets(),
									sans_regular);
						 Typeface bold = Typeface.createFromAsset(getApplicationContext().getAssets(),
									sans_bold);
							
						viewPrice.setTypeface(light);
					   	viewStatus.setTypeface(light);
					   	txtTitle.setTypeface(light);
						 
						 int power_icon = R.drawable.power_level2;
						 
						 if(level.equals("1"))
						 {
							 power_icon= R.drawable.power_level1;
						 }
						 else if(level.equals("3"))
						 {
							 power_icon = R.drawable.power_level3;
						 }
						 
						 txtTitle.setText(name);
						 
						 imgIcon.setImageResource(icon);
						 powerLevel.setImageResource(power_icon);
						 viewStatus.setText(getStatusbyNumber(status));
						 if(price==-1.00)
						 {
							 reqestAccess.setVisibility(View.GONE);	
							 viewPrice.setText(getApplicationContext().getString(R.string.stationsLblUnknown));
							 ImageView location_status = (ImageView) findViewById(R.id.locationstatusimage);
							 location_status.setVisibility(View.GONE);
						 }
						 else
						 {
							 viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency)+twoDForm.format(price)+getApplicationContext().getString(R.string.lblPerHour));

						 }
						 
						 Log.e("adding station", name);
						 // The test is on the station index, so every port row of the last station
						 // gets the full keyline.
						 if (i == stations.length()-1)
						 {
								View keyline = v.findViewById(R.id.keylineFull);
								View keyline2 = v.findViewById(R.id.keyline2);
								View keyline3 = v.findViewById(R.id.keyline3);

								keyline.setVisibility(View.VISIBLE);
								keyline2.setVisibility(View.GONE);
								keyline3.setVisibility(View.GONE);

						 }
				 }
			 }
		}
			 catch(JSONException e){
				 // Catches only JSONException. A NumberFormatException from getStatusbyNumber
				 // passes out of this method.
				 final StringWriter sw = new StringWriter();
				 final PrintWriter pw = new PrintWriter(sw);
				 e.printStackTrace(pw);
			 Log.e("map error", sw.toString());
		}
			 
	}
				
}
	/**
	 * Requests users/<userId>/accessibleStations. The array is parsed and logged, but only its
	 * success matters here, because it triggers populateLocationInformation. If the body is not a
	 * JSON array, the JSONException is logged and the location details are never requested.
	 */
	public void getAccessibleLocationsForUser(String userId,final String locationId) 
	{
	stationEntity.getStationSvc().getClient().get(stationEntity.getBaseUrl()+"users/"+userId+"/accessibleStations",new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int i, Header[] header , byte[] bytes){
				try
				{
					 final JSONArray array = new JSONArray(new String(bytes));
			         Log.e("stations", array.toString());
			         populateLocationInformation(locationId);
				}
				catch(JSONException e)
				{
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e("map error", sw.toString());
				}
			}
			// Logs the failure and leaves the screen unchanged; exceptions while handling it are
			// swallowed.
			@Override
			public void onFailure (int i,Header[] header, byte[] bytes, Throwable t)
			{
				try {
					final String resp = new String(bytes);
					Log.e("station", "OnFailure!" + new String(bytes),t);
					
					JSONObject jobj = new JSONObject(resp);
				}
				 catch (Exception e1) {
			    	
			    	}
				
			}
	});
}
	/**
	 * Must run after setContentView, since every lookup is against the location layout. It applies
	 * the fonts, hides the action link and registers this activity as the click listener.
	 */
	public void initializeViews()
	{
		Typeface light = Typeface.createFromAsset(getApplicationContext().getAssets(),
				sans_light);
		Typeface regular = Typeface.createFromAsset(getApplicationContext().getAssets(),
				sans_regular);
		Typeface bold = Typeface.createFromAsset(getApplicationContext().getAssets(),
				sans_bold);
		companyName = (TextView)findViewById(R.id.CompanyName);
		actionLink = (TextView)findViewById(R.id.actionButton);
		backLink = (TextView)findViewById(R.id.mapBack);
		companyName = (TextView) findViewById(R.id.CompanyName);
		address = (TextView) findViewById(R.id.locAddress);
		description = (TextView)findViewById(R.id.locDescription);
		paypal = (TextView)findViewById(R.id.paywithpaypal);
		numberAvailableView = (TextView)findViewById(R.id.locAvail);
		keyFob = (TextView)findViewById(R.id.locKeyfob);
		TextView locPhone = (TextView)findViewById(R.id.locPhone);
		locName  = (TextView)findViewById(R.id.locationName);
		TextView menuTitle = (TextView)findViewById(R.id.stationsMenuTitle);
		TextView descriptionTitle = (TextView)findViewById(R.id.descriptionTitle);
		TextView accessTitle = (TextView)findViewById(R.id.accessTtile);
		TextView paymentTitle = (TextView)findViewById(R.id.paymentsTitle);
		OrderKeyFob = (TextView)findViewById(R.id.orderKeyFob);
		setUpPayements = (TextView)findViewById(R.id.setuppayments);
	
		companyName.setTypeface(regular);
		address.setTypeface(light);
		backLink.setTypeface(light);
		actionLink.setTypeface(light);
		actionLink.setVisibility(View.GONE);
		menuTitle.setTypeface(bold);
		descriptionTitle.setTypeface(light);
		accessTitle.setTypeface(light);
		paymentTitle.setTypeface(light);
		keyFob.setTypeface(light);
		locPhone.setTypeface(light);
		locName.setTypeface(light);
		description.setTypeface(light);
		keyFob.setTypeface(light);
		paypal.setTypeface(light);
		numberAvailableView.setTypeface(regular);
		OrderKeyFob.setTypeface(light);
		setUpPayements.setTypeface(light);
		// The request-access button is registered here, but onClick has no case for its id.
		reqestAccess = (Button)findViewById(R.id.request_access_button);
		reqestAccess.setOnClickListener(this);

		actionLink.setOnClickListener(this);
		backLink.setOnClickListener(this);
		
	}
	
	/**
	 * Maps status codes to labels: -1 unknown, 0 available, 1 in use, 2 reserved. Any other
	 * integer, such as "5", gives the error label. A non-numeric string makes parseInt throw
	 * NumberFormatException to the caller.
	 */
	public String getStatusbyNumber(String string_id)
	{
		int id = Integer.parseInt(string_id);
		if(id==-1)
			return getApplicationContext().getString(R.string.stationsLblUnknown);
		else if(id==0)
			return  getApplicationContext().getString(R.string.stationsLblAvailable);
		else if(id==1)
			return  getApplicationContext().getString(R.string.stationsLblInUse);
		else if(id==2)
			return getApplicationContext().getString(R.string.stationsLblReserved);
		else
			return  getApplicationContext().getString(R.string.stationsLblError);
	}
	/**
	 * Reports the resume to the application's static hook; onPause reports the matching pause.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    GalsaNorApplication.activityPaused();
	}

}
