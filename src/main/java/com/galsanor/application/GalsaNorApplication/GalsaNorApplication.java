package com.galsanor.application.GalsaNorApplication;

import android.app.Application;

import com.galsanor.R;

/**
 * The application object. Holds the REST base URL (ends with "/"), the zone offset appended to the
 * server's zone-less timestamps, and whether one of the app's screens is in front.
 */
public class GalsaNorApplication extends Application
{
	private static boolean activityVisible;

	public String getRest_url() {
		return getString(R.string.rest_url);
	}

	public String getTime_offset() {
		// The server sends times in UTC.
		return "+00:00";
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
