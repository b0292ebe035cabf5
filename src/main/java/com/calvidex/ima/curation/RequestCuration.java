/*
 * Lists curation requests from the server in pages, one JSONArray per page in curation_list. Each
 * load appends a page, adds its row count to offset and takes the cursor for the next request from
 * the last_date field of that page's last row. Loads start on create, on the reload button after a
 * full reset, and when the user scrolls to the bottom after a full page. Tapping a row opens
 * CurationMember for that curation with type 1.
 */
package com.calvidex.ima.curation;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 요구큐레이션 Activity */
public class RequestCuration extends ListActivity {
	/** 큐레이션목록 어레이 */
	ArrayList<JSONArray> curation_list = new ArrayList<JSONArray>();	
	/** 어댑터 */
	CurationFeedAdapter adapter;	
	/** 목록의 주소번지 */
	int offset = 0;
	/** 현재페지이지 */
	int page = 0;
	/** 요구되는 레코드개수*/
	int row_cnt = 30;
	/** 불리운 레코드개수*/
	int count = 0;
	/** 보기시작한 번지 */
	int view_row;
	/** 보기시작한 데 특정한 날자의 자료들*/
	String last_date = "0";
	/** 스크롤가능여부 */
	Boolean is_scroll;
	/** 진행중인 목록요청 */
	NetworkGetCurationList list_task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_curation);
		
		Button btn_reload = (Button)findViewById(R.id.btn_reload);
		
		// btn_reload를 눌렀을때
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 초기화
				initMember();
				// After initMember clears paging, an empty adapter is bound before the first page
				// is fetched again; getCurationList cancels any load still running so its page is
				// not added to the fresh list.
				showList();
				getCurationList();
				
				
			}
			
		});
		
		// 스크롤체크
	    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Kept current on every scroll so onPostExecute can put the user back at this row
				// after the adapter is replaced.
				view_row = firstVisibleItem;
				
				// 슬크롤이 끝에 닿았을때 자료를 리송한다.
				if(firstVisibleItem + visibleItemCount == totalItemCount && count != 0 && 
						offset%row_cnt == 0 && is_scroll){
					
					// Reached only at the bottom when the last response had rows and the last page
					// was full. With offset 47 and row_cnt 30 no further request is made.
					// is_scroll blocks a second request until the response, failed or not.
					is_scroll = false;
					getCurationList();
				}
				
			}
	    });
	    
	    // 값 초기화
	    initMember();
	    // initMember gives is_scroll its first value before any load; the first request sends
	    // last_date "0".
	    showList();
	    getCurationList();
	}
	
	// 값 초기화 함수
	private void initMember() {
		// 초기화
		curation_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		last_date = "0";
		
		is_scroll = true;
	}
	
	// 리스트 보이기
	private void showList() {
		// A new adapter is built over the same list on each call, so newly added pages appear.
		adapter = new CurationFeedAdapter(this, curation_list, offset, row_cnt);
	    setListAdapter(adapter);
	}
	
	// 목록얻기
	private void getCurationList() {
		// A task cancelled before it finishes skips onPostExecute, so only the newest request adds
		// a page.
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkGetCurationList();
		list_task.execute();
	}	
	
    @Override
    // 아이템을 눌렀을때
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// Assumes every page before the last holds row_cnt rows; position 31 gives page 1, index
    	// 1. A bad index or missing key is swallowed and the tap does nothing.
    	int page_num = position/row_cnt;    //페지번호
    	int index = position%row_cnt;   //항목번호
    	
    	try {
    		// 번들에 큐레이션아이디, 타입, 큐레이션 이름을 적용한다.
    		Bundle bundle = new Bundle();
    		bundle.putString("curation_id", curation_list.get(page_num).getJSONObject(index).getString("id"));
    		bundle.putInt("type", 1);
    		bundle.putString("curation_name", curation_list.get(page_num).getJSONObject(index).getString("name"));
    		
    		Intent i = new Intent(this, CurationMember.class);
    		i.putExtras(bundle);
    		startActivity(i);
    	} catch(Exception e) {}
    }
	
	// 욕청한 리송얻기 request
	private class NetworkGetCurationList extends AsyncTask<String, String, Integer> {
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
			// Cleared before the result is checked, so a failed load still lets a later scroll
			// retry.
			is_scroll = true;
			
			// 100 comes from the catch below, but a server err of 100 yields the same toast.
			if(result == 100) {				
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} 
			else if(result > 0) {			// 인터넷 네트워크 오류
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 0) {				// success
				try {
					count = jObject.getInt("cnt");
					
					if(count != 0) {
						JSONArray array = jObject.getJSONArray("ret");
						
						// Here the cursor comes from each row's last_date field, read at index
						// cnt-1; if ret holds fewer rows, the JSONException skips the whole
						// update.
						last_date = "" + array.getJSONObject(count-1).getString("last_date");
						
						curation_list.add(array);
						offset += count;
						page = curation_list.size() - 1;
					}
					
					showList();					
					// Restores the scroll position that the new adapter would otherwise reset to
					// the top.
					getListView().setSelection(view_row);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {	
			pro_bar = (ProgressBar)findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}
		
		// 목록얻기본문부분
		private Integer processing() {
			BufferedReader in;
			StringBuilder builder;
			List<NameValuePair> name_value;
			HttpResponse response;
			HttpPost http_post;
			UrlEncodedFormEntity entityRequest;
			
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		    	
				// 초기화
				name_value = new ArrayList<NameValuePair>();
				// url
				http_post = new HttpPost("https://app-server.example/api/curation/get_request_curation.php");
				
				// last_date is "0" for the first page, then the previous page's last cursor.
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("last_date", last_date));
				name_value.add(new BasicNameValuePair("row_cnt", "" + row_cnt));
				   
				entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				
				response = http_client.execute(http_post);
				   
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);             
				builder = new StringBuilder();
				String line = null;
				   
				while ((line = in.readLine()) != null) {
					builder.append(line + "\n");
				}
				Log.i("join group", "get list : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				  
				// A positive err becomes the result; a parse failure or a missing err key returns
				// 100 through the catch.
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
				 
			} catch(Exception e) {
				return 100;
			}
			
			return 0;		
		}
	}	
}
