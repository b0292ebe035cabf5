/*
 * A user search screen that loads results from the server one page at a time and shows them in a
 * list. Pressing the search button resets the paging state, shows an empty list and starts a
 * fetch. Scrolling to the last row starts the next fetch. A background task posts the query, and
 * on the UI thread it appends the returned JSON array to member_list, advances offset and rebuilds
 * the adapter. offset is both the next request's starting row and the row count the adapter shows.
 * Tapping a row stores that row's JSON in the singleton and opens a profile screen.
 */
package com.calvidex.ima.search;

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
import com.calvidex.ima.user.UserProfile2;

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

public class SearchRanking extends ListActivity {
	SearchRankingAdapter adapter;
	EditText edit_search;
	/**
	 * Trimmed query from the last button press; it is sent again with every scroll fetch until the
	 * button is pressed again.
	 */
	String search = "";
	/**
	 * Each element is one server page, so row p lives in page p / row_cnt at index p % row_cnt;
	 * this holds only while every page except the last has exactly row_cnt rows.
	 */
	ArrayList<JSONArray> member_list = new ArrayList<JSONArray>();
	/**
	 * Sum of the "cnt" values received so far; it is sent as the request offset and passed to the
	 * adapter as its row count.
	 */
	int offset = 0;
	int page = 0;
	/**
	 * Rows asked for per request, and the divisor used to map a list position to a page and an
	 * index.
	 */
	int row_cnt = 30;
	/**
	 * Row count of the last successful response; 0 blocks scroll fetches, so an empty page ends
	 * the paging.
	 */
	int count = 0;
	/**
	 * Lets only one page request run at a time. It is cleared before a scroll fetch and set again
	 * when any response arrives.
	 */
	Boolean is_scroll;
	/**
	 * First visible row, updated while scrolling and reapplied after each adapter rebuild so the
	 * list does not jump back to the top.
	 */
	int view_row;
	/**
	 * The fetch in flight; a new fetch cancels it, and a cancelled AsyncTask does not reach
	 * onPostExecute, so only the newest result is applied.
	 */
	NetworkGetMemberList list_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_ranking);        
        edit_search = (EditText) findViewById(R.id.edit_search);
        Button btn_search = (Button) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search = edit_search.getText().toString().trim();
		        // Paging must be reset before fetching so the request goes out with offset 0.
		        initMember();
		        showList();
		        getMemberList();
			}
		});
        this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			public void onScroll(AbsListView view,	int firstVisibleItem, int visibleItemCount,	int totalItemCount) {
				view_row = firstVisibleItem;
				// Fetch only when the last row is visible, the last page had rows and offset is a
				// multiple of row_cnt, meaning every page so far was full. Example: 30 + 30 = 60
				// fetches again; 30 + 12 = 42 does not.
				if(firstVisibleItem + visibleItemCount == totalItemCount && count != 0 && offset % row_cnt == 0){
					if(is_scroll == true){
						is_scroll = false;
						getMemberList();
					}
				}
			}
		});
        // The first load runs with an empty query.
        initMember();
        showList();
        getMemberList();
    }

    private void initMember(){
    	member_list.clear();
    	offset = 0;
    	page = 0;
    	count = 0;
    	view_row = 0;
    	is_scroll = true;
    }
    /**
     * The adapter copies offset when it is built, so a new one is needed after offset changes; it
     * shares member_list itself.
     */
    private void showList() {
        adapter = new SearchRankingAdapter(this, member_list, offset, row_cnt);
        setListAdapter(adapter);
	}
    private void getMemberList() {
        if (list_task != null) list_task.cancel(true);
        list_task = new NetworkGetMemberList();
        list_task.execute();
    }
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Example: position 45 with row_cnt 30 maps to page 1, index 15.
        int page_num = position / row_cnt;
        int index = position % row_cnt;
        try {
			ImaSingleton.getInstance().user_info = member_list.get(page_num).getJSONObject(index);
			Intent i = new Intent(this, UserProfile2.class);
			startActivity(i);
		} catch (Exception e) {}
    }
	/**
	 * Result codes: 0 means success, 100 means any exception while fetching or parsing, and any
	 * other positive value is the server's "err" field.
	 */
	private class NetworkGetMemberList extends AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		/**
		 * Written in the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground has returned.
		 */
		private JSONObject jObject;
	    private ProgressBar pro_bar;
        @Override
        protected Integer doInBackground(String... params) {
            return processing();
        }
        @Override
        protected void onPostExecute(Integer result) {
            pro_bar.setVisibility(View.GONE);
            // Re-enabled on every outcome, so a failed page can be retried by scrolling again.
            is_scroll = true;
            if (result == 100) {
                Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
                toast.show();
            } else if (result > 0) {
                Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
                toast.show();
            } else if (result == 0) {
                try {
                	// A page with cnt 0 adds nothing; the list is still rebuilt and the position
                	// restored.
                	count = jObject.getInt("cnt");
            		if(count != 0){
                		JSONArray ret = jObject.getJSONArray("ret");
                		member_list.add(ret);
            			// Example: two full pages of 30 give offset 60, so the next request asks
            			// for rows from 60 on.
            			offset = offset + count;
            			page = member_list.size()-1;
            		}
        	        showList();
        	        getListView().setSelection(view_row);
        		} catch (JSONException e) {e.printStackTrace();}
            }
        }

        protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
        }
        private Integer processing() {
            try {
            	HttpClient http_client = HttpUtils.getNewHttpClient();
    	    	// Connection timeout in milliseconds.
    	    	http_client.getParams().setParameter("http.connection.timeout", 10000); 
    	    	
    	    	// POST通信用のリスト ////////////////////////////////////////////////////////////////////////////////////////////////////
    	    	List<NameValuePair> name_value = new ArrayList<NameValuePair>();
    	        HttpPost http_post = new HttpPost("https://www.sample-app.example/api/search/search_all_user.php");
    	        name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
    	        name_value.add(new BasicNameValuePair("search", search));
    	        name_value.add(new BasicNameValuePair("offset", offset+""));
    	        name_value.add(new BasicNameValuePair("row_cnt", row_cnt+""));

    	    	UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
    	    	http_post.setEntity(entityRequest);
    	        HttpResponse response = http_client.execute(http_post);

    	        // POST通信後の受信データ取得準備 ////////////////////////////////////////////////////////////////////////////////////
    	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"), 8);
    	        StringBuilder builder = new StringBuilder();
    	        String line;

    	        // 受信データを取得 //////////////////////////////////////////////////////////////////////////////////////////////////
    	        while ((line = reader.readLine()) != null)
    	            builder.append(line).append("\n");
    	        
    	        Log.i("search group member", "get list : " + builder.toString());
    	        
                // A body that is not valid JSON, or that lacks "err", throws and so returns 100.
                jObject = new JSONObject(builder.toString());
                // Only a positive err is a failure; zero or a negative value falls through as
                // success.
                if(jObject.getInt("err") > 0){
                	return jObject.getInt("err");
                }
            } catch (Exception e) {
                return 100;
            }
            return 0;
        }
	}
}
