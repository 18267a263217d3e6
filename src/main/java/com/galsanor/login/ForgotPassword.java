/*
 * Screen that lets a user ask for a password reset by email. On creation it reads the active row
 * of the Authentication table for the stored token and user id, and takes the REST base url from
 * the application object. Pressing Enter in the email field, or confirming the dialog behind the
 * send button, calls sendRequest, which starts the ResetPassword background task and shows a
 * progress dialog. The task calls AuthenticateService.resetPassword off the main thread.
 * onPostExecute then parses the reply as JSON, dismisses the dialog, shows the server message and
 * leaves the screen on success.
 */
package com.galsanor.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.AuthenticateService;
import com.galsanor.services.RequestService;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends Activity implements View.OnClickListener{
	
	private EditText email;
	private TextView backButton;
	private Button sendEmail;
	private long userId;
	private String token;
	/**
	 * Starts empty so onCreate fetches the url from the application only once; it stays empty when
	 * no active user row is found.
	 */
	private String baseUrl = "";
	private RequestService profileSvc;
	/**
	 * Created in sendRequest and dismissed when the task's result is handled, so it must exist
	 * before onPostExecute runs.
	 */
	private ProgressDialog progressDialog;
	private final DialogObject dialog = new DialogObject();
	/**
	 * Holds only a context, which onCreate fills with the application context.
	 */
	static class DialogObject
	{
		Context context;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgotpassword);
		initViews();
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		// Only the first row is read, so if several rows have Active=1, the first one returned
		// supplies the token and user id.
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[] {});
		dialog.context=getApplicationContext();
		//load all user info
		if(cur.moveToFirst()){
			token = cur.getString(cur.getColumnIndex("Token"));
			userId = cur.getLong(cur.getColumnIndex("UserId"));

			// read the application's REST url
			if (baseUrl.isEmpty()) {
				// The cast requires the manifest to name GalsaNorApplication as the application
				// class.
				GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
				
				baseUrl = app.getRest_url();
			}
			Log.e("baseUrl", baseUrl);
			
		}
		else{
			//let user know we couldn't find the user in the db
			Toast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
    public void onBackPressed(){
	   super.onBackPressed();
	   // Mirrors the slide animation used in onCreate, so the screen slides out to the right when
	   // leaving.
	   overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	public void sendRequest(){
		ResetPassword svc = new ResetPassword(this);
		// The task starts before the dialog is created, but its result is delivered later on the
		// main thread, by which time progressDialog is already set.
		svc.execute();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getApplicationContext().getString(R.string.loginLblSendingResetRequest));
		progressDialog.show();
	}
	
	//initialize the edit text and button and set listeners
	public void initViews(){
		email = (EditText)findViewById(R.id.forgetPasswordEmail);
		backButton = (TextView)findViewById(R.id.cancelButton);
		backButton.setOnClickListener(this);
		sendEmail = (Button)findViewById(R.id.sendForgotPasswordEmailButton);
		sendEmail.setOnClickListener(this);
		setKeyboardListener();
	}
	
	//set the keyboard listener to send the request on the enter key
	public void setKeyboardListener(){
		email.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event){
            	// Only key-down is handled, so one Enter press sends one request rather than one
            	// for each down and up event.
            	if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_ENTER:
                		sendRequest();
                		return true;
                default:
                    break;
            }
            	}
            	// Returning false lets every other key reach the EditText, so typing still works.
            	return false;
            }
        });
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.cancelButton:
			// Calls the superclass directly rather than this class's onBackPressed, so the exit
			// animation is set on the next line.
			super.onBackPressed();
		    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			InputMethodManager inputManager = (InputMethodManager) this
			.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
			this.getCurrentFocus().getWindowToken(),
			InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.sendForgotPasswordEmailButton:
			//Send reset password request
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getApplicationContext().getString(R.string.loginLblResetPasswordConfirm));
			builder.setCancelable(true);
			builder.setPositiveButton(getApplicationContext().getString(R.string.lblYes),
			new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int id) {
					sendRequest();
					InputMethodManager inputManager = (InputMethodManager) ForgotPassword.this
			  .getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
					ForgotPassword.this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			     }
			   });
			  builder.setNegativeButton(getApplicationContext().getString(R.string.lblNo),
			   new DialogInterface.OnClickListener() {
				   
				   public void onClick(DialogInterface dialog, int id) {
				    dialog.cancel();
				   }
			  });
			 AlertDialog alert = builder.create();
			 alert.show();
			break;
		}
		
	}
		
	private class ResetPassword extends AsyncTask<String, Integer, String>{
		
		ForgotPassword activity;
		
		ResetPassword(ForgotPassword activity){
			this.activity = activity;
		}
		
		protected void onPreExecute(){
		}
		
		protected String doInBackground(String... vals)
		{
			// The url passed to resetPassword comes from this application object, while the
			// service is built with the activity's baseUrl; both values come from getRest_url.
			GalsaNorApplication EVApp = (GalsaNorApplication)getApplicationContext();
			
			JSONObject returnArray = new JSONObject();
			Log.e("do back url", activity.baseUrl);
			AuthenticateService loginObject = new AuthenticateService(activity.baseUrl, getApplicationContext());
			// Reads the outer activity's token and email field from the background thread.
			String resp = loginObject.resetPassword(EVApp.getRest_url(), token, email.getText().toString());
			
			Log.e("location responce", resp);
			
			return resp; 
		}
		
		/**
		 * Not an AsyncTask callback; onPostExecute calls it with the parsed reply. When success is
		 * true, the message is shown and the screen closes; otherwise the message is shown and the
		 * screen stays open.
		 */
		void onProgressUpdate(JSONObject vals)
		{
			activity.progressDialog.dismiss();
			try {
				boolean success = vals.getBoolean("success");
				if(success){
					Toast.makeText(getApplicationContext(),
							vals.getString("message"), Toast.LENGTH_LONG).show();
					activity.onBackPressed();
				}
				else{
					Toast.makeText(getApplicationContext(),
							vals.getString("message"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Used when the reply is not valid JSON: only the progress dialog is closed and no message
		 * is shown.
		 */
		void onProgressUpdate()
		{
			activity.progressDialog.dismiss();
		}

		//shows the result of the reset request
		protected void onPostExecute(String result)
		{
			Log.e("return profile update array", result);
			try {
				// For example, a reply of {"success":true,"message":"..."} goes to the JSON
				// overload, while a plain-text reply throws JSONException and goes to the empty
				// overload.
				JSONObject vals = new JSONObject(result);
				onProgressUpdate(vals);
			} catch (JSONException e) {
				onProgressUpdate();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Log.e("map error", sw.toString());
			}
		
		}

	}

}
