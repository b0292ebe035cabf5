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
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class Schedule extends ListActivity {
	/**
	 * Read from the launching intent's extras in onCreate and sent with every list and save
	 * request.
	 */
	String friend_id;
	String friend_name;
	String friend_type;
	
	String friend_img_url;
	
	
	
	Button btn_add;
	LinearLayout layout_add;
	Button btn_date;
	Button btn_time;
	EditText edit_title;
	EditText edit_content;

	
	String title;
	String content;
	
	int delete_memo_position;
	/**
	 * Empty while a new memo is being written; holds the server id of the memo loaded into the
	 * form, so the save request edits it instead of creating one.
	 */
	String memo_id="";
	
	/**
	 * One JSONArray per fetched page, in fetch order. A list position p lives at page p/row_cnt
	 * and index p%row_cnt, which holds while every page but the last has row_cnt items.
	 */
	ArrayList<JSONArray> memo_list=new ArrayList<JSONArray>();
	ScheduleAdapter adapter;
	/**
	 * Running total of rows fetched since the last initMember; the adapter is rebuilt with it
	 * after each page.
	 */
	int  offset=0;
	int page=0;
	int row_cnt=30;
	/**
	 * First visible row, recorded on scroll so the list can return there after the adapter is
	 * replaced.
	 */
	int view_row;
	
	/**
	 * Row count of the most recent page; zero before the first page and after an empty one, which
	 * stops further paging.
	 */
	int count=0;
	String last_date="0";
	
	/**
	 * Holds the date and time being picked; the date and time listeners write into this one
	 * instance, so the two picks combine into a single timestamp.
	 */
	Calendar cal;
	DatePickerDialog.OnDateSetListener dateSetListener;
	TimePickerDialog.OnTimeSetListener timeSetListener ;
	/**
	 * Epoch milliseconds of the memo being edited; zero means no date or time was picked yet, in
	 * which case the save click fills it from cal.
	 */
	long todo_date;
	int myear;
	int mon;
	int day;
	
	/**
	 * Lets only one page request run at a time; cleared before a fetch and set again when that
	 * fetch finishes.
	 */
	Boolean is_scroll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);
		
		friend_id=getIntent().getExtras().getString("friend_id");
		friend_name=getIntent().getExtras().getString("friend_name");
		friend_type=getIntent().getExtras().getString("friend_type");
		friend_img_url=getIntent().getExtras().getString("friend_img_url");
		
		btn_add=(Button)findViewById(R.id.btn_add);
		layout_add=(LinearLayout)findViewById(R.id.layout_add);
		btn_date=(Button)findViewById(R.id.btn_date);
		btn_time=(Button)findViewById(R.id.btn_time);
		edit_title=(EditText)findViewById(R.id.edit_title);
		edit_content=(EditText)findViewById(R.id.edit_content);
		
		Button btn_save=(Button)findViewById(R.id.btn_save);
		Button btn_cancel=(Button)findViewById(R.id.btn_cancel);
		
		
		cal = Calendar.getInstance();
		
		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
			
				// Only year, month and day are replaced, so an hour and minute picked earlier are
				// kept.
				cal.set(year, monthOfYear, dayOfMonth);
				myear=year;
				// DatePicker months start at zero, so the label adds one: picking March gives
				// monthOfYear 2 and shows month 3.
				mon=monthOfYear+1;
				day=dayOfMonth;
				todo_date=cal.getTimeInMillis();
				
				Log.i("ggg","time : "+todo_date);
							
				btn_date.setText(myear+"-"+mon+"-"+day);	
			}
		}; 
		
		
		timeSetListener=new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		         cal.set(Calendar.MINUTE , minute);
		         
		         todo_date=cal.getTimeInMillis();
		         
		         
		         btn_time.setText(hourOfDay+":"+minute);	
				
			}
		}; 
		
		btn_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the picker at the date held in cal, which is the memo's own date after a
				// row was loaded into the form.
				new DatePickerDialog(Schedule.this,dateSetListener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH)).show();
				
			}
		});
		
		btn_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new TimePickerDialog(Schedule.this,timeSetListener,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),true).show();
				
			}
		});
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				title=edit_title.getText().toString().trim();
				content=edit_content.getText().toString().trim();
				
				// A memo needs a title; the content may be empty.
				if(title.length()==0){
					Toast toast=Toast.makeText(getApplicationContext(), "제목은 필수로 입력하세요.", Toast.LENGTH_SHORT); toast.show();
				}else{
					if(todo_date==0){
						// With no pick made, the memo gets the time in cal, which is either the
						// moment cal was created or the date of the loaded memo.
						todo_date=cal.getTimeInMillis();
					}
					new NetworkSetMemo().execute();
				}
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Clearing memo_id makes the next save create a new memo instead of editing the
				// one that was loaded.
				memo_id="";
				edit_title.setText("");
				edit_content.setText("");
				cal = Calendar.getInstance();
				todo_date=0;
				btn_date.setText("날짜선택");	
				btn_time.setText("시간선택");	
				
				btn_add.setVisibility(View.VISIBLE);
				layout_add.setVisibility(View.GONE);
			}
		});
		
		
		
		btn_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_add.setVisibility(View.GONE);
				layout_add.setVisibility(View.VISIBLE);
			}
		});
		
		
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			// Asks for the next page when the last row is visible and the previous page came back
			// full: with offset 60 and row_cnt 30, 60%30 is 0 and a fetch starts, while offset 47
			// means a short last page and nothing more is asked. count is checked first, so
			// is_scroll is read only after a page has arrived.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				 view_row=firstVisibleItem;
				
				 // load the next page once the end of a full page is reached
				 if (firstVisibleItem + visibleItemCount == totalItemCount) {
					    		 if(count!=0 && offset%row_cnt==0 ){
					    			 if(is_scroll){
					    				 is_scroll=false;
					    				 getMemoList();	
					    			 }
					    			
					    	     }    	     
				        }
				
			}
		});
		
		
		initMember();
		showList();
		getMemoList();
	}
	
	/**
	 * Resets paging to the first page; showList must run after it so the adapter sees the cleared
	 * list and offset.
	 */
	private void initMember(){
		memo_list.clear();
		 offset=0;
		 page=0;
		 count=0;
		 view_row=0;
		 last_date="0";
		 is_scroll=true;
	}
	private void showList(){
		// A new adapter is built on each call because offset is passed by value and changes after
		// every page.
		adapter=new ScheduleAdapter(this,memo_list,offset,row_cnt);
		setListAdapter(adapter);	
	}
	
	private void getMemoList(){
		new NetworkGetMemoList().execute();
	}
	
	/**
	 * Called with the flat list position of a row; the position is stored for the confirmation
	 * dialog.
	 */
	public void deleteMemo(int position){
		delete_memo_position=position;
		showDeleteDialog();
	}
	private void showDeleteDialog(){
			new AlertDialog.Builder(this)
			.setTitle("Delete?")
			.setMessage(R.string.t_delete)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Flat position to page and row, for example position 65 with row_cnt 30 gives
					// page 2, row 5.
					int page_num=delete_memo_position/row_cnt;
					int index=delete_memo_position%row_cnt;
					JSONObject item;
					try {
						item = memo_list.get(page_num).getJSONObject(index);
						String memo_id=item.getString("_id");
						int reg_key=item.getInt("reg_key");
						
						// The alarm is cancelled only once the server has deleted the memo.
						new NetworkDeleteMemo().execute(memo_id, ""+reg_key);
					} catch (Exception e) {
					}


				}
			})
			.setNegativeButton("Cancel", null)
			.show();
		}
	/**
	 * Deletes one memo on the server. Takes the memo id and the reg_key as strings; the reg_key is
	 * parsed back to an int to cancel the alarm.
	 */
	private class NetworkDeleteMemo extends AsyncTask<String, String, Integer>{
		JSONObject jObject;
		private ProgressDialog dialog;
		private String err_msg="Network error.";
		private String memo_id;
		private String reg_key;

		@Override
		protected Integer doInBackground(String... params) {
			memo_id=params[0];
			reg_key=params[1];
			return processing();
		}
		
		protected void onPostExecute(Integer result){
			dialog.cancel();
			// 0 means the server reported no error; the server's own positive err codes pass
			// through, and 100 stands for any exception while sending or parsing.
			if(result==0){
				// Cancels the reminder, then reloads the list from the first page so positions
				// match the server again.
				releaseAlarm(Integer.parseInt(reg_key));
				btn_add.setVisibility(View.VISIBLE);
				layout_add.setVisibility(View.GONE);
				
				initMember();
				showList();
				getMemoList();
			}else{
				// Code 2 shows the network message; every other failure, including 100, shows the
				// data message.
				if(result==2){
					Toast toast=Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);toast.show();
				}else{
					Toast toast=Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);toast.show();
				}
			}
		}
		@Override
		protected void onPreExecute() {
			dialog=ProgressDialog.show(Schedule.this, "","Wait...",true);
		}
		
		private Integer processing(){
			String jsonOutput="";
			
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value=new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://api.example/api/memo/delete_memo.php"); 
				
				name_value.add(new BasicNameValuePair("user_id",ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("memo_id",memo_id));
				
				Log.i("ggg","join");
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post); 
				
				// Reads the whole reply into one string so it can be parsed as a single JSON
				// object.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8); 
				StringBuilder builder = new StringBuilder(); 
				for (String line = null; (line = reader.readLine()) != null;) 
				{ 
					builder.append(line).append("\n");
				}			
				Log.i("join group","json : "+builder.toString());
							
				jsonOutput=builder.toString();		
				jObject = new JSONObject(jsonOutput);
						
				
				// A positive err field is passed back as the task result; a missing err field
				// throws and becomes 100.
				if(jObject.getInt("err")>0){
					return  jObject.getInt("err");
				}
				
			}catch(Exception e){
				return 100;
			}
			return 0;
		}
		
	}
	
	/**
	 * Loads the memo at a flat list position into the form and shows it for editing. The position
	 * is kept in delete_memo_position so the save task can find the old reg_key and cancel its
	 * alarm.
	 */
	public void updateMemo(int position){
		delete_memo_position=position;
		int page_num=position/row_cnt;
		int index=position%row_cnt;
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd",getResources().getConfiguration().locale);
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm",getResources().getConfiguration().locale);
		JSONObject item;
		try {
			item = memo_list.get(page_num).getJSONObject(index);
			memo_id=item.getString("_id");
			
			// Putting the stored time into cal makes both pickers open at the memo's date and
			// time.
			todo_date=item.getLong("todo_date");
			cal.setTimeInMillis(todo_date);
			
			edit_title.setText(item.getString("title"));
			if(!item.isNull("content")){
				edit_content.setText(item.getString("content"));
			}else{
				edit_content.setText("");
			}
			
			btn_date.setText(sdf1.format(cal.getTime()));
			btn_time.setText(sdf2.format(cal.getTime()));
			
			layout_add.setVisibility(View.VISIBLE);
			btn_add.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		delete_memo_position=position;
		int page_num=position/row_cnt;
		int index=position%row_cnt;
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd",getResources().getConfiguration().locale);
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm",getResources().getConfiguration().locale);
		JSONObject item;
		try {
			item = memo_list.get(page_num).getJSONObject(index);
			memo_id=item.getString("_id");
			
			todo_date=item.getLong("todo_date");
			cal.setTimeInMillis(todo_date);
			
			edit_title.setText(item.getString("title"));
			if(!item.isNull("content")){
				edit_content.setText(item.getString("content"));
			}else{
				edit_content.setText("");
			}
			
			btn_date.setText(sdf1.format(cal.getTime()));
			btn_time.setText(sdf2.format(cal.getTime()));
			
		} catch (Exception e) {
		}
	
		
		
		
	}
	
	/**
	 * Fetches the next page after last_date for this contact and appends it to memo_list; the
	 * progress bar stays visible until it finishes.
	 */
	private class NetworkGetMemoList extends AsyncTask<String, String, Integer>{
		JSONObject jObject;
		private ProgressBar pro_bar;
		private String err_msg="Network error.";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}
		
		/**
		 * Here 100 shows "Data error." and any other positive code shows err_msg. is_scroll is set
		 * back to true on every outcome, so scrolling asks again after a failed page.
		 */
		protected void onPostExecute(Integer result){
			pro_bar.setVisibility(View.GONE);
			is_scroll=true;
			
			if(result==100){
				Toast toast=Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);toast.show();
			}else if(result>0){
				Toast toast=Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);toast.show();
			}else if(result==0){
				try {
					// cnt is taken as the number of rows in ret; its last row supplies the next
					// cursor.
					count=jObject.getInt("cnt");
					
					if(count!=0){
						JSONArray ret=jObject.getJSONArray("ret");
	
						last_date=""+ret.getJSONObject(count-1).getLong("todo_date");
						
						memo_list.add(ret);
						
						// Keeps offset equal to the total rows loaded, so a page shorter than
						// row_cnt makes offset%row_cnt nonzero and stops further paging.
						offset+=count;
						
						page=memo_list.size()-1;
					}
					showList();
					// Returns the new adapter to the row that was visible before.
					getListView().setSelection(view_row);
					
					// An empty reply opens the entry form in place of the add button.
					if(count==0){
						btn_add.setVisibility(View.GONE);
						layout_add.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		protected void onPreExecute() {
			pro_bar=(ProgressBar)findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}
		
		private Integer processing(){
			String jsonOutput="";
			
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value=new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://api.example/api/memo/get_memo_list_by_user.php"); 
				
				name_value.add(new BasicNameValuePair("user_id",ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("friend_id",friend_id));
				name_value.add(new BasicNameValuePair("friend_type",friend_type));
				name_value.add(new BasicNameValuePair("last_date",last_date));
				name_value.add(new BasicNameValuePair("row_cnt",row_cnt+""));
					
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post); 
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8); 
				StringBuilder builder = new StringBuilder(); 
				for (String line = null; (line = reader.readLine()) != null;) 
				{ 
					builder.append(line).append("\n");
				}			
				Log.i("join group","get list : "+builder.toString());
							
				jsonOutput=builder.toString();		
				jObject = new JSONObject(jsonOutput);
						
				
				if(jObject.getInt("err")>0){
					return  jObject.getInt("err");
				}
						
				
			}catch(Exception e){
				return 100;
			}
			return 0;
		}
		
	}
	
	/**
	 * Creates a memo when memo_id is empty, otherwise edits that memo; the reply carries the
	 * reg_key used as the alarm's request code.
	 */
	private class NetworkSetMemo extends AsyncTask<String, String, Integer>{
		JSONObject jObject;
		private ProgressDialog dialog;
		private String err_msg="Network error.";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}
		
		protected void onPostExecute(Integer result){
			dialog.cancel();
			if(result==0){
				
				// If the reply has no reg_key the alarm is set with request code 0.
				int new_reg_key=0;
				try {
					new_reg_key=jObject.getInt("reg_key");
				} catch (JSONException e) {
					Log.i("Schedule","No reg key!");
				}

				if(memo_id.equals("")){
					setAlarm(new_reg_key,friend_name,title, todo_date);
				}else{
					// For an edit, the old alarm is found through the row saved by updateMemo or a
					// list tap and cancelled before the new one is set.
					int page_num=delete_memo_position/row_cnt;
					int index=delete_memo_position%row_cnt;
					JSONObject item;
					try {
						item = memo_list.get(page_num).getJSONObject(index);
						int reg_key=item.getInt("reg_key");
						releaseAlarm(reg_key);
					} catch (Exception e) {
					}
					
					setAlarm(new_reg_key,friend_name,title, todo_date);
				}
				
				
				
				// Clears the form and the edit state so the next save starts a new memo, then
				// reloads the list from the first page.
				edit_title.setText("");
				edit_content.setText("");
				
				memo_id="";
				
				cal = Calendar.getInstance();
				todo_date=0;
				
				btn_date.setText("날짜선택");	
				btn_time.setText("시간선택");	
				
				btn_add.setVisibility(View.VISIBLE);
				layout_add.setVisibility(View.GONE);
				
				initMember();
				showList();
				getMemoList();
			}else{
				if(result==2){
					Toast toast=Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);toast.show();
				}else{
					Toast toast=Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);toast.show();
				}
			}
		}
		@Override
		protected void onPreExecute() {
			dialog=ProgressDialog.show(Schedule.this, "","Wait...",true);
		}
		
		private Integer processing(){
			String jsonOutput="";
			
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value=new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://api.example/api/memo/set_memo.php"); 
				
				name_value.add(new BasicNameValuePair("user_id",ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("friend_id",friend_id));
				name_value.add(new BasicNameValuePair("friend_type",friend_type));
				name_value.add(new BasicNameValuePair("img_url",friend_img_url));
				
				name_value.add(new BasicNameValuePair("memo_id",memo_id));
				name_value.add(new BasicNameValuePair("friend_name",friend_name));
				name_value.add(new BasicNameValuePair("title",title));
				name_value.add(new BasicNameValuePair("content",content));
				name_value.add(new BasicNameValuePair("todo_date",todo_date+""));
				
				Log.i("ggg","send date : "+todo_date+" "+friend_id+" "+friend_type+" "+friend_name+" "+title);
				
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post); 
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8); 
				StringBuilder builder = new StringBuilder(); 
				for (String line = null; (line = reader.readLine()) != null;) 
				{ 
					builder.append(line).append("\n");
				}			
				Log.i("join group","json : "+builder.toString());
							
				jsonOutput=builder.toString();		
				jObject = new JSONObject(jsonOutput);
						
				
				if(jObject.getInt("err")>0){
					return  jObject.getInt("err");
				}
						
				
			}catch(Exception e){
				return 100;
			}
			return 0;
		}
		
	}
	
	
	
	/**
	 * Schedules a broadcast to ScheduleReceiver with the contact name, title and memo time in the
	 * extras. The reg_key is the request code, so each memo has its own pending intent.
	 */
	private void setAlarm(int reg_key,String friend_name,String title, long todo_date) {
		Log.i("qq","setAlarm()");
        
       AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
       Intent intent = new Intent("com.calvidex.ima.SCHEDULE");
       intent.setClass(getApplicationContext(), ScheduleReceiver.class);
       
       Bundle bundle = new Bundle();        
       bundle.putString("friend_name", friend_name); 
       bundle.putString("title", title);
        bundle.putLong("todo_date", todo_date);
       intent.putExtras(bundle);
       
       
       // Flag 0 reuses a matching pending intent with the same request code; PendingIntent
       // matching ignores extras, so an existing one keeps its old extras.
       PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), reg_key, intent, 0);
       
       // remind two hours before the scheduled time
       alarmManager.set(AlarmManager.RTC,todo_date-7200000, pIntent);
    }
	
	
	/**
	 * Builds an intent with the same action, class and request code as setAlarm, which is what
	 * makes getBroadcast return the matching pending intent so cancel removes that memo's alarm.
	 */
	private void releaseAlarm(int reg_key) {
		Log.i("qq","releaseAlarm()");
        
        
       AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
       Intent intent = new Intent("com.calvidex.ima.SCHEDULE");
       intent.setClass(getApplicationContext(), ScheduleReceiver.class);

       
       PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), reg_key, intent, 0);
       
       alarmManager.cancel(pIntent);
    }

}
