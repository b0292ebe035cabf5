/*
 * Shows the user's groups from a server in pages of row_cnt rows, either as a plain list that
 * pages by the date of the last row or as a search that pages by row offset. Each response page is
 * kept as one JSONArray in group_list, and the adapter is rebuilt after every page; scrolling to
 * the bottom fetches the next one. Facebook sync opens a session, reads the user's Facebook
 * groups, and sends them to the server in batches of 50, chaining one task per batch. The last
 * batch's reply supplies the first list page, and then a feed post is made to one of the groups.
 * The paging fields offset, count, last_date and is_scroll are shared by the scroll listener,
 * initMember and every network task.
 */
package com.calvidex.ima.group;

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
import com.calvidex.ima.curation.GroupCuration;
import com.calvidex.ima.memo.GroupInform;
import com.calvidex.ima.search.SearchGroupMember;
import com.calvidex.ima.search.SearchMyFriend;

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

public class PublicGroup extends ListActivity {
	/**
	 * Facebook group ids in the order they were sent during sync; feedGroup walks this list using
	 * fb_post_offset.
	 */
	ArrayList<String> fb_post_list = new ArrayList<String>();
	/**
	 * One entry per loaded page. A list position p maps to page p / row_cnt and index p % row_cnt,
	 * which only holds while every page but the last has exactly row_cnt rows.
	 */
	ArrayList<JSONArray> group_list = new ArrayList<JSONArray>();
	PublicGroupAdapter adapter;
	/**
	 * Holds the "feed" array of the final sync reply; only its length is used, to decide whether
	 * feedGroup runs.
	 */
	JSONArray feed_id_list;
	EditText edit_search;
	/**
	 * Total rows loaded so far. The search request sends it, and the scroll test checks it.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	/**
	 * Row count of the latest page; while it is 0 the scroll listener never requests another page.
	 */
	int count = 0;
	/**
	 * First visible row at the last scroll event, restored after the adapter is rebuilt so the
	 * view does not jump to the top.
	 */
	int view_row;
	/**
	 * Cursor for the plain list: the date of the last row received. initMember puts it back to "0"
	 * to start a fresh list.
	 */
	String last_date = "0";
	Boolean is_search = false;
	/**
	 * Guard against a second page request while one is running; initMember sets it to true.
	 */
	Boolean is_scroll;
	AsyncTask<String, String, Integer> list_task;

	/**
	 * Index into fb_group_list of the next group to send; it carries over from one chained sync
	 * task to the next.
	 */
	private int fb_group_offset;
	/**
	 * Index into fb_post_list of the group the next feed post targets.
	 */
	private int fb_post_offset;
	private JSONArray fb_group_list;
	private ProgressDialog progressDialog;
	
	String search = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_group);
		edit_search = (EditText) findViewById(R.id.edit_search);
		Button btn_fb_sync = (Button) findViewById(R.id.btn_fb_sync);
		Button btn_fb_friend = (Button) findViewById(R.id.btn_fb_friend);
		Button btn_my_friend = (Button) findViewById(R.id.btn_my_friend);
		Button btn_search = (Button) findViewById(R.id.btn_search);
		Button btn_clear = (Button) findViewById(R.id.btn_clear);
		btn_fb_sync.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Session.getActiveSession() != null
						&& !Session.getActiveSession().isClosed()) {
					syncGroup();
				} else {
					Session.openActiveSession(PublicGroup.this, true, callback);
					Log.i("ggg", "gggggggg");
				}
			}
		});
		btn_fb_friend.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PublicGroup.this, FacebookFriend.class);
				startActivity(i);
			}
		});
		btn_my_friend.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PublicGroup.this, SearchMyFriend.class);
				startActivity(i);
			}
		});
		btn_search.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank or whitespace-only entry turns search off, so the plain date-paged list
				// is shown instead.
				search = edit_search.getText().toString().trim();
				if (search.length() == 0) {
					is_search = false;
				} else {
					is_search = true;
				}
				// Paging state must be reset before showList, so the new adapter starts empty and
				// the request starts from the first page.
				initMember();
				showList();
				getGroupList();
			}
		});
		btn_clear.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				is_search = false;
				edit_search.setText("");
				search = "";
				initMember();
				showList();
				getGroupList();
			}
		});
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Kept so that showList after the next page can scroll back to this row.
				view_row = firstVisibleItem;
				// load the next page once the end of a full page is reached
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& count != 0) {
					// A total that is not a multiple of row_cnt means the last page came back
					// short, so there is nothing more to load. is_scroll stops a second request
					// while one is running. Every response sets it back to true.
					if (offset % row_cnt == 0 && is_scroll) {
						is_scroll = false;
						getGroupList();
					}
				}
			}
		});
		// Initial load: the same reset, empty adapter and first request sequence that the buttons
		// use.
		initMember();
		showList();
		getGroupList();
	}

	/**
	 * Resets all paging state so the next request builds the list from its first page; is_scroll
	 * is set to true so loading by scrolling is allowed again.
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

	private void showList() {
		// A new adapter is made for each page, so it gets the current offset and list instead of
		// being notified of changes.
		adapter = new PublicGroupAdapter(this, group_list, offset, row_cnt);
		setListAdapter(adapter);
	}

	private void getGroupList() {
		// Cancelling the running task means its onPostExecute does not run, so a late reply cannot
		// append a page to a list that was just reset.
		if (list_task != null) list_task.cancel(true);
		if (is_search) {
			list_task = new NetworkSearchGroupList();
		} else {
			list_task = new NetworkGetGroupList();
		}
		list_task.execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Example: with row_cnt 30, position 65 gives page 2, index 5.
		int page = position / row_cnt;
		int index = position % row_cnt;
		try {
			String group_info_id = group_list.get(page).getJSONObject(index)
					.getString("id");
			String group_name = group_list.get(page).getJSONObject(index)
					.getString("name");
			Bundle bundle = new Bundle();
			bundle.putString("group_info_id", group_info_id);
			bundle.putString("group_name", group_name);
			Intent i = new Intent(PublicGroup.this, SearchGroupMember.class);
			i.putExtras(bundle);
			startActivity(i);
		} catch (Exception e) {
		}
	}

	public void goGroupInform(String is_admin, String group_info_id) {
		Bundle bundle = new Bundle();
		// is_admin must be a decimal integer string; parseInt throws on anything else.
		bundle.putInt("is_admin", Integer.parseInt(is_admin));
		bundle.putString("group_info_id", group_info_id);
		Intent i = new Intent(PublicGroup.this, GroupInform.class);
		i.putExtras(bundle);
		startActivity(i);
	}

	public void goGroupCuration(int position) {
		// Uses the same page and index mapping as onListItemClick. If the row has no id, name or
		// fb_group_key, JSONException is caught and no screen opens.
		int page = position / row_cnt;
		int index = position % row_cnt;
		try {
			JSONObject item = group_list.get(page).getJSONObject(index);
			Bundle bundle = new Bundle();
			bundle.putString("group_info_id", item.getString("id"));
			bundle.putString("group_name", item.getString("name"));
			bundle.putString("fb_group_id", item.getString("fb_group_key"));
			Intent i = new Intent(PublicGroup.this, GroupCuration.class);
			i.putExtras(bundle);
			startActivity(i);
		} catch (JSONException e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen's result opens the session, which then calls callback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Runs on every session state change. syncGroup only acts once the session is opened, so
	 * intermediate states do nothing.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			syncGroup();
		}
	};

	private void syncGroup() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			// The dialog stays up until the Graph request fails or finds nothing, or until the
			// sync chain ends with a code other than 31.
			progressDialog = ProgressDialog.show(PublicGroup.this, "", "Wait...", false);
			requestFacebookGroup(session);
		}
	}

	/**
	 * Asks the Graph API for the user's groups with only name and administrator. A non-empty
	 * "data" array resets the list and post queue and starts the first upload batch at group 0.
	 */
	private void requestFacebookGroup(Session session) {
		Request freq = Request.newGraphPathRequest(session, "me/groups",
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response != null && response.getGraphObject() != null) {
							try {
								
								FacebookRequestError error = response.getError();
								if (error != null) {
									//Network error.
									progressDialog.cancel();
								} else {
									// A reply without "data" just ends the wait. is_scroll is
									// turned back on in case a scroll request was blocked.
									if (response.getGraphObject().getInnerJSONObject().isNull("data")) {
										is_scroll = true;
										progressDialog.cancel();
									} else {
										Log.i("gg", response.getGraphObject().getInnerJSONObject().getJSONArray("data") + "");
										// Clears the post queue so it holds only the ids sent by
										// this sync.
										initPostData();
										fb_group_list = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
										if (fb_group_list.length() != 0) {
											// The list is emptied here because the final sync
											// reply brings its first page, which gets appended to
											// it.
											initMember();
											showList();
											fb_group_offset = 0;
											new NetworkSyncFacebook().execute();
										} else {
											progressDialog.cancel();
										}
									}
								}
							} catch (JSONException e) {

							}
						} else {
							progressDialog.cancel();
							//Network error.
						}
					}
				});
		Bundle params = new Bundle();
		params.putString("fields", "name, administrator");
		freq.setParameters(params);
		freq.executeAsync();
	}

	/**
	 * Empties the post queue and points fb_post_offset back at its first entry.
	 */
	private void initPostData() {
		fb_post_list.clear();
		fb_post_offset = 0;
	}

	/**
	 * Posts a message built from my_info's "tag_all" value to the feed of one fixed Graph id. The
	 * callback only logs the response.
	 */
	private void feedGroupTest() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			Bundle postParams = new Bundle();
			try {
				postParams
						.putString(
								"message",
								"제 키워드는 \""
										+ ImaSingleton.getInstance().my_info
												.getString("tag_all")
										+ "\" 입니다.저는 이런 사람이에요.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			postParams.putString("name", "네트워킹 큐레이션 - I am A");
			postParams.putString("caption", "First Networking Curation");
			postParams
					.putString(
							"description",
							" I am a 를 통해서 그룹 멤버가 무엇을 잘 하는지 확인하세요.");
			postParams.putString("link", "http://landing.groupapp.example/ima.php");

			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					Log.i("aaa", response + "");
					response.getError();
				}
			};
			Request request = new Request(session, "287326281390214/feed",
					postParams, HttpMethod.POST, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}

	/**
	 * Builds the post in Korean when my_info's locale is ko_KR, otherwise in English, and posts it
	 * to the group at fb_post_offset. Only an error moves on to the next group, so a success stops
	 * the chain. Example: with three ids, if the first fails and the second succeeds, the post
	 * goes only to the second group.
	 */
	private void feedGroup() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			String id = "";
			Bundle postParams = new Bundle();
			try {
				if (ImaSingleton.getInstance().my_info.getString("locale")
						.equalsIgnoreCase("ko_KR")) {
					postParams
							.putString(
									"message",
									"제 키워드는 \""
											+ ImaSingleton.getInstance().my_info
													.getString("tag_all")
											+ "\" 입니다.I am A를 통해 전문분야를 공유해요.");
					postParams.putString("name", "Networking Curation - I am A");
					postParams
							.putString("caption", "First Networking Curation");
					postParams
							.putString(
									"description",
									" I am A 를 통해서 그룹 멤버가 무엇을 잘 하는지 확인하세요.");
					postParams.putString("link",
							"http://landing.groupapp.example/ima.php");
				} else {
					postParams
							.putString(
									"message",
									"My Keyword is \""
											+ ImaSingleton.getInstance().my_info
													.getString("tag_all")
											+ "\".I am a...");
					postParams.putString("name", "Networking Curation - I am A");
					postParams
							.putString("caption", "Can you recommend your friends in I am A.");
					postParams.putString("description",
							" Search what your group member can do.");
					postParams.putString("link",
							"http://landing.groupapp.example/ima.php");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					Log.i("aaa", response + "");
					FacebookRequestError error = response.getError();
					// on failure, try posting to the next group
					if (error != null) {
						fb_post_offset++;
						// The chain stops after the last id fails, so fb_post_offset never indexes
						// past the list.
						if (fb_post_offset != fb_post_list.size()) {
							feedGroup();
						}
					}
				}
			};
			// With an empty queue nothing is posted; otherwise fb_post_offset must already be
			// below the list size.
			if (fb_post_list.size() != 0) {
				id = fb_post_list.get(fb_post_offset);
				Request request = new Request(session, id + "/feed", postParams,
						HttpMethod.POST, callback);
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		}
	}

	/**
	 * Search variant: posts user_id, the search text, offset and row_cnt. processing returns 0 on
	 * success, the server's positive "err" code, or 100 for any exception, including a parse
	 * failure.
	 */
	private class NetworkSearchGroupList extends
			AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar;
		private JSONObject jObject;
		private String err_msg = "Network error.";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			pro_bar.setVisibility(View.GONE);
			is_scroll = true;
			// The check for 100 comes before the one for any positive code, so a server err of 100
			// shows the same "Data error." as an exception.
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
					// "cnt" is the row count of this page. Example: offset 30 plus cnt 12 gives
					// 42, which is not a multiple of 30, so scrolling requests no more pages.
					count = jObject.getInt("cnt");
					if (count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						group_list.add(ret);
						offset += count;
						// Index of the newest page in group_list.
						page = group_list.size() - 1;
					}
					showList();
					getListView().setSelection(view_row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress bar is looked up on each run because the view is not stored on the
			// activity.
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}

		private Integer processing() {
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// Limits only the connection setup to 10000 ms.
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
				BufferedReader reader = null;
				StringBuilder builder = new StringBuilder();
				String line;
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				String url = "https://api.groupapp.example/api/search/search_my_group.php";
				HttpPost http_post = new HttpPost(url);
				name_value.add(new BasicNameValuePair("user_id",
						ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("search", search));
				name_value.add(new BasicNameValuePair("offset", "" + offset));
				name_value.add(new BasicNameValuePair("row_cnt", ""
						+ row_cnt));
				Log.i("gg", search + " offset : " + offset + " row_cnt : " + row_cnt);
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				reader = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent(), "UTF-8"), 8);
				// Reads the whole body into one string, ending each line with a newline, before
				// parsing it as a single JSON object.
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				Log.i("join group", "get list : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				// A reply without "err" throws JSONException and is reported as 100.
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
	 * Plain list variant. It pages by the last_date cursor rather than by offset, and otherwise
	 * matches NetworkSearchGroupList in its result codes and page handling.
	 */
	private class NetworkGetGroupList extends
			AsyncTask<String, String, Integer> {
		private ProgressBar pro_bar;
		private JSONObject jObject;
		private String err_msg = "Network error.";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			pro_bar.setVisibility(View.GONE);
			is_scroll = true;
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
					count = jObject.getInt("cnt");
					if (count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						// The cursor is the date of row cnt - 1, so the "ret" array must hold at
						// least cnt rows or JSONException skips the update.
						last_date = ""
								+ ret.getJSONObject(count - 1).getString("date");
						group_list.add(ret);
						offset += count;
						page = group_list.size() - 1;
					}
					showList();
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
				HttpClient http_client = HttpUtils.getNewHttpClient();
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
				BufferedReader reader = null;
				StringBuilder builder = new StringBuilder();
				String line;
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				String url = "https://api.groupapp.example/api/group/get_group_list.php";
				HttpPost http_post = new HttpPost(url);
				name_value.add(new BasicNameValuePair("user_id",
						ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("last_date", last_date));
				name_value.add(new BasicNameValuePair("row_cnt", ""
						+ row_cnt));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				reader = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent(), "UTF-8"), 8);
				while ((line = reader.readLine()) != null) {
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
	 * Each run uploads up to 50 groups starting at fb_group_offset. A reply with err 31 starts
	 * another run that continues from where this one stopped; err 0 is the final reply, which
	 * carries "feed", "user", "cnt" and "ret".
	 */
	private class NetworkSyncFacebook extends
			AsyncTask<String, String, Integer> {
		JSONObject jObject;

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog stays open through every code-31 batch and closes only on the final reply
			// or on an error.
			if (result == 0) {
				progressDialog.cancel();
				try {
					feed_id_list = jObject.getJSONArray("feed");
					if (feed_id_list.length() != 0) {
						feedGroup();
					}
					// Replaces the shared user info with the "user" object from the reply.
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("user");
					count = jObject.getInt("cnt");
					if (count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						last_date = ""
								+ ret.getJSONObject(count - 1).getString("date");
						group_list.add(ret);
						offset += count;
						page = group_list.size() - 1;
					}
					showList();
					// Scroll loading is turned back on only after the first page from sync is
					// shown.
					is_scroll = true;
				} catch (JSONException e) {
					Log.i("ggg", "catch err");
				}
			} else if (result == 31) {
				// more groups remain: send the next batch
				new NetworkSyncFacebook().execute();
			} else {
				// Covers 100 and every other error code. The sync chain stops here, and the groups
				// already sent are not sent again.
				progressDialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(),
						"Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		private Integer processing() {
			try {
				// i numbers the groups within this batch, from 1 to 50, and suffixes their
				// parameter names, such as fb_group_key1 up to fb_group_key50.
				int i = 1;
				HttpClient http_client = HttpUtils.getNewHttpClient();
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
				BufferedReader reader = null;
				StringBuilder builder = new StringBuilder();
				String line;
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				String url = "https://api.groupapp.example/api/group/sync_facebook_group.php";
				HttpPost http_post = new HttpPost(url);
				name_value.add(new BasicNameValuePair("user_id",
						ImaSingleton.getInstance().user_id));
				// up to 50 groups per request
				for (i = 1; fb_group_offset < fb_group_list.length()
						&& i != 51; i++) {
					name_value.add(new BasicNameValuePair("fb_group_key" + i,
							fb_group_list.getJSONObject(fb_group_offset)
									.getString("id")));
					name_value.add(new BasicNameValuePair("name" + i,
							fb_group_list.getJSONObject(fb_group_offset)
									.getString("name")));
					// A missing or null "administrator" field is sent as "0", the same as false.
					if (!fb_group_list.getJSONObject(fb_group_offset).isNull(
							"administrator")) {
						if (fb_group_list.getJSONObject(fb_group_offset)
								.getBoolean("administrator")) {
							name_value.add(new BasicNameValuePair("is_admin"
									+ i, "1"));
						} else {
							name_value.add(new BasicNameValuePair("is_admin"
									+ i, "0"));
						}
					} else {
						name_value
								.add(new BasicNameValuePair("is_admin" + i, "0"));
					}
					// Every id that is sent is also queued as a feed post target for feedGroup.
					fb_post_list.add(fb_group_list.getJSONObject(fb_group_offset)
							.getString("id"));
					Log.i("aaa", "name : " + fb_group_list.getJSONObject(fb_group_offset)
							.getString("name") + " fb_group_key : " + fb_group_list.getJSONObject(fb_group_offset)
							.getString("id"));
					fb_group_offset++;
				}
				// cnt is the total number of groups sent so far, not the size of this batch. For
				// 120 groups it is 50, 100, then 120.
				name_value.add(new BasicNameValuePair("cnt", "" + fb_group_offset));
				// is_end is 1 in the batch that includes the last group. With 120 groups, that is
				// the third batch, whose cnt is 120.
				if (fb_group_offset == fb_group_list.length()) {
					name_value.add(new BasicNameValuePair("is_end", "1"));
					// The logged i is one past the number of groups added in this batch.
					Log.i("aaa", "cnt : " + i + " is_end : 1");
				} else {
					name_value.add(new BasicNameValuePair("is_end", "0"));
					Log.i("aaa", "cnt : " + i + " is_end : 0");
				}
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				reader = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent(), "UTF-8"), 8);
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				Log.i("sync", "json : " + builder.toString());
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
