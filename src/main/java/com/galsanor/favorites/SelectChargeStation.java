/*
 * Lists every charging port at one location so the user can pick one to charge on. onCreate takes
 * the location id from the launching intent's "id" extra and loads the token and user id from the
 * first active Authentication row. populateLocationData then requests that location with its
 * stations and inflates one row per port, showing its status, power level and price. Tapping a row
 * opens Charge with the port's qrCode and a fromFavorites flag.
 */
package com.galsanor.favorites;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.asynctasks.ChargeAsyncTasks;
import com.galsanor.charge.Charge;
import com.galsanor.charge.ChargeEntity;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.RequestService;
import com.galsanor.services.StationService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectChargeStation extends Activity implements LocationListener,
		View.OnClickListener {
	private StationService stationService;
	private RequestService favoritesSvc;
	private long userId;
	private String baseUrl;
	private String token;
	private String locId;
	private ChargeEntity chargeEntity;
	private int numAvail;
	private Charge charge;
	private TextView backButton;
	private Bundle bundle;
	private Charge activity;
	private ChargeAsyncTasks chargeAsyncTasks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectchargestation);
		initViews();
		// If the screen is started without extras, b is null. The first use inside the try then
		// throws, and the empty catch swallows it, so the list stays blank.
		Bundle b = getIntent().getExtras();
		bundle = b;
		try {
			// Favorites stores this key with putString, so the cast matches what it sends.
			locId = (String) b.get("id");
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			stationService = new StationService(app.getRest_url(),
					getApplicationContext());
			DatabaseHelper dbHelper = new DatabaseHelper(
					getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();
			Cursor cur = db.rawQuery(
					"Select * from Authentication where Active=1",
					new String[0]);
			// As in Favorites, only the first Active=1 row is read. Without one, a lblDbError
			// toast replaces the request.
			if (cur.moveToFirst()) {
				token = cur.getString(cur.getColumnIndex("Token"));
				userId = cur.getLong(cur.getColumnIndex("UserId"));
				dbHelper.close();
				cur.close();
				baseUrl = app.getRest_url();

				favoritesSvc = new RequestService(token,
						getApplicationContext());

				populateLocationData();
			} else {
				dbHelper.close();
				cur.close();
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(R.string.lblDbError),
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {

		}

	}

	private void populateLocationData() {
		Log.e("location id", locId);
		// Kept because inside the anonymous handlers this refers to the handler, and the Intent
		// below needs the activity as its context.
		final SelectChargeStation screen = this;
		// For a locId of 42 the requested path is locations/42?includeStations, appended to
		// baseUrl.
		favoritesSvc.getClient().get(
				baseUrl + "locations/" + locId + "?includeStations",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int i, Header[] headers, byte[] body) {
						String response = new String(body);
						Log.e("response fave station", response);
						try {
							// The response must be an object with a "stations" array. A missing
							// key throws JSONException, which is logged, and rows already added
							// stay.
							JSONObject stations = new JSONObject(response);
							for (int ii = 0; ii < stations
									.getJSONArray("stations").length(); ii++) {
								final JSONObject current_station = (JSONObject) stations
										.getJSONArray("stations").get(ii);
								// A station without a "ports" array adds no row at all.
								if (current_station.has("ports")) {
									JSONArray ports = current_station
											.getJSONArray("ports");
									for (int iii = 0; iii < ports.length(); iii++) {
										final JSONObject current_port = ports
												.getJSONObject(iii);
										// One row per port, so a station with three ports produces
										// three rows, each titled with the station name and that
										// port's id.
										LinearLayout root = (LinearLayout) findViewById(R.id.myLocationsStationRow);
										View v = getLayoutInflater()
												.inflate(
														R.layout.mylocation_stationrow,
														null);
										root.addView(v);
										LinearLayout stationRow = (LinearLayout) v
												.findViewById(R.id.stationRow);
										ImageView imgIcon = (ImageView) v
												.findViewById(R.id.imgIcon);
										TextView txtTitle = (TextView) v
												.findViewById(R.id.txtTitle);
										ImageView powerLevel = (ImageView) v
												.findViewById(R.id.powerLevelImage);
										TextView
										cost = (TextView) v
										.findViewById(R.id.cost);
										TextView Status = (TextView) v
												.findViewById(R.id.Status);
										
										stationRow
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														try {
															String qrCode = current_port
																	.getString("qrCode");
															Intent i = new Intent(
																	screen,
																	Charge.class);
															Bundle b = new Bundle();
															b.putBoolean(
																	"fromFavorites",
																	true);
															b.putString(
																	"qrCode",
																	qrCode);
															i.putExtras(b);
															startActivity(i);
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});

										String name = current_station
												.getString("name")
												+ " - "
												+ current_port.getString("id");
										// The price label starts as chargeLblUnknown and is
										// replaced by pricingPolicy.shortDesc only when the
										// station has a pricing policy.
										String costV = getApplicationContext()
												.getString(
														R.string.chargeLblUnknown);
										if (current_station
												.has("pricingPolicy")) {
											JSONObject pricingPolicy = current_station
													.getJSONObject("pricingPolicy");
											costV = pricingPolicy
													.getString("shortDesc");
										}

										int status_icon;
										String status;
										int power_icon;

										// Any status above zero counts as in use; zero or below
										// counts as available.
										if (current_port.getInt("status") > 0) {
											status = getApplicationContext()
													.getString(
															R.string.chargeLblInUse);
											status_icon = R.drawable.station_in_use;
										} else {
											status = getApplicationContext()
													.getString(
															R.string.chargeLblAvailable);
											status_icon = R.drawable.station_available;
										}

										// powerRating is read as a string. "1" and "3" select
										// their images, and every other value, "2" included, keeps
										// the level-2 default.
										power_icon = R.drawable.power_level2;
										String level = current_port
												.getString("powerRating");
										if (level.equals("1")) {
											power_icon = R.drawable.power_level1;
										} else if (level.equals("3")) {
											power_icon = R.drawable.power_level3;
										}
										imgIcon.setImageResource(status_icon);
										txtTitle.setText(name);
										powerLevel
												.setImageResource(power_icon);
										cost.setText(costV);
										Status.setText(status);

									}

								}
							}

						} catch (JSONException e) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							Log.e("map error", sw.toString());
						}
					}

					// A failure leaves the list empty and says so.
					@Override
					public void onFailure(int i, Header[] headers,
							byte[] response, Throwable t) {
						Toast.makeText(getApplicationContext(),
								getApplicationContext().getString(R.string.loginLblConnectionError),
								Toast.LENGTH_LONG).show();
					}
				});

	}

	/**
	 * This class never registers itself with a LocationManager, so these callbacks do nothing.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Must run after setContentView so findViewById can find the back button.
	 */
	public void initViews() {
		backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * The back button applies the exit animation and then delegates to onBackPressed, which
	 * finishes the screen and applies it once more.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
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
