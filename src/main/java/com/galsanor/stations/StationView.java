/*
 * Shows one charging location's details. It reads the active user's token and id from the local
 * Authentication table and builds request services with them. It then fetches the location and its
 * stations from the REST API, filling the header, address, availability, price rows, favorites
 * state and star rating from the responses. Control runs onCreate → populateLocationData →
 * getAccessibleLocationsForUser → populateLocationInformation, whose success callback calls
 * onProgressUpdate, getStationsForLocation and, for most organizations, isSavedLocation and
 * getUserReviews. Those callbacks share the view fields bound in initializeViews plus
 * locationsSvc, baseUrl and userId, so initializeViews and populateLocationData must run before
 * any request.
 */
package com.galsanor.stations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.charge.ChargeEntity;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.favorites.Favorites;
import com.galsanor.infobuttons.PricingPolicyInfoButton;
import com.galsanor.keyfob.OrderKeyFob;
import com.galsanor.messaging.SendMessage;
import com.galsanor.profile.EditBilling;
import com.galsanor.reviews.ViewUserReviews;
import com.galsanor.services.RequestService;
import com.galsanor.services.StationService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationView extends Activity implements LocationListener, OnClickListener{
	
	final ChargeEntity chargeEntity = new ChargeEntity();
	/**
	 * Text views bound once in initializeViews and written later by the response callbacks; keyFob
	 * shows whether a key fob is required, numberAvailableView shows the availability count.
	 */
	private TextView companyName, address, keyFob, numReviews, reviewTitle, backLink, numberAvailableView, paypal;
	/**
	 * locId comes from the "id" extra and keys favorites, access requests and messages;
	 * companyNameToSend is only set once the location response arrives, so actions launched before
	 * that send null as the name.
	 */
	private String locId , companyNameToSend, accessibleLocationString;
	private TextView description;
	private ImageView addLocation;
	private Button removeFromMyLocations;
	/**
	 * reqestAccess is the request access button; getStationsForLocation shows it for private
	 * stations and hides it when a row has no price.
	 */
	private Button startCharge, reqestAccess;
	/**
	 * REST root copied from the application in populateLocationData; getUserReviews and
	 * isSavedLocation append their paths to it.
	 */
	private String baseUrl;
	private TextView locName, actionLink, OrderKeyFob, setUpPayements, orderKeyFob;
	private ImageView directionsLink;
	/**
	 * numAvalible is the "numAvail" extra shown in the header; isSavedLocation is a 0/1 flag
	 * raised by the favorites check and never cleared.
	 */
	private int numAvalible, isSavedLocation;
	/**
	 * Device position used as the directions start point, set by getCurrentLocation or to fixed
	 * fallback coordinates when no fix exists.
	 */
	private double current_lat, current_long;
	/**
	 * First set to the device position, then replaced with the location's coordinates by
	 * onProgressUpdate, so after the response they are the directions destination.
	 */
	private double latitude, longitude; 
	/**
	 * Font file names under the app assets, loaded with Typeface.createFromAsset.
	 */
	private String sans_light = "OpenSansLight.ttf";
	private String sans_regular = "OpenSansRegular.ttf";
	private String sans_bold = "OpenSansBold.ttf";
	private ListView stationListView;
	private LinearLayout monthlySubsRow, displayUserRatings;
	/**
	 * Request service built with the user's token; used for the reviews and favorites calls.
	 */
	private RequestService locationsSvc;
	private RelativeLayout userRatingsWrapper;
	private long userId;
	private ImageView star1, star2, star3,star4, star5;
	/**
	 * Ratings above zero collected from the reviews response; being a field, repeated calls to
	 * getUserReviews add to the same list.
	 */
	private List<Integer> userRatingsList = new ArrayList<Integer>();
	/**
	 * Holds the request service and base URL read by populateLocationInformation;
	 * populateLocationData sets both before that call.
	 */
	StationEntity stationEntity=new StationEntity();
	private StationService stationService;
	/**
	 * Shared holder for the most recently parsed pricing policy.
	 */
	final pricingContainer priceHolder = new pricingContainer();
	private ArrayList<String> station_ids = new ArrayList<String>();
	
	/**
	 * Plays the slide-in animation, inflates the layout and binds the views before reading the
	 * extras, because populateLocationData and its callbacks write into those views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left );
		setContentView(R.layout.locationview);
		initializeViews();
		Bundle bundle = getIntent().getExtras();
		Log.e("BUNDLE" , bundle.toString());
		//get the location ID
		try
		{
			// The "id" extra selects the location and is read again two lines down to start
			// loading. Any exception in this block is caught and discarded, so later steps are
			// silently skipped when an earlier one throws.
			locId = (String) bundle.get("id");
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			stationService = new StationService(app.getRest_url(), getApplicationContext());
			// Starts the asynchronous loading chain; the results arrive in HTTP callbacks after
			// this method returns.
			populateLocationData( (String)bundle.get("id"));
			// Registers this activity for device location updates and records the last known fix.
			getCurrentLocation();
			// Bundle.getInt returns 0 when the "numAvail" key is absent.
			numAvalible = bundle.getInt("numAvail");
		}catch (Exception e){
		}
	}

    /**
     * The listener callbacks are empty; only the one-time last known fix from getCurrentLocation
     * is used, while the registration stays active until onDestroy.
     */
    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
	
    /**
     * Uses GPS when that provider is enabled and the network provider otherwise. It registers for
     * updates at most every 1000 ms and 500 m and reads that provider's last known fix.
     * getLastKnownLocation can return null, and the resulting NullPointerException is caught
     * below.
     */
    public void getCurrentLocation()
	{
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
		Location location;
		//use gps when it is enabled, otherwise the network provider
		if (locManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
		{
			locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 500, this);
			location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
		}else
		{
			locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 500, this);
			location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
        // On success both the destination pair and the current pair get the device position; the
        // destination pair is replaced once the location response arrives.
        try{
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            current_lat = this.latitude;
            current_long = this.longitude;
        }catch(NullPointerException ex)
        {
            // With no last known fix the user gets an error toast and the start point falls back
            // to fixed coordinates; latitude and longitude keep their previous values, 0.0 on
            // first use.
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.stationsLblErrorGettingLocation), Toast.LENGTH_LONG).show();
            current_lat = 34.044297;
            current_long = -118.245201;
        }
	}
	/**
	 * Inflates the action menu that onOptionsItemSelected handles; the actionButton view opens it
	 * through openOptionsMenu.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.locationactionmenu, menu);
        return true;
    }
	
	//on option item selected
	/*
	 * Function that determines what action should take place when an
	 * item of the action menu is selected
	 * 
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handles the action menu items; every branch, and any unmatched item, returns true so the
	    // event counts as consumed. This bundle is only filled by the contact branch.
	    Bundle bundle = new Bundle();
	    switch (item.getItemId()) {

        case R.id.access:
            // Asks for confirmation before opening RequestAccess with the location id and company
            // name; No just cancels the dialog. onClick builds the same dialog for
            // request_access_button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // set dialog message
            builder
                    .setMessage(getApplicationContext().getString(R.string.chargeLblRequestAccessConfirm))
                    .setCancelable(true)
                    .setPositiveButton(getApplicationContext().getString(R.string.lblYes),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            Bundle bundle = new Bundle();
                            Intent startNewActivityOpen = new Intent(getApplicationContext(), RequestAccess.class);
                            bundle.putString("id", locId);
                            bundle.putString("name", companyNameToSend);
                            startNewActivityOpen.putExtras(bundle);
                            startActivity(startNewActivityOpen);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getString(R.string.lblNo),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            break;

	    	// Opens the key fob order screen without extras.
	    	case R.id.keyfob:
	    	    Intent open = new Intent(getApplicationContext(), OrderKeyFob.class);
	    		startActivity(open);
	    		break;
	    	case R.id.contact:
	    		// Opens the messaging screen for this location, passing id and name.
	    		Intent contact = new Intent(getApplicationContext(), SendMessage.class);
	    		bundle.putString("id", locId);
		    	bundle.putString("name", companyNameToSend);
		    	contact.putExtras(bundle);
		    	startActivity(contact);
		    	break;
	    	case R.id.getdirections:
	    		// Builds a maps URL from the current position (saddr) to the location (daddr). For
	    		// example, current 1.5,2.5 and destination 3.0,4.0 give
	    		// saddr=1.5,2.5&daddr=3.0,4.0. Before the location response arrives, daddr still
	    		// holds the device position or 0.0.
	    		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	                    Uri.parse("http://maps.google.com/maps?saddr="+ current_lat+","+current_long+"&daddr="+latitude+","+longitude));
	    		startActivity(intent);
	    		
		    	break;
	    	}
	    return true;
	}
	
	//function that begins the process of the activity
	public void populateLocationData(String id) {
		//get the database helper with a READ able database
        final DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        // Takes the first row of Authentication with Active=1 for the token and user id; with no
        // such row it shows a database error toast and nothing is loaded.
        SQLiteDatabase db = dbHelper.getReadableDB();
        //get the user's information
        Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
        if (cur.moveToFirst()) {
            // The token authorizes every later request; userId forms the favorites path.
            String userToken = cur.getString(cur.getColumnIndex("Token"));
            userId = cur.getLong(cur.getColumnIndex("UserId"));
            //close the database connection
            dbHelper.close();
            // On both branches the helper and cursor are closed once the needed values are copied
            // out.
            cur.close();
            
            //set up the request service of the station entity
            stationEntity.setStationSvc(new RequestService(userToken, getApplicationContext()));
        	GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
        	// baseUrl and stationEntity's base URL hold the same REST root.
        	baseUrl = app.getRest_url();
        	stationEntity.setBaseUrl(app.getRest_url());
        			//create the object to interact with the service
        	locationsSvc = new RequestService(userToken, getApplicationContext());
        	// Called only after the token, both services and the base URL are set, because the
        	// location request and its follow-up calls read them.
        	getAccessibleLocationsForUser(id);
        }else {
            //close the database connection
            dbHelper.close();
            cur.close();
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Reverses the slide animation when leaving, matching the one played in onCreate.
	 */
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right );
	}

	/**
	 * Dispatches clicks for the views registered in initializeViews; an id with no case here does
	 * nothing.
	 */
	@Override
	public void onClick(View v) 
	{
		Bundle bundle = new Bundle();
		switch(v.getId())
		{
		case R.id.mapBack:
			// Sets the reverse animation; onBackPressed then finishes and sets it again.
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right );
			onBackPressed();
			break;
		case R.id.actionButton:
			// Shows the same action menu as the options menu key.
			openOptionsMenu();
			break;
                case R.id.directionsLink:
                    // Same directions URL as the getdirections menu item.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr="+ current_lat+","+current_long+"&daddr="+latitude+","+longitude));
                    startActivity(intent);
                    break;
                case R.id.removeFromMyLocations:
                    // Re-reads the remove, add and start-charge views and passes them with the
                    // location id to Favorites.removeLocation; a JSONException is only printed.
                    try
                    {
                        Favorites fave = new Favorites();
                        fave.initVariables(this, locId);
                        removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations);
                        addLocation = (ImageView) findViewById(R.id.addLocation);
                        startCharge = (Button) findViewById(R.id.startCharge);
                        fave.removeLocation(locId, removeFromMyLocations, addLocation, startCharge);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
		case R.id.addLocation:
			try
			{
				// Mirror of the remove branch, calling addToMyLocations with the same three views.
				Favorites fave = new Favorites();
				fave.initVariables(this, locId);
				removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations);
				addLocation = (ImageView) findViewById(R.id.addLocation);
				startCharge = (Button) findViewById(R.id.startCharge);
				fave.addToMyLocations(locId, removeFromMyLocations, addLocation, startCharge);
			}catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.request_access_button:
			// Same confirmation dialog as the access menu item.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
			// set dialog message
			builder
		 		.setMessage(getApplicationContext().getString(R.string.chargeLblRequestAccessConfirm))
				.setCancelable(true)
				.setPositiveButton(getApplicationContext().getString(R.string.lblYes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Bundle bundle = new Bundle();
						Intent startNewActivityOpen = new Intent(getApplicationContext(), RequestAccess.class);
						bundle.putString("id", locId);
						bundle.putString("name", companyNameToSend);
						startNewActivityOpen.putExtras(bundle);
						startActivity(startNewActivityOpen);
					}
				})
				.setNegativeButton(getApplicationContext().getString(R.string.lblNo),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
		
				AlertDialog alert = builder.create();
		 
				// show it
				alert.show();
			break;
                case R.id.orderKeyFob:
                    // Opens the key fob order screen, as the keyfob menu item does.
                    Intent startNewActivityOpen = new Intent(getApplicationContext(), OrderKeyFob.class);
                    startActivity(startNewActivityOpen);
                    break;
                case R.id.setuppayments:
                    // Opens billing setup without extras.
                    Intent edit = new Intent(getApplicationContext(),  EditBilling.class);
                    startActivity(edit);
                    break;
		}
	
	}

    /**
     * Fetches reviews for the location, shows their count, makes the count clickable when there is
     * at least one review, and colors the stars from the rounded average rating. Uses locationsSvc
     * and baseUrl, so populateLocationData must have set them first.
     */
    public void getUserReviews(final String location_id)
	{
    	locationsSvc.getClient().get( baseUrl + "reviews?locationId=" + location_id, new AsyncHttpResponseHandler()  {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The body is decoded with the platform default charset and parsed as a JSON array
                // of review objects.
                String string_response = new String(response);
                Log.e("reviews response", string_response);
                try {
                    JSONArray reviews = new JSONArray(string_response);
                    final int numReviewsVal = reviews.length();
                    // The count includes reviews whose rating is missing or zero.
                    numReviews.setText(numReviewsVal + " " + getApplicationContext().getString(R.string.stationsLblCommentsAvailable));
                    
                    if (numReviewsVal > 0){
                    	numReviews.setTextColor(getResources().getColor(R.color.arrow_color));
                    	// Only with at least one review does tapping the count open
                    	// ViewUserReviews for this location id.
                    	numReviews.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("locId", location_id.toString());
								Intent startNewActivityOpen = new Intent(getApplicationContext(), ViewUserReviews.class);
								startNewActivityOpen.putExtras(bundle);
								startActivity(startNewActivityOpen);
								
							}
						});
                    }
                    
                    for(int i=0;i < reviews.length(); i++){
                        JSONObject review =(JSONObject) reviews.get(i);
                        Log.e("rating", review.get("rating")+"");
                        // get throws JSONException when a review has no rating key, and the catch
                        // below logs it. A JSON null is skipped because JSONObject.NULL equals
                        // null.
                        if(review.get("rating") != null && !review.get("rating").equals(null)){//some values aren't being set correctly . check to be sure rating is not null
                        	// Only ratings above zero count toward the average.
                        	if((Integer) review.get("rating")> 0){
                                userRatingsList.add((Integer) review.get("rating"));
                            }
                        }
                    }
                    
                    Log.e("Average", String.valueOf(calculateAverage(userRatingsList)));
                    
                    // Rounds half up: ratings 4, 4, 3, 3 average 3.5 and light four stars, while
                    // an empty list averages 0 and lights none.
                    int avgUserRating =(int) Math.round(calculateAverage(userRatingsList));
					Log.e("int average", String.valueOf(avgUserRating));
					
					// Each branch only turns stars gold; stars above the average keep the image
					// the layout gave them.
					if ( avgUserRating == 5){
						star5.setImageResource(R.drawable.star_gold);
						star4.setImageResource(R.drawable.star_gold);
						star3.setImageResource(R.drawable.star_gold);
						star2.setImageResource(R.drawable.star_gold);
						star1.setImageResource(R.drawable.star_gold);
					}
					else if ( avgUserRating == 4){
						star4.setImageResource(R.drawable.star_gold);
						star3.setImageResource(R.drawable.star_gold);
						star2.setImageResource(R.drawable.star_gold);
						star1.setImageResource(R.drawable.star_gold);
					}
					else if ( avgUserRating == 3){
						star3.setImageResource(R.drawable.star_gold);
						star2.setImageResource(R.drawable.star_gold);
						star1.setImageResource(R.drawable.star_gold);
					}
					else if ( avgUserRating == 2){
						star2.setImageResource(R.drawable.star_gold);
						star1.setImageResource(R.drawable.star_gold);
					}
					else if ( avgUserRating == 1 ){
						star1.setImageResource(R.drawable.star_gold);
					}
                } catch(JSONException e){
                    // Parse errors are logged with the full stack trace, and the stars stay
                    // unchanged.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("is saved location error", sw.toString());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // A failed request is only logged; the count text keeps its layout value.
                Log.e("Review Response", "Failure");
            }
        });
	}
	
	//calculates the average user rating 
	private double calculateAverage(List <Integer> marks) {
		// Divides the list's sum by its size, e.g. 5, 4, 3 gives 12 / 3 = 4.0. An empty list
		// returns the zero sum, so no division by zero occurs.
		Integer sum = 0;
		if(!marks.isEmpty()) {
			for ( Integer mark : marks ) {
				sum += mark;
			}
		   return sum.doubleValue() / marks.size();
		}
	  return sum;
	}
	
	/*
	 * Determines if it is a saved location by calling the user's favorites endpoint
	 * 
	 * */
	public void isSavedLocation()
	{
		// Loads the user's favorites. If any entry's id equals locId, it shows the remove button
		// and hides the add icon; with no match it does the reverse. Needs userId and locationsSvc
		// from populateLocationData.
		locationsSvc.getClient().get( baseUrl + "users/"+ userId + "/favorites/", new AsyncHttpResponseHandler()  {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String string_response = new String(response);
                try {
                    JSONArray faves = new JSONArray(string_response);
                    for (int i=0;i < faves.length(); i++)
                    {
                        // An entry without "id" throws JSONException, which ends the loop before
                        // the no-match check runs.
                        String faveId = ((JSONObject) faves.get(i)).getString("id");
                        if (faveId.equals(locId)){
                            // The flag is only ever raised, so once this location has matched it
                            // stays 1 for the activity's lifetime.
                            isSavedLocation = 1;
                            removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations);                             
                            removeFromMyLocations.setVisibility(View.VISIBLE);
                            addLocation = (ImageView) findViewById(R.id.addLocation);
                            addLocation.setVisibility(View.GONE);
                        }
                    }
                    // Runs after the whole loop, so it acts only when no entry matched.
                    if (isSavedLocation < 1 )
                    {
                    	removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations); 
                    	removeFromMyLocations.setVisibility(View.GONE);
                        addLocation = (ImageView) findViewById(R.id.addLocation);
                        addLocation.setVisibility(View.VISIBLE);	
                    }
                }catch(JSONException e)
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("is saved location error", sw.toString());
                }
            }
            // A failed request leaves both views as the layout defined them.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                
            }
        });
	}
	
	/*
	 * Function to get the user's information for the location
	 */
	public void populateLocationInformation(final String location_id) {
		// Requests the location with its stations via locations/{id}?includeStations, using
		// stationEntity's service and base URL. On success the header is filled first, then rows
		// for stations or ports are added.
		stationEntity.getStationSvc().getClient().get(stationEntity.getBaseUrl() + "locations/" + location_id + "?includeStations",  new AsyncHttpResponseHandler()  {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                //handle the response
                String string_response = new String(response);
                try {
                    // The organization object is needed before anything is shown. The stations
                    // array is read only after the header is filled, so a missing one leaves a
                    // header without rows. Either error is only logged.
                    JSONObject location = new JSONObject ( string_response );

                    JSONObject organization = (JSONObject) location.get("organization");
                    
                    Log.e("location", location.toString());
                    // The header goes first so that the rows can adjust the availability text and
                    // hide the status image it sets up.
                    onProgressUpdate(organization.getString("name"), location);
                    getStationsForLocation(location.getJSONArray("stations"));
                }catch (JSONException e)
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("map error", sw.toString());
                }
            }

            // Fills the header from the location object and decides on ratings and favorites by
            // organization name. Any exception, including a non-numeric coordinate, is logged and
            // leaves the remaining header fields unset.
            protected void onProgressUpdate(String CompanyName, JSONObject location) {
                //make the screen visible and set their values
                try {
                    ((LinearLayout) findViewById(R.id.detailsLinLayout)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.details)).setVisibility(View.VISIBLE);
                    // The organization name passed in becomes the company name text.
                    companyName.setText(CompanyName);
                    // One fixed organization name and the name "Unmanaged" both hide the ratings
                    // block and the add icon and skip the favorites and reviews requests. Any
                    // other organization triggers both requests.
                    if(location.getJSONObject("organization").getString("name").equals("Blink")){
                        userRatingsWrapper.setVisibility(View.GONE);
                        addLocation.setVisibility(View.GONE);
                    }else if(!CompanyName.equals("Unmanaged")){
                        //check to see if it is a saved location
                        isSavedLocation();
                        // The reviews request follows the favorites request; both run
                        // asynchronously and may complete in either order.
                        getUserReviews(location_id);
                    }else {
                        userRatingsWrapper.setVisibility(View.GONE);
                        addLocation.setVisibility(View.GONE);
                    }
                    
                    // From here on the directions links point at the location, because latitude
                    // and longitude take its coordinates.
                    companyNameToSend = CompanyName;
                    // Coordinates arrive as strings and are parsed; a non-numeric value throws
                    // NumberFormatException and stops the rest of the header.
                    latitude = Double.parseDouble(location.getString("latitude"));
                    longitude = Double.parseDouble(location.getString("longitude"));
                    final ImageView location_status = (ImageView) findViewById(R.id.locationstatusimage);
                    // The status icon follows the count from the numAvail extra, not the station
                    // data: above zero shows available, zero or less shows in use.
                    if(numAvalible > 0)
                    {
                        location_status.setImageDrawable(getResources().getDrawable(R.drawable.station_available));
                    }else
                    {
                        location_status.setImageDrawable(getResources().getDrawable(R.drawable.station_in_use));
                    }
                    location_status.setVisibility(View.VISIBLE);
                    numberAvailableView.setVisibility(View.VISIBLE);
                    // numAvalible 3 gives "3 " followed by the available label;
                    // getStationsForLocation later parses the number back from this text up to its
                    // first space.
                    numberAvailableView.setText(String.valueOf(numAvalible) + " " + getApplicationContext().getString(R.string.stationsLblAvailable));
                    paypal.setText(getApplicationContext().getString(R.string.stationsLblPayWithPaypalOrCredit));
                    
                    // The key fob line is shown only when rfidRequired is present and true; absent
                    // or false hides it.
                    if (location.has("rfidRequired") && location.getBoolean("rfidRequired"))
                    {
                        keyFob.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        keyFob.setVisibility(View.GONE);
                    }
                    
                    if (location.has("description"))
                    {
                        description.setText(location.getString("description"));
                        Log.e("Description", location.getString("description"));
                    }
                    // A separate isRfidRequired key, compared as the string "true", sets the
                    // locPhone text to the key fob label; otherwise it gets the N/A label.
                    if (location.has("isRfidRequired") && location.getString("isRfidRequired").equals("true"))
                    {
                        TextView locPhone = (TextView) findViewById(R.id.locPhone);
                        locPhone.setText(getApplicationContext().getString(R.string.stationLblKeyFob));
                    }else
                    {
                        ((TextView) findViewById(R.id.locPhone)).setText(getApplicationContext().getString(R.string.lblNa));
                    }
                    // optString yields an empty string for each missing part, but the text is used
                    // only when address itself exists. It reads as the street, a line break, then
                    // city, comma, state and zip code.
                    String fullAddress = location.optString("address") + "\n" + location.optString("city") + ", " + location.optString("state") + " " + location.optString("zipcode");
                    if(location.has("address"))
                    {
                        address.setText(fullAddress);
                    }
                    // Without a name key, the location name view keeps its layout text.
                    if(location.has("name"))
                    {
                        locName.setText(location.getString("name"));
                    }
                }catch (Exception e)
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("map error", sw.toString());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // Logging the failure's message can itself throw; such an exception is caught and
                // its trace logged instead.
                try
                {
                    Log.e("OnFailure!", e.getMessage());
                }catch(Exception ex)
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    Log.e("map error", sw.toString());
                }
            }
        });
	}
	
	/**
	 * Adds one row to stationListViewLayout per port when a station has a ports array, or one row
	 * for the station itself otherwise. Each row shows name, status icon and text, power level and
	 * price. Each station is parsed in its own try, so a malformed one is logged and the rest
	 * still appear. Rows are only appended, so a second call duplicates them.
	 */
	public void getStationsForLocation (JSONArray stations)
	{
		// accessibleStations is never filled here, so in the station branch every station whose
		// accessType is not "public" counts as inaccessible.
		ArrayList<String> accessibleStations  = new ArrayList<String>();
		final ArrayList<String> accessibleStationsNames  = new ArrayList<String>();
		// The header availability view, the same view as numberAvailableView.
		final TextView numAvail = (TextView) findViewById(R.id.locAvail);

        for(int i = 0; i < stations.length(); i++ ) {
            try {

                // The station object, captured by the pricing click listener in the port branch.
                final JSONObject current_station = (JSONObject) stations.get(i);
                Log.e("station" , current_station.toString());

                //Handle getting ports
                if (current_station.has("ports")) {
                    JSONArray ports = current_station.getJSONArray("ports");

                    for (int j = 0; j < ports.length(); j++) {
                        JSONObject current_port = ports.getJSONObject(j);

      //Declare Station View Layout (needed to set all of the listeners)
						LinearLayout root = (LinearLayout) findViewById(R.id.stationListViewLayout);
						// Inflated without a parent, then appended to the list layout; a station
						// with three ports adds three rows.
						View v = getLayoutInflater().inflate(R.layout.stationlistview_item_row, null);
		//this enables any station to be added from the layout, rather than
		//being tied to a static number of stations
						root.addView(v);
							final ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
							final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
							final ImageView powerLevel = (ImageView) v.findViewById(R.id.powerLevelImage);	
							final TextView viewStatus = (TextView) v.findViewById(R.id.Status);
							final TextView viewPrice = (TextView) v.findViewById(R.id.cost);
							// Fonts are loaded from assets again for every row.
							Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);  
							Typeface sansRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);  
							Typeface sansBold = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);
							
		//set stations views to custom fonts
							viewPrice.setTypeface(sansLight);
							viewStatus.setTypeface(sansLight);
							txtTitle.setTypeface(sansLight);

                            LinearLayout viewInfo1 = (LinearLayout) v.findViewById(R.id.stationhorizontal);
                            final ImageView infoIcon = (ImageView) v.findViewById(R.id.stationInfo);
                            // Two decimals with no forced integer digit: 2.5 becomes "2.50", 0.5
                            // becomes ".50".
                            final DecimalFormat twoDForm = new DecimalFormat("#.00");
                            // Port rows are titled with the station name, a dash and the port id.
                            final String name = current_station.getString("name") + " - " + current_port.getString("id");
							// Power level defaults to "2" when the port gives no powerRating.
							String level = "2";
							if (current_port.has("powerRating"))
								level = current_port.getString("powerRating");

							// Port status is required. A port without one throws after its row has
							// been added, and the station's remaining ports are skipped.
							final String status = current_port.getString("status");

                            // -1.0 marks an unknown price and remains only when the station has no
                            // pricing policy.
                            Double price = -1.0;
                            if (current_station.has("pricingPolicy")) {
                                final JSONObject stationPricingPolicy = current_station.getJSONObject("pricingPolicy");
                                // Also stores the policy in priceHolder, which ends up holding the
                                // last one parsed. FLAT shows minPrice per hour with the currency
                                // sign. POWER shows baseRate per kWh without the sign, e.g.
                                // baseRate 0.35 shows "0.35" and the per-kWh label. Any other type
                                // shows baseRate per hour.
                                final JSONObject pricingPolicy = priceHolder.pricingPolicy = stationPricingPolicy;

                                //Set price number
                                if (pricingPolicy.getString("policyType").equals("FLAT")) {
                                    price = pricingPolicy.getDouble("minPrice");
                                    viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerHour));
                                } else if (pricingPolicy.getString("policyType").equals("POWER")) {
                                    price = pricingPolicy.getDouble("baseRate");
                                    viewPrice.setText(twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerKwh));
                                } else {
                                    price = pricingPolicy.getDouble("baseRate");
                                    viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerHour));
                                }


                                // In port rows the whole horizontal row opens the pricing details
                                // with both the policy and the station JSON; station rows react
                                // only to the info icon and send the policy alone.
                                viewInfo1.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("pricingPolicy", stationPricingPolicy.toString());
                                        bundle.putString("station", current_station.toString());
                                        Intent startNewActivityOpen = new Intent(getApplicationContext(), PricingPolicyInfoButton.class);
                                        startNewActivityOpen.putExtras(bundle);
                                        startActivity(startNewActivityOpen);
                                    }
                                });
                            } else {
                                // Without a policy the info icon is hidden and no click handler is
                                // set.
                                infoIcon.setVisibility(View.GONE);
                            }

							int icon;
							// Status codes: "0" available, "1" in use, anything else unavailable;
							// the same string feeds getStatusbyNumber for the text.
							if (status.equals("0"))
							{
								icon = R.drawable.station_available;
							}else if (status.equals("1"))
							{
								icon = R.drawable.station_in_use;
							}
							else
								icon = R.drawable.station_unavailable;

							// Power icon: "1" and "3" have their own images; every other value
							// uses the level 2 image.
							int power_icon = R.drawable.power_level2; 
							if (level.equals("1"))
								power_icon = R.drawable.power_level1;
							else if (level.equals("3"))
								power_icon = R.drawable.power_level3;

							txtTitle.setText(name);
							imgIcon.setImageResource(icon);
							powerLevel.setImageResource(power_icon);
							viewStatus.setText(getStatusbyNumber(status));

                            // An unknown price hides the request access button and the header
                            // status image for the whole location, whichever row triggers it.
                            if (price == -1.0) {
                                reqestAccess.setVisibility(View.GONE);
                                viewPrice.setText(getApplicationContext().getString(R.string.stationsLblUnknown));
                                final ImageView location_status = (ImageView) findViewById(R.id.locationstatusimage);
                                location_status.setVisibility(View.GONE);
                            }
							
							// Only the last station's rows show the full-width keyline and hide
							// the two short ones; in the port branch every port of that station
							// gets it.
							if(i == stations.length() - 1)
							{
								View keyline = v.findViewById(R.id.keylineFull);
								View keyline2 = v.findViewById(R.id.keyline2);
								View keyline3 = v.findViewById(R.id.keyline3);
								keyline.setVisibility(View.VISIBLE);
								keyline2.setVisibility(View.GONE);
								keyline3.setVisibility(View.GONE);
							}
                    }

                } else {
                    // Station without ports: the same row layout, filled from station-level
                    // fields.
                    final LinearLayout root = (LinearLayout) findViewById(R.id.stationListViewLayout);
                    final View v = getLayoutInflater().inflate(R.layout.stationlistview_item_row, null);
                    //this enables any station to be added from the layout, rather than
                    //being tied to a static number of stations
                    root.addView(v);
                    final ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
                    final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                    final ImageView powerLevel = (ImageView) v.findViewById(R.id.powerLevelImage);
                    final TextView viewStatus = (TextView) v.findViewById(R.id.Status);
                    final TextView viewPrice = (TextView) v.findViewById(R.id.cost);
                    final Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
                    Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);
                    Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);

                    //set stations views to custom fonts
                    viewPrice.setTypeface(sansLight);
                    viewStatus.setTypeface(sansLight);
                    txtTitle.setTypeface(sansLight);

                    final ImageView infoIcon = (ImageView) v.findViewById(R.id.stationInfo);
                    final DecimalFormat twoDForm = new DecimalFormat("#.00");

                    // Station rows use the bare station name, and status is read from the station
                    // and required.
                    String name = current_station.getString("name");
                    String level = "2";
                    if (current_station.has("powerRating"))
                        level = current_station.getString("powerRating");

                    String status = current_station.getString("status");
                    Double price = -1.0;
                    if (current_station.has("pricingPolicy")) {
                        final JSONObject stationPricingPolicy = current_station.getJSONObject("pricingPolicy");
                        final JSONObject pricingPolicy = priceHolder.pricingPolicy = stationPricingPolicy;

                        Log.e("Pricing", priceHolder.pricingPolicy.toString());
                        //Set price number
                        if (pricingPolicy.getString("policyType").equals("FLAT")) {
                            price = pricingPolicy.getDouble("minPrice");
                            viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerHour));
                        } else if (pricingPolicy.getString("policyType").equals("POWER")) {
                            price = pricingPolicy.getDouble("baseRate");
                            viewPrice.setText(twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerKwh));
                        } else {
                            price = pricingPolicy.getDouble("baseRate");
                            viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerHour));
                        }

                        infoIcon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                Log.e("Pricing2", stationPricingPolicy.toString());
                                bundle.putString("pricingPolicy", stationPricingPolicy.toString());
                                Intent startNewActivityOpen = new Intent(getApplicationContext(), PricingPolicyInfoButton.class);
                                startNewActivityOpen.putExtras(bundle);
                                startActivity(startNewActivityOpen);
                            }
                        });
                    } else {
                        infoIcon.setVisibility(View.GONE);
                    }

                    int icon;
                    // A station with no accessType counts as private; the default is written into
                    // the JSON object itself.
                    if (!current_station.has("accessType"))
                        current_station.put("accessType", "private");
                    // A non-public station gets the unavailable icon, shows the request access
                    // button, and lowers the header count by one, never below zero. For example,
                    // text starting "3 " becomes "2 " plus the label.
                    if (!(current_station.getString("accessType").equals("public")) && !accessibleStations.contains(current_station.getString("id"))) {//check to see if a station is accessible
                        icon = R.drawable.station_unavailable;
                        Button request_access = (Button) findViewById(R.id.request_access_button);
                        request_access.setVisibility(View.VISIBLE);
                        // The count is parsed from the text before the first space; any failure
                        // falls into the empty catch and leaves the text unchanged.
                        String avail = (String) numAvail.getText();
                        try {
                            int availableCount = Integer.parseInt(avail.substring(0, avail.indexOf(" ")));
                            if (availableCount > 0)
                                availableCount = availableCount - 1;
                            numAvail.setText(availableCount + " " + getApplicationContext().getString(R.string.stationsLblAvailable));
                        } catch (Exception e) {

                        }
                        // -1 makes getStatusbyNumber show the unknown label for this row.
                        status = "-1";//set the status to -1 if the device is inaccessible
                    } else if (status.equals("0")) {
                        icon = R.drawable.station_available;
                    } else if (status.equals("1")) {
                        icon = R.drawable.station_in_use;
                    } else
                        icon = R.drawable.station_unavailable;

                    int power_icon = R.drawable.power_level2;
                    if (level.equals("1"))
                        power_icon = R.drawable.power_level1;
                    else if (level.equals("3"))
                        power_icon = R.drawable.power_level3;

                    txtTitle.setText(name);
                    imgIcon.setImageResource(icon);
                    powerLevel.setImageResource(power_icon);
                    viewStatus.setText(getStatusbyNumber(status));

                    // Same rule as in port rows. Because it runs after the access check, a private
                    // station without a price first shows the request button, then hides it again.
                    if (price == -1.0) {
                        reqestAccess.setVisibility(View.GONE);
                        viewPrice.setText(getApplicationContext().getString(R.string.stationsLblUnknown));
                        final ImageView location_status = (ImageView) findViewById(R.id.locationstatusimage);
                        location_status.setVisibility(View.GONE);
                    }

                    Log.e("adding station", name);

                    if (i == stations.length() - 1) {
                        View keyline = v.findViewById(R.id.keylineFull);
                        View keyline2 = v.findViewById(R.id.keyline2);
                        View keyline3 = v.findViewById(R.id.keyline3);
                        keyline.setVisibility(View.VISIBLE);
                        keyline2.setVisibility(View.GONE);
                        keyline3.setVisibility(View.GONE);
                    }

                }

            }catch (JSONException e)
            {
                // JSON errors for one station are logged, and the loop moves on to the next.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Log.e("map error", sw.toString());
            }
        }
	}
	
	/*
	 * Loads the information of the location
	 * @Param: Location ID
	 * 
	 * */
	public void getAccessibleLocationsForUser(final String locationId)
	{
		// Only forwards to populateLocationInformation.
		populateLocationInformation (locationId);
	}
	

/**
 * Loads the three fonts, binds the header, detail and rating views, applies fonts, and registers
 * this activity as click listener for the action, back, directions, add, remove, start-charge, key
 * fob, payments and request access views. Must run after setContentView, since every view is
 * looked up in that layout.
 */
public void initializeViews ()
{
	Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);  
	Typeface sansRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);  
	Typeface sansBold = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);
	
	companyName = (TextView) findViewById(R.id.CompanyName);
	actionLink = (TextView) findViewById(R.id.actionButton);
	backLink = (TextView) findViewById(R.id.mapBack);
	directionsLink = (ImageView) findViewById(R.id.directionsLink);
    startCharge = (Button) findViewById(R.id.startCharge);
	addLocation = (ImageView) findViewById(R.id.addLocation);
	userRatingsWrapper =(RelativeLayout) findViewById(R.id.userRatingsWrapper);
	

    // Some views are looked up a second time; both lookups return the same view.
    companyName =(TextView) findViewById(R.id.CompanyName);
    address =(TextView) findViewById(R.id.locAddress);
    description =(TextView) findViewById(R.id.locDescription);
    paypal =(TextView) findViewById(R.id.paywithpaypal);
    numberAvailableView =(TextView) findViewById(R.id.locAvail);
    keyFob =(TextView) findViewById(R.id.locKeyfob);
    TextView locPhone =(TextView) findViewById(R.id.locPhone);
    locName =(TextView) findViewById(R.id.locationName);
    displayUserRatings =(LinearLayout) findViewById(R.id.displayUserRatings);
    star1 =(ImageView) findViewById(R.id.star01);
    star2 =(ImageView) findViewById(R.id.star02);
    star3 =(ImageView) findViewById(R.id.star03);
    star4 =(ImageView) findViewById(R.id.star04);
    star5 =(ImageView) findViewById(R.id.star05);
    numReviews =(TextView) findViewById(R.id.numReviews);
    reviewTitle =(TextView) findViewById(R.id.reviewTitle);
    TextView menuTitle =(TextView) findViewById(R.id.stationsMenuTitle);
    TextView descriptionTitle =(TextView) findViewById(R.id.descriptionTitle);
    TextView accessTitle =(TextView) findViewById(R.id.accessTtile);
    TextView paymentTitle =(TextView) findViewById(R.id.paymentsTitle);
    removeFromMyLocations = (Button) findViewById(R.id.removeFromMyLocations);
    startCharge = (Button) findViewById(R.id.startCharge);
    // OrderKeyFob, with a capital O, holds the key fob order link that onClick handles under
    // orderKeyFob.
    OrderKeyFob = (TextView) findViewById(R.id.orderKeyFob);
    setUpPayements = (TextView) findViewById(R.id.setuppayments);
    
	companyName.setTypeface(sansBold);
	address.setTypeface(sansRegular);
	backLink.setTypeface(sansLight);
	actionLink.setTypeface(sansRegular);
	menuTitle.setTypeface(sansBold);
	descriptionTitle.setTypeface(sansBold);
	accessTitle.setTypeface(sansBold);
	paymentTitle.setTypeface(sansBold);
	keyFob.setTypeface(sansRegular);
	locPhone.setTypeface(sansRegular);
	locName.setTypeface(sansRegular);
    reviewTitle.setTypeface(sansBold);
    numReviews.setTypeface(sansRegular);
    description.setTypeface(sansRegular);
    keyFob.setTypeface(sansRegular);
    paypal.setTypeface(sansRegular);
    numberAvailableView.setTypeface(sansBold);
	OrderKeyFob.setTypeface(sansRegular);
	setUpPayements.setTypeface(sansRegular);
	OrderKeyFob.setOnClickListener(this);
	setUpPayements.setOnClickListener(this);
    // The same view that getStationsForLocation shows or hides by id.
    reqestAccess = (Button) findViewById(R.id.request_access_button);
    reqestAccess.setOnClickListener(this);
	
	actionLink.setOnClickListener(this);
	backLink.setOnClickListener(this);
	directionsLink.setOnClickListener(this);
	startCharge.setOnClickListener(this);
	addLocation.setOnClickListener(this);
	removeFromMyLocations.setOnClickListener(this);
	startCharge.setOnClickListener(this);
}	

 /**
  * Maps a numeric status string to a label: -1 unknown, 0 available, 1 in use, 2 reserved, and any
  * other number the error label. Text that is not an integer, null included, gives unknown. For
  * example, "2" yields the reserved label and "7" the error label.
  */
 public String getStatusbyNumber(String string_id)
 {
 	int id;
 	String status;
 	try
 	{
 		id = Integer.parseInt(string_id);
 		if(id == -1)	//unknown
 			status = getApplicationContext().getString(R.string.stationsLblUnknown);
 		else if(id == 0)  //available
 			status = getApplicationContext().getString(R.string.stationsLblAvailable);
         else if(id == 1)  //in use
             status = getApplicationContext().getString(R.string.stationsLblInUse);
         else if(id == 2) //reserved
            	status = getApplicationContext().getString(R.string.stationsLblReserved);
         else
             status = getApplicationContext().getString(R.string.stationsLblError);
         }catch(Exception e)
 	{
 		status = getApplicationContext().getString(R.string.stationsLblUnknown);
 	}
 	return status;
 }
 
	@Override
    protected void onResume() {
            super.onResume();
            // GalsaNorApplication is told every time this screen resumes. It is paired with
            // activityPaused in onPause.
            GalsaNorApplication.activityResumed();
    }
    @Override
    protected void onPause() {
            super.onPause();
            GalsaNorApplication.activityPaused();
    }

    /**
     * Unregisters the location listener added in getCurrentLocation, so updates stop once the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
            super.onDestroy();
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * Mutable holder for one pricing policy; getStationsForLocation overwrites it for each station
     * that has one.
     */
    class pricingContainer {
        JSONObject pricingPolicy;
    }
}
