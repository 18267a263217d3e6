/*
 * Sends an access request for one location and shows its status. onCreate sets up the views, reads
 * the "id" and "name" extras, takes the token from the first active Authentication row, and posts
 * {"locationId": id} as JSON to the accessRequests endpoint. A parsed reply goes to
 * onProgressUpdate, which sets the status text and the stamp image. A failed request shows a toast
 * and goes back.
 */
package com.galsanor.stations;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestAccess extends Activity implements View.OnClickListener {
	/**
	 * Asset paths under fonts/; only the regular face is applied.
	 */
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular = "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";
	private TextView backButton;
	private StationService stationService;
	private RequestService profileSvc;
	private RequestService accessSvc;
	private String token;
	private String baseUrl;
	private String userId;
	/**
	 * Location id and company name from the intent extras; companyName is appended to every status
	 * message.
	 */
	private String locId;
	private String companyName;
	private TextView statusTextView;
	private ImageView stampIcon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_access);
		
		// Runs right after setContentView, so statusTextView and stampIcon exist before any reply
		// arrives.
		initViews();
		
		Bundle bundle = getIntent().getExtras();
		try {
			// With no extras at all the exception is caught and logged; a missing key leaves the
			// field null.
			locId = (String)bundle.get("id");
			companyName = (String)bundle.get("name");
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.e("map error", sw.toString());
		}
		
		GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
		
		DatabaseHelper dbHelper = new DatabaseHelper(
				getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();

		Cursor cur = db.rawQuery("Select * from Authentication where Active=1",
				new String[] {});

		// Without an active row no request is sent, and only the database-error toast appears.
		if (cur.moveToFirst()) {
			this.token = cur.getString(cur.getColumnIndex("Token"));
			this.userId = cur.getString(cur.getColumnIndex("UserId"));
			this.baseUrl = app.getRest_url();
			dbHelper.close();
			cur.close();
			Log.e("LocId==", "" + locId);
			
			profileSvc = new RequestService(token,getApplicationContext());
					
				sendRequestAccessRequest();
		} else {
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.lblDbError),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.stationBack:
					super.onBackPressed();
				break;
			default:
				break;
		}
	}
	
	public void sendRequestAccessRequest() {
		Boolean success = false;
		JSONObject params = new JSONObject();
		StringEntity entity = null;

		try {
			params.put("locationId", locId);
			entity = new StringEntity(params.toString());
		} catch (Exception e) {

		}
		
		// Inside the handler, this refers to the handler object, so the activity is kept here for
		// use as the toast context.
		final RequestAccess access = this;

		profileSvc.getClient().post(getApplication(), baseUrl + "accessRequests", entity, "application/json", 
                new AsyncHttpResponseHandler() {
		    @Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				// Any body that is not a JSON object leads to the input-error toast.
				String response = new String(bytes);

				Log.e("response", response);
				try {
					onProgressUpdate(new JSONObject(response));

				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(),
							getApplicationContext().getString(R.string.lblInputError),
							Toast.LENGTH_LONG).show();
				} 

			}
	

           @Override
             public void onFailure(int statusCode, Header[] headers, byte[] bytes,  Throwable e) {
               // On any failure the screen closes after the toast.
               Toast.makeText(access,
						getApplicationContext().getString(R.string.accessError),
						Toast.LENGTH_LONG).show();
               returnToPrevious();
           }
            
		});

	}
	
	/**
	 * PENDING and PARTIALLY_APPROVED both show the review message with the pending stamp, and
	 * APPROVED shows the approved stamp. Any other status shows the denied message with the
	 * pending stamp. A reply without "status" throws inside the try and leaves the views
	 * unchanged.
	 */
	void onProgressUpdate(JSONObject accessResponce) {
		try {
				if(accessResponce.getString("status").equals("PENDING")) {
					statusTextView.setText(getApplicationContext().getString(R.string.stationsLblRequestWillBeReviewed)+" "+companyName);
					stampIcon.setImageResource(R.drawable.pending_stamp);
				} else if (accessResponce.getString("status").equals("PARTIALLY_APPROVED")){
					statusTextView.setText(getApplicationContext().getString(R.string.stationsLblRequestWillBeReviewed)+" "+companyName);
					stampIcon.setImageResource(R.drawable.pending_stamp);
				} else if (accessResponce.getString("status").equals("APPROVED")) {
					statusTextView.setText(getApplicationContext().getString(R.string.stationsLblRequestApproved)+" "+companyName);
					stampIcon.setImageResource(R.drawable.approved_stamp);
				} else {
					statusTextView.setText(getApplicationContext().getString(R.string.stationsLblRequestDenied)+" "+companyName);
					stampIcon.setImageResource(R.drawable.pending_stamp);
				}

		
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Gives the response handler a way back to the previous screen.
	 */
	void returnToPrevious() {
		super.onBackPressed();
	}
	
	public void initViews() {
		backButton 	= (TextView) findViewById(R.id.stationBack);
		backButton.setOnClickListener(this);
		
		statusTextView = (TextView)findViewById(R.id.statusText);
		Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		final Typeface sans_regular_font = Typeface.createFromAsset(getApplicationContext().getAssets(),sans_regular);
		Typeface.createFromAsset(getApplicationContext().getAssets(),sans_bold);
		
		statusTextView.setTypeface(sans_regular_font);
		
		stampIcon = (ImageView)findViewById(R.id.requestAccessStampIcon);
	}
}
