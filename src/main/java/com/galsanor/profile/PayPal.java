/*
 * Starts a PayPal checkout for the signed-in user and has no layout of its own. onCreate reads the
 * token and user id from the active Authentication row, shows a progress dialog and requests the
 * service's setExpressCheckout endpoint for that user. When the JSON reply holds a non-empty url,
 * it opens payPalWebVeiw with that url in its extras and closes itself; a reply without a url just
 * closes it.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPal extends Activity{
    private String token;
    private String userId;
    private String baseUrl;
    private RequestService profileSvc;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        //This override makes all intents slide to the right when created or destroyed
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        
        //read the active authentication entry from the local database
        DatabaseHelper dbHelper = new DatabaseHelper(this.getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDB();
        Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
        // Only the first active row is used; the user id is read as a string because it goes into
        // the request path.
        if (cur.moveToFirst()){
            token = cur.getString(cur.getColumnIndex("Token"));
            userId = cur.getString(cur.getColumnIndex("UserId"));
            dbHelper.close();
            cur.close();
            GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
            baseUrl = app.getRest_url();
            profileSvc = new RequestService(token, getApplicationContext());
        }
        else {
            dbHelper.close();
            cur.close();
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
            // Returning here skips the request entirely, leaving an empty screen the user must
            // back out of.
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getApplicationContext().getString(R.string.lblLoading));
        dialog.show();


        Log.e("url",baseUrl + "paypal/setExpressCheckout");
        // Request path is baseUrl + "paypal/" + userId + "/setExpressCheckout", sent with the
        // stored token's client.
        profileSvc.getClient().get(baseUrl + "paypal/" + userId +"/setExpressCheckout", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String response = new String(responseBody);
                Log.e("responce",response);
                JSONObject paypalResponce = null;
                try{
                    paypalResponce = new JSONObject(response);
                    // A missing or empty url ends the activity without opening anything.
                    if(!paypalResponce.has("url") || paypalResponce.getString("url").isEmpty()){
                        finish();
                    }
                    else{
                        Bundle bundle = new Bundle();
                        bundle.putString("url", paypalResponce.getString("url"));
                        // The checkout url is passed under the "url" key. This activity finishes
                        // right after, so backing out of the web view does not return here.
                        Intent browserIntent = new Intent(getApplicationContext(), payPalWebVeiw.class);
                        browserIntent.putExtras(bundle);
                        startActivity(browserIntent);
                        finish();
                    }


                }catch(JSONException ex) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    String stackTrace = sw.toString();
                    Log.e("map error", stackTrace);
                }
                if(dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Plays the reverse slide when leaving.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports foreground state to the application class; onPause reports the opposite.
        GalsaNorApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GalsaNorApplication.activityPaused();
    }


}
