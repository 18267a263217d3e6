/*
 * Collects a location name, a free-text message and, if the checkbox is ticked, the device's last
 * known coordinates, and posts them as JSON to the base URL plus "requestStation". onCreate must
 * run first: it reads the active row of the Authentication table to build the request service and
 * base URL, which submitRequest depends on. A click on the submit button calls submitRequest,
 * which may call getCurrentLocation to fill the shared currentLatitude and currentLongitude fields
 * before the body is built. The asynchronous response handler dismisses the progress dialog and,
 * on success, leaves the screen, while onDestroy drops the location registration made by
 * getCurrentLocation.
 */
package com.galsanor.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.ProfileService;
import com.galsanor.services.RequestService;
import com.galsanor.stations.StationEntity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/*
*  This class is used to send a request to the support team to add a particular location to the map.
* */

public class RequestStation extends Activity implements LocationListener, OnClickListener {


	/**
	 * Last coordinates read by getCurrentLocation; they stay null until a fix is found and keep
	 * earlier values if a later lookup fails.
	 */
	private Double currentLatitude;
	private Double currentLongitude;
	private String token;
	private EditText inputLocationName;
	private EditText inputMessage;
	private CheckBox getCoordinatesCheckbox;
	private Button btnSubmitRequest;
	StationEntity stationEntity = new StationEntity();
	private RequestService profileSvc;
	private ProfileService profileService;
	private String baseUrl;
    private long userId;
    private TextView backButton;

    /**
     * Called when this activity is initially created. Carries out the flow
     *
     * @param savedInstanceState stored instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The transition is set before super.onCreate so the screen slides in from the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_station);

        // Must run after setContentView, since findViewById searches the inflated layout.
        initViews();

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();

		// Only the first row with Active=1 is used; its token builds the request service and its
		// UserId is stored.
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[0]);

		if(cur.moveToFirst())
		{
			token = cur.getString(cur.getColumnIndex("Token"));
            userId = cur.getLong(cur.getColumnIndex("UserId"));

			// The cursor and helper are closed on both branches before anything else is set up.
			dbHelper.close();cur.close();

			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			baseUrl = app.getRest_url();

			profileSvc = new RequestService(token,getApplicationContext());
			profileService = new ProfileService(getApplicationContext());

		}
		else
		{
			// Without an active row profileSvc stays null, which submitRequest checks before
			// posting.
			dbHelper.close();cur.close();
			Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Identifies the current location using GPS if enabled, otherwise the network provider
     */
    public void getCurrentLocation() {
        // GPS is chosen when enabled, the network provider otherwise; updates are requested every
        // 1000 ms or 500 m, but onLocationChanged discards them, so the coordinates come from
        // getLastKnownLocation.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location currentLocation;
        LocationListener locationListener = this;

        boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, locationListener);
            currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        else {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500, locationListener);
            currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        try {
            // getLastKnownLocation returns null when the provider has no cached fix; the resulting
            // NullPointerException leaves both coordinate fields unchanged and shows an error
            // toast.
            Log.e("lat/long", currentLocation.getLatitude()+","+currentLocation.getLongitude());
            currentLatitude = currentLocation.getLatitude();
            currentLongitude = currentLocation.getLongitude();

        }
        catch (NullPointerException npe){
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(R.string.stationsLblErrorGettingLocation),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the form views and routes both the submit and back button clicks to onClick.
     */
    public void initViews(){

		inputLocationName = (EditText)findViewById(R.id.inputLocationName);
		getCoordinatesCheckbox = (CheckBox)findViewById(R.id.getCoordinatesCheckbox);
		inputMessage = (EditText)findViewById(R.id.inputMessage);
		btnSubmitRequest = (Button)findViewById(R.id.btnSubmitRequest);
        backButton = (TextView)findViewById(R.id.backButton);

		inputLocationName.setEnabled(true);
		getCoordinatesCheckbox.setEnabled(true);
		inputMessage.setEnabled(true);

		btnSubmitRequest.setOnClickListener(this);
        backButton.setOnClickListener(this);

	}

    /**
     * Called when the send request button is pressed
     */
	public void submitRequest(){

		Boolean getCoordinates = getCoordinatesCheckbox.isChecked()?true:false;

		// Only an empty name is rejected; a name made only of spaces passes this check.
		if(inputLocationName.getText().toString().isEmpty())
			Toast.makeText(this, getApplicationContext().getString(R.string.supportLblLocationNameRequired), Toast.LENGTH_LONG).show();
		else
		{

			Log.e(inputLocationName.getText().toString(),inputMessage.getText().toString());

			Boolean coordinatesFound = false;
			JSONObject params = new JSONObject();StringEntity entity = null;

			try {
				params.put("locationName", inputLocationName.getText().toString());
				params.put("message", inputMessage.getText().toString());

				// If no fix has been found the coordinates are null, and JSONObject.put with a
				// null value removes the key, so the body then carries only locationName and
				// message.
				if (getCoordinates) {
					getCurrentLocation();

					params.put("latitude", currentLatitude);
					params.put("longitude", currentLongitude);
				}
				entity = new StringEntity(params.toString());
					Log.e("entity",params.toString());

			}catch(Exception e){}

			// A null service means onCreate found no active login; the method returns before any
			// dialog is shown or request is sent.
			if (profileSvc == null) {
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
				return;
			}
			// The dialog and activity context are captured as finals so the asynchronous handler
			// can close the dialog and show toasts later.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getApplicationContext().getString(R.string.supportLblSubmittingRequest));
			dialog.show();
			final Context station = this;

			profileSvc.getClient().post(getApplication(),baseUrl + "requestStation",entity,"application/json",new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				    String responseStr = new String(response);
					Log.e("response",responseStr);

					try {
						// Dismissing before parsing closes the dialog even when the reply is not
						// valid JSON.
						dialog.dismiss();
						JSONObject requestResponse = new JSONObject(responseStr);
						Log.e("requestResponse", requestResponse.toString());

                        // The reply must be a JSON object with a string "message"; otherwise
                        // JSONException shows the input error toast and the screen stays open.
                        String msg = requestResponse.getString("message");

						Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblThanks)+"\n"+ msg, Toast.LENGTH_LONG).show();
						// Leaves the screen with the reverse slide, then hides the soft keyboard
						// tied to the back button's window.
						onBackPressed();

                        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(backButton.getWindowToken(), 0);
					} catch (JSONException je) {
						Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.lblInputError),Toast.LENGTH_LONG).show();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					dialog.dismiss();

					Toast.makeText(station, getApplicationContext().getString(R.string.supportLblErrorSubmittingRequest), Toast.LENGTH_LONG).show();
					// No response body when the request never reached the server
					if (errorResponse != null)
						Log.e("OnFailure!", new String(errorResponse));
					// The throwable's full stack trace is gathered into one string so it is logged
					// as a single entry.
					StringWriter errors = new StringWriter();e.printStackTrace(new PrintWriter(errors));
					Log.e("Error",errors.toString());
				}
			});

		}
	}

    /**
     * Stops the location updates that getCurrentLocation asked for.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * Goes back with a slide transition
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving slides right, mirroring the slide-in from the right set in onCreate.
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    }

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		// Dispatches by view id; only the submit and back buttons are registered in initViews.
		switch (v.getId()) {

		case R.id.btnSubmitRequest:
			submitRequest();
			break;

		case R.id.backButton:
            overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
            onBackPressed();

            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(backButton.getWindowToken(), 0);
            break;

		}
	}

	/**
	 * Updates delivered here are discarded, so the coordinate fields change only in
	 * getCurrentLocation.
	 */
	public void onLocationChanged(Location location) {}

	public void onStatusChanged(String s, int i, Bundle bundle) {}

	public void onProviderEnabled(String s) {}

	public void onProviderDisabled(String s) {}
}
