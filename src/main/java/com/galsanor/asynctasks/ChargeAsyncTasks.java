package com.galsanor.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.charge.Charge;
import com.galsanor.charge.ChargeEntity;
import com.galsanor.charge.SendD2DMessage;
import com.galsanor.infobuttons.PricingPolicyInfoButton;
import com.galsanor.queue.QueueActivity;
import com.galsanor.subscriptions.SubscribeForm;
import com.galsanor.support.ReportIssue;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance works on one Charge activity and one ChargeEntity. retrieveStation can swap in
 * another activity, and populateProfileInformation inside the station handler builds a fresh
 * instance over the same entity, so entity state is shared between instances while the fields
 * below belong to one instance.
 */
public class ChargeAsyncTasks {

    private ChargeEntity chargeEntity;
    private Charge charge;
    /**
     * Holds the session picked by the last poll that found a CHARGING session or the tracked
     * session finishing. A later reply that matches nothing does not clear it, so its old value
     * keeps steering the branch chosen after the scan.
     */
    JSONObject active_session = null;
    /**
     * Remembers the PENDING session so that the next poll can recognise the same id and replace
     * this copy with the newer one from the server.
     */
    JSONObject pending_charge = null;
    /**
     * Static, so every instance posts to and clears the same queue;
     * removeCallbacksAndMessages(null) from any instance drops all pending posts, including
     * another instance's poll. The no-argument Handler binds to the looper of the thread that
     * first loads this class.
     */
    public static Handler mHandler = new Handler();
    /**
     * Set to true once this instance has started its poll loop. Nothing here resets it, so a given
     * instance starts the loop at most once even though CHARGING replies keep arriving.
     */
    boolean handlerRunning = false;
    /**
     * mStatusChecker reposts itself with this delay, so a CHARGING session is re-read about once a
     * minute.
     */
    private int mInterval = 60000; // status poll interval in milliseconds
    /**
     * Used as the log tag in the failure handlers for starting a session and redeeming a code.
     */
    final String TAG = "EV Connect";
    /**
     * The self-reposting poll task. Because it posts the field itself,
     * removeCallbacks(mStatusChecker) finds and removes the pending run.
     */
    Runnable mStatusChecker;
    /**
     * Set when location details for a station have been rendered; in this class it is only read in
     * a log line.
     */
    boolean stationAdded = false;

    /**
     * Builds the poll runnable up front. The runnable captures the final constructor argument,
     * which is the same entity stored in the field.
     */
    public ChargeAsyncTasks(final Charge charge, final ChargeEntity chargeEntity) {
        this.charge = charge;
        this.chargeEntity = chargeEntity;
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                Log.e("in status checker", "here");
                // The request is asynchronous, so the next run is scheduled 60 s after the request
                // is sent, not after its reply arrives.
                CheckForActiveChargeSessions(chargeEntity.getUserId());
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        };
    }

    /**
     * Passes the token and the tracked session id to the background task.
     * CheckForActiveChargeSessions records that id when it shows a CHARGING session, so a stop
     * before any such poll sends whatever id the time object already holds.
     */
    public void endChargeSession() {
        endChargeSession end = new endChargeSession();
        end.execute(chargeEntity.getToken(), chargeEntity.getTimeObject().chargeSessionId);
    }

    /**
     * Clears every pending post on the shared handler, both the minute poll and anything else
     * queued, and then runs a single check at once. The flag is set right after the request is
     * sent, so it is already true when the reply is handled.
     */
    public void checkForCompletedChargeSession() {
        mHandler.removeCallbacksAndMessages(null);
        Log.e("check for completed", "check for completed");
        CheckForActiveChargeSessions(chargeEntity.getUserId());
        chargeEntity.setCheckFirstRequest(true);
    }

    /**
     * Rebinds this instance to the given activity before loading, so the dialog and all view
     * lookups in retrieveStationForSession use the new screen.
     */
    public void retrieveStation(Charge activity, String station_id) {
        this.charge = activity;
        retrieveStationForSession(chargeEntity.getToken(), chargeEntity.getUserId(), station_id, activity);
    }

    /**
     * Sets the show flag before posting the start request; the request uses the user id stored on
     * the entity.
     */
    public void startChargeSession(String station_id) {
        chargeEntity.setShowChargeSession(true);
        startChargeSessions(station_id, chargeEntity.getUserId(), charge);
    }

    /**
     * Stores the code with plain spaces removed but queries with all whitespace removed and
     * upper-cased, so " ab 12 " is stored as "ab12" and queried as "AB12". The progress dialog is
     * tied to this.charge, not to the activity argument.
     */
    public void retrieveStationForSession(final String token, final String userId, final String station_id, final Charge activity) {
        final ProgressDialog dialog = new ProgressDialog(this.charge);
        dialog.setMessage(charge.getApplicationContext().getString(R.string.chargeLblLoadingStation));
        dialog.show();
        chargeEntity.setStation_id(station_id.replaceAll(" ", ""));
        Log.e("url", chargeEntity.getBaseUrl() + "stations?qrCode=" + station_id.replaceAll("\\s", "").toUpperCase());
        // The reply must be a JSON array of stations. The success path parses it and hands it to
        // onProgressUpdate; the failure path and any unparsable body both return the user to the
        // QR screen with an invalid-id toast.
        chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "stations?qrCode=" + station_id.replaceAll("\\s", "").toUpperCase(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // The dialog is dismissed before parsing, so it closes on both the rendering
                    // path and the parse-error path.
                    dialog.dismiss();
                    Log.e("results2222", new String(bytes));
                    JSONArray location = new JSONArray(new String(bytes));
                    onProgressUpdate(location);
                } catch (JSONException e) {
                    Toast.makeText(activity, charge.getApplicationContext().getString(R.string.chargeLblInvalidStationId), Toast.LENGTH_LONG).show();
                    charge.loadQRscreen();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A transport or HTTP error is logged with its full stack trace and treated like a
                // bad code: toast, then back to the QR screen.
                dialog.dismiss();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                Log.e("map error", sw.toString());
                Toast.makeText(activity, charge.getApplicationContext().getString(R.string.chargeLblInvalidStationId), Toast.LENGTH_LONG).show();
                charge.loadQRscreen();

            }

            // Maps a numeric status string to its label: -1 unknown, 0 available, 1 in use, 2
            // reserved, 4 private. Any other number, including 3, shows the error label. A missing
            // or non-numeric status shows unknown, as on the message screen.
            public String getStatusbyNumber(String string_id) {
                int id;
                try {
                    id = Integer.parseInt(string_id);
                } catch (NumberFormatException e) {
                    return charge.getApplicationContext().getString(R.string.chargeLblUnknown);
                }
                return id == -1 ? charge.getApplicationContext().getString(R.string.chargeLblUnknown) : id == 0 ? charge.getApplicationContext().getString(R.string.chargeLblAvailable) : id == 1 ? charge.getApplicationContext().getString(R.string.chargeLblInUse) : id == 2 ? charge.getApplicationContext().getString(R.string.chargeLblReserved) : id == 4 ? charge.getApplicationContext().getString(R.string.chargeLblPrivate) : charge.getApplicationContext().getString(R.string.chargeLblError);
            }

            // Replaces the activity content with the station layout and then renders one row per
            // station in the array. Buttons, texts and queue views are looked up in that single
            // layout, so with several stations each row overwrites the shared controls and the
            // last station processed decides their final state. A JSON error ends work on its own
            // station only.
            protected void onProgressUpdate(JSONArray stations) {
                charge.setContentView(R.layout.atchargestation);
                Log.e("isGuestAccount -async", "" + chargeEntity.isGuestAccount());
                charge.initStartChargeButtons();
                Typeface sansLight = Typeface.createFromAsset(charge.getAssets(), chargeEntity.getSans_light());
                Typeface sansRegular = Typeface.createFromAsset(charge.getAssets(), chargeEntity.getSans_regular());
                TextView aboveButtonText = (TextView) charge.findViewById(R.id.atStationTextAbove);
                TextView paymentText = (TextView) charge.findViewById(R.id.paymentCopy);
                aboveButtonText.setTypeface(sansLight);
                paymentText.setTypeface(sansLight);

                for (int i = 0; i < stations.length(); i++) {
                    try {
                        // "#.00" always prints two decimals but no leading zero, so 2.5 shows as
                        // "2.50" and 0.5 as ".50".
                        DecimalFormat twoDForm = new DecimalFormat("#.00");
                        LinearLayout root = (LinearLayout) charge.findViewById(R.id.stationListViewLayout);
                        // The row is inflated with no parent and then added to the list container,
                        // so it takes the container's layout params.
                        View v = charge.getLayoutInflater().inflate(R.layout.stationlistview_item_row_nokeyline, null);
                        root.addView(v);
                        ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
                        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                        ImageView powerLevel = (ImageView) v.findViewById(R.id.powerLevelImage);
                        TextView viewStatus = (TextView) v.findViewById(R.id.Status);
                        TextView viewPrice = (TextView) v.findViewById(R.id.cost);
                        viewPrice.setTypeface(sansLight);
                        viewStatus.setTypeface(sansLight);
                        txtTitle.setTypeface(sansLight);
                        JSONObject station = (JSONObject) stations.get(i);

                        // These entity fields are overwritten on every pass, so after the loop
                        // they describe the last station in the array.
                        chargeEntity.setStationObject(String.valueOf(station));
                        chargeEntity.numericStationId = station.getString("id");
                        // -1.0 marks a station without a pricing policy; it is checked again at
                        // the end of the loop to show "Unknown".
                        Double price = -1.0;
                        if (station.has("pricingPolicy")) {
                            JSONObject pricingPolicy = station.getJSONObject("pricingPolicy");
                            chargeEntity.getPriceHolder().pricingPolicy = pricingPolicy;
                            // FLAT policies show minPrice with the flat suffix; every other
                            // policyType shows baseRate per costUnit, so baseRate 0.25 with
                            // costUnit "kWh" renders as the currency label followed by ".25/kWh".
                            if (pricingPolicy.getString("policyType").equals("FLAT")) {
                                price = pricingPolicy.getDouble("minPrice");
                                viewPrice.setText(charge.getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + charge.getApplicationContext().getString(R.string.LblFlat));
                            } else {
                                price = pricingPolicy.getDouble("baseRate");
                                viewPrice.setText(charge.getApplicationContext().getString(R.string.lblCurrency) + twoDForm.format(price) + "/" + pricingPolicy.get("costUnit"));
                            }
                        }

                        // paymentRequired is only read when the price is positive, because of
                        // short-circuit evaluation. A zero price or the -1 sentinel marks the
                        // station unpaid without it, while a positive price with no
                        // paymentRequired key throws and ends this station's processing.
                        if (price > 0 && station.getBoolean("paymentRequired")) {
                            // The profile lookup is asynchronous, so its reply can change the
                            // start and setup-payment buttons after the rest of this row has been
                            // drawn.
                            populateProfileInformation(userId, activity, price);
                            chargeEntity.setIsPaid(true);
                            Log.e("setIsPaid", "true");
                        } else {
                            chargeEntity.setIsPaid(false);
                        }
                        // Missing fields stay empty. An empty status falls through to the
                        // unknown-status toast below and shows the unknown label through
                        // getStatusbyNumber; an empty powerRating gets the level-2 icon.
                        String name = "", level = "", status = "";
                        if (station.has("powerRating"))
                            level = station.getString("powerRating");
                        if (station.has("name"))
                            name = station.getString("name");
                        if (station.has("status")) {
                            status = station.getString("status");
                            chargeEntity.setStationStatus(status);
                        }
                        String privateLabel = "";

                        Log.e("map error2", station.has("customStatus") + " " + station.has("estReturnOfService"));
                        // The alert is shown only for a non-empty customStatus. estReturnOfService
                        // is then required, since getString throws when it is missing and that
                        // ends this station's processing.
                        if (station.has("customStatus") && !station.getString("customStatus").isEmpty()) {
                            TextView alertStatus = (TextView) charge.findViewById(R.id.atStationAlertAbove);
                            alertStatus.setVisibility(View.VISIBLE);
                            alertStatus.setText(station.getString("customStatus") + " - " + station.getString("estReturnOfService"));
                            alertStatus.setTypeface(sansLight);
                        }
                        // The icon starts as unavailable and is replaced by the status branches
                        // below; statuses 4 and unknown keep it.
                        int icon = R.drawable.station_unavailable;
                        // First plugin pass: handles the monthly subscription plugin and the
                        // snitch plugin. Each is matched by exact pluginId.
                        if (station.has("stationPlugins")) {
                            JSONArray plugins = station.getJSONArray("stationPlugins");
                            for (int j = 0; j < plugins.length(); j++) {
                                JSONObject plugin = plugins.getJSONObject(j);
                                if (plugin.getString("pluginId").equals("evcloud.plugins.payment.monthly.authorize")) {
                                    Log.e("plugin info", plugin.toString());
                                    // Stays null when no createNewSubscriptionForUser action
                                    // exists; when several exist, the last one wins. The null is
                                    // passed on to the subscribe form unchanged.
                                    String subscribeUrl = null;
                                    JSONArray actionUrlPairs = plugin.getJSONArray("actionUrlPairs");
                                    if (actionUrlPairs.length() > 0) {
                                        for (int ii = 0; ii < actionUrlPairs.length(); ii++) {
                                            JSONObject actionUrlItem = (JSONObject) actionUrlPairs.get(ii);
                                            if (actionUrlItem.getString("action").equals("createNewSubscriptionForUser"))
                                                subscribeUrl = actionUrlItem.getString("url");
                                        }

                                    }
                                    JSONObject properties = plugin.getJSONObject("properties");
                                    JSONArray accessibleStationIdList = properties.getJSONArray("accessibleStationIdList");
                                    final int subscriptionCost = properties.getInt("subscriptionCost");
                                    for (int k = 0; k < accessibleStationIdList.length(); k++) {
                                        // get returns the parsed JSON value and getInt a boxed
                                        // int, so an unquoted id such as 7 matches the list entry
                                        // 7, while a quoted id never equals an Integer and so
                                        // never shows the subscription controls.
                                        if (station.get("id").equals(accessibleStationIdList.getInt(k))) {
                                            // Subscribed non-guests see the currently-subscribed
                                            // note, other non-guests see the subscribe button, and
                                            // guests (isGuestAccount equal to "1") see neither.
                                            if (station.has("subscribed") && station.getBoolean("subscribed") && !chargeEntity.isGuestAccount().equals("1")) {
                                                LinearLayout currentlySubscribedText = (LinearLayout) activity.findViewById(R.id.currentlySubscribedText);
                                                currentlySubscribedText.setVisibility(View.VISIBLE);
                                            }
                                            else if(!chargeEntity.isGuestAccount().equals("1")){
                                                LinearLayout currentlySubscribedText = (LinearLayout) activity.findViewById(R.id.currentlySubscribedText);
                                                currentlySubscribedText.setVisibility(View.GONE);

                                                TextView subscriptionTextAbove = (TextView) activity.findViewById(R.id.subscriptionTextAbove);
                                                final Button subscribeBtn = (Button) activity.findViewById(R.id.subscribeBtn);
                                                subscribeBtn.setVisibility(View.VISIBLE);
                                                subscriptionTextAbove.setVisibility(View.VISIBLE);
                                                subscriptionTextAbove.setTypeface(sansLight);
                                                final String finalSubscribeUrl = subscribeUrl;
                                                subscribeBtn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Bundle b = new Bundle();
                                                        b.putString("subscribeUrl", finalSubscribeUrl);
                                                        b.putInt("subscriptionCost", subscriptionCost);
                                                        b.putString("stationId", station_id);
                                                        b.putString("userId", chargeEntity.getUserId());
                                                        // Opens the subscription form with request code 3,
                                                        // so the activity's result handler can tell this
                                                        // reply apart from the queue screen's code 2. The
                                                        // button is disabled right after launch, which
                                                        // blocks a second tap while the form is open.
                                                        charge.startActivityForResult(new Intent(charge.getApplicationContext(), SubscribeForm.class).putExtras(b), 3);
                                                        subscribeBtn.setEnabled(false);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } else if (plugin.getString("pluginId").equals("evcloud.plugins.d2d.snitch")) {
                                    // Snitch plugin: the hint text and the report-issue button are
                                    // shown to everyone, and the driver-report button only to
                                    // non-guests.
                                    Button snitchButton = (Button) activity.findViewById(R.id.snitchButton);
                                    Button reportingButton = (Button) activity.findViewById(R.id.reportingButton);
                                    TextView snitchText = (TextView) activity.findViewById(R.id.snitchText);
                                    snitchText.setVisibility(View.VISIBLE);
                                    snitchText.setTypeface(sansLight);

                                    if (!chargeEntity.isGuestAccount().equals("1"))
                                        snitchButton.setVisibility(View.VISIBLE);
                                    reportingButton.setVisibility(View.VISIBLE);
                                    JSONArray actionUrlPairs = plugin.getJSONArray("actionUrlPairs");
                                    // The URL of the sendMessage action is written back onto the
                                    // plugin object as actionUrl, and the dialog reads it from
                                    // there when OK is pressed. With no such action, that read
                                    // throws inside the OK handler, the exception is swallowed and
                                    // nothing is sent.
                                    for (int k = 0; k < actionUrlPairs.length(); k++) {
                                        JSONObject action = actionUrlPairs.getJSONObject(k);
                                        if (action.getString("action").equals("sendMessage"))
                                            plugin.put("actionUrl", action.getString("url"));
                                    }
                                    snitchButton.setOnClickListener(new View.OnClickListener() {
                                        // Holds the text from the most recent OK press on this
                                        // button's dialog.
                                        private String m_Text = "";

                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                // Builds a confirmation dialog with a multi-line
                                                // text field; only OK sends the text, and Cancel
                                                // simply closes the dialog.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(charge);
                                                builder.setMessage(charge.getApplicationContext().getString(R.string.chargeLblReportDriverConfirm));
                                                final EditText input = new EditText(charge);
                                                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                builder.setView(input);
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            m_Text = input.getText().toString();
                                                            // Sends the scanned station code, not the numeric
                                                            // id, together with the typed text.
                                                            sendSnitchMessage(station_id, plugin.getString("actionUrl"), m_Text);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                });
                                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                                builder.show();
                                            } catch (Exception e) {
                                                Log.e("onclick", "does not works");
                                            }

                                        }
                                    });

                                    // Opens the issue report screen without passing any station
                                    // data.
                                    reportingButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent openReportIssue = new Intent(charge.getApplicationContext(), ReportIssue.class);
                                            charge.startActivity(openReportIssue);
                                        }
                                    });

                                }
                            }
                        }

                        // Status "0" (available) is the only branch that reveals the start button
                        // directly. A paid station may still hide it later, once the profile
                        // lookup finds no payment source.
                        if (status.equals("0")) {
                            aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblStartChargeAgreementDisclaimer));
                            icon = R.drawable.station_available;
                            Button b = (Button) activity.findViewById(R.id.stationStartChargeBtn);
                            b.setVisibility(View.VISIBLE);
                        } else if (status.equals("1")) {
                            // In-use stations offer the queue only to non-guests and only when a
                            // queueGroup exists. That branch also requires an organization object,
                            // since getJSONObject throws without one.
                            if (station.has("queueGroup") && !chargeEntity.isGuestAccount().equals("1")) {
                                aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblStationAddToQueueNotice));
                                icon = R.drawable.station_in_use;
                                activity.findViewById(R.id.addToQueueButton).setVisibility(View.VISIBLE);
                                TextView queueStatus = (TextView) activity.findViewById(R.id.queueSatus);
                                JSONObject queueGroup = station.getJSONObject("queueGroup");
                                JSONObject org = station.getJSONObject("organization");
                                queueStatus.setVisibility(View.VISIBLE);
                                try {
                                    // A count of 0 or below, or a missing or non-numeric count,
                                    // shows the no-drivers text; a count of 3 shows the "there are
                                    // currently" label, then 3, then the "drivers in line" label.
                                    int usersInQueue = station.getInt("numberOfActiveUsersInQueue");
                                    if (usersInQueue <= 0) {
                                        queueStatus.setText(charge.getApplicationContext().getString(R.string.chargeLblNoDriversInQueue));
                                    } else {
                                        queueStatus.setText(charge.getApplicationContext().getString(R.string.chargeLblThereAreCurrently) + " " + usersInQueue + " " + charge.getApplicationContext().getString(R.string.chargeLblDriversInLine));
                                    }
                                } catch (Exception e) {
                                    queueStatus.setText(charge.getApplicationContext().getString(R.string.chargeLblNoDriversInQueue));
                                }
                                queueStatus.setTypeface(sansLight);
                                // Stores the user, queue and organization ids for a later
                                // addUserToQeue call from the activity.
                                chargeEntity.setUserId(userId);
                                chargeEntity.setQueueId(queueGroup.getString("id"));
                                chargeEntity.setOrgId(org.getString("id"));

                            } else {
                                aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblStationInUseNotice));
                                icon = R.drawable.station_in_use;
                            }
                            // In-use stations get a second plugin pass for the driver-to-driver
                            // messaging plugin, shown only to non-guests. Any error in this pass
                            // is swallowed as a whole, so the rest of the row still renders.
                            if (station.has("stationPlugins")) {
                                try {
                                    JSONArray plugins = station.getJSONArray("stationPlugins");
                                    for (int j = 0; j < plugins.length(); j++) {
                                        JSONObject plugin = plugins.getJSONObject(j);
                                        if (plugin.getString("pluginId").equals("evcloud.plugins.d2d.messaging") && !chargeEntity.isGuestAccount().equals("1")) {
                                            Button b = (Button) activity.findViewById(R.id.sendD2DMessage);
                                            b.setVisibility(View.VISIBLE);
                                            JSONArray actionUrlPairs = plugin.getJSONArray("actionUrlPairs");
                                            for (int k = 0; k < actionUrlPairs.length(); k++) {
                                                JSONObject action = actionUrlPairs.getJSONObject(k);
                                                // As with the snitch plugin, the URL of the
                                                // sendMessageToUserAtStation action is stored on the
                                                // plugin object for the click handler.
                                                if (action.getString("action").equals("sendMessageToUserAtStation"))
                                                    plugin.put("actionUrl", action.getString("url"));
                                            }
                                            b.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    try {
                                                        // The messaging screen receives the send URL, the
                                                        // numeric station id, the user id, and the full
                                                        // plugin and station JSON as strings.
                                                        Intent i = new Intent(activity, SendD2DMessage.class);
                                                        Bundle b = new Bundle();
                                                        b.putString("sendUrl", plugin.getString("actionUrl"));
                                                        b.putString("stationId", chargeEntity.numericStationId);
                                                        b.putString("userId", chargeEntity.getUserId());
                                                        b.putString("plugin", plugin.toString());
                                                        b.putString("station", station.toString());
                                                        i.putExtras(b);
                                                        charge.startActivity(i);
                                                    } catch (Exception e) {

                                                    }

                                                }
                                            });

                                        }
                                    }
                                } catch (Exception e) {
                                }

                            }
                        } else if (status.equals("2")) {
                            // Reserved stations only show a notice when they have no queueGroup;
                            // with a queueGroup they offer the queue to every account, guests
                            // included.
                            if (!station.has("queueGroup")) {
                                aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblStationReservedNotice));
                                icon = R.drawable.station_in_use;
                                Button b = (Button) activity.findViewById(R.id.stationStartChargeBtn);
                            } else {
                                aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblStationReservedAddToQueueNotice));
                                icon = R.drawable.station_in_use;
                                Button b = (Button) activity.findViewById(R.id.addToQueueButton);
                                try {
                                    // The button label carries the queue size: 2 gives the
                                    // left-paren label, "2" and the right-paren label, and zero or
                                    // negative counts show "0". A missing count falls back to the
                                    // plain add-to-queue label.
                                    int usersInQueue = station.getInt("numberOfActiveUsersInQueue");
                                    if (usersInQueue > 0)
                                        b.setText(charge.getApplicationContext().getString(R.string.chargeLblAddToQueueLeftParen) + usersInQueue + charge.getApplicationContext().getString(R.string.chargeLblAddToQueueRightParen));
                                    else {
                                        b.setText(charge.getApplicationContext().getString(R.string.chargeLblAddToQueueLeftParen) + "0" + charge.getApplicationContext().getString(R.string.chargeLblAddToQueueRightParen));
                                    }
                                } catch (Exception e) {
                                    b.setText(charge.getApplicationContext().getString(R.string.btnAddToQueue));
                                }
                                b.setVisibility(View.VISIBLE);
                                // Unlike status "1", a known count of zero or less here shows
                                // "there are currently 0 drivers in line"; the no-drivers text
                                // appears only when the count is missing.
                                TextView queueStatus = (TextView) activity.findViewById(R.id.queueSatus);
                                JSONObject queueGroup = station.getJSONObject("queueGroup");
                                JSONObject org = station.getJSONObject("organization");
                                queueStatus.setVisibility(View.VISIBLE);
                                try {
                                    int usersInQueue = station.getInt("numberOfActiveUsersInQueue");
                                    if (usersInQueue > 0)
                                        queueStatus.setText(charge.getApplicationContext().getString(R.string.chargeLblThereAreCurrently) + " " + usersInQueue + " " + charge.getApplicationContext().getString(R.string.chargeLblDriversInLine));
                                    else
                                        queueStatus.setText(charge.getApplicationContext().getString(R.string.chargeLblThereAreCurrently) + " 0 " + charge.getApplicationContext().getString(R.string.chargeLblDriversInLine));


                                } catch (Exception e) {
                                    queueStatus.setText(charge.getApplicationContext().getString(R.string.chargeLblNoDriversInQueue));
                                }
                                queueStatus.setTypeface(sansLight);
                                chargeEntity.setUserId(userId);
                                chargeEntity.setQueueId(queueGroup.getString("id"));
                                chargeEntity.setOrgId(org.getString("id"));
                            }
                        } else if (status.equals("4")) {
                            // Private stations show the request-access button and the disclaimer,
                            // and the row's status reads "Private" instead of a mapped label.
                            icon = R.drawable.station_unavailable;
                            Button b = (Button) activity.findViewById(R.id.stationRequestAccessBtn);
                            privateLabel = "Private";
                            b.setVisibility(View.VISIBLE);
                            aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblRequestAccessDisclaimer));

                        } else {
                            // Any other status, including an empty one and "3", only shows a toast
                            // and reveals no action button.
                            Toast.makeText(charge.getApplicationContext(), charge.getApplicationContext().getString(R.string.chargeLblStationStatusUnknown), Toast.LENGTH_LONG).show();
                        }
                        // Third plugin pass: the guest driver group plugin turns on the
                        // redemption-code field and submit button. The loop stops at the first
                        // such plugin.
                        if (station.has("stationPlugins")) {
                            JSONArray plugins = station.getJSONArray("stationPlugins");
                            for (int j = 0; j < plugins.length(); j++) {
                                JSONObject plugin = plugins.getJSONObject(j);
                                if (plugin.getString("pluginId").equals("evcloud.plugins.feature.guestdrivergroups")) {
                                    Log.e("plugin for redem code", plugin.getString("pluginId"));
                                    JSONArray actionUrls = plugin.getJSONArray("actionUrlPairs");
                                    for (int k = 0; k < actionUrls.length(); k++) {
                                        JSONObject actionUrl = actionUrls.getJSONObject(k);
                                        // The URL of the submitSecretCode action is kept on the
                                        // entity; the click handler reads it at tap time.
                                        if (actionUrl.getString("action").equals("submitSecretCode"))
                                            chargeEntity.setRedemptionUrl(actionUrl.getString("url"));
                                    }

                                    viewPrice.setTypeface(sansLight);
                                    charge.findViewById(R.id.redemtionCodeText).setVisibility(View.VISIBLE);
                                    ((TextView) charge.findViewById(R.id.redemtionCodeText)).setTypeface(sansLight);
                                    charge.findViewById(R.id.redemptionCode).setVisibility(View.VISIBLE);
                                    ((EditText) charge.findViewById(R.id.redemptionCode)).setTypeface(sansLight);
                                    charge.findViewById(R.id.submitRedemptionCode).setVisibility(View.VISIBLE);
                                    ((Button) charge.findViewById(R.id.submitRedemptionCode)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Sends the captured user id and the typed code
                                            // upper-cased, so "abc1" is submitted as "ABC1".
                                            Log.e("redemption url", chargeEntity.getRedemptionUrl());
                                            JSONObject jsonParams = new JSONObject();
                                            try {
                                                jsonParams.put("userId", userId);
                                                jsonParams.put("secretCode", ((EditText) charge.findViewById(R.id.redemptionCode)).getText().toString().toUpperCase());
                                                StringEntity entity = new StringEntity(jsonParams.toString());
                                                // Strips a single leading slash before the path is
                                                // appended to the base URL, as every other path in
                                                // this class is appended without one; "/codes"
                                                // becomes "codes". The stripped value is saved, so
                                                // later taps see it already trimmed.
                                                if (chargeEntity.getRedemptionUrl().startsWith("/"))
                                                    chargeEntity.setRedemptionUrl(chargeEntity.getRedemptionUrl().substring(1));
                                                final ProgressDialog redemptionDialog = new ProgressDialog(charge);
                                                redemptionDialog.setMessage(charge.getApplicationContext().getString(R.string.chargeLblRedeemingCode));
                                                redemptionDialog.show();
                                                // The POST is bound to the activity context and
                                                // sends the JSON body as application/json.
                                                chargeEntity.getProfileSvc().getClient().post(charge, chargeEntity.getBaseUrl() + chargeEntity.getRedemptionUrl(), entity, "application/json", new AsyncHttpResponseHandler() {

                                                    @Override
                                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                                        redemptionDialog.dismiss();
                                                        try {
                                                            Log.e("redeption code bytes", new String(bytes));
                                                            // A successful redemption reloads the station
                                                            // through the activity's manual entry path, using
                                                            // the scanned code, so the listing is rebuilt with
                                                            // the new access.
                                                            charge.manualIdEntry(station_id);
                                                        } catch (Exception e) {
                                                            StringWriter sw = new StringWriter();
                                                            PrintWriter pw = new PrintWriter(sw);
                                                            e.printStackTrace(pw);
                                                            Log.e("map error", sw.toString());
                                                            dialog.dismiss();
                                                            Toast.makeText(charge.getApplicationContext(), charge.getApplicationContext().getString(R.string.chargeLblErrorStartingChargeSession), Toast.LENGTH_LONG).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                                        // Shows the server's statusMessage. A body that is
                                                        // missing or not JSON is swallowed and no message
                                                        // appears.
                                                        redemptionDialog.dismiss();
                                                        try {
                                                            Log.e(TAG, "OnFailure!" + new String(bytes), throwable);
                                                            JSONObject object = new JSONObject(new String(bytes));
                                                            onProgressUpdate(object.getString("statusMessage"));
                                                        } catch (Exception e) {
                                                        }

                                                    }

                                                    protected void onProgressUpdate(String... error) {
                                                        Toast.makeText(charge, error[0], Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    break;
                                }
                            }

                        }
                        // Location details are fetched per station and fill the location views
                        // when their reply arrives.
                        populateLocationInformation(station.getString("id"));

                        // Power icon: "1" gives level 1, "3" gives level 3, and anything else,
                        // including "2" and an empty rating, gives level 2.
                        int power_icon = R.drawable.power_level2;
                        if (level.equals("1")) {
                            power_icon = R.drawable.power_level1;
                        } else if (level.equals("3")) {
                            power_icon = R.drawable.power_level3;
                        }

                        txtTitle.setText(name);

                        imgIcon.setImageResource(icon);
                        powerLevel.setImageResource(power_icon);
                        LinearLayout infoIcon = (LinearLayout) v.findViewById(R.id.stationhorizontal);


                        // The pricing policy is read from the entity's price holder at tap time,
                        // so it is the last policy stored there rather than necessarily this row's
                        // own. The station JSON captured for this row is always included.
                        infoIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle bundle = new Bundle();
                                if (chargeEntity.getPriceHolder() != null && chargeEntity.getPriceHolder().pricingPolicy != null)
                                    bundle.putString("pricingPolicy", chargeEntity.getPriceHolder().pricingPolicy.toString());
                                bundle.putString("station", station.toString());
                                Intent intent = new Intent(charge.getApplicationContext(), PricingPolicyInfoButton.class);
                                intent.putExtras(bundle);
                                charge.startActivity(intent);

                            }
                        });

                        // Only status "4" sets privateLabel; every other status goes through the
                        // numeric mapping.
                        if (!privateLabel.isEmpty())
                            viewStatus.setText(privateLabel);
                        else
                            viewStatus.setText(getStatusbyNumber(status));

                        // Only the -1 sentinel, meaning no pricing policy, shows "Unknown"; it
                        // also hides the location status image, and a missing image view is
                        // ignored.
                        if (price == -1) {
                            try {
                                viewPrice.setText("Unknown");
                                ImageView location_status = ((ImageView) charge.findViewById(R.id.locationstatusimage));
                                location_status.setVisibility(View.GONE);
                            } catch (Exception e) {

                            }

                        }

                    } catch (JSONException e) {
                        // A JSON error is logged with its stack trace and the loop moves on to the
                        // next station, so one bad entry does not blank the others.
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        Log.e("map error", sw.toString());
                    }

                }
            }

            // Runs the profile check on a new instance bound to the given activity but sharing
            // this entity, so its view changes land on that activity.
            public void populateProfileInformation(String userId, Charge activity, Double price) {
                ChargeAsyncTasks c = new ChargeAsyncTasks(activity, chargeEntity);
                c.populateProfileInformation(userId, price);
            }

        });

    }

    /**
     * Fetches the user record and decides whether the user has a payment source. PayPal counts
     * only when billingInfo has a non-empty paypalEmail and billingAgreementToken; a card counts
     * only through the first billingInfoList entry. With neither, guests keep the start button and
     * non-guests are steered to payment setup.
     */
    public void populateProfileInformation(final String userId, final Double price) {
        Log.e("here", "here");
        Log.e("here", String.valueOf(chargeEntity.getBaseUrl() + "users/" + userId));

        chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "users/" + userId, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // the user record carries billing details, so its content is not logged
                Log.e("responce user", "received");
                JSONObject user;
                try {
                    user = new JSONObject(new String(bytes));

                    Log.e("NO EXCEPTION", "here");

                    // Positive prices are the only ones that lead to a check, so a zero or
                    // negative price leaves the buttons untouched.
                    if (price > 0) {
                        boolean noPayPal = false;
                        boolean noCreditCard = false;

                        if (user.has("billingInfo")) {
                            JSONObject billingInfo = user.getJSONObject("billingInfo");
                            Log.e("billingInfo", "present");

                            Log.e("billingInfo222", "present");
                            // A billingInfo lacking either key makes getString throw; the catch
                            // below then treats the user as having no payment source.
                            if ((billingInfo == null || billingInfo.getString("paypalEmail").isEmpty()) || billingInfo.getString("billingAgreementToken").isEmpty())

                                noPayPal = true;
                        } else
                            noPayPal = true;

                        if (user.has("billingInfoList")) {

                            JSONArray billingInfoList = user.getJSONArray("billingInfoList");

                            // Only the first billing entry is examined for a card, and it needs a
                            // non-empty type and cardType. An empty list holds no card.
                            if (billingInfoList.length() > 0) {
                                JSONObject billing = (JSONObject) billingInfoList.get(0);
                                Log.e("billingInfoList", String.valueOf(billingInfoList.length()));

                                if ((billingInfoList == null || billing.getString("type").isEmpty()) || billing.getString("cardType").isEmpty())
                                    noCreditCard = true;
                            } else
                                noCreditCard = true;
                        } else
                            noCreditCard = true;

                        // Both flags must be set for the payment gate to apply; either source
                        // alone leaves the start button as the listing left it.
                        if (noPayPal && noCreditCard) {
                            Button b = (Button) charge.findViewById(R.id.stationSetUpPaymentsBtn);
                            Button c = (Button) charge.findViewById(R.id.stationStartChargeBtn);

                            // Guests never see the setup button; their start button is shown only
                            // when the stored station status is "0".
                            if (chargeEntity.isGuestAccount().equals("1")) {
                                b.setVisibility(View.GONE);
                                if (chargeEntity.getStationStatus().equals("0")) {
                                    c.setVisibility(View.VISIBLE);
                                }

                            } else {
                                // Non-guests lose the start button and get the setup button plus
                                // the setup notice. setVisibility(0) is View.VISIBLE, and
                                // getVisibility() == 0 tests for visible.
                                c.setVisibility(View.GONE);
                                b.setVisibility(View.VISIBLE);

                                Button b1 = (Button) charge.findViewById(R.id.stationStartChargeBtn);
                                TextView aboveButtonText = (TextView) charge.findViewById(R.id.paymentCopy);
                                aboveButtonText.setVisibility(0);
                                aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblSetupPaymentSourceNotice));

                                if (b1.getVisibility() == 0) {
                                    b1.setVisibility(View.GONE);
                                    ((TextView) charge.findViewById(R.id.atStationTextAbove)).setVisibility(View.GONE);
                                }
                            }
                        }
                    }


                } catch (JSONException e) {
                    ((Button) charge.findViewById(R.id.stationSetUpPaymentsBtn)).setVisibility(View.VISIBLE);

                    // Any JSON error in the user record lands here, including a body that is not
                    // JSON or a billing entry without type or cardType. It is handled as a missing
                    // payment source: the setup button is shown, the start button and its text are
                    // hidden, and the notice is displayed.
                    Button b = (Button) charge.findViewById(R.id.stationStartChargeBtn);
                    if (b.getVisibility() == 0) {
                        b.setVisibility(View.GONE);
                        ((TextView) charge.findViewById(R.id.atStationTextAbove)).setVisibility(View.GONE);
                    }
                    TextView aboveButtonText = (TextView) charge.findViewById(R.id.paymentCopy);
                    aboveButtonText.setVisibility(0);
                    aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblSetupPaymentSourceNotice));
                }
            }

            // On failure the body is only logged; the parsed object is discarded, and a null body
            // throws into the empty catch. The buttons stay as the listing left them.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    Log.e("Failure", "OnFailure!" + new String(bytes), throwable);
                    new JSONObject(new String(bytes));

                } catch (Exception e) {
                }
            }


        });

    }

    /**
     * Looks up a station by numeric id and fills location details into whichever screen is
     * currently loaded. It is called both from the station listing and from the active-session
     * summary.
     */
    public void populateLocationInformation(String station_id) {
        chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "stations?id=" + station_id, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.e("responce", new String(bytes));
                JSONObject station;
                try {
                    // Only the first element of the returned array is used. An empty array, or a
                    // missing location or organization, throws into the catch, which shows the
                    // setup-payments button and notice.
                    JSONArray location = new JSONArray(new String(bytes));

                    station = (JSONObject) location.get(0);
                    JSONObject location_info = station.getJSONObject("location");

                    // The location id is kept in the entity's view holder for use elsewhere.
                    chargeEntity.getLocationViewHolder().id = location_info.getString("id");
                    onProgressUpdate(((JSONObject) station.get("organization")).getString("name"), station);
                } catch (JSONException e) {

                    Button b = (Button) charge.findViewById(R.id.stationSetUpPaymentsBtn);
                    b.setVisibility(View.VISIBLE);
                    Button b1 = (Button) charge.findViewById(R.id.stationStartChargeBtn);
                    if (b1.getVisibility() == 0) {
                        b1.setVisibility(View.GONE);
                        ((TextView) charge.findViewById(R.id.atStationTextAbove)).setVisibility(View.GONE);
                    }
                    TextView aboveButtonText = (TextView) charge.findViewById(R.id.paymentCopy);
                    aboveButtonText.setVisibility(0);
                    aboveButtonText.setText(charge.getApplicationContext().getString(R.string.chargeLblSetupPaymentSourceNotice));
                }

            }


            // Fills station name and power icon through entity-held views when they exist, then
            // the location block. Every error is caught and logged below, so a partly filled
            // screen is possible.
            protected void onProgressUpdate(String name, JSONObject station) {
                stationAdded = true;
                try {
                    // These entity views may be null when the current screen has not set them, so
                    // they are checked before use.
                    if (chargeEntity.getStationName() != null)
                        chargeEntity.getStationName().setText(station.getString("name"));
                    String level = station.getString("powerRating");
                    JSONObject location = station.getJSONObject("location");
                    int power_icon = R.drawable.power_level2;
                    if (level.equals("1")) {
                        power_icon = R.drawable.power_level1;
                    } else if (level.equals("3")) {
                        power_icon = R.drawable.power_level3;
                    }
                    if (chargeEntity.getStationPoweLevel() != null)
                        chargeEntity.getStationPoweLevel().setImageResource(power_icon);


                    Typeface sansLight = Typeface.createFromAsset(charge.getAssets(), chargeEntity.getSans_light());
                    Typeface sansRegular = Typeface.createFromAsset(charge.getAssets(), chargeEntity.getSans_regular());
                    String fullAddress;
                    // The company-name view exists only on the station layout. Its presence
                    // selects the listing branch, which also stores the location id and company
                    // name and asks the activity whether the location is saved.
                    if (charge.findViewById(R.id.atStationCompanyName) != null) {
                        JSONObject org = (JSONObject) station.get("organization");
                        ((TextView) charge.findViewById(R.id.atStationCompanyName)).setText(org.getString("name"));
                        ((TextView) charge.findViewById(R.id.atStationCompanyName)).setTypeface(sansRegular);
                        ((TextView) charge.findViewById(R.id.atStationLocationName)).setText(location.getString("name"));
                        ((TextView) charge.findViewById(R.id.atStationLocationName)).setTypeface(sansLight);
                        // The address is built as street, a line break, then "city, state
                        // zipcode"; each of the five keys is required.
                        fullAddress = location.getString("address") + "\n" + location.getString("city") + ", " + location.getString("state") + " " + location.getString("zipcode");
                        ((TextView) charge.findViewById(R.id.atStationLocationAddress)).setText(fullAddress);
                        ((TextView) charge.findViewById(R.id.atStationLocationAddress)).setTypeface(sansLight);
                        chargeEntity.setLocId(location.getString("id"));
                        chargeEntity.setRequestCompanyName(org.getString("name"));
                        charge.isSavedLocation(location.getString("id"));

                    } else {
                        // Other screens use views held on the entity. If they were never set, the
                        // call throws and the outer catch logs it.
                        chargeEntity.getCompanyName().setText(location.getString("name"));
                        fullAddress = location.getString("address") + "\n" + location.getString("city") + ", " + location.getString("state") + " " + location.getString("zipcode");
                        chargeEntity.getAddress().setText(fullAddress);
                        chargeEntity.getCompanyName().setTypeface(sansRegular);
                        chargeEntity.getAddress().setTypeface(sansLight);
                    }

                    // The disconnected-session views are filled too whenever the current layout
                    // has them, independent of the branch above.
                    if (charge.findViewById(R.id.disconnectedCompanyName) != null) {
                        TextView companyName = ((TextView) charge.findViewById(R.id.disconnectedCompanyName));
                        companyName.setText(location.getString("name"));
                        fullAddress = location.getString("address") + "\n" + location.getString("city") + ", " + location.getString("state") + " " + location.getString("zipcode");
                        TextView address = ((TextView) charge.findViewById(R.id.disconnectedAddress));
                        address.setText(fullAddress);
                        companyName.setTypeface(sansRegular);
                        address.setTypeface(sansLight);
                    }


                } catch (Exception e) {
                    // Any failure here is only logged under a separate tag; nothing is shown to
                    // the user.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("map error2", sw.toString());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    Log.e("Failure", "OnFailure!" + new String(bytes), throwable);
                    new JSONObject(new String(bytes));

                } catch (Exception e) {
                }
            }

        });

    }

    /**
     * Posts the user and queue ids to the organization's queue endpoint. The reply body is read as
     * a plain integer, where "-1" means the user is already queued.
     */
    public void addUserToQeue(String userId, String queueId, String orgId, final Context context) {
        final ProgressDialog dialog = new ProgressDialog(this.charge);
        dialog.setMessage(charge.getApplicationContext().getString(R.string.chargeLblAddingToQueue));
        dialog.show();
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userId", userId);
            jsonParams.put("queueId", queueId);
            Log.e(queueId, userId);
            StringEntity entity = new StringEntity(jsonParams.toString());
            Log.e("url", chargeEntity.getBaseUrl() + "organizations/" + orgId + "/queueGroups/user");
            chargeEntity.getProfileSvc().getClient().post(context, chargeEntity.getBaseUrl() + "organizations/" + orgId + "/queueGroups/user", entity, "application/json", new AsyncHttpResponseHandler() {

                // A non-integer body makes parseInt throw and goes to the catch, which shows the
                // add-to-queue error and returns to the QR screen. Any other integer counts as
                // added and also returns to the QR screen.
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        Log.e("add to queue", new String(bytes));
                        Integer position = Integer.parseInt(new String(bytes));
                        dialog.dismiss();

                        if (new String(bytes).equals("-1")) {
                            Toast.makeText(context, charge.getApplicationContext().getString(R.string.chargeLblAlreadyInQueue), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, charge.getApplicationContext().getString(R.string.chargeLblYouHaveBeenAddedToQueue), Toast.LENGTH_LONG).show();
                            charge.loadQRscreen();
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, charge.getApplicationContext().getString(R.string.chargeLblErrorAddingToQueue), Toast.LENGTH_LONG).show();
                        charge.loadQRscreen();
                    }
                }

                // On HTTP failure the dialog is dismissed and the server's statusMessage is
                // toasted; a body that is missing or not JSON shows nothing.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    dialog.dismiss();
                    try {
                        JSONObject returnVal = new JSONObject(new String(bytes));
                        Toast.makeText(context, returnVal.getString("statusMessage"), Toast.LENGTH_LONG).show();
                        Log.e("Failure", "OnFailure!" + new String(bytes), throwable);

                    } catch (Exception e) {
                    }
                }


            });

        } catch (Exception e) {
        }
    }

    /**
     * Posts the scanned code to create a session. The start button is disabled while the request
     * runs and re-enabled on either outcome, so repeated taps do not post twice.
     */
    public void startChargeSessions(String stationId, final String userId, final Context context) {
        final ProgressDialog dialog = new ProgressDialog(charge);
        dialog.setMessage(charge.getApplicationContext().getString(R.string.chargeLblStartingChargeSession));
        dialog.show();
        if (charge.findViewById(R.id.stationStartChargeBtn) != null)
            charge.findViewById(R.id.stationStartChargeBtn).setEnabled(false);

        try {
            JSONObject jsonParams = new JSONObject();

            jsonParams.put("qrCode", stationId);
            StringEntity entity = new StringEntity(jsonParams.toString());
            Log.e("url", chargeEntity.getBaseUrl() + "chargeSessions");
            // The reply is a single session object, kept on the entity's charge info for later
            // screens to read.
            chargeEntity.getProfileSvc().getClient().post(context, chargeEntity.getBaseUrl() + "chargeSessions", entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {

                    if (charge.findViewById(R.id.stationStartChargeBtn) != null)
                        charge.findViewById(R.id.stationStartChargeBtn).setEnabled(true);
                    try {
                        JSONObject chargeSessions = new JSONObject(new String(bytes));
                        Log.e("Starting session", new String(bytes));
                        chargeEntity.getChargeInfo().chargeSession = chargeSessions;
                        // Only a PENDING reply moves forward; other statuses are stored and
                        // nothing else happens. A parse error shows the start-session error toast.
                        if (chargeEntity.getChargeInfo().chargeSession.getString("status").equals("PENDING")) {
                            dialog.dismiss();
                            // The status check is sent before the plug-in screen is drawn. Its
                            // reply arrives later and may replace that screen with the pending or
                            // charging view.
                            CheckForActiveChargeSessions(userId);
                            onProgressUpdate();
                        }
                    } catch (Exception e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        Log.e("map error", sw.toString());
                        dialog.dismiss();
                        Toast.makeText(charge.getApplicationContext(), charge.getApplicationContext().getString(R.string.chargeLblErrorStartingChargeSession), Toast.LENGTH_LONG).show();
                    }
                }

                // initViews runs before the plug-in layout is set, then the pending message from
                // the start reply is shown. A missing message sends the user back to the QR
                // screen.
                protected void onProgressUpdate() {
                    charge.initViews();
                    charge.setContentView(R.layout.plugincarlayout);
                    TextView plugintext = (TextView) charge.findViewById(R.id.plugInText);
                    try {
                        plugintext.setText(chargeEntity.getChargeInfo().chargeSession.getString("chargePendingMessage"));
                        plugintext.setTypeface(chargeEntity.getSansLight());
                    } catch (Exception e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        Log.e("plugin message error", sw.toString());
                        charge.loadQRscreen();
                    }

                }

                // A missing button, a body that is not JSON, or one without "error" throws into
                // the empty catch, and no toast appears.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    try {
                        dialog.dismiss();
                        charge.findViewById(R.id.stationStartChargeBtn).setEnabled(true);
                        Log.e(TAG, "OnFailure!" + new String(bytes), throwable);
                        JSONObject object = new JSONObject(new String(bytes));
                        onProgressUpdate(object.getString("error"));

                    } catch (Exception e) {
                    }
                }

                protected void onProgressUpdate(String... error) {
                    Toast.makeText(context, error[0], Toast.LENGTH_LONG).show();
                }

            });

        } catch (Exception e) {

        }
    }

    /**
     * Converts the session's start, end and disconnect times to epoch milliseconds and fills the
     * "time ago" rows according to status. Each server timestamp has the entity's offset string
     * appended before parsing, so the two together must form a full ISO timestamp without
     * milliseconds.
     */
    public void populateActivity(JSONObject chargeSession) {
        try {
            Long startTime;
            Long endTime;
            if (chargeSession.has("endTime")) {
                String tempStartTime = chargeSession.getString("startTime");
                tempStartTime = tempStartTime + chargeEntity.getTimeoffset();
                DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
                Date startTimeDate = parser.parseDateTime(tempStartTime).toDate();
                startTime = startTimeDate.getTime();
                String tempEndTime = chargeSession.getString("endTime");
                tempEndTime = tempEndTime + chargeEntity.getTimeoffset();
                Date endTimeDate = parser.parseDateTime(tempEndTime).toDate();
                endTime = endTimeDate.getTime();
            } else {
                String tempStartTime = chargeSession.getString("startTime");
                tempStartTime = tempStartTime + chargeEntity.getTimeoffset();
                DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
                Date startTimeDate = parser.parseDateTime(tempStartTime).toDate();
                startTime = startTimeDate.getTime();
                endTime = System.currentTimeMillis();
            }
            // DISCONNECTED with a disconnectedTime shows started, completed and disconnected rows.
            // DISCONNECTED without that field matches none of the branches and shows nothing.
            if (chargeSession.getString("status").equals("DISCONNECTED") && chargeSession.has("disconnectedTime")) {
                String tempEndTime = chargeSession.getString("disconnectedTime");
                tempEndTime = tempEndTime + chargeEntity.getTimeoffset();
                DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
                Date endTimeDate = parser.parseDateTime(tempEndTime).toDate();
                Long disconnectedEndTime = endTimeDate.getTime();
                // getTimeAway receives both the elapsed milliseconds and the original timestamp.
                chargeEntity.getStartedTimeAgo().setText(charge.getTimeAway(System.currentTimeMillis() - startTime, startTime));
                chargeEntity.getCompletedTimeAgo().setText(charge.getTimeAway(System.currentTimeMillis() - endTime, endTime));
                chargeEntity.getStartedLayout().setVisibility(View.VISIBLE);
                chargeEntity.getCompletedLayout().setVisibility(View.VISIBLE);
                chargeEntity.getDisconnectedTimeAgo().setText(charge.getTimeAway(System.currentTimeMillis() - disconnectedEndTime, disconnectedEndTime));
                chargeEntity.getDisconnectedLayout().setVisibility(View.VISIBLE);
            } else if (chargeSession.getString("status").equals("COMPLETED")) {
                chargeEntity.getTimeObject().completedSession = chargeSession;
                chargeEntity.getStartedTimeAgo().setText(charge.getTimeAway(System.currentTimeMillis() - startTime, startTime));
                chargeEntity.getCompletedTimeAgo().setText(charge.getTimeAway(System.currentTimeMillis() - endTime, endTime));
                chargeEntity.getStartedLayout().setVisibility(View.VISIBLE);
                chargeEntity.getCompletedLayout().setVisibility(View.VISIBLE);
                charge.loadDoneScreen(chargeSession);
            } else if (chargeSession.getString("status").equals("CHARGING")) {
                Log.e("Session", chargeSession.toString());
                chargeEntity.getStartedTimeAgo().setText(charge.getTimeAway(System.currentTimeMillis() - startTime, startTime));
                chargeEntity.getStartedLayout().setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Parse errors and missing views are logged only, so a partial set of rows may remain
            // visible.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("Error", sw.toString());

        }
    }


    /**
     * Reads the user's most recent session (limit 1) and routes on it: live charging screen and
     * minute poll, completion chain, pending wait with retries, or nothing when no session
     * matters. It is called after a start, on each poll and on each pending retry.
     */
    private void CheckForActiveChargeSessions(final String userId) {
        chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "chargeSessions?userId=" + userId + "&limit=" + 1, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int j, Header[] headers, byte[] bytes) {
                Log.e("responce", new String(bytes));
                try {
                    boolean loadChargeScreen = false;
                    JSONArray chargeSessions = new JSONArray(new String(bytes));

                    // The scan stops at the first session that fits a case, and with limit 1 there
                    // is at most one to look at anyway.
                    for (int i = 0; i < chargeSessions.length(); i++) {
                        JSONObject session = chargeSessions.getJSONObject(i);
                        if (chargeEntity.getTimeObject().completedSession != null && chargeEntity.getTimeObject().chargeSessionId.equals(session.getString("id"))) {
                        }
                        // A CHARGING session always wins and marks the charge active, and is also
                        // recorded as the completed-session candidate.
                        if (session.getString("status").equals("CHARGING")) {
                            chargeEntity.setActiveSession(true);
                            chargeEntity.getTimeObject().activeCharge = true;
                            loadChargeScreen = true;
                            active_session = session;
                            chargeEntity.getTimeObject().completedSession = session;
                            break;
                        } else if ((chargeEntity.getTimeObject().activeCharge && (session.getString("status").equals("COMPLETED") || session.getString("status").equals("DISCONNECTED"))) && chargeEntity.getTimeObject().chargeSessionId.equals(session.getString("id"))) {
                            chargeEntity.setActiveSession(false);
                            mHandler.removeCallbacks(mStatusChecker);
                            active_session = session;
                            chargeEntity.getTimeObject().stop = true;
                            break;
                        } else if ((pending_charge != null) && pending_charge.getString("id").equals(session.getString("id"))) {
                            pending_charge = session;
                            chargeEntity.getTimeObject().activeCharge = true;
                            chargeEntity.setActiveSession(false);
                            break;
                        } else if (session.getString("status").equals("PENDING")) {
                            chargeEntity.setActiveSession(false);
                            pending_charge = session;
                            chargeEntity.getTimeObject().activeCharge = true;
                            break;
                        }
                    }

                    // The charging screen is rebuilt only when this reply itself found CHARGING,
                    // even though active_session persists from earlier polls.
                    if (loadChargeScreen && active_session != null && active_session.getString("status").equals("CHARGING")) {
                        charge.setContentView(R.layout.charge_active_done);
                        charge.initViews();
                        // The hide-session button is hidden for guests and shown for everyone
                        // else, when the layout has it.
                        if (charge.findViewById(R.id.btnHideActiveSession) != null && chargeEntity.isGuestAccount().equals("1")) {
                            Button btnHideActiveSession = (Button) charge.findViewById(R.id.btnHideActiveSession);
                            btnHideActiveSession.setVisibility(View.GONE);
                        }else if (charge.findViewById(R.id.btnHideActiveSession) != null) {
                            Button btnHideActiveSession = (Button) charge.findViewById(R.id.btnHideActiveSession);
                            btnHideActiveSession.setVisibility(View.VISIBLE);
                        }
                        // The recorded id is what endChargeSession sends and what later polls
                        // match finished sessions against.
                        chargeEntity.getTimeObject().chargeSessionId = active_session.getString("id");
                        onProgressUpdate(active_session);
                        TextView status = ((TextView) charge.findViewById(R.id.chargingStatus));
                        status.setText(charge.getApplicationContext().getString(R.string.chargeLblCharging));
                        LinearLayout layout = (LinearLayout) charge.findViewById(R.id.chargingStatusLayout);
                        loadChargingscreen(charge, active_session.getString("startTime"));
                        // The first CHARGING reply starts the loop. Calling run directly sends one
                        // more check at once and posts the next one in 60 s, and the flag stops
                        // later replies from starting a second loop.
                        if (!handlerRunning) {
                            mStatusChecker.run();
                            handlerRunning = true;
                        }
                    } else if (active_session != null && (active_session.getString("status").equals("COMPLETED") || active_session.getString("status").equals("DISCONNECTED"))) {
                        Log.e("here", "done screen");

                        checkforCompleteChargeSessions(chargeEntity.getTimeObject().chargeSessionId, false);
                    } else if (pending_charge != null) {
                        charge.setContentView(R.layout.plugincarlayout);
                        charge.setContentView(R.layout.plugincarlayout);
                        TextView plugintext = (TextView) charge.findViewById(R.id.plugInText);
                        try {
                            // A session found on opening the screen has no start reply: its own message is shown.
                            plugintext.setText((chargeEntity.getChargeInfo().chargeSession != null ? chargeEntity.getChargeInfo().chargeSession : pending_charge).getString("chargePendingMessage"));
                            plugintext.setTypeface(chargeEntity.getSansLight());
                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            Log.e("plugin message error", sw.toString());
                            charge.loadQRscreen();
                        }

                        TextView plugTextView = (TextView) charge.findViewById(R.id.plugInText);

                        try {
                            plugTextView.setTypeface(chargeEntity.getSansLight());
                        } catch (Exception e) {
                        }
                        // Elapsed waiting time is measured from the pending session's startTime to
                        // now, using the same offset-joined parsing as elsewhere.
                        chargeEntity.getTimeObject().activeCharge = true;
                        String startTime = pending_charge.getString("startTime");
                        startTime = startTime + chargeEntity.getTimeoffset();
                        DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
                        Date d = parser.parseDateTime(startTime).toDate();
                        chargeEntity.getTimeObject().start_time = d.getTime();
                        chargeEntity.getTimeObject().end_time = System.currentTimeMillis();
                        chargeEntity.getTimeObject().currentTimeElapsed = chargeEntity.getTimeObject().end_time - chargeEntity.getTimeObject().start_time;

                        Log.e("time wating for charge", String.valueOf(chargeEntity.getTimeObject().currentTimeElapsed / (1000.0 * 60) % 60));
                        // The value is whole-plus-fractional minutes taken modulo 60. For example,
                        // 90,000 ms gives 1.5 and returns to the QR screen, while 60,000 ms gives
                        // 1.0 and retries; exactly 72,000 ms gives 1.2 and also gives up.
                        if (chargeEntity.getTimeObject().currentTimeElapsed / (1000.0 * 60) % 60 >= 1.2) {
                            Log.e("here", "in cancel");
                            charge.loadQRscreen();

                        } else {
                            // Each retry uses a fresh Handler on the current thread and re-enters
                            // this whole method after 2 s, so the plug-in screen is redrawn on
                            // every retry.
                            Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    CheckForActiveChargeSessions(userId);
                                }
                            };

                            handler.postDelayed(r, 2000);

                        }
                    } else {
                        // No matching session: only the first-opened flag is cleared, and the
                        // current screen stays.
                        Log.e("Loadqr", "LoadQR");
                        if (chargeEntity.isFirstOpened())
                            chargeEntity.setFirstOpened(false);
                    }

                } catch (Exception e) {
                    // Any error on this path, such as a missing field or an unparsable time, sends
                    // the user back to the QR screen.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("Error", sw.toString());
                    charge.loadQRscreen();
                }

            }

            // Formats the tracked elapsed time as HH:MM with hours wrapped at 24. For example,
            // 3,725,000 ms gives "01:02", and 90,000,000 ms (25 h) gives "01:00".
            public String timeBuilder() {
                long hours = (chargeEntity.getTimeObject().currentTimeElapsed / (3600 * 1000)) % 24;
                long minutes = (chargeEntity.getTimeObject().currentTimeElapsed / (60 * 1000)) % 60;
                String result = "";
                if (hours < 10)
                    result += "0";
                result += hours + ":";
                if (minutes < 10)
                    result += "0";
                result += minutes;
                return result;
            }

            // Shows the active layout, records start, now and elapsed on the time object, binds
            // the duration view and writes the formatted time. The posted check then cancels
            // pending poll runs when a stop was flagged.
            public void loadChargingscreen(Activity context, String startTime) {
                chargeEntity.getActiveChargeLayout().setVisibility(View.VISIBLE);
                DateTimeFormatter parser = ISODateTimeFormat.basicDateTimeNoMillis();
                startTime = startTime + chargeEntity.getTimeoffset();
                DateTimeFormatter parser2 = ISODateTimeFormat.dateTimeNoMillis();
                Date d = parser2.parseDateTime(startTime).toDate();
                chargeEntity.getTimeObject().start_time = d.getTime();
                chargeEntity.getTimeObject().end_time = System.currentTimeMillis();
                chargeEntity.getTimeObject().currentTimeElapsed = chargeEntity.getTimeObject().end_time - chargeEntity.getTimeObject().start_time;
                chargeEntity.getTimeObject().duration = (TextView) context.findViewById(R.id.duration);
                chargeEntity.getTimeObject().duration.setText(timeBuilder());
                // runOnUiThread runs the block at once when already on the UI thread and otherwise
                // posts it. The stop flag is cleared after use, so one flag cancels the poll once.
                charge.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Log.e("stop", String.valueOf(chargeEntity.getTimeObject().stop));
                            if (chargeEntity.getTimeObject().stop) {
                                mHandler.removeCallbacks(mStatusChecker);
                                chargeEntity.getTimeObject().stop = false;
                            }
                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            Log.e("thread error", sw.toString());
                        }
                    }
                });
            }

            // Fills the active-session summary: location, duration, cost, energy, miles and
            // payment method. populateActivity then fills the time rows. Errors in the summary
            // show a cannot-connect toast but do not skip the time rows.
            protected void onProgressUpdate(JSONObject chargeSession) {
                try {
                    JSONObject station = (JSONObject) chargeSession.get("station");
                    Log.e("station", station.toString());
                    Log.e("session", chargeSession.toString());
                    Log.e("stationadded", stationAdded + " ");
                    // The station id must be numeric, since Long.parseLong throws otherwise and
                    // the catch shows the toast.
                    if (station.has("id")) {
                        populateLocationInformation(station.getString("id"));
                        chargeEntity.getStationIdHolder().id = Long.parseLong(station.getString("id"));
                    }

                    // chargeDuration is in minutes, formatted by minuteTimeBuilder.
                    chargeEntity.getDuration().setText(minuteTimeBuilder(chargeSession.getInt("chargeDuration")));
                    if (chargeSession.has("amountPaid"))
                        chargeEntity.getChargeCost().setText(chargeEntity.getDecimalFormat().format(chargeSession.getDouble("amountPaid")));
                    if (chargeSession.has("energyDispensed")) {
                        chargeEntity.getPowerUsed().setText(chargeEntity.getDecimalFormat().format(chargeSession.getDouble("energyDispensed")));
                        // Miles are energy times the entity's miles-per-kWh factor; 10.0 kWh at
                        // 3.0 gives 30.0 before formatting.
                        chargeEntity.getMilesAdded().setText(chargeEntity.getDecimalFormat().format(chargeSession.getDouble("energyDispensed") * chargeEntity.getMilesPerKwh()));
                    }

                    // Subscribed sessions show the subscription label and skip the billing lookup
                    // entirely.
                    if (chargeSession.has("subscribed") && chargeSession.getBoolean("subscribed")) {
                        TextView paymentMethod = ((TextView) charge.findViewById(R.id.paymentMethod));
                        paymentMethod.setText(charge.getApplicationContext().getString(R.string.lblSubscriptionPlaceholder));

                    } else {
                        // Both stay null when the user has no billing list or an empty one.
                        String creditCardId = null;
                        String cardTypeName = null;

                        if (chargeSession.has("user")) {
                            JSONObject user = chargeSession.getJSONObject("user");
                            if (user.has("billingInfoList")) {
                                JSONArray billingInfoList = user.getJSONArray("billingInfoList");
                                if (billingInfoList.length() > 0) {
                                    JSONObject billing = (JSONObject) billingInfoList.get(0);
                                    creditCardId = billing.getString("id");
                                    String cardType = billing.getString("cardType");
                                    // Known card types map to their labels; any other type gets
                                    // the generic credit-card label.
                                    if (cardType.equals("VISA")) {
                                        cardTypeName = charge.getApplicationContext().getString(R.string.lblVisaPlaceholder);
                                    } else if (cardType.equals("MASTERCARD")) {
                                        cardTypeName = charge.getApplicationContext().getString(R.string.lblMasterCardPlaceholder);
                                    } else if (cardType.equals("DISCOVER")) {
                                        cardTypeName = charge.getApplicationContext().getString(R.string.lblDiscoverPlaceholder);
                                    } else if (cardType.equals("AMERICAN_EXPRESS")) {
                                        cardTypeName = charge.getApplicationContext().getString(R.string.lblAmexPlaceholder);
                                    } else {
                                        cardTypeName = charge.getApplicationContext().getString(R.string.chargeLblCreditCard);
                                    }

                                }
                            }


                            // The card label is shown only when the preferred billing id equals
                            // the first entry's id. Non-guests otherwise see the PayPal label,
                            // including when there is no card at all, and guests have the row
                            // hidden.
                            if (user.has("preferredBillingInfoId") && user.getString("preferredBillingInfoId").equals(creditCardId) && !chargeEntity.isGuestAccount().equals("1")) {
                                TextView paymentMethod = ((TextView) charge.findViewById(R.id.paymentMethod));
                                paymentMethod.setText(cardTypeName);
                            } else if (!chargeEntity.isGuestAccount().equals("1")) {
                                TextView paymentMethod = ((TextView) charge.findViewById(R.id.paymentMethod));
                                paymentMethod.setText(charge.getApplicationContext().getString(R.string.lblPayPalPlaceholder));
                            } else if (chargeEntity.isGuestAccount().equals("1")) {
                                TextView paymentMethod = ((TextView) charge.findViewById(R.id.paymentMethod));
                                paymentMethod.setVisibility(View.GONE);
                            }
                        }
                    }

                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("map error", sw.toString());
                    Toast.makeText(charge.getApplicationContext(), charge.getApplicationContext().getString(R.string.chargeLblCannotConnectToStation), Toast.LENGTH_LONG).show();
                }
                // Runs outside the try, so the time rows are filled even when the summary failed.
                populateActivity(chargeSession);
            }

            // Formats a minute count as HH:MM without wrapping hours. For example, 125 gives
            // "02:05", 5 gives "00:05" and 600 gives "10:00".
            public String minuteTimeBuilder(int duration) {
                long hours = duration / 60;
                long minutes = duration % 60;
                String result = "";
                if (hours < 10)
                    result += "0";
                result += hours + ":";
                if (minutes < 10)
                    result += "0";
                result += minutes;
                return result;

            }

            // Failures are swallowed after logging, and the current screen stays as it was.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    Log.e("Failure", "OnFailure!" + new String(bytes), throwable);
                    new JSONObject(new String(bytes));

                } catch (Exception e) {
                }
            }

        });
    }

    /**
     * Fetches the queue group and opens the queue screen when the user is the current driver or is
     * waiting. The reply is a single object whose organization is read before the error check, so
     * an error reply without one ends in the catch and returns to the QR screen.
     */
    public void checkForUserInQueue(final String userId) {
        Log.e("url async", chargeEntity.getBaseUrl() + "queueGroups");
        chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "queueGroups", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int j, Header[] headers, byte[] bytes) {
                try {
                    // Zero-based index of the user's last matching queue entry, which is passed to
                    // the queue screen.
                    int postion = 0;
                    boolean currentDriver = false;
                    boolean waitingInQueue = false;
                    Log.e("ququre repsonce", new String(bytes));
                    JSONObject queueGroup = new JSONObject(new String(bytes));
                    JSONObject org = queueGroup.getJSONObject("organization");

                    if (!queueGroup.has("error")) {
                        // currentDrivers is optional; without it only the queue array can mark the
                        // user as current.
                        JSONArray currentDriversArray = null;
                        try {
                            currentDriversArray = queueGroup.getJSONArray("currentDrivers");
                            Log.e("currentDriversArray", currentDriversArray.toString());
                        } catch (Exception e) {
                            Log.e("currentDriverArray", "none");
                        }
                        if (currentDriversArray != null)
                            for (int i = 0; i < currentDriversArray.length(); i++) {
                                JSONObject currentDriverItem = currentDriversArray.getJSONObject(i);
                                JSONObject user = currentDriverItem.getJSONObject("user");
                                Log.e("currentDrivers Users", user.toString());
                                // The numeric user id is turned into decimal text for the
                                // comparison, so 42 matches the stored id "42".
                                String currentDriverId = String.valueOf(Long.valueOf(user.getLong("id")));
                                if (currentDriverId.equals(userId)) {
                                    currentDriver = true;
                                    Log.e("currentDriver", "THIS IS CURRENT");
                                }

                            }


                        // The queue array is required; its absence throws and returns to the QR
                        // screen.
                        JSONArray queue = queueGroup.getJSONArray("queue");

                        for (int i = 0; i < queue.length(); i++) {
                            JSONObject driver = queue.getJSONObject(i);
                            JSONObject user = driver.getJSONObject("user");
                            if (user.getString("id").equals(userId)) {
                                // CURRENT marks the current driver, and CHARGING, COMPLETED and
                                // WAITING mean not waiting. Any other status counts as waiting,
                                // and the last matching entry decides both the flag and the
                                // position.
                                if (driver.getString("status").equals("CURRENT")) {
                                    currentDriver = true;
                                } else if (driver.getString("status").equals("CHARGING") || driver.getString("status").equals("COMPLETED") || driver.getString("status").equals("WAITING")) {
                                    Log.e("cahrging", currentDriver + " ");
                                    waitingInQueue = false;
                                    postion = i;
                                } else {
                                    waitingInQueue = true;
                                    postion = i;
                                }
                            }
                        }


                        Log.e("queue 1 repsonce", currentDriver + " ");
                        // The current-driver flag takes precedence over waiting. The queue screen
                        // opens with request code 2 for the activity's result handling.
                        if (currentDriver || waitingInQueue) {
                            Bundle queueBundle = new Bundle();
                            queueBundle.putString("org", org.getString("id"));
                            queueBundle.putString("queueId", queueGroup.getString("id"));
                            if (currentDriver)
                                queueBundle.putBoolean("currentDriver", true);
                            else if (waitingInQueue) {
                                queueBundle.putBoolean("currentlyInQueue", true);
                                queueBundle.putInt("position", postion);
                                Log.e("waiting", currentDriver + " ");
                            }
                            Intent i = new Intent(charge, QueueActivity.class);
                            i.putExtras(queueBundle);
                            charge.startActivityForResult(i, 2);
                        }


                        Log.e("queue new String(bytes)", new String(bytes));
                    }

                } catch (Exception e) {
                    // Any parse error or missing field is logged and the user goes back to the QR
                    // screen.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e("Error", sw.toString());

                    charge.loadQRscreen();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    Log.e("Failure", "OnFailure!" + new String(bytes), throwable);
                    new JSONObject(new String(bytes));

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Posts the station code and typed message to the plugin's URL appended to the base URL.
     * Errors while building the body are logged under a separate tag.
     */
    public void sendSnitchMessage(String stationId, String url, String m_Text) {
        JSONObject jsonParams = new JSONObject();
        try {

            Log.e("m_Text", m_Text);
            jsonParams.put("stationId", stationId);
            jsonParams.put("message", m_Text);
            StringEntity entity = new StringEntity(jsonParams.toString());
            final ProgressDialog redemptionDialog = new ProgressDialog(charge);
            redemptionDialog.setMessage(charge.getApplicationContext().getString(R.string.chargeLblSendingMessage));
            redemptionDialog.show();
            // The request is bound to the activity, with a JSON body sent as application/json.
            chargeEntity.getProfileSvc().getClient().post(charge, chargeEntity.getBaseUrl() + url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    redemptionDialog.dismiss();
                    Toast.makeText(charge.getApplicationContext(), charge.getApplicationContext().getString(R.string.chargeLblYourMessageHasBeenSent), Toast.LENGTH_LONG).show();
                }

                // Toasts the server's statusMessage; a body that is missing or not JSON is
                // swallowed.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    try {
                        Log.e("Failure", "OnFailure!" + new String(bytes), throwable);
                        JSONObject object = new JSONObject(new String(bytes));
                        onProgressUpdate(object.getString("statusMessage"));
                    } catch (Exception e) {
                    }
                }

                protected void onProgressUpdate(String... error) {
                    Toast.makeText(charge, error[0], Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("map error2", sw.toString());
        }
    }

    /**
     * Fetches one session by id and, 5 s later, either shows the completion summary or repeats the
     * fetch. Each fetch gets its own timer that cancels itself on its first run, so the chain
     * advances one request every 5 s until the session is COMPLETED or DISCONNECTED.
     */
    public void checkforCompleteChargeSessions(final String session_id, final boolean showLoading) {
        Log.e("here", "here");

        chargeEntity.getProfileSvc().getClient().get(chargeEntity.getBaseUrl() + "chargeSessions/" + session_id, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.e("responce", new String(bytes));
                JSONObject completedSession;
                try {


                    // The timer is also stored in a static field on ChargeEntity so that other
                    // code can reach and cancel the latest one.
                    final Timer t = new Timer();
                    ChargeEntity.timer = t;

                    completedSession = new JSONObject(new String(bytes));
                    chargeEntity.getTimeObject().completedSession = completedSession;
                    // Although scheduled at a fixed rate, a normal run cancels the timer. If the
                    // status read throws, cancel is skipped and the same timer fires again 5 s
                    // later.
                    t.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            charge.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {

                                        // A status other than COMPLETED or DISCONNECTED, or a new
                                        // fetch, starts another round with the same id.
                                        if (!chargeEntity.getTimeObject().completedSession.getString("status").equals("COMPLETED") && !chargeEntity.getTimeObject().completedSession.getString("status").equals("DISCONNECTED")) {
                                            checkforCompleteChargeSessions(session_id, false);
                                            t.cancel();
                                        } else {
                                            // The activeCharge flag is cleared after the summary,
                                            // so later polls stop matching finished sessions.
                                            onProgressUpdate(chargeEntity.getTimeObject().completedSession);
                                            chargeEntity.getTimeObject().activeCharge = false;
                                            t.cancel();
                                        }
                                    } catch (Exception e) {
                                        StringWriter sw = new StringWriter();
                                        PrintWriter pw = new PrintWriter(sw);
                                        e.printStackTrace(pw);
                                    }
                                }
                            });
                        }
                    }, 5000, 5000);
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    Log.e("Failure", "OnFailure!" + new String(bytes), throwable);
                    new JSONObject(new String(bytes));
                } catch (Exception e) {
                }
            }

            // Renders the completion state. endTime stays 0 when the session has none, and then
            // the completed-time row is left unchanged.
            protected void onProgressUpdate(JSONObject completedSession) {
                Long endTime = 0L;
                try {
                    DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();

                    if (completedSession.has("endTime")) {
                        String tempEndTime = completedSession.getString("endTime");
                        tempEndTime = tempEndTime + chargeEntity.getTimeoffset();
                        Date endTimeDate = parser.parseDateTime(tempEndTime).toDate();
                        endTime = endTimeDate.getTime();
                    }

                    // Guest accounts are logged out instead of shown the summary.
                    if (chargeEntity.isGuestAccount().equals("1")) {
                        charge.logoutGuest();
                    } else {
                        // Non-guests get the complete label, icon and colour; the stop button is
                        // swapped for the done button.
                        TextView chargeStatusText = ((TextView) charge.findViewById(R.id.chargingStatus));
                        LinearLayout chargingLayout = (LinearLayout) charge.findViewById(R.id.chargingStatusLayout);
                        ImageView chargingIcon = (ImageView) charge.findViewById(R.id.chargingStatusIcon);
                        chargeStatusText.setText(charge.getApplicationContext().getString(R.string.chargeLblChargeComplete));
                        chargingIcon.setImageResource(R.drawable.charge_completed_status_icon);
                        chargingLayout.setBackgroundColor(charge.getResources().getColor(R.color.arrow_color));
                        chargeEntity.getStopButton().setVisibility(View.GONE);
                        chargeEntity.getDoneButton().setVisibility(View.VISIBLE);
                        if (endTime != 0)
                            chargeEntity.getCompletedTimeAgo().setText(charge.getTimeAway(System.currentTimeMillis() - endTime, endTime));

                        chargeEntity.getCompletedLayout().setVisibility(View.VISIBLE);
                        // For a COMPLETED session, populateActivity also opens the done screen.
                        populateActivity(completedSession);
                    }

                } catch (Exception e) {

                }
            }

        });
    }

    /**
     * Ends a session off the main thread. The token and session id arrive as execute arguments, in
     * that order.
     */
    private class endChargeSession extends AsyncTask<String, Integer, String> {
        private String token;
        private String charegSessionId;
        ProgressDialog progressDialog;

        /**
         * The dialog uses the context kept on the entity's charge info, while its text comes from
         * the application context.
         */
        @Override
        protected void onPreExecute() {
            // ProgressDialog needs a window-bearing Activity context, so chargeInfo.context must
            // hold one when this task starts.
            progressDialog = ProgressDialog.show(chargeEntity.getChargeInfo().context, "", charge.getApplicationContext().getString(R.string.chargeLblEndingChargeSession));

        }

        @Override
        protected String doInBackground(String... key) {
            // Raises the worker thread's priority for the blocking stop call.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            GalsaNorApplication applicationContext = (GalsaNorApplication) charge.getApplicationContext();
            token = key[0];
            charegSessionId = key[1];
            // The charge service call blocks on this background thread. Its returned string is
            // expected to be a JSON object with a boolean "success".
            return chargeEntity.getChargeService().endSession(token, charegSessionId);
        }

        protected void onProgressUpdate() {
            charge.loadQRscreen();
            charge.initViews();

        }

        @Override
        protected void onPostExecute(String result) {
            // Every result closes the dialog, so a refused stop leaves the stop button usable.
            progressDialog.dismiss();
            try {
                // A result that is not JSON or lacks "success" is caught and discarded, leaving
                // the screen as it was.
                JSONObject stopSession = new JSONObject(result);
                // Only a successful stop starts the completion check.
                if (stopSession.getBoolean("success")) {
                    // Starts the 5-second completion chain for the stopped session.
                    checkforCompleteChargeSessions(charegSessionId, true);
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
            }
        }

    }
}
