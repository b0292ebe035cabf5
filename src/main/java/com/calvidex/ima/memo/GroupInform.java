/*
 * Shows one group's notices as a paged list and lets an admin add, edit and delete them through a
 * form on the same screen. NetworkGetMemoList fetches pages with last_date as a cursor and appends
 * them to memo_list, and the list adapter is rebuilt after each fetch with the new row total in
 * offset. Scrolling to the end requests the next page, while a successful save or delete resets
 * the paging state through initMember and reloads from the first page. All three network tasks
 * post form fields and read a JSON reply whose err value decides the result code.
 */
package com.calvidex.ima.memo;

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
import android.widget.LinearLayout;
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

public class GroupInform extends ListActivity {
	/**
	 * Read from the launching Intent. A value of 0 hides the add button and keeps the form closed
	 * when the list comes back empty.
	 */
	int is_admin;
	String group_info_id;
	Button btn_add;
	LinearLayout layout_add;
	EditText edit_title;
	EditText edit_content;
	GroupInformAdapter adapter;
	private String delete_memo_id;
	/**
	 * Id of the notice being edited, sent as inform_id on save. It is empty while composing a new
	 * notice and is cleared by cancel and after a successful save.
	 */
	String memo_id = "";
	String title;
	String content;
	ArrayList<JSONArray> memo_list = new ArrayList<JSONArray>();
	Boolean is_scroll;
	/**
	 * Total rows loaded so far. It is passed to each new adapter as the list size, and offset %
	 * row_cnt tells whether the last page was full.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	/**
	 * Row count of the most recent page response; 0 stops further scroll loads.
	 */
	int count = 0;
	/**
	 * First visible row, recorded on every scroll and restored after the adapter is rebuilt, so
	 * the list does not jump to the top.
	 */
	int view_row;
	/**
	 * reg_date of the last row received, sent as the paging cursor; initMember resets it to "0"
	 * for the first request.
	 */
	String last_date = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_inform);
		
		// Both extras are required; getExtras returns null when the starting Intent carries none.
		is_admin = getIntent().getExtras().getInt("is_admin");
		group_info_id = getIntent().getExtras().getString("group_info_id");
		
		btn_add = (Button) findViewById(R.id.btn_add);
		layout_add = (LinearLayout) findViewById(R.id.layout_add);
		edit_title = (EditText) findViewById(R.id.edit_title);
		edit_content = (EditText) findViewById(R.id.edit_content);
		Button btn_save = (Button) findViewById(R.id.btn_save);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		if (is_admin == 0) {
			btn_add.setVisibility(View.GONE);
		}
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View src) {
				// Title and content are stored in fields because NetworkSetMemo reads them on its
				// background thread.
				title = edit_title.getText().toString().trim();
				content = edit_content.getText().toString().trim();
				if (title.length() == 0) {
					Toast.makeText(getApplicationContext(), "제목은 필수로 입력하세요.", Toast.LENGTH_SHORT).show();
				} else {
					new NetworkSetMemo().execute();
				}
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View src) {
				// Clearing memo_id makes the next save go out with an empty inform_id instead of
				// the id of a notice picked for editing.
				memo_id = "";
				edit_title.setText("");
				edit_content.setText("");
				btn_add.setVisibility(View.VISIBLE);
				layout_add.setVisibility(View.GONE);
			}
		});
		
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View src) {
				btn_add.setVisibility(View.GONE);
				layout_add.setVisibility(View.VISIBLE);
			}
		});
		
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(AbsListView view, int scrollState)
		    {
		    }
		    public void onScroll(AbsListView view, int firstVisibleItem,
		                         int visibleItemCount, int totalItemCount) {
		    	view_row = firstVisibleItem;
		        // The next page loads only when all of these hold: the last row is visible, the
		        // previous fetch returned rows, and offset is a multiple of row_cnt. For example,
		        // 60 after two full pages of 30 allows a load, while 45 means a short page ended
		        // the list. is_scroll is cleared before the request so repeated onScroll calls do
		        // not start a second one. Every finished load, failed or not, sets it again.
		        if (firstVisibleItem + visibleItemCount == totalItemCount &&
		        		count != 0 && offset % row_cnt == 0 && is_scroll) {
		        	is_scroll = false;
		        	getMemoList();
		        }
		    }
		});

        // The order matters: initMember resets the paging state, showList binds an empty adapter,
        // and then the first page is requested.
        initMember();        
        showList();
        getMemoList();
	}
	
    private void initMember() {
    	memo_list.clear();
        offset = 0;
        page = 0;
        count = 0;
        view_row = 0;
        last_date = "0";
    	is_scroll = true;
    }
	
	private void showList() {
		// A new adapter is built each time because the adapter keeps the offset from construction
		// as its row count.
		adapter = new GroupInformAdapter(this, memo_list, offset, row_cnt, is_admin);
		setListAdapter(adapter);
	}
	
	private void getMemoList() {
		new NetworkGetMemoList().execute();
	}
    
    /**
     * Stores the id so the dialog's OK handler can pass it to NetworkDeleteMemo.
     */
    public void deleteMemo(String memo_id) {
    	this.delete_memo_id = memo_id;
    	showDeleteDialog();
    }

    private void showDeleteDialog() {
        new AlertDialog
        .Builder(this)
        .setTitle("Delete?")
        .setMessage(R.string.t_delete)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		new NetworkDeleteMemo().execute(delete_memo_id);
        	}
        })
        .setNegativeButton("Cancel", null)
        .show();
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
        // With row_cnt 30, position 65 is page 2, index 5.
        int page_num = position / row_cnt;
        int index = position % row_cnt;
		JSONObject item;
		try {
			item = memo_list.get(page_num).getJSONObject(index);
			// Loads the picked notice into the form and keeps its _id, so the next save sends it
			// as inform_id. Any JSON failure stops filling at that point and is ignored.
			memo_id = item.getString("_id");
			edit_title.setText(item.getString("title"));
			// When content is JSON null, the content field is emptied.
			if (!item.isNull("content")) {
				edit_content.setText(item.getString("content"));
			} else {
				edit_content.setText("");
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Deletes the notice whose id arrives as the first execute argument and shows a blocking
	 * progress dialog meanwhile.
	 */
	private class NetworkDeleteMemo extends AsyncTask<String, String, Integer> {
    	private ProgressDialog dialog;
    	private String err_msg = "Network error.";
    	JSONObject jObject;
    	private String memo_id;

    	@Override
    	protected Integer doInBackground(String... params) {
    		memo_id = params[0];
    		return processing();
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
            dialog.cancel();
        	// Result 0 starts over from the first page so the deleted row disappears. Result 2
        	// shows the network error text, and every other code, including 100 from an exception,
        	// shows a data error.
        	if (result == 0) { // ok
        		initMember();    
        		showList();
                getMemoList();
        	} else if (result == 2){ // err
        		Toast t = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
     		    t.show();
        	} else { // data error
        		Toast t = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
     		    t.show();
        	}
    	}
    	
    	@Override
    	protected void onPreExecute() {
            dialog = ProgressDialog.show(GroupInform.this, "", "Wait...", true);
    	}

        private Integer processing() {
    		try {
    			HttpClient http_client = HttpUtils.getNewHttpClient();
    			http_client.getParams().setParameter("http.connection.timeout", 10000);
    			HttpResponse response;
    			List<NameValuePair> name_value = new ArrayList<NameValuePair>();
        		HttpPost http_post;
        		// The notice id and the group id identify the row to delete; user_id comes from
        		// the shared ImaSingleton.
        		http_post = new HttpPost("https://app.example/api/memo/delete_group_inform.php");
    			name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
    			name_value.add(new BasicNameValuePair("inform_id", memo_id));
    			name_value.add(new BasicNameValuePair("group_info_id", group_info_id));
    			UrlEncodedFormEntity entityRequest;
    			entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
    			http_post.setEntity(entityRequest);
    			response = http_client.execute(http_post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                Log.i("join group", "json : " + builder.toString());
				jObject = new JSONObject(builder.toString());
    			// A positive err from the server is returned as the result code; zero or a
    			// negative err counts as success.
    			if (jObject.getInt("err") > 0) {
    				return jObject.getInt("err");
    			} else {
    				return 0;
    			}
    		} catch (Exception e) {
    			return 100;
    		}
        }        
	}
	
    private class NetworkGetMemoList extends AsyncTask<String, String, Integer> {
    	private String err_msg = "Network error.";
    	private ProgressBar pro_bar;
    	private JSONObject jObject;
    	
		@Override
    	protected Integer doInBackground(String... params) {
    		return processing();
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
    		pro_bar.setVisibility(View.GONE);
    		is_scroll = true;
        	// 100 means the request or the parsing failed; any other positive code is a server err
        	// and is shown with the network error text.
        	if (result == 100) { // data error
        		Toast t = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
     		    t.show();
        	} else if (result > 0) { // err
        		Toast t = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
     		    t.show();
        	} else if (result == 0) { // ok
        		try {
        			count = jObject.getInt("cnt");
        			if (count != 0) {
        				JSONArray ret = jObject.getJSONArray("ret");
        				// The last row's reg_date becomes the cursor for the next request. This
        				// reads ret at index count - 1, so cnt must not exceed the rows in ret.
        				last_date = "" + ret.getJSONObject(count - 1).getString("reg_date");
	        			memo_list.add(ret);
	        			// After pages of 30 and 12 rows, offset is 42, so offset % row_cnt is 12
	        			// and onScroll requests no more.
	        			offset += count;
	        			page = memo_list.size() - 1;
        			}
        			// The adapter is rebuilt even on an empty reply, and the list is then scrolled
        			// back to the row that was first visible.
        			showList();
        			getListView().setSelection(view_row);
        			// Any empty reply, first or later, hides the add button; an admin gets the
        			// form opened directly instead.
        			if (count == 0) {
        				if (is_admin == 0) {
        					btn_add.setVisibility(View.GONE);
        					layout_add.setVisibility(View.GONE);
        				} else {
        					btn_add.setVisibility(View.GONE);
        					layout_add.setVisibility(View.VISIBLE);
        				}
        			}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
    	}

    	@Override
    	protected void onPreExecute() {
    		// Looked up here on the UI thread and hidden again in onPostExecute whatever the
    		// result.
    		pro_bar = (ProgressBar) findViewById(R.id.progressBar);
    		pro_bar.setVisibility(View.VISIBLE);
    	}

        private Integer processing() {
    		try {
    			HttpClient http_client = HttpUtils.getNewHttpClient();
    			http_client.getParams().setParameter("http.connection.timeout", 10000);
    			HttpResponse response;
    			List<NameValuePair> name_value = new ArrayList<NameValuePair>();
        		HttpPost http_post;
        		http_post = new HttpPost("https://app.example/api/memo/get_group_inform_list.php");
    			name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
    			name_value.add(new BasicNameValuePair("group_info_id", group_info_id));
    			// last_date carries the cursor from the previous page, and row_cnt carries the
    			// page size.
    			name_value.add(new BasicNameValuePair("last_date", last_date));
    			name_value.add(new BasicNameValuePair("row_cnt", row_cnt + ""));
    			UrlEncodedFormEntity entityRequest;
    			entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
    			http_post.setEntity(entityRequest);
    			response = http_client.execute(http_post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                Log.i("join group", "get list : " + builder.toString());
				jObject = new JSONObject(builder.toString());
    			if (jObject.getInt("err") > 0) {
    				return jObject.getInt("err");
    			} else {
    				return 0;
    			}
    		} catch (Exception e) {
    			return 100;
    		}
        }        
    }
	
	private class NetworkSetMemo extends AsyncTask<String, String, Integer> {
    	private ProgressDialog dialog;
    	private String err_msg = "Network error.";
    	JSONObject jObject;

    	@Override
    	protected Integer doInBackground(String... params) {
    		return processing();
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
            dialog.cancel();
        	// On success the form is cleared and closed and the list reloads from the first page,
        	// so a new or edited notice shows up.
        	if (result == 0) { // ok
        		edit_title.setText("");
        		edit_content.setText("");
        		memo_id = "";
        		btn_add.setVisibility(View.VISIBLE);
        		layout_add.setVisibility(View.GONE);
    			initMember();
        		showList();
                getMemoList();
        	} 
        	else if (result == 2){ // err
        		Toast t = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
     		    t.show();
        	}
        	else { // data error
        		Toast t = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
     		    t.show();
        	}
    	}
    	
    	@Override
    	protected void onPreExecute() {
            dialog = ProgressDialog.show(GroupInform.this, "", "Wait...", true);
    	}

        private Integer processing() {
    		try {
    			HttpClient http_client = HttpUtils.getNewHttpClient();
    			// Connection timeout of 10000 milliseconds; all three tasks use the same value.
    			http_client.getParams().setParameter("http.connection.timeout", 10000);
    			HttpResponse response;
    			List<NameValuePair> name_value = new ArrayList<NameValuePair>();
        		HttpPost http_post;
        		http_post = new HttpPost("https://app.example/api/memo/set_group_inform.php");
    			name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
    			// An empty memo_id is sent as is when composing a new notice.
    			name_value.add(new BasicNameValuePair("inform_id", memo_id));
    			name_value.add(new BasicNameValuePair("group_info_id", group_info_id));
    			name_value.add(new BasicNameValuePair("title", title));
    			name_value.add(new BasicNameValuePair("content", content));
    			UrlEncodedFormEntity entityRequest;
    			entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
    			http_post.setEntity(entityRequest);
    			response = http_client.execute(http_post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                Log.i("join group", "json : " + builder.toString());
				jObject = new JSONObject(builder.toString());
    			if (jObject.getInt("err") > 0) {
    				return jObject.getInt("err");
    			} else {
    				return 0;
    			}
    		} catch (Exception e) {
    			return 100;
    		}
        }        
	}
}
