/*
 * Activity that shows friend-curation search results, loaded one page at a time. The search and
 * clear buttons set the search text, reset paging with initMember, attach an empty adapter and
 * start NetworkSearchCurationList. The scroll listener asks for the next page when the last row is
 * visible, the previous page was full, and no scroll-started load is pending. A successful load
 * appends the returned JSONArray to curation_list as one page and advances offset. It then
 * rebuilds the adapter so its count covers the new rows and restores the scroll position. Tapping
 * a row opens CurationMember for that curation.
 */
package com.calvidex.ima.curation;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationFeed extends ListActivity {
	CurationFeedAdapter adapter;
	/**
	 * One JSONArray per loaded page, shared with each adapter built by showList.
	 */
	ArrayList<JSONArray> curation_list = new ArrayList<JSONArray>();
	EditText edit_search;
	
	/**
	 * Total rows loaded so far. The value is sent to the server as the start position of the next
	 * page and given to the adapter as its row count.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	int count = 0;
	/**
	 * First visible row, remembered so the position can be restored after setListAdapter resets
	 * the list.
	 */
	int view_row;
	/**
	 * False while a load started by scrolling is in progress, which stops repeated onScroll calls
	 * from queuing duplicate requests.
	 */
	Boolean is_scroll;
	NetworkSearchCurationList list_task;
	
	String last_date = "0";
	String search = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.curation_feed);
		
		edit_search = (EditText) findViewById(R.id.edit_search);
		Button btn_search = (Button) findViewById(R.id.btn_search);
		Button btn_clear = (Button) findViewById(R.id.btn_clear);
		
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search = edit_search.getText().toString().trim();
				initMember();
				showList();
				getCurationList();
			}
		});
		
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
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
			public void onScroll(AbsListView v, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;

				// This is true when the last row is on screen. It is also true for an empty list
				// (0 + 0 == 0), where count == 0 then blocks the load.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					// A load starts only if the last page had rows and offset is a multiple of
					// row_cnt, meaning that page was full. For example, offset 60 with row_cnt 30
					// loads more, while offset 45 does not.
					if (!(count == 0 || offset % row_cnt != 0) && is_scroll) {
						is_scroll = false;
						getCurationList();
					}
				}
			}
		});
		
		initMember();
		showList();
		getCurationList();
	}
	
	/**
	 * Resets paging to the first page. A finished load, failed or not, also sets is_scroll back to
	 * true, so after a failed load scrolling to the end asks for the page again.
	 */
	private void initMember(){
		curation_list.clear();
		offset= 0;
		page = 0;
		count = 0;
		view_row = 0;
		last_date = "0";
		is_scroll =true;
	}
	
	/**
	 * A fresh adapter is built each time because the adapter's row count is fixed when it is
	 * created.
	 */
	private void showList() {
		adapter = new CurationFeedAdapter(this, curation_list, offset, row_cnt);

		this.setListAdapter(adapter);
	}

	private void getCurationList() {
		// Cancelling the previous task keeps its onPostExecute from running, so results from an
		// older search are not appended after a new search.
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkSearchCurationList();
		list_task.execute();
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The same page and index split the adapter uses. With row_cnt 30, position 31 is page 1,
		// index 1.
		int page_num = position/row_cnt;
		int index = position%row_cnt;
		
		try {
			Bundle data = new Bundle();
			data.putString("curation_id", this.curation_list.get(page_num).getJSONObject(index).getString("id"));
			data.putInt("type", 0);
			data.putString("curation_name", this.curation_list.get(page_num).getJSONObject(index).getString("name"));
			
			Intent intent = new Intent(this, CurationMember.class);
			intent.putExtras(data);
			// A row whose JSON lacks id or name throws, and the tap is ignored by the empty catch.
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	private class NetworkGetGroupList extends AsyncTask<String, String, Integer>{
		private JSONObject jObject;
		private ProgressBar pro_bar;
		private String err_msg = "Network error.";

		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... args) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer err) {

			 pro_bar.setVisibility(View.GONE);

			if (err == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (err > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if (err == 0) {
				try {
					count = jObject.getInt("cnt");

					if (count != 0) {
						JSONArray jList = jObject.getJSONArray("ret");
						// NetworkGetGroupList pages by cursor rather than offset: the "date" of
						// the last returned row becomes last_date for its next request.
						last_date = jList.getJSONObject(count - 1).getString("date");

						curation_list.add(jList);
						offset += count;
						page = curation_list.size() - 1;
					}

					showList();
					getListView().setSelection(view_row);
					is_scroll = true;

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		
		private Integer processing(){
		
			try{
				// 서버로 연결하기 위한 세팅//
				HttpClient httpClient =  HttpUtils.getNewHttpClient();
				httpClient.getParams().setParameter("http.connection.timeout", 10000);
				
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				HttpPost httpPost = new HttpPost("https://app-backend.example/api/group/get_curation_list.php");
				
				postParameters.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				postParameters.add(new BasicNameValuePair("last_date", last_date));
				postParameters.add(new BasicNameValuePair("row_cnt", ""+row_cnt));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(postParameters, "UTF-8");
				httpPost.setEntity(entityRequest);
				
				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader in = new BufferedReader(new  
                        InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
	            for (String line = null; (line = in.readLine()) != null;) {
	                builder.append(line).append("\n");
	            }
	            
	            
	           
	            Log.i("join group", "get list : " + builder.toString());
	            
				try{
			        jObject = new JSONObject(builder.toString());
					int err = jObject.getInt("err");
					if(err > 0)
						return err;
				}catch(JSONException e){
					return 100;
				}
			}catch(Exception e){
				return 100;
			}
			return 0;
		}
	}

	private class NetworkSearchCurationList extends AsyncTask<String, String, Integer>{
		private JSONObject jObject;
		private ProgressBar pro_bar;
		private String err_msg = "Network error.";

		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... args) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer err) {

			 pro_bar.setVisibility(View.GONE);
			 is_scroll = true;
		

			// The progress bar is hidden and scrolling may load again on every outcome, and only
			// err 0 changes the list.
			if (err == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (err > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if (err == 0) {
				try {
					// cnt is taken as the number of rows in ret, and offset advances by it.
					count = jObject.getInt("cnt");

					if (count != 0) {
						JSONArray jList = jObject.getJSONArray("ret");
						curation_list.add(jList);
						offset += count;
						page = curation_list.size() - 1;
					}

					showList();
					// The saved scroll position is restored after the new adapter is set, so the
					// user stays near the rows they were viewing.
					getListView().setSelection(view_row);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		
		private Integer processing(){
		
			try{
				// 서버로 연결하기 위한 세팅//
				HttpClient httpClient =  HttpUtils.getNewHttpClient();
				httpClient.getParams().setParameter("http.connection.timeout", 10000);
								
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				HttpPost httpPost = new HttpPost("https://app-backend.example/api/search/search_friend_curation.php");
				
				postParameters.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				postParameters.add(new BasicNameValuePair("search", search));
				// Pages are requested by position: row_cnt rows starting at offset, filtered by
				// the search text (empty after clear).
				postParameters.add(new BasicNameValuePair("offset", ""+offset));
				postParameters.add(new BasicNameValuePair("row_cnt", ""+row_cnt));
				
				Log.i("gg", search+" offset : " +offset+" row_cnt : "+row_cnt);
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(postParameters, "UTF-8");
				httpPost.setEntity(entityRequest);
				
				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader in = new BufferedReader(new  
                        InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
	            for (String line = null; (line = in.readLine()) != null;) {
	                builder.append(line).append("\n");
	            }
	            
	            
	           
	            Log.i("join group", "get list : " + builder.toString());
	            
				try{
			        jObject = new JSONObject(builder.toString());
					// Results are reported with three codes: a positive server err is returned as
					// it is, JSON that fails to parse gives 100, and any other exception,
					// including network failure, also gives 100 through the outer catch.
					int err = jObject.getInt("err");
					if(err > 0){
						return err;
					}
				}catch(JSONException e){
					return 100;
				}
			}catch(Exception e){
				return 100;
			}
			return 0;
		}
	}
	
}
