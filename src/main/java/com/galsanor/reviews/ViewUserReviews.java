/*
 * Lists every review of one location and shows their average as a row of gold stars. onCreate
 * looks up the views, reads the "locId" extra, takes the token and user id of the active login
 * from the local Authentication table, builds the request service, then calls displayUserReviews.
 * That method sends an asynchronous GET for the location's reviews. The success handler inflates
 * one row per review with its comment, date and filled stars, collects the positive ratings, and
 * finally lights the average stars from their rounded mean. Failures are only logged.
 */
package com.galsanor.reviews;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUserReviews extends Activity implements OnClickListener {

	private RequestService locationsSvc;
	private StationService stationService;
	/**
	 * The star01 to star05 fields are reassigned for each inflated row, so after loading they
	 * point at the last row's stars; the avgStar fields belong to the screen's summary.
	 */
	private ImageView star01, star02, star03, star04, star05, avgStar01,
			avgStar02, avgStar03, avgStar04, avgStar05;
	private TextView reviewComment, reviewDate, backButton, numReviews;

	private String locId;
	private String baseUrl;
	private long userId;
	/**
	 * Positive ratings collected from responses; the list is never cleared, so a second call to
	 * displayUserReviews would average both responses together.
	 */
	private List<Integer> userRatingsList = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewuserreviews);
		// initViews must follow setContentView, because it looks the views up in the inflated
		// layout.
		initViews();
		Bundle extras = getIntent().getExtras();
		try {
			locId = (String) extras.get("locId");
			
			GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
			stationService = new StationService(app.getRest_url(),
					getApplicationContext());
			DatabaseHelper dbHelper = new DatabaseHelper(
					getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDB();

			String[] filter = new String[] {};

			Cursor cur = db.rawQuery(
					"Select * from Authentication where Active=1", filter);

			if (cur.moveToFirst()) {
				String token = cur.getString(cur.getColumnIndex("Token"));
				this.userId = cur.getLong(cur.getColumnIndex("UserId"));
				dbHelper.close();
				cur.close();
				this.baseUrl = app.getRest_url();
				this.locationsSvc = new RequestService(token,
						getApplicationContext());
			} else {
				dbHelper.close();
				cur.close();
				Toast.makeText(getApplicationContext(),
						getApplicationContext().getString(R.string.lblDbError),
						Toast.LENGTH_LONG).show();
			}
			// Runs even when no active row was found; locationsSvc is then null, the call throws
			// NullPointerException, and the empty catch ends onCreate with no reviews loaded.
			displayUserReviews();
		} catch (Exception e) {

		}

	}

	public void displayUserReviews() {
		Log.e("User Ratings", "made it this far.." + locId);

		// The request runs asynchronously; onSuccess or onFailure is called later with the raw
		// response bytes.
		locationsSvc.getClient().get(
				this.baseUrl + "reviews?locationId=" + locId, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						// The body is decoded with the platform default charset and must be a JSON
						// array of review objects; anything else raises JSONException, which is
						// only logged.
						String result = new String(responseBody);
						Log.e("reviews response", result);
						try {
							JSONArray reviewsArr = new JSONArray(result);
							int numReviewsVal = reviewsArr.length();
							numReviews
									.setText(numReviewsVal
											+ " "
											+ getApplicationContext()
													.getString(
															R.string.stationsLblCommentsAvailable));

							for (int i = 0; i < reviewsArr.length(); i++) {
								JSONObject reviewsObj = (JSONObject) reviewsArr
										.get(i);
								// Each review inflates one row and appends it under
								// reviewAveragesContent, so rows appear in the order the server
								// returned them.
								LinearLayout root = (LinearLayout) findViewById(R.id.reviewAveragesContent);
								View v = getLayoutInflater().inflate(
										R.layout.viewuserreviews_list_row,
										null);
								root.addView(v);
								star01 = (ImageView) v.findViewById(R.id.star01);
								star02 = (ImageView) v.findViewById(R.id.star02);
								star03 = (ImageView) v.findViewById(R.id.star03);
								star04 = (ImageView) v.findViewById(R.id.star04);
								star05 = (ImageView) v.findViewById(R.id.star05);
								reviewComment = (TextView) v
										.findViewById(R.id.reviewComment);
								reviewDate = (TextView) v
										.findViewById(R.id.reviewDate);
								reviewComment.setText(reviewsObj
										.getString("comment"));
								// postedDate is read as milliseconds since the epoch and shown
								// with the date pattern from the lblDateFormat string, in the
								// device's default time zone.
								Date date = new Date(reviewsObj.getLong("postedDate"));
								DateFormat df = new SimpleDateFormat(getApplicationContext().getString(R.string.lblDateFormat));
								
								reviewDate.setText(df.format(date));
								Log.e("rating", "" + reviewsObj.get("rating"));
								// JSONObject.NULL equals null, so this check drops ratings that
								// are JSON null; zero or negative ratings are also skipped, which
								// keeps the row's default stars and leaves them out of the
								// average. A missing "rating" key throws JSONException and stops
								// the rest of the loop.
								if (reviewsObj.get("rating") != null
										&& !reviewsObj.get("rating").equals(
												null)
										&& (Integer) reviewsObj.get("rating") > 0) {
									userRatingsList.add((Integer) reviewsObj
											.get("rating"));

									// Stars are lit from star01 upward, so a rating of 3 gilds
									// star01 to star03; a rating above 5 is averaged but lights
									// none.
									if ((Integer) reviewsObj.get("rating") == 5) {
										star05.setImageResource(R.drawable.star_gold);
										star04.setImageResource(R.drawable.star_gold);
										star03.setImageResource(R.drawable.star_gold);
										star02.setImageResource(R.drawable.star_gold);
										star01.setImageResource(R.drawable.star_gold);
									} else if ((Integer) reviewsObj
											.get("rating") == 4) {
										star04.setImageResource(R.drawable.star_gold);
										star03.setImageResource(R.drawable.star_gold);
										star02.setImageResource(R.drawable.star_gold);
										star01.setImageResource(R.drawable.star_gold);
									} else if ((Integer) reviewsObj
											.get("rating") == 3) {
										star03.setImageResource(R.drawable.star_gold);
										star02.setImageResource(R.drawable.star_gold);
										star01.setImageResource(R.drawable.star_gold);
									} else if ((Integer) reviewsObj
											.get("rating") == 2) {
										star02.setImageResource(R.drawable.star_gold);
										star01.setImageResource(R.drawable.star_gold);
									} else if ((Integer) reviewsObj
											.get("rating") == 1) {
										star01.setImageResource(R.drawable.star_gold);
									}

								}

							}

							// Get Review Averages
							Log.e("Average", String
									.valueOf(calculateAverage(userRatingsList)));

							// Example: ratings 5, 4 and 4 average 4.33, which rounds to 4 and
							// gilds four average stars; 3.5 rounds up to 4; with no ratings the
							// average is 0 and the summary stars stay as they were.
							int avgUserRating = (int) Math
									.round(calculateAverage(userRatingsList));
							Log.e("int average", String.valueOf(avgUserRating));

							if (avgUserRating == 5) {
								avgStar05.setImageResource(R.drawable.star_gold);
								avgStar04.setImageResource(R.drawable.star_gold);
								avgStar03.setImageResource(R.drawable.star_gold);
								avgStar02.setImageResource(R.drawable.star_gold);
								avgStar01.setImageResource(R.drawable.star_gold);
							} else if (avgUserRating == 4) {
								avgStar04.setImageResource(R.drawable.star_gold);
								avgStar03.setImageResource(R.drawable.star_gold);
								avgStar02.setImageResource(R.drawable.star_gold);
								avgStar01.setImageResource(R.drawable.star_gold);
							} else if (avgUserRating == 3) {
								avgStar03.setImageResource(R.drawable.star_gold);
								avgStar02.setImageResource(R.drawable.star_gold);
								avgStar01.setImageResource(R.drawable.star_gold);
							} else if (avgUserRating == 2) {
								avgStar02.setImageResource(R.drawable.star_gold);
								avgStar01.setImageResource(R.drawable.star_gold);
							} else if (avgUserRating == 1) {
								avgStar01.setImageResource(R.drawable.star_gold);
							}

						} catch (JSONException e1) {
							// Rows added before the failure stay on screen, but the average stars
							// are not updated.
							StringWriter errors = new StringWriter();
							e1.printStackTrace(new PrintWriter(errors));
							Log.e("is saved location error", errors.toString());
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On an HTTP failure only a log line is written; the count text and the
						// review list stay as the layout defines them.
						Log.e("Review Response", "Failure");
					}

				});
	}

	// method to calculate the average
	private double calculateAverage(List<Integer> marks) {
		// Returns the arithmetic mean of the marks, or 0 for an empty list, which avoids dividing
		// by zero.
		Integer sum = 0;
		if (!marks.isEmpty()) {
			for (Integer mark : marks) {
				sum += mark;
			}
			// Dividing as double keeps the fraction, so 9 over 2 gives 4.5 rather than 4.
			return sum.doubleValue() / marks.size();
		}
		return sum;
	}

	public void initViews() {

		this.avgStar01 = (ImageView) findViewById(R.id.avgStar01);
		this.avgStar02 = (ImageView) findViewById(R.id.avgStar02);
		this.avgStar03 = (ImageView) findViewById(R.id.avgStar03);
		this.avgStar04 = (ImageView) findViewById(R.id.avgStar04);
		this.avgStar05 = (ImageView) findViewById(R.id.avgStar05);
		this.numReviews = (TextView) findViewById(R.id.numReviews);
		this.backButton = (TextView) findViewById(R.id.backButton);
		this.backButton.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
			// The back label closes the screen through onBackPressed, so it gets the same exit
			// animation as the hardware back key.
			onBackPressed();
			break;
		}
	}
}
