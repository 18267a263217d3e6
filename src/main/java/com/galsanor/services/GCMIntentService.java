/*
 * Handles incoming GCM messages by turning a message payload into a status-bar notification that
 * opens MyActivity when tapped. A payload with a "message" key is first flattened into "key:value"
 * lines. If any line contains "default=", the text after the last '=' is shown at once. Otherwise
 * the payload's "userId" must equal the UserId of the active row in the Authentication table
 * before its "message" text is shown. Payloads without "message" are only logged, and every call
 * ends by logging the sender and the message.
 */
package com.galsanor.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.db.DatabaseHelper;
import com.google.android.gms.gcm.GcmListenerService;

public class GCMIntentService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";


    @Override
    public void onMessageReceived(String from, Bundle data) {
       Log.i("ExternalReceiver", "onReceive");
       Log.e("Data", "data");

        // Only payloads with a "message" key can produce a notification; all others fall through
        // to the log-only branch below.
        if (data.containsKey("message"))
        {
            StringBuilder joined = new StringBuilder();
            for (String key : data.keySet()) {
                // Each entry becomes "key:value", so key alert with value default=Hi yields the
                // line "alert:default=Hi"; non-string values print as null because getString
                // returns null for them.
                String value = String.format("%s:%s", key, data.getString(key));
                joined.append(value + "\n");
            }
            // check to see if shows default= if yes than show notification bar

            if(joined.toString().contains("default="))
            {
                PendingIntent contentIntent = PendingIntent.getActivity( this, 0, new Intent(this, MyActivity.class), 0 );
                // The shown text is everything after the last '=' in all joined lines, so for the
                // single line "alert:default=Hi\n" it is "Hi\n", trailing newline included.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this )
                        .setSmallIcon( R.drawable.push_notification_icon )
                        .setContentTitle( "EV Connect" )
                        .setContentIntent( contentIntent )
                        .setPriority( NotificationCompat.PRIORITY_HIGH )
                        .setContentText( joined.substring( joined.lastIndexOf( "=" ) + 1)).setDefaults( Notification.DEFAULT_ALL ) ;

                NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
                // Both branches post with id 0, so each new notification replaces the one this
                // service posted before.
                mNotificationManager.notify( 0, mBuilder.build() );

            }
            else
                if( data.containsKey( "message" ) )
                {
                    // check to see if the user id is the one logged in
                    // and if it is than sends notification
                    // else ignore intent

                    DatabaseHelper dbHelper = new DatabaseHelper( this );

                    SQLiteDatabase db = dbHelper.getReadableDB();
                    Cursor cur = db.rawQuery( "Select * from Authentication where Active=1", new String[]{} );

                    // Stays empty when no active row exists, and that suppresses the notification
                    // below.
                    String id = "";
                    // Only the first active row is read if several match.
                    if( cur.moveToFirst() )
                        id = cur.getString( cur.getColumnIndex( "UserId" ) );


                    dbHelper.close();

                    cur.close();

                    // only notify if someone is logged in and the user id matches
                    if( !id.isEmpty() && id.equals( data.getString( "userId" ) ) )
                    {
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                new Intent( this, MyActivity.class ), 0);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this ).setSmallIcon( R.drawable.push_notification_icon )
                                .setContentTitle( "EV Connect" )
                                .setContentIntent( contentIntent )
                                .setPriority( NotificationCompat.PRIORITY_HIGH )
                                .setContentText( data.getString( "message" ) ).setDefaults( Notification.DEFAULT_ALL ) ;

                        NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
                        mNotificationManager.notify( 0, mBuilder.build() );
                    }
                }

        }
        else
        {
            Log.e("open","app is opened");
        }


        // Runs for every payload; message is null when the key is absent.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
    }

}
