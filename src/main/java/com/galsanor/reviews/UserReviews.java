/*
 * Shows a screen for reviewing one location, whose id arrives as the "locId" intent extra.
 * onCreate reads the active login's token and user id from the local Authentication table, builds
 * the services with that token, then fetches the location for the header and wires the submit
 * button. A submitted review carries the location id, the user id, the star rating rounded to a
 * whole number and the comment text. When the review service runs the completion callback, the
 * keyboard is hidden and the screen closes. Without an active login row only a toast is shown, so
 * neither the header nor the submit button is set up.
 */
package com.galsanor.reviews;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.representations.LocationEntity;
import com.galsanor.services.LocationResultCallback;
import com.galsanor.services.LocationService;
import com.galsanor.services.RequestService;
import com.galsanor.services.ReviewService;
import com.galsanor.services.StationService;

public class UserReviews extends Activity implements OnClickListener {
	private RequestService favoritesSvc;
	private LocationService locationService;
	private StationService stationService;
	private ReviewService reviewService;
	private TextView backButton;
	/**
	 * Token of the active login row; every service built in onCreate is constructed with it.
	 */
	private String token;
	private String locId;
	private String sans_light = "OpenSansLight.ttf";
	private String sans_regular = "OpenSansRegular.ttf";
	private String sans_bold = "OpenSansBold.ttf";
	private String baseUrl;
	private long userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userreviews);
		// The extras are read before the try block, so opening this screen without any extras
		// throws out of onCreate.
		locId = getIntent().getExtras().getString("locId");
		Log.i("locId", locId);
		initViews();

		// Any exception during setup is dropped by the empty catch, leaving the screen with only
		// what was initialized before it.
		try {
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			stationService = new StationService(app.getRest_url(),
					getApplicationContext());
			DatabaseHelper dbHelper = new DatabaseHelper(
					getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();

			String[] filter = new String[] {};

			// Only the first row with Active=1 is read, even if several match.
			Cursor cur = db.rawQuery(
					"Select * from Authentication where Active=1", filter);

			if (cur.moveToFirst()) {
				this.token = cur.getString(cur.getColumnIndex("Token"));
				this.userId = cur.getLong(cur.getColumnIndex("UserId"));
				dbHelper.close();
				cur.close();
				this.baseUrl = app.getRest_url();
				this.favoritesSvc = new RequestService(token,
						getApplicationContext());
				this.reviewService = new ReviewService(token,
						getApplicationContext());
				this.locationService = new LocationService(token,
						getApplicationContext());
				
				// Both calls need the services created just above, which is why they run only
				// inside this branch.
				this.loadLocationDetails();
				this.initReviewSubmitForm();
			} else {
				dbHelper.close();
				cur.close();
				Toast.makeText(getApplicationContext(),
						getApplicationContext().getString(R.string.lblDbError),
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {

		}
	}

	public void initViews() {

		this.backButton = (TextView) findViewById(R.id.backButton);
		this.backButton.setOnClickListener(this);

	}
	
	private void loadLocationDetails() {
		// The lookup answers through the callback, which writes the name and the two address lines
		// into the header views.
		this.locationService.findLocationById(locId, new LocationResultCallback() {

			@Override
			public void locationFound(LocationEntity entity) {
				Log.i("got location", entity.toString());
				TextView comName = (TextView) findViewById(R.id.userReviewCompanyName);
				comName.setText(entity.getName());
				TextView address = (TextView) findViewById(R.id.userReviewAddress);
				address.setText(entity.getAddress());
				TextView address2 = (TextView) findViewById(R.id.userReviewAddress2);
				// The second address line joins city, state and zip, for example "Springfield, IL
				// 62701".
				address2.setText(String.format("%s, %s %s", entity.getCity(), entity.getState(), entity.getZipcode()));
			}
			
		});
	}
	
	private void initReviewSubmitForm() {
		final EditText commentsView = (EditText) findViewById(R.id.inputComments);
		final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		Button submitBtn = (Button) findViewById(R.id.btnSubmitReview);
		
		submitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("submit", "clicked submit");
				// RatingBar returns a float; Math.round turns 3.5 into 4 and 2.4 into 2 before the
				// value is sent.
				UserReviews.this.reviewService.postReview(locId, userId, 
						Math.round(ratingBar.getRating()),
						commentsView.getText().toString(), new Runnable() {

							// Runs once the review service calls it back; the keyboard is hidden
							// through the focused view's window token before the activity
							// finishes.
							@Override
							public void run() {
								// hide the keyboard before closing the screen
								View view = getWindow().getCurrentFocus();
								// getCurrentFocus returns null when no view has focus, and the
								// hide step is then skipped.
								if (view != null) {
								    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}
								UserReviews.this.finish();
							}
					
						});
			}
			
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse slide after super.onBackPressed has finished the activity, mirroring
		// the slide-in set in onCreate.
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		// find which box it is and do the appropriate thing
		switch (v.getId()) {
		case R.id.backButton:
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			// The back label goes through onBackPressed so it closes the screen with the same
			// animation, then hides the keyboard using the label's window token.
			onBackPressed();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(backButton.getWindowToken(), 0);
			break;
		}
	}
}
