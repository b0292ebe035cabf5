/*
 * Hosts three tabs showing Home, JoinGroup and MakeGroup, and starts on the second. The tab bar's
 * background drawable changes with the selected tab, and choosing the first tab closes this
 * activity.
 */
package com.calvidex.ima.networking;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.calvidex.ima.Home;
import com.calvidex.ima.R;

public class SubTab extends TabActivity {

	private TabHost tabHost;
    TabHost.TabSpec spec;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ima_tab);
		
		tabHost = getTabHost();
        tabHost.getTabWidget().setBackgroundResource(R.drawable.join_group);
        
        Intent intent = new Intent().setClass(this, Home.class);
        // Every indicator is a MyTabView built with the same string.
        spec = tabHost.newTabSpec("tab_1").setIndicator(new MyTabView(this, "a")).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, JoinGroup.class);
        spec = tabHost.newTabSpec("tab_2").setIndicator(new MyTabView(this, "a")).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, MakeGroup.class);
        spec = tabHost.newTabSpec("tab_3").setIndicator(new MyTabView(this, "a")).setContent(intent);
        tabHost.addTab(spec);
        
        // Set before the listener is attached, so selecting the starting tab does not reach
        // onTabChanged.
        tabHost.setCurrentTab(1);
    	tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if(tabId == "tab_1"){
					tabHost.getTabWidget().setBackgroundResource(R.drawable.join_group);
					// Choosing the first tab closes this activity.
					finish();
				}else if(tabId == "tab_2"){
					tabHost.getTabWidget().setBackgroundResource(R.drawable.join_group);
				}else if(tabId == "tab_3"){
					// Only the third tab switches the bar to a different background.
					tabHost.getTabWidget().setBackgroundResource(R.drawable.make_group);
				}
			}
		});
	}
	
    private class MyTabView extends LinearLayout {

        public MyTabView(Context context, String string) {

            super(context);

            TextView tv = new TextView(context);
            // The text view's text is never set; the string is kept only as its tag.
            tv.setTag(string);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            this.setOrientation(LinearLayout.VERTICAL);
            this.addView(tv);
        }
    }

}
