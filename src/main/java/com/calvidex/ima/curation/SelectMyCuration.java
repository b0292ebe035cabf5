/*
 * Shows the user's own curations as a paged list so that the friend passed in the launching intent
 * can be added to one of them, or to a new curation named in the edit box. onCreate reads the
 * friend's details, wires the buttons and the scroll listener, then loads the first page, opening
 * a Facebook session first for a type 1 friend. NetworkGetCurationList keeps each page as one
 * JSONArray in curation_list, which SelectMyCurationAdapter reads by position. A tapped row runs
 * NetworkAddMember and a saved name runs NetworkAddCurationAndMember; both store the returned user
 * info, and for type 1 feedUser posts to Facebook before the screen closes.
 */
package com.calvidex.ima.curation;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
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

public class SelectMyCuration extends ListActivity {
	
	SelectMyCurationAdapter adapter;
	
	LinearLayout layout_make, layout_add;
	EditText edit_name;
	
	String user_id = "";
	
	/**
	 * 0 when the friend is given by friend_id, otherwise by friend_name, friend_img_url and
	 * relation_key; it picks the form fields the add requests send and whether feedUser runs after
	 * a successful add.
	 */
	int type;
	String friend_id, friend_name, friend_img_url, relation_key;
	
	/**
	 * Target of the add requests: both are set from a tapped row, curation_name alone comes from
	 * the edit box for a new curation, and cancel clears both.
	 */
	String curation_id = "", curation_name = "";
	
	/**
	 * One JSONArray per loaded page, in load order; row position p lives at page p / row_cnt,
	 * index p % row_cnt, which holds only while every page but the last has exactly row_cnt rows.
	 */
	ArrayList<JSONArray> curation_list = new ArrayList<JSONArray>();
	/**
	 * offset is the total rows loaded and becomes the adapter's count; count is the size of the
	 * newest page. With row_cnt 30, two full pages give offset 60, and 60 % 30 == 0 allows another
	 * load; a page of 12 then gives 72, and 72 % 30 == 12 stops loading.
	 */
	int offset = 0, page = 0, row_cnt = 30, count = 0;
	/**
	 * First visible row, saved on each scroll and restored after a page load, because showList
	 * sets a new adapter.
	 */
	int view_row;
	/**
	 * Paging cursor sent as last_date: the date of the last row of the newest page, or "0" before
	 * the first page.
	 */
	String last_date = "0";
	/**
	 * Cleared while a page request is in flight, so repeated scroll events at the bottom start
	 * only one request. It is set again when the request ends, failed or not.
	 */
	Boolean is_scroll;
	
	/**
	 * Shown by whichever add task runs and cancelled by its result handler or by feedUser, which
	 * relies on it already being shown.
	 */
	private ProgressDialog dialog;
	
	/** The list request started last; null until the first load. */
	NetworkGetCurationList list_task;
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.select_my_curation);
        
        // The type arrives as a string extra and is parsed here; any value other than 0 takes the
        // Facebook branch below.
        type = Integer.parseInt(getIntent().getExtras().getString("friend_type"));
        
        if (type == 0) { // 직접 추가
        	friend_id = getIntent().getExtras().getString("friend_id");
        } else { // 페이스북 추가일 경우
        	friend_name = getIntent().getExtras().getString("friend_name");
        	friend_img_url = getIntent().getExtras().getString("friend_img_url");
        	relation_key = getIntent().getExtras().getString("relation_key"); 
        }
        
        layout_make = (LinearLayout) findViewById(R.id.layout_make);
        layout_add = (LinearLayout) findViewById(R.id.layout_add);
        
        edit_name = (EditText) findViewById(R.id.edit_name);
        
        Button btn_my = (Button) findViewById(R.id.btn_my);
        Button btn_save = (Button) findViewById(R.id.btn_save);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        
        // The name is checked after trimming; an empty name or one over 40 characters only shows a
        // toast and sends nothing.
        btn_save.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				curation_name = edit_name.getText().toString().trim();
				
				if (curation_name.length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), "큐레이션 주제를 입력하세요.", Toast.LENGTH_SHORT);
					toast.show();
				} else if (curation_name.length() > 40) {
					Toast toast = Toast.makeText(getApplicationContext(), "40자 이내로 주제를 입력하세요.", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					new NetworkAddCurationAndMember().execute();
				}
			}
		});
        
        // Drops any chosen curation and the typed name, then switches back to the layout_make
        // panel.
        btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				curation_id = "";
				curation_name = "";
				
				edit_name.setText("");
				
				layout_make.setVisibility(View.VISIBLE);
				layout_add.setVisibility(View.GONE);
			}
		});
        
        btn_my.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				layout_make.setVisibility(View.GONE);
				layout_add.setVisibility(View.VISIBLE);
			}
		});  
        
        // Requests the next page only when the last row is visible, the newest page was non-empty
        // and every page so far was full, so offset is a multiple of row_cnt.
        getListView().setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (count != 0 && offset % row_cnt == 0 && is_scroll) {
						is_scroll = false;
						getCurationList();
					}
				}	
			}
		});
        
        // initMember must run before showList and the first load, since it gives is_scroll its
        // first value and the adapter must start from zero rows.
        initMember();
        showList();
        
        // A Facebook friend needs an open session for the later feed post, so the list loads at
        // once only with an existing session that is not closed; otherwise the session is opened
        // and callback starts the load.
        if (type == 1) {
        	if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed())
        		getCurationList();
        	else
        		Session.openActiveSession(this, true, callback);
        } else {
        	getCurationList();
        }
    }
	
	/**
	 * Returns paging to the first page; last_date "0" makes the next request start from the
	 * beginning.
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
	 * The adapter keeps the offset it was built with, so it has to be rebuilt after each page for
	 * new rows to appear.
	 */
	private void showList() {
		adapter = new SelectMyCurationAdapter(this, curation_list, offset, row_cnt);
		setListAdapter(adapter);	
	}
	
	private void getCurationList() {
		list_task = new NetworkGetCurationList();
		list_task.execute();
	}
	
	/**
	 * Fetches one page after last_date; processing returns 0 on success, the server's positive err
	 * value, or 100 when the request or JSON parsing throws.
	 */
	private class NetworkGetCurationList extends AsyncTask<String, String, Integer> {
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
			// Set back before the result is checked, so a page that failed can be requested again
			// by scrolling.
			is_scroll = true;
						
			// 100 comes from an exception in processing; other positive codes come from the server
			// and show err_msg.
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 0) {
				try {
					// cnt is taken as the number of rows in ret, since the cursor is read from
					// index cnt - 1. An empty page sets count to 0, which keeps the scroll
					// listener from requesting again.
					count = jObject.getInt("cnt");

					if (count != 0) {
						JSONArray ret = jObject.getJSONArray("ret");
						last_date = ret.getJSONObject(count - 1).getString("date");

						curation_list.add(ret);

						offset += count;
						page = curation_list.size() - 1;
					}

					// Rebuild the adapter for the new offset, then return to the row that was
					// visible before.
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
         * Runs on the background thread; jObject is kept for onPostExecute, which reads it on the
         * main thread.
         */
        private Integer processing() {		 
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://service.example/api/curation/get_curation_list.php");
				HttpResponse response = null;
				
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("last_date", last_date));
				name_value.add(new BasicNameValuePair("row_cnt", row_cnt+""));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				response = http_client.execute(http_post);
				
				BufferedReader in = new BufferedReader(new InputStreamReader((response.getEntity().getContent()),"UTF-8"),8);
				StringBuilder total = new StringBuilder();
				String line;
				
				while ((line = in.readLine()) != null) {
					total.append(line + "\n");
				}
				
				Log.i("get curartion list", "get list : "+total.toString());
				
				jObject = new JSONObject(total.toString());
				// A response without an integer err throws and is reported as 100.
				int err = jObject.getInt("err");
				
				if (err > 0) {
					return err;
				}
			} catch (Exception e) {
				return 100; 
			}
			
			return 0;
		}
	}
	
	/**
	 * Uses the same page and index arithmetic as the adapter: with row_cnt 30, position 45 is page
	 * 1, item 15. A row that cannot be read is ignored and no request is sent.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int page_num, item_num;
		
		page_num = position / row_cnt;
		item_num = position % row_cnt;
			
		try {	
			curation_id = curation_list.get(page_num).getJSONObject(item_num).getString("id");
			curation_name = curation_list.get(page_num).getJSONObject(item_num).getString("name");
			
			new NetworkAddMember().execute();
		} catch (Exception e) {}
	}
	
	/**
	 * Adds the friend to the existing curation given by curation_id.
	 */
	private class NetworkAddMember extends AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		private JSONObject jObject;
		
		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// On success the returned ret object replaces the shared user info, which feedUser
			// later reads for locale, name and facebook_id.
			if (result == 0) {
				try {
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("ret");
					
					if (type == 1)
						feedUser();
					else {
						dialog.cancel();
						finish(); 
					}
				} catch (JSONException e) {}				
			} else if (result == 22) {
				dialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(), "더이상 큐레이션 할 수 없습니다.", Toast.LENGTH_SHORT);
				toast.show();
				
				finish();
			} else {
				dialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SelectMyCuration.this, "", "Wait...", true);
		}
		
        private Integer processing() {		 
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient(); 
				http_client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://service.example/api/curation/add_curation_member.php");
				HttpResponse response = null;
				
				// Type 0 sends the friend_id; type 1 sends the Facebook friend's name, image URL
				// and relation_key instead.
				if (type == 0) {
					name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
					name_value.add(new BasicNameValuePair("type", ""+type));
					name_value.add(new BasicNameValuePair("curation_id", curation_id));
					name_value.add(new BasicNameValuePair("friend_id", friend_id));
				} else if (type == 1) {
					name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
					name_value.add(new BasicNameValuePair("type", ""+type));
					name_value.add(new BasicNameValuePair("curation_id", curation_id));
					name_value.add(new BasicNameValuePair("friend_name", friend_name));
					name_value.add(new BasicNameValuePair("friend_img_url", friend_img_url));
					name_value.add(new BasicNameValuePair("relation_key", relation_key));
				}
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				response = http_client.execute(http_post);
				
				BufferedReader in = new BufferedReader(new InputStreamReader((response.getEntity().getContent()),"UTF-8"),8);
				StringBuilder total = new StringBuilder();
				String line;
				
				while ((line = in.readLine()) != null) {
					total.append(line + "\n");
				}
				
				Log.i("join c list", "json : "+total.toString());
				
				jObject = new JSONObject(total.toString());
				int err = jObject.getInt("err");
				
				if (err > 0) {
					return err;
				}
			} catch (Exception e) {   
				return 100; 
			}
			
			return 0;
		}
	}
	
	/**
	 * Creates a curation named curation_name and adds the friend to it in a single request, sent
	 * with is_private and c_type both 0.
	 */
	private class NetworkAddCurationAndMember extends AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		private JSONObject jObject;
		
		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				try {
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("ret");
					
					if (type == 1)
						feedUser();
					else { 
						dialog.cancel();
						finish();
					}
				} catch (JSONException e) {
					dialog.cancel();
					e.printStackTrace();
				}				
			} else if (result == 2) {
				dialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				dialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SelectMyCuration.this, "", "Wait...", true);
		}
		
        private Integer processing() {		 
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient(); 
				http_client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://service.example/api/curation/add_curation_and_member.php");
				HttpResponse response = null;
				
				if (type == 0) {
					name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
					name_value.add(new BasicNameValuePair("type", ""+type));
					name_value.add(new BasicNameValuePair("name", curation_name));
					name_value.add(new BasicNameValuePair("friend_id", friend_id));
					name_value.add(new BasicNameValuePair("is_private", 0+""));
					name_value.add(new BasicNameValuePair("c_type", 0+""));
				} else if (type == 1) {
					name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
					name_value.add(new BasicNameValuePair("type", ""+type));
					name_value.add(new BasicNameValuePair("name", curation_name));
					name_value.add(new BasicNameValuePair("is_private", 0+""));
					name_value.add(new BasicNameValuePair("c_type", 0+""));
					name_value.add(new BasicNameValuePair("friend_name", friend_name));
					name_value.add(new BasicNameValuePair("friend_img_url", friend_img_url));
					name_value.add(new BasicNameValuePair("relation_key", relation_key));
				}
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				response = http_client.execute(http_post);
				
				BufferedReader in = new BufferedReader(new InputStreamReader((response.getEntity().getContent()),"UTF-8"),8);
				StringBuilder total = new StringBuilder();
				String line;
				
				while ((line = in.readLine()) != null) {
					total.append(line + "\n");
				}
				
				Log.i("join c list", "json : "+total.toString());
				
				jObject = new JSONObject(total.toString());
				int err = jObject.getInt("err");
				
				if (err > 0) {
					return err;
				}
			} catch (Exception e) {
				return 100; 
			}
			
			return 0;
		}
	}
	
	/**
	 * Posts a message about the addition to the user's own Facebook feed. It is in Korean when the
	 * stored locale is ko_KR (any case) and in English otherwise. Without an open active session
	 * nothing is posted, and the screen closes as after a post.
	 */
	private void feedUser() {
		final Session session = Session.getActiveSession();
		
	    if (session != null && session.isOpened()) {
	        Bundle postParams = new Bundle();
	        
	        try {
				// The locale, name and facebook_id come from the user info stored by the add task;
				// a missing key throws and only cancels the dialog, so nothing is posted.
				if (ImaSingleton.getInstance().my_info.getString("locale").equalsIgnoreCase("ko_KR")) { // 한국어
					postParams.putString("message", ImaSingleton.getInstance().my_info.getString("name")+"님이 \""+curation_name+"\" 리스트에 "+friend_name+"님을 추가하였습니다.");
					postParams.putString("name", "네트워킹 큐레이션 - I am A"); 
					postParams.putString("caption", "First Networking Curation");
					postParams.putString("description", " 당신이 아는 사람을 I am A를 통해 추천해 주세요.");
					postParams.putString("link", "http://share.example/app.php");
				} else { // 영어
					postParams.putString("message", ImaSingleton.getInstance().my_info.getString("name")+" added "+friend_name+" on \""+curation_name+"\" list.");
					postParams.putString("name", "Networking Curation - I am A");
					postParams.putString("caption", "You can search interesting curations");
					postParams.putString("description", " Can you recommend your friends in I am A");
					postParams.putString("link", "http://share.example/app.php");
				}
				
		        // Both outcomes cancel the dialog and finish, so a failed post still closes the
		        // screen.
		        Request.Callback callback = new Request.Callback() {
					public void onCompleted(Response response) {
						Log.i("aaa", response+"");
						FacebookRequestError error = response.getError();

						if (error == null) {
							dialog.cancel();
							finish();
						} else {
							dialog.cancel();
							finish();
						}
					}
				};

		        // Posts to the feed of the stored facebook_id on a background task; the callback
		        // above runs when the request completes.
		        Request request = new Request(session, ImaSingleton.getInstance().my_info.getString("facebook_id")+"/feed", postParams, HttpMethod.POST, callback);
		        RequestAsyncTask task = new RequestAsyncTask(request);
		        task.execute();
			} catch (JSONException e) {
				dialog.cancel();
			}
	    } else {
	    	dialog.cancel();
	    	finish();
	    }
	}
	
	/**
	 * Runs on every session state change; only the first one loads the list, as the later ones
	 * would start another load with the same cursor and add its page twice.
	 */
	private StatusCallback callback = new StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			if (list_task == null) getCurationList();
		}
	};
}
