/*
 * Shows the signed-in user's Facebook friends in pages of row_cnt entries, fetching the next page
 * when the list is scrolled to its end. onCreate resets the paging state and shows an empty list.
 * It then requests at once if a session is open, or opens one, after which the status callback
 * requests. Each response appends one JSONArray page to member_list, adds its size to offset and
 * rebuilds the adapter, while is_scroll blocks a second request as long as one is pending.
 */
package com.calvidex.ima.group;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.calvidex.ima.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookFriend extends ListActivity {
	
	ArrayList<JSONArray> member_list = new ArrayList<JSONArray>();
	FacebookFriendAdapter adapter;
	private ProgressBar pro_bar;

	/**
	 * offset counts all friends loaded so far and also serves as the next request's offset; count
	 * is the size of the last page.
	 */
	int offset = 0;
	int view_row;
	int page = 0;
	int row_cnt = 30;
	int count = 0;

	Boolean is_scroll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_group_member);
		
		((TextView)findViewById(R.id.txt_title)).setText("Facebook Friends");
		EditText edit_search = (EditText) findViewById(R.id.edit_search);
		Button btn_search = (Button) findViewById(R.id.btn_search);
		edit_search.setVisibility(View.GONE);
		btn_search.setVisibility(View.GONE);
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// Another page is fetched only when the last loaded page was full: with 30 loaded,
				// 30 % 30 is 0 and a request goes out; if it returns 12, offset 42 gives 12 and
				// loading stops, as an empty page does through count.
				if((firstVisibleItem + visibleItemCount == totalItemCount) && count != 0 && offset%row_cnt==0 && is_scroll ){
					// Cleared before requesting so further scroll events send no duplicate; set
					// again when the response arrives, failed or not.
					is_scroll = false;
					getMemberList();
				}
			}
		});
		
		initMember();

		showList();
		
		if(Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
			getMemberList();
		}
		else {
			Session.openActiveSession(this, true, callback);
		}
	}
	private void initMember() {
		member_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		is_scroll = true;
	}

	private void showList(){
		// A new adapter is built each time because its row count is the offset passed in at
		// construction.
		adapter = new FacebookFriendAdapter(this, member_list, offset, row_cnt);
		setListAdapter(adapter);
 	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen's result opens the session, which then calls callback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			// Called on every session state change; getMemberList ignores the call unless the
			// session is open.
			getMemberList();
		}
	};

	private void getMemberList() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
			requestFacebookFriend(session);
		}
    }

	private void requestFacebookFriend(final Session session) {
		Request freq = Request.newGraphPathRequest(session, "me/friends", new Request.Callback() {
			public void onCompleted(Response response) {
				is_scroll = true;
				Log.i("gg", response.toString());
				pro_bar.setVisibility(View.GONE);
				try {
	    			FacebookRequestError error = response.getError();
	    			if(error != null){
	    				// Any Graph API error closes the screen.
	    				finish();
	    			} else {
	    				Log.i("ggg","out3");
						Log.i("gg",""+response.getGraphObject().getInnerJSONObject().getJSONArray("data"));
	    				JSONArray ret = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
	    				count = ret.length();
						if(count!=0){
							member_list.add(ret);
							offset += count;
							page = member_list.size()-1;
						}
						showList();
						// Restores the first visible row recorded by onScroll, since setting a new
						// adapter moves the list back to the top.
						getListView().setSelection(view_row);
	    			}
				} catch (JSONException e) {}
			}
		});
		Bundle params = new Bundle();
		params.putString("fields", "name, picture.type(square)");
		params.putString("limit", ""+row_cnt);
		params.putString("offset",""+offset);
		freq.setParameters(params);
		freq.executeAsync();
	}
}
