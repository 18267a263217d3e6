/*
 * Shows the signed-in user's favorite charging locations and lets the user open one for charging
 * or remove it. onCreate reads the token and user id from the first active Authentication row,
 * builds a RequestService with that token, stores the device's last known position in
 * stationEntity, and then fetches the favorites list, adding one inflated row per entry. A row's
 * charge icon opens SelectChargeStation only when the device is under half a kilometer from that
 * location. initVariables repeats the credential setup for a context supplied from outside.
 * addToMyLocations needs it first, because it reads the context, baseUrl, userId and favoritesSvc
 * that initVariables sets.
 */
package com.galsanor.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import com.galsanor.services.StationService;
import com.galsanor.stations.StationEntity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorites extends Activity implements LocationListener, View.OnClickListener {
	private TextView backButton;
	private ImageView addLocation;
	private RequestService locationsSvc;
	private RequestService favoritesSvc;
	private String sans_light = "OpenSansLight.ttf";
	private String sans_regular = "OpenSansRegular.ttf";
	private String sans_bold = "OpenSansBold.ttf";
	private Button removeFromMyLocations;
	/**
	 * Holds the current position captured by getCurrentLocation; each row's click handler reads
	 * its current_lat and current_long to measure distance.
	 */
	StationEntity stationEntity = new StationEntity();
	private StationService stationService;
	private long userId;
	private String baseUrl;
	private String token;
	private String locId;
	/**
	 * Set only by initVariables; addToMyLocations uses it for the request and for its error toast.
	 */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylocations);
		initViews();
		// Any exception during setup lands in the empty catch below, leaving the screen with only
		// its back button and no message.
		try {
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			stationService = new StationService(app.getRest_url(),
					getApplicationContext());
			DatabaseHelper dbHelper = new DatabaseHelper(
					getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();
			// Only the first row with Active=1 is used. With none, the screen shows lblDbError,
			// and neither the location nor the favorites are requested.
			Cursor cur = db.rawQuery(
					"Select * from Authentication where Active=1",
					new String[0]);
			if (cur.moveToFirst()) {
				token = cur.getString(cur.getColumnIndex("Token"));
				userId = cur.getLong(cur.getColumnIndex("UserId"));
				dbHelper.close();
				cur.close();
				baseUrl = app.getRest_url();

				favoritesSvc = new RequestService(token,
						getApplicationContext());

				// The position is read first so stationEntity holds coordinates before the rows,
				// filled later by the asynchronous response, can be tapped.
				getCurrentLocation();
				getFavoriteLocations();
			} else {
				dbHelper.close();
				cur.close();
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(
								R.string.lblDbError),
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Prefers GPS when that provider is enabled and otherwise uses the network provider. It
	 * registers this activity for updates at most every 1000 ms or 500 m, but onLocationChanged is
	 * empty, so only the last known fix read here is ever stored.
	 */
	public void getCurrentLocation() {
		LocationManager mlocManager = null;
		mlocManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		Location location;
		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					1000, 500, this);
			location = mlocManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else {
			mlocManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 500, this);
			location = mlocManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// getLastKnownLocation can return null when the provider has no fix. The resulting
		// NullPointerException is turned into a toast, and stationEntity keeps whatever
		// coordinates it already had.
		try {
			stationEntity.setLatitude(location.getLatitude());
			stationEntity.setLongitude(location.getLongitude());
			stationEntity.setCurrent_lat(stationEntity.getLatitude());
			stationEntity.setCurrent_long(stationEntity.getLongitude());
		} catch (NullPointerException e) {
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(
							R.string.stationsLblErrorGettingLocation),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Haversine great-circle distance in kilometers. For two points 0.01° of latitude apart on one
	 * meridian: dLat is about 0.00017453 rad, a is about 7.615e-9, c is about 1.7453e-4, and 6371
	 * × c gives about 1.11 km.
	 */
	public static float distFrom(double lat1, double lng1, double lat2,
			double lng2) {
		double earthRadius = 6371; // kilometers
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		float dist = (float) (earthRadius * c);

		return dist;
	}

	/**
	 * Sets up the same credentials and service as onCreate, but for a caller's context, and
	 * requests neither the location nor the list. Unlike onCreate, it logs any failure with its
	 * stack trace.
	 */
	public void initVariables(Context context, String locId) {
		this.context = context;
		try {
			GalsaNorApplication app = (GalsaNorApplication) context
					.getApplicationContext();
			stationService = new StationService(app.getRest_url(),
					context.getApplicationContext());
			DatabaseHelper dbHelper = new DatabaseHelper(
					context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();
			Cursor cur = db.rawQuery(
					"Select * from Authentication where Active=1",
					new String[0]);
			if (cur.moveToFirst()) {
				Log.e("locId", locId);
				token = cur.getString(cur.getColumnIndex("Token"));
				userId = cur.getLong(cur.getColumnIndex("UserId"));
				dbHelper.close();
				cur.close();
				baseUrl = app.getRest_url();
				favoritesSvc = new RequestService(token,
						context.getApplicationContext());
			} else {
				dbHelper.close();
				cur.close();
				Toast.makeText(
						context.getApplicationContext(),
						context.getApplicationContext().getString(
								R.string.lblDbError),
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.e("favorites error", sw.toString());

		}
	}

	/**
	 * Must run after setContentView, since findViewById looks in the inflated layout; only the
	 * back button gets a listener and font here.
	 */
	public void initViews() {
		Typeface sans_light_font = Typeface.createFromAsset(
				getApplicationContext().getAssets(), sans_light);
		Typeface sans_regular_font = Typeface.createFromAsset(
				getApplicationContext().getAssets(), sans_regular);
		Typeface sans_bold_font = Typeface.createFromAsset(
				getApplicationContext().getAssets(), sans_bold);
		backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		backButton.setTypeface(sans_light_font);
	}

	public void getFavoriteLocations() {
		final Typeface sans_light_font = Typeface.createFromAsset(
                getApplicationContext().getAssets(), sans_light);
        final Typeface sans_regular_font = Typeface.createFromAsset(
                getApplicationContext().getAssets(), sans_regular);
        final Typeface sans_bold_font = Typeface.createFromAsset(
                getApplicationContext().getAssets(), sans_bold);
		// For userId 7 the path appended to baseUrl is users/7/favorites, so baseUrl must already
		// end with a slash.
		favoritesSvc.getClient().get(baseUrl + "users/" + userId + "/favorites",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String response = new String(responseBody);
						try {
							// The body must be a JSON array of objects. A parse error or a missing
							// key jumps to the catch, so rows added before it stay on screen and
							// later entries are skipped.
							JSONArray faves = new JSONArray(response);
							for (int i = 0; i < faves.length(); i++) {
								final JSONObject fave = (JSONObject) faves
										.get(i);
								Log.e("fave ", fave.toString());
								// Rows are appended without clearing locationRows, so a second
								// call would list each favorite again.
								LinearLayout root = (LinearLayout) findViewById(R.id.locationRows);
								View v = getLayoutInflater().inflate(
										R.layout.locationlistview_item_row,
										null);

								root.addView(v);

								TextView locationName = (TextView) v
										.findViewById(R.id.locationName);
								TextView address = (TextView) v
										.findViewById(R.id.address);
								ImageView powerLevelImage = (ImageView) v
										.findViewById(R.id.powerLevelImage);
								ImageView numAvailableImg = (ImageView) v
										.findViewById(R.id.numAvailableImg);
								TextView numAvailable = (TextView) v
										.findViewById(R.id.numAvailable);
								// This local button belongs to the inflated row and hides the
								// field of the same name inside this loop.
								final Button removeFromMyLocations = (Button) v
										.findViewById(R.id.removeFromMyLocations);

								locationName.setTypeface(sans_bold_font);
								address.setTypeface(sans_light_font);
								numAvailable.setTypeface(sans_regular_font);

								final LinearLayout icon_edit_location = (LinearLayout) v
										.findViewById(R.id.icon_edit_location);

								icon_edit_location
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View view) {
												try {
													Log.e("distance "
															+ fave.getString("name"),
															""
																	+ distFrom(
																			fave.getDouble("latitude"),
																			fave.getDouble("longitude"),
																			stationEntity
																					.getCurrent_lat(),
																			stationEntity
																					.getCurrent_long()));
													// This is the same distance just logged, now used
													// for the decision. With the 0.01° example from
													// distFrom, 1.11 km is not below 0.5, so the toast
													// is shown instead of opening the station list.
													float distance = distFrom(
															fave.getDouble("latitude"),
															fave.getDouble("longitude"),
															stationEntity
																	.getCurrent_lat(),
															stationEntity
																	.getCurrent_long());
													// charging is only offered within half a kilometer
													if (distance < 0.5) {

														// SelectChargeStation reads the "id" key, which is
														// put as a String, to choose which location's
														// stations to load.
														Bundle b = new Bundle();
														b.putString("id",
																fave.getString("id"));
														b.putInt(
																"numAvail",
																fave.getInt("stationsAvailable"));
														b.putDouble(
																"current_lat",
																stationEntity
																		.getCurrent_lat());
														b.putDouble(
																"current_long",
																stationEntity
																		.getCurrent_long());
														Intent intent = new Intent(
																getApplicationContext(),
																SelectChargeStation.class);
														intent.putExtras(b);
														startActivity(intent);

													} else {
														Toast.makeText(
																getApplicationContext(),
																getApplicationContext()
																		.getString(
																				R.string.stationsLblMustBeNearLocationToCharge),
																Toast.LENGTH_LONG)
																.show();
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}

											}
										});

								removeFromMyLocations
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View view) {
												try {
													// null is passed for addLocation and startCharge;
													// removeLocation checks addLocation for null before
													// touching it.
													removeLocation(
															fave.getString("id"),
															removeFromMyLocations,
															null, null);
													// The charge icon is hidden immediately, before the
													// delete request finishes. The remove button is
													// hidden only when the request succeeds.
													icon_edit_location
															.setVisibility(View.GONE);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});

								locationName.setText(fave.getString("name"));
								String addressLine = fave.getString("address")
										+ "\n" + fave.getString("city") + ", "
										+ fave.getString("state") + " "
										+ fave.getString("zipcode");
								address.setText(addressLine);
								// Ratings 1 and 2 get their own images; any other value, including
								// 0 or 4, shows the level-3 image.
								int powerRating = fave.getInt("powerRating");
								if (powerRating == 1) {
									powerLevelImage
											.setImageResource(R.drawable.power_level1);
								} else if (powerRating == 2) {
									powerLevelImage
											.setImageResource(R.drawable.power_level2);
								} else {
									powerLevelImage
											.setImageResource(R.drawable.power_level3);
								}
								int stationsAvailable = fave
										.getInt("stationsAvailable");
								// Any count above zero shows the available icon; zero or a
								// negative count shows the in-use icon, and the label reads for
								// example "3 Available".
								if (stationsAvailable > 0) {
									numAvailableImg
											.setImageResource(R.drawable.station_available);
								} else {
									numAvailableImg
											.setImageResource(R.drawable.station_in_use);
								}

								numAvailable.setText(stationsAvailable
										+ " Available");

							}

						} catch (JSONException e) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							Log.e("favorites error", sw.toString());
						}
					}

					// A failed request adds no rows and shows no message.
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {

					}
				});
	}

	/**
	 * These callbacks exist only so the activity can be passed to requestLocationUpdates; position
	 * changes are ignored.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Posts {"id": locId} as JSON to the user's favorites. Because it relies on fields set by
	 * initVariables, that method must have completed successfully first.
	 */
	public void addToMyLocations(String locId, final Button removeFromMyLocations,
			final ImageView addLocation, Button startCharge)
			throws JSONException {
		JSONObject params = new JSONObject();
		// If building the JSON or the entity throws, the empty catch leaves entity null and the
		// post still goes out.
		StringEntity entity = null;
		Log.e("locId", locId);
		try {
			params.put("id", locId);

			entity = new StringEntity(params.toString());

		} catch (Exception e2) {

		}
		// Captured so the toast inside the handler gets the calling activity as its context rather
		// than the handler.
		final Context caller = context;
		favoritesSvc.getClient().post(context.getApplicationContext(),
				baseUrl + "users/" + userId + "/favorites", entity,
				"application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String response = new String(responseBody);
						Log.e("response", response);
						// On success the buttons swap, so the location now offers removal instead
						// of adding.
						removeFromMyLocations.setVisibility(View.VISIBLE);
						addLocation.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						// The whole failure path is wrapped because responseBody may be null, and
						// new String(null) would throw. The inner catch then skips the remaining
						// logging.
						try {
							Toast.makeText(
									caller,
									caller.getApplicationContext()
											.getString(
													R.string.stationsLblErrorAddToMyFavorites),
									Toast.LENGTH_LONG).show();

							Log.e("OnFailure!", new String(responseBody));

							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							error.printStackTrace(pw);
							Log.e("Error", sw.toString());
						} catch (Exception e) {

						}
					}
				});

	}

	/**
	 * Sends DELETE to users/{userId}/favorites/{locId}. On success it hides the given remove
	 * button and shows addLocation only when one was supplied.
	 */
	public void removeLocation(String locId, final Button removeFromMyLocations,
			final ImageView addLocation, Button startCharge)
			throws JSONException {
		Log.e("remove faves url", baseUrl + "users/" + userId + "/favorites"
				+ " -- " + locId);
		favoritesSvc
				.getClient()
				.delete(baseUrl + "users/" + userId + "/favorites/" + locId,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								String response = new String(responseBody);
								Log.e("response", response);
								removeFromMyLocations.setVisibility(View.GONE);
								if (addLocation != null) {
									addLocation.setVisibility(View.VISIBLE);
								}
							}

							// A failed delete leaves both buttons as they were, with no message;
							// the charge icon hidden by the row's handler stays hidden.
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {

							}
						});
	}

	/**
	 * Unregisters the listener that getCurrentLocation registered, so the location manager stops
	 * delivering updates to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE))
				.removeUpdates(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * The back button applies the same exit transition as the system back key and then runs
	 * onBackPressed, which applies it again after finishing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			onBackPressed();
			break;
		default:
			break;
		}
	}

}
