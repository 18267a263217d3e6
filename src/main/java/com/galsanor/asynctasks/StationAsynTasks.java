/*
 * Loads charging locations from the backend and draws them on the activity's map. retrieveStations
 * runs a radius search around the position held in StationEntity, removes stale markers and swaps
 * the marker lists. Search runs a caller-built URL, clears the map and, for longer keywords, moves
 * the camera to fit the results. Both read and write the shared StationEntity state (client, map,
 * marker lists, projection, bounds builder) and hand each location to Stations.addStationToMap.
 * Responses are handled in asynchronous callbacks, and an empty, unparsable or failed response
 * shows a toast.
 */
package com.galsanor.asynctasks;

import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.services.RequestService;
import com.galsanor.stations.StationEntity;
import com.galsanor.stations.Stations;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data retrieval for stations, placing the results on the map.
 *
 */
public class StationAsynTasks {

    /**
     * Current main activity to hold map results
     * */
    private Stations activity;
    /**
     * Network request services
     * */
    private RequestService svc;

    /**
     * Shared map state used by both searches: the HTTP client, base URL, search centre and radius,
     * marker lists, open info window, projection and bounds builder.
     */
    private StationEntity stationEntity;



    public StationAsynTasks(Stations activity, RequestService svc, StationEntity stationEntity){
        this.activity = activity;
        this.svc = svc;
        this.stationEntity = stationEntity;
    }

    /**
     * Asks for at most 200 locations within the entity's radius of its latitude and longitude.
     */
    public void retrieveStations(){
        stationEntity.getStationSvc().getClient().get(stationEntity.getBaseUrl() + "locations/search?nearLatitude=" +
                stationEntity.getLatitude()  + "&nearLongitude=" +  stationEntity.getLongitude() + "&radius=" + stationEntity.getRadius() + "&limit=200" , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                // An empty body shows the no-stations toast and leaves the existing markers
                // untouched.
                if(response != null && !response.isEmpty()){
                    try {

                        JSONObject Stations = new JSONObject(response);
                        // The "results" value is read as a string and parsed again, so it must
                        // hold a JSON array.
                        JSONArray Locations = new JSONArray(Stations.getString("results"));
                        int station_count = 0;
                        // A current marker is removed unless it is also in addedMarkers or is the
                        // marker whose info window is open, so an open info window stays on screen
                        // across refreshes.
                        for(int i = 0; i < stationEntity.getCurrentMarkers().size(); i++)
                        {
                            if(stationEntity.getAddedMarkers().indexOf(stationEntity.getCurrentMarkers().get(i)) == -1)
                            {
                                //check if this is showing an info window
                                if(!stationEntity.getCurrentMarkers().get(i).equals(stationEntity.getCurrentInfoWindow())){
                                    stationEntity.getCurrentMarkers().get(i).remove();
                                } else{
                                    Log.e("here", "not deleting marker with info window");
                                }


                            }
                        }

                        // Each location needs an "organization" object and all ten string fields
                        // read here. One missing field throws JSONException, which ends the loop
                        // and shows the no-stations toast after the earlier locations were already
                        // added.
                        for(int i = 0; i < Locations.length(); i++) {
                            JSONObject location = (JSONObject) Locations.get(i);
                            JSONObject org = location.getJSONObject("organization");
                            final String latitude = location.getString("latitude");
                            final String longitude = location.getString("longitude");
                            final String LocationName = location.getString("name");
                            final String Address = location.getString("address");
                            final String City = location.getString("city");
                            final String State = location.getString("state");
                            final String ZipCode = location.getString("zipcode");
                            final String Availablestationcount = location.getString("availableStationCount");
                            final String InUseStationCount = location.getString("inUseStationCount");
                            final String LocationId = location.getString("id");

                            // false marks this call as a refresh; Search passes true.
                            activity.addStationToMap(latitude,longitude, LocationName, Address,City,State,ZipCode,LocationId,Availablestationcount, InUseStationCount, false );
                            station_count++;

                        }

                        // The added list becomes the current set that the next refresh checks, and
                        // a new empty list starts the next pass.
                        stationEntity.setCurrentMarkers(stationEntity.getAddedMarkers());
                        stationEntity.setAddedMarkers(new ArrayList<>());

                    } catch (JSONException ex) {
                        StringWriter errors = new StringWriter();
                        ex.printStackTrace(new PrintWriter(errors));
                        Log.e("map error", errors.toString());
                        Toast.makeText(activity.getApplicationContext(),activity.getApplicationContext().getString(R.string.stationsLblNoStationsInArea),Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(activity.getApplicationContext(),activity.getApplicationContext().getString(R.string.stationsLblNoStationsInArea),Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                try {
                    Log.e("OnFailure!", String.valueOf(error.getMessage()));
                    Toast.makeText(activity.getApplicationContext(),activity.getApplicationContext().getString(R.string.stationsLblNoStationsInArea),Toast.LENGTH_LONG).show();
                }catch(Exception ex) {
                }
            }
        });
    }

    /**
     * searchUrl is used as given; its "keyword" query parameter decides whether the camera moves.
     */
    public void Search(final String searchUrl){
        // Both onSuccess and onFailure dismiss this dialog.
        final ProgressDialog dialog = new ProgressDialog(stationEntity.getActivty());
        dialog.setMessage(activity.getApplicationContext().getString(R.string.stationsLblSearching));
        dialog.show();
        Log.e("search URL",searchUrl);
        this.stationEntity.getStationSvc().getClient().get( searchUrl , new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                // Removes everything from the map before drawing results. A fresh bounds builder
                // ensures that points from earlier searches play no part in the camera fit.
                stationEntity.getGoogleMap().clear();
                dialog.dismiss();
                stationEntity.setProjection(stationEntity.getGoogleMap().getProjection());
                stationEntity.setBuilder(new LatLngBounds.Builder());

                if(response != null && !response.isEmpty()){
                    try {

                        JSONObject Stations = new JSONObject(response);
                        JSONArray Locations = new JSONArray(Stations.getString("results"));
                        Log.e("locations", Locations.toString());
                        int station_count = 0;
                        // Resets addedMarkers so that only markers from this search are collected.
                        stationEntity.setAddedMarkers(new ArrayList<>());

                        for(int i = 0; i < Locations.length(); i++){
                            JSONObject location = (JSONObject) Locations.get(i);
                            final String latitude = location.getString("latitude");
                            final String longitude = location.getString("longitude");
                            final String LocationName = location.getString("name");
                            final String Address = location.getString("address");
                            final String City = location.getString("city");
                            final String State = location.getString("state");
                            final String ZipCode = location.getString("zipcode");
                            final String Availablestationcount = location.getString("availableStationCount");
                            final String InUseStationCount = location.getString("inUseStationCount");
                            final String LocationId = location.getString("id");

                            activity.addStationToMap(latitude, longitude, LocationName, Address, City,State,ZipCode, LocationId, Availablestationcount, InUseStationCount, true);

                            station_count++;
                        }

                        Uri uri = Uri.parse(searchUrl);

                        // Only keywords of three or more characters move the camera: "ab" leaves
                        // it where it is, while "abc" fits the results.
                        if(uri.getQueryParameter("keyword") != null && !uri.getQueryParameter("keyword").isEmpty() && uri.getQueryParameter("keyword").length() > 2){


                        // LatLngBounds.Builder.build() throws IllegalStateException if no point
                        // was included, for example with zero results; the catch below turns that
                        // into the modify-search toast.
                        LatLngBounds bounds = stationEntity.getBuilder().build();
                        int padding = 150; // offset from edges of the map in pixels
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        stationEntity.getGoogleMap().animateCamera(cu);
                        }
                    } catch (Exception ex){
                        // Catches any Exception, not just JSONException as in retrieveStations, so
                        // bounds and parsing errors show the same toast.
                        Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.stationsLblModifySearch), Toast.LENGTH_LONG).show();
                        StringWriter errors = new StringWriter();
                        ex.printStackTrace(new PrintWriter(errors));
                        Log.e("map error", errors.toString());
                    }

                }
                else{
                    Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.stationsLblModifySearch), Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // The dialog is dismissed here too, because onSuccess does not run on failure.
                try {
                    Log.e("OnFailure!", String.valueOf(error.getMessage()));
                    dialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.stationsLblModifySearch), Toast.LENGTH_LONG).show();

                }catch(Exception ex) {
                }
            }
        });
    }

    /////////////////////
    //////// CONVERSIONS
    ///////////////////////
    private double convertMetersTomiles(double meters){
        // Example: 1609.34 m × 3.2808 = 5279.92 ft, and 5279.92 / 5280 ≈ 1.0 mile.
        double feet = meters * 3.2808;
        double miles = feet / 5280;
        return miles;
    }

}
