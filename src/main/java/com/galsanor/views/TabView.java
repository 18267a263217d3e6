/*
 * Builds a centered vertical tab label holding a single TextView with the given text in dark blue
 * at size 14, padded 5 pixels at the bottom.
 */
package com.galsanor.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabView extends LinearLayout {

	TextView tv;
	ImageView iv;

	@SuppressWarnings("deprecation")
	TabView(Context c, String s)
	{
		super(c);
		this.setGravity(Gravity.CENTER);
		
		tv = new TextView(c);
		tv.setText(s);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setTextColor(Color.parseColor("#2B547E"));
		tv.setTextSize(14);
		tv.setPadding(0, 0, 0, 5);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(tv);
	}
}
