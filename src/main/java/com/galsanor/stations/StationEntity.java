/*
 * Holds the shared state of a station map screen in one mutable object: the map and its
 * projection, map type, two coordinate pairs, search and radius settings, the views of a filter
 * panel, boolean filter selections, and the markers on the map. It has no logic of its own. Each
 * accessor just reads or writes one field, so callers coordinate all reads and writes. Object
 * fields start null until their setters run, and primitive fields start at the defaults written
 * below. The lists and the set start empty, and their getters hand out the same instances, so
 * changes made through them land here directly.
 */
package com.galsanor.stations;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.galsanor.services.RequestService;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * There is no explicit constructor, so a new instance has only the field defaults. Any view, map
 * or service it needs must be supplied through setters before a getter can return something other
 * than null.
 */
public class StationEntity {

	/**
	 * Stored by reference only; nothing here creates, clears or releases the map.
	 */
	private GoogleMap googleMap;
	/**
	 * Stays null until setProjection is called.
	 */
	private Projection projection;
	// map Type
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;

	/**
	 * Both start at 0. A getter called before its setter therefore returns 0, with no sign that no
	 * position was ever stored.
	 */
	private double latitude = 0, longitude = 0;

	/**
	 * Starts null and is never created here, so getBuilder returns null until setBuilder has run.
	 */
	private LatLngBounds.Builder builder;

	private Stations activty;

	/**
	 * Starts false because no initializer is given; only setInSearch changes it.
	 */
	private boolean inSearch;

	/**
	 * This pair is separate from latitude and longitude above and also defaults to 0. Nothing in
	 * this class links or copies one pair into the other.
	 */
	private double current_lat;
	private double current_long;

	private String baseUrl;

	/**
	 * Static and final, so every instance shares the value 0 through getAvailcode. No instance
	 * state affects it.
	 */
	private final static int AVAILCODE = 0;

	private RequestService stationSvc;
	private String userId;

	private EditText searchBox;
	/**
	 * Starts at 25.0, and no unit is fixed in this class. Although the value matches the radius25
	 * option, radius25selected starts false and radiusScreenselected starts true; the number and
	 * the flags are stored independently.
	 */
	private double radius = 25.0;
	/**
	 * Starts at 0; no code here compares it with radius or uses it as a limit.
	 */
	private double radius_max = 0;

	private TextView clearSearchButton;
	private LinearLayout filterOptions;
	private RelativeLayout mapViewLayout;
	/**
	 * Plain file-name strings with setters. Nothing here loads a typeface from them, so changing
	 * one only changes what later callers read.
	 */
	private String sans_light = "OpenSansLight.ttf";
	private String sans_regular = "OpenSansRegular.ttf";
	private String sans_bold = "OpenSansBold.ttf";

	private Button availableStations;
	private Button inUseStations;
	private Button allStations;
	private Button radiusScreen;
	private Button radius1;
	private Button radius5;
	private Button radius25;
	private Button radius50;
	private ImageView handicap;
	private ImageView power1;
	private ImageView power2;
	private ImageView power3;
	private Button networkGalsanor;
	private Button networkOther;
	private Button priceFree;
	private Button priceFeesApply;

	/**
	 * The three station-status flags and the screen-radius flag all start true, so a fresh
	 * instance reports every one of them as selected.
	 */
	private boolean availableStationsSelected = true;
	private boolean inUseStationsSelected = true;
	private boolean allStationsSelected = true;
	private boolean radiusScreenselected = true;
	/**
	 * These four default to false. Each setter writes only its own flag, so nothing in this class
	 * keeps at most one radius option set.
	 */
	private boolean radius1selected;
	private boolean radius5selected;
	private boolean radius25selected;
	private boolean radius50selected;

	/**
	 * All three power flags start true, while handicapselected below starts false.
	 */
	private boolean power1selected = true;
	private boolean power2selected = true;
	private boolean power3selected = true;
	/**
	 * This is the one option outside the radius group that starts unselected.
	 */
	private boolean handicapselected;
	private boolean networkGalsanorSelected = true;
	private boolean networkOtherSelected = true;
	private boolean priceFreeSelected = true;
	private boolean priceFeesApplySelected = true;

	/**
	 * Both lists are created empty at construction, so their getters return a non-null list unless
	 * a setter has stored null.
	 */
	private List<Marker> currentMarkers = new ArrayList<Marker>();
	private List<Marker> addedMarkers = new ArrayList<Marker>();
	/**
	 * Null until setCurrentInfoWindow stores a marker; nothing here resets it back to null.
	 */
	private Marker currentInfoWindow;

	/**
	 * Created empty. Because it is a HashSet, adding a string that is already present leaves it
	 * unchanged.
	 */
	private Set<String> accessibleLocation = new HashSet<String>();
	/**
	 * Defaults to null rather than an empty string, so callers that read it before it is set get
	 * null.
	 */
	private String to_strip_loc_ids;
	
	
	public Stations getActivty() {
		return activty;
	}

	public void setActivty(Stations activty) {
		this.activty = activty;
	}

	public GoogleMap getGoogleMap() {
		return googleMap;
	}

	public void setGoogleMap(GoogleMap googleMap) {
		this.googleMap = googleMap;
	}

	public LatLngBounds.Builder getBuilder() {
		return builder;
	}

	public void setBuilder(LatLngBounds.Builder builder) {
		this.builder = builder;
	}

	public boolean isInSearch() {
		return inSearch;
	}

	public void setInSearch(boolean inSearch) {
		this.inSearch = inSearch;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public double getCurrent_lat() {
		return current_lat;
	}

	public void setCurrent_lat(double current_lat) {
		this.current_lat = current_lat;
	}

	public double getCurrent_long() {
		return current_long;
	}

	public void setCurrent_long(double current_long) {
		this.current_long = current_long;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Static, so it can be called without an instance and always returns the constant 0.
	 */
	public static int getAvailcode() {
		return AVAILCODE;
	}

	public RequestService getStationSvc() {
		return stationSvc;
	}

	public void setStationSvc(RequestService stationSvc) {
		this.stationSvc = stationSvc;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public EditText getSearchBox() {
		return searchBox;
	}

	public void setSearchBox(EditText searchBox) {
		this.searchBox = searchBox;
	}

	public double getRadius() {
		return radius;
	}

	/**
	 * Stores any double as given, including zero, negative or NaN values; no range is checked.
	 */
	public void setRadius(double radius) {
		this.radius = radius;
	}

	public double getRadius_max() {
		return radius_max;
	}

	public void setRadius_max(double radius_max) {
		this.radius_max = radius_max;
	}

	public TextView getClearSearchButton() {
		return clearSearchButton;
	}

	public void setClearSearchButton(TextView clearSearchButton) {
		this.clearSearchButton = clearSearchButton;
	}

	public LinearLayout getFilterOptions() {
		return filterOptions;
	}

	public void setFilterOptions(LinearLayout filterOptions) {
		this.filterOptions = filterOptions;
	}

	public RelativeLayout getMapViewLayout() {
		return mapViewLayout;
	}

	public void setMapViewLayout(RelativeLayout mapViewLayout) {
		this.mapViewLayout = mapViewLayout;
	}

	public String getSans_light() {
		return sans_light;
	}

	public void setSans_light(String sans_light) {
		this.sans_light = sans_light;
	}

	public String getSans_regular() {
		return sans_regular;
	}

	public void setSans_regular(String sans_regular) {
		this.sans_regular = sans_regular;
	}

	public String getSans_bold() {
		return sans_bold;
	}

	public void setSans_bold(String sans_bold) {
		this.sans_bold = sans_bold;
	}

	public Button getAvailableStations() {
		return availableStations;
	}

	public void setAvailableStations(Button availableStations) {
		this.availableStations = availableStations;
	}

	public Button getInUseStations() {
		return inUseStations;
	}

	public void setInUseStations(Button inUseStations) {
		this.inUseStations = inUseStations;
	}

	public Button getAllStations() {
		return allStations;
	}

	public void setAllStations(Button allStations) {
		this.allStations = allStations;
	}

	public Button getRadiusScreen() {
		return radiusScreen;
	}

	public void setRadiusScreen(Button radiusScreen) {
		this.radiusScreen = radiusScreen;
	}

	public Button getRadius1() {
		return radius1;
	}

	public void setRadius1(Button radius1) {
		this.radius1 = radius1;
	}

	public Button getRadius5() {
		return radius5;
	}

	public void setRadius5(Button radius5) {
		this.radius5 = radius5;
	}

	public Button getRadius25() {
		return radius25;
	}

	public void setRadius25(Button radius25) {
		this.radius25 = radius25;
	}

	public Button getRadius50() {
		return radius50;
	}

	public void setRadius50(Button radius50) {
		this.radius50 = radius50;
	}

	public ImageView getPower1() {
		return power1;
	}

	public void setPower1(ImageView power1) {
		this.power1 = power1;
	}

	public ImageView getPower2() {
		return power2;
	}

	public void setPower2(ImageView power2) {
		this.power2 = power2;
	}

	public ImageView getPower3() {
		return power3;
	}

	public void setPower3(ImageView power3) {
		this.power3 = power3;
	}

	public ImageView getHandicap() {
		return handicap;
	}

	public void setHandicap(ImageView handicap) {
		this.handicap = handicap;
	}

	/**
	 * The getter and setter are named NetworkEV, while the field is networkGalsanor. Both refer
	 * to the same button.
	 */
	public Button getNetworkEV() {
		return networkGalsanor;
	}

	public void setNetworkEV(Button networkGalsanor) {
		this.networkGalsanor = networkGalsanor;
	}

	public Button getNetworkOther() {
		return networkOther;
	}

	public void setNetworkOther(Button networkOther) {
		this.networkOther = networkOther;
	}

	public Button getPriceFree() {
		return priceFree;
	}

	public void setPriceFree(Button priceFree) {
		this.priceFree = priceFree;
	}

	public Button getPriceFeesApply() {
		return priceFeesApply;
	}

	public void setPriceFeesApply(Button priceFeesApply) {
		this.priceFeesApply = priceFeesApply;
	}

	public boolean isAvailableStationsSelected() {
		return availableStationsSelected;
	}

	public void setAvailableStationsSelected(boolean availableStationsSelected) {
		this.availableStationsSelected = availableStationsSelected;
	}

	public boolean isInUseStationsSelected() {
		return inUseStationsSelected;
	}

	public void setInUseStationsSelected(boolean inUseStationsSelected) {
		this.inUseStationsSelected = inUseStationsSelected;
	}

	public boolean isAllStationsSelected() {
		return allStationsSelected;
	}

	public void setAllStationsSelected(boolean allStationsSelected) {
		this.allStationsSelected = allStationsSelected;
	}

	public boolean isRadiusScreenselected() {
		return radiusScreenselected;
	}

	public void setRadiusScreenselected(boolean radiusScreenselected) {
		this.radiusScreenselected = radiusScreenselected;
	}

	public boolean isRadius1selected() {
		return radius1selected;
	}

	/**
	 * Sets only radius1selected. The other three radius flags and radiusScreenselected keep
	 * whatever values they had.
	 */
	public void setRadius1selected(boolean radius1selected) {
		this.radius1selected = radius1selected;
	}

	public boolean isRadius5selected() {
		return radius5selected;
	}

	public void setRadius5selected(boolean radius5selected) {
		this.radius5selected = radius5selected;
	}

	public boolean isRadius25selected() {
		return radius25selected;
	}

	public void setRadius25selected(boolean radius25selected) {
		this.radius25selected = radius25selected;
	}

	public boolean isRadius50selected() {
		return radius50selected;
	}

	public void setRadius50selected(boolean radius50selected) {
		this.radius50selected = radius50selected;
	}

	public boolean isPower1selected() {
		return power1selected;
	}

	public void setPower1selected(boolean power1selected) {
		this.power1selected = power1selected;
	}

	public boolean isPower2selected() {
		return power2selected;
	}

	public void setPower2selected(boolean power2selected) {
		this.power2selected = power2selected;
	}

	public boolean isPower3selected() {
		return power3selected;
	}

	public void setPower3selected(boolean power3selected) {
		this.power3selected = power3selected;
	}

	public boolean isHandicapselected() {
		return handicapselected;
	}

	public void setHandicapselected(boolean handicapselected) {
		this.handicapselected = handicapselected;
	}

	/**
	 * Same naming split as the button accessors: these read and write networkGalsanorSelected.
	 */
	public boolean isNetworkEVSelected() {
		return networkGalsanorSelected;
	}

	public void setNetworkEVSelected(boolean networkGalsanorSelected) {
		this.networkGalsanorSelected = networkGalsanorSelected;
	}

	public boolean isNetworkOtherSelected() {
		return networkOtherSelected;
	}

	public void setNetworkOtherSelected(boolean networkOtherSelected) {
		this.networkOtherSelected = networkOtherSelected;
	}

	public boolean isPriceFreeSelected() {
		return priceFreeSelected;
	}

	public void setPriceFreeSelected(boolean priceFreeSelected) {
		this.priceFreeSelected = priceFreeSelected;
	}

	public boolean isPriceFeesApplySelected() {
		return priceFeesApplySelected;
	}

	public void setPriceFeesApplySelected(boolean priceFeesApplySelected) {
		this.priceFeesApplySelected = priceFeesApplySelected;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setProjection(Projection projection) {
		this.projection = projection;
	}

	/**
	 * Returns the live list rather than a copy. Adding or removing through the result changes what
	 * later callers of this getter see.
	 */
	public List<Marker> getCurrentMarkers() {
		return currentMarkers;
	}

	/**
	 * Replaces the list reference itself. A list obtained earlier from getCurrentMarkers stays
	 * detached from this object afterward, and passing null makes later getters return null.
	 */
	public void setCurrentMarkers(List<Marker> currentMarkers) {
		this.currentMarkers = currentMarkers;
	}

	/**
	 * Same sharing as getCurrentMarkers: the caller gets the stored list object itself.
	 */
	public List<Marker> getAddedMarkers() {
		return addedMarkers;
	}

	public void setAddedMarkers(List<Marker> addedMarkers) {
		this.addedMarkers = addedMarkers;
	}

	/**
	 * Returns the stored set itself, so contains and add calls made by callers act on this
	 * object's state.
	 */
	public Set<String> getAccessibleLocation() {
		return accessibleLocation;
	}

	/**
	 * Replaces the set reference; a set fetched earlier is no longer the one held here.
	 */
	public void setAccessibleLocation(Set<String> accessibleLocation) {
		this.accessibleLocation = accessibleLocation;
	}

	public String getTo_strip_loc_ids() {
		return to_strip_loc_ids;
	}

	/**
	 * Stores the string exactly as given, with no parsing or splitting of its content.
	 */
	public void setTo_strip_loc_ids(String to_strip_loc_ids) {
		this.to_strip_loc_ids = to_strip_loc_ids;
	}

	public Marker getCurrentInfoWindow() {
		return currentInfoWindow;
	}

	/**
	 * Overwrites any marker stored before; this does not touch the previous marker object itself.
	 */
	public void setCurrentInfoWindow(Marker currentInfoWindow) {
		this.currentInfoWindow = currentInfoWindow;
	}

	
	
	
}
