/*
 * Shows charging stations as clustered markers on a map and handles searching and filtering them.
 * onCreate reads the active token from the local Authentication table, takes a starting position
 * from the last known GPS or network fix, sets up the map and its info window, and then starts the
 * first station load through StationAsynTasks. The camera listener reloads when the view is panned
 * or widened far enough. doSearch builds a query URL from the visible centre, the search box and
 * the current filters. addStationToMap packs a count, a status and an id into each marker snippet,
 * which the info-window adapter and the click handler parse back out. All of these share one
 * StationEntity, which every StationAsynTasks instance is also given, so the map must be set on it
 * before any search or camera callback runs.
 */
package com.galsanor.stations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.asynctasks.StationAsynTasks;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.favorites.Favorites;
import com.galsanor.services.RequestService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class Stations extends FragmentActivity implements LocationListener,
		View.OnClickListener {
	/**
	 * Shared state for the screen: views, map, request service, position, radius, marker lists and
	 * filter selections. Each StationAsynTasks built here receives this same instance.
	 */
	StationEntity stationEntity = new StationEntity();
	/**
	 * Current search filters. They are sent to SearchFilters, replaced by the copy that comes back
	 * in onActivityResult, and turned into query parameters by doSearch.
	 */
	SearchFiltersEntity filtersEntity = new SearchFiltersEntity();
	ClusteringSettings clusterSettings = new ClusteringSettings();
	/**
	 * Holds every marker added by addStationToMap. Unlike the entity's list it is never replaced,
	 * and alreadyAdded does not look at it.
	 */
	final List<Marker> addedMarkers = new ArrayList<Marker>();
	private ClusterOptions clusterOptions = new ClusterOptions()
			.anchor(0.5f, 0.5f);

	/**
	 * Set while filters from SearchFilters are applied (result code 5). While it is true,
	 * retrieveStations only logs and does not fetch.
	 */
	private boolean isSearch = false;

	private Button mapSearch;
	private Button recentSearches;
	private Button searchFilters;
	private Button myLocations;
	private Button mapListView;
	private Button mapMapView;
	private TextView clearFiltersTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stations);

		initFilterViews();
		// Clustering is enabled with markers added dynamically, and a provider that builds cluster
		// icons from the app resources. These settings take effect only once they are attached to
		// the map further down.
		clusterSettings.addMarkersDynamically(true);
		clusterSettings.enabled(true);
		CustomClusterOptionProvider ccop = new CustomClusterOptionProvider(
				getApplicationContext().getResources()) {

		};
		clusterSettings.clusterOptionsProvider(ccop);
		stationEntity.setAddedMarkers(new ArrayList<Marker>());
		stationEntity.setSearchBox((EditText) findViewById(R.id.searchBar));
		stationEntity.getSearchBox().setSelected(false);

		// An empty box hides the clear button and stops being focusable. A later touch makes it
		// focusable again through the touch listener below.
		stationEntity.getSearchBox().addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!(stationEntity.getSearchBox().getText().toString()
						.isEmpty())) {
					stationEntity.getClearSearchButton().setVisibility(
							View.VISIBLE);
				} else {
					stationEntity.getClearSearchButton()
							.setVisibility(View.GONE);
					stationEntity.getSearchBox().setFocusable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		this.setKeyboardListener();

		stationEntity.getSearchBox().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							stationEntity.getClearSearchButton().setVisibility(
									View.VISIBLE);
							if (stationEntity.getSearchBox().getText()
									.toString().isEmpty()) {
								// Focusing an empty box writes a single space, so the text is not
								// empty and the clear button stays visible. A single space is too
								// short to be sent as a keyword, because doSearch needs a length
								// above 2.
								stationEntity.getSearchBox().setText(" ");
							}
						} else {
							stationEntity.getClearSearchButton().setVisibility(
									View.GONE);
							stationEntity.getSearchBox().setFocusable(false);
						}
					}
				});

		stationEntity.getSearchBox().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Gives back the focusability removed when the text was emptied. Returning
						// false lets the view's normal touch handling still run.
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						stationEntity.getClearSearchButton().setVisibility(
								View.VISIBLE);
						return false;
					}
				});

		stationEntity
				.setClearSearchButton((TextView) findViewById(R.id.clearSearchButton));
		stationEntity.getClearSearchButton().setOnClickListener(this);

		mapSearch = (Button) findViewById(R.id.mapSearch);
		recentSearches = (Button) findViewById(R.id.recentSearches);
		searchFilters = (Button) findViewById(R.id.searchFilters);
		myLocations = (Button) findViewById(R.id.myLocations);
		mapListView = (Button) findViewById(R.id.mapListView);
		mapMapView = (Button) findViewById(R.id.mapMapView);
		clearFiltersTxt = (TextView) findViewById(R.id.clearFiltersTxt);

		mapSearch.setOnClickListener(this);
		recentSearches.setOnClickListener(this);
		searchFilters.setOnClickListener(this);
		myLocations.setOnClickListener(this);
		mapListView.setOnClickListener(this);
		mapMapView.setOnClickListener(this);
		clearFiltersTxt.setOnClickListener(this);

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		// Only the first row with Active=1 is used: its Token authorises the RequestService and
		// its UserId is stored on the entity. If no such row exists, a toast is shown and the base
		// URL, service and activity are not set on the entity.
		Cursor cur = db.rawQuery(
				"Select * from Authentication where Active=1", new String[0]);
		if (cur.moveToFirst()) {
			String token = cur.getString(cur.getColumnIndex("Token"));
			stationEntity.setUserId(cur.getString(cur.getColumnIndex("UserId")));
			dbHelper.close();
			cur.close();

			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			stationEntity.setBaseUrl(app.getRest_url());
			stationEntity.setStationSvc(new RequestService(token,
					getApplicationContext()));
			stationEntity.setActivty(this);
		} else {
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.lblDbError),
					Toast.LENGTH_LONG).show();
		}

		LocationManager locManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		Location location;

		// GPS is preferred when it is enabled, otherwise the network provider is used. Updates are
		// requested no more often than every 1000 ms and 500 m.
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					1000, 500, this);
			location = locManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else {
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					1000, 500, this);
			location = locManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// getLastKnownLocation returns null when the provider has no fix. The NullPointerException
		// this causes is what opens the dialog offering the location settings, and this method
		// then sets no position on the entity.
		try {
			stationEntity.setLatitude(location.getLatitude());
			stationEntity.setLongitude(location.getLongitude());
			stationEntity.setCurrent_lat(stationEntity.getLatitude());
			stationEntity.setCurrent_long(stationEntity.getLongitude());
		} catch (NullPointerException e) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getApplicationContext().getString(
					R.string.stationsLblLocationServicesOff));
			builder1.setCancelable(true);
			builder1.setPositiveButton(getApplicationContext().getString(
					R.string.lblYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			builder1.setNegativeButton(getApplicationContext().getString(
					R.string.lblNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert11 = builder1.create();
			alert11.show();
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager
				.findFragmentById(R.id.map);
		// Without an underlying map the activity closes, because everything in the else branch
		// needs the extended map.
		if (mapFragment.getMap() == null) {
			finish();
		} else {
			stationEntity.setGoogleMap(mapFragment.getExtendedMap());
			stationEntity.getGoogleMap().setClustering(clusterSettings);
			setCameraOnChangeListener();

			stationEntity.getGoogleMap().setInfoWindowAdapter(
					new GoogleMap.InfoWindowAdapter() {
						@Override
						public View getInfoWindow(Marker arg0) {
							View v;
							try {
								// Builds the whole window from the snippet written by
								// addStationToMap. For example, in "1 Main St\nTown , NY
								// 12345<2|available:77" the address is the text before "<", the
								// status "available" lies between "|" and ":", and the count "2"
								// lies between "<" and "|". Parsing uses the first of each of
								// these characters. Any exception makes the method return null.
								stationEntity.setCurrentInfoWindow(arg0);
								v = getLayoutInflater().inflate(
										R.layout.mapwindowslayout, null);
								arg0.getPosition();

								TextView company_name_txt = (TextView) v
										.findViewById(R.id.company_name);
								TextView description = (TextView) v
										.findViewById(R.id.description);
								TextView avail = (TextView) v
										.findViewById(R.id.avail);
								ImageView avail_icon = (ImageView) v
										.findViewById(R.id.avail_icon);

								company_name_txt.setText(arg0.getTitle());
								String snippet = arg0.getSnippet();

								String stripped_address = snippet
										.substring(0, snippet.indexOf("<"));
								description.setText(stripped_address);

								// Matches snippets written for stations whose available and in-use
								// counts were both "0".
								if (snippet.contains("Unknown")) {
									avail.setText(getApplicationContext()
											.getString(
													R.string.stationsLblUnknown));
									avail_icon
											.setImageResource(R.drawable.station_unavailable);
								} else {
									// The "<0:id" form has no "|", so indexOf returns -1 and the
									// status substring starts at 0. That text cannot equal either
									// known status, so the last branch shows unknown.
									String status = snippet
											.substring(
													snippet.indexOf("|") + 1,
													snippet.indexOf(":"));

									if (status.equals("available")) {
										String num_available = snippet
												.substring(
														snippet.indexOf("<") + 1,
														snippet.indexOf("|"))
												+ " "
												+ getApplicationContext()
														.getString(
																R.string.stationsLblAvailable);
										avail.setText(num_available);
										avail_icon
												.setImageResource(R.drawable.station_available);
									} else if (status.equals("inUse")) {
										// For in-use stations the available count is shown, which
										// is "0" in that snippet form, together with the in-use
										// icon.
										String num_available = snippet
												.substring(
														snippet.indexOf("<") + 1,
														snippet.indexOf("|"))
												+ " "
												+ getApplicationContext()
														.getString(
																R.string.stationsLblAvailable);
										avail.setText(num_available);
										avail_icon
												.setImageResource(R.drawable.station_in_use);
									} else {
										avail.setText(getApplicationContext()
												.getString(
														R.string.stationsLblUnknown));
										avail_icon
												.setImageResource(R.drawable.station_unavailable);
									}
								}
							} catch (Exception e) {
								v = null;
							}
							return v;
						}

						@Override
						public View getInfoContents(Marker arg0) {
							return null;
						}
					});

			stationEntity.getGoogleMap().setOnInfoWindowClickListener(
					new GoogleMap.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick(Marker arg0) {
							try {
								arg0.showInfoWindow();
								String snippet = arg0.getSnippet();
								// The station id is everything after the first ":" in the snippet.
								String id = snippet.substring(snippet
										.indexOf(":") + 1);

								Intent intent = new Intent(
										getApplicationContext(),
										StationViewNoOptionMenu.class);

								Bundle bundle = new Bundle();
								Log.e(" ID ID ID ID ID ID ID", id);
								bundle.putString("id", id);
								// Unknown, out-of-network and NYPA stations open
								// StationViewNoOptionMenu without a count. All other stations open
								// StationView with numAvail parsed from between "<" and "|". Both
								// screens receive the current position.
								if (snippet.contains("Unknown")
										|| snippet.contains("Out Of Network")
										|| snippet.contains("NYPA")) {

								} else {
									intent = new Intent(
											getApplicationContext(),
											StationView.class);
									Log.e("Going to full station View",
											"STATION VIEW");
									bundle.putInt(
											"numAvail",
											Integer.parseInt(snippet.substring(
													snippet.indexOf("<") + 1,
													snippet.indexOf("|"))));
								}

								bundle.putDouble("current_lat",
										stationEntity.getCurrent_lat());
								bundle.putDouble("current_long",
										stationEntity.getCurrent_long());

								intent.putExtras(bundle);

								startActivity(intent);

							} catch (Exception e) {

							}
						}
					});

			// The initial camera centre is the position from the last known fix, at zoom 14,
			// unless saved state replaces them below.
			LatLng sfLatLng = new LatLng(stationEntity.getLatitude(),
					stationEntity.getLongitude());

			stationEntity.getGoogleMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
			stationEntity.getGoogleMap().getUiSettings().setCompassEnabled(true);
			stationEntity.getGoogleMap().getUiSettings().setZoomControlsEnabled(true);
			stationEntity.getGoogleMap().getUiSettings().setMyLocationButtonEnabled(true);
			LatLng cameraLatLng = sfLatLng;
			float cameraZoom = 14;

			// On recreation the saved map type, camera centre and zoom are restored.
			if (savedInstanceState != null) {
				stationEntity.setMapType(savedInstanceState.getInt("map_type",
						GoogleMap.MAP_TYPE_NORMAL));

				cameraLatLng = new LatLng(savedInstanceState.getDouble("lat"),
						savedInstanceState.getDouble("lng"));

				cameraZoom = savedInstanceState.getFloat("zoom", 14);
			}

			// The map type is read from the entity, so a restored or menu-chosen type overrides
			// the NORMAL type set above.
			stationEntity.getGoogleMap().setMapType(stationEntity.getMapType());

			stationEntity.getGoogleMap().setMyLocationEnabled(true);
			stationEntity.getGoogleMap().moveCamera(
					CameraUpdateFactory.newLatLngZoom(cameraLatLng, cameraZoom));

			// The first station load runs after moveCamera, so the projection captured in
			// retrieveStations already reflects the initial view.
			retrieveAccessibleLocations(stationEntity.getActivty());

		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Catches Enter presses for the whole activity before any view sees them: it marks the
		// entity as searching, runs doSearch and hides the keyboard. Returning true without
		// calling super consumes the event, so neither the search box key listener nor onKeyDown
		// receive this Enter press.
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				stationEntity.getSearchBox().setSelected(false);
				stationEntity.setInSearch(true);
				doSearch();
				InputMethodManager inputManager = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getWindow().getDecorView()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
		}
		return super.dispatchKeyEvent(e);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter runs doSearch without setting inSearch and hides the keyboard from the focused
		// view. Other keys return false, which reports them as unhandled.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			doSearch();
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			return true;
		} else {

			return false;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	public void setKeyboardListener() {
		stationEntity.getSearchBox().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key code 3 reacts. The entity's marker list is replaced first, so
				// alreadyAdded starts from an empty list, and then a search runs and the keyboard
				// is hidden.
				if (keyCode == 3) {
					stationEntity.getSearchBox().setSelected(false);
					stationEntity.setAddedMarkers(new ArrayList<Marker>());
					doSearch();

					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(Stations.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				} else {
					return false;
				}
			}
		});
	}

	public void initFilterViews() {
	}

	public void doSearch() {
		// The search is centred on the visible map centre, not on the device position or the last
		// fetch point.
		LatLng center = stationEntity.getGoogleMap().getProjection()
				.getVisibleRegion().latLngBounds.getCenter();
		String searchUrl = stationEntity.getBaseUrl() + "locations/search?"
				+ "nearLatitude=" + center.latitude + "&nearLongitude="
				+ center.longitude;

		// A keyword is sent only when the raw text is longer than 2 characters. The length is
		// checked before trimming, so "  a" passes and is sent as "a".
		if (!(stationEntity.getSearchBox().getText().toString().isEmpty())
				&& stationEntity.getSearchBox().getText().toString().length() > 2) {
			String keywords = stationEntity.getSearchBox().getText().toString()
					.trim();
			// Only spaces are percent-encoded. The trimmed keyword is also stored through
			// RecentSearches.
			searchUrl += "&keyword=" + keywords.replaceAll(" ", "%20");
			RecentSearches.remember(getApplicationContext(), keywords);
		}

		// Example: centre (40.0, -74.0), keyword "ev park", levels 1 and 3, distance 0, screen
		// radius 5.0 and status 2 give
		// "...nearLatitude=40.0&nearLongitude=-74.0&keyword=ev%20park&levels=1,3&radius=5.0&limit=200".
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

		// The selected levels are joined with commas. If none is selected, the levels parameter is
		// left out.
		if (!(powerlevels.isEmpty())) {
			if (powerlevels.size() == 1) {
				searchUrl += "&levels=" + powerlevels.get(0);
			} else {
				searchUrl += "&levels=";
				for (int i = 0; i < powerlevels.size(); i++) {
					if (i == powerlevels.size() - 1) {
						searchUrl += powerlevels.get(i);
					} else {
						searchUrl += powerlevels.get(i) + ",";
					}
				}
			}
		}

		// A filter distance of 0 or less falls back to the radius that the camera listener derives
		// from the visible diagonal.
		if (filtersEntity.getFilterDistance() > 0) {
			searchUrl += "&radius=" + filtersEntity.getFilterDistance(); // radius in miles
		} else {
			searchUrl += "&radius=" + stationEntity.getRadius();
		}

		if (filtersEntity.isFilterHandicap()) {
			searchUrl += "&handicap=1";
		}

		// For network and price, 1 means true and 2 means false. Any other value, such as the 3
		// set by clear filters, leaves the parameter out.
		if (filtersEntity.getFilterNetwork() == 1) {
			searchUrl += "&inNetwork=true";
		} else if (filtersEntity.getFilterNetwork() == 2) {
			searchUrl += "&inNetwork=false";
		}

		if (filtersEntity.getFilterPrice() == 1) {
			searchUrl += "&isFree=true";
		} else if (filtersEntity.getFilterPrice() == 2) {
			searchUrl += "&isFree=false";
		}

		// Status 0 or 1 is sent as availability. Clear filters sets status 2, which leaves the
		// parameter out.
		if (filtersEntity.getFilterStatus() == 0) {
			searchUrl += "&availability=0";
		} else if (filtersEntity.getFilterStatus() == 1) {
			searchUrl += "&availability=1";
		}

		Log.e("searchUrl", searchUrl);
		// The appended limit caps the request at 200 results. It runs through a new
		// StationAsynTasks that shares the entity.
		new StationAsynTasks(this, stationEntity.getStationSvc(),
				stationEntity).Search(searchUrl + "&limit=200");
	}

	public void turnGPSOff() {
		// Reads the allowed-provider list from secure settings. Only when it contains "gps" does
		// it send a broadcast to the settings widget provider, with the alternative category and
		// data "3".
		String provider = Settings.Secure.getString(this
				.getApplicationContext().getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (provider.contains("gps")) { // if gps is enabled
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			this.getApplicationContext().sendBroadcast(poke);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports to the application that this activity is in the foreground; onPause reports the
		// opposite.
		GalsaNorApplication.activityResumed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Location updates requested in onCreate stop here, and onResume does not request them
		// again.
		this.turnGPSOff();
		LocationManager locManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		locManager.removeUpdates(this);
		GalsaNorApplication.activityPaused();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationManager locManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// Repeats the update removal already done in onPause.
		locManager.removeUpdates(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_styles_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An unmatched item id leaves the stored type unchanged, but the type is still reapplied
		// and true is returned. The chosen type is saved by onSaveInstanceState.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.normal_map:
			stationEntity.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case R.id.satellite_map:
			stationEntity.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case R.id.terrain_map:
			stationEntity.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		case R.id.hybrid_map:
			stationEntity.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		}

		stationEntity.getGoogleMap().setMapType(stationEntity.getMapType());
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the camera target, zoom and map type under "lat", "lng", "zoom" and "map_type",
		// the keys onCreate reads back when recreated.
		LatLng cameraLatLng = stationEntity.getGoogleMap().getCameraPosition().target;
		float cameraZoom = stationEntity.getGoogleMap().getCameraPosition().zoom;

		outState.putInt("map_type", stationEntity.getMapType());

		outState.putDouble("lat", cameraLatLng.latitude);
		outState.putDouble("lng", cameraLatLng.longitude);

		outState.putFloat("zoom", cameraZoom);
	}

	/**
	 * Fixes from the updates requested in onCreate change nothing here. The stored position moves
	 * only when the camera listener triggers a refetch.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	private void retrieveStations() {
		Log.e("projection", String.valueOf(System.currentTimeMillis()));
		// Stores the current projection, which addStationToMap later uses to decide what lies
		// inside the visible region.
		stationEntity.setProjection(stationEntity.getGoogleMap().getProjection());
		Log.e("projection end", String.valueOf(System.currentTimeMillis()));
		if (isSearch) {
			Log.e("isSearch", "true");
		} else {
			Log.e("isSearch", "false");
			new StationAsynTasks(this, stationEntity.getStationSvc(),
					stationEntity).retrieveStations();
		}
	}

	public void addStationToList(String latitude, String longitude,
			String name, String address, String city, String state,
			String zip, String id, String numberAvalible, String numberInUse,
			boolean search) {
		// Each call inflates one search-row layout and appends it to the listRows container.
		LinearLayout root = (LinearLayout) findViewById(R.id.listRows);
		View v = getLayoutInflater().inflate(
				R.layout.locationlistview_item_row_search, null);
		root.addView(v);
	}

	public void addStationToMap(String latitude, String longitude,
			String name, String address, String city, String state,
			String zip, String id, String numberAvalible, String numberInUse,
			boolean search) {
		// The bounds come from the projection stored at the last retrieveStations call, not from
		// the live map. If they contain (0,0), the camera is scrolled by one pixel in each
		// direction.
		LatLngBounds bounds = stationEntity.getProjection().getVisibleRegion().latLngBounds;
		if (bounds.contains(new LatLng(0.0, 0.0))) {
			stationEntity.getGoogleMap().moveCamera(
					CameraUpdateFactory.scrollBy(1.0f, 1.0f));
		}

		// outside a search, only stations inside the visible region are added
		if (!search) {
			try {
				if (!bounds.contains(new LatLng(Double.parseDouble(latitude),
						Double.parseDouble(longitude)))) {
					return;
				}
			} catch (Exception e) {
				Log.e("Error adding station", "erro adding station");
				return;
			}
		}

		try {
			LatLng sfLatLng = new LatLng(Double.parseDouble(latitude),
					Double.parseDouble(longitude));
			// Example: available "0" and in use "0" give "<0|Unknown:id"; "0" and "3" give
			// "<0|inUse:id"; "2" with any in-use value gives "<2|available:id". Values such as
			// "-1" give "<0:id". A non-numeric count throws, and the empty catch then adds no
			// marker.
			if (!alreadyAdded(sfLatLng)) {
				Marker m;
				// the snippet carries the address, then "<count|status:id"
				if (numberAvalible.equals("0") && numberInUse.equals("0")) {
					m = stationEntity.getGoogleMap().addMarker(
							new MarkerOptions()
									.position(sfLatLng)
									.title(name)
									.snippet(
											address + "\n" + city + " , "
													+ state + " " + zip
													+ "<0|Unknown:" + id)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.marker_on_inuse)));
				} else if (numberAvalible.equals("0")
						&& Integer.parseInt(numberInUse) > 0) {
					m = stationEntity.getGoogleMap().addMarker(
							new MarkerOptions()
									.position(sfLatLng)
									.title(name)
									.snippet(
											address + "\n" + city + " , "
													+ state + " " + zip + "<"
													+ numberAvalible
													+ "|inUse:" + id)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.marker_evc_inuse)));
				} else if (Integer.parseInt(numberAvalible) >= 1) {
					m = stationEntity.getGoogleMap().addMarker(
							new MarkerOptions()
									.position(sfLatLng)
									.title(name)
									.snippet(
											address + "\n" + city + " , "
													+ state + " " + zip + "<"
													+ numberAvalible
													+ "|available:" + id)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.marker_evc_available)));
				} else {
					m = stationEntity.getGoogleMap().addMarker(
							new MarkerOptions()
									.position(sfLatLng)
									.title(name)
									.snippet(
											address + "\n" + city + " , "
													+ state + " " + zip
													+ "<0:" + id)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.marker_on_available)));
				}
				// Each new marker goes into the entity's list (used for duplicate checks), into
				// this activity's list, and into the entity's bounds builder.
				stationEntity.getAddedMarkers().add(m);
				addedMarkers.add(m);
				stationEntity.getBuilder().include(m.getPosition());
			}
		} catch (Exception e) {

		}
	}

	/**
	 * A duplicate means both coordinates are exactly equal as doubles. The scan is linear, so n
	 * additions cost on the order of n² comparisons.
	 */
	public boolean alreadyAdded(LatLng position) {
		for (Marker marker : stationEntity.getAddedMarkers()) {
			if (marker.getPosition().latitude == position.latitude && marker.getPosition().longitude == position.longitude) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports whether id is one of the entity's accessible location ids. Any exception during the
	 * scan results in false.
	 */
	public boolean containsId(String id) {
		boolean found = false;
		try {
			for (String s : stationEntity.getAccessibleLocation()) {
				if (s.equals(id)) {
					found = true;
					break;
				}
			}
		} catch (Exception e) {

		}
		return found;
	}

	/**
	 * The Activity argument is not read; the call goes straight to retrieveStations.
	 */
	private void retrieveAccessibleLocations(Activity context) {
		retrieveStations();
	}

	public void setCameraOnChangeListener() {
		stationEntity.getGoogleMap().setOnCameraChangeListener(
				new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						// The last fetch point is the entity position, which changes only when a
						// refetch happens. The distance below is therefore measured from the
						// centre of the last load.
						Location lastFetchPoint = new Location("");
						lastFetchPoint.setLatitude(stationEntity.getLatitude());
						lastFetchPoint.setLongitude(stationEntity.getLongitude());

						Location cameraTarget = new Location("");
						cameraTarget.setLatitude(cameraPosition.target.latitude);
						cameraTarget.setLongitude(cameraPosition.target.longitude);

						LatLngBounds bounds = stationEntity.getGoogleMap()
								.getProjection().getVisibleRegion().latLngBounds;

						Location mapNE = new Location("");
						mapNE.setLatitude(bounds.northeast.latitude);
						mapNE.setLongitude(bounds.northeast.longitude);
						Location mapSW = new Location("");
						mapSW.setLatitude(bounds.southwest.latitude);
						mapSW.setLongitude(bounds.southwest.longitude);

						mapNE.distanceTo(mapSW);
						Float diagonal = mapNE.distanceTo(mapSW);

						// half the visible diagonal, in miles
						double old_radius = stationEntity.getRadius();
						// Example: a diagonal of 16093.4 m gives 8046.7 / 1609.34 = 5 miles.
						stationEntity.setRadius(diagonal.floatValue() / 2.0 / 1609.34);
						Log.e("get Radius", "" + stationEntity.getRadius());

						float zoom = stationEntity.getGoogleMap()
								.getCameraPosition().zoom;

						// && binds tighter than ||. A refetch happens only with an empty search
						// box, and then either when the radius grew past both its previous value
						// and radius_max, or when the distanceTo result from the last fetch point
						// to the camera target (meters, converted to miles) exceeds getRadius().
						if (stationEntity.getSearchBox().getText().toString()
								.isEmpty()
								&& (stationEntity.getRadius() > old_radius
										&& stationEntity.getRadius() > stationEntity
												.getRadius_max() || lastFetchPoint
										.distanceTo(cameraTarget) / 1609.34 > stationEntity
										.getRadius())) {
							// Example: with radius 5 and radius_max 5, zooming out to radius 10
							// refetches and radius_max becomes 10. Zooming in and back out to 8
							// then does not refetch, but panning 6 miles while the radius is 5
							// does.
							stationEntity
									.setLatitude(cameraPosition.target.latitude);
							stationEntity
									.setLongitude(cameraPosition.target.longitude);
							// radius_max becomes the radius at this refetch, even when the refetch
							// was caused by panning at a smaller radius.
							stationEntity.setRadius_max(stationEntity
									.getRadius());
							retrieveAccessibleLocations(Stations.this);
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The request code is not checked, and data must be present for both result codes. Code 5
		// means filters were applied and code 6 means they were cleared. Both replace
		// filtersEntity and run doSearch.
		if (resultCode == 5) {
			isSearch = true;
			searchFilters
					.setBackgroundResource(R.drawable.icon_search_filters_on);
			clearFiltersTxt.setVisibility(View.VISIBLE);
			filtersEntity = (SearchFiltersEntity) data
					.getSerializableExtra("filtersEntity");
			stationEntity.setInSearch(true);
			doSearch();
		}
		if (resultCode == 6) {
			isSearch = false;
			searchFilters.setBackgroundResource(R.drawable.icon_search_filters);
			clearFiltersTxt.setVisibility(View.GONE);
			filtersEntity = (SearchFiltersEntity) data
					.getSerializableExtra("filtersEntity");
			stationEntity.setInSearch(false);
			doSearch();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mapLayout: {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		}
		case R.id.searchBar:
			if (stationEntity.getSearchBox().getText().toString().isEmpty()) {
				stationEntity.getSearchBox().setText(" ");
			}
			break;
		case R.id.clearSearchButton: {
			// Clears search mode and filter state, registers the camera listener again, empties
			// the box and reloads stations. Only after that is the entity's marker list replaced
			// and the box's focusability removed.
			isSearch = false;
			searchFilters.setBackgroundResource(R.drawable.icon_search_filters);
			clearFiltersTxt.setVisibility(View.GONE);
			setCameraOnChangeListener();
			stationEntity.getClearSearchButton().setVisibility(View.GONE);
			stationEntity.getSearchBox().setText("");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(stationEntity.getSearchBox()
					.getWindowToken(), 0);
			retrieveAccessibleLocations(this);
			stationEntity.setInSearch(false);
			stationEntity.getSearchBox().setSelected(false);
			stationEntity.getSearchBox().setFocusable(false);
			stationEntity.setAddedMarkers(new ArrayList<Marker>());
			break;
		}
		case R.id.searchFilters: {
			Intent openSearchFilters = new Intent(
					getApplicationContext(), SearchFilters.class);
			openSearchFilters.putExtra("filtersEntity", filtersEntity);
			// Result codes 5 and 6 from SearchFilters are handled in onActivityResult.
			startActivityForResult(openSearchFilters, 5);
			break;
		}
		case R.id.myLocations: {
			Intent openFavorites = new Intent(
					getApplicationContext(), Favorites.class);
			startActivity(openFavorites);
			break;
		}
		case R.id.recentSearches: {
			Intent openRecentSearches = new Intent(
					getApplicationContext(), RecentSearches.class);
			startActivity(openRecentSearches);
			break;
		}
		case R.id.mapListView: {
			Intent openListView = new Intent(
					getApplicationContext(), MapListView.class);
			openListView.putExtra("filtersEntity", filtersEntity);
			// The same keyword rule as doSearch is used: more than 2 characters, trimmed. MapListView
			// encodes it.
			if (!stationEntity.getSearchBox().getText().toString().isEmpty()
					&& stationEntity.getSearchBox().getText().toString()
							.length() > 2) {
				openListView.putExtra("keyword", stationEntity.getSearchBox()
						.getText().toString().trim());
			}
			// The isInSearch extra is added only when it is true, so its absence means false.
			if (stationEntity.isInSearch()) {
				openListView.putExtra("isInSearch", true);
			}
			startActivity(openListView);
			break;
		}
		case R.id.clearFiltersTxt:
			// reset every filter to its default
			isSearch = false;
			searchFilters.setBackgroundResource(R.drawable.icon_search_filters);
			clearFiltersTxt.setVisibility(View.GONE);
			// Resets every filter to its default, so a later doSearch sends levels=1,2,3 and the
			// screen radius only. Stations are then reloaded with retrieveStations rather than
			// through doSearch.
			filtersEntity.setFilterStatus(2);
			stationEntity.setAvailableStationsSelected(false);
			stationEntity.setInUseStationsSelected(false);
			stationEntity.setAllStationsSelected(true);
			filtersEntity.setFilterDistance(0);
			stationEntity.setRadiusScreenselected(true);
			stationEntity.setRadius1selected(false);
			stationEntity.setRadius5selected(false);
			stationEntity.setRadius25selected(false);
			stationEntity.setRadius50selected(false);
			filtersEntity.setFilterPowerLevel1(true);
			filtersEntity.setFilterPowerLevel2(true);
			filtersEntity.setFilterPowerLevel3(true);
			stationEntity.setPower1selected(true);
			stationEntity.setPower2selected(true);
			stationEntity.setPower3selected(true);
			filtersEntity.setFilterHandicap(false);
			stationEntity.setHandicapselected(false);
			filtersEntity.setFilterNetwork(3);
			stationEntity.setNetworkEVSelected(true);
			stationEntity.setNetworkOtherSelected(true);
			filtersEntity.setFilterPrice(3);
			stationEntity.setPriceFreeSelected(true);
			stationEntity.setPriceFeesApplySelected(true);
			new StationAsynTasks(this, stationEntity.getStationSvc(),
					stationEntity).retrieveStations();
			break;
		case R.id.mapSearch:
			// Replaces the whole content view with mapsearch. The views bound in onCreate are then
			// no longer on screen.
			setContentView(R.layout.mapsearch);
			break;
		default:
			break;
		}
	}

}
