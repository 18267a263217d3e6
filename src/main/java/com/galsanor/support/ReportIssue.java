/*
 * Reports a problem with a station, identified by its QR code, together with a typed description.
 * onCreate loads the token from the active row of the local Authentication table and builds the
 * RequestService. submitIssue checks both fields, posts them as JSON to the REST base URL plus
 * "station/report/", and goes back when the server answers with a JSON object. Without an active
 * session the screen still opens, but submitting only shows a database error toast.
 */
package com.galsanor.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportIssue extends Activity implements View.OnClickListener {

    /**
     * Inputs for the station's QR code and the issue text; submitIssue looks them up again before
     * reading them.
     */
    private EditText     inputQRCode, inputIssue;
    private TextView     backButton;
    private Button       btnSubmitIssue;
    private String       baseUrl;
    private String       token;
    /**
     * Read from the UserId column with getLong.
     */
    private long         userId;
    /**
     * Stays null without an active session; submitIssue checks it before showing the dialog.
     */
    private RequestService profileSvc;
    private ProfileService profileService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enter animation, set before super.onCreate: this screen slides in from the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportissue);
        initViews();

        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDB();

        Cursor cur = db.rawQuery(
                "Select * from Authentication where Active=1", new String[]{});

        // Only the first row with Active=1 is used, and its token is handed to RequestService.
        if (cur.moveToFirst()) {
            token = cur.getString(cur.getColumnIndex("Token"));
            userId = cur.getLong(cur.getColumnIndex("UserId"));
            // The helper and cursor are closed in both branches, so the database handle is not
            // left open either way.
            dbHelper.close();
            cur.close();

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
     * Binds the views and routes clicks on the submit and back buttons to onClick; the text fields
     * get no listener.
     */
    public void initViews() {
        btnSubmitIssue = (Button) findViewById(R.id.btnSubmitIssue);
        inputQRCode = (EditText) findViewById(R.id.inputQRCode);
        inputIssue = (EditText) findViewById(R.id.inputIssue);
        backButton = (TextView) findViewById(R.id.backButton);

        inputQRCode.setEnabled(true);
        inputIssue.setEnabled(true);
        btnSubmitIssue.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.backButton:
                // Sets the exit animation before onBackPressed, which sets the same pair again
                // after going back.
                overridePendingTransition(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                );
                this.onBackPressed();

                // Hide keyboard if showing
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard after going back, using the back button's window token.
                imm.hideSoftInputFromWindow(backButton.getWindowToken(), 0);
                break;

            // Submitting goes through submitIssue, which checks both fields for blank text itself.
            case R.id.btnSubmitIssue:
                Log.e("btnSubmitIssue", "clicked");
                if (!findViewById(R.id.inputIssue).toString().isEmpty()) {
                    Log.e("btnSubmitIssue", "not empty");
                    submitIssue();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /**
     * Runs the blank check, builds the JSON body and posts it. The dialog is shown only after
     * every early exit, so each path that shows it leads to a handler that dismisses it.
     */
    public void submitIssue() {
        inputQRCode = (EditText) findViewById(R.id.inputQRCode);
        inputIssue = (EditText) findViewById(R.id.inputIssue);
        String errorResponse = "";

        // Both fields are required; an empty one shows a toast and nothing is sent.
        if(inputQRCode.getText().toString().isEmpty() || inputIssue.getText().toString().isEmpty()){
            errorResponse = getApplicationContext().getString(R.string.supportLblReportIssueAllFieldsRequired);
            Toast.makeText(this,
                    errorResponse,
                    Toast.LENGTH_LONG).show();
        } else {
            Log.e(inputQRCode.getText().toString(), inputIssue.getText().toString());
            Boolean hasError = false;

            JSONObject params = new JSONObject();
            StringEntity entity = null;

            try {
                // The body has two keys, qrCode and description, holding the text as typed.
                params.put("qrCode", inputQRCode.getText().toString());
                params.put("description", inputIssue.getText().toString());
                entity = new StringEntity(params.toString());
                Log.e("entity", params.toString());
            } catch (Exception e) {
            }
            // Checked before the dialog is shown, so this early return leaves nothing on screen.
            if (profileSvc == null) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
                return;
            }
            // Show please wait dialog:
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getApplicationContext().getString(R.string.supportLblSubmittingIssue));
            dialog.show();

            // Keeps a reference to the activity for the anonymous handler, which uses it as the
            // toast context and to reach the input method service.
            final ReportIssue issue = this;

            Log.e("URL", baseUrl + "station/report/");

            // Posts asynchronously to the base URL followed directly by station/report/; the
            // handlers run after this method returns.
            profileSvc.getClient().post(getApplication(), baseUrl + "station/report/",
                    entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int code, Header[] headers, byte[] body) {
                            String response = new String(body);
                            Log.e("response", response);

                            try {
                                dialog.dismiss();
                                // The reply must parse as a JSON object. Only then does the screen
                                // go back and hide the keyboard; otherwise an input error toast
                                // shows and the form stays open.
                                JSONObject jsonResponse = new JSONObject(response);
                                onBackPressed();
                                InputMethodManager imm = (InputMethodManager) issue.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(backButton.getWindowToken(), 0);
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(),
                                        getApplicationContext().getString(R.string.lblInputError),
                                        Toast.LENGTH_LONG).show();

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
                            dialog.dismiss();
                            Toast.makeText(issue,
                                    getApplicationContext().getString(R.string.supportLblErrorSubmittingIssue),
                                    Toast.LENGTH_LONG).show();

                            // body can be null on failure, for instance when no response arrived,
                            // so it is logged as an empty string in that case.
                            Log.e("OnFailure!", body == null ? "" : new String(body));
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            Log.e("Error", sw.toString());

                        }
                    });
        }
    }
}
