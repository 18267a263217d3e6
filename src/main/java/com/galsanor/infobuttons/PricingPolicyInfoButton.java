/*
 * Shows the pricing details of one charging station, filled from JSON passed in the launching
 * Intent's extras or fetched over HTTP. onCreate picks the source: a "pricingPolicy" string goes
 * straight to populatePricingInfo, otherwise a "stationId" makes getStation request the station
 * and fill the same pricing views in its callback. A "station" string also renders a summary row
 * through populateStationInfo. The "isActiveCharge" extra decides whether the back button returns
 * result code 5 or acts as a plain back press, and onResume and onPause report this screen's
 * visibility to the application class.
 */
package com.galsanor.infobuttons;

import android.app.Activity;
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
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PricingPolicyInfoButton extends Activity implements View.OnClickListener{

	/**
	 * A TextView used as the back control; its clicks go to onClick through this activity as
	 * listener.
	 */
	private TextView backButton;
	
	/**
	 * Asset file names handed to Typeface.createFromAsset each time populateStationInfo runs.
	 */
	private String sans_light = "OpenSansLight.ttf";
	private String sans_regular = "OpenSansRegular.ttf";
	private String sans_bold = "OpenSansBold.ttf";
	
	/**
	 * Headline text set to the policy-type line, or to the "not set" message when the policy can't
	 * be shown.
	 */
	private TextView pricingInfo;
	private Button reqestAccess;
	/**
	 * Set only by getStation, and only after an active token row is found.
	 */
	private RequestService profileSvc;
	private String baseUrl;
	/**
	 * Receives the station's pricingPolicy object in populateStationInfo; the field is final, so
	 * only its contents change.
	 */
	final pricingContainer priceHolder = new pricingContainer();
	/**
	 * Stays false unless the extras carry "isActiveCharge"; onClick reads it to choose how to
	 * leave.
	 */
	private boolean isActiveCharge = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Called before setContentView so the entering transition slides in from the right.
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pricing_policy);
        Bundle bundle = getIntent().getExtras();
        pricingInfo = (TextView) findViewById(R.id.pricingInformation);
        backButton = (TextView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        try{
        	// A passed "pricingPolicy" takes precedence; "stationId" is only looked at when that
        	// key is absent.
        	if(bundle.containsKey("pricingPolicy")){
        		JSONObject pricingPolicy = new JSONObject(bundle.getString("pricingPolicy"));
        		populatePricingInfo(pricingPolicy);
        	}else{
        		if(bundle.containsKey("stationId")){ 
        			Log.e("here", String.valueOf(bundle.getLong("stationId")));
        			// The request is asynchronous, so the pricing views stay empty until its
        			// callback runs.
        			getStation(bundle.getLong("stationId"));
        		}
        	}
        	// Checked independently of the branch above, so a caller can pass both a station and
        	// its policy.
        	if(bundle.containsKey("station")){
        		JSONObject station = new JSONObject(bundle.getString("station"));
        		populateStationInfo(station);
        	}
        	if(bundle.containsKey("isActiveCharge")){
        		Log.e("isActiveCharge", String.valueOf(bundle.getBoolean("isActiveCharge")));
        		isActiveCharge = bundle.getBoolean("isActiveCharge");
        	}
        }catch(Exception e){
	           // Any exception, such as malformed JSON in an extra, skips the remaining steps of
	           // the try block; the stack trace is rendered to one string so it lands in a single
	           // log entry.
	           StringWriter sw = new StringWriter();
	           PrintWriter pw = new PrintWriter(sw);
	           e.printStackTrace(pw);
	           Log.e("map error",sw.toString());
        }
	}
	/**
	 * Builds one station summary row under the stationDetail layout; throws JSONException when
	 * "name", "id" or "status" is missing, because those use getString.
	 */
	public void populateStationInfo(JSONObject station) throws JSONException
	{
			LinearLayout root = (LinearLayout) findViewById(R.id.stationDetail);
	 		// Inflating with a null parent and then adding to root gives the row root's default
	 		// layout parameters instead of those in its XML.
	 		View v = getLayoutInflater().inflate(R.layout.stationlistview_item_row_nokeyline, null);
	 		root.addView(v);
	 		ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
	 		TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
	 		ImageView powerLevel = (ImageView) v.findViewById(R.id.powerLevelImage);
	 		TextView viewStatus = (TextView) v.findViewById(R.id.Status);
	 		final TextView viewPrice = (TextView) v.findViewById(R.id.cost);
	 		
	 		Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(),sans_light);
	 		Typeface sansRegular = Typeface.createFromAsset(getApplicationContext().getAssets(),sans_regular);
	 		Typeface sansBold = Typeface.createFromAsset(getApplicationContext().getAssets(),sans_bold);
	 		
	 		viewPrice.setTypeface(sansLight);
	 		viewStatus.setTypeface(sansLight);
	 		txtTitle.setTypeface(sansLight);
	 		ImageView infoIcon = (ImageView) v.findViewById(R.id.stationInfo);
	 		// The row's own info icon is hidden on this screen.
	 		infoIcon.setVisibility(View.GONE);
	 		
	 		// Always two decimals with no forced leading zero: 3 becomes "3.00" and 0.5 becomes
	 		// ".50".
	 		DecimalFormat twoDForm = new DecimalFormat("#.00");
	 		
	 		
	 		
	 		// For example name "Main" and id "12" give the title "Main - 12".
	 		String name = station.getString("name") + " - " + station.getString("id");
	 		// Defaults to "2" when powerRating is absent; any value other than "1" or "3" later
	 		// shows the level-2 icon.
	 		String level = "2";
	 		if(station.has("powerRating")){
	 			level = station.getString("powerRating");
	 		}
	 		String status = station.getString("status");
	 		// -1.0 marks "no pricingPolicy" and is checked after the icons are set.
	 		Double price =  -1.0;
	 		JSONObject pricingPolicy;
	 		if(station.has("pricingPolicy")){
	 			pricingPolicy=station.getJSONObject("pricingPolicy");	
	 			priceHolder.pricingPolicy = station.getJSONObject("pricingPolicy");
	 			Log.e("Pricing", priceHolder.pricingPolicy.toString());
	 			// FLAT shows minPrice with currency and per-hour label, POWER shows baseRate per
	 			// kWh without a currency prefix, and any other type shows baseRate per hour with
	 			// currency; for example FLAT with minPrice 3 reads currency + "3.00" + per-hour
	 			// label.
	 			if(pricingPolicy.getString("policyType").equals("FLAT")){
	 				price = pricingPolicy.getDouble("minPrice");
	 				viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerHour));
		 		}else if(pricingPolicy.getString("policyType").equals("POWER")){
		 			price = pricingPolicy.getDouble("baseRate");
		 			viewPrice.setText(twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerKwh));
		 		}else{
	 				price = pricingPolicy.getDouble("baseRate");
	 				viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerHour));
		 		}
	 		}
	 		int icon;
	 		// Compared as strings: "0" is available, "1" in use, anything else, including "2",
	 		// gets the unavailable icon.
	 		if (status.equals("0")) {
	 			icon = R.drawable.station_available;
	 		} else if (status.equals("1")) {
	 			// station in use
	 			icon = R.drawable.station_in_use;
	 		} else{ 
	 			// all others
	 			icon = R.drawable.station_unavailable;
	 		}
	 		
	 		
			int power_icon = R.drawable.power_level2;
			if (level.equals("1")) {
				// level 1
				power_icon = R.drawable.power_level1;
			} else if (level.equals("3")) {
				// level 3
				power_icon = R.drawable.power_level3;
			} 
			
			txtTitle.setText(name);
	 		imgIcon.setImageResource(icon);
	 		powerLevel.setImageResource(power_icon);
	 		// The same status string is turned into label text by getStatusbyNumber.
	 		viewStatus.setText(getStatusbyNumber(status));
	 		// Only taken when no policy replaced the -1.0 marker, or a policy's chosen price is
	 		// itself exactly -1.0; the price then reads as unknown and the activity's location
	 		// status image is hidden.
	 		if(price == -1.0){
	 			if(reqestAccess != null){
	 				reqestAccess.setVisibility(View.GONE);
	 			}
	 			viewPrice.setText(getApplicationContext().getString(R.string.chargeLblUnknown));
	 			// Looked up in the activity layout, not in the inflated row.
	 			final ImageView location_status = (ImageView) findViewById(R.id.locationstatusimage);
				location_status.setVisibility(View.GONE);
	 		}
	}
	
	/**
	 * Parses the status as an int: -1 unknown, 0 available, 1 in use, 2 reserved, any other number
	 * the error label; for example "7" gives the error label, while "abc" or null throws in
	 * parseInt and the catch returns unknown.
	 */
	public String getStatusbyNumber(String string_id)
	{
		
		String s;
		try{
			int id = Integer.parseInt(string_id);
			if(id==-1){
				s = getApplicationContext().getString(R.string.chargeLblUnknown);
			}else if(id==0){
				s =getApplicationContext().getString(R.string.chargeLblAvailable);
			}else if(id==1){
				s =getApplicationContext().getString(R.string.chargeLblInUse);
			}else if(id==2){
				s =getApplicationContext().getString(R.string.chargeLblReserved);
			}else
			{
				s =getApplicationContext().getString(R.string.chargeLblError);
			}
		}catch(Exception e){
			s = getApplicationContext().getString(R.string.chargeLblUnknown);
		}
		return s;
	}
	/**
	 * Inner mutable holder so the final priceHolder field can still receive a policy object.
	 */
	class pricingContainer{
		JSONObject pricingPolicy;
	}
	/**
	 * Fills the description, base-rate, minimum and maximum rows from a policy, reusing those rows
	 * with other labels depending on policyType; any missing key throws into the catch.
	 */
	public void populatePricingInfo(JSONObject pricing){
		DecimalFormat twoDForm = new DecimalFormat("#.00");
		try{
		// getString throws for a missing key, so a policy without "description" goes to the catch;
		// only an empty string reaches the fallback text.
		if(pricing.getString("description")!=null && !pricing.getString("description").equals("")){
        	((TextView) findViewById(R.id.description)).setText(this.getApplicationContext().getString(R.string.chargeLblDescription));
        	((TextView) findViewById(R.id.descriptionVal)).setText(pricing.getString("description"));
		}else{
			((TextView) findViewById(R.id.description)).setText(this.getApplicationContext().getString(R.string.chargeLblDescription));
        	((TextView) findViewById(R.id.descriptionVal)).setText(this.getApplicationContext().getString(R.string.chargeLblNoPricingPolicyDescriptionSet));
		}
        // HOURLY: base rate per hour, minimum and maximum as plain currency amounts.
        if(pricing.getString("policyType").equals("HOURLY")){
        	String pricinginfo = "";
        	pricinginfo+= this.getApplicationContext().getString(R.string.chargeLblHourlyLineBreak);
        	Log.e("Here", pricing.getString("policyType"));
        	pricingInfo.setText(pricinginfo);
        	((TextView) findViewById(R.id.baseRate)).setText(this.getApplicationContext().getString(R.string.chargeLblBaseRate));
        	((TextView) findViewById(R.id.baseRateVal)).setText(this.getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(pricing.getDouble("baseRate")) + this.getApplicationContext().getString(R.string.lblPerHour));
        	((TextView) findViewById(R.id.minPrice)).setText(this.getApplicationContext().getString(R.string.chargeLblMinimumPrice));
        	((TextView) findViewById(R.id.minPriceVal)).setText(this.getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(pricing.getDouble("minPrice")));
        	((TextView) findViewById(R.id.maxPrice)).setText(this.getApplicationContext().getString(R.string.chargeLblMaximumPrice));
        	((TextView) findViewById(R.id.maxPriceVal)).setText(this.getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(pricing.getDouble("maxPrice")));
        }else if(pricing.getString("policyType").equals("POWER")){
        	// POWER: base rate per kWh without a currency prefix, minimum and maximum with
        	// currency.
        	String pricinginfo = "";
        	pricinginfo+= this.getApplicationContext().getString(R.string.chargeLblPowerBasedLineBreak);
        	Log.e("Here", pricing.getString("policyType"));
        	pricingInfo.setText(pricinginfo);
        	((TextView) findViewById(R.id.baseRate)).setText(this.getApplicationContext().getString(R.string.chargeLblBaseRate));
        	((TextView) findViewById(R.id.baseRateVal)).setText(twoDForm.format(pricing.getDouble("baseRate")) + this.getApplicationContext().getString(R.string.lblPerKwh));
        	((TextView) findViewById(R.id.minPrice)).setText(this.getApplicationContext().getString(R.string.chargeLblMinimumPrice));
        	((TextView) findViewById(R.id.minPriceVal)).setText(this.getApplicationContext().getString(R.string.lblCurrency) +twoDForm.format(pricing.getDouble("minPrice")));
        	((TextView) findViewById(R.id.maxPrice)).setText(this.getApplicationContext().getString(R.string.chargeLblMaximumPrice));
        	((TextView) findViewById(R.id.maxPriceVal)).setText(this.getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(pricing.getDouble("maxPrice")));
        }else if(pricing.getString("policyType").equals("FLAT")){
        	// FLAT uses only the minimum row, relabelled as flat rate and suffixed with "/" and
        	// costUnit; for example minPrice 2 and costUnit "hour" read currency + "2.00/hour".
        	// The base and maximum rows keep their layout text.
        	String pricinginfo = "";
        	pricinginfo+= this.getApplicationContext().getString(R.string.chargeLblFlatRateLineBreak);
        	Log.e("Here", pricing.getString("policyType"));
        	pricingInfo.setText(pricinginfo);
        	((TextView) findViewById(R.id.minPrice)).setText(this.getApplicationContext().getString(R.string.chargeLblFlatRate));
        	((TextView) findViewById(R.id.minPriceVal)).setText(this.getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(pricing.getDouble("minPrice")) + "/" + pricing.getString("costUnit"));
        }else if(pricing.getString("policyType").equals("REGRESSIVE")){
        	// REGRESSIVE needs a "priceSteps" array and shows only its first step; the maximum row
        	// is reused for the grace period.
        	String pricinginfo = "";
        	pricinginfo+= this.getApplicationContext().getString(R.string.chargeLblRegressiveLineBreak);
        	Log.e("Here", pricing.getString("policyType"));
        	JSONArray priceStepsArray = pricing.getJSONArray("priceSteps");
        	if(priceStepsArray.length() > 0){
        		JSONObject priceSteps = (JSONObject) priceStepsArray.get(0);//initial or first step
        		pricingInfo.setText(pricinginfo);
        		((TextView) findViewById(R.id.baseRate)).setText(this.getApplicationContext().getString(R.string.chargeLblBaseRate));
        		((TextView) findViewById(R.id.baseRateVal)).setText(this.getApplicationContext().getString(R.string.lblCurrency) +twoDForm.format(pricing.getDouble("baseRate")) + this.getApplicationContext().getString(R.string.lblPerHour));
        		((TextView) findViewById(R.id.minPrice)).setText(this.getApplicationContext().getString(R.string.chargeLblStepRate));
        		((TextView) findViewById(R.id.minPriceVal)).setText(this.getApplicationContext().getString(R.string.lblCurrency) +twoDForm.format(priceSteps.getDouble("stepRate")) + "/" +priceSteps.getInt("durationMinutes") +" " +this.getApplicationContext().getString(R.string.chargeLblMinutes));
        		((TextView) findViewById(R.id.maxPrice)).setText(this.getApplicationContext().getString(R.string.chargeLblGracePeriod));
        		((TextView) findViewById(R.id.maxPriceVal)).setText(pricing.getInt("gracePeriodMinutes") + " " + this.getApplicationContext().getString(R.string.chargeLblMinutes));
        	}else{
        		// An empty step array is treated like a missing policy.
        		pricingInfo.setText(this.getApplicationContext().getString(R.string.chargeLblPricingPolicyNotSet));
        	}
        }else{
        	// Any policyType not matched above shows the "not set" message and leaves the rows
        	// untouched.
        	pricingInfo.setText(this.getApplicationContext().getString(R.string.chargeLblPricingPolicyNotSet));
        }
		}catch(Exception e){
			// Rows already filled before the failing key stay visible; only the headline switches
			// to "not set".
			pricingInfo.setText(this.getApplicationContext().getString(R.string.chargeLblPricingPolicyNotSet));
			
			StringWriter sw = new StringWriter();
	           PrintWriter pw = new PrintWriter(sw);
	           e.printStackTrace(pw);
	           Log.e("map error",sw.toString());
		}
		
	}
	 @Override
	 public void onClick(View v) {
		 // Only the back button is handled; clicks from other views fall through.
		 switch(v.getId()) {
			case R.id.backButton: 
				// During an active charge the activity finishes with result code 5 and the flag in
				// the result Intent, so the caller can tell this exit apart from a plain back
				// press.
				if(isActiveCharge){
					Intent intent = new Intent();

	                intent.putExtra("isActiveCharge", isActiveCharge);
	               
	                setResult(5, intent);
	                finish();
	                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}else{
					// Otherwise behaves like the system back key, including the reverse slide
					// animation.
					onBackPressed();
				}
	    		break;
		 }
	 }
	 @Override
	 public void onBackPressed() {
		super.onBackPressed();
		 // Set after super.onBackPressed so it applies to the transition of the finishing
		 // activity.
		 overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	 /**
	  * Reads the login token, builds a RequestService and requests the station over HTTP; the
	  * callback fills the pricing views only for HOURLY policies.
	  */
	 public void getStation(Long stationId){
		 Cursor cur;
		 
		 DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		 final SQLiteDatabase db = dbHelper.getReadableDB();
		 // Only the first row with Active=1 is used.
		 cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
		 if (cur.moveToFirst()) {
		    String token = cur.getString(cur.getColumnIndex("Token"));
		    // The token is copied into a String first, so the database and cursor can be closed
		    // before the network call.
		    dbHelper.close();
		    cur.close();
		    final GalsaNorApplication app = ((GalsaNorApplication) getApplicationContext());
		    baseUrl =app.getRest_url();
		    profileSvc = new RequestService(token,getApplicationContext());
		 }else{
			 dbHelper.close();
			 cur.close();
			 Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
			 // no active login, so there is no client to request the station with
			 return;
		 }
	     // The REST base URL is concatenated directly with "stations?id=", so it must already end
	     // with a separator; for example id 42 ends the URL with "stations?id=42".
	     profileSvc.getClient().get(baseUrl + "stations?id=" + stationId,
	   	          new AsyncHttpResponseHandler() {
	   	      @Override
	   	      public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	   	    	 // Decoded with the platform default charset.
	   	    	 String s = new String(response);
	   	    	 Log.e("responce", s);
	   	    	 
	   	    	JSONObject pricing;
				try {
					// Expects a JSON array and takes its first station's pricingPolicy; an empty
					// array or a missing key throws into the catch below.
					pricing = ((JSONObject) new JSONArray(s).get(0)).getJSONObject("pricingPolicy");
					Log.e("responce", pricing.toString());
					
				
		    	 // Unlike populatePricingInfo, the minimum and maximum here also get the per-hour
		    	 // suffix, and every policy type other than HOURLY shows "not set".
		    	 if(pricing.getString("policyType").equals("HOURLY")){
		    		 String pricinginfo = "";
		       		 pricinginfo+= getApplicationContext().getString(R.string.chargeLblHourlyLineBreak);
		       		 DecimalFormat twoDForm = new DecimalFormat("#.00");
		       		 pricingInfo.setText(pricinginfo);
		       		((TextView) findViewById(R.id.baseRate)).setText(getApplicationContext().getString(R.string.chargeLblBaseRate));
		        	((TextView) findViewById(R.id.baseRateVal)).setText(getApplicationContext().getString(R.string.lblCurrency) +twoDForm.format(pricing.getDouble("baseRate")) + getApplicationContext().getString(R.string.lblPerHour));
		        	((TextView) findViewById(R.id.minPrice)).setText(getApplicationContext().getString(R.string.chargeLblMinimumPrice));
		        	((TextView) findViewById(R.id.minPriceVal)).setText(getApplicationContext().getString(R.string.lblCurrency) +twoDForm.format(pricing.getDouble("minPrice")) + getApplicationContext().getString(R.string.lblPerHour));
		        	((TextView) findViewById(R.id.maxPrice)).setText(getApplicationContext().getString(R.string.chargeLblMaximumPrice));
		        	((TextView) findViewById(R.id.maxPriceVal)).setText(getApplicationContext().getString(R.string.lblCurrency) +twoDForm.format(pricing.getDouble("maxPrice")) + getApplicationContext().getString(R.string.lblPerHour));
		         }else{
		        	pricingInfo.setText(getApplicationContext().getString(R.string.chargeLblPricingPolicyNotSet));
		         }
				} catch (Exception e) {
					pricingInfo.setText(getApplicationContext().getString(R.string.chargeLblPricingPolicyNotSet));
				}
		         
	   	      }
	   	      
	   	    // A failed request changes no views, leaving the pricing fields as the layout left
	   	    // them.
	   	    @Override
	   	      public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	   	      }

	   	    });
	    }
		 @Override
		 protected void onResume() {
		 	super.onResume();
		    // Paired with onPause so the application class receives a resume and a pause call for
		    // each time this screen is shown.
		    GalsaNorApplication.activityResumed();
		 }
		 
		 @Override
		protected void onPause() {
		    super.onPause();
		    GalsaNorApplication.activityPaused();
		 }
}
