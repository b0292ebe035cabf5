/*
 * Lets the user pick one of their groups for a curation named by the caller's "curation_name"
 * extra, showing the groups in a paged list and creating the curation for the picked row. Pages of
 * up to row_cnt groups arrive as JSON arrays from a list or search endpoint, fetched in an
 * AsyncTask, and are appended to group_list, which the adapter indexes by page and row. offset
 * counts the rows loaded so far. Reaching the end of the list loads another page, while Search or
 * Clear resets the paging state and starts again from the first page. A row click stores the
 * curation on the server and, when the group has a Facebook key, then posts to that group's feed
 * before finishing with RESULT_OK.
 */
package com.calvidex.ima.curation;

import android.app.ListActivity;
import android.app.ProgressDialog;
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

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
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

public class SelectGroup extends ListActivity {

	/**
	 * Rebuilt by showList after every page load, since the adapter copies offset when it is
	 * constructed.
	 */
	SelectGroupAdapter adapter;
	
	/**
	 * One JSONArray per loaded page, in load order. Every page but the last holds exactly row_cnt
	 * rows, because loading stops once a page comes back short, so list position p is found at
	 * page p/row_cnt, row p%row_cnt.
	 */
	ArrayList<JSONArray> group_list = new ArrayList<JSONArray>();
	
	private ProgressDialog progressDialog;
	
	/**
	 * Total rows loaded so far; it is the adapter's row count and the search endpoint's start row.
	 */
	int offset = 0;
	int page = 0;
	/**
	 * Rows asked for per request, and the page size used to split list positions.
	 */
	int row_cnt = 30;
	/**
	 * Rows in the most recent page; 0 stops further scroll loading until initMember runs.
	 */
	int count = 0;
	
	/**
	 * Cursor for the non-search list: the date of the last row of the latest page, sent as
	 * last_date with the next request; "0" is the value for the first page.
	 */
	String last_date = "0";
	/**
	 * False while a scroll-triggered page load is in flight.
	 */
	Boolean is_scroll;
	/**
	 * First visible row at the last scroll, restored after each load because showList replaces the
	 * adapter and resets the list position.
	 */
	int view_row;
	
	/**
	 * Chooses which endpoint getGroupList uses; the button handlers set it from the search text.
	 */
	Boolean is_search = false;
	String search = "";
	
	EditText edit_search;
	
	/**
	 * Sent as the curation type; nothing here changes it from 1.
	 */
	int curation_type = 1;
	String curation_name = "";
	
	// The running list request; a new search or clear cancels it so its page is not added to the
	// new list.
	AsyncTask<String, String, Integer> list_task;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_group);

		Bundle bundle = getIntent().getExtras();
		
		// getExtras() returns null when the intent carries no extras, so callers are expected to
		// pass curation_name.
		curation_name = bundle.getString("curation_name");
		
		edit_search = (EditText) findViewById(R.id.edit_search);
		Button btn_search = (Button) findViewById(R.id.btn_search);
		Button btn_clear = (Button) findViewById(R.id.btn_clear);
		
		
		btn_search.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				// An empty or whitespace-only entry turns search off, so Search then behaves like
				// Clear.
				search = edit_search.getText().toString().trim();
				
				if(search.length() == 0) {
					is_search = false;
				} else {
					is_search = true;
				}
				
				// Paging is reset before the load so the new request starts from the first page
				// and its rows are not appended to the old ones; showList empties the screen in
				// the meantime.
				initMember();
				showList();
				getGroupList();
			}
		});
		
		btn_clear.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				is_search = false;
				edit_search.setText("");
				search = "";
				
				initMember();
				showList();
				getGroupList();
			}
		});
		
		this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Kept so the list can return to this row after the adapter is replaced.
				view_row = firstVisibleItem;
				
				// load the next page once the end of the list is reached
				if( (firstVisibleItem+visibleItemCount) == totalItemCount) {
					// offset%row_cnt == 0 holds only while every page so far came back full. With
					// row_cnt 30, a short page leaving offset at 47 stops further loading.
					// is_scroll blocks a second request while one is running, and every finished
					// response, failed or not, sets it back to true.
					if(count != 0 && offset%row_cnt == 0 && is_scroll) {
						is_scroll = false;
						getGroupList();
					}
				}
			}
		});
		
		initMember();
		showList();
		
		// With an open session the first page loads at once; otherwise opening the session, with
		// login UI allowed, triggers the load through callback.
		if(Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
			getGroupList();
		} else {
			Session.openActiveSession(this, true, callback);
			Log.i("ggg", "gggggggg");
		}
	}
	
	/**
	 * Back returns RESULT_OK with the launching intent, the same result as a completed curation.
	 */
	public void onBackPressed() {
		Intent rIntent = getIntent();
		setResult(RESULT_OK, rIntent);
		finish();
	} 
	
	/**
	 * Runs on every session state change; only the first one starts a page load, as the later ones
	 * would start another load with the same cursor and add its page twice.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (list_task == null) getGroupList();
		}
	};
	
	/**
	 * Returns paging to its starting point; callers follow it with showList and getGroupList.
	 */
	private void initMember() {
		group_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		last_date = "0";
		is_scroll = true;
	}
	
	/**
	 * A fresh adapter is needed for new rows to appear, since the adapter's row count is the
	 * offset copied here.
	 */
	private void showList() {
		adapter = new SelectGroupAdapter(this, group_list, offset, row_cnt);
		setListAdapter(adapter);
	}
	
	private void getGroupList() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old task neither
		// appends its page nor resets is_scroll.
		if (list_task != null) list_task.cancel(true);
		if(is_search) {
			list_task = new NetworkSearchGroupList().execute();	
		} else {
			list_task = new NetworkGetGroupList().execute();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		String group_info_id;
		String fb_group_id;
		
		// Same page and row split as the adapter: with row_cnt 30, position 45 is row 15 of page
		// 1.
		int page_num = position/row_cnt;
		position = position%row_cnt;
		
		// A missing row or key is swallowed here, so the click has no effect and no progress
		// dialog is shown.
		try {
			group_info_id = group_list.get(page_num).getJSONObject(position).getString("id");
			fb_group_id = group_list.get(page_num).getJSONObject(position).getString("fb_group_key");
			
			// The dialog stays up until NetworkMakeCuration or feedGroup ends the flow and cancels
			// it.
			progressDialog = ProgressDialog.show(SelectGroup.this, "", "Wait...", false);
			new NetworkMakeCuration().execute(group_info_id, fb_group_id);
		} catch (Exception e) {
		}
	}
	
	private void feedGroup(String fb_group_id) {
		Session session = Session.getActiveSession();
		
		if (session != null && session.isOpened()) {
			Bundle postParams = new Bundle();
			
			try {
				// The user's locale stored in ImaSingleton picks Korean text for ko_KR and English
				// text otherwise.
				if(ImaSingleton.getInstance().my_info.getString("locale").equalsIgnoreCase("ko_KR")) {
					Log.i("ggg", "feed 1");
					postParams.putString("message", "\"" + curation_name + "\" 이란 주제로 그룹 큐레이션을 요청합니다.");
					postParams.putString("name", "네트워킹 큐레이션 - I am a");
					postParams.putString("caption", "First Networking Curation");
					postParams.putString("description", " 당신이 아는 사람을 I am a를 통해 추천해 주세요.");
			        postParams.putString("link", "http://promo.example/app.php");	
				} else {
					Log.i("ggg", "feed 2");
					postParams.putString("message", "I request group curation, \"" + curation_name + "\".");
					postParams.putString("name", "Networking Curation Search - I am a");
					postParams.putString("caption", "First Networking Curation Search");
					postParams.putString("description", "  Can you recommend one?");
			        postParams.putString("link", "http://promo.example/app.php");
				}
				
				Request.Callback callback= new Request.Callback() {
				    // Runs after the Graph API post. The activity finishes with RESULT_OK whether
				    // or not the post failed, since the curation is already stored.
				    public void onCompleted(Response response) {
				    	
				    	Log.i("aaa", "" + response);
				    	
				    	progressDialog.cancel();
				    	
				    	FacebookRequestError error = response.getError();
						
				        if (error == null) {
				        	Intent rIntent = getIntent();
				    		setResult(RESULT_OK, rIntent);
				    		finish();
				        } else {
				        	Intent rIntent = getIntent();
				    		setResult(RESULT_OK, rIntent);
				    		finish();
				        }
				    }
				};

				// Posts to the Graph API path "<group id>/feed" with the message fields built
				// above.
				Request request = new Request(session, fb_group_id + "/feed", postParams, 
				                      HttpMethod.POST, callback);
				Log.i("ggg", "feed 3");
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			} catch (JSONException e) {
				Log.i("ggg", "feed 4");
			}
		} else {
			// Without an open session nothing is posted; the curation is stored, so the activity
			// finishes as after a post.
			progressDialog.cancel();
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
	
	/**
	 * Loads the next page of the user's groups by date cursor. A result of 0 means success, 100
	 * means the request or parsing threw, and any other positive value is the server's err code.
	 */
	private class NetworkGetGroupList extends AsyncTask<String, String, Integer> {
		
		private String err_msg = "Network error.";
		private JSONObject jObject;
		
		private ProgressBar pro_bar;
		
		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			pro_bar.setVisibility(View.GONE);
			is_scroll = true;
			
			// 100 shows "Data error."; a positive server err code shows the generic network
			// message.
			if(result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
        	    toast.show();
			} else if(result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
        	    toast.show();
			} else if(result == 0) {
				try {
					// cnt is taken as the number of rows in ret. A count below row_cnt leaves
					// offset off a multiple of row_cnt, which ends scroll loading.
					count = jObject.getInt("cnt");
					if(count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						// The last row's date becomes the cursor for the next request; for
						// example, rows dated d1 to d30 leave last_date at d30.
						last_date = "" + ret.getJSONObject(count-1).getString("date");
						group_list.add(ret);
						offset = offset + count;
						page = group_list.size()-1;
					}
					
					// showList rebuilds the adapter with the new offset, and setSelection returns
					// the user to the row they had scrolled to.
					showList();
					SelectGroup.this.getListView().setSelection(view_row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}
		
		private Integer processing() {
			try {
				HttpClient client = HttpUtils.getNewHttpClient();
				// Connect timeout, in milliseconds.
				client.getParams().setParameter("http.connection.timeout", 10000);
				
				List<NameValuePair> nameValuePairs;
				HttpPost httpPost;

				nameValuePairs = new ArrayList<NameValuePair>();
				httpPost = new HttpPost("https://api.example/api/group/get_group_list.php");
			
				nameValuePairs.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				nameValuePairs.add(new BasicNameValuePair("last_date", last_date));
				nameValuePairs.add(new BasicNameValuePair("row_cnt", row_cnt + ""));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httpPost.setEntity(entityRequest);
				
				HttpResponse response = client.execute(httpPost);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				// The body is read whole, with line breaks restored, before it is parsed as one
				// JSON object.
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				
				Log.i("join group", "get list : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				
				// A positive err field is passed through as the result; a missing err field throws
				// and becomes 100.
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}
	
	/**
	 * Same flow as NetworkGetGroupList, but against the search endpoint, paging by offset instead
	 * of a date cursor and leaving last_date unchanged.
	 */
	private class NetworkSearchGroupList extends AsyncTask<String, String, Integer> {
		
		private String err_msg = "Network error.";
		private JSONObject jObject;
		
		private ProgressBar pro_bar;
		
		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			pro_bar.setVisibility(View.GONE);
			is_scroll = true;
			
			if(result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
        	    toast.show();
			} else if(result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
        	    toast.show();
			} else if(result == 0) {
				try {
					count = jObject.getInt("cnt");
					if(count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						group_list.add(ret);
						offset = offset + count;
						page = group_list.size()-1;
					}
					
					showList();
					SelectGroup.this.getListView().setSelection(view_row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}
		
		private Integer processing() {
			try {
				HttpClient client = HttpUtils.getNewHttpClient();
				client.getParams().setParameter("http.connection.timeout", 10000);
				
				List<NameValuePair> nameValuePairs;
				HttpPost httpPost;

				nameValuePairs = new ArrayList<NameValuePair>();
				httpPost = new HttpPost("https://api.example/api/search/search_my_group.php");
			
				nameValuePairs.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				nameValuePairs.add(new BasicNameValuePair("search", search));
				// offset is the number of rows already shown; for example, after two full pages
				// the next request starts at 60.
				nameValuePairs.add(new BasicNameValuePair("offset", offset + ""));
				nameValuePairs.add(new BasicNameValuePair("row_cnt", row_cnt + ""));
				
				Log.i("gg", search + " offset : " + offset + " row_cnt : " + row_cnt);
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httpPost.setEntity(entityRequest);
				
				HttpResponse response = client.execute(httpPost);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				
				Log.i("join group", "get list : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}
	
	/**
	 * Stores the curation for the picked group, then hands off to feedGroup or finishes.
	 */
	private class NetworkMakeCuration extends AsyncTask<String, String, Integer> {
		
		private String err_msg = "Network error.";
		private JSONObject jObject;
		
		String fb_group_id;
		String group_info_id;
		
		@Override
		protected Integer doInBackground(String... params) {
			
			// Arguments come from onListItemClick in the order (group_info_id, fb_group_id).
			group_info_id = params[0];
			fb_group_id = params[1];
			
			return processing();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			if(result == 0) {
				// A fb_group_key that is JSON null reads as the text "null" through org.json's
				// getString, and that case skips the Facebook post.
				if(!fb_group_id.equalsIgnoreCase("null")) {
					feedGroup(fb_group_id);
				} else {
					progressDialog.cancel();
					Intent rIntent = getIntent();
		    		setResult(RESULT_OK, rIntent);
		    		finish();
				}
				
			} else if(result == 2) {
				
				progressDialog.cancel();
				
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
        	    toast.show();
			} else {
				
				progressDialog.cancel();
				
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
        	    toast.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		private Integer processing() {
			try {
				HttpClient client = HttpUtils.getNewHttpClient();
				client.getParams().setParameter("http.connection.timeout", 10000);
				
				List<NameValuePair> nameValuePairs;
				HttpPost httpPost;

				nameValuePairs = new ArrayList<NameValuePair>();
				httpPost = new HttpPost("https://api.example/api/curation/set_curation.php");
				
				nameValuePairs.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				nameValuePairs.add(new BasicNameValuePair("type", curation_type + ""));
				nameValuePairs.add(new BasicNameValuePair("name", curation_name));
				nameValuePairs.add(new BasicNameValuePair("group_info_id", group_info_id));
				nameValuePairs.add(new BasicNameValuePair("is_private", "0"));
				nameValuePairs.add(new BasicNameValuePair("row_cnt", row_cnt + ""));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httpPost.setEntity(entityRequest);
				
				HttpResponse response = client.execute(httpPost);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				
				Log.i("join c list", "json : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}
}
