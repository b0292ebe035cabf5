/*
 * Hosts four activities as tabs in one TabHost: Home, AddressGroup, PublicGroup and ScheduleList.
 * The tab change listener swaps the tab bar background for each tab, and choosing the first tab
 * finishes this activity.
 */
package com.calvidex.ima.group;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidex.ima.Home;
import com.calvidex.ima.R;
import com.calvidex.ima.memo.ScheduleList;

public class SubTab extends TabActivity {
	TabHost.TabSpec spec;
	private TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ima_tab);
		tabHost = getTabHost();
		tabHost.getTabWidget().setBackgroundResource(R.drawable.privatetab);

		// Each tab launches its activity from an explicit Intent and uses a MyTabView indicator
		// with the same placeholder label.
		Intent intent = new Intent().setClass(this, Home.class);
	    spec = tabHost.newTabSpec("tab_1").setIndicator(new MyTabView(this, "a")).setContent(intent);
	    tabHost.addTab(spec);

		intent = new Intent().setClass(this, AddressGroup.class);
	    spec = tabHost.newTabSpec("tab_2").setIndicator(new MyTabView(this, "a")).setContent(intent);
	    tabHost.addTab(spec);

		intent = new Intent().setClass(this, PublicGroup.class);
	    spec = tabHost.newTabSpec("tab_3").setIndicator(new MyTabView(this, "a")).setContent(intent);
	    tabHost.addTab(spec);

		intent = new Intent().setClass(this, ScheduleList.class);
	    spec = tabHost.newTabSpec("tab_4").setIndicator(new MyTabView(this, "a")).setContent(intent);
	    tabHost.addTab(spec);
	    
	    // Opens on the second tab (index 1, AddressGroup) rather than on Home.
	    tabHost.setCurrentTab(1);
	    
	    // Registered after setCurrentTab, so the initial selection of tab_2 does not run this
	    // listener, and the bar keeps the background set above.
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		    public void onTabChanged(String tabId) {
	    		if (tabId == "tab_1") {
	    			tabHost.getTabWidget().setBackgroundResource(R.drawable.privatetab);
	    			// Selecting the Home tab finishes this activity rather than keeping Home
	    			// inside the tab host.
	    			finish();
	    		}
	    		else if (tabId == "tab_2") {
	    			tabHost.getTabWidget().setBackgroundResource(R.drawable.privatetab);
	    		}
	    		else if (tabId == "tab_3") {
	    			tabHost.getTabWidget().setBackgroundResource(R.drawable.online);
	    		}
	    		else if (tabId == "tab_4") {
	    			tabHost.getTabWidget().setBackgroundResource(R.drawable.schedule);
	    		}
	    	}
	    });
	}
	
	/**
	 * Indicator used for every tab; it only wraps a single TextView in a vertical layout.
	 */
	private class MyTabView extends LinearLayout {

	    public MyTabView(Context context, String label) {
	        super(context);

	        // Tab label view (label kept as tag, no visible text)
	        TextView tv = new TextView(context);
	        tv.setTag(label);
	        tv.setGravity(Gravity.CENTER_HORIZONTAL);
	        
	        setOrientation(LinearLayout.VERTICAL);
	        addView(tv);
	    }
	}
}
