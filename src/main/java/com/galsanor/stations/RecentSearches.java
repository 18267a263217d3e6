/*
 * Keeps a short list of recent keyword searches in private shared preferences, stored as a JSON
 * array string, and shows that list on a screen. remember() is the write path: it trims the
 * keyword, loads the stored list through load(), drops any case-insensitive copy, puts the keyword
 * at index 0 and writes back at most MAX_SEARCHES entries. The activity reads the list once in
 * onCreate, so a search remembered while this screen is open appears only when it is created
 * again. Tapping a row opens the list view for that keyword, and both the back button and a back
 * press slide the screen out to the right.
 */
package com.galsanor.stations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The keyword searches made on this device, newest first. Stations records each one with
 * remember(); a tap shows that search's results in the list view.
 */
public class RecentSearches extends Activity implements View.OnClickListener {

	/**
	 * Preference file and key shared by remember() and load(); changing either one hides the
	 * searches already stored.
	 */
	private static final String PREFS = "com.galsanor";
	private static final String KEY = "recentSearches";
	/**
	 * The cap is applied only when writing, so load() returns whatever the stored array holds.
	 */
	private static final int MAX_SEARCHES = 10;
	private String sans_light = "OpenSansLight.ttf";
	private List<String> searches;

	/**
	 * Puts the keyword first in the stored list, dropping an earlier copy and the oldest beyond
	 * MAX_SEARCHES.
	 */
	public static void remember(Context context, String keyword) {
		// Null, empty and all-space keywords return early and leave the stored list unchanged.
		if (keyword == null || keyword.trim().isEmpty()) {
			return;
		}
		String search = keyword.trim();
		List<String> list = load(context);
		// Walks backwards so that remove(i) does not shift entries not yet checked; e.g. stored
		// ["Pike", "pike"] with keyword "PIKE" loses both, and the new spelling then goes first.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).equalsIgnoreCase(search)) {
				list.remove(i);
			}
		}
		list.add(0, search);
		JSONArray array = new JSONArray();
		// Copies only the first MAX_SEARCHES entries, so with 10 stored and a new keyword added,
		// the eleventh (the oldest) is dropped.
		for (int i = 0; i < list.size() && i < MAX_SEARCHES; i++) {
			array.put(list.get(i));
		}
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY, array.toString()).commit();
	}

	static List<String> load(Context context) {
		List<String> list = new ArrayList<String>();
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			// A missing key reads as "[]" and gives an empty list; text that does not parse as a
			// JSON array also gives an empty list, because the exception is swallowed.
			JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
		}
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recentsearches);
		Typeface sansLight = Typeface.createFromAsset(getApplicationContext().getAssets(), sans_light);
		TextView backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		backButton.setTypeface(sansLight);

		// The adapter wraps this same list object and the click listener indexes it by position,
		// so rows and keywords stay aligned.
		searches = load(getApplicationContext());
		ListView list = (ListView) findViewById(R.id.recentSearchesList);
		list.setEmptyView(findViewById(R.id.noRecentSearches));
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.recentsearches_row, R.id.recentSearchText, searches));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same extras Stations gives the list view for a keyword search, with the
				// default filters.
				Intent openListView = new Intent(getApplicationContext(), MapListView.class);
				openListView.putExtra("filtersEntity", new SearchFiltersEntity());
				openListView.putExtra("keyword", searches.get(position));
				openListView.putExtra("isInSearch", true);
				startActivity(openListView);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Comes after super.onBackPressed(), which finishes the activity, so the slide applies to
		// that finish.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused() in onPause, so the application is told of every resume and
		// pause of this screen.
		GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}
}
