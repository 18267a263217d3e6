/*
 * Shows the app's active alerts as swipeable pages and records the user's choice to hide them.
 * onCreate wires the close button and the hide checkbox, then getUpdates reads the active login
 * token from the local database and fetches the active alerts over HTTP. The reply's content items
 * from every alert are flattened into fragmentList, and getFragments turns each usable item into
 * one page of the pager. The checkbox and close handlers write flags into the shared preferences
 * opened in onCreate.
 */
package com.galsanor.charge;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.ChargeService;
import com.galsanor.services.NotificationService;
import com.galsanor.services.RequestService;
import com.galsanor.services.StationService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageViewActivity extends FragmentActivity implements View.OnClickListener {

    MyPageAdapter pageAdapter;

    final ChargeEntity chargeEntity = new ChargeEntity();
    private List<JSONObject> fragmentList = new ArrayList<JSONObject>();
    private SharedPreferences prefs;
    private CheckBox optHideUpdates;
    private ImageView btn_closePopup;

    private NotificationService notificationObject;
    private TextView txtPageTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager_parent);

        // Opened before any click can arrive, because setPrefs and closeWindow both write through
        // this field.
        prefs = getSharedPreferences("com.galsanor", MODE_PRIVATE);
        optHideUpdates = (CheckBox)findViewById(R.id.optHideUpdates);
        optHideUpdates.setOnClickListener(this);
        btn_closePopup = (ImageView)findViewById(R.id.btn_closePopup);
        btn_closePopup.setOnClickListener(this);
        // Runs last so the checkbox, close button and preferences are ready before the network
        // reply can come back.
        getUpdates();
    }

    private void getUpdates() {

        // Cleared first so a repeated call starts from an empty list instead of adding to pages
        // from an earlier response.
        fragmentList.clear();
        // Invoke REST Service
        GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
        chargeEntity.setChargeService(new ChargeService(app.getRest_url(), getApplicationContext()));
        chargeEntity.setStationService(new StationService(app.getRest_url(), getApplicationContext()));

        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDB();

        // Only the first matching row is read. With no active row the else branch builds the
        // client with an empty token and leaves token and user id null; both branches close the
        // helper and cursor once they are done reading.
        Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
        if (cur.moveToFirst()) {

            chargeEntity.setToken(cur.getString(cur.getColumnIndex("Token")));
            chargeEntity.setUserId(cur.getString(cur.getColumnIndex("UserId")));
            chargeEntity.setProfileSvc(new RequestService(chargeEntity.getToken(), getApplicationContext()));
            chargeEntity.setBaseUrl(app.getRest_url());
            dbHelper.close();
            cur.close();

        } else {
            chargeEntity.setProfileSvc(new RequestService("", getApplicationContext()));
            chargeEntity.setBaseUrl(app.getRest_url());
            dbHelper.close();
            cur.close();
        }

        // Logs only whether a token exists, never its value.
        Log.e("token", chargeEntity.getToken() != null ? "present" : "null");

        // The address is built by plain concatenation, so the REST base URL must already end with
        // a path separator for the query path to join correctly.
        chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "appAlerts?active=true", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] header, byte[] res) {

                String response = new String(res);
                Log.e("appAlerts", response.toString());
                try {
                    // Throws if the body is not a JSON array. The catch then drops the whole
                    // response, shows the input error and sets no pager.
                    JSONArray appAlerts = new JSONArray(response);
 
                    if (appAlerts != null) {

                        for (int i = 0; i < appAlerts.length(); i++) {

                            JSONObject appAlert = appAlerts.getJSONObject(i);
                            // getJSONArray and getString throw if any alert lacks "contentList" or
                            // "name", so one malformed alert sends the whole response to the catch
                            // below and no pages are shown.
                            JSONArray contentList = appAlert.getJSONArray("contentList");

                            // The title is set once per alert, so with several alerts only the
                            // last one's name remains on screen.
                            TextView txtPageTitle = (TextView)findViewById(R.id.txtPageTitle);
                            txtPageTitle.setText(appAlert.getString("name"));

                            if (contentList != null) {

                                for (int ii = 0; ii < contentList.length(); ii++) {

                                    JSONObject content = contentList.getJSONObject(ii);
                                    fragmentList.add(content);
                                }
                            }
                        }

                        // ViewPager and its adapters use support library
                        // fragments, so use getSupportFragmentManager.

                        List<Fragment> fragments = getFragments();
                        // The adapter is built only after every alert is processed, so all content
                        // items land in one pager; two alerts with 2 and 3 items give 5 candidate
                        // pages.
                        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
                        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
                        pager.setAdapter(pageAdapter);
                    }
                } catch (JSONException e1) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] res, Throwable e) {

                try {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();

                    // new String(res) throws if the body is null; the empty catch below keeps that
                    // from escaping the callback, and the toast has already been shown by then.
                    Log.e("OnFailure!", new String(res));

                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String sStackTrace = sw.toString(); // stack trace as a string
                    Log.e("Error", sStackTrace);
                } catch (Exception ex) {

                }
            }
        });
    }

    private List<Fragment> getFragments() throws JSONException {

            // Rebuilds a JSONArray from the collected objects so each item can be read back with
            // getJSONObject.
            JSONArray fArray = new JSONArray(fragmentList);
            List<Fragment> fList = new ArrayList<Fragment>();

            for(int i = 0; i < fArray.length(); i++)
            {
                // Each item has its own try, so an item missing title, message or imageUrl is
                // logged and skipped while the rest still become pages: three items with one
                // lacking imageUrl yield two pages.
                try {
                    JSONObject fArrayItem = fArray.getJSONObject(i);
                    fList.add(MyFragment.newInstance(fArrayItem.getString("title"), fArrayItem.getString("message"), fArrayItem.getString("imageUrl")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return fList;
    }

    public void setPrefs(){

        Boolean prefUpdates = true;
        // Stores true when the box is checked and false otherwise; commit writes synchronously,
        // before the toast appears.
        if(!optHideUpdates.isChecked()) prefUpdates = false;
        prefs.edit().putBoolean("optHideUpdates", prefUpdates).commit();

        Toast.makeText(this, "Your preferences have been updated", Toast.LENGTH_LONG).show();

        // Reads back and logs the value just stored under the key.
        if(prefs.contains("optHideUpdates")) {
            Log.e("optHideUpdates", prefs.getBoolean("optHideUpdates", false) + "");
        }
        else
            Log.e("optHideUpdates", "none");
    }

    public void closeWindow(){

        // Unlike setPrefs, this stores a fixed true and gives the user no feedback.
        Boolean viewedUpdates = true;
        prefs.edit().putBoolean("viewedUpdates", viewedUpdates).commit();

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_closePopup:
                // The exit transition is overridden right after going back, so the close runs with
                // the slide-down animation instead of the default one.
                super.onBackPressed();
                overridePendingTransition(R.anim.no_change, R.anim.slide_down_info);
                break;
            case R.id.optHideUpdates:
                setPrefs();
                // Clicks from any other view id fall through the switch and do nothing.
                break;
        }
    }
}
