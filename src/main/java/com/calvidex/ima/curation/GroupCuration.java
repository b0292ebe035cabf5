/*
 * Shows a group's curations as a list that loads page by page from a web API, and lets the user
 * create a new curation for that group. Each page load runs in NetworkGetCurationList, which
 * appends the returned JSON page to curation_list and rebuilds the adapter. The scroll listener
 * asks for the next page only while the last page was full, sending the previous page's last_date
 * as the cursor. Saving a name runs NetworkMakeCuration; when the group carries a Facebook group
 * id, it hands off to feedGroup to post an announcement before the screen closes. The first load
 * waits for an open Facebook session, either the current one or one opened through the status
 * callback.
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
import android.widget.LinearLayout;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCuration extends ListActivity {

	EditText edit_name;

	/**
	 * The two panels are toggled so one shows at a time: btn_my reveals layout_add with the name
	 * form, and cancel returns to layout_make.
	 */
	LinearLayout layout_add;
	LinearLayout layout_make;
	/**
	 * Set from the trimmed text field on save, then read by NetworkMakeCuration's request and by
	 * the message feedGroup posts.
	 */
	String curation_name = "";

	String group_info_id;
	String group_name;
	String fb_group_id;

    /**
     * First visible row at the last scroll; since showList replaces the adapter, each reload
     * restores this position with setSelection.
     */
    int view_row;
	Boolean is_scroll;

	/**
	 * One JSONArray per loaded page, in load order; onListItemClick maps a row position back to
	 * its page and index by dividing by row_cnt.
	 */
	ArrayList<JSONArray> curation_list = new ArrayList<JSONArray>();
	CurationFeedAdapter adapter;

	/**
	 * offset is the total number of rows loaded, page the index of the newest page, and count the
	 * size of the newest page; a count of 0 stops further loads. last_date is the paging cursor
	 * sent to the server, "0" for the first page.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	int count = 0;
	String last_date = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_curation);

        // The starting intent must carry these three extras; fb_group_id decides later whether a
        // feed post is made.
        group_info_id = getIntent().getExtras().getString("group_info_id");
        group_name = getIntent().getExtras().getString("group_name");
        fb_group_id = getIntent().getExtras().getString("fb_group_id");
        TextView txt_title = (TextView)findViewById(R.id.txt_title);
        txt_title.setText(group_name+"'s Curation");

        layout_make = (LinearLayout) findViewById(R.id.layout_make);
        layout_add = (LinearLayout) findViewById(R.id.layout_add);

        edit_name = (EditText) findViewById(R.id.edit_name);

        Button btn_my = (Button) findViewById(R.id.btn_my);
        Button btn_save = (Button) findViewById(R.id.btn_save);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a name of 41 characters after trimming fails the 40 limit and shows the
                // second toast, and no request is sent.
                curation_name = edit_name.getText().toString().trim();
                if(curation_name.length() == 0) {
                    Toast.makeText((GroupCuration.this).getApplicationContext(), "큐레이션 주제를 입력하세요.", Toast.LENGTH_SHORT).show();
                } else if(curation_name.length() > 40) {
                    Toast.makeText((GroupCuration.this).getApplicationContext(), "40자 이내로 주제를 입력하세요.", Toast.LENGTH_SHORT).show();
                } else {
					// The dialog stays up across the request and any feed post; only
					// NetworkMakeCuration's result handling or feedGroup cancels it.
					progressDialog = ProgressDialog.show(GroupCuration.this, "", "Wait...", false);
					new NetworkMakeCuration().execute(group_info_id, fb_group_id);
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curation_name = "";
                edit_name.setText("");
                layout_make.setVisibility(View.VISIBLE);
                layout_add.setVisibility(View.GONE);              
            }
        });

        btn_my.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_make.setVisibility(View.GONE);
                layout_add.setVisibility(View.VISIBLE);
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                view_row = firstVisibleItem;
                // load the next page once the end is reached and the last page was full
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Example with row_cnt 30: after two full pages offset is 60 and 60 % 30 is 0,
                    // so the next page loads; after a page of 12 rows offset is 42, the check
                    // fails, and loading stops for good.
                    if (count != 0 && offset%row_cnt == 0) {
                        // is_scroll blocks a second request while one is running. Every finished
                        // load, failed or not, sets it back to true, so after a failed load
                        // scrolling fetches the page again.
                        if (is_scroll == true) {
                            is_scroll = false;
                            getCurationList();
                        }
                    }
                }
            }
        });

        // Resetting before showList gives the first adapter an empty list and zero offset.
        initMember();
        showList();

		// With a live session the first page loads at once; otherwise the load waits for the
		// callback to see the session open.
		if(Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
            getCurationList();
		} else {
			Session.openActiveSession(this, true, callback);
			Log.i("ggg", "gggggggg");
		}
    }

	private ProgressDialog progressDialog;

    /**
     * Only the change to the opened state starts the list load; other state changes load nothing.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
			if (sessionState == SessionState.OPENED) getCurationList();
        }
    };

    /**
     * Clears the list and all paging state back to the first page; is_scroll starts true so the
     * first reach of the list end can load.
     */
    private void initMember() {
        curation_list.clear();
        offset = 0;
        page = 0;
        count = 0;
        view_row = 0;
        last_date = "0";
        is_scroll = true;
    }

    /**
     * A new adapter is built on each call with the current offset, which is why the scroll
     * position is restored by hand afterwards.
     */
    private void showList() {
        adapter = new CurationFeedAdapter(this, curation_list, offset, row_cnt);
        setListAdapter(adapter);
    }

	private void getCurationList() {
		new NetworkGetCurationList().execute();
	}

    /**
     * Fetches one page of group curations in the background and merges it into the shared paging
     * fields on the UI thread.
     */
    private class NetworkGetCurationList extends AsyncTask<String, String, Integer> {
        private ProgressBar pro_bar;
        private String err_msg = "Network error.";
        private JSONObject jObject;

        @Override
        protected Integer doInBackground(String... params) {
            return processing();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The progress bar is hidden and is_scroll reset on every result, so a failed load
            // never blocks later loads.
            pro_bar.setVisibility(View.GONE);
            is_scroll = true;
            // 100 is what processing returns on any exception; other positive values are the
            // server's own err codes and show err_msg.
            if (result == 100) {
                Toast toast = Toast.makeText((GroupCuration.this).getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
                toast.show();
            } else if (result > 0) {
                Toast toast = Toast.makeText((GroupCuration.this).getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
                toast.show();
            } else if (result == 0) {
                try {
                    count = jObject.getInt("cnt");
                    if (count != 0) {
                        JSONArray ret = jObject.getJSONArray("ret");
                        // The last row's last_date becomes the cursor for the next request; this
                        // reads index cnt-1, so it relies on cnt matching the array length.
                        last_date = ret.getJSONObject(count-1).getString("last_date") + "";
                        curation_list.add(ret);
                        offset = offset + count;
                        // Example: after the third page is added, the list size is 3 and page
                        // becomes 2.
                        page = curation_list.size() - 1;
                    }
                    // The adapter is rebuilt even when cnt is 0, so the list redraws with what it
                    // already holds.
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
         * Posts the user id, group id, cursor and page size, then parses the whole body as one
         * JSON object into jObject for onPostExecute. A positive err field is returned as is, any
         * exception (timeout, bad JSON, missing field) gives 100, and 0 means success.
         */
        private Integer processing() {
            try {
                HttpClient http_client = HttpUtils.getNewHttpClient();
                // This sets only the time to connect, in milliseconds, so 10 seconds; reading the
                // reply has no limit set here.
                http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
                List<NameValuePair> name_value = new ArrayList<NameValuePair>();
                HttpPost http_post = new HttpPost("https://api.curation-app.example/api/curation/get_group_curation.php");
                name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
                name_value.add(new BasicNameValuePair("group_info_id", group_info_id));
                name_value.add(new BasicNameValuePair("last_date", last_date));
                name_value.add(new BasicNameValuePair("row_cnt", row_cnt + ""));
                UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
                http_post.setEntity(entityRequest);

                HttpResponse response = http_client.execute(http_post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                        HTTP.UTF_8), 8);
                StringBuilder builder = new StringBuilder();
                // Lines are joined with newline separators until the stream ends, so the JSON
                // parser receives the full body.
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
	 * Creates the curation on the server; the two params arrive as group_info_id then fb_group_id
	 * and are kept in fields that shadow the activity's own.
	 */
	private class NetworkMakeCuration extends AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		private JSONObject jObject;
		String fb_group_id;
		String group_info_id;
		@Override
		protected Integer doInBackground(String... params) {
			group_info_id = params[0];
			fb_group_id = params[1];
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result == 0) {
				// Compares against the text "null", not a null reference; only a real group id
				// leads to a feed post, and feedGroup then owns closing the dialog.
				if(!fb_group_id.equalsIgnoreCase("null"))
					feedGroup(fb_group_id);
				else {
					progressDialog.cancel();
					finish();
				}
			} else if (result == 2) {
				progressDialog.cancel();
				Toast toast = Toast.makeText((GroupCuration.this).getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				progressDialog.cancel();
				Toast toast = Toast.makeText((GroupCuration.this).getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Sends the name with fixed type and is_private values and uses the same return codes as
		 * the list request: the server's positive err, 100 on any exception, or 0.
		 */
		private Integer processing() {
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://api.curation-app.example/api/curation/set_curation.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("type", "1"));
				name_value.add(new BasicNameValuePair("name", curation_name));
				name_value.add(new BasicNameValuePair("group_info_id", group_info_id));
				name_value.add(new BasicNameValuePair("is_private", "0"));
				name_value.add(new BasicNameValuePair("row_cnt", row_cnt + ""));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
						HTTP.UTF_8), 8);
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				Log.i("join c list", "json : " + builder.toString());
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

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Every page before the last is full, since loading stops after a short page, so with
		// row_cnt 30, position 45 maps to page 1, index 15.
		int page_num = position/row_cnt;
		int index = position%row_cnt;
		try {
			Bundle bundle = new Bundle();
			// Any failure reading the row is caught and ignored, so the click then opens nothing.
			bundle.putString("curation_id", curation_list.get(page_num).getJSONObject(index).getString("id"));
			bundle.putInt("type", 1);
			bundle.putString("curation_name", curation_list.get(page_num).getJSONObject(index).getString("name"));
			Intent i = new Intent(this, CurationMember.class);
			i.putExtras(bundle);
			startActivity(i);
		} catch (Exception e) {
		}
	}

	/**
	 * Posts an announcement of the new curation to the group's Facebook feed, then closes the
	 * screen once the request completes.
	 */
	private void feedGroup(String fb_group_id) {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			Bundle postParams = new Bundle();
			try {
				// A "ko_KR" locale in the stored user info selects the Korean text; any other
				// locale gets the English text.
				if(ImaSingleton.getInstance().my_info.getString("locale").equalsIgnoreCase("ko_KR")) {
					postParams.putString("message", "\"" + curation_name + "\" 이란 주제로 그룹 큐레이션을 요청합니다.");
					postParams.putString("name", "네트워킹 큐레이션 검색 - I am a");
					postParams.putString("caption", "First Networking Curation Search");
					postParams.putString("description", " 당신이 아는 사람을 I am a를 통해 추천해 주세요.");
					postParams.putString("link", "http://www.curation-app.example/ima.php");
				} else {
					postParams.putString("message", "I request group curation, \"" + curation_name + "\".");
					postParams.putString("name", "Networking Curation Search - I am a");
					postParams.putString("caption", "First Networking Curation Search");
					postParams.putString("description", "  Can you recommend your friends?");
					postParams.putString("link", "http://www.curation-app.example/ima.php");
				}

				Request.Callback callback= new Request.Callback()
				{
					// The dialog is cancelled and the screen closed whether or not the post
					// reports an error.
					public void onCompleted(Response response) {
						Log.i("aaa", response + "");
						progressDialog.cancel();
						FacebookRequestError error = response.getError();
						if (error == null) {
						} else {
						}
						finish();
					}
				};

				// A Graph API POST to the group's feed edge, run off the UI thread by
				// RequestAsyncTask; the callback fires on completion.
				Request request = new Request(session, fb_group_id + "/feed", postParams,
						HttpMethod.POST, callback);

				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			} catch (JSONException e) {
			}
		} else {
			// Without an open session nothing is posted; the curation is made, so the screen
			// closes as after a post.
			progressDialog.cancel();
			finish();
		}
	}
}
