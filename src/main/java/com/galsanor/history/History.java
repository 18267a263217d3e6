/*
 * Activity that only runs the base onCreate and sets no layout or views.
 */
package com.galsanor.history;

import android.app.Activity;
import android.os.Bundle;

public class History extends Activity{
	   @Override
	    public void onCreate(Bundle savedInstanceState) {

	    	super.onCreate(savedInstanceState);
	    }
}
