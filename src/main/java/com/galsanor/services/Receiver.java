/*
 * Turns push extras into the same "EV Connect" notification as the GCM listener service, opening
 * MyActivity when tapped. It stays silent while the app's activity is visible, unless the
 * "message" extra mentions "queue". Otherwise the extras are flattened into "key:value" lines. A
 * line containing "default=" shows the text after the last '='. A plain "message" is shown only
 * when its "userId" matches the active user in the Authentication table.
 */
package com.galsanor.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galsanor.EV_Connect.MyActivity;
import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.db.DatabaseHelper;

public class Receiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {

        Bundle extras = intent.getExtras();

        // For example, with the activity visible, "queue position updated" still notifies while
        // "session started" is only logged; with the activity hidden, every broadcast goes on to
        // the checks below.
        if( GalsaNorApplication.isActivityVisible() && ( !extras.containsKey( "message" ) || !extras.getString( "message" ).contains( "queue" ) ) )
        {
            // app is open
            Log.e( "open", "app is opened" );
        }
        else
        {
            // app is not opened
            StringBuilder data = new StringBuilder();
            for( String key : extras.keySet() )
            {
                // Non-string extras print as null, since getString returns null for them.
                String value = String.format( "%s:%s", key, extras.getString( key ) );
                data.append( value + "\n" );
            }

            // check to see if shows default= if yes than show notification bar

            if( data.toString().contains( "default=" ) )
            {
                PendingIntent contentIntent = PendingIntent.getActivity( context, 0, new Intent( context, MyActivity.class ), 0 );
                // Same text rule as the GCM service: the shown text is everything after the last
                // '=' across all joined lines.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context )
                        .setSmallIcon( R.drawable.push_notification_icon )
                        .setContentTitle( "EV Connect" )
                        .setContentIntent( contentIntent )
                        .setPriority( NotificationCompat.PRIORITY_HIGH )
                        .setContentText( data.substring( data.lastIndexOf( "=" ) + 1 ) ).setDefaults( Notification.DEFAULT_ALL );

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
                // Id 0 is shared with the other branch and with the GCM service, so each post
                // replaces the previous notification.
                mNotificationManager.notify( 0, mBuilder.build() );

            }
            else
                if( extras.containsKey( "message" ) )
                {
                    // check to see if the user id is the one logged in
                    // and if it is than sends notification
                    // else ignore intent

                    DatabaseHelper dbHelper = new DatabaseHelper( context );

                    SQLiteDatabase db = dbHelper.getReadableDB();
                    Cursor cur = db.rawQuery( "Select * from Authentication where Active=1", new String[]{} );

                    // An empty id means nobody is logged in and leads to the early return below.
                    String id = "";
                    // Only the first active row is used.
                    if( cur.moveToFirst() )
                        id = cur.getString( cur.getColumnIndex( "UserId" ) );


                    dbHelper.close();

                    cur.close();

                    // if no one is logged in or the user id does not match, just return
                    if( id.isEmpty() || !id.equals( extras.getString( "userId" ) ) )
                        return;

                    // Reached only for the logged-in user's own messages; the "message" extra
                    // becomes the body text.
                    PendingIntent contentIntent = PendingIntent.getActivity( context, 0, new Intent( context, MyActivity.class ), 0 );
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context ).setSmallIcon( R.drawable.push_notification_icon )
                            .setContentTitle( "EV Connect" )
                            .setContentIntent( contentIntent )
                            .setPriority( NotificationCompat.PRIORITY_HIGH )
                            .setContentText( extras.getString( "message" ) ).setDefaults( Notification.DEFAULT_ALL );

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
                    mNotificationManager.notify( 0, mBuilder.build() );
                }

        }
    }
}
