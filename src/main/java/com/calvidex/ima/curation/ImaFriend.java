/*
 * Shows a paged, searchable list of the user's friends and, once the user confirms a tapped row,
 * posts a request to add that friend to the curation named in the launching intent.
 * NetworkGetMemberList fetches pages of row_cnt rows and appends each returned JSON array to
 * member_list. offset counts the rows loaded so far and drives both the next request and the
 * end-of-list check. A new search or the first load must call initMember, then showList, then
 * getMemberList, so the adapter starts on an empty list and the request starts at offset 0.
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImaFriend extends ListActivity {

	/**
	 * Trimmed text of the search box, sent with every list request until the next search replaces
	 * it.
	 */
	String search = "";

	EditText edit_search;
	String curation_id;

	String friend_id;

	/**
	 * One JSONArray per loaded page, in load order; row clicks find a row by assuming each page
	 * but the last holds exactly row_cnt rows.
	 */
	ArrayList<JSONArray> member_list = new ArrayList<JSONArray>();
	/**
	 * Total rows loaded so far, sent as the server offset for the next page; it stays a multiple
	 * of row_cnt only while every loaded page was full.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	/**
	 * Row count of the latest page, taken from the server's "cnt"; zero means the last request
	 * found nothing, which stops further scroll loads.
	 */
	int count = 0;
	/**
	 * First visible row, kept so the list can be scrolled back there after showList swaps in a new
	 * adapter.
	 */
	int view_row;
	FriendAdapter adapter;
	int type = 0;
	// The running list request; a new search cancels it so its page is not added to the new list.
	NetworkGetMemberList list_task;

	Boolean is_scroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_group_member);

		// getExtras() returns null when the intent has no extras, so the launching intent must
		// carry a "curation_id" string or this line throws.
		curation_id = getIntent().getExtras().getString("curation_id");

		edit_search = (EditText) findViewById(R.id.edit_search);

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("Group Friends");

		Button btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the list and loads page one with the new term; getMemberList cancels any
				// request still running for the old term.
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
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// load the next page once the end of a full page is reached
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& count != 0 && offset % row_cnt == 0 && is_scroll) {
					// Cleared before the request so further scroll events cannot start a second
					// load. Every finished load, failed or not, sets it back to true, so after an
					// error scrolling asks for the page again.
					is_scroll = false;
					// Example with row_cnt 30: after two pages of 30 rows, offset is 60 and 60 %
					// 30 == 0, so reaching the bottom asks for rows from 60. If the second page
					// had 12 rows, offset is 42, the test fails and no more pages are requested.
					getMemberList();
				}

			}
		});

		// set data, start loading
		initMember();
		showList();
		getMemberList();
	}

	/**
	 * Resets paging so the next request starts at offset 0 with an empty list, and re-enables
	 * scroll loads that an earlier load may have left off.
	 */
	private void initMember() {
		member_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		is_scroll = true;
	}

	/**
	 * A new adapter is built on each call with the current offset, so this must run again after
	 * each page is added for the new rows to show.
	 */
	private void showList() {
		adapter = new FriendAdapter(this, member_list, offset, row_cnt, 0);
		setListAdapter(adapter);
	}

	private void getMemberList() {
		// A cancelled AsyncTask skips onPostExecute, so the old result never touches member_list
		// or offset.
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkGetMemberList();
		list_task.execute();
	}

	/**
	 * 선택한 친구 초기화
	 */
	void initData() {
		friend_id = "";
	}

	/**
	 * 리스트 항목 클릭시
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Maps the flat row position to a page and a row inside it; for example, position 45 with
		// row_cnt 30 gives page 1, index 15.
		int page_num = position / row_cnt;
		int index = position % row_cnt;

		// Any failure here, such as a row without an "id", is swallowed and the tap does nothing.
		try {
			friend_id = member_list.get(page_num).getJSONObject(index)
					.getString("id").trim();
			showSelectDialog();
		} catch (Exception e) {
		}
	}

	/**
	 * 그룹 친구 추가
	 */
	private void showSelectDialog() {
		// friend_id must already be set; OK starts the add request for it, and Cancel clears it
		// through initData.
		new AlertDialog.Builder(this)
				.setTitle("Pick")
				.setMessage(R.string.t_select_friend)
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new NetworkAddMember().execute("");
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								initData();
							}
						}).show();
	}

	/**
	 * 멤버 추가
	 * 
	 */
	private class NetworkAddMember extends
			AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";

		JSONObject jObject;
		private ProgressDialog dialog;

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Closes the progress dialog opened in onPreExecute before handling any result.
			dialog.cancel();
			// On success the server's "ret" object replaces the shared my_info in ImaSingleton and
			// the chosen friend is cleared; a missing "ret" is ignored.
			if (result == 0) {
				try {
					ImaSingleton.getInstance().my_info = jObject
							.getJSONObject("ret");
					initData();
				} catch (JSONException e) {
				}
			} else if (result == 22) {
				// Server code 22 shows its fixed message and closes this screen.
				Toast toast = Toast.makeText(getApplicationContext(),
						"더이상 큐레이션 할 수 없습니다.", Toast.LENGTH_SHORT);
				toast.show();
				finish();
			} else {
				// Every other code, including 100 for a local failure, gets the same generic
				// toast.
				Toast toast = Toast.makeText(getApplicationContext(),
						"Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ImaFriend.this, "", "Wait...", true);
		}

		/**
		 * Runs on the background thread and returns 0 on success, the server's positive "err"
		 * code, or 100 for any exception, such as a timeout, a non-JSON body or a missing "err"
		 * key.
		 */
		private Integer processing() {

			try {
				// 연결 HttpClient 객체 생성
				HttpClient http_client = HttpUtils.getNewHttpClient();

				// 타임아웃 설정
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				// Post객체 생성
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://api.example/api/curation/add_curation_member.php");

				name_value.add(new BasicNameValuePair("user_id",
						ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("type", "" + type));
				name_value.add(new BasicNameValuePair("curation_id",
						curation_id));
				name_value.add(new BasicNameValuePair("friend_id", friend_id));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);

				// 서버전송
				http_post.setEntity(entityRequest);
				HttpResponse respon = http_client.execute(http_post);

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(respon.getEntity().getContent(),
								"UTF-8"), 8);

				// 라인단위로 데이터를 읽어서 StringBuilder에 저장..
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}

				// 다 읽은후 JSON형태로 변환
				Log.i("join c list", "json : " + builder.toString());

				// 반환데이터가 JSON 형태이므로 이를 파싱하기 위해 JSONObject로 전환
				jObject = new JSONObject(builder.toString());

				// An "err" of zero or below falls through and counts as success.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				// 에러가 난 경우 code 100을 return한다
				return 100;
			}

			return 0;// 정상처리되면 0의 값을 return한다.
		}
	}

	/**
	 * 멤버 리스트 조회
	 * 
	 */
	private class NetworkGetMemberList extends
			AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		private ProgressBar pro_bar;

		private JSONObject jObject;

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// This cleanup runs before the branches, so the progress bar is hidden after failures
			// too.
			pro_bar.setVisibility(View.GONE);
			is_scroll = true;

			// 100 is checked first because processing returns it for any exception; a server "err"
			// of 100 lands here as well.
			if (result == 100) { // 예외처리
				Toast toast = Toast.makeText(getApplicationContext(),
						"Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result > 0) { // 서버 오류 코드
				Toast toast = Toast.makeText(getApplicationContext(), err_msg,
						Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 0) { // 정상 완료시
				try {
					// A "cnt" of zero leaves member_list and offset unchanged, so the list is only
					// redrawn.
					count = jObject.getInt("cnt"); // server에서 가져온 리스트
													// 개수 저장

					if (count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						member_list.add(ret);
						// offset grows by the page size, for example to 30 after a first full
						// page, and the next request sends that value.
						offset += count;
						page = member_list.size() - 1;
					}
					// Rebuilds the adapter with the new offset, then restores the saved row so the
					// view does not jump back to the top.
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

		/**
		 * Handles the request and reply like the add task, returning the same codes, but sends the
		 * search term, offset and row_cnt to fetch one page.
		 */
		private Integer processing() {

			try {
				// 연결 HttpClient 객체 생성
				HttpClient http_client = HttpUtils.getNewHttpClient();

				// 타임아웃 설정
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				// Post객체 생성
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://api.example/api/search/search_my_friend.php");

				name_value.add(new BasicNameValuePair("user_id",
						ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("search", search));
				// Sent as decimal text; with row_cnt 30 the third page asks for offset 60.
				name_value.add(new BasicNameValuePair("offset", "" + offset));
				name_value.add(new BasicNameValuePair("row_cnt", "" + row_cnt));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);

				// 서버전송
				http_post.setEntity(entityRequest);
				HttpResponse respon = http_client.execute(http_post);

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(respon.getEntity().getContent(),
								"UTF-8"), 8);

				// 라인단위로 데이터를 읽어서 StringBuilder에 저장..
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}

				// 다 읽은후 JSON형태로 변환
				Log.i("search group member", "get list : " + builder.toString());

				// 반환데이터가 JSON 형태이므로 이를 파싱하기 위해 JSONObject로 전환
				jObject = new JSONObject(builder.toString());

				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				// 에러가 난 경우 code 100을 return한다
				return 100;
			}

			return 0;// 정상처리되면 0의 값을 return한다.
		}
	}

}
