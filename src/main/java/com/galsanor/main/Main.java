/*
 * Hosts four tabs (Charge, Stations, Profile, Support), each starting its own activity through an
 * Intent, and swaps each tab's icon between its active and inactive drawable as the selection
 * changes. addTab is what assigns the static mTabHost, so onCreate must add the tabs before it
 * reads that field. selectTab, unselectTab and onTabChanged find a tab by its position in the tab
 * widget, so they depend on the order in which onCreate adds the tabs. onResume and onPause report
 * this activity's visibility to GalsaNorApplication.
 */
package com.galsanor.main;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.galsanor.charge.Charge;
import com.galsanor.profile.Profile;
import com.galsanor.stations.Stations;
import com.galsanor.support.CallSupport;

public class Main extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Static and null until the first addTab call, which assigns it from getTabHost();
	 * onTabChanged assigns it again.
	 */
	public static TabHost mTabHost;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The order of these calls fixes the indices 0 to 3 used everywhere below. Only the Charge
        // tab is added with clear set to true.
        addTab("Charge", getResources().getDrawable(R.drawable.charge_unactive_tab), Charge.class, true);
        addTab("Stations", getResources().getDrawable(R.drawable.stations_unactive_tab), Stations.class, false);
        addTab("Profile", getResources().getDrawable(R.drawable.profile_unselected), Profile.class, false);
        addTab("Support", getResources().getDrawable(R.drawable.support_icon), CallSupport.class, false);
        // Gives every tab indicator the same background; onTabChanged repeats this on each
        // selection change.
        for(int i = 0 ; i<mTabHost.getTabWidget().getChildCount(); i++)
        {
        	mTabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.nav_bg_grad0));
        }
        // The listener is only registered at the end of onCreate, so this call does not reach
        // onTabChanged; the first set of icons is applied by hand just below.
        mTabHost.setCurrentTab(0);
        selectTab(0, getResources().getDrawable(R.drawable.charge_active_tab));
        unselectTab(1, getResources().getDrawable(R.drawable.stations_unactive_tab));
    	unselectTab(2, getResources().getDrawable(R.drawable.profile_unselected));
    	unselectTab(3, getResources().getDrawable(R.drawable.support_icon));
        mTabHost.setOnTabChangedListener(this);
	}

    /**
     * labelId only forms the tab tag, so "Charge" becomes "tabCharge"; the indicator itself shows
     * just the icon.
     */
    public void addTab(String labelId, Drawable icn, Class<?> content, boolean clear) {
        mTabHost = getTabHost();
        Intent intent = new Intent(this, content);
        TabHost.TabSpec spec = mTabHost.newTabSpec("tab" + labelId );
        // Inflated with the tab widget as parent so it gets that widget's layout params, but not
        // attached, because the TabHost adds it once the spec is added.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tablayout, getTabWidget(), false);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        icon.setImageDrawable(icn);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        if(clear)
        {
 		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        mTabHost.addTab(spec);
	}

	/**
	 * selectTab and unselectTab have the same body and differ only in the drawable each caller
	 * passes. Both cast child 0 of the indicator to ImageView, so the icon must stay the first
	 * child of the tablayout root.
	 */
	public void selectTab(int index,Drawable drw) {
		 ImageView image = (ImageView) ((ViewGroup) getTabHost().getTabWidget().getChildAt(index)).getChildAt(0);
		 image.setImageDrawable(drw);
	}
	public void unselectTab(int index,Drawable drw) {
		 ImageView image = (ImageView) ((ViewGroup) getTabHost().getTabWidget().getChildAt(index)).getChildAt(0);
		 image.setImageDrawable(drw);
	}

	@Override
	public void onTabChanged(String tabId) {
		 mTabHost =getTabHost();
		 for(int i = 0 ; i<mTabHost.getTabWidget().getChildCount(); i++)
	        {
	        	mTabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.nav_bg_grad0));
	        	if(mTabHost.getTabWidget().getChildAt(0).isSelected())
	        	{
	        		selectTab(0, getResources().getDrawable(R.drawable.charge_active_tab));
	        		unselectTab(1, getResources().getDrawable(R.drawable.stations_unactive_tab));
	            	unselectTab(2, getResources().getDrawable(R.drawable.profile_unselected));
	            	unselectTab(3, getResources().getDrawable(R.drawable.support_icon));
	        	}
	        	else if(mTabHost.getTabWidget().getChildAt(1).isSelected())
	        	{
	        		selectTab(1, getResources().getDrawable(R.drawable.stations_active_tab));
	        		unselectTab(0, getResources().getDrawable(R.drawable.charge_unactive_tab));
	            	unselectTab(2, getResources().getDrawable(R.drawable.profile_unselected));
	            	unselectTab(3, getResources().getDrawable(R.drawable.support_icon));
	        	}
	        	else if(mTabHost.getTabWidget().getChildAt(2).isSelected())
	        	{
	        		selectTab(2, getResources().getDrawable(R.drawable.profile_selected));
	        		unselectTab(0, getResources().getDrawable(R.drawable.charge_unactive_tab));
	        		unselectTab(1, getResources().getDrawable(R.drawable.stations_unactive_tab));
	            	unselectTab(3, getResources().getDrawable(R.drawable.support_icon));
	        	}
	        	else if(mTabHost.getTabWidget().getChildAt(3).isSelected())
	        	{
	        		 // Support selection: the other three get their inactive icons and tab 3 gets
	        		 // its selected drawable.
	        		 unselectTab(2, getResources().getDrawable(R.drawable.profile_unselected));
	        		 unselectTab(0, getResources().getDrawable(R.drawable.charge_unactive_tab));
	        		 unselectTab(1, getResources().getDrawable(R.drawable.stations_unactive_tab));
	        		 selectTab(3, getResources().getDrawable(R.drawable.supprt_icon_selected));
	        	}
	        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so the application receives one call for each
		// visibility change.
		GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}
}
