/*
 * A tab container with four tabs, each hosting one activity: Home, SearchRanking, SearchMyFriend
 * and SearchAllCuration. It opens on the ranking tab. When the tab changes, the tab bar's
 * background drawable is swapped to match. Choosing the first tab finishes this activity.
 */
package com.calvidex.ima.search;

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
	private TabHost tabHost;
    TabHost.TabSpec spec;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ima_tab);
        tabHost = getTabHost();
        // Matches the ranking tab, which is selected below.
        tabHost.getTabWidget().setBackgroundResource(R.drawable.ranking);

        Intent intent = new Intent().setClass(this, Home.class);
        // The indicator has no visible text; the title is only stored as the TextView's tag, so
        // the tabs' look comes from the bar background.
        spec = tabHost.newTabSpec("tab_1").setIndicator(new MyTabView(this, "a")).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, SearchRanking.class);
        spec = tabHost.newTabSpec("tab_2").setIndicator(new MyTabView(this, "a")).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, SearchMyFriend.class);
        spec = tabHost.newTabSpec("tab_3").setIndicator(new MyTabView(this, "a")).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, SearchAllCuration.class);
        spec = tabHost.newTabSpec("tab_4").setIndicator(new MyTabView(this, "a")).setContent(intent);
        tabHost.addTab(spec);
 
        // Index 1 is "tab_2", the ranking search. The change listener is attached afterwards, so
        // it does not run for this first selection.
        tabHost.setCurrentTab(1);
        
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tag){
				if (tag == "tab_1") {
					tabHost.getTabWidget().setBackgroundResource(R.drawable.ranking);
					// Leaving closes the whole tab container instead of showing Home inside it.
					finish();
				} else if (tag == "tab_2"){
					tabHost.getTabWidget().setBackgroundResource(R.drawable.ranking);
				}else if (tag == "tab_3"){
                    tabHost.getTabWidget().setBackgroundResource(R.drawable.myfriend);
				}else if (tag == "tab_4"){
                    tabHost.getTabWidget().setBackgroundResource(R.drawable.curation_search);
				}
			}
		});	    
   }
    /**
     * A vertical layout holding one horizontally centered TextView whose tag is the title.
     */
    private class MyTabView extends LinearLayout {
        public MyTabView(Context context, String title) {
            super(context);
            TextView tv = new TextView(context);
            tv.setTag(title);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);

            setOrientation(LinearLayout.VERTICAL);
            addView(tv);
        }
    }
}
