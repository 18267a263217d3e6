/*
 * Collects credit card details for a station subscription and posts them as JSON to the server.
 * onCreate reads the intent extras, fills the views through initViews, then loads the token and
 * user id from the active row of the local Authentication table and builds the RequestService used
 * for the request. A save click runs saveSubscription only once that service exists.
 * saveSubscription checks for blank fields, builds the body and posts it to the application's REST
 * base URL joined with the subscribe path from the extras. A successful post finishes the
 * activity, and the overridden finish hands the station id back to the caller.
 */
package com.galsanor.subscriptions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.ProfileService;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeForm extends Activity implements View.OnClickListener {

    /**
     * Labels styled in initViews; only backButton takes clicks, and its window token is also used
     * to hide the keyboard on back.
     */
    private TextView backButton, monthlyFeeTitle, monthlyFeeAmount, subscriptionsInfo, fieldsRequired, termsConditions, termsConditionsLink;
    /**
     * Card form inputs; saveSubscription reads their text and treats any empty one as an error.
     */
    private EditText cardNumber, expirationDateMo, expirationDateYr, cardCode, zipCode, firstName, lastName;
    Bundle bundle;
    private Button btn_saveCreditCard;
    /**
     * Session token from the active Authentication row; it stays null when no row is active.
     */
    String token;
    /**
     * REST base URL from the application object; subscribeUrl is appended to it when posting.
     */
    private String baseUrl;
    private String userId;
    private String subscribeUrl;
    /**
     * Client wrapper built from the token; it stays null without an active session, and onClick
     * checks that before saving.
     */
    private RequestService profileSvc;
    ProfileService profileService;
    /**
     * Asset paths passed to Typeface.createFromAsset in initViews.
     */
    private String lightFontPath = "fonts/OpenSansLight.ttf";
    private String regularFontPath = "fonts/OpenSansRegular.ttf";
    private String boldFontPath = "fonts/OpenSansBold.ttf";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enter animation: this form slides in from the right while the previous screen slides out
        // to the left.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribeform);
        // The launching intent must carry extras, because bundle is dereferenced below and in
        // initViews, which reads subscriptionCost for the fee label.
        bundle = getIntent().getExtras();
        // Runs only after bundle is assigned, because initViews reads the fee from it.
        initViews();

        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDB();

        // Only the first returned row is used; with no ORDER BY, SQLite does not fix which active
        // row comes first.
        Cursor cur = db.rawQuery(
                "Select * from Authentication where Active=1", new String[]{});

        Log.e("bundle", bundle.toString());
        Log.e("subscribeUrl", "" + bundle.getString("subscribeUrl"));
        Log.e("subscriptionCost", bundle.getInt("subscriptionCost")+"");
        Log.e("stationId", bundle.getString("stationId"));
        Log.e("userId", "" + bundle.getString("userId"));

        // This relative path is joined to baseUrl in saveSubscription with no separator added, so
        // one of the two strings has to carry the slash.
        subscribeUrl = bundle.getString("subscribeUrl");

        // With no active row, token, userId, baseUrl and profileSvc all stay null and only a
        // database error toast is shown; the form still opens.
        if (cur.moveToFirst()) {
            token = cur.getString(cur.getColumnIndex("Token"));
            userId = cur.getString(cur.getColumnIndex("UserId"));
            // The helper and cursor are closed in both branches, so the database handle is not
            // left open either way.
            dbHelper.close();
            cur.close();

            // The application context is cast to GalsaNorApplication, which supplies the REST base
            // URL.
            GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
            baseUrl = app.getRest_url();

            profileSvc = new RequestService(token, getApplicationContext());
            profileService = new ProfileService(getApplicationContext()); 
        } else {
            dbHelper.close();
            cur.close();
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the three fonts from assets, binds every view, wires click listeners to this activity
     * and fills the fee label.
     */
    public void initViews() {
        Typeface sansLight = Typeface.createFromAsset(this.getApplicationContext()
                .getAssets(),
                lightFontPath);
        Typeface sansRegular = Typeface.createFromAsset(this.getApplicationContext()
                .getAssets(),
                regularFontPath);
        Typeface sansBold = Typeface.createFromAsset(this.getApplicationContext()
                .getAssets(),
                boldFontPath);

        backButton = (TextView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        monthlyFeeTitle = (TextView) findViewById(R.id.monthlyFeeTitle);
        monthlyFeeTitle.setTypeface(sansBold);

        monthlyFeeAmount = (TextView) findViewById(R.id.monthlyFeeAmount);
        monthlyFeeAmount.setTypeface(sansRegular);
        // Bundle.getInt returns 0 when the key is missing, so a cost of 15 shows "$15" and an
        // absent cost shows "$0"; no decimals or locale formatting are applied.
        monthlyFeeAmount.setText("$" + bundle.getInt("subscriptionCost"));

        subscriptionsInfo = (TextView) findViewById(R.id.subscriptionsInfo);
        subscriptionsInfo.setTypeface(sansLight);

        fieldsRequired = (TextView) findViewById(R.id.fieldsRequired);
        fieldsRequired.setTypeface(sansLight);

        termsConditions = (TextView) findViewById(R.id.termsConditions);
        termsConditions.setTypeface(sansLight);

        termsConditionsLink = (TextView) findViewById(R.id.termsConditionsLink);
        termsConditionsLink.setTypeface(sansBold);

        cardNumber = (EditText) findViewById(R.id.editCardNumber);
        cardNumber.setOnClickListener(this);
        cardNumber.setEnabled(true);

        expirationDateMo = (EditText) findViewById(R.id.editExpMonth);
        expirationDateMo.setOnClickListener(this);
        expirationDateMo.setEnabled(true);

        expirationDateYr = (EditText) findViewById(R.id.editExpYear);
        expirationDateYr.setOnClickListener(this);
        expirationDateYr.setEnabled(true);

        cardCode = (EditText) findViewById(R.id.editCcv);
        cardCode.setOnClickListener(this);
        cardCode.setEnabled(true);

        zipCode = (EditText) findViewById(R.id.editZip);
        zipCode.setOnClickListener(this);
        zipCode.setEnabled(true);

        firstName = (EditText) findViewById(R.id.editCardFirstName);
        firstName.setOnClickListener(this);
        firstName.setEnabled(true);

        lastName = (EditText) findViewById(R.id.editCardLastName);
        lastName.setOnClickListener(this);
        lastName.setEnabled(true);

        btn_saveCreditCard = (Button) findViewById(R.id.btn_saveCreditCard);
        btn_saveCreditCard.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, and then the exit animation slides this screen out to
        // the right.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // Hide keyboard if showing
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the back button's window token, which belongs to the same window as the inputs.
        imm.hideSoftInputFromWindow(backButton.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        // Clicks on the card fields fall to default and do nothing; only the back and save buttons
        // act.
        switch (v.getId()) {
            case R.id.backButton:
                this.onBackPressed();
                break;

            case R.id.btn_saveCreditCard:
                // profileSvc is null when onCreate found no active session, so saving is refused
                // with the same database error toast.
                if (profileSvc == null) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
                    break;
                }
                saveSubscription();
                break;

            default:
                break;
        }
    }

    public void cancelSubscription() {

    }

    /**
     * Shows a progress dialog and checks all seven inputs for blank text. It then either dismisses
     * the dialog with a toast or posts the JSON body asynchronously, in which case whichever
     * response handler runs dismisses the dialog.
     */
    public void saveSubscription() {
        // Show please wait dialog:
        final ProgressDialog dialog = new ProgressDialog(SubscribeForm.this);
        dialog.setMessage(getApplicationContext().getString(R.string.lblLoading));
        dialog.show();

        Log.e("setUpAccount - final", "" + this.subscribeUrl);

        // Check if any fields are blank before sending to server for validation
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        // Only the blank check sets error, and it appends one message, so errorResponse holds at
        // most that single string.
        boolean error = false;
        String firstNameFld = firstName.getText().toString();
        String lastNameFld = lastName.getText().toString();
        String zipCodeFld = zipCode.getText().toString();
        String cardNumberFld = cardNumber.getText().toString();
        String expirationDateYrFld = expirationDateYr.getText().toString();
        String expirationDateMoFld = expirationDateMo.getText().toString();
        String cardCodeFld = cardCode.getText().toString();
        String errorResponse = "";

        // Check if any of the fields are blank:
        if (firstNameFld.isEmpty()
                || lastNameFld.isEmpty()
                || zipCodeFld.isEmpty()
                || cardNumberFld.isEmpty()
                || expirationDateYrFld.isEmpty()
                || expirationDateMoFld.isEmpty()
                || cardCodeFld.isEmpty()) {
            errorResponse += getApplicationContext().getString(R.string.profileLblAllFieldsRequired);
            error = true;
        }

        // The dialog was shown before validation, so it has to be dismissed here as well as in
        // both response handlers.
        if (error) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), errorResponse, Toast.LENGTH_LONG).show();
        } else {
            // Create a JSON object containing the data to send to the server
            try {
                params.put("userId", userId);
                params.put("firstName", firstNameFld);
                params.put("lastName", lastNameFld);
                params.put("zipCode", zipCodeFld);
                params.put("cardNumber", cardNumberFld);
                // The year comes first, joined to the month by a dash exactly as typed: year "27"
                // and month "4" give "27-4", with no padding or range check.
                params.put("expirationDate", expirationDateYrFld + "-" + expirationDateMoFld);
                params.put("cardCode", cardCodeFld);
                // StringEntity turns the JSON text into the request body; the content type is
                // passed separately in the post call below.
                entity = new StringEntity(params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Posts asynchronously; the handlers below run later, after this method has returned.
            profileSvc.getClient().post(getApplication(), baseUrl + subscribeUrl,
                    entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int code, Header[] headers, byte[] body) {
                            String response = new String(body);
                            try {
                                // On success the response body is not inspected: the dialog closes
                                // and finish returns the station id to the caller.
                                dialog.dismiss();
                                SubscribeForm.this.finish();
                            } catch (Exception e) {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                e.printStackTrace(pw);
                                Log.e("Error", sw.toString());
                            }

                        }

                        @Override
                        public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
                            // The dialog is closed and the toast comes first so both happen even if
                            // building the log text throws, for instance on a null body or a null
                            // error message. The catch then ends the handler quietly.
                            dialog.dismiss();
                            try{
                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.profileLblErrorSavingCard), Toast.LENGTH_LONG).show();
                                String errormsg =  new String(body);
                                Log.e("errormsg", errormsg);
                                Log.e("OnFailure!", error.getMessage());
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                error.printStackTrace(pw);
                                Log.e("Error", sw.toString());
                            } catch(Exception e){
                                // We failed to toast the error to screen; nothing more to do
                            }
                        }
                    });
        }
    }

    @Override
    public void finish() {
        // Hides the keyboard through the window token of the currently focused view before
        // leaving.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        Intent resultIntent = new Intent();
        Bundle resultBundle = new Bundle();
        // The station id from the launching extras goes back under the key "qrCode".
        resultBundle.putString("qrCode", bundle.getString("stationId"));
        resultIntent.putExtras(resultBundle);
        // Result code 6 with the station id is set on any finish of this activity, including the
        // one in the success handler.
        setResult(6, resultIntent);
        super.finish();
    }
}
