/*
 * Shows the user's scheduled memos from a server, adds or edits them through an inline form,
 * deletes them, and sets a local alarm for each one. The list is loaded in pages of row_cnt rows,
 * and each page is kept as one JSONArray in memo_list. A list position therefore maps to page
 * position / row_cnt and index position % row_cnt. After a successful save or delete, the activity
 * runs initMember, showList and getMemoList, which drops every loaded page and reloads from the
 * first. Each memo's alarm is keyed by the server's reg_key, so releaseAlarm can cancel exactly
 * the PendingIntent that setAlarm created.
 */
package com.calvidex.ima.memo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calvidex.ima.HttpUtils;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.ScheduleReceiver;
import com.calvidex.ima.user.UserProfile3;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class ScheduleList extends ListActivity{
	
	ScheduleListAdapter adapter;
	LinearLayout layout_add;
	Button btn_date, btn_time;
	EditText edit_title, edit_content;
	String memo_id="", friend_id, friend_name, friend_type;
	Calendar cal;
	int myear, mon, day;

	/**
	 * One entry per loaded page. A new page is added only after every earlier page came back full,
	 * so every page except the last holds exactly row_cnt items and the position-to-page
	 * arithmetic holds.
	 */
	ArrayList<JSONArray> memo_list = new ArrayList<JSONArray>();
	/**
	 * Total rows loaded so far, the sum of every page's cnt.
	 */
	int offset = 0;
	int page = 0;
	int row_cnt = 30;
	int count = 0;
	int view_row;
	int delete_memo_position;
	
	/**
	 * Milliseconds for the memo being edited. Zero means no date or time was picked, and save then
	 * falls back to cal's current value.
	 */
	long todo_date;
	long current_date;
	String title, content;
	String last_date="0";
	/**
	 * Set false while a page request is in flight so that repeated onScroll calls at the bottom
	 * start only one request.
	 */
	Boolean is_scroll;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_list);
        
        layout_add = (LinearLayout)findViewById(R.id.layout_add);
        btn_date = (Button)findViewById(R.id.btn_date);
        btn_time = (Button)findViewById(R.id.btn_time);
        edit_title = (EditText)findViewById(R.id.edit_title);
        edit_content = (EditText)findViewById(R.id.edit_content);
        Button btn_save = (Button)findViewById(R.id.btn_save);
        Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
        
        // 인스턴스 얻기
        cal = Calendar.getInstance();
        
        dateSetListener = new DatePickerDialog.OnDateSetListener(){
        	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
        		// cal.set with year, month and day leaves the hour and minute unchanged, so a time
        		// picked earlier survives a later date pick.
        		cal.set(year, monthOfYear, dayOfMonth);
        		myear = year;
        		// Calendar months are zero-based, so a March pick arrives as 2 and is shown as 3.
        		mon = monthOfYear+1;
        		day = dayOfMonth;
        		todo_date = cal.getTimeInMillis();
        		Log.i("ggg", "time : "+todo_date);
    			btn_date.setText(myear+"-"+mon+"-"+day);
        	}
        };
        
        timeSetListener = new TimePickerDialog.OnTimeSetListener(){
        	public void onTimeSet(TimePicker view, int hour, int minute){
        		cal.set(Calendar.HOUR_OF_DAY, hour);
        		cal.set(Calendar.MINUTE, minute);
        		todo_date = cal.getTimeInMillis();
    			btn_time.setText(hour+":"+minute);
        	}
        };
        
        btn_date.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				new DatePickerDialog(ScheduleList.this, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
			}
        });
        
        btn_time.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				new TimePickerDialog(ScheduleList.this, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			}
        });
        
        btn_save.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				title = edit_title.getText().toString().trim();
				content = edit_content.getText().toString().trim();

				if(title.length()==0){
					Toast.makeText(getApplicationContext(), "제목은 필수로 입력하세요.", Toast.LENGTH_SHORT).show();
				}else{
					if(todo_date==0){
						// The save falls back to cal as it stands, which is the moment the
						// Calendar was created unless a picker changed it.
						todo_date = cal.getTimeInMillis();
					}
					
					new NetworkSetMemo().execute();
				}
			}
        });

        btn_cancel.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing memo_id puts the form back into create mode, so the next save sends an
				// empty memo_id.
				memo_id="";
				edit_title.setText("");
				edit_content.setText("");
				cal = Calendar.getInstance();
				btn_date.setText("날짜선택");
		        btn_time.setText("시간선택");
				layout_add.setVisibility(View.GONE);
			}
        });

        getListView().setOnScrollListener(new ListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view,	int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				view_row = firstVisibleItem;
				// Loads the next page only at the bottom of the list, after a non-empty last page,
				// and while every page so far was full. For example, an offset of 60 loads more,
				// but 45 shows the last page was short and stops paging.
				if(firstVisibleItem + visibleItemCount == totalItemCount && count!=0 && offset%row_cnt==0){
					if(is_scroll){
						is_scroll = false;
						getMemoList();
					}
				}
			}
        });
        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Every time the activity returns to the foreground it reloads from scratch, for example
    	// after the contact or profile screens opened from onListItemClick.
    	initMember();
    	showList();
    	getMemoList();
    }
    
    private void initMember(){
    	memo_list.clear();
    	offset=0;
    	page=0;
    	count=0;
    	view_row=0;
    	// "0" makes the next request start from the beginning rather than after an old cursor.
    	last_date="0";
    	is_scroll = true;
    }
    
    private void showList(){
    	// A new adapter is built on each call so that it receives the current offset. The old list
    	// position is lost, which is why the list load restores view_row afterwards.
    	adapter = new ScheduleListAdapter(this, memo_list, offset, row_cnt);
    	setListAdapter(adapter);
    }
    
    private void getMemoList(){
    	Date date = new Date();
    	// The current time is sent to the server with the page request as current_date.
    	current_date = date.getTime();
    	
    	Log.i("aaa", "current date "+current_date);
    	
    	new NetworkGetMemoList().execute();
    }

	/**
	 * Sends the delete with only the memo id, so no reg_key reaches NetworkDeleteMemo and no alarm
	 * is cancelled.
	 */
	public void deleteMemo(String memo_id){
    	new NetworkDeleteMemo().execute(memo_id);
    }
    
    public void deleteMemo(int position){
    	// The position is saved for the dialog's OK handler, which runs later.
    	delete_memo_position = position;
    	showDeleteDialog();
    }
    
    private void showDeleteDialog(){
        new AlertDialog.Builder(this)
        .setTitle("Delete?")
        .setMessage(R.string.t_delete)
        .setPositiveButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
				// For example, position 47 with row_cnt 30 gives page 1 and index 17.
				int page_num = delete_memo_position / row_cnt;
	    		final int index = delete_memo_position % row_cnt;
	    		
	    		// Any lookup or JSON failure ends here silently, and no delete request is sent.
	    		// The alarm is cancelled only once the server has deleted the memo.
	    		try {
	    			JSONObject item = memo_list.get(page_num).getJSONObject(index);
	    			String memo_id = item.getString("_id");
	    			int reg_key = item.getInt("reg_key");

	    			new NetworkDeleteMemo().execute(memo_id, ""+reg_key);
	    		} catch (Exception e) {}
            }   
        })
        .setNegativeButton("Cancel", null)
        .show();
    }
    
    public void updateMemo(int position){
    	// The edited row's position is stored so that NetworkSetMemo can find the old reg_key and
    	// cancel that alarm after the save.
    	delete_memo_position = position;
    	int page_num = position / row_cnt;
		final int index = position % row_cnt;

		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", getResources().getConfiguration().locale);
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
		
		try {
			JSONObject item = memo_list.get(page_num).getJSONObject(index);
			
			// A non-empty memo_id switches the form into edit mode, and the save request then
			// targets this memo.
			memo_id = item.getString("_id");
			todo_date = item.getLong("todo_date");
			cal.setTimeInMillis(todo_date);
			friend_id = item.getString("friend_id");
			friend_name = item.getString("friend_name");
			friend_type = item.getString("friend_type");
			edit_title.setText(item.getString("title"));
			// A JSON null would come back from getString as the text "null", so the field is
			// emptied instead.
			if(!item.isNull("content"))
				edit_content.setText(item.getString("content"));
			else
				edit_content.setText("");
			btn_date.setText(sdf1.format(cal.getTime()));
			btn_time.setText(sdf2.format(cal.getTime()));
			
			layout_add.setVisibility(View.VISIBLE);
			
		} catch (Exception e) {}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);

		int page_num = position / row_cnt;
		final int index = position % row_cnt;
    	
    	try {
			JSONObject item = memo_list.get(page_num).getJSONObject(index);
			final String friend_type = item.getString("friend_type");
			final String friend_id = item.getString("friend_id");
			
			// The friend_type values are compared ignoring case. "I" only shows a message, "A"
			// opens a device contact, "M" opens an in-app profile and "F" opens a social profile.
			// Any other value does nothing.
			if(friend_type.equalsIgnoreCase("I")){
				Toast.makeText(getApplicationContext(), "아이폰에 저장된 주소록이라 볼 수 없습니다.", Toast.LENGTH_SHORT).show();
			}else if(friend_type.equalsIgnoreCase("A")){
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = ContactsContract.Contacts.CONTENT_URI;
				// Appending friend_id to the Contacts content URI gives the single contact's URI,
				// which ACTION_VIEW opens.
				i.setData(Uri.parse(uri + "/" + friend_id));
				startActivity(i);
			}else if(friend_type.equalsIgnoreCase("M")){
				// The whole memo row is handed to the profile screen through the shared singleton
				// instead of through intent extras.
				ImaSingleton.getInstance().user_info = item;
				Intent i = new Intent(ScheduleList.this, UserProfile3.class);
				startActivity(i);
			}else if(friend_type.equalsIgnoreCase("F")){
				try {
					// getPackageInfo throws NameNotFoundException when that app is not installed,
					// and the catch then opens the web profile instead.
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					 
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + friend_id));
					startActivity(i);
				} catch (Exception e) {
				    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + friend_id));
				    startActivity(i);
				}
			}
		} catch (Exception e) {}
    }
    
    private void setAlarm(int reg_key, String friend_name, String title, long todo_date){
    	Log.i("qq", "setAlarm()");

    	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The action, the receiver class and the reg_key request code together identify this
        // alarm. Extras are not part of intent matching, so releaseAlarm can rebuild a matching
        // intent without them.
        Intent intent = new Intent("com.calvidex.ima.SCHEDULE");
        intent.setClass(getApplicationContext(), ScheduleReceiver.class);
        
        Bundle bundle = new Bundle();
        bundle.putString("friend_name", friend_name);
        bundle.putString("title", title);
        bundle.putLong("todo_date", todo_date);
        intent.putExtras(bundle);

        // Using reg_key as the request code gives each memo its own PendingIntent rather than one
        // shared across all memos.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), reg_key, intent, 0);
        // Fire two hours before the scheduled time
        alarmManager.set(AlarmManager.RTC, (todo_date-1000*60*60*2), pIntent);
    }
    
    private void releaseAlarm(int reg_key){
    	Log.i("qq", "releaseAlarm()");
    	
    	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.calvidex.ima.SCHEDULE");
        intent.setClass(getApplicationContext(), ScheduleReceiver.class);
    	
    	// This builds the same action, class and request code as setAlarm, so cancel removes the
    	// alarm that setAlarm registered.
    	PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), reg_key, intent, 0);
    	alarmManager.cancel(pIntent);
    }

	DatePickerDialog.OnDateSetListener dateSetListener;
	TimePickerDialog.OnTimeSetListener timeSetListener;

    /**
     * Returns 0 on success, the server's positive err code, or 100 when the request or the JSON
     * parsing throws.
     */
    private class NetworkSetMemo extends AsyncTask<String, String, Integer>{
    	private ProgressDialog dialog;
		private String err_msg = "Network error.";
		/**
		 * Holds the server reply parsed in the background, which onPostExecute reads for reg_key.
		 */
		JSONObject jObject;
 		
 		@Override
 		protected void onPreExecute() {
 			dialog = ProgressDialog.show(ScheduleList.this, "", "Wait...", true);
 		}
 		
 		@Override
 		protected Integer doInBackground(String... param) {
 			return processing();
 		}
 		
 		@Override
 		protected void onPostExecute(Integer err) {
         	dialog.cancel();
 			if(err==0){
 				// The new alarm is keyed with 0 if the reply carries no reg_key.
 				int new_reg_key=0;
 				
		        try {
		        	new_reg_key = jObject.getInt("reg_key");
				} catch (JSONException e) {
					Log.i("Schedule", "No reg key!");
				}

 				// In create mode only the new alarm is set. In edit mode the row's old alarm is
 				// cancelled first, so that editing the time does not leave the earlier alarm
 				// pending.
 				if(memo_id.equals("")){
 					setAlarm(new_reg_key, friend_name, title, todo_date);
 				}else{
 					int page_num = delete_memo_position / row_cnt;
 		    		int index = delete_memo_position % row_cnt;
 		    		try {
 		    			// The old reg_key comes from the row remembered by updateMemo. If it
 		    			// cannot be read, nothing is cancelled and the new alarm is still set.
 		    			int reg_key = memo_list.get(page_num).getJSONObject(index).getInt("reg_key");
 		    			releaseAlarm(reg_key);
 					} catch (Exception e) {
 					}
 		    		setAlarm(new_reg_key, friend_name, title, todo_date);
 				}

 				edit_title.setText("");
				edit_content.setText("");
				memo_id = "";
				cal = Calendar.getInstance();
				btn_date.setText("날짜선택");
		        btn_time.setText("시간선택");
				layout_add.setVisibility(View.GONE);
         		
         		// The full reload also brings in the saved memo at the place the server's ordering
         		// puts it.
         		initMember();
         		showList();
         		getMemoList();
         		
         		layout_add.setVisibility(View.GONE);
         	}else if(err==2){
	         	Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
	     	    toast.show();
         	}else{
	         	Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
	     	    toast.show();
         	}
 		}
 		
 		private Integer processing() {
 			try {
 	        	HttpClient http_client = HttpUtils.getNewHttpClient();
 	 	        // Sets the connection timeout to 10 seconds.
 	 	        http_client.getParams().setParameter("http.connection.timeout", 10*1000);
 	 	        List<NameValuePair> name_value = new ArrayList<NameValuePair>();
 	 	        HttpPost http_post = new HttpPost("https://memo-api.example/api/memo/set_memo.php");
 	 	        
 	 	        name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
 	 	        name_value.add(new BasicNameValuePair("friend_id", friend_id));
 	 	        name_value.add(new BasicNameValuePair("friend_type", friend_type));
 	 	        name_value.add(new BasicNameValuePair("memo_id", memo_id));
 	 	        name_value.add(new BasicNameValuePair("friend_name", friend_name));
 	 	        name_value.add(new BasicNameValuePair("title", title));
 	 	        name_value.add(new BasicNameValuePair("content", content));
 	 	        name_value.add(new BasicNameValuePair("todo_date", ""+todo_date));
 	 	        
 	 	        Log.i("ggg", "send date : "+todo_date);
 	 	        
 	 	        UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
 	 			http_post.setEntity(entityRequest);
 				HttpResponse response = http_client.execute(http_post);			       
 				// The reply is read line by line with newlines added back, then parsed as a single
 				// JSON object.
 				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
 		        StringBuilder builder = new StringBuilder();
 		        String line = null;
 		        while((line = reader.readLine()) != null) {
 		            builder.append(line + "\n");
 		        }
 		        Log.i("join group", "json : "+builder.toString());
 		        jObject = new JSONObject(builder.toString());
 		        // A positive err in the reply becomes the task's result. A missing err key throws
 		        // and is reported as 100.
 		        if(jObject.getInt("err")>0){
 		        	return jObject.getInt("err");
 		        }
 			} catch (Exception e) {
 				return 100;
 			}
 			return 0;
 		}
    }

    private class NetworkGetMemoList extends AsyncTask<String, String, Integer>{
		private ProgressBar pro_bar;
		private String err_msg = "Network error.";
		
		private JSONObject jObject;
 		
		@Override
 		protected void onPreExecute() {
			pro_bar = (ProgressBar)findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
 		}
 		
 		@Override
 		protected Integer doInBackground(String... params) {
 			return processing();
 		}
 		
 		@Override
 		protected void onPostExecute(Integer err) {
         	pro_bar.setVisibility(View.GONE);
         	// This is re-enabled before the error checks, so a failed page can be retried by
         	// scrolling to the bottom again.
         	is_scroll = true;
         	// Here 100 means a local exception, and any other positive value is the server's own
         	// error code.
         	if(err==100){
	         	Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
	     	    toast.show();
         	}else if(err>0){
	         	Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
	     	    toast.show();
         	}else if(err==0){
         		try {
     	        	// cnt is the number of rows in this page and also acts as the end-of-data
     	        	// signal read by the scroll listener.
     	        	count = jObject.getInt("cnt");
     	        	
     	        	if(count!=0){
     	        		JSONArray ret = jObject.getJSONArray("ret");
     	        		
     	        		last_date = ""+ret.getJSONObject(count-1).getLong("todo_date");
     	        		
     	        		memo_list.add(ret);
                		offset += count;
                		// page is the index of the newest page, for example 1 after two loads.
                		page = memo_list.size()-1;
     	        	}
     	        	showList();
     	        	
 					// This restores the first visible row that was recorded by onScroll, because
 					// showList replaced the adapter.
 					getListView().setSelection(view_row);
 				} catch (JSONException e) {
 					e.printStackTrace();
 				}
         	}
 		}
 		
 		private Integer processing() {
 			try {
 	        	HttpClient http_client = HttpUtils.getNewHttpClient();
 	 	        http_client.getParams().setParameter("http.connection.timeout", 10*1000);
 	 	        List<NameValuePair> name_value = new ArrayList<NameValuePair>();
 	 	        HttpPost http_post = new HttpPost("https://memo-api.example/api/memo/get_memo_list.php");
 		 	     
 	 	        name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
 	 	        // The server is sent the paging cursor, the page size and the current time.
 	 	        name_value.add(new BasicNameValuePair("last_date", last_date));
 	 	        name_value.add(new BasicNameValuePair("row_cnt", ""+row_cnt));
 	 	        name_value.add(new BasicNameValuePair("current_date", ""+current_date));
 	 	        
 	 	        UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
 	 			http_post.setEntity(entityRequest);
 				HttpResponse response = http_client.execute(http_post);			       
 				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
 		        StringBuilder builder = new StringBuilder();
 		        String line = null;
 		        while((line = reader.readLine()) != null) {
 		            builder.append(line + "\n");
 		        }
 		        Log.i("join group", "get list : "+builder.toString());
 		        jObject = new JSONObject(builder.toString());
 		        
 		        if(jObject.getInt("err")>0){
 		        	return jObject.getInt("err");
 		        }
 			} catch (Exception e) {
 				return 100;
 			}
 			return 0;
 		}
    }
    
    private class NetworkDeleteMemo extends AsyncTask<String, String, Integer>{
    	private ProgressDialog dialog;
		private String err_msg = "Network error.";
		
		JSONObject jObject;
		/**
		 * This is the task's own copy of the id, taken from the execute arguments rather than the
		 * activity's memo_id field.
		 */
		private String memo_id;
		// The memo's alarm, cancelled once the delete succeeds; null when none was given.
		private String reg_key;
 		
 		@Override
 		protected void onPreExecute() {
 			dialog = ProgressDialog.show(ScheduleList.this, "", "Wait...", true);
 		}
 		
 		@Override
 		protected Integer doInBackground(String... param) {
 			memo_id = param[0];
 			// The second argument is optional. deleteMemo(String) passes only the id, so reg_key
 			// stays null.
 			if(param.length > 1) reg_key = param[1];
 			
 			return processing();
 		}
 		
 		@Override
 		protected void onPostExecute(Integer err) {
         	dialog.cancel();
 			if(err==0){
 				// The alarm is cancelled only after the server confirms the delete.
 				if(reg_key != null) releaseAlarm(Integer.parseInt(reg_key));
 				layout_add.setVisibility(View.GONE);
         		
         		initMember();
         		showList();
         		getMemoList();
         	}else if(err==2){
	         	Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
	     	    toast.show();
         	}else{
	         	Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
	     	    toast.show();
         	}
 		}
 		
 		private Integer processing() {
 			try {
 	        	HttpClient http_client = HttpUtils.getNewHttpClient();
 	 	        http_client.getParams().setParameter("http.connection.timeout", 10*1000);
 	 	        List<NameValuePair> name_value = new ArrayList<NameValuePair>();
 	 	        HttpPost http_post = new HttpPost("https://memo-api.example/api/memo/delete_memo.php");
 		 	        
 	 	        name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
 	 	        // Only the user and the memo id are sent. The server's reply carries the err code
 	 	        // that decides the result.
 	 	        name_value.add(new BasicNameValuePair("memo_id", memo_id));
 	 	        Log.i("ggg", "join");
 	 	        
 	 	        UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
 	 			http_post.setEntity(entityRequest);
 				HttpResponse response = http_client.execute(http_post);			       
 				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
 		        StringBuilder builder = new StringBuilder();
 		        String line = null;
 		        while((line = reader.readLine()) != null) {
 		            builder.append(line + "\n");
 		        }
 		        Log.i("join group", "json : "+builder.toString());
 		        jObject = new JSONObject(builder.toString());
 		        if(jObject.getInt("err")>0){
 		        	return jObject.getInt("err");
 		        }
 			} catch (Exception e) {
 				return 100;
 			}
 			return 0;
 		}
    }

}
