/*
 * Lets a user choose one canned message for a charging station and post it, optionally with their
 * car and contact details. onCreate reads the intent extras, builds one checkbox row per initial
 * message and an optional station summary row, then loads the active token and starts getInfo,
 * which fills the phone and vehicle fields asynchronously. The send button opens a confirmation
 * dialog, and sendMessage builds a JSON body from the selected checkbox, its row's message id and
 * those fields. If the user sends before getInfo's reply arrives, the car and contact fields are
 * still null.
 */
package com.galsanor.charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;
import com.galsanor.services.RequestService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SendD2DMessage extends Activity implements View.OnClickListener {
    /**
     * Stays null when no active Authentication row exists; sendMessage checks this before doing
     * anything.
     */
    private RequestService requestService;
    private String token;
    /**
     * The selected canned-message checkbox, set by the row listeners; while it is null,
     * sendMessage refuses to send.
     */
    private CheckBox checkedMessage = null;
    /**
     * The hidden text view in the selected row that holds the canned message's key, sent as
     * messageId.
     */
    private TextView messageId = null;
    private LinearLayout messageHolder;
    final SendD2DMessage sendD2DMessage = this;
    private TextView sendButton, cancelButton;
    private GalsaNorApplication app;
    private CheckBox checkCarInfo, checkContactInfo;
    /**
     * Filled by getInfo's success callback from the user record; null until then or when the
     * record lacks them.
     */
    private String licensePlate, makeModel, mobileNumber;

    private  String userId;
    private Button reqestAccess;
    private JSONObject plugin;
    private String stationId, url;
    /**
     * Font asset file names loaded through Typeface.createFromAsset.
     */
    private String sans_light = "OpenSansLight.ttf";
    private String sans_regular = "OpenSansRegular.ttf";
    private String sans_bold = "OpenSansBold.ttf";
    /**
     * Keeps the station's pricingPolicy after populateStationInfo has read it.
     */
    final pricingContainer priceHolder = new pricingContainer();

    final String TAG = "com.galsanor";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The enter animation is set before the base onCreate; onBackPressed plays the reverse
        // slide.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendmessage);
        messageHolder = (LinearLayout)findViewById(R.id.cannedMessageHolder);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        sendButton = (TextView)findViewById(R.id.sendButton);
        cancelButton = (TextView)findViewById(R.id.sendMessageCancel);
        checkCarInfo = (CheckBox) findViewById(R.id.checkCarInfo);
        checkContactInfo = (CheckBox) findViewById(R.id.checkContactInfo);

        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        checkCarInfo.setOnClickListener(this);
        checkContactInfo.setOnClickListener(this);

        // Both JSON parses share one try, so a bad plugin string also skips the station row, and
        // any failure leaves the screen without message rows and without a message.
        Bundle bundle = getIntent().getExtras();
        stationId = bundle.getString("stationId");
        url = bundle.getString("sendUrl");
        userId = bundle.getString("userId");
        try {
            plugin = new JSONObject(bundle.getString("plugin"));
            populateCannedMessages(plugin);
            if (bundle.containsKey("station"))  {
                JSONObject station = new JSONObject(bundle.getString("station"));
                populateStationInfo(station);
            }
        }
      catch (Exception e) {
      }
        //Get Token from DB
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDB();
        // Only the first row with Active=1 is used; its Token column authorises every request made
        // here.
        Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[] {});

        // requestService and app are assigned only in this branch, and getInfo runs only after
        // both exist, because it uses both.
        if (cur.moveToFirst()){
            token = cur.getString(cur.getColumnIndex("Token"));

            requestService = new RequestService(this.token,getApplicationContext());

            app = (GalsaNorApplication) getApplicationContext();


            dbHelper.close();
            cur.close();
            getInfo();
        }
        else {
            dbHelper.close();
            cur.close();
            Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Inflates one station row into stationDetail and fills in its name, status icon, power icon
     * and price. Example: a FLAT policy with minPrice 1.5 shows the currency label, then "1.50",
     * then the per-hour label. A POWER policy shows its baseRate with the per-kWh label and no
     * currency prefix. Any other policy type uses baseRate per hour. The "#.00" pattern drops the
     * leading zero, so 0.5 shows as ".50".
     */
    public void populateStationInfo(JSONObject station) throws JSONException {
        LinearLayout root = (LinearLayout)findViewById(R.id.stationDetail);
        View v = getLayoutInflater().inflate(R.layout.stationlistview_item_row_nokeyline, null);
        root.addView(v);
        ImageView imgIcon = (ImageView)v.findViewById(R.id.imgIcon);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        ImageView powerLevel = (ImageView) v.findViewById(R.id.powerLevelImage);
        TextView viewStatus = (TextView) v.findViewById(R.id.Status);
        TextView viewPrice = (TextView) v.findViewById(R.id.cost);
        Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
        Typeface sansRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_regular);
        Typeface sansBold = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);

        viewPrice.setTypeface(sansLight);
        viewStatus.setTypeface(sansLight);

        txtTitle.setTypeface(sansLight);
        ImageView infoIcon = (ImageView) v.findViewById(R.id.stationInfo);
        infoIcon.setVisibility(View.GONE);

        DecimalFormat twoDForm = new DecimalFormat("#.00");
        // The title joins name and id, for example "Main St - 42".
        String name = station.getString("name") + " - " + station.getString("id");
        // Level 2 is assumed when powerRating is absent, which selects the level-2 icon below.
        String level = "2";
        if (station.has("powerRating")) {
            level = station.getString("powerRating");
        }
        String status = station.getString("status");
        Double price = -1.0;

        if (station.has("pricingPolicy")) {
            JSONObject pricingPolicy = station.getJSONObject("pricingPolicy");
            priceHolder.pricingPolicy = pricingPolicy;
            Log.e("Pricing", priceHolder.pricingPolicy.toString());
            if (pricingPolicy.getString("policyType").equals("FLAT")) {
                price = pricingPolicy.getDouble("minPrice");

                viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerHour));
            } else if (pricingPolicy.getString("policyType").equals("POWER")) {
                price = pricingPolicy.getDouble("baseRate");
                viewPrice.setText(twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerKwh));

            } else {
                price = pricingPolicy.getDouble("baseRate");
                viewPrice.setText(getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + getApplicationContext().getString(R.string.lblPerHour));
            }
        }

        int icon;
        // Status "0" is available and "1" is in use; every other value, including "2" (reserved),
        // gets the unavailable icon.
        if (status.equals("0")) {
            icon = R.drawable.station_available;
        }
        else if (status.equals("1")) {
            icon = R.drawable.station_in_use;
        }
        else {
            icon = R.drawable.station_unavailable;
        }
        int power_icon = R.drawable.power_level2;

        // Only "1" and "3" change the icon; any other rating keeps level 2.
        if (level.equals("1")) {
            power_icon = R.drawable.power_level1;
        }
        else if (level.equals("3")) {
            power_icon = R.drawable.power_level3;

        }
        txtTitle.setText(name);
        imgIcon.setImageResource(icon);
        powerLevel.setImageResource(power_icon);
        viewStatus.setText(getStatusbyNumber(status));
        // -1.0 marks "no usable price": it holds when there is no pricingPolicy. The label then
        // replaces any price text with the unknown label and hides the location status image.
        if (price == -1.0) {
            if (reqestAccess != null) {
                reqestAccess.setVisibility(View.GONE);
            }

            viewPrice.setText(getApplicationContext().getString(R.string.chargeLblUnknown));
            ImageView location_status = (ImageView) findViewById(R.id.locationstatusimage);
            location_status.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a numeric status string to a label: -1 unknown, 0 available, 1 in use, 2 reserved, and
     * any other integer such as "7" the error label. A string that does not parse, for example
     * "abc", falls to the catch and gets the unknown label.
     */
    public String getStatusbyNumber(String string_id) {
        String stat;
        try {

            int id = Integer.parseInt(string_id);
            if (id == -1) {
                stat = getApplicationContext().getString(R.string.chargeLblUnknown);
            }
            else if (id == 0) {
                stat = getApplicationContext().getString(R.string.chargeLblAvailable);
            }
            else if (id == 1) {
                stat = getApplicationContext().getString(R.string.chargeLblInUse);
            }
            else if (id == 2) {
                stat = getApplicationContext().getString(R.string.chargeLblReserved);
            }
            else {
                stat = getApplicationContext().getString(R.string.chargeLblError);
            }
        }
        catch (Exception e) {
            stat = getApplicationContext().getString(R.string.chargeLblUnknown);
        }
        return stat;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

    }

    @Override
    public void onClick(View view) {
        // Clicks on the two info checkboxes match no case, so they do nothing here; their checked
        // state is read only when sendMessage builds the body.
        switch(view.getId()){
            case R.id.sendMessageCancel:
                onBackPressed();
                break;
            case R.id.sendButton:

                // Nothing is sent until the user confirms; only the Yes button calls sendMessage.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getApplicationContext().getString(R.string.chargeLblSendMessageConfirm));
                builder.setCancelable(true);
                builder.setPositiveButton(getApplicationContext().getString(R.string.lblYes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendMessage();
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

    /**
     * Reads plugin.properties.cannedMessages, an object keyed by message id, and adds one checkbox
     * row only for entries whose messageType is INITIAL_MESSAGE. Rows appear in the order the
     * JSONObject iterates its keys.
     */
    public void populateCannedMessages(JSONObject plugin) {
        Typeface titleFace = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
        Typeface contentFace =Typeface.createFromAsset(getApplicationContext().getAssets(), sans_bold);
        try {
            JSONObject properties = plugin.getJSONObject("properties");
            JSONObject cannedMessages = properties.getJSONObject("cannedMessages");
            LinearLayout root = (LinearLayout)findViewById(R.id.cannedMessageHolder);
            Iterator<String> keys = cannedMessages.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // Each entry has its own try, so one malformed entry is logged and skipped while
                // the rest still get rows.
                try {
                    JSONObject value = cannedMessages.getJSONObject(key);
                    if (value.getString("messageType").equals("INITIAL_MESSAGE")) {
                        LinearLayout cannedMessageLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.canned_messgae_layout,
                                null);
                        CheckBox message = (CheckBox) cannedMessageLayout.findViewById(R.id.messageText);
                        TextView messageIdBox = (TextView) cannedMessageLayout.findViewById(R.id.messageid);
                        Log.e("key",key);
                        message.setChecked(false);
                        // The key is kept in the row's hidden messageid view, and the click
                        // listener reads it back from there.
                        messageIdBox.setText(key);
                        message.setTypeface(contentFace);

                        message.setTextColor(getResources().getColor(R.color.primary_text_color));

                        // The displayed text is wrapped in quotes, and sendMessage sends this
                        // displayed text, quotes included.
                        message.setText("\"" + value.getString("message") + "\"");
                        message.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.e("checked", "checked");
                                if (checkedMessage != null) {
                                    checkedMessage.setChecked(false);
                                }

                                // Only one canned message counts as selected: the previous box is
                                // unchecked here and the tapped one shown checked, even when it was
                                // already selected, so the checkboxes act like a radio group.
                                checkedMessage = (CheckBox) view;
                                checkedMessage.setChecked(true);
                                Log.e("checkedMessage here", checkedMessage.toString());
                                // Relies on the checkbox and the messageid view sharing the same
                                // parent inside one inflated row.
                                ViewGroup row = (ViewGroup) view.getParent();
                                messageId = (TextView) row.findViewById(R.id.messageid);

                            }
                        });
                        root.addView(cannedMessageLayout);
                    }
                }
                catch (Exception e) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream ps = new PrintStream(baos);
                    e.printStackTrace(ps);
                    ps.flush();
                    Log.e("MYAPP", new String(baos.toByteArray()));
                }
            }


        }
        catch (Exception e) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            ps.flush();
            Log.e("MYAPP", new String(baos.toByteArray()));
        }
    }

    /**
     * Fetches the user record at rest_url + "users/" + userId and caches the phone and first
     * vehicle for sendMessage. The request is asynchronous, so the fields are filled some time
     * after onCreate returns.
     */
    public void getInfo() {
        requestService.getClient().get(app.getRest_url()+"users/"+userId,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response);
                try {
                    JSONObject user = new JSONObject(json);

                    if (user.has("phone")) {
                        mobileNumber = user.getString("phone");
                    }
                    if (user.has("vehicles")) {
                        Log.e("vehicles", "has vehicle");

                        JSONArray vehicles = user.getJSONArray("vehicles");
                        // Only the first vehicle is used. Example: year 2016 and makeModel "X"
                        // give "2016 X".
                        if (vehicles.length() > 0) {
                            JSONObject vehicle = (JSONObject) vehicles.get(0);
                            makeModel = vehicle.getInt("year") + " "
                                    + vehicle.getString("makeModel");

                            // A JSON null read with getString comes back as the text "null", so
                            // this check leaves licensePlate unset in that case.
                            if (!vehicle.getString("licensePlate").equals("null")) {
                                licensePlate = vehicle.getString("licensePlate");

                            }
                        }
                    }


                }
                catch (JSONException e) {
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                try {
                    Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.lblInputError),Toast.LENGTH_LONG).show();

                    // If the body is null, building the string throws, the catch below swallows
                    // it, and the stack trace is not logged; the toast has already been shown.
                    Log.e("OnFailure!",new String(response));
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("Error",sw.toString());
                }
                catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Builds the request body and posts it to rest_url + sendUrl. Example body:
     * {"stationId":42,"message":"\"Please move\"","messageId":"k1","userId":7}, plus licensePlate
     * and makeModel when car info is checked, and mobileNumber when contact info is checked.
     */
    public void sendMessage() {
        if (requestService == null) {
            Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.lblDbError), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject jsonParams = new JSONObject();
            // stationId and userId must be numeric strings; a parse failure ends in the outer
            // catch and its toast.
            jsonParams.put("stationId", Long.parseLong(stationId));
            // The exception turns a missing selection into the outer catch's "no messages checked"
            // toast.
            if (checkedMessage == null)
                throw new IllegalArgumentException("There are no messages checked, please select a message to send");
            Log.e("messageId",messageId.getText().toString());
            Log.e("message",checkedMessage.getText().toString());
            jsonParams.put("message", checkedMessage.getText());
            jsonParams.put("messageId", messageId.getText());
            jsonParams.put("userId", Long.parseLong(userId));

            if (checkCarInfo.isChecked()) {
                jsonParams.put("licensePlate", licensePlate);
                jsonParams.put("makeModel",makeModel);
            }

            if (checkContactInfo.isChecked()) {
                jsonParams.put("mobileNumber",mobileNumber);
            }

            StringEntity entity = new StringEntity(jsonParams.toString());
            // The progress dialog is shown before the post and dismissed at the start of both
            // callbacks.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getApplicationContext().getString(R.string.chargeLblSendingMessage));

            dialog.show();
            final SendD2DMessage activity = this;
            Log.e("URL",app.getRest_url() + url);
            requestService.getClient().post(
                    this,app.getRest_url() + url,entity,"application/json", new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) { //Success

                            dialog.dismiss();
                            try {
                                JSONObject resp = new JSONObject(new String(response));
                                // Only a JSON body with status "SUCCESS" closes the screen; any
                                // other status, or a body that is not JSON, leaves the user here
                                // with an error toast.
                                if (resp.getString("status").equals("SUCCESS")) {
                                    Toast.makeText(activity,getApplicationContext().getString(R.string.chargeLblYourMessageHasBeenSent), Toast.LENGTH_LONG).show();
                                    finish(); //Return to previous screen
                                }
                                else {
                                    Toast.makeText(activity,getApplicationContext().getString(R.string.chargeLblErrorSendingMessage), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e) {
                                Toast.makeText(activity,getApplicationContext().getString(R.string.chargeLblErrorSendingMessage), Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                            dialog.dismiss();
                            try {
                                Log.e(TAG,"OnFailure!" + new String(response),e);
                                // The server's statusMessage is shown as the toast; if the body is
                                // null or not JSON, nothing is shown.
                                JSONObject errorInfo = new JSONObject(new String(response));
                                onProgressUpdate(errorInfo.getString("statusMessage"));

                            }
                            catch (Exception ex) {
                            }
                    }

                // A plain helper of this handler that toasts its first argument; onFailure calls
                // it directly.
                protected void onProgressUpdate(String... error) {
                    Toast.makeText(activity,error[0], Toast.LENGTH_LONG).show();

                }
            });

        }
        catch (Exception e) {
            Toast.makeText(this,getApplicationContext().getString(R.string.chargeLblNoMessagesChecked), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A mutable holder, so the final priceHolder field can still receive the policy later.
     */
    class pricingContainer {
        JSONObject pricingPolicy;
    }
}
