/*
 * Lists the members of one group, filtered by a search term and loaded from the server page by
 * page as the user scrolls, and opens UserProfile2 for a tapped member. The group id and name come
 * from the launching Intent: the id goes into every request and the name into the title. Each
 * search resets the paging fields, installs a fresh adapter and starts a task. That task's result
 * is added to member_list as one more page. A tapped row is passed on by storing its JSON object
 * in ImaSingleton before the next activity starts.
 */
package com.calvidex.ima.search;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidex.ima.HttpUtils;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.user.UserProfile2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGroupMember extends ListActivity {
	SearchUserAdapter adapter;
	/**
	 * One JSONArray per successful response. Rows at positions 0 to 29 come from page 0, rows 30
	 * to 59 from page 1, and so on.
	 */
	ArrayList<JSONArray> member_list = new ArrayList<JSONArray>();
	/**
	 * Sum of every cnt received since the last reset, sent as the next offset. Loading continues
	 * only while it is a multiple of row_cnt.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	/**
	 * cnt from the last successful reply. A value of 0 stops loading on scroll.
	 */
	int count = 0;
	Boolean is_scroll;
	int view_row;
	String search = "";
	NetworkGetMemberList list_task;
	/**
	 * Sent with every request. It stays empty when the Intent carries no extras.
	 */
	String group_info_id = "";
	String group_name = "";
	
	EditText edit_search;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_group_member);
		
		// Without extras, both group fields remain empty and the title reads just "'s Members".
		if(getIntent().getExtras() != null){
    		group_info_id = getIntent().getExtras().getString("group_info_id");
    		group_name = getIntent().getExtras().getString("group_name");
    	}

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(group_name + "'s Members");

		edit_search = (EditText) findViewById(R.id.edit_search);
		Button btn_search = (Button) findViewById(R.id.btn_search);

		btn_search.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The query is read before the reset so that the new first request carries it
				// along with offset 0.
				search = edit_search.getText().toString().trim();
				initMember();
				showList();
				getMemberList();
			}
		});

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// load the next page once the last row is shown and the previous page was full
				if((firstVisibleItem + visibleItemCount) == totalItemCount && count != 0 && (offset % row_cnt) == 0 && is_scroll){
					// Set before the request starts, so scroll events during the load are ignored.
					// It returns to true when onPostExecute runs, whatever the result.
					is_scroll = false;
					getMemberList();
				}
			}
		});
		
		// The initial load uses an empty search term.
		initMember();
		showList();
		getMemberList();
	}
	
	private void initMember(){
		member_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		is_scroll = true;
	}
	
	private void showList(){
		// The adapter is replaced rather than updated, and it receives the current offset and
		// row_cnt.
		adapter = new SearchUserAdapter(this, member_list, offset, row_cnt);
        setListAdapter(adapter);
	}
	
	private void getMemberList(){
		// Cancelling the older task prevents its onPostExecute, so a late reply cannot add a stale
		// page to a list that was just cleared.
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkGetMemberList();
		list_task.execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// A position of 31 with row_cnt 30 gives page 1, index 1. Positions past the loaded rows
		// throw and the tap is ignored.
		int page_num = position / row_cnt;
		int index = position % row_cnt;
        
		try{
	        // The chosen member's JSON object is handed over through the shared singleton, not
	        // through Intent extras.
	        ImaSingleton.getInstance().user_info = member_list.get(page_num).getJSONObject(index);
	        Intent i = new Intent(SearchGroupMember.this, UserProfile2.class);
	        startActivity(i);
		}
		catch(Exception ex){
		}
	}

	/**
	 * Loads one page of matching members of group_info_id. It returns 0, the server's err value,
	 * or 100 on any exception.
	 */
	private class NetworkGetMemberList extends AsyncTask<String, String, Integer>{
		private ProgressBar pro_bar;
		private String err_msg = "Network error.";

		private JSONObject jObject;

		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... params){
			return processing();
		}

		/**
		 * Any failure to connect, read or parse, or a missing err field, ends in 100. On 0,
		 * jObject keeps the parsed reply for onPostExecute.
		 */
		private Integer processing(){
			try{
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// The 10000 ms limit applies to establishing the connection.
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://api.example/api/search/search_group_member.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("group_info_id", group_info_id));
				name_value.add(new BasicNameValuePair("search", search));
				name_value.add(new BasicNameValuePair("offset", offset + ""));
				name_value.add(new BasicNameValuePair("row_cnt", row_cnt + ""));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8), 8);
				StringBuilder builder = new StringBuilder();
				// The full reply is gathered into one string before parsing.
				for(String line = null; (line = reader.readLine()) != null;){
					builder.append(line).append("\n");
				}
				Log.i("search group member", "get list : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				if(jObject.getInt("err") > 0)
					return jObject.getInt("err");
			}
			catch(Exception ex){
				return 100;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			pro_bar.setVisibility(View.GONE);
			// Re-enabled for every result, so after a failed page a later scroll to the end asks
			// for the same offset again.
			is_scroll = true;

			// 100 covers local failures, and other positive codes come from the server.
			if(result == 100){
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
			else if(result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			}
			else if(result == 0){
				try {
					// cnt gives how far offset advances. A reply with cnt 0 adds no page but still
					// rebuilds the adapter.
					count = jObject.getInt("cnt");
					if(count != 0){
						JSONArray ret = jObject.getJSONArray("ret");
						member_list.add(ret);
						offset += count;
						page = member_list.size() - 1;
					}
					showList();
					// Restores the saved row, because installing a new adapter scrolls the list
					// back to the top.
					getListView().setSelection(view_row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
