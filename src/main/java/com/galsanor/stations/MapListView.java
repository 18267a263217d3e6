/*
 * Lists charging locations near the device as tappable rows. onCreate reads the active token from
 * the local Authentication table, builds a RequestService, and stores a last known GPS or network
 * fix in stationEntity. It then calls getListOfLocations, which builds a search URL from the
 * "keyword" extra and the SearchFiltersEntity extra and fetches it asynchronously. The response
 * handler adds a rounded mile distance to each location, sorts nearest first and inflates one row
 * per location into listRows. Tapping a row opens StationView or StationViewNoOptionMenu with the
 * location id and the current coordinates.
 */
package com.galsanor.stations;

import android.app.Activity;
import android.content.Context;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapListView extends Activity implements LocationListener, View.OnClickListener{
	/**
	 * Asset file names passed to Typeface.createFromAsset in getListOfLocations.
	 */
	private String sans_light = "OpenSansLight.ttf";
	private String sans_regular = "OpenSansRegular.ttf";
	private String sans_bold = "OpenSansBold.ttf";
	private String keyword;
	private boolean hasKeyword;
	private Stations activity;

	private StationService stationService;
	private RequestService svc;
	private String token;
	/**
	 * Holds both the search centre (latitude/longitude) and the device position
	 * (current_lat/current_long); onCreate sets both from the same fix, and row distances are
	 * measured from the current pair.
	 */
	StationEntity stationEntity = new StationEntity();
	/**
	 * Replaced in onCreate by the value of the "filtersEntity" intent extra.
	 */
	SearchFiltersEntity filtersEntity = new SearchFiltersEntity();
	private String baseUrl;
	private long userId;
	private int numStations;
	private TextView backButton;
	
	/**
	 * hasKeyword stays false unless onCreate finds a "keyword" extra, which keeps the keyword
	 * parameter off the search URL.
	 */
	public MapListView() {
		hasKeyword = false;
	}

	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maplistview);
		
		filtersEntity  =(SearchFiltersEntity) getIntent().getSerializableExtra("filtersEntity");
		Bundle bundle = getIntent().getExtras(); 
		if(bundle!=null){
			if(bundle.containsKey("keyword")){
				hasKeyword = true;
				keyword = bundle.getString("keyword");
			}
		}
		// initView looks up backButton, so it must run after setContentView has set the layout.
		initView();
		
		 try {
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			stationService = new StationService(app.getRest_url(),getApplicationContext());
			
			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();			
			// Only the first active row is read; without one, no service is built and no search
			// runs, and only the database-error toast appears.
			Cursor cur = db.rawQuery("" +
					"Select * from Authentication where Active=1", new String[] {});
			
			if(cur.moveToFirst()){		
				this.token = cur.getString(cur.getColumnIndex("Token"));
				userId = cur.getLong(cur.getColumnIndex("UserId"));
				
				dbHelper.close();
				cur.close();
							
				this.baseUrl = app.getRest_url();
				// svc and baseUrl must be set before getListOfLocations, which uses both.
				this.svc = new RequestService(token,getApplicationContext());
				
			    //GPS Location
				Location location = null;
				LocationManager locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				// Updates are requested at most every 1000 ms and 500 m, from GPS when it is
				// enabled and otherwise from the network provider; the fix read right after is
				// what the search uses.
				if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, this);
					location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} else {
					locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500, this);
					location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				
				try {
					// getLastKnownLocation can return null when the provider has no fix; the
					// dereference then throws, the toast is shown, and the search below still runs
					// with whatever coordinates stationEntity already held.
					stationEntity.setLatitude(location.getLatitude());
					stationEntity.setLongitude(location.getLongitude());
					// The same fix becomes the device position that is used for row distances and
					// passed on row taps.
					stationEntity.setCurrent_lat(stationEntity.getLatitude());
					stationEntity.setCurrent_long(stationEntity.getLongitude());
					Log.e("stationEntity.getLongitude()", ""+ stationEntity.getLongitude());

				} catch (NullPointerException e) {
					Toast.makeText(
							getApplicationContext(),
							getApplicationContext().getString(
									R.string.stationsLblErrorGettingLocation),
							Toast.LENGTH_LONG).show();
				}
				
				getListOfLocations();
			}else{
				dbHelper.close();
				cur.close();
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(
								R.string.lblDbError), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rounds to at most two decimals through DecimalFormat "#.##", so 1.23456 becomes "1.23" and
	 * 2.0 becomes "2" before parsing back; Locale.US keeps '.' as the separator, so
	 * Double.parseDouble accepts the text in any device locale.
	 */
	public static double formatDistance(double distance) {
		DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.parseDouble(df.format(distance));
	}

	/**
	 * Great-circle distance by the haversine formula with an Earth radius of 3960 miles, so the
	 * result is in miles; swapping the two points gives the same value. The value passes through
	 * float before the two-decimal rounding.
	 */
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
	    double earthRadius = 3960.0;
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    float dist = (float) (earthRadius * c);
	    return formatDistance(dist);
	}
	
	/**
	 * Needs svc and baseUrl from onCreate. Each successful call appends its rows to listRows.
	 */
	public void getListOfLocations(){
		Typeface sans_light_font = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		Typeface.createFromAsset(getApplicationContext().getAssets(),sans_regular);
		Typeface sans_bold_font = Typeface.createFromAsset(getApplicationContext().getAssets(),sans_bold);
		
		// The search is centred on stationEntity's latitude/longitude and asks for at most 50
		// results.
		String searchUrl = baseUrl + "locations/search?nearLatitude=" + stationEntity.getLatitude() + "&nearLongitude=" + stationEntity.getLongitude() + "&limit=50";
		if(hasKeyword){
			searchUrl += "&keyword=" + Uri.encode(keyword);
		}
		
		// Example: with levels 1 and 3 checked the URL gets "&levels=1,3"; with only level 2
		// checked it gets "&levels=2"; with none checked the parameter is omitted.
		List<String> powerlevels = new ArrayList<String>();
		if (filtersEntity.isFilterPowerLevel1()) {
			powerlevels.add("1");
		}
		if (filtersEntity.isFilterPowerLevel2()) {
			powerlevels.add("2");
		}
		if (filtersEntity.isFilterPowerLevel3()) {
			powerlevels.add("3");
		}
		
		if (!powerlevels.isEmpty()) {
			if ((powerlevels.size() == 1)) {
				searchUrl += ("&levels=" + powerlevels.get(0));
			} else {
				searchUrl += "&levels=";
				for (int i = 0; i < powerlevels.size(); i++) {
					if (i == powerlevels.size() - 1) {
						searchUrl += (powerlevels.get(i));
					} else {
						searchUrl += (powerlevels.get(i) + ",");
					}
				}
			}
		}
		// A filter distance of 0 or less, the SearchFiltersEntity default, falls back to
		// stationEntity's radius.
		if (filtersEntity.getFilterDistance() > 0) {
			searchUrl += ("&radius=" + filtersEntity.getFilterDistance());
		}else{
			searchUrl += ("&radius=" +  stationEntity.getRadius());	
		}
		if (filtersEntity.isFilterHandicap()) {
			searchUrl += ("&handicap=" + 1);
		}
		// Network and price use 1 for true and 2 for false; any other value, such as the default
		// 3, omits the parameter.
		if (filtersEntity.getFilterNetwork() == 1) {
			searchUrl += ("&inNetwork=true");
		} else if (filtersEntity.getFilterNetwork() == 2) {
			searchUrl += ("&inNetwork=false");
		}
		if (filtersEntity.getFilterPrice() == 1) {
			searchUrl += ("&isFree=true");
		} else if (filtersEntity.getFilterPrice() == 2) {
			searchUrl += ("&isFree=false");
		}
		// Status 0 or 1 is sent as availability; the default 2 sends nothing.
		if (filtersEntity.getFilterStatus() == 0) {
			searchUrl += ("&availability=0");
		} else if (filtersEntity.getFilterStatus() == 1) {
			searchUrl += ("&availability=1");
		}
	
		svc.getClient().get(searchUrl,
                new AsyncHttpResponseHandler() {
                @Override 
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
		            String response = new String(bytes);
		            if((response != null) && (!response.isEmpty())){
			            try {
			            	JSONObject results = new JSONObject(response);
							// The "results" member is read as a string and then parsed again as an
							// array.
							JSONArray locations = new JSONArray(results.getString("results"));
							for (int i=0; i < locations.length(); i++) {
								JSONObject location = (JSONObject) locations.get(i);
								// Distance is measured from the device position, not from the
								// search centre, and is stored on each object under "distance" for
								// the sort and the rows.
								double distance = distFrom(location.getDouble("latitude"),location.getDouble("longitude"), stationEntity.getCurrent_lat(),stationEntity.getCurrent_long());
								location.put("distance",distance);
							}

							// selection sort by distance, nearest first
							for (int i = locations.length() - 1; i > 0; i--) {
								// Each pass moves the largest remaining distance to index i.
								// Example with distances 3, 1, 2: i=2 finds h=0 and swaps to 2, 1,
								// 3; then i=1 finds h=0 and swaps to 1, 2, 3.
								int h = 0;
								for (int j = 1; j <= i; j++) {
									if (((JSONObject)locations.get(j)).getDouble("distance") > ((JSONObject)locations.get(h)).getDouble("distance")) {
										h = j; 
									}
								}
								JSONObject temp = ((JSONObject)locations.get(h));
								locations.put(h, locations.get(i));
								locations.put(i, temp); 
							}
							Log.e("sorted", locations.toString());
							for (int ii=0; ii < locations.length(); ii++) {
								JSONObject location = (JSONObject) locations.get(ii);
								JSONObject org = location.getJSONObject("organization");
								double distance = location.getDouble("distance");

								// Rows go into the same listRows container in sorted order.
								LinearLayout root = (LinearLayout) findViewById(R.id.listRows);
								View v = getLayoutInflater().inflate(R.layout.locationlistview_item_row_search, null);
								root.addView(v);
								ImageView locationMarker = (ImageView)v.findViewById(R.id.locationMarker);
								TextView locationName = (TextView)v.findViewById(R.id.locationName);
								TextView locationAddress = (TextView)v.findViewById(R.id.locationAddress);
								TextView locationDistance = (TextView)v.findViewById(R.id.locationDistance);

								locationName.setTypeface(sans_bold_font);
								locationAddress.setTypeface(sans_light_font);
								locationDistance.setTypeface(sans_bold_font);

								Log.e("distance " + location.getString("name"),""+distance);
								// The unit is miles because distFrom uses a radius given in miles.
								locationDistance.setText(distance + " mi");
								locationName.setText(location.getString("name"));
								String addressLine = location.getString("address") + "\n" + location.getString("city") + ", " + location.getString("state") + " " + location.getString("zipcode");
								locationAddress.setText(addressLine);
								// The organization name is captured as final so the click listener
								// below can use it.
								final String snippet = org.getString("name");

								// A managed organization gets the available marker when
								// availableStationCount is above 0 and the in-use marker
								// otherwise; an organization named exactly "Unmanaged" gets
								// marker_on_inuse.
								if(location.getInt("availableStationCount") > 0 && !org.getString("name").equals("Unmanaged")){
									locationMarker.setImageResource(R.drawable.marker_evc_available);
								} else if(!org.getString("name").equals("Unmanaged")){
									locationMarker.setImageResource(R.drawable.marker_evc_inuse);
								} else {
									locationMarker.setImageResource(R.drawable.marker_on_inuse);
								}

								LinearLayout locationRow = (LinearLayout)v.findViewById(R.id.locationRow);
								locationRow.setOnClickListener(new View.OnClickListener() {
									public void onClick(View view) {
										// This is the default target; it is replaced below by
										// StationView unless the organization name contains one of
										// the listed strings.
										Intent intent = new Intent(getApplicationContext(), StationViewNoOptionMenu.class);

										Bundle bundle=new Bundle();
										try {
											bundle.putString("id", location.getString("id"));
											bundle.putInt("numAvail", location.getInt("availableStationCount"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// Organizations whose name contains one of these strings
										// open the screen without the option menu; all others
										// open StationView. Both screens get numAvail.
										if (snippet.contains("Unknown") || snippet.contains("Out Of Network") || snippet.contains("NYPA")) {
											
										} else {
											intent = new Intent(getApplicationContext(), StationView.class);
											try {
												bundle.putInt("numAvail", location.getInt("availableStationCount"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										// Both targets also receive the device coordinates.
										bundle.putDouble("current_lat", stationEntity.getCurrent_lat());
										bundle.putDouble("current_long", stationEntity.getCurrent_long());
										intent.putExtras(bundle);
										startActivity(intent);
									}
								});
							}
						} catch (JSONException e) {
							// A malformed body or a missing field stops the loop; rows already
							// added stay on screen.
							StringWriter sw = new StringWriter();
							   PrintWriter pw = new PrintWriter(sw);
							   e.printStackTrace(pw);
							   Log.e("map error", sw.toString() );
						}
		            }else{
		    			// Shown only for an empty body, not for an empty results array.
		    			Toast.makeText(getApplicationContext(),
		    					getApplicationContext().getString(R.string.stationsLblNoStationsInArea), Toast.LENGTH_LONG).show();
		            }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes,  Throwable e) {
                	try {  
						// The try guards the log call, for example against a null message.
						Log.e("OnFailure!", e.getMessage());
					} catch (Exception e1) {
					}
                }

			});  
		
	}
	/**
	 * Updates are ignored, so the list reflects only the fix read in onCreate.
	 */
	public void onLocationChanged(Location location) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
	
	@Override
	protected void onDestroy() {
		// Stops the updates that onCreate requested for this listener.
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public void initView() {
        backButton 	= (TextView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
    }
	
	/**
	 * Plays the reverse slide when leaving, mirroring the entry transition set in onCreate.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backButton:
				// onBackPressed sets the same transition again after finishing.
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				onBackPressed();
			break;
		default:
			break;
		}
	}
}
