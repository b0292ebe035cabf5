/*
 * Shows the signed-in user's Facebook friends as a list that loads more pages as you scroll, and
 * adds the tapped friend to the curation named in the launch intent. onCreate makes sure a
 * Facebook session is open, using the status callback if a login is needed, and then requests the
 * first page of "me/friends". Each response array is appended to member_list, and a new
 * FriendAdapter is built over it. Tapping a row stores that friend's name, picture URL and id,
 * asks for confirmation, and then runs NetworkAddMember to send them to the server. On success it
 * stores the returned "ret" object as my_info and calls feedUser, which posts a story to the
 * user's feed; progressDialog is opened by the OK button and cancelled by whichever step ends that
 * chain.
 */
package com.calvidex.ima.curation;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriend extends ListActivity {
	FriendAdapter adapter;
	/**
	 * One JSONArray per fetched page, in request order. Row p is found at page p / row_cnt, index
	 * p % row_cnt, which only works while every page except the last holds exactly row_cnt
	 * entries.
	 */
	ArrayList<JSONArray> member_list = new ArrayList<JSONArray>();
	String curation_id;
	String curation_name;
	private ProgressBar pro_bar;
	// 페이징 변수

	int offset = 0;
	/**
	 * Index of the last stored page; set after each non-empty response.
	 */
	int page = 0;
	/**
	 * Page size: sent to the Graph API as "limit" and used as the divisor when turning a row
	 * position into page and index.
	 */
	int row_cnt = 30;
	/**
	 * Number of entries in the latest response; 0 stops further paging in the scroll listener.
	 */
	int count = 0;
	int type = 1; // 1 : 페이스북 친구
	/**
	 * First visible row, recorded on every scroll and restored after the adapter is rebuilt so the
	 * list does not jump back to the top.
	 */
	int view_row;
	Boolean is_scroll;

	/*
	 * 초대에 사용될 변수
	 */
	String friend_name, friend_img_url, relation_key;
	/**
	 * Shared by the OK handler that shows it and by NetworkAddMember and feedUser, which cancel
	 * it.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_group_member);

		// The launching intent must carry curation_id and curation_name: the id is sent to the
		// server and the name goes into the feed message.
		curation_id = this.getIntent().getExtras().getString("curation_id");
		curation_name = this.getIntent().getExtras().getString("curation_name");
		((TextView) this.findViewById(R.id.txt_title))
				.setText("Facebook Friends");
		EditText edit_search = (EditText) this.findViewById(R.id.edit_search);
		Button btn_search = (Button) this.findViewById(R.id.btn_search);
		// Both search controls of the shared layout are hidden, since this screen only pages
		// through friends.
		edit_search.setVisibility(View.GONE);
		btn_search.setVisibility(View.GONE);

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// 리스트가 스크롤 도중에 호출되고 총갯수와 현재보여지는 마직막리스트 번호가 같다면
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					// Paging stops once a page comes back short: after 30 + 30 + 12 rows offset is
					// 72, and 72 % 30 = 12. is_scroll blocks a second request while one is still
					// in flight and is set back to true in onCompleted, whatever the response.
					if (count != 0 && offset %row_cnt==0 && is_scroll) {
						is_scroll = false;
						getMemberList();						
					}
				}

			}

		}); 
		
		// Paging state is reset before the first adapter is built, so the list starts with zero
		// rows until the first page arrives.
		initMember();
		showList();
		Session session = Session.getActiveSession();
		// With no usable session, a login is opened and the callback fetches the first page once
		// the state changes; otherwise the fetch starts here.
		if (session == null || session.isClosed()) {
			Session.openActiveSession(this, true, callback);
		} else {
			getMemberList();
		}

	}

	private void initMember() {
		member_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0; // 여러번 갱신시 마지막줄 위치 0으로 초기화
		is_scroll = true;
	}

	private void showList() {
		// A new adapter is needed each time because FriendAdapter fixes its row count from offset
		// at construction.
		adapter = new FriendAdapter(this, member_list, offset, row_cnt, 1);
		setListAdapter(adapter);
	}

	private void getMemberList() {
		Session session = Session.getActiveSession();
		// Nothing is requested unless the session is open, so the progress bar and request only
		// start for an open session.
		if (session.isOpened()) {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
			requestFacebookFriend(session);
		}
	}

	/*
	 * 페이스북 이벤트 리스너
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Runs on each session state change; getMemberList ignores every state other than
			// opened.
			getMemberList();
		}
	};

	// 친구 선택시 사용될 데이터들을 초기화 해주는 함수
	void initData() {
		// Clears the selected friend when the invite dialog is cancelled.
		friend_name = "";
		friend_img_url = "";
		relation_key = "";
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// get the json object
		int l_cnt = position / row_cnt;
		// Example: position 45 with row_cnt 30 gives page 1, index 15.
		int inner_cnt = position % row_cnt;
		try {
			// A missing field or bad index throws, is swallowed below, and no dialog appears.
			JSONObject answer = member_list.get(l_cnt).getJSONObject(
					inner_cnt);
			friend_name = answer.getString("name").trim();
			Log.i("tt",friend_name);
			// Present because the friends request asks for the picture field.
			friend_img_url = answer.getJSONObject("picture")
					.getJSONObject("data").getString("url");
			relation_key = answer.getString("id").trim();
			showSelectDialog(); // 초대 여부 알려주는 함수

		} catch (Exception e) {
		}

	}

	// 친구를 선택했을 때 초대할 건지 출력해주는 dialog
	private void showSelectDialog() {

		new AlertDialog.Builder(this)
				.setTitle("Pick")
				.setMessage(R.string.t_select_friend)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog stays up until NetworkAddMember or feedUser cancels it.
						progressDialog = ProgressDialog.show(
								FacebookFriend.this, "", "Wait...", false);
						// The argument is ignored; the task reads the friend fields set in
						// onListItemClick.
						new NetworkAddMember().execute("");
					}

				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								initData();
							}
						}).show();
	}

	/*
	 * 친구 가져오는 함수
	 */
	private void requestFacebookFriend(final Session session) {
		Request freq = Request.newGraphPathRequest(session, "me/friends",
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						Log.i("gg",response.toString());
						// The bar is hidden and paging is re-enabled before parsing, so even a
						// failed or empty response allows another scroll request.
						pro_bar.setVisibility(View.GONE);
						is_scroll = true;
						
						try {
							final FacebookRequestError error = response
									.getError();
							// Any Graph error closes the activity.
							if (error != null) {								
								finish();
							} else {
								
								Log.i("gg",""+response.getGraphObject().getInnerJSONObject().getJSONArray("data"));
								JSONArray ret = response.getGraphObject()
										.getInnerJSONObject()
										.getJSONArray("data");
								// Example: pages of 30, 30 and 12 give offset 72 and page 2. An
								// empty page leaves both unchanged, and count 0 stops further
								// scroll paging.
								count = ret.length();
								// 가져온 멤버 수가 0이 아닐 경우에
								if (count != 0) {
									member_list.add(ret); // 멤버 추가
									offset += count;
									page = member_list.size() - 1;
								}

								showList();
								// Restores the row saved by onScroll on the new adapter.
								getListView().setSelection(view_row);
							}
						} catch (JSONException exception) {

						}
					}
				});

		Bundle params = new Bundle();
		// Requests only the name and square picture, which onListItemClick and FriendAdapter read
		// along with the id.
		params.putString("fields", "name, picture.type(square)");
		params.putString("limit", "" + row_cnt);
		// offset equals the number of rows already stored, so each request continues right after
		// the last loaded friend.
		params.putString("offset", "" + offset);
		freq.setParameters(params);
		freq.executeAsync();

	}

	/**
	 * Posts a story to the user's own feed about the added friend, then cancels the progress
	 * dialog when the post completes.
	 */
	private void feedUser() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			Bundle postParams = new Bundle();
			try {
				// my_info here is the "ret" object just stored by onPostExecute. Its locale
				// selects the Korean or English texts, and its name and facebook_id are used
				// below.
				if (ImaSingleton.getInstance().my_info.getString("locale")
						.equalsIgnoreCase("ko_KR")) {
					Log.i("tt","friend_name1");
					postParams.putString("message", ImaSingleton.getInstance().my_info
										.getString("name")+ "님이 \"" + curation_name
										+ "\" 리스트에 " + friend_name+ "님을 추가하였습니다.");
					postParams.putString("name", "네트워킹 큐레이션 검색 - I am A");
					postParams.putString("caption",
							"First Networking Curation");
					postParams.putString("description", " 당신이 아는 사람을 I am a를 통해 추천해 주세요.");
					postParams.putString("link",
							"http://promo.example/ima.php");
				} else {
					Log.i("tt","friend_name2");
					postParams.putString("message",
							ImaSingleton.getInstance().my_info
									.getString("name")
									+ " added " + friend_name+ " on \"" + curation_name + "\" list.");
					postParams.putString("name",
							"Networking Curation Search - I am A");
					postParams.putString("caption",
							"You can search interesting curation");
					postParams.putString("description",
							" Can you recommend your friends in I am A");
					postParams.putString("link",
							"http://promo.example/ima.php");
				}

				// Both outcomes only cancel the dialog; the post result changes nothing else on
				// screen.
				Request.Callback callback = new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						Log.i("aaa",""+response);
						FacebookRequestError error = response.getError();
						if (error == null) {
							progressDialog.cancel();
						} else {
							progressDialog.cancel();
						}
					}

				};

				// The Graph path is the user's facebook_id followed by "/feed".
				Request ret_request = new Request(session,
						ImaSingleton.getInstance().my_info
								.getString("facebook_id")
								+ "/feed",
						postParams, HttpMethod.POST, callback);
				RequestAsyncTask request = new RequestAsyncTask(ret_request);
				request.execute();
			} catch (JSONException e) {
				Log.i("tt","friend_name3");
				// A missing locale, name or facebook_id in my_info lands here; the dialog is
				// closed and nothing is posted.
				progressDialog.cancel();

				e.printStackTrace();
			}

		}

	}

	/**
	 * Sends the selected friend to the server off the UI thread and reports the outcome as a code,
	 * which onPostExecute handles on the UI thread.
	 */
	private class NetworkAddMember extends AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		/**
		 * Parsed server reply; written in the background and read in onPostExecute.
		 */
		JSONObject jObject;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... params) {

			return processing();
		}

		@SuppressWarnings("deprecation")
		private Integer processing() {
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// Connection timeout of 10 000 ms.
				http_client.getParams().setParameter(
						HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost(
						"https://service.example/api/curation/add_curation_member.php");
				
				name_value.add(new BasicNameValuePair("user_id",
						ImaSingleton.getInstance().user_id));
				// Sent as type 1, the value marked for Facebook friends.
				name_value.add(new BasicNameValuePair("type", "" + type));
				name_value.add(new BasicNameValuePair("curation_id",
						curation_id));
				name_value.add(new BasicNameValuePair("friend_name",
						friend_name));
				name_value.add(new BasicNameValuePair("friend_img_url",
						friend_img_url));
				name_value
						.add(new BasicNameValuePair("relation_key", relation_key));
				UrlEncodedFormEntity entity_request = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);
				http_post.setEntity(entity_request);

				// Get the response.
				HttpResponse response = http_client.execute(http_post);
				BufferedReader buf_reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								HTTP.UTF_8), 8);
				StringBuilder string_builder = new StringBuilder();
				// Reads the whole body, appending a newline after each line, before parsing it as
				// JSON.
				for (String line = null; (line = buf_reader.readLine()) != null;) {
					string_builder.append(line).append("\n");
				}
				Log.i("join c list", "json : " + string_builder.toString());
				jObject = new JSONObject(string_builder.toString());
				// A positive "err" from the server is returned unchanged. Any exception, including
				// a network failure, a non-JSON body or a missing "err", becomes 100. Otherwise
				// the result is 0.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}

			} catch (Exception e) {
				return 100;
			}
			return 0;

		}

		@Override
		protected void onPostExecute(Integer result) {

			// 0 continues to the feed post; 22 shows a message and closes the screen; every other
			// code shows "Data error." and keeps the list open.
			if (result == 0) {
				try {
					// The reply's "ret" object replaces the shared user info, and feedUser reads
					// it next.
					ImaSingleton.getInstance().my_info = jObject
							.getJSONObject("ret"); // 실제결과값
					feedUser();
				} catch (JSONException e) {
					progressDialog.cancel();
				}

			} else if (result == 22) {
				progressDialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(),
						"더이상 큐레이션 할 수 없습니다.", Toast.LENGTH_SHORT);
				toast.show();
				finish();
			} else {
				progressDialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(),
						"Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}
}
