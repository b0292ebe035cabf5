/*
 * Lets the user look up a group by name and join it with a password, paging through matching
 * groups when the name alone is not enough. The join button resets paging and posts name, password
 * and paging values to the join endpoint. The reply either opens the group's member search, shows
 * a message for a numbered error, or returns a first page of matching groups. Each page is
 * appended to group_list as one JSONArray, offset counts the rows held, and a fresh GroupAdapter
 * is built after each change. Scrolling to the end fetches the next page of the remembered search,
 * and tapping a row asks for a password and retries the join with that row's name.
 */
package com.calvidex.ima.networking;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calvidex.ima.HttpUtils;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.search.SearchGroupMember;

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

public class JoinGroup extends ListActivity {
	/**
	 * One JSONArray per page returned by the server, in load order; row position p is read from
	 * page p / row_cnt at index p % row_cnt, so every page except the last must hold exactly
	 * row_cnt rows.
	 */
	ArrayList<JSONArray> group_list = new ArrayList<JSONArray>();
	GroupAdapter adapter;
	/**
	 * Total rows loaded so far; sent as the next request's offset and used as the adapter's row
	 * count.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	/**
	 * Row count of the most recent page; it is 0 before any reply, which keeps the scroll listener
	 * from paging.
	 */
	int count = 0;
	/**
	 * First visible row at the last scroll event, restored after a page load rebuilds the adapter.
	 */
	int view_row;
	/**
	 * Cleared while a page load is pending, so repeated end-of-list scroll events start only one
	 * request. It is null until initMember runs, but onScroll reads it only after count becomes
	 * nonzero, which takes a reply to a join started after initMember.
	 */
	Boolean is_scroll;
	String group_name;
	/** The name the listed groups were searched by; a tapped row's name does not change it. */
	String search;
	NetworkGetGroupList list_task;
	String passwd;
	EditText edit_name;
	EditText edit_passwd;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_group);

		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_passwd = (EditText) findViewById(R.id.edit_passwd);
		Button btn_join = (Button) findViewById(R.id.btn_join);
		// Join button click
		btn_join.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				group_name = edit_name.getText().toString().trim();
				passwd = edit_passwd.getText().toString().trim();

				if (group_name.length() == 0) {
					Toast.makeText(getApplicationContext(), "그룹명을 입력하세요.",
							Toast.LENGTH_SHORT).show();

					return;
				}

				// Resets paging before each new search so the join request sends offset 0 and the
				// list starts empty; a page of the last search still loading is dropped.
				if (list_task != null) list_task.cancel(true);
				initMember();
				showList();
				search = group_name;

				new NetworkJoinGroup().execute();
			}
		});

		this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {    
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;

				// True when the last row is on screen. Example with row_cnt 30: after two full
				// pages offset is 60 and 60 % 30 == 0, so page three is fetched with offset 60; if
				// it returns 12 rows, offset becomes 72, 72 % 30 is 12, and paging stops.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					// if count == 0, it is first time to show list
					// if offset % row_cnt == 0, more items may exist
					if (count != 0 && offset % row_cnt == 0 && is_scroll) {
						is_scroll = false;
						getGroupList();
					}
				}
			}
		});
	}

	/**
	 * Starts a fresh search: empties the pages and zeroes the counters, and sets is_scroll so the
	 * first end-of-list scroll after a reply can fetch more.
	 */
	private void initMember() {
		group_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		is_scroll = true;
	}

	/**
	 * GroupAdapter reads offset only when it is built, so this must run after every change to
	 * offset or group_list for the list to show the new rows.
	 */
	private void showList() {
		adapter = new GroupAdapter(this, group_list, offset, row_cnt);
		setListAdapter(adapter);
	}

	/**
	 * Only one page load runs at a time. Any earlier load is cancelled, and a cancelled AsyncTask
	 * does not reach onPostExecute, so its page is never appended.
	 */
	private void getGroupList() {
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkGetGroupList();
		list_task.execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Same page and index split as GroupAdapter; with row_cnt 30, position 45 reads page 1,
		// index 15.
		int page_num = position / row_cnt;
		int index = position % row_cnt;

		// Any failure here, such as a row without a name field, is ignored and no dialog appears.
		try {
			group_name = group_list.get(page_num).getJSONObject(index).getString("name");
			edit_name.setText(group_name);
			// The dialog's Join retries NetworkJoinGroup with this row's name, keeping the current
			// offset and search.
			showPasswdDialog();
		} catch (Exception e) {
		}
	}

	private void showPasswdDialog() {
		LayoutInflater layout_dlg = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout request_layout = (LinearLayout) layout_dlg.inflate(
				R.layout.dialog_passwd, null);
		// Shadows the activity's password field: the dialog has its own input, and only that value
		// is copied into passwd.
		final EditText edit_passwd = (EditText) request_layout
				.findViewById(R.id.edit_passwd);

		new AlertDialog.Builder(this)
				.setTitle("Join this Group")
				.setView(request_layout)
				.setPositiveButton("Join",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								passwd = edit_passwd.getText().toString().trim();
								new NetworkJoinGroup().execute();
							}
						}).setNegativeButton("Cancel", null).show();
	}

	private class NetworkGetGroupList extends
			AsyncTask<String, String, Integer> {

		private ProgressBar pro_bar;
		private String err_msg = "Network error.";
		private JSONObject jObject;

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// is_scroll is restored for every outcome, so a failed page can be retried by
			// scrolling to the end again.
			pro_bar.setVisibility(View.GONE);
			is_scroll = true;
			// 100 is the code processing returns for any thrown exception; other positive values
			// are server error codes, shown with the generic network message.
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg,
						Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 0) {
				try {
					// A zero count appends nothing and leaves offset unchanged, which also stops
					// further paging.
					count = jObject.getInt("cnt");

					if (count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						group_list.add(ret);
						offset += count;
						page = group_list.size() - 1;
					}

					showList();
					// Re-selects the row that was first visible so the rebuilt list keeps the
					// user's place.
					getListView().setSelection(view_row);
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
				// Each request gets its own client with a 10-second connection timeout.
				HttpClient http_client = HttpUtils.getNewHttpClient();
				HttpConnectionParams.setConnectionTimeout(
						http_client.getParams(), 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				HttpPost http_post = new HttpPost(
						"https://app.example/api/search/search_group_by_name.php");
				name_value.add(new BasicNameValuePair("user_id", 
						ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("search", 
						search));
				name_value.add(new BasicNameValuePair("offset", "" + offset));
				name_value.add(new BasicNameValuePair("row_cnt", "" + row_cnt));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				// Lines are rejoined with newlines. The whole body must then parse as one JSON
				// object with an integer err field, or the exception path returns 100.
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				Log.i("join group", "get list : " + builder.toString());
				jObject = new JSONObject(builder.toString());

				// Any positive err is returned as the result code; zero or negative keeps jObject
				// for onPostExecute and returns 0.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				return 100;
			}

			return 0;
		}
	}

	private class NetworkJoinGroup extends AsyncTask<String, String, Integer> {

		private ProgressDialog dialog;
		private String err_msg = "Network error.";
		JSONObject jObject;

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismisses the progress dialog whatever the result.
			dialog.cancel();
			if (result == 0) {
				try {
					// On success, the server's user record replaces the shared my_info before the
					// member search opens with the group id and name.
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("ret").getJSONObject("user");
					String group_info_id = jObject.getJSONObject("ret").getString("group_info_id");

					Log.i("gg", "join ok ");

					Bundle data = new Bundle();
					data.putString("group_info_id", group_info_id);
					data.putString("group_name", group_name);

					startActivity(new Intent(JoinGroup.this, SearchGroupMember.class).putExtras(data));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (result == 3) { // password is not matched
				// Codes 3, 22, 33 and 34 each show a fixed message and leave the list as it is.
				Toast toast = Toast.makeText(getApplicationContext(), 
						"패스워드가 맞지 않습니다.",
						Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 22) { // Already exists member
				Toast toast = Toast.makeText(getApplicationContext(),
						"이미 참여중인 그룹입니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 33) // Failed to join group
			{
				Toast toast = Toast.makeText(getApplicationContext(),
						"참여할 수 없는 그룹입니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 34)
			{
				Toast toast = Toast.makeText(getApplicationContext(),
						"이미 가입한 그룹입니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 35) // a list of matching groups is returned
			{
				// Code 35 carries a page of groups matching the name instead of a join. It is
				// appended like a scrolled page, and is_scroll is set here because this path
				// starts paging.
				try {
					count = jObject.getInt("cnt");

					if (count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						group_list.add(ret);
						offset += count;
						page = group_list.size() - 1;
					}

					showList();
					is_scroll = true;
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} else {
				// Any other code, including 100 from a failed request or parse, shows a generic
				// data error.
				Toast toast = Toast.makeText(getApplicationContext(),
						"Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(JoinGroup.this, "", "Wait...", true);
		}

		private Integer processing() {
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				HttpConnectionParams.setConnectionTimeout(
						http_client.getParams(), 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				HttpPost http_post = new HttpPost(
						"https://app.example/api/networking/join_ima_group.php");
				name_value.add(new BasicNameValuePair("user_id", 
						ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("group_name", 
						group_name));
				name_value.add(new BasicNameValuePair("passwd", 
						passwd));
				// The join request also sends paging values; after a button press they are 0 and
				// 30 because initMember ran first.
				name_value.add(new BasicNameValuePair("offset", "" + offset));
				name_value.add(new BasicNameValuePair("row_cnt", "" + row_cnt));
				Log.i("ggg", "join : " + group_name);
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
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
