/*
 * Shows the signed-in user's billing history. On creation it reads the token and user id from the
 * active row of the local Authentication table, then requests that user's payments from the REST
 * service. The JSON reply fills three summary figures (total billed, average session cost and
 * session count). For each payment it adds an entry to a list container, and each entry has a
 * button that opens SessionDetails for that payment's charge session. Amounts are split into a
 * dollar part and a cents part with different typefaces, and billing dates get the app-wide time
 * offset appended before they are parsed.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.RequestService;
import com.galsanor.sessions.SessionDetails;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class ViewTransactions extends Activity implements View.OnClickListener{

	private String sans_light = "OpenSansLight.ttf";
	private String sans_regular = "OpenSansRegular.ttf";
	private String sans_bold = "OpenSansBold.ttf";
	private TextView backButton;
	private RequestService profileSvc;
	/**
	 * token and userId come from the local database and baseUrl from the application, all in
	 * onCreate; timeoffset is appended to every billing date string before parsing.
	 */
	private String token, userId, baseUrl, timeoffset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
		timeoffset = app.getTime_offset();
		setContentView(R.layout.viewtransactions);

		Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		Typeface sansRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);

		// Set all the appropriate styles
		((TextView)findViewById(R.id.transactionsTitle)).setTypeface(sansRegular);
		((TextView)findViewById(R.id.summaryTitle)).setTypeface(sansRegular);

		findViewById(R.id.backButton).setOnClickListener(this);

		// Only the first row with Active=1 is used. When there is none, a toast reports the error,
		// profileSvc stays null and no request is made.
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
		if (cur.moveToFirst()){
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getString(cur.getColumnIndex("UserId"));
			dbHelper.close();
			cur.close();
			
			baseUrl = app.getRest_url();
			profileSvc = new RequestService(token, getApplicationContext());

			// This must run after baseUrl and profileSvc are set, because the request URL and the
			// HTTP client come from them.
			retrievePaymentInformation();
		}else{
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.backButton:
				onBackPressed();
				break;
		}
	}
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);	
	}

	/**
	 * Sends an asynchronous GET to baseUrl + "users/" + userId + "/payments" while a progress
	 * dialog is shown. Both callbacks dismiss the dialog, so it closes whether the request
	 * succeeds or fails.
	 */
	public void retrievePaymentInformation() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getApplicationContext().getString(R.string.profileLblLoadingPayments));
		dialog.show();
		String url = baseUrl + "users/" + userId + "/payments";
		Log.e("url", url);
		profileSvc.getClient().get(url,new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int status, Header[] headers, byte[] response) {
		    	String res = new String(response);
		    	dialog.dismiss();
			    Log.e("response",res);

		    	try {
		    		// onProgressUpdate catches its own errors, so only a reply that is not a JSON
		    		// object reaches the catch below.
		    		JSONObject payment = new JSONObject(res);
		    		onProgressUpdate(payment);
				} catch (Exception e) {
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					e.printStackTrace(printWriter);
				}
		    }
		    
		    @Override
		    public void onFailure(int status, Header[] headers, byte[] response, Throwable e) {
		    	dialog.dismiss();
				// On failure the body can be null; new String then throws, and the empty catch
				// drops it, so nothing is logged in that case.
				try {
			    	Log.e("Failure","OnFailure!"+new String(response),e);
				} catch (Exception ex) {
				}
		    }
		});
	}

	/**
	 * Expects "summary" with totalBilled, averageSessionCost and sessionCount, and a "payments"
	 * array whose objects have amount, dateBilled and chargeSessionId. A missing key throws
	 * JSONException, which is logged below, and the views filled before that point keep their
	 * values. The root container is never cleared, so each call appends entries after any that are
	 * already there.
	 */
	private void onProgressUpdate(JSONObject payment) {
		Typeface sansLight = Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_light);
		Typeface sansRegular = Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_regular);
		Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_bold);
		LinearLayout root = (LinearLayout)findViewById(R.id.transactionMenuFeedParent);

		ISODateTimeFormat.basicDateTimeNoMillis();

		try {
	    	JSONObject paymentInfo = payment.getJSONObject("summary");
			TextView totalDollars = (TextView)findViewById(R.id.totalDollars);
			double doubleTotalDollars = paymentInfo.getDouble("totalBilled");
			// The amount is rounded to two places with a '.' whatever the device locale, then split
			// at the '.'. For example, 12.456 becomes "12.46", shown as currency label + "12" and ".46".
			String totalDollarsFormatted = String.format(Locale.US, "%.2f", doubleTotalDollars);
			Log.e("doolars", totalDollarsFormatted.substring(0, totalDollarsFormatted.indexOf(".")));
			Log.e("total", totalDollarsFormatted);
	        // The split works for negative amounts as well: -3.5 formats as "-3.50", which shows
	        // as currency label + "-3" and ".50".
	        totalDollars.setText(getApplicationContext().getString(R.string.lblCurrency)+totalDollarsFormatted.substring(0, totalDollarsFormatted.indexOf(".")));
	        totalDollars.setTypeface(sansRegular);
			TextView totalCents = (TextView)findViewById(R.id.totalCents);
	        totalCents.setText("."+totalDollarsFormatted.substring(totalDollarsFormatted.indexOf(".")+1));
	        totalCents.setTypeface(sansLight);
	        
			double doubleAvgDollars = paymentInfo.getDouble("averageSessionCost");
			String averageFormatted = String.format(Locale.US, "%.2f", doubleAvgDollars);
			TextView averageDollars = (TextView)findViewById(R.id.averageDollars);
			averageDollars.setText(getApplicationContext().getString(R.string.lblCurrency)+averageFormatted.substring(0, averageFormatted.indexOf(".")));
	        averageDollars.setTypeface(sansRegular);
	        Log.e("average", averageFormatted +" "+averageFormatted.indexOf(".")+" "+averageFormatted.substring(averageFormatted.indexOf(".")+1));
			TextView averageCents = (TextView)findViewById(R.id.averageCents);
	        averageCents.setText("."+averageFormatted.substring(averageFormatted.indexOf(".")+1));
	        averageCents.setTypeface(sansLight);

			TextView totoalSessions = (TextView)findViewById(R.id.numCharges);
			// getString also returns numeric JSON values as text, so a count of 7 shows as "7".
			totoalSessions.setText(paymentInfo.getString("sessionCount"));
			totoalSessions.setTypeface(sansRegular);

	        final JSONArray payments = payment.getJSONArray("payments");
	        for (int i=0; i<payments.length(); i++) {
				Log.e("I", String.valueOf(i));

				//Inflating a new view for each payment
				final JSONObject currentPayment = (JSONObject) payments.get(i);
				View v = getLayoutInflater().inflate(R.layout.transactionentry,null);
				// currentPayment is a fresh final variable on each pass, so every button reads its
				// own payment's chargeSessionId, and it does so only when clicked. If that key is
				// missing, the click does nothing.
				v.findViewById(R.id.paymentDetailsBtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							Bundle bundle = new Bundle();
							bundle.putString("sessionId", currentPayment.getString("chargeSessionId"));
							Intent detail = new Intent(getApplicationContext(), SessionDetails.class);
							detail.putExtras(bundle);
							startActivity(detail);
						}catch(Exception e){
						}
					}
				});
	        	// The entry is attached before its texts are set. If a later field fails, the
	        	// entry stays half filled and the rest of the payments are skipped.
	        	root.addView(v);

				double doubleDollars = currentPayment.getDouble("amount");
				String formatted = String.format(Locale.US, "%.2f", doubleDollars);
				TextView dollars = (TextView)v.findViewById(R.id.dollars);
				dollars.setTypeface(sansRegular);
		        dollars.setText(getApplicationContext().getString(R.string.lblCurrency)+ formatted.substring(0, formatted.indexOf(".")));
				TextView cents = (TextView)v.findViewById(R.id.cents);
		        cents.setTypeface(sansLight);
		        cents.setText("."+formatted.substring(formatted.indexOf(".")+1));

				TextView date = (TextView)v.findViewById(R.id.sessionDate);
				date.setTypeface(sansRegular);
				String sessionTime = currentPayment.getString("dateBilled");
				// dateTimeNoMillis requires a zone, so the server value must have none and
				// timeoffset must supply it, for example a yyyy-MM-ddTHH:mm:ss value followed by
				// "-05:00". Without the offset, parsing throws.
				sessionTime = sessionTime + timeoffset;

				DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
				DateTime sessionDateTime = parser.parseDateTime(sessionTime);
				// Joda converts the parsed instant to the device's default zone, and the fields
				// are written without zero padding, so month 3, day 4 shows as "3/4/" followed by
				// the year.
				date.setText(sessionDateTime.getMonthOfYear() + "/" + sessionDateTime.getDayOfMonth() + "/" + sessionDateTime.getYear());
	        }
		} catch (Exception e) {
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				Log.e("map error", writer.toString());
		}  	          	
	}
	
	/**
	 * Turns an elapsed time "days:hours:minutes:seconds" into text based on the largest non-zero
	 * unit. For example, "0:2:15:30" gives "2 " plus the hours-ago label, and exactly 7 days still
	 * gives the days-ago label. With more than 7 days, the parsed start date is shown instead,
	 * using the lblDateFormat pattern. If fewer than three colons are present, substring throws,
	 * and a non-numeric part makes parseInt throw.
	 */
	String getTimeAway(String timeAgo, String date) {
		new Date();
		DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
		parser.withZoneUTC();
		Log.e("parase ",date + " : " +parser.parseDateTime(date).toDate().toString());
		Date start_time = parser.parseDateTime(date).toDate();
		
		// timeAgo has the form days:hours:minutes:seconds
		String stringDays = timeAgo.substring(0, timeAgo.indexOf(":"));
		timeAgo = timeAgo.substring(timeAgo.indexOf(":")+1, timeAgo.length());
		String string_hours = timeAgo.substring(0, timeAgo.indexOf(":"));
		timeAgo = timeAgo.substring(timeAgo.indexOf(":")+1, timeAgo.length());
		String string_minutes = timeAgo.substring(0, timeAgo.indexOf(":"));
		timeAgo = timeAgo.substring(timeAgo.indexOf(":")+1, timeAgo.length());
		String string_seconds =timeAgo;
		
		// now convert the days, hours, minutes and seconds to integers
		int days = Integer.parseInt(stringDays);
		int hours = Integer.parseInt(string_hours);
		int minutes = Integer.parseInt(string_minutes);
		int seconds = Integer.parseInt(string_seconds);
		
		String timeAwayString = "";
		if (days > 7) {
		    String format = getApplicationContext().getString(R.string.lblDateFormat);
		    // SimpleDateFormat here uses the device's default locale for month and day names.
		    SimpleDateFormat formater = new SimpleDateFormat(format);
		    timeAwayString = formater.format(start_time);
		} else if (days > 0) {
		    if (days == 1) {
		        timeAwayString = days + " " + getApplicationContext().getString(R.string.profileLblDayAgo);
		    } else {
		        timeAwayString = days + " " + getApplicationContext().getString(R.string.profileLblDaysAgo);
		    }
		} else if (hours > 0) {
		    if (hours == 1) {
		        timeAwayString = hours + " " + getApplicationContext().getString(R.string.profileLblHourAgo);
		    } else {
		        timeAwayString = hours + " " + getApplicationContext().getString(R.string.profileLblHoursAgo);
		    }
		} else if (minutes > 0) {
		    if (minutes == 1) {
		        timeAwayString = minutes + " " + getApplicationContext().getString(R.string.profileLblMinuteAgo);
		    } else {
		        timeAwayString = minutes + " " + getApplicationContext().getString(R.string.profileLblMinutesAgo);
		    }
		} else {
		    timeAwayString = seconds + " " + getApplicationContext().getString(R.string.profileLblSecondsAgo);
		}
		
		// return the time away as text, or the start date if more than a week ago
		return timeAwayString;
	}
	
	/**
	 * Values within 0.004 of a whole number are printed with no decimals, and all others with two.
	 * Both are right-aligned in a 10-character field. For example, 5.002 becomes nine spaces and
	 * "5", and 5.25 becomes "      5.25". The decimal separator follows the default locale.
	 */
	public String formatDecimal(double number) {
		float epsilon = 0.004f; // 4 tenths of a cent
		if (Math.abs(Math.round(number) - number) < epsilon) {
		    return String.format("%10.0f", number);
		} else {
		    return String.format("%10.2f", number);
		}
	}

}
