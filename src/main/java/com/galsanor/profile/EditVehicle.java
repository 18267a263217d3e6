/*
 * A screen where the signed-in user changes the license plate and the year and make-model of their
 * vehicle. onCreate reads the token and user id from the active Authentication row, fills the year
 * spinner, pre-fills fields from the launching intent's extras, then listens for year changes.
 * Each year selection fetches that year's vehicles from the REST service into two parallel lists:
 * display names for the spinner and JSON objects for the ids. Pressing back compares the inputs
 * with the passed-in values; on a change it sends a PUT and leaves only after success. finish
 * hands the caller a needsUpdate flag in both of its branches.
 */
package com.galsanor.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditVehicle extends Activity implements View.OnClickListener{
    private EditText licensePlate;
    private Spinner vehicleYears;
    private Spinner vehicleId;
    private long userId;
    private String token;
    /**
     * Backs the year spinner's adapter; filled once, newest year first, in populateVehicleYears.
     */
    private List<String> yearsList = new ArrayList<String>();
    /**
     * vehicleNameList and vehicleList are cleared and refilled together, so index i of one matches
     * index i of the other; saveEdits relies on this to turn the spinner position into a vehicle
     * id.
     */
    private List<String> vehicleNameList = new ArrayList<String>();
    private List<JSONObject> vehicleList = new ArrayList<JSONObject>();
    private ProfileService profileService;
    private RequestService profileSvc;
    private String baseUrl;
    private TextView backButton;
    private JSONObject globalUser;
    /**
     * oldLicensePlate, oldYear and oldMakeModel hold the values passed in by the caller and are
     * the baseline that onBackPressed compares against.
     */
    private String oldLicensePlate;
    private int oldYear;
    private String oldMakeModel;
    private Bundle bundle;
    private String sans_light = "fonts/OpenSansLight.ttf";
    private String sans_regular = "fonts/OpenSansRegular.ttf";
    private String sans_bold = "fonts/OpenSansBold.ttf";
    /**
     * Set by onBackPressed on a detected change and cleared when the PUT succeeds; callOnBack sets
     * it again so that finish reports needsUpdate true.
     */
    boolean needSave = false; //flag to tell is any update needs to be made to the User profile, false by default
    /**
     * Becomes true once the bundle's makeModel has been preselected, so later reloads of the same
     * year leave the spinner on its first entry instead of forcing the old model back.
     */
    private boolean firstPass = false; //flag to track first time onItemSelected has run
    private final DialogObject dialog = new DialogObject();

    @Override
    public void onCreate(Bundle savedInstanceState){
        //This override makes all intents slide to the right when created or destroyed
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_editprimaryvehicle);
        initViews();

        DatabaseHelper dbHelper = new DatabaseHelper(this.getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDB();
        Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
        dialog.context = getApplicationContext();

        //grab passed in bundle here
        bundle = getIntent().getExtras();

        //set view instance variables
        licensePlate = (EditText) findViewById(R.id.licensePlate);

        // Only the first active row is read; without one, no spinner is filled and no listener is
        // attached.
        if (cur.moveToFirst()){
            token = cur.getString(cur.getColumnIndex("Token"));
            userId = cur.getLong(cur.getColumnIndex("UserId"));
            dbHelper.close();
            cur.close();
            GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
            baseUrl = app.getRest_url();
            profileSvc = new RequestService(token, getApplicationContext());
            profileService = new ProfileService(getApplicationContext());
            // The launching intent must carry extras: bundle is dereferenced here, in
            // populateVehicleYears and in later lookups.
            Log.e("bundle", bundle.toString());

            // Years must be in place before the listener is attached. The spinner still reports
            // its initial selection once laid out, and that first callback loads the model list.
            populateVehicleYears(); //populate years

            populateEditInformation(); //pre-fill fields based on previous user inputs

            vehicleYears.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { //after setting first selection, make vehicle spinner update based on new selection
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Each selection clears both vehicle lists and starts a fresh request for the
                    // chosen year.
                    populateVehicles(); //update vehicle spinner
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }
        else {
            dbHelper.close();
            cur.close();
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run after setContentView because it looks up views; only the light typeface is applied,
     * to the back button and the disclaimer.
     */
    public void initViews(){
        Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
        Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);
        Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);
        //Init views
        backButton = (TextView) findViewById(R.id.profileBack); //initialize back button to variable

        //Add listeners
        backButton.setOnClickListener(this); //attach listener to back button

        backButton.setTypeface(sansLight);

        TextView disclaimer = (TextView)findViewById(R.id.disclaimerText);
        disclaimer.setTypeface(sansLight);
    }

    public void populateVehicleYears(){
        vehicleYears = (Spinner) findViewById(R.id.vehicleYears); // initialize years spinner

        yearsList.add("2017");
        yearsList.add("2016");
        yearsList.add("2015");
        yearsList.add("2014");
        yearsList.add("2013");
        yearsList.add("2012");
        yearsList.add("2011");
        yearsList.add("2010");
        yearsList.add("2009");

        ArrayAdapter yearsAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,yearsList);

        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleYears.setAdapter(yearsAdapter); //populate widget with yearsList data
        // getInt returns 0 for a missing key, so a caller that passes no year gets 2009. With year
        // 2014 the selection is getPosition("2014"), which is 3.
        if(bundle.getInt("year") > 0) {
            oldYear = bundle.getInt("year");
            vehicleYears.setSelection(yearsAdapter.getPosition( "" + oldYear ));
        } else {
            vehicleYears.setSelection(yearsAdapter.getPosition("2009"));
        }
    }

    /**
     * Builds a new adapter that wraps vehicleNameList itself, so the spinner's selection resets to
     * the first entry on each load. Example: the bundle holds year 2014 and model X. The first
     * 2014 load selects X; after switching to 2012 and back, firstPass is true and the first entry
     * stays.
     */
    public void updateVehicleSpinner(){ //triggered once vehicles for the selected year have been loaded
        vehicleId = (Spinner) findViewById(R.id.vehicleId); // initialize Vehicles Spinner

        ArrayAdapter vehiclesAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,vehicleNameList);

        vehiclesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleId.setAdapter(vehiclesAdapter); //populate widget with VehicleList data
        if(bundle.getString("makeModel") != null && vehicleYears.getSelectedItem().equals("" + bundle.getInt("year")) && !firstPass) {
            oldMakeModel = bundle.getString("makeModel"); //store makeModel in local variable
            vehicleId.setSelection(vehiclesAdapter.getPosition(oldMakeModel)); //set oldMakeModel as the selected item of the vehicle spinner
            firstPass = true;
        }
    }


    @Override
    public void finish(){
        // Both branches return RESULT_OK; only the needsUpdate value differs, and it mirrors
        // needSave.
        if(needSave){
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("needsUpdate", true); //need to save data
            i.putExtras(bundle); //add needsUpdate flag to intent
            setResult(Activity.RESULT_OK, i); //return bundle with needsUpdate flag back to main Profile
        }
        else{
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("needsUpdate", false); //no update needed
            i.putExtras(bundle); //add needsUpdate flag to intent
            setResult(Activity.RESULT_OK, i); //return bundle with needsUpdate flag back to main Profile
        }
        super.finish();
    }

    @Override
    public void onBackPressed(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard whether or not a view has focus.
        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // If the caller passed no licensePlate, oldLicensePlate is null and any text, even empty,
        // counts as a change.
        if(!licensePlate.getText().toString().equals(oldLicensePlate)){
            needSave = true; //we need to update to a new license plate
        }
        // The vehicle check is skipped until models have loaded. oldYear is compared as text, so
        // 2014 is compared with "2014".
        if(vehicleId != null && vehicleId.getSelectedItem() != null && (!vehicleId.getSelectedItem().equals(oldMakeModel)
                || !vehicleYears.getSelectedItem().equals("" + oldYear))){
            needSave = true; //another year or make and model was picked
        }
        // With a change, the activity stays open until the PUT succeeds; the success handler then
        // leaves through callOnBack.
        if(needSave){
            try {
                saveEdits();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{ //user did not change anything
            super.onBackPressed(); //act like back button was pressed
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    public void saveEdits() throws JSONException{
        Boolean success = false;
        JSONObject json = new JSONObject();

        // No models are loaded yet, or the picked year has none: there is no vehicle to save.
        if(vehicleId == null || vehicleId.getSelectedItemPosition() >= vehicleList.size()){
            Toast.makeText(this, getApplicationContext().getString(R.string.profileLblVehicleInfoError), Toast.LENGTH_LONG).show();
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getApplicationContext().getString(R.string.profileLblSavingVehicleInformation));
        dialog.show();

        String url;
        JSONObject selectedVehicle = vehicleList.get( vehicleId.getSelectedItemPosition() ); //get selected vehicle, based on vehicle spinner position
        // An empty plate or a single space sends an empty licensePlate parameter. Other text is
        // percent-encoded, so "AB 123" becomes "AB%20123".
        if(licensePlate.getText().toString().isEmpty() || licensePlate.getText().toString().equals(" ")){ //if blank
            url = baseUrl + "users/" + userId + "/vehicle?vehicleId=" + selectedVehicle.getString("id") + "&licensePlate=";
        }
        else{
            url = baseUrl + "users/" + userId + "/vehicle?vehicleId=" + selectedVehicle.getString("id") + "&licensePlate=" + Uri.encode(licensePlate.getText().toString());
        }

        Log.e("url ", url);
        final EditVehicle vehicleActivity = this;

        //Set the vehicle
        profileSvc.getClient().put(getApplication(), url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String response = new String(responseBody);
                Log.e("response", response);
                dialog.dismiss();
                try{
                    // A reply that is not a JSON object counts as failure: a toast is shown and
                    // the screen stays open.
                    JSONObject global = new JSONObject(response);
                    needSave = false;
                    callOnBack();
                }catch(JSONException ex) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try{
                    // Any exception while building the log text is swallowed, for example new
                    // String on a null errorResponse; the toast has already been shown by then.
                    dialog.dismiss();
                    Toast.makeText(vehicleActivity, getApplicationContext().getString(R.string.profileLblVehicleInfoError), Toast.LENGTH_LONG).show();
                    Log.e("OnFailure!", new String(errorResponse));
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String stackTrace = sw.toString();
                    Log.e("Error", stackTrace);
                }
                catch(Exception ex){
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.profileBack:
                onBackPressed();
                break;
        }
    }

    /**
     * Calls Activity's own onBackPressed, skipping this class's override so change detection and
     * saving don't run again. That call ends in the overridden finish, which then reports
     * needsUpdate true.
     */
    void callOnBack() {
        needSave = true; //we need to update vehicle on main profile page
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void populateVehicles(){
        // Clearing here empties the spinner's backing list at once, so until the reply arrives
        // saveEdits sees no vehicles.
        vehicleNameList.clear();
        vehicleList.clear();
        // oldYear is reset from the bundle on every reload, keeping the back-press comparison tied
        // to the caller's year.
        oldYear = bundle.getInt("year");
        String selectedYear = vehicleYears.getSelectedItem().toString();
        if(selectedYear.isEmpty()){
            selectedYear = "" + oldYear;
        }

        profileSvc.getClient().get(baseUrl+"vehicles?year="+selectedYear, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String response = new String(responseBody);
                try{
                    JSONArray vehiclePicker = new JSONArray(response);
                    Log.e("get vehicles", vehiclePicker.toString());
                    for(int i = 0; i < vehiclePicker.length(); i++){
                        JSONObject curr = (JSONObject) vehiclePicker.get(i);
                        vehicleNameList.add(curr.getString("makeModel"));
                        vehicleList.add(curr);
                    }
                    // An empty reply leaves both lists empty and keeps the old adapter, so saving
                    // is refused with an error toast.
                    if(vehiclePicker.length() > 0) {
                        updateVehicleSpinner(); //run sub-routine to update data in spinner
                    }

                }
                catch(JSONException ex){
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    String stackTrace = sw.toString();
                    Log.e("map error", stackTrace);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                try {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
                    Log.e("OnFailure!", new String(errorResponse));
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String stackTrace = sw.toString();
                    Log.e("Error", stackTrace);
                }
                catch (Exception ex){
                }
            }
        });
    }

    /**
     * Runs only when the bundle has a licensePlate key; otherwise the field keeps its layout
     * default and oldLicensePlate stays null.
     */
    public void populateEditInformation(){
        Log.e("populateEditInfo", "works");
        try {
            if(bundle.containsKey("licensePlate")) {
                Log.e("licensePlate","works");
                //populate the fields with old stuff
                oldLicensePlate = bundle.getString("licensePlate");
                licensePlate.setEnabled(true);
                licensePlate.setText(oldLicensePlate);
            }
        }
        catch(Exception ex){
        }
    }

    @Override
    protected void onResume() {
        // Reports foreground state to the application class; onPause reports the opposite.
        super.onResume();
        GalsaNorApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GalsaNorApplication.activityPaused();
    }

    /**
     * Background task that sends the selected vehicle's display text as vehicleId through
     * ProfileService. When the reply parses as a JSON object, it dismisses its dialog and returns
     * through the given activity's callOnBack.
     */
    private class updateProfileInformation extends
            AsyncTask<String, Integer, String> {

        EditEmail activity;
        ProgressDialog progressDialog;

        updateProfileInformation(EditEmail activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity, "", getApplicationContext().getString(R.string.profileLblSavingVehicleInformation));
        }

        @Override
        protected String doInBackground(String... params) {
            GalsaNorApplication app = (GalsaNorApplication) getApplicationContext();
            JSONObject profileInfo = new JSONObject();
            try {
                profileInfo.put("vehicleId", vehicleId.getSelectedItem().toString());
            } catch (Exception e) {
            }
            String response=profileService.updateProfileInfo(app.getRest_url(), token, userId, profileInfo);
            Log.e("location response", response);
            return response;
        }

        /**
         * A plain no-argument helper called from onPostExecute, not AsyncTask's
         * onProgressUpdate(Integer...) callback.
         */
        void onProgressUpdate() {
            progressDialog.dismiss();
            activity.callOnBack();
        }

        @Override
        protected void onPostExecute(String response) {

            Log.e("return profile update array",response);
            try{
                JSONObject global = new JSONObject(response);
                onProgressUpdate();
            }catch(JSONException ex) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String stackTrace = sw.toString();
                Log.e("map error", stackTrace);
            }
        }
    }

    private static class DialogObject{
        Context context;
    }
}
