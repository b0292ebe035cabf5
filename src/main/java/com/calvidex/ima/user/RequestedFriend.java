/*
 * Shows the signed-in user's pending friend requests as a list loaded from the server one page at
 * a time, and lets the user accept or delete each one. onResume resets the paging state, attaches
 * a fresh adapter and starts the first fetch, and the scroll listener asks for the next page once
 * the last row is visible. NetworkGetRequestedFriend posts user_id, the last_date cursor and
 * row_cnt, then appends the returned JSONArray as one page and rebuilds the adapter. Accepting or
 * deleting posts to a second endpoint through NetworkResponseFriend and, on success, reloads the
 * list from the first page.
 */
package com.calvidex.ima.user;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestedFriend extends ListActivity {
	
	/**
	 * Pages of request rows in fetch order. A list position p lives at page p / row_cnt, index p %
	 * row_cnt, which holds because a further page is fetched only after a full one.
	 */
	ArrayList<JSONArray> requested_list = new ArrayList<JSONArray>();
	RequestedFriendAdapter adapter;
	/**
	 * Total rows loaded so far; the adapter uses it as its row count. A value that is not a
	 * multiple of row_cnt means the last page was short, so no more are fetched: after pages of 30
	 * and 12 rows it is 42, and 42 % 30 != 0.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	/**
	 * Row count the server reported for the latest page; 0 stops further paging.
	 */
	int count = 0;
	/**
	 * Cleared while a page fetch is in flight so that repeated scroll callbacks don't start more
	 * requests.
	 */
	Boolean is_scroll;
	NetworkGetRequestedFriend list_task;
	/**
	 * Paging cursor sent to the server: the date of the last row received, or "0" before the first
	 * page.
	 */
	String last_date = "0";
	/**
	 * First visible row, recorded on each scroll and restored after a page arrives because
	 * showList replaces the adapter.
	 */
	int view_row;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.requested_friend);
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            public void onScroll(AbsListView view,
                        int firstVisibleItem, int visibleItemCount, int totalItemCount) {            	
            	view_row = firstVisibleItem;
            	
            	// load the next page once the last row is visible and the previous page was full
	    	  	if (firstVisibleItem + visibleItemCount == totalItemCount) {
	    	  		if (count != 0 && offset % row_cnt == 0 
	    	  				&& is_scroll) {
	    	  			is_scroll = false;
	    	  			getRequestedFriendList();
	    	  		}
						
	    	  	}
            }
        });
	}
	
	/**
	 * Runs on every return to this screen, so the list is reloaded from the first page each time.
	 */
	protected void onResume() {
		super.onResume();
		
		initMember();
		showList();
		getRequestedFriendList();
	}

	private void initMember() {
		requested_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		last_date = "0";
		is_scroll = true;
	}

	/**
	 * A new adapter is needed whenever offset changes, because the adapter keeps the offset it was
	 * given as its row count.
	 */
	private void showList() {
		adapter = new RequestedFriendAdapter(this, requested_list, offset , row_cnt);
		setListAdapter(adapter);		
	}

	private void getRequestedFriendList() {
		// Cancelling the running fetch first means only the newest request can append a page,
		// since a cancelled AsyncTask does not reach onPostExecute.
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkGetRequestedFriend();
		list_task.execute();
    }

	/**
	 * processing returns 0 on success, the server's "err" value when it is positive, or 100 for
	 * any exception, including a body that is not valid JSON.
	 */
	private class NetworkGetRequestedFriend extends AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		private JSONObject jObject;
		private ProgressBar pro_bar;
		
		protected Integer doInBackground(String... str) {
			
			return processing();
		}
		
		protected void onPostExecute(Integer result) {
			pro_bar.setVisibility(View.GONE);
			// Set on every outcome, so after an error scrolling fetches the page again.
			is_scroll = true;

			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.",
						Toast.LENGTH_SHORT);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg,
						Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 0) {
				try {
					count = jObject.getInt("cnt"); 
					if (count != 0) {
						// ret.getJSONObject(count - 1) reads the last row only if "cnt" equals the
						// length of "ret"; that row's date becomes the cursor for the next page.
						JSONArray ret = jObject.getJSONArray("ret");
						last_date = "" + ret.getJSONObject(count - 1).getString("date");
						requested_list.add(ret);
						offset += count;
						page = requested_list.size() - 1;
					}
					
					showList();
					getListView().setSelection(view_row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
		}
		
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar); 
			pro_bar.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Builds a form-encoded POST, reads the whole response body as UTF-8 text and parses it
		 * into jObject, which onPostExecute reads on the UI thread.
		 */
		private Integer processing() {
			try {
				
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// Connect timeout of 10000 ms.
				http_client.getParams().setParameter(
						"http.connection.timeout", 10000);

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost(
						"https://app.example/api/networking/get_request_friend.php");			
				
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton
						.getInstance().user_id));
				name_value.add(new BasicNameValuePair("last_date", last_date));
				name_value.add(new BasicNameValuePair("row_cnt", ""+row_cnt));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, "UTF-8");

				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"), 8);

				StringBuilder builder = new StringBuilder();

				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				
				Log.i("join group", "get list : " + builder.toString());
				
				jObject = new JSONObject(builder.toString());
				
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
				
			} catch (Exception e) {
				return 100;
	   	    }
			return 0;
		}
	}
	
	/**
	 * The position goes into a field because the dialog's OK listener reads it later, after this
	 * method has returned.
	 */
	public void deleteFriend(final int position) {
		respond_position = position;
		showDeleteDialog();
	}
	
	private int respond_position;
	
	private void showDeleteDialog(){
		new AlertDialog.Builder(this)
		.setTitle("Delete?")		
		.setMessage(R.string.t_delete_friend)
		.setPositiveButton("OK",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same page and index split the adapter uses: with row_cnt 30, position 45 gives
				// page 1, index 15.
				int page_num = respond_position / row_cnt;
				int index = respond_position % row_cnt;
				
				try {
					String request_id = requested_list.get(page_num).getJSONObject(index).getString("id");
					// Type "1" asks the server to delete the request; okFriend sends "0".
					new NetworkResponseFriend().execute("1", request_id);
				} catch (Exception e) {
					
				}
				
			}
		})
		.setNegativeButton("Cancel",null)
		.show();		
	}

	/**
	 * Accepts at once, with no confirmation dialog.
	 */
	public void okFriend(final int position) {
		respond_position = position;		
		int page_num = position / row_cnt;
		int index = position % row_cnt;
		
		try {
			String request_id = requested_list.get(page_num).getJSONObject(index).getString("id");
			new NetworkResponseFriend().execute("0", request_id);
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Sends an accept or a delete for one request; execute takes the type and then the request id.
	 */
	private class NetworkResponseFriend extends
			AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		private ProgressDialog dialog;
		JSONObject jObject;
		private String type;
		private String request_id;
		
		protected Integer doInBackground(String... params) {
			type = params[0];
			request_id = params[1];
			return processing();
		}

		protected void onPostExecute(Integer result) {
			dialog.cancel();

			// On success the list is cleared and fetched again from the first page, so the handled
			// request drops out of the paged data.
			if (result == 0) {
				initMember();
				showList();
				getRequestedFriendList();
			} else if (result == 2) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg,
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		protected void onPreExecute() {
			dialog = ProgressDialog.show(RequestedFriend.this, "",
					"Wait...", true);
		}

		private Integer processing() {
			try {

				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(
						"http.connection.timeout", 10000);

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost(
						"https://app.example/api/networking/respond_friend.php");

				name_value.add(new BasicNameValuePair("user_id", ImaSingleton
						.getInstance().user_id));
				name_value.add(new BasicNameValuePair("type", type));
				name_value.add(new BasicNameValuePair("request_id", request_id));
				Log.i("ggg","respond");
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, "UTF-8");
				http_post.setEntity(entityRequest);
				
				HttpResponse response = http_client.execute(http_post);

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"), 8);

				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}

				Log.i("join group", "json : " + builder.toString());

				jObject = new JSONObject(builder.toString());

				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}

			} catch (Exception e) {
				return 100;
			}
			return 0;
		}

	
	}
    
}
