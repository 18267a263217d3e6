/*
 * Re-registers this device for push notifications with a REST backend, as one fixed chain of
 * steps. getContacts fetches the user's contacts and sends an asynchronous DELETE for every
 * contact whose uri contains "androidpush". It then starts RegisterDeviceId, which obtains an
 * InstanceID token and stores it in the "com.galsanor" preferences under "isRegisteredForPush".
 * That task's onPostExecute starts createPushContact, which posts an "androidpush:<token>"
 * contact; a response with an "id" starts updateNotifications, which subscribes that contact to
 * three charge-session events. The inner tasks share the outer baseUrl, userId and requestService,
 * and the deletes are dispatched but not awaited before registration begins.
 */
package com.galsanor.asynctasks;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.services.NotificationService;
import com.galsanor.services.RequestService;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTasks {
    RequestService requestService;
    Context context;
    private String baseUrl;
    private Long userId;
    SharedPreferences prefs;


    /**
     * baseUrl is joined directly to "users/...", so it must end with a slash; for example, a base
     * ending in "api/" with userId 42 gives "api/users/42/contacts".
     */
    public NotificationTasks(Context appContext, RequestService service, Long userid, String baseUrl ){

        context = appContext;
        requestService = service;
        this.userId = userid;
        this.baseUrl = baseUrl;
        // This is the same preferences file that RegisterDeviceId later writes the push token
        // into.
        prefs = appContext.getSharedPreferences(
                "com.galsanor", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getVersionCode(Context context) {
        // The version code stays 0 when the package lookup throws NameNotFoundException, so
        // callers get 0 instead of an exception.
        int versionCode = 0;
        try {
            // A ComponentName built from a Context takes that context's package name, so the
            // lookup is for the calling app's own package.
            ComponentName comp = new ComponentName(context, context.getClass());
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Sends DELETE users/{userId}/contacts/{contactId} and only logs the outcome; nothing reports
     * back when the call finishes, so getContacts cannot put later steps after it.
     */
    public void deleteContactId(String contactId){
        Log.e("Deleting", contactId);
        requestService.getClient().delete(baseUrl + "users/" + userId + "/contacts/" + contactId,
                new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // A success with no body is logged as an empty string instead of throwing.
                String response = bytes == null ? "" : new String(bytes);
                Log.e("responce",response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // The toast is shown first; if bytes is null, the String constructor throws and
                // the empty catch skips the remaining logging.
                try {
                    Toast.makeText(context, context.getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
                    Log.e("OnFailure!", new String(bytes));
                    StringWriter errors = new StringWriter();
                    error.printStackTrace(new PrintWriter(errors));
                    Log.e("Error", errors.toString());
                }
                catch (Exception e){
                }
            }
				});

    }

    /**
     * Starts the whole re-registration chain; when this request fails, no device registration is
     * attempted at all.
     */
    public void getContacts(){

        Log.e("notification tasks", baseUrl + "users/" + userId + "/contacts" );
        requestService.getClient().get(baseUrl + "users/" + userId + "/contacts", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                ArrayList<String> deleteContactList = new ArrayList<String>();
                try {
                    // Expects a top-level JSON array of objects that each have "uri" and "id". For
                    // example, {"id":"7","uri":"androidpush:abc"} queues id 7 for deletion, while
                    // a contact whose uri lacks that text is kept.
                    JSONArray contacts = new JSONArray(response);
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject tempcontact = (JSONObject) contacts.get(i);
                        if (tempcontact.getString("uri").contains("androidpush")) {
                            Log.e("adding Delete", tempcontact.getString("id"));
                            deleteContactList.add(tempcontact.getString("id"));
                        }
                    }
                }catch (org.json.JSONException ex) {
                    // A parse error part-way through keeps the ids gathered so far; those are
                    // still deleted and registration still runs.
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                }

                for (String contact : deleteContactList) {
                    deleteContactId(contact);
                }
                // Registration starts right after the deletes are dispatched, so the new push
                // contact can be created while old ones are still being removed.
                RegisterDeviceId registerDeviceId = new RegisterDeviceId(context);
                registerDeviceId.execute();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // Same handling as in deleteContactId: the toast always shows, and a null body
                // ends the logging early.
                try {
                    Toast.makeText(context, context.getString(R.string.lblInputError), Toast.LENGTH_LONG).show();
                    Log.e("OnFailure!", new String(bytes));
                    StringWriter errors = new StringWriter();
                    error.printStackTrace(new PrintWriter(errors));
                    Log.e("Error", errors.toString());
                }
                catch (Exception e)
                {

                }
            }
				});



    }

    /**
     * Runs once createPushContact has a contact id, and sends a subscription list for that contact
     * through NotificationService.updateSubScriptions on a background thread.
     */
    private class updateNotifications extends AsyncTask<String, Integer, String> {

        NotificationService notificationObject;
        String token;
        String pushContactId;
        Long userId;

        updateNotifications(Context context, String contactId,Long userId, String token ){
            pushContactId = contactId;
            this.userId = userId;
            notificationObject = new NotificationService(context);
            this.token = token;
        }

        @Override
        protected String doInBackground(String... params) {

            String response = "";
            try {
                // The three entries differ only in subscriptionType; each has "remove" as the
                // string "false", organizationId, locationId and stationId of 0, and the user's
                // id.
                JSONArray tempSubList = new JSONArray();

                JSONObject tempSubscription = new JSONObject();
                tempSubscription.put("remove","false");
                tempSubscription.put("subscriptionType", "CHARGE_SESSION_STARTED");
                tempSubscription.put("organizationId",0);
                tempSubscription.put("locationId",0);
                tempSubscription.put("stationId",0);
                tempSubscription.put("userId",userId);

                tempSubList.put(tempSubscription);

                JSONObject tempSubscription1 = new JSONObject();
                tempSubscription1.put("remove","false");
                tempSubscription1.put("subscriptionType","CHARGE_SESSION_STOPPED");
                tempSubscription1.put("organizationId",0);
                tempSubscription1.put("locationId",0);
                tempSubscription1.put("stationId",0);
                tempSubscription1.put("userId",userId);

                tempSubList.put(tempSubscription1);

                JSONObject tempSubscription2 = new JSONObject();
                tempSubscription2.put("remove","false");
                tempSubscription2.put("subscriptionType","CHARGE_SESSION_STOPPED_WITH_FAULT");
                tempSubscription2.put("organizationId",0);
                tempSubscription2.put("locationId",0);
                tempSubscription2.put("stationId",0);
                tempSubscription2.put("userId",userId);

                tempSubList.put(tempSubscription2);

                // Any exception while building or sending leaves response as "", which
                // onPostExecute then fails to parse.
                response = notificationObject.updateSubScriptions(baseUrl, token,userId,pushContactId,tempSubList);

            } catch (Exception ex) {
                StringWriter errors = new StringWriter();
                ex.printStackTrace(new PrintWriter(errors));
            }
            return (response);
        }


        @Override
        protected void onPostExecute(String array) {
            try {

                // Only checks that the response parses as a JSON array; the result is not kept,
                // and a parse error shows nothing to the user.
                new JSONArray(array);

            } catch (org.json.JSONException ex) {
                StringWriter errors = new StringWriter();
                ex.printStackTrace(new PrintWriter(errors));

            }

        }


    }

    /**
     * Fetches the push token off the main thread and passes it to createPushContact through
     * preferences rather than through the task result.
     */
    private class RegisterDeviceId extends AsyncTask<String, Integer, String> {
        Context context;
        SharedPreferences prefs;


        RegisterDeviceId(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            // prefs is assigned before the try because onPostExecute reads it; it is therefore set
            // even when the token request fails.
            prefs = context.getSharedPreferences(
                    "com.galsanor", Context.MODE_PRIVATE);
            String msg = "";
            try {
                InstanceID instanceID = InstanceID.getInstance(context);
                // getToken blocks on the network, which is why it runs in doInBackground; the
                // sender id comes from a string resource and "GCM" is the scope.
                String tempRegid = instanceID.getToken(context.getString(R.string.sender_id), "GCM", null );
                Log.e("new regId", "received");
                msg = "Device registered, registration id=" + tempRegid;
                // commit() writes synchronously, so the value is stored before onPostExecute reads
                // it back.
                prefs.edit().putString("isRegisteredForPush",tempRegid).commit();
            } catch (IOException ex) {
                msg = context.getString(R.string.loginLblError) + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // The token is read back from preferences, not from msg. After an IOException this is
            // the previously stored token, or "" if none, giving a uri of just "androidpush:". The
            // auth token comes from requestService and userId from the outer class.
            RegisterDeviceId.createPushContact createPushContact = new RegisterDeviceId.createPushContact(context,requestService.getToken(),userId,prefs.getString("isRegisteredForPush",""));
            createPushContact.execute();
        }

        /**
         * Nested inside RegisterDeviceId so that task's onPostExecute can create it; it still
         * reads the outer baseUrl.
         */
        private class createPushContact extends AsyncTask<String, Integer, String> {

            NotificationService notificationObject;
            String token;
            String regId;
            Long userId;
            Context context;

            createPushContact(Context context, String token,Long userId, String regId) {
                this.context = context;
                notificationObject = new NotificationService(context);
                this.token = token;
                this.userId = userId;
                this.regId = regId;
            }

            @Override
            protected String doInBackground(String... key) {

                String response = "";
                try {
                    JSONObject tempContact = new JSONObject();
                    // Uses the same "androidpush" prefix that getContacts matches, so a contact
                    // created here is deleted by the next getContacts run.
                    tempContact.put("uri","androidpush:" + regId );
                    response = notificationObject.createContact(baseUrl, token, userId,tempContact);
                } catch (Exception ex) {
                    // A failure leaves response empty; onPostExecute then hits the JSONException
                    // branch and shows the push error toast.
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                }
                return (response);
            }


            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject contactObject = new JSONObject(response);
                    Log.e("push contact object", contactObject.toString());
                    // A response without "id" shows the push error toast. An empty or malformed
                    // response throws JSONException instead and shows it too.
                    if (contactObject.has("id")) {
                        String contactId = contactObject.getString("id");
                        //add subscribtions
                        updateNotifications addSubs = new updateNotifications(context, contactId, userId, token);
                        // The same auth token and userId carry on into the subscription task.
                        addSubs.execute();
                    } else {
                        Toast.makeText(context, context.getString(R.string.loginLblPushNotificationsError), Toast.LENGTH_LONG).show();
                    }

                } catch (org.json.JSONException ex) {
                    Toast.makeText(context, context.getString(R.string.loginLblPushNotificationsError), Toast.LENGTH_LONG).show();
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));

                }

            }


        }

    }
}
