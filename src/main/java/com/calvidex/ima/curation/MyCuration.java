/*
 * Shows the signed-in user's curations as a paged list and lets the user create, request, open and
 * delete them. curation_list holds one JSONArray per server page. Each load appends a page, adds
 * its row count to offset and takes last_date from that page's last row, and the next request
 * sends last_date so the server can continue from there. Scrolling to the bottom, a successful
 * create, a delete, or an OK result from SelectGroup drives this cycle, and each reset runs
 * initMember, then showList, then a fresh request. Shared fields are written on the UI thread; the
 * background half of each task only reads them to build its form.
 */
package com.calvidex.ima.curation;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

/** 내 큐레이션 Activity */
public class MyCuration extends ListActivity {
	/** 유저ID */
	String user_id = "";	
	/** 큐레이션ID */
	String curation_id = "";
	/** 큐레이션 이름 */
	String curation_name = "";
	/** 삭제 큐레이션*/
	String delete_curation_id = "";
	/** 타입 */
	int type = 0;	
	/** 큐레이션목록 어레이 */
	ArrayList<JSONArray> curation_list = new ArrayList<JSONArray>();	
	/** 어댑터 */
	CurationAdapter adapter;	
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
	
	/**
	 * Holds the new curation's subject; it is cleared after cancel, after a successful create and
	 * after an OK result from SelectGroup.
	 */
	EditText edit_name;
	/**
	 * Shown in turn: the two add buttons hide layout_make and show layout_add, and cancel, a
	 * successful create and an OK result reverse that.
	 */
	LinearLayout layout_make, layout_add;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_curation);
		
    	// Intent 수신	    
	    if(getIntent().getExtras() == null) {
	    	// Without extras the id comes from the app-wide singleton; with extras the caller's
	    	// user_id is used, and Bundle.getString gives null if that key is absent.
	    	user_id = ImaSingleton.getInstance().user_id;
	    } else {	    	
	    	user_id = getIntent().getExtras().getString("user_id");
	    }
	    
	    layout_make = (LinearLayout)findViewById(R.id.layout_make);
	    layout_add = (LinearLayout)findViewById(R.id.layout_add);
	    edit_name = (EditText)findViewById(R.id.edit_name);
	    
	    Button btn_my = (Button)findViewById(R.id.btn_my);
	    Button btn_request = (Button)findViewById(R.id.btn_request);
	    Button btn_save = (Button)findViewById(R.id.btn_save);
	    Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
	    
	    // 저장단추 눌렀을때
	    btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Trimmed first, so a name of only spaces counts as empty and the 40-char limit
				// applies to the trimmed text; "  ab  " is checked as length 2.
				curation_name = edit_name.getText().toString().trim();
				
				if(curation_name.length() == 0) {
					Toast.makeText(getApplicationContext(), "큐레이션 주제를 입력하세요.", Toast.LENGTH_SHORT).show();
				} else if(curation_name.length() > 40) {
					Toast.makeText(getApplicationContext(), "40자 이내로 주제를 입력하세요.", Toast.LENGTH_SHORT).show();
				} else {
					
					// The list is kept until a path succeeds: the create response (type 0) or an OK
					// result from SelectGroup (type 1) restarts it from its first page.
					
					if(type == 0) {
						// Type 0 creates the curation on the server directly, and the reply to
						// that request already carries the first page of the list.
						new NetworkMakeCuration().execute();
					} else {						
						// Type 1 sends nothing here: it hands the trimmed name to SelectGroup
						// under curation_name with request code 0, and the form stays open while
						// that screen runs.
						Bundle bundle = new Bundle();
	            		bundle.putString("curation_name", curation_name);
	            		Intent i = new Intent(MyCuration.this, SelectGroup.class);
	            		i.putExtras(bundle);
	            		startActivityForResult(i, 0);						
					}
				}
			}
	    });
	    
	    // 취소단추 눌렀을때
	    btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Cancel drops the typed name and curation_id and returns to the buttons without
				// touching the list.
				curation_id = "";
				edit_name.setText("");
				
				layout_make.setVisibility(View.VISIBLE);
				layout_add.setVisibility(View.GONE);
			}
	    	
	    });
	    
	    // 내 큐레이션 추가 단추를 눌렀을때
	    btn_my.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// type decides what save does and keeps its value until the other add button is
				// pressed.
				type = 0;
				
				layout_make.setVisibility(View.GONE);
				layout_add.setVisibility(View.VISIBLE);
			}
	    	
	    });
	    
	    // 요구 큐레이션 추가 단추를 눌렀을때
	    btn_request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = 1;
				
				layout_make.setVisibility(View.GONE);
				layout_add.setVisibility(View.VISIBLE);
			}
	    	
	    });
	    
	    // 스크롤 checking
	    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Kept current on every scroll so that, after a page loads and showList swaps the
				// adapter, setSelection can return the user to the same row.
				view_row = firstVisibleItem;
				
				// 스크롤이 끝에 닿았을때 리송을 받는다.
				if(firstVisibleItem + visibleItemCount == totalItemCount && count != 0 && 
						offset%row_cnt == 0 && is_scroll){
					
					// Reached only at the bottom of the list when the last response had rows and
					// the last page was full. With offset 47 and row_cnt 30, the modulo check
					// fails and no further request is made. is_scroll stays false until the
					// response, failed or not, sets it back, so onScroll cannot start a second
					// request while one is running.
					is_scroll = false;
					getCurationList();
				}
				
			}
	    });
	    
	    // Order matters: initMember gives is_scroll its first value (the Boolean has none before),
	    // showList binds an adapter to the empty list, and only then is the first page requested.
	    initMember();
	    showList();
	    getCurationList();	    	    
	}
	
	// 멤버초화
	private void initMember() {
		// 초기화
		curation_list.clear();
		offset = 0;
		page = 0;
		count = 0;
		view_row = 0;
		last_date = "0";
		
		// True lets the next bottom-of-list scroll ask for another page.
		is_scroll = true;
	}
	
	// 리스트 화면에 보이기
	private void showList() {	
		// A new adapter is built on each call over the same curation_list, with the current offset
		// and row_cnt, so pages added since the last call become visible.
		adapter = new CurationAdapter(this, curation_list, offset, row_cnt);
	    setListAdapter(adapter);
	}
	
	// 리스트 읽기
	private void getCurationList() {
		// A task cancelled before it finishes skips onPostExecute, so only the newest request can
		// append to the list; after a reset a stale page cannot land in the fresh list.
		if (list_task != null) list_task.cancel(true);
		list_task = new NetworkGetCurationList();
		list_task.execute();
	}	
	
	// 큐레이션 삭제
	public void deleteCuration(String curation_id) {
		// Held until the user confirms; the OK handler passes it to the task as an argument.
		delete_curation_id = curation_id;
		showDeleteDialog();
	}
	
	// 삭제 알림창
	private void showDeleteDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	
		alert.setTitle("Delete?");
		alert.setMessage(R.string.t_delete);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new NetworkDeleteCuration().execute(delete_curation_id);
				// The task copies its argument into its own field in doInBackground, so clearing
				// the pending id here does not change the request in flight.
				delete_curation_id = "";
			}
		});
		// Cancel only closes the dialog; delete_curation_id keeps its value until the next
		// deleteCuration call overwrites it.
		alert.setNegativeButton("Cancel", null);
		alert.show();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every request code lands here; only RESULT_OK resets the form and reloads from the first
		// page, so backing out of SelectGroup leaves the form and list as they were.
		if(resultCode == RESULT_OK) {
			curation_id = "";
			edit_name.setText("");
			
			layout_make.setVisibility(View.VISIBLE);
			layout_add.setVisibility(View.GONE);
			
			initMember();
			showList();
			getCurationList();
		}
	}
	
    @Override
    // 아이템을 눌렀을때
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// Position maps to a page through row_cnt, which holds while every page before the last
    	// has exactly row_cnt rows; position 65 gives page 2, index 5. A missing page, row or key
    	// throws, and the empty catch makes the tap do nothing.
    	int page_num = position/row_cnt;    //페지번호
    	int index = position%row_cnt;   //항목번호
    	
    	try {
    		Bundle bundle = new Bundle();
    		bundle.putString("curation_id", curation_list.get(page_num).getJSONObject(index).getString("id"));
    		Log.i("ddd", curation_list.get(page_num).getJSONObject(index).getString("id"));
    		// Rows open the member screen with type 1 in every case.
    		bundle.putInt("type", 1);
    		bundle.putString("curation_name", curation_list.get(page_num).getJSONObject(index).getString("name"));
    		Intent i = new Intent(this, CurationMember.class);
    		i.putExtras(bundle);
    		startActivity(i);
    	} catch(Exception e) {}
    }
	
	// 큐레이션 삭제 처리부분
	private class NetworkDeleteCuration extends AsyncTask<String, String, Integer> {
		/**
		 * Shown only for result 2; every other non-zero result shows "Data error." instead.
		 */
		private String err_msg = "Network error.";
		private ProgressDialog dialog;
		private String curation_id;
		
		@Override
		protected Integer doInBackground(String... params) {
			// Kept in the task's own field so the request does not depend on delete_curation_id
			// afterwards.
			curation_id = params[0];
			return processing();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			
			// Success rebuilds the list from the first page, because removing one row can shift
			// the rows of every later page.
			if(result == 0) {
				initMember();
				showList();
				getCurationList();
			} else if(result == 2) {			// 인터넷 네트워크 오류
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Indeterminate dialog; onPostExecute cancels it first, whatever the result.
			dialog = ProgressDialog.show(MyCuration.this, "", "Wait...", true);
		}
		
		// 삭제 본문부분
		private Integer processing() {
			BufferedReader in;
			StringBuilder builder;
			List<NameValuePair> name_value;
			HttpResponse response;
			JSONObject jObject;
			HttpPost http_post;
			UrlEncodedFormEntity entityRequest;
			
			try {
				// The 10000 ms limit applies to opening the connection.
				HttpClient http_client = HttpUtils.getNewHttpClient();
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		    	
				name_value = new ArrayList<NameValuePair>();
				http_post = new HttpPost("https://app-server.example/api/curation/delete_curation.php");
				// The form sends the singleton's user id together with the curation_id captured
				// from the dialog.
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("curation_id", curation_id));
				Log.i("ggg", "join");
				   
				entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				
				response = http_client.execute(http_post);
				   
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);             
				builder = new StringBuilder();
				String line = null;
				   
				while ((line = in.readLine()) != null) {
					builder.append(line + "\n");
				}
				
				Log.i("join group", "json : " + builder.toString());
				// The whole body must parse as one JSON object with an integer err; a parse
				// failure or a missing key falls into the catch and returns 100, the same value as
				// a network failure.
				jObject = new JSONObject(builder.toString());
				  
				// A positive err becomes the task result; zero or negative counts as success and
				// yields 0.
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
				 
			} catch(Exception e) {
				return 100;
			}
			
			return 0;		
		}
	}
	
	//리송 읽기처리부분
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
			// Reset before the result is checked, so a failed load still lets a later scroll try
			// again.
			is_scroll = true;
			
			// 100 comes from the catch in processing, but a server err of 100 yields the same
			// value and the same toast.
			if(result == 100) {				
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} 
			else if(result > 0) {			// 인터넷 네트워크 오류
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 0) {				// success	
				try {
					
					// cnt is the number of rows in this page; 0 appends nothing, and count staying
					// 0 stops onScroll from asking for more.
					count = jObject.getInt("cnt");
					
					if(count != 0) {
						JSONArray array = jObject.getJSONArray("ret");
						
						// The last row's date becomes the cursor for the next request; reading
						// index cnt-1 needs ret to hold at least cnt rows, or a JSONException
						// skips the whole update.
						last_date = "" + array.getJSONObject(count-1).getString("date");
						
						curation_list.add(array);
						offset += count;
						// page is the index of the newest page, one less than the number of pages
						// held.
						page = curation_list.size() - 1;
					}
					
					showList();					
					// Re-selects view_row, since the new adapter would otherwise put the list back
					// at its top.
					getListView().setSelection(view_row);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {			
			// Looked up on each run; shown here and hidden in onPostExecute whatever the result.
			pro_bar = (ProgressBar)findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}
		
		// 리송 읽기본문부분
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
		    	
				name_value = new ArrayList<NameValuePair>();
				http_post = new HttpPost("https://app-server.example/api/curation/get_curation_list.php");
				
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				// "0" for the first page, then the date of the last row of the previous page.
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
				Log.i("get curartion list", "get list : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				  
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
				 
			} catch(Exception e) {
				return 100;
			}
			
			return 0;		
		}
	}	
	
	// 큐레이션 만들기처리부분
	private class NetworkMakeCuration extends AsyncTask<String, String, Integer> {
		private String err_msg = "Network error.";
		private JSONObject jObject;
		private ProgressDialog dialog;
		
		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			
			if(result == 0) {
				try {					
					// 내 정보 저장
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("user");
					
					// Resets paging so the rows in this reply replace the list rather than being
					// appended to it.
					initMember();
					// 이전 curation 목록에 새로운 목록을 더하기
					count = jObject.getInt("cnt");
					
					if(count != 0) {
						JSONArray array = jObject.getJSONArray("ret");
						
						// initMember cleared the list just above, so this page
						// becomes page 0.
						curation_list.add(array);
						last_date = "" + array.getJSONObject(count-1).getString("date");
						offset += count;
						page = curation_list.size() - 1;
					}
					
					showList();
					// Lets the next bottom-of-list scroll fetch the following page.
					is_scroll = true;
					
					curation_id = "";
					edit_name.setText("");
					
					layout_make.setVisibility(View.VISIBLE);
					layout_add.setVisibility(View.GONE);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(result == 2) {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MyCuration.this, "", "Wait...", true);
		}
		
		// 큐레이션 만들기본문부분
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
		    	
				//초기화
				name_value = new ArrayList<NameValuePair>();
				//url
				http_post = new HttpPost("https://app-server.example/api/curation/set_curation.php");
				
				// 유저ID
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				// type
				name_value.add(new BasicNameValuePair("type", "" + type));
				// 주제
				name_value.add(new BasicNameValuePair("name", curation_name));
				// private
				name_value.add(new BasicNameValuePair("is_private", "0"));
				// 요구되는 레코드개수
				name_value.add(new BasicNameValuePair("row_cnt", "" + row_cnt));
				// 큐레이션 아이디
				name_value.add(new BasicNameValuePair("curation_id", curation_id));
				
				   
				// The form carries the user id, type, trimmed subject, is_private as "0", row_cnt,
				// and curation_id as currently held; the reply's cnt and ret rows are then read as
				// the first list page.
				entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				
				response = http_client.execute(http_post);
				   
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);             
				builder = new StringBuilder();
				String line = null;
				   
				while ((line = in.readLine()) != null) {
					builder.append(line + "\n");
				}
				
				Log.i("join c list", "json : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				  
				// Same convention as the other tasks: a positive err is the result, and a parse or
				// network failure gives 100.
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
