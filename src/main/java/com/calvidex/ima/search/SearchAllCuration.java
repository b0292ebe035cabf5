/*
 * Shows a searchable list of curations that the server returns in pages, and opens CurationMember
 * for a tapped row. Search and Clear each reset the paging state with initMember, install a fresh
 * adapter with showList and start a load with getCurationList. Scrolling to the end loads the next
 * page the same way. The background task posts the query, offset and page size. On success it
 * appends the returned JSON array as one more page of curation_list and moves offset on by the row
 * count. The UI callbacks and the task share the list, offset, count and is_scroll fields, and the
 * task reads search and offset while it builds the request.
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
import android.widget.Toast;

import com.calvidex.ima.HttpUtils;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.curation.CurationFeedAdapter;
import com.calvidex.ima.curation.CurationMember;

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

public class SearchAllCuration extends ListActivity {
	CurationFeedAdapter adapter;
	/**
	 * Holds one JSONArray per successful response, in load order, so a row at list position p sits
	 * in page p / row_cnt at entry p % row_cnt.
	 */
	ArrayList<JSONArray> curation_list = new ArrayList<JSONArray>();
	/**
	 * Counts the rows loaded so far and is sent as the next request's offset. It stays a multiple
	 * of row_cnt only while every page comes back full: 30, then 60, but an 18-row page makes it
	 * 78, and 78 % 30 != 0 stops further loads.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	/**
	 * Holds the row count of the latest successful response: 0 before the first one and after an
	 * empty page, and either case blocks loading on scroll.
	 */
	int count = 0;
	Boolean is_scroll;
	/**
	 * First visible row at the latest scroll event, restored after each reload and reset to 0 by
	 * initMember.
	 */
	int view_row;
	/**
	 * Trimmed query text, sent even when empty, as it is on start and after Clear.
	 */
	String search = "";
	NetworkSearchCurationList list_task;
	
	EditText edit_search;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_curation);

		edit_search = (EditText) findViewById(R.id.edit_search);
		Button btn_search = (Button) findViewById(R.id.btn_search);
		Button btn_clear = (Button) findViewById(R.id.btn_clear);

		btn_search.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				search = edit_search.getText().toString().trim();
				// Resetting before the load makes the request ask for offset 0, so its response
				// becomes the first page of an empty list.
				initMember();
				showList();
				getCurationList();
			}
		});
		btn_clear.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				edit_search.setText("");
				search = "";
				initMember();
				showList();
				getCurationList();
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
					// Stops further scroll events from sending the same offset twice. Every
					// response sets it back to true, so after an error scrolling retries the page.
					is_scroll = false;
					getCurationList();
				}
			}
		});

		// The first load runs with an empty search before any button is pressed.
		initMember();
		showList();
		getCurationList();
	}

	private void initMember(){
		curation_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		is_scroll = true;
	}

	private void showList(){
		// A new adapter is built after every change and is given the current offset and row_cnt
		// along with the page list.
		adapter = new CurationFeedAdapter(this, curation_list, offset, row_cnt);
        setListAdapter(adapter);
	}

	private void getCurationList(){
		// cancel(true) keeps a pending task's onPostExecute from running, so a reply to an older
		// query or offset is not appended after initMember has cleared the list.
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkSearchCurationList();
		list_task.execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Turns a flat position into page and row: position 45 with row_cnt 30 gives page 1, index
		// 15. This holds because loading only continues after full pages.
		int page_num = position / row_cnt;
		int index = position % row_cnt;
        
		try{
	        Bundle bundle = new Bundle();
	        // The row's id and name, with type 0, go to CurationMember in the extras. A row
	        // missing either key throws, and the catch below then drops the tap.
	        bundle.putString("curation_id", curation_list.get(page_num).getJSONObject(index).getString("id"));
	        bundle.putInt("type", 0);
	        bundle.putString("curation_name", curation_list.get(page_num).getJSONObject(index).getString("name"));
	        
	        Intent i = new Intent(SearchAllCuration.this, CurationMember.class);
	        i.putExtras(bundle);
	        startActivity(i);
		}
		catch(Exception ex){
		}
	}

	/**
	 * Runs one POST for the current search and offset. It returns 0 on success, the server's
	 * positive err code, or 100 when anything throws.
	 */
	private class NetworkSearchCurationList extends AsyncTask<String, String, Integer>{
		private ProgressBar pro_bar;
		private String err_msg = "Network error.";

		private JSONObject jObject;

		@Override
		protected void onPreExecute() {
			// Shown while the request runs and hidden again in onPostExecute for every result.
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... params){
			return processing();
		}

		/**
		 * Any exception maps to 100: a connect timeout, a body that is not JSON, or a missing err
		 * key. A positive err is returned as is, and 0 leaves jObject holding the parsed reply for
		 * onPostExecute.
		 */
		private Integer processing(){
			try{
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// Limits only establishing the connection to 10000 ms.
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://api.example/api/search/search_all_curation.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("search", search));
				name_value.add(new BasicNameValuePair("offset", offset + ""));
				name_value.add(new BasicNameValuePair("row_cnt", row_cnt + ""));
				
				Log.i("gg", search + " offset : " + offset + " row_cnt : " + row_cnt);
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8), 8);
				StringBuilder builder = new StringBuilder();
				// Reads the whole body, rejoining its lines with newlines before it is parsed as
				// one JSON object.
				for(String line = null; (line = reader.readLine()) != null;){
					builder.append(line).append("\n");
				}
				Log.i("join group", "get list : " + builder.toString());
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
			is_scroll = true;

			// 100 means the request or parsing failed, and any other positive value is an error
			// code from the server.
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
					// cnt is used as the number of rows in ret. When it is 0, the list and offset
					// stay as they were, but the adapter is still rebuilt.
					count = jObject.getInt("cnt");
					if(count != 0){
						JSONArray ret = jObject.getJSONArray("ret");
						curation_list.add(ret);
						offset += count;
						page = curation_list.size() - 1;
					}
					showList();
					// A new adapter puts the list back at the top, so the row that was first
					// visible at the last scroll is selected again.
					getListView().setSelection(view_row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
