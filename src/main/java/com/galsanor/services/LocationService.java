/*
 * Fetches a single location from the REST API and hands it back as a LocationEntity through a
 * callback. It reuses the authenticated client built by RequestService and appends
 * "locations/<id>" to the application's REST base URL. The optional JSON fields name, address,
 * city, state and zipcode are then mapped onto the entity.
 */
package com.galsanor.services;

import android.content.Context;
import android.util.Log;

import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.representations.LocationEntity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends RequestService
{

	public LocationService(String token, Context context)
	{
		super(token, context);
		

	}

	public void findLocationById(String locationId, final LocationResultCallback callback)
	{
		// The stored context must be the GalsaNorApplication instance, or this cast throws.
		GalsaNorApplication application = (GalsaNorApplication) getContext();
		String baseUrl = application.getRest_url();
		// The URL is built by plain concatenation, so a base of "B/" and id "42" give
		// "B/locations/42".
		String locationUrl = baseUrl + "locations/" + locationId;
		
		Log.i("locationUrl", locationUrl);
		
		getClient().get(locationUrl, new AsyncHttpResponseHandler() {

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		    	Log.i("success", "found location");
		        try {
					JSONObject jsonObj = new JSONObject(new String(responseBody));
					Log.i("findLocation", new String(responseBody));
					
					LocationEntity loc = new LocationEntity();
					// An absent key leaves that field of the entity unset instead of failing the
					// parse.
					if(jsonObj.has("name"))
						loc.setName(jsonObj.getString("name"));
					
					if(jsonObj.has("address"))
						loc.setAddress(jsonObj.getString("address"));
					
					if(jsonObj.has("city"))
						loc.setCity(jsonObj.getString("city"));
					
					if(jsonObj.has("state"))
						loc.setState(jsonObj.getString("state"));
					
					if(jsonObj.has("zipcode"))
						loc.setZipcode(jsonObj.getString("zipcode"));
					
					callback.locationFound(loc);
					
				} catch (JSONException e) {
					
					e.printStackTrace();
					// A body that is not a JSON object reaches the callback as null, the same as
					// an HTTP failure, so callers must handle null.
					callback.locationFound(null);
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		    	Log.i("failure", "" + e.getMessage());
		    	callback.locationFound(null);
		    }
		});
	}
}
