/*
 * Shows the user's own curation items as a list loaded in pages of row_cnt (30) rows. Each request
 * sends the date of the last item loaded so far as a cursor. Every onResume clears the state and
 * loads from the first page. Scrolling to the bottom asks for the next page only while the pages
 * received so far have all been full. Each reply adds one JSONArray page to curation_list, and the
 * adapter is rebuilt with offset and row_cnt. The is_scroll flag stops repeated onScroll calls
 * from starting more loads while one is running.
 */
package com.calvidex.ima.user;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calvidex.ima.HttpUtils;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCurationMe extends ListActivity {
	GetCurationMeAdapter adapter;
	/**
	 * Holds one JSONArray per loaded page, not one entry per item.
	 */
	ArrayList<JSONArray> curation_list = new ArrayList<JSONArray>();

	/**
	 * offset is the total number of items loaded, count is the number in the latest reply, page is
	 * the index of the last page, and view_row is the first visible row, restored after each
	 * rebuild.
	 */
	int view_row, offset = 0 , page = 0, row_cnt = 30, count = 0;
	/**
	 * "0" marks the first request. After that it holds the date of the last item received, sent as
	 * the paging cursor.
	 */
	String last_date = "0";

	/**
	 * False while a page request is running, true again once its reply is handled.
	 */
	Boolean is_scroll;
	NetworkGetCurationMe list_task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.get_curation_me);

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// load the next page once the end of the list is reached
				if (firstVisibleItem + visibleItemCount == totalItemCount) { 
					// count != 0 means the last reply had items. offset % row_cnt == 0 means every
					// page so far was full. With pages of 30 and 30, offset is 60 and 60 % 30 = 0,
					// so another page is asked for. A reply of 12 makes offset 72, and 72 % 30 =
					// 12 stops paging.
					if(count != 0 && offset%row_cnt == 0) {
						if(is_scroll) {
							is_scroll = false;
							getCurationList();
						}                           
					}
				}
			}                 
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resetting before showList builds the adapter on an empty list, so each return to this
		// screen reloads from the first page.
		initMember();
		
		showList();
		getCurationList();
	}

	/**
	 * Clears every piece of paging state, so the next request starts over with last_date "0".
	 */
	private void initMember() { 
		curation_list.clear(); 
		
		offset = 0;
		page = 0;
		count = 0;
		last_date = "0";
		
		view_row = 0;	
		is_scroll = true;
	}

	/**
	 * A new adapter is built every time instead of updating the old one, which is why the caller
	 * restores the scroll row afterwards.
	 */
	private void showList() {
		adapter = new GetCurationMeAdapter(this, curation_list, offset, row_cnt);

		setListAdapter(adapter);
	}

	private void getCurationList() {
		// cancel(true) interrupts any request still running. A cancelled AsyncTask gets
		// onCancelled instead of onPostExecute, so its reply is never added to the list.
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkGetCurationMe();
		list_task.execute();
	}

	private class NetworkGetCurationMe extends AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar;
		/**
		 * Set on the background thread and read in onPostExecute on the UI thread once processing
		 * returns 0.
		 */
		private JSONObject jObject;

		private String err_msg = "Network error.";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		protected void onPostExecute(Integer result) {
			pro_bar.setVisibility(View.GONE);
			// Every reply, failed or not, reopens paging, so a failed page is asked for again on
			// the next scroll.
			is_scroll = true;
			// 100 means a local failure such as I/O or bad JSON. Any other positive value is the
			// server's err code.
			if(result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 0) {
				try {
					// "cnt" gives the number of items in this page. The item at index cnt-1 is
					// taken as the last one; with cnt 30, item 29's date becomes the next cursor.
					count = jObject.getInt("cnt");	

					if(count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						last_date = ret.getJSONObject(count-1).getString("date") + "";

						curation_list.add(ret);

						offset += count;
						// After three pages, page is 2, the index of the newest page in
						// curation_list.
						page = curation_list.size() - 1;
					}           					        		
					
					showList();
					// Puts back the first row that was visible, so rebuilding the adapter does not
					// jump to the top.
					getListView().setSelection(view_row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		protected void onPreExecute() {
			// The progress bar is looked up in the layout each time a request starts and hidden
			// again when it ends.
			pro_bar = (ProgressBar)findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}

		private Integer processing() {
			try {		    	
				HttpClient http_client = HttpUtils.getNewHttpClient();
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app-server.example/api/item/get_curation_me.php");

				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("last_date", last_date));
				// row_cnt is sent as the string "30", the most items the server should return per
				// page.
				name_value.add(new BasicNameValuePair("row_cnt", row_cnt + ""));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);    			    		

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);

				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				
				Log.i("join group", "get list : " + sb.toString());
				jObject = new JSONObject(sb.toString());
				// A positive err is returned as the result. Otherwise jObject stays set for
				// onPostExecute to read the page from.
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				// Any exception returns 100, which onPostExecute reports as a data error rather
				// than a network error.
				return 100;
			}    	    	
			return 0;
		}
	}	
}
