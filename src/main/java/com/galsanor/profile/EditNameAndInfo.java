/*
 * Lets a signed-in user edit their first name, last name, title, company and profile photo, then
 * returns to the caller with a flag saying whether anything changed. onCreate reads the token and
 * user id from the active Authentication row, builds the request services and fills the fields
 * from intent extras, remembering the starting values. Leaving the screen compares the fields with
 * those values, and a change runs a background save that only closes the screen once the reply
 * parses. Tapping the photo opens an image chooser, and the chosen picture is uploaded as JPEG.
 * The returned photo URL is then downloaded, scaled and drawn as a circle.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.ProfileService;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditNameAndInfo extends Activity implements OnClickListener {
	
	/**
	 * Token of the active Authentication row; passed to RequestService and to every ProfileService
	 * call.
	 */
	private String token;
	private long userId;
	private EditText firstName;
	private EditText lastName;
	private EditText title;
	private EditText company;
	private JSONObject globalUser;
	private String email;
	private RequestService profileSvc;
	private String baseUrl;
	private ProgressDialog progressDialog;
	private ProfileService profileService;
	private TextView backButton;
	private Bundle bundle;
	private ImageView profilePicture;
	/**
	 * JPEG bytes of the picked image, written in onActivityResult before updateProfileImage starts
	 * and read by that task on its background thread.
	 */
	private byte [] byte_arr;
	/**
	 * Starting values captured from the extras; they stay "" when an extra is absent, so any text
	 * typed into that field counts as a change.
	 */
	private String oldTitle = "";
	private String oldFName = "";
	private String oldLName = "";
	private String oldCompany = "";
	private String sans_light = "fonts/OpenSansLight.ttf";
	private String sans_regular= "fonts/OpenSansRegular.ttf";
	private String sans_bold = "fonts/OpenSansBold.ttf";
	/**
	 * Turned on by onBackPressed and never turned off here, so after one detected change finish
	 * always reports needsUpdate true.
	 */
	boolean needSave = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.profile_editnameandinfo);
	    
	  
	
		// Initialize the views / listeners
		this.initViews();
		
		// Only the first row with Active=1 is used; with no such row the services stay null and
		// the fields are never filled from the extras.
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDB();
		Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[0]);
		// getExtras is null when the intent has no extras, and populateEditInformation then fails
		// inside its catch-all, leaving the fields blank.
		this.bundle = this.getIntent().getExtras();
		if (cur.moveToFirst()) {
			this.token = cur.getString(cur.getColumnIndex("Token"));
			this.userId = cur.getLong(cur.getColumnIndex("UserId"));
			dbHelper.close();
			cur.close();
			
			// Build our URLS
			GalsaNorApplication app = (GalsaNorApplication)this.getApplicationContext();
			this.baseUrl = app.getRest_url();
			this.profileSvc = new RequestService(token, this.getApplicationContext());
			
			// Initialize out login object
			this.profileService = new ProfileService(getApplicationContext());
			
			// Runs after initViews so the EditText fields it fills already exist.
			populateEditInformation();
			
		} else {
			dbHelper.close();
			cur.close();
			Toast.makeText(getApplicationContext(), this.getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
		}
	}
	
	public void initViews() {
		Typeface sansLight = Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_light);
		Typeface sansRegular = Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_regular);
		Typeface sansBold = Typeface.createFromAsset(this.getApplicationContext().getAssets(), sans_bold);
		
		backButton = (TextView) findViewById(R.id.profileBack);
		backButton.setTypeface(sansLight);
		backButton.setOnClickListener(this);
		
		firstName = (EditText)this.findViewById(R.id.editFirstName);
		 firstName.setTypeface(sansLight);
		lastName = (EditText)this.findViewById(R.id.editLastName);
		lastName.setTypeface(sansLight);
		title = (EditText)this.findViewById(R.id.editTitle);
		title.setTypeface(sansLight);
		company = (EditText)this.findViewById(R.id.editCompany);
		company.setTypeface(sansLight);
		profilePicture = (ImageView) this.findViewById(R.id.profile_picture);
		profilePicture.setOnClickListener(this);
		
		// Keyboard listener for the 'enter' key
		setKeyboardListener();
	}
	
	public void setKeyboardListener() {
		// Reacting only to ACTION_DOWN keeps the matching key-up event from starting a second
		// save; returning true consumes Enter so no newline is inserted.
		OnKeyListener listener = new OnKeyListener() {
			@Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		                case KeyEvent.KEYCODE_ENTER:
		                	onBackPressed();
		                	return true;
		                default:
		                	break;
		            }
		        }
		        return false;
		    }
		};
		// Only the company field, the last one on the form, treats Enter as leaving the screen.
		company.setOnKeyListener(listener);
	}
	
	/**
	 * Reached through super.onBackPressed, either directly or via callOnBack after a save; the
	 * result is always RESULT_OK, and the needsUpdate extra tells the caller whether to reload.
	 */
	public void finish()
	{
		if(needSave)
		{
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("needsUpdate", true);
			i.putExtras(bundle);
			setResult(RESULT_OK,i);
		}
		else
		{
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("needsUpdate", false);
			i.putExtras(bundle);
			setResult(RESULT_OK,i);	
		}	
		super.finish();
	}
	
	public void onBackPressed()
	{
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		// getCurrentFocus can be null, so null is passed as the window token in that case.
		inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		
		// Each field is compared with its starting value; any single difference turns needSave on.
		if(!oldCompany.equals(company.getText().toString()))
		{
			needSave=true;
		}
		if(!oldFName.equals(firstName.getText().toString()))
		{
			needSave=true;
		}
		if(!oldLName.equals(lastName.getText().toString()))
		{
			needSave=true;
		}
		if(!oldTitle.equals(title.getText().toString()))
		{
			needSave=true;
		}
		// Both names must be non-empty before leaving; with first "Ana" and last "" the toast
		// shows and the screen stays open.
		if(! (firstName.getText().toString().isEmpty()) &&! (lastName.getText().toString().isEmpty()) )
		{
		
			if(needSave)
			{
				// The screen does not close here; the task's onPostExecute calls callOnBack once
				// the server reply parses.
				updateProfileInformation svc = new updateProfileInformation(this);
				svc.execute();
				
			}
			else
			{
				// Nothing changed, so the screen closes at once with the reverse slide animation.
				super.onBackPressed();
				overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				
			}
		}
		else
		{
			Toast.makeText(this.getApplicationContext(), this.getApplicationContext().getString(R.string.profileLblFirstLastNameBlank), Toast.LENGTH_LONG).show();
		}
		
		
		
		
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {

			case R.id.profileBack:
				Log.e("here","here");
				onBackPressed();
				
				break;
				

			case R.id.profile_picture:
				//open gallery and select picture
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,"Select Picture"), 25);
				


				break;
				
			default:
				break;
				
		}
	}
	
	public void populateEditInformation() {
		
		try
		{
			// Email cannot be edited here; it is only passed through in the update payload.
			this.email = bundle.getString("email");
			
			// Basic user information
			if(bundle.containsKey("firstName") && bundle.containsKey("lastName")) {
				this.firstName.setText(bundle.getString("firstName"));
				this.lastName.setText(bundle.getString("lastName"));
				this.oldFName = this.firstName.getText().toString();
				this.oldLName = this.lastName.getText().toString();
			}
			if(bundle.containsKey("company")) {
				this.company.setText(bundle.getString("company"));
				this.oldCompany = this.company.getText().toString();
			}
			if(bundle.containsKey("title")) {
				this.title.setText(bundle.getString("title"));
				this.oldTitle = this.title.getText().toString();
			}
			
			if(bundle.containsKey("profilePhoto")) {
				// The photo extra is a URL, downloaded on a background thread.
				loadProfileIamge imageSvc = new loadProfileIamge(bundle.getString("profilePhoto"));
				imageSvc.execute();
				
				
			}
			
			
			
			// Make sure the edit text fields are enabled
			this.firstName.setEnabled(true);
			this.lastName.setEnabled(true);
			this.company.setEnabled(true);
			this.title.setEnabled(true);
			
			
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Calls the framework's back handling directly, skipping this class's override, so the change
	 * check and the save do not run a second time.
	 */
	void callOnBack()
	{
		super.onBackPressed();
	}
	
	/**
	 * Paints the bitmap through a clamped shader as a circle of radius width/2 onto a new
	 * transparent ARGB_8888 bitmap, so pixels outside the circle stay clear. A 120x90 bitmap gives
	 * centre (60,45) and radius 60, so the top and bottom of the circle are cut off by the height.
	 */
	private void makeImageCircle(Bitmap bitmap)
	{
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);

	    BitmapShader shader = new BitmapShader (bitmap,  TileMode.CLAMP, TileMode.CLAMP);
	    Paint paint = new Paint();
	    paint.setShader(shader);

	    Canvas c = new Canvas(output);
	    c.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);

	    profilePicture.setImageBitmap(output);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 

		    // Matches the request code used when the chooser is opened in onClick.
		    case 25:
		       
		         try {
		        	 if(resultCode == RESULT_OK)
		        	 {
		        		 // On RESULT_OK the chooser returns the picked image's content Uri; data
		        		 // being null would fall to the outer catch and only be logged.
		        		 Uri selectedImage = data.getData();
				    	 
						try {
							
							ByteArrayOutputStream stream = new ByteArrayOutputStream();

							
							Log.e("image", selectedImage.getPath());
							
							//get bitmap
							Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),selectedImage);
							
							//compress bitmap to JPEG
							bitmap.compress(Bitmap.CompressFormat.JPEG,70, stream);
							
							  // Must be set before the task executes, because doInBackground reads
							  // this field rather than a parameter.
							  byte_arr = stream.toByteArray();

							String image_str = byte_arr.toString();

							 
							ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							 
							nameValuePairs.add(new BasicNameValuePair("file", image_str));
							

							
							
							
							// The upload sends byte_arr; image_str is only logged by the task.
							updateProfileImage imageSvc = new updateProfileImage(this, image_str);
							imageSvc.execute();
							
				    	 
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
				    
				    	 
		        	 }
		        	 else if(resultCode == RESULT_CANCELED)
		        	 {
		        	    Log.e("Error", "Selecting picture cancelled");
		        	 }
		            } catch (Exception e) {
		                Log.e("Error", "Exception in onActivityResult : " + e.getMessage());
		            }
		        }
		}
	
	
	
	/**
	 * Fits the shown bitmap inside a square of 120 dp, keeping its aspect ratio, by using the
	 * smaller of the two scale factors. At density 2 the box is 240 px, so a 480x320 image gets
	 * xScale 0.5 and yScale 0.75, uses 0.5 and becomes 240x160.
	 */
	private void scaleImage()
	{
		ImageView view = (ImageView) findViewById(R.id.profile_picture);
		// Get the ImageView and its bitmap
		Drawable drawing = view.getDrawable();
		if (drawing == null) return;
		// The drawable was set through setImageBitmap, so it is a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();

		// Get current dimensions
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int bounding = dpToPx(120);
		Log.i("Test", "original width = " + Integer.toString(width));
		Log.i("Test", "original height = " + Integer.toString(height));
		Log.i("Test", "bounding = " + Integer.toString(bounding));

		// Determine how much to scale: the dimension requiring less scaling is
		// closer to the its side. This way the image always stays inside your
		// bounding box AND either x/y axis touches it. 
		float xScale = ((float) bounding) / width;
		float yScale = ((float) bounding) / height;
		float scale = (xScale <= yScale) ? xScale : yScale;
		Log.i("Test", "xScale = " + Float.toString(xScale));
		Log.i("Test", "yScale = " + Float.toString(yScale));
		Log.i("Test", "scale = " + Float.toString(scale));

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Create a new bitmap and convert it to a format understood by the ImageView 
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		width = scaledBitmap.getWidth(); // re-use
		height = scaledBitmap.getHeight(); // re-use
		BitmapDrawable result = new BitmapDrawable(scaledBitmap);
		Log.i("Test", "scaled width = " + Integer.toString(width));
		Log.i("Test", "scaled height = " + Integer.toString(height));

		// Now change ImageView's dimensions to match the scaled image
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams(); 
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
		
		Log.i("Test", "done");
		// The circle is drawn from the scaled bitmap, so its radius is half the scaled width.
		makeImageCircle(scaledBitmap);
		
	}
	
	/**
	 * Converts density-independent pixels to pixels with rounding: 120 dp at density 1.5 gives 180
	 * px.
	 */
	private int dpToPx(int dp) 
	{
	    float density = getApplicationContext().getResources().getDisplayMetrics().density;
	    return Math.round((float) dp * density);
	}
	
	
	
	/**
	 * Sends the four fields as a JSON PUT to the base URL followed by users/ and the user id
	 * (users/42 for user 42), using the shared RequestService client. A JSON reply re-enables the
	 * fields, while a non-JSON reply or a failure shows the input-error toast.
	 */
	public void saveEditInformation() {
		Boolean isValid = false;
		
		JSONObject params = new JSONObject();
		StringEntity entity = null;
		try {
			params.put("firstName", this.firstName.getText().toString());
			params.put("lastName", this.lastName.getText().toString());
			params.put("title", this.title.getText().toString());
			params.put("company", this.company.getText().toString());
			
			Log.e("params",params.toString());
			
			entity = new StringEntity(params.toString());
		} catch(Exception e) { }
		this.profileSvc.getClient().put(getApplication(), this.baseUrl + "users/" + this.userId, entity, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				// Response received
				JSONObject mainObj;
				String response = new String(bytes);
				Log.e("response",response);
				try {
					mainObj = new JSONObject(response);
					
					// Enable the text fields (in case a failed attempt disabled them)
					firstName.setEnabled(true);
					lastName.setEnabled(true);
					title.setEnabled(true);
					company.setEnabled(true);
					
					
				} catch(JSONException e) {
					// Error:  Continue and show an error
					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
				try {
					// Error:  Failed, show an error and log it
					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
					Log.e("OnFailure!", new String(bytes));
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e("Error", sw.toString());
					
				} catch(Exception e2) { }
			}
		});
	}
	
	/**
	 * Saves the edited fields behind a progress dialog and closes the screen only when the reply
	 * parses as a JSON object.
	 */
	private class updateProfileInformation extends AsyncTask<String, Integer, String>
	{
		ProgressDialog progressDialog;
		EditNameAndInfo activity;
		updateProfileInformation(EditNameAndInfo activity)
		{
			this.activity = activity;
		}
		
		protected void onPreExecute() 
		{			
			// Shown on the main thread before doInBackground starts.
			this.progressDialog = ProgressDialog.show(this.activity, "", getApplicationContext().getString(R.string.profileLblSavingProfileInfo));
			
		}

		@Override
		protected String doInBackground(String... params) {
			
			GalsaNorApplication app = (GalsaNorApplication)getApplicationContext();
			
			JSONObject profileInfo = new JSONObject();
			
			
			try
			{
				profileInfo.put("firstName", EditNameAndInfo.this.firstName.getText().toString());
				profileInfo.put("lastName", EditNameAndInfo.this.lastName.getText().toString());
				profileInfo.put("title", EditNameAndInfo.this.title.getText().toString());
				profileInfo.put("company", EditNameAndInfo.this.company.getText().toString());
				profileInfo.put("email", EditNameAndInfo.this.email);
			}
			catch(Exception e)
			{
				
			}
			
			//send the profile information
			String response = profileService.updateProfileInfo(app.getRest_url(),token,userId,profileInfo);
			Log.e("location responce", response);
			return response;
		}
		
		 /**
		  * Takes no arguments, so it does not override AsyncTask's progress callback; it is only
		  * called from onPostExecute.
		  */
		 void onProgressUpdate()
		 {
			 //call on back pressed
			 activity.callOnBack();
		 }
		 
		 protected void onPostExecute(String response) 
		 {
			// The dialog is dismissed before parsing, so it closes whether or not the reply is
			// usable.
			progressDialog.dismiss();
			//see if success or not
			 
			Log.e("return profile update array", response);
			
			JSONObject json = null;
			try {
				json = new JSONObject(response);
				// Reached only when the reply parses; otherwise the screen stays open with
				// needSave still on, and the next back press sends the save again.
				onProgressUpdate();
		    } catch (JSONException ex) 
		    {
		    	StringWriter sw = new StringWriter();
		    	PrintWriter pw = new PrintWriter(sw);
		    	ex.printStackTrace(pw);
		    	Log.e("map error", sw.toString());
		    }
		   
		     
		     
		 }
	}
	
	/**
	 * Downloads an image URL into a bitmap off the main thread and reports the outcome as the
	 * string "success" or "error".
	 */
	private class loadProfileIamge extends AsyncTask<String, Void, String>{

	  private String imageUrl;
	  private Bitmap bmp;

	  public loadProfileIamge(String imageUrl){
	   this.imageUrl = imageUrl;

	   
	  }

	 
	  protected String doInBackground(String... params) {
		  String response = "error";

		     
		   try {
		    //the url where the image is located
		    URL url = new URL(imageUrl);            


		    bmp = BitmapFactory.decodeStream(url.openConnection()
			        .getInputStream());
			response = "success";
			


		   } catch (Exception e) {
			   // Any failure, such as a malformed URL or a network error, gives "error", and
			   // onPostExecute then leaves the current picture unchanged.
			   response = "error";
		   }
		   
		return response;
	   
	  }
	  
	  protected void onPostExecute(String result) {
		  
		  //now just change image on image view
		  if(result.equals("success"))
		  {
			   // Set before scaleImage, because that method reads the bitmap back from the
			   // ImageView's drawable.
			   profilePicture.setImageBitmap(bmp);
				
			   scaleImage();
			   
			  
		  }
			  
	 }
	  
	  
	 }  //end of class
	
	
	/**
	 * Uploads the picked image as multipart form data behind a dialog, then shows the uploaded
	 * photo; the fields keep what the user typed.
	 */
	private class updateProfileImage extends AsyncTask<String, Integer, String>
	{
		ProgressDialog progressDialog;
		EditNameAndInfo activity;
		String imgString;
		updateProfileImage(EditNameAndInfo activity, String imgString)
		{
			this.activity = activity;
			this.imgString = imgString;
		}
		
		protected void onPreExecute() 
		{			
			// Shown on the main thread before the upload begins.
			this.progressDialog = ProgressDialog.show(this.activity, "", "Saving Image...");
			
		}

		@Override
		protected String doInBackground(String... params) {
			
			GalsaNorApplication app = (GalsaNorApplication)getApplicationContext();
			
			//add and upload the picture here.
			String boundary = "---------------------------JAJDASD8778";
			// Multipart body in browser-compatible mode with a fixed boundary string; the image
			// goes in a part named "file" with filename photo.jpg.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,boundary, null);
			
			Log.e("Steam", imgString);
			
			try
			{
				
				// Reads the activity's byte_arr field, set by onActivityResult before this task
				// was executed.
				entity.addPart("file",new ByteArrayBody(byte_arr, "photo.jpg"));
			}
			catch(Exception e)
			{
				
			}
			
			// Blocking upload through ProfileService, returning the reply body as a string.
			String response = profileService.updateProfilePicture(app.getRest_url(),token,userId,entity);
			Log.e("location responce", response);
			return response;
		}
		
		 /**
		  * Like the other task, this takes no arguments and is only called from onPostExecute; it
		  * just closes the dialog.
		  */
		 void onProgressUpdate()
		 {
			 progressDialog.dismiss();
			 
			
		 }
		 
		 protected void onPostExecute(String response) 
		 {
			//see if success or not
			 
			Log.e("return profile update array", response);
			
			JSONObject json = null;
			try {
				json = new JSONObject(response);
				// The reply is the user, with the URL of the photo just uploaded.
				new loadProfileIamge(json.getString("profilePhoto")).execute();
				onProgressUpdate();
				
		    } catch (JSONException ex) 
		    {
		    	// A reply that does not parse, or lacks profilePhoto, skips onProgressUpdate, so
		    	// the dialog is dismissed here instead.
		    	progressDialog.dismiss();
		    	StringWriter sw = new StringWriter();
		    	PrintWriter pw = new PrintWriter(sw);
		    	ex.printStackTrace(pw);
		    	Log.e("map error", sw.toString());
		    }
		   
		     
		     
		 }
	}
	
	
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so the application is told about each resume and
		// pause of this screen.
		GalsaNorApplication.activityResumed();
	}
	
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}

	
}
