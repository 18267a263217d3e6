/*
 * Screen that lists the active user's charging activity feed. onCreate reads Token and UserId from
 * the active Authentication row, builds a RequestService and the base URL, then calls
 * retrieveChargeSessions. That method fetches the user's activities asynchronously and passes the
 * JSON array to onProgressUpdate. onProgressUpdate inflates one row per entry, with a label, an
 * icon and a relative time from getTimeAway, and each row's button opens SessionDetails for its
 * session. Refresh rebuilds the layout and fetches again, and activitySvc stays null when no
 * active row exists.
 */
package com.galsanor.activitiy;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class Activities extends Activity implements View.OnClickListener {

    /**
     * Null until onCreate finds an active row; the refresh handler checks this before fetching.
     */
    private RequestService activitySvc;
    private TextView backButton;
    private String baseUrl;

    private String userId;
    /**
     * Asset file names passed to Typeface.createFromAsset.
     */
    private String sans_light = "OpenSansLight.ttf";
    private String sans_regular = "OpenSansRegular.ttf";
    private String sans_bold = "OpenSansBold.ttf";
    private String token;
    private String timeoffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GalsaNorApplication settings = (GalsaNorApplication) getApplicationContext();
        timeoffset = settings.getTime_offset();

        setContentView(R.layout.activities);
        ImageView refreshButton = (ImageView) findViewById(R.id.actvityRefresh);
        refreshButton.setOnClickListener(this);

        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDB();

        Cursor cur = db.rawQuery("Select * from Authentication where Active=1",
                new String[] {});
        // Called before the cursor check, so the back button works even when the DB error toast
        // shows.
        initViews();
        if (cur.moveToFirst()) {

            token = cur.getString(cur.getColumnIndex("Token"));
            userId = cur.getString(cur.getColumnIndex("UserId"));
            dbHelper.close();
            cur.close();
            baseUrl = settings.getRest_url();


            activitySvc = new RequestService(token, getApplicationContext());



            // Fetching starts only after the token, userId and baseUrl are set; the else branch
            // fetches nothing.
            retrieveChargeSessions();
        } else {
            Toast.makeText(getApplicationContext(), "DB Error", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called from onCreate and again after the layout is rebuilt on refresh.
     */
    public void initViews() {
        backButton = (TextView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super.onBackPressed has finished the activity, so the slide replaces the
        // default exit animation.
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backButton:

                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                // Routes through onBackPressed so both ways out use the same slide.
                onBackPressed();
                break;
            case R.id.actvityRefresh:
                if (activitySvc == null) {
                    Toast.makeText(getApplicationContext(), "DB Error", Toast.LENGTH_LONG).show();
                    break;
                }
                // Re-inflating the layout discards the rows already added, so refreshed results
                // are not appended twice. The refresh and back listeners must be attached again to
                // the new views.
                setContentView(R.layout.activities);
                ImageView refreshButton = (ImageView) findViewById(R.id.actvityRefresh);
                refreshButton.setOnClickListener(this);
                initViews();
                retrieveChargeSessions();
                break;
        }
    }

    public void retrieveChargeSessions() {
        // For example, userId "42" gives baseUrl + "users/42/activities".
        String apiCall = baseUrl + "users/" + userId + "/activities";

        activitySvc.getClient().get(apiCall, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    final Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);

                    // The body must be a JSON array. An object or invalid JSON throws, and the
                    // catch only writes the stack trace to a local writer.
                    JSONArray chargeSessions = new JSONArray(new String(responseBody));

                    // An empty array shows noActivityLabel, and onProgressUpdate then adds no
                    // rows.
                    if (chargeSessions.length() <= 0) {
                        findViewById(R.id.noActivityLabel).setVisibility(View.VISIBLE);
                        TextView noActivityLabel = (TextView) findViewById(R.id.noActivityLabel);
                        noActivityLabel.setTypeface(tf);
                    }
                    onProgressUpdate(chargeSessions);

                } catch (Exception exception) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    exception.printStackTrace(pw);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    // A failure only logs, so the feed keeps whatever rows it already shows.
                    Log.e("OnFailure!", error.getMessage());
                } catch (Exception exception) {
                }
            }

        });
    }

    /**
     * Builds the feed rows in array order. The first exception ends the loop and leaves the rows
     * added before it.
     */
    private void onProgressUpdate(JSONArray activities) {
        final Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
        final Typeface tfc = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);
        Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);
        LinearLayout root = (LinearLayout) findViewById(R.id.activityMenuFeedParent);

        ISODateTimeFormat.basicDateTimeNoMillis();

        try {
            for (int i = 0; i < activities.length(); i++) {
                // Each entry needs "ago", "dateUtc" and "type"; a missing one throws and stops the
                // loop.
                final JSONObject current_activity = (JSONObject) activities.get(i);

                final View v = getLayoutInflater().inflate(R.layout.activitymenuentry, null);
                // The handler captures this entry. If "chargeSessionId" is missing, the empty
                // catch swallows the error and nothing opens.
                v.findViewById(R.id.activityDetailsBtn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            Bundle b = new Bundle();
                            b.putString("sessionId", current_activity.getString("chargeSessionId"));
                            Intent i = new Intent(getApplicationContext(), SessionDetails.class);
                            i.putExtras(b);
                            startActivity(i);
                        } catch (Exception e) {
                        }
                    }
                });
                // The row is attached before its fields are filled, so an entry that fails later
                // stays visible with the layout's default content.
                root.addView(v);
                TextView type = (TextView) v.findViewById(R.id.activityText);
                type.setTypeface(tfc);
                TextView timeAgo = (TextView) v.findViewById(R.id.timeAgo);
                timeAgo.setTypeface(tf);
                ImageView icon = (ImageView) v.findViewById(R.id.activityIcon);
                timeAgo.setText(getTimeAway(current_activity.getString("ago"), current_activity.getString("dateUtc")));

                // Types other than these three keep the layout's default text and icon.
                if (current_activity.getString("type").equals("CHARGE_COMPLETED")) {
                    type.setText(getApplicationContext().getString(R.string.chargeLblChargeCompleted));
                    icon.setImageResource(R.drawable.charge_completed_status_icon);
                } else if (current_activity.getString("type").equals("CHARGE_STARTED")) {
                    type.setText(getApplicationContext().getString(R.string.chargeLblChargeStarted));
                    icon.setImageResource(R.drawable.charging_status);
                } else if (current_activity.getString("type").equals("CHARGE_DISCONNECTED")) {
                    type.setText(getApplicationContext().getString(R.string.chargeLblDisconnected));
                    icon.setImageResource(R.drawable.disconnected_status);
                }
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
        }
    }

    /**
     * Turns the "ago" value, days:hours:minutes:seconds, into a label using the largest nonzero
     * unit. For example, "3:04:10:05" gives "3 " plus the days-ago label, and "0:00:05:30" gives
     * "5 " plus the minutes-ago label. More than 7 days shows dateUtc as a formatted date instead.
     */
    String getTimeAway(String timeAgoString, String dateString) {
        String result = "";

        new Date();
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        parser.withZoneUTC();
        // dateString is parsed even when only the "ago" text is used, so a bad date still throws
        // and ends the caller's loop.
        DateTime yourJodatime = parser.parseDateTime(dateString);
        Date date = yourJodatime.toDate();

        // Each indexOf finds the next colon. With fewer than three colons, substring receives -1
        // and throws.
        String stringDays = timeAgoString.substring(0, timeAgoString.indexOf(":"));
        timeAgoString = timeAgoString.substring(timeAgoString.indexOf(":") + 1);

        String stringHours = timeAgoString.substring(0, timeAgoString.indexOf(":"));
        timeAgoString = timeAgoString.substring(timeAgoString.indexOf(":") + 1);

        String stringMinutes = timeAgoString.substring(0, timeAgoString.indexOf(":"));

        // Seconds are everything after the third colon.
        String stringSeconds = timeAgoString.substring(timeAgoString.indexOf(":") + 1);

        int days = Integer.parseInt(stringDays);
        int hours = Integer.parseInt(stringHours);
        int minutes = Integer.parseInt(stringMinutes);
        int seconds = Integer.parseInt(stringSeconds);

        // Days, hours, minutes, seconds
        if (days > 7) {
            String format = getApplicationContext().getString(R.string.lblDateFormat);
            // The pattern comes from a string resource and formats in the device's default locale
            // and time zone.
            SimpleDateFormat formater = new SimpleDateFormat(format);
            result = formater.format(date);
        } else if (days > 0) {
            // Only exactly 1 gets the singular label; the same holds for hours and minutes below.
            if (days == 1) {
                result = days + " " + getApplicationContext().getString(R.string.profileLblDayAgo);
            } else {
                result = days + " " + getApplicationContext().getString(R.string.profileLblDaysAgo);
            }
        } else if (hours > 0) {
            if (hours == 1) {
                result = hours + " " + getApplicationContext().getString(R.string.profileLblHourAgo);
            } else {
                result = hours + " " + getApplicationContext().getString(R.string.profileLblHoursAgo);
            }
        } else if (minutes > 0) {
            if (minutes == 1) {
                result = minutes + " " + getApplicationContext().getString(R.string.profileLblMinuteAgo);
            } else {
                result = minutes + " " + getApplicationContext().getString(R.string.profileLblMinutesAgo);
            }
        } else {
            // Reached when days, hours and minutes are all zero, and uses the plural label even
            // for 0 or 1 second.
            result = seconds + " " + getApplicationContext().getString(R.string.profileLblSecondsAgo);
        }
        return result;
    }

}
