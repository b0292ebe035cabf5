/*
 * Hosts four tabs in a TabHost, each running its own activity: Home, MyCuration, CurationFeed and
 * RequestCuration. onCreate gives every tab the same MyTabView indicator and opens on the second
 * tab. Only after that does it attach a listener that swaps the tab bar background for each tab.
 * Choosing the first tab closes this activity instead of staying on Home.
 */
package com.calvidex.ima.curation;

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
	// プライベートクラス(Viewを継承)
	private class MyTabView extends LinearLayout {
		// コンストラクタ
		public MyTabView(Context c, String tag) {
			super(c);
			// テキストビューを生成
			// スーパークラスのコンストラクタ(super)にActivityのContextである引数cを渡す(参照：MyTabViewがViewのサブクラスであるとき、Viewのコンストラクタにcを渡すこと)。
			TextView tv = new TextView(c);
			// The indicator is a vertical LinearLayout holding one horizontally centered TextView;
			// the view receives the given tag but no text here.
			tv.setTag(tag);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);

			// LinearLayoutのプロパティを設定
			this.setOrientation(LinearLayout.VERTICAL);

			// LinearLayoutにテキストビューを配置
			this.addView(tv);

		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ima_tab);
        tabHost=getTabHost();
        // Starts with the curation background because the listener below is attached after
        // setCurrentTab(1), so it is not called for the opening tab.
        tabHost.getTabWidget().setBackgroundResource(R.drawable.curation);
        Intent i;

        i = new Intent().setClass(this, Home.class);
        spec=tabHost.newTabSpec("tab_1").setIndicator(new MyTabView(this,"a")).setContent(i);
        tabHost.addTab(spec);

        i = new Intent().setClass(this, MyCuration.class);
        spec=tabHost.newTabSpec("tab_2").setIndicator(new MyTabView(this,"a")).setContent(i);
        tabHost.addTab(spec);

        i = new Intent().setClass(this, CurationFeed.class);
        spec=tabHost.newTabSpec("tab_3").setIndicator(new MyTabView(this,"a")).setContent(i);
        tabHost.addTab(spec);

        i = new Intent().setClass(this, RequestCuration.class);
        spec=tabHost.newTabSpec("tab_4").setIndicator(new MyTabView(this,"a")).setContent(i);
        tabHost.addTab(spec);

        tabHost.setCurrentTab(1);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	public void onTabChanged(String tabID) {
        		// Selecting the Home tab ends this activity, returning to the activity below it
        		// rather than showing Home inside the tab.
        		if(tabID=="tab_1") {
        			tabHost.getTabWidget().setBackgroundResource(R.drawable.curation);
        			SubTab.this.finish();
        		}
        		else if(tabID=="tab_2"){
        			tabHost.getTabWidget().setBackgroundResource(R.drawable.curation);
        		}
        		else if(tabID=="tab_3"){
        			tabHost.getTabWidget().setBackgroundResource(R.drawable.curation_feed);
        		}
        		else if(tabID=="tab_4"){
            		tabHost.getTabWidget().setBackgroundResource(R.drawable.group_curation);
        		}
        	}
        });

    }

}
