/*
 * An ArrayAdapter of Station items that only passes the context and row text view resource id to
 * its superclass.
 */
package com.galsanor.listadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.galsanor.representations.Station;

public class StationAdapter extends ArrayAdapter<Station> {

	public StationAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

}
