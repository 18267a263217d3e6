/*
 * Startup screen that sends the user onward based on the active row in the local Authentication
 * table. onCreate shows a loading text, checks Google Play Services, then calls newKey. When there
 * is no active row, newKey inserts a placeholder row and returns true, and onCreate opens Login.
 * When a row exists, newKey adds two columns to older tables, builds baseUrl and profileSvc from
 * the stored token, and starts checkIfUserAuthenticated. That request's response then clears the
 * credentials and opens Login, or refreshes contacts on a version change and opens Charge or Main.
 * baseUrl and profileSvc must be set by newKey before the request, because the response callbacks
 * read them.
 */
package com.galsanor.EV_Connect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.asynctasks.NotificationTasks;
import com.galsanor.charge.Charge;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.login.Login;
import com.galsanor.main.Main;
import com.galsanor.services.RequestService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.Header;
import org.json.JSONObject;

//This class is the welcome activity for the app.
//It checks to see if the user has already signed in
//and sends them to the appropriate activity
public class MyActivity extends Activity {

    /**
     * Holds this activity; the response handler passes it to NotificationTasks for the version
     * code and the contact refresh.
     */
    Context context;
    private String baseUrl;
    private RequestService profileSvc;
    SharedPreferences prefs;
    GoogleCloudMessaging gcm;
    String isGuestAccount;

    private String TAG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.plugincarlayout);
        TextView t = (TextView) findViewById(R.id.plugInText);
        // This text stays on screen until one of the later navigations replaces the activity.
        t.setText("Loading......");

        // Private preferences, read later only for the stored "version" int.
        prefs = getSharedPreferences("com.galsanor", Context.MODE_PRIVATE);

        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        //check status of Google Play Services

        if (status == ConnectionResult.SUCCESS && status != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // newKey returns true only after inserting a placeholder row. It returns false both
            // when an active row exists, where navigation comes later from the async response, and
            // when it catches an exception.
            if (newKey()) {
                Intent login = new Intent(MyActivity.this, Login.class);
                login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(login);
                // Finishing here keeps Back from returning to the loading screen.
                finish();
            }
        } else {
            // Without Play Services, no navigation happens and the loading screen remains.
            Toast.makeText(MyActivity.this, getApplicationContext().getString(R.string.lblGooglePlayOutOfDate), Toast.LENGTH_LONG).show();
        }
    }

    //After pulling user creds, check to make sure credentials haven't expired, if they have,
    //send them to the login screen.
    private void checkIfUserAuthenticated(final Long userId) {
        // The request goes through the client built from the stored token, and the response body
        // decides whether the session is still valid.
        profileSvc.getClient().get(baseUrl + "organizations/1", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = new String(response);
                Log.e("responce myactivity", stringResponse);
                try {

                    JSONObject joResponse = new JSONObject(stringResponse);
                    // Any "error" member counts as expired credentials, whatever its value.
                    if (joResponse.has("error")) {
                        Toast.makeText(MyActivity.this.getApplicationContext(), MyActivity.this.getApplicationContext().getString(R.string.lblPleaseReLogin), Toast.LENGTH_LONG).show();
                        Intent login = new Intent(MyActivity.this.getApplicationContext(), Login.class);
                        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(login);
                        DatabaseHelper helper = new DatabaseHelper(MyActivity.this.getApplicationContext());
                        SQLiteDatabase sqlDB = helper.getwrtieableDB();
                        // Deleting the active row makes the next launch find none, so newKey
                        // inserts a placeholder and Login opens.
                        sqlDB.execSQL("DELETE from Authentication where Active=1");
                        sqlDB.close();
                        MyActivity.this.finish();
                        // Returning here skips the contact refresh and the Charge or Main choice
                        // below.
                        return;
                    }

                    Log.e("myactivity version =", NotificationTasks.getVersionCode(context) + " ");
                    int updatecode = NotificationTasks.getVersionCode(context);

                    // With no stored "version", 0 is compared, so any nonzero version code starts
                    // the contact refresh.
                    if (prefs.getInt("version", 0) != updatecode) {
                        Log.e("updating", "updating android contacts");
                        NotificationTasks reg = new NotificationTasks(context, profileSvc, userId, baseUrl);
                        reg.getContacts();
                    }

                    DatabaseHelper dbhandler = new DatabaseHelper(getApplicationContext());
                    // The active row is read again here to get the guest flag for the choice of
                    // screen.
                    SQLiteDatabase db = dbhandler.getReadableDB();
                    Cursor cur1 = db.rawQuery("Select * from Authentication where Active=1",
                            new String[] {});

                    if (cur1.moveToFirst()) {

                        // Reads the fifth column by position. In a table that newKey grew from
                        // four columns, that column is isGuestAccount.
                        isGuestAccount = cur1.getString(4);

                        // Only "1" means guest. Every other value, including the placeholder's
                        // "2" and the null of a column newKey has just added, goes to Main.
                        if ("1".equals(isGuestAccount)) {
                            Bundle b = new Bundle();
                            b.putString("isGuestAccount", "1");

                            Intent charge = new Intent(getApplicationContext(),
                                    Charge.class).putExtras(b);

                            // In this branch neither launch calls finish; only the no-row branch
                            // below does.
                            startActivity(charge);
                        }

                        else {
                            Intent main = new Intent(
                                    MyActivity.this.getApplicationContext(),
                                    Main.class);
                            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(main);
                        }
                        dbhandler.close();
                        cur1.close();
                    }

                    else {
                        // Reached when the active row is gone by the time the response arrives.
                        // Main opens without a guest check.
                        dbhandler.close();
                        cur1.close();
                        Intent main = new Intent(getApplicationContext(),
                                Main.class);

                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(main);
                        finish();
                    }
                } catch (Exception exception) {
                    // Any exception, such as a body that is not a JSON object, opens Login and
                    // keeps the stored credentials.
                    Intent login = new Intent(MyActivity.this.getApplicationContext(), Login.class);
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(login);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                try {
                    // Network or HTTP failure shows an input-error toast and opens Login, but
                    // unlike the "error" case it deletes nothing.
                    Toast.makeText(MyActivity.this.getApplicationContext(), MyActivity.this.getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
                    Intent login = new Intent(MyActivity.this.getApplicationContext(), Login.class);
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(login);
                    // A null body makes this line throw, and the empty catch then drops the
                    // stack-trace log below.
                    Log.e("OnFailure!", new String(responseBody));
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("Error", sw.toString());
                } catch (Exception exception) {
                }
            }
        });
    }

    //make sure that if app is started, and no user creds are present, the placeholder value for token is set.
    //Just to handle errors, shouldn't really get hit, but just in case
    @SuppressLint("LongLogTag")
	public boolean newKey() {
        // Any exception is logged and turned into false, so onCreate starts no navigation and the
        // loading text stays.
        try {

            boolean registercheck;
            DatabaseHelper dbhandler = new DatabaseHelper(
                    getApplicationContext());
            SQLiteDatabase db = dbhandler.getReadableDB();
            Cursor cur = db.rawQuery("Select * from Authentication where Active=1",
                    new String[] {});

            if (cur.moveToFirst()) {

                String token = cur.getString(cur.getColumnIndex("Token"));
                Long userId = cur.getLong(cur.getColumnIndex("UserId"));
                Log.e("alter table column count ",cur.getColumnCount()+"");

                // Fewer than five columns marks a table without the two later columns. For
                // example, a count of 4 runs both ALTERs, which puts isGuestAccount at index 4.
                if (cur.getColumnCount() < 5) {
                    db.execSQL("ALTER TABLE Authentication ADD COLUMN isGuestAccount BOOLEAN");
                    db.execSQL("ALTER TABLE Authentication ADD COLUMN accountExpiration LONG");

                    Log.e("alter table", "true");
                }

                dbhandler.close();
                cur.close();

                // Relies on the application object being a GalsaNorApplication; otherwise the cast
                // throws and the catch returns false.
                GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
                baseUrl = app.getRest_url();
                profileSvc = new RequestService(token,
                        getApplicationContext());
                // The request is asynchronous, so this method returns false before any response is
                // handled.
                checkIfUserAuthenticated(userId);

                registercheck = false;
            }

            else {
                // The readable handle is closed before a writable one is opened for the insert.
                db.close();
                db = dbhandler.getwrtieableDB();

                ContentValues cv = new ContentValues();
                // The placeholder has Active=1, so the next launch finds it and takes the
                // validation path. Its isGuestAccount "2" leads to Main there.
                cv.put("Token", "placeholder");
                cv.put("UserId", "placeholder");
                cv.put("Active", 1);
                cv.put("isGuestAccount", "2");
                cv.put("accountExpiration", 0);

                db.insert("Authentication", null, cv);
                dbhandler.close();
                cur.close();
                // True tells onCreate to open Login and finish.
                registercheck = true;
            }

            return registercheck;

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("map error", sw.toString());
            return false;
        }

    }

    /**
     * Both lifecycle overrides only pass through to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
