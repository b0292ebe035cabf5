/*
 * Hosts four tabs, each running its own activity: Home, MyProfile, GetCurationMe and
 * RequestedFriend, opening on the second. The tab indicators are empty views, so the look of the
 * tab bar comes from its background drawable, which the change listener swaps for each tab.
 * Choosing the first tab closes this activity.
 */
package com.calvidex.ima.user;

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

public class SubTab extends TabActivity {
	TabHost.TabSpec spec;
	 private TabHost tabHost;   
	
	public void onCreate(Bundle savedInstanceState) {
		
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.ima_tab);
		 
		 tabHost = getTabHost();
		 
		 // Matches tab_2, the tab shown at start: setCurrentTab(1) runs before the listener is
		 // attached, so it doesn't set the background itself.
		 tabHost.getTabWidget().setBackgroundResource(R.drawable.myinfo); 
		 
		 Intent intent = new Intent().setClass(this, Home.class);		 
		 spec = tabHost.newTabSpec("tab_1").setIndicator(new MyTabView(this,"")).setContent(intent);
		 tabHost.addTab(spec);
		  
		 intent = new Intent().setClass(this, MyProfile.class);		 
		 spec = tabHost.newTabSpec("tab_2").setIndicator(new MyTabView(this,"a")).setContent(intent);
		 tabHost.addTab(spec);
		 
		 intent = new Intent().setClass(this, GetCurationMe.class);		 
		 spec = tabHost.newTabSpec("tab_3").setIndicator(new MyTabView(this,"a")).setContent(intent);
		 tabHost.addTab(spec);
		 
		 intent = new Intent().setClass(this, RequestedFriend.class);		 
		 spec = tabHost.newTabSpec("tab_4").setIndicator(new MyTabView(this,"a")).setContent(intent);
		 tabHost.addTab(spec);
		 
		 this.tabHost.setCurrentTab(1);
		 
		 tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
	 @Override
	 public void onTabChanged(String tabId) {

		 // tab_1 and tab_2 share one background, tab_3 and tab_4 each have their own.
		 if (tabId == "tab_1") {
			 SubTab.this.tabHost.getTabWidget().setBackgroundResource(R.drawable.myinfo);
			 finish();
			 
			 
		 } else if (tabId == "tab_2") {
			 SubTab.this.tabHost.getTabWidget().setBackgroundResource(R.drawable.myinfo);
		 } else if (tabId == "tab_3") {
			 SubTab.this.tabHost.getTabWidget().setBackgroundResource(R.drawable.item);
		 } else if (tabId == "tab_4") {
			 SubTab.this.tabHost.getTabWidget().setBackgroundResource(R.drawable.requested);
		 }

		 }
		 });
		}
	
	 /**
	  * Tab indicator holding one TextView; the text argument is stored only as that view's tag, so
	  * nothing is displayed.
	  */
	 private class MyTabView extends LinearLayout{
		    public MyTabView(Context c,String text) {
		        super(c);
		        TextView tv = new TextView(c);
		        tv.setTag(text);
		        tv.setGravity(Gravity.CENTER_HORIZONTAL);
		        setOrientation(LinearLayout.VERTICAL);
		        addView(tv);
		    }
	 }
	
}
