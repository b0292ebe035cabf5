/*
 * Lets the user create a group in two steps and shows a paged list of the groups the server
 * returns for this user. The first button press sends the trimmed name to the server for checking;
 * success sets is_valid and reveals the password field, so the next press sends the create
 * request. Editing the name afterwards hides the field and returns to the check step. The list is
 * loaded row_cnt rows at a time, using last_date as the cursor; each page's JSONArray is appended
 * to group_list and offset counts loaded rows. Because the adapter copies offset when built,
 * showList must run after every change to the paging state.
 */
package com.calvidex.ima.networking;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class MakeGroup extends ListActivity{
	
	EditText edit_name, edit_passwd;
	Button btn_make;
	TextView txt_passwd;
	/**
	 * Replaced by a new instance in showList whenever the rows change, since its row count is
	 * fixed when it is built.
	 */
	MyGroupAdapter adapter;

	/**
	 * is_valid is true only while the entered name has passed the server check; is_scroll gates
	 * the next page request and is cleared while one is in flight.
	 */
	Boolean is_valid =false, is_scroll;
	/**
	 * last_date holds the date of the last loaded row and is sent as the paging cursor; "0" asks
	 * for the first page.
	 */
	String group_name="", passwd="", last_date;
	/**
	 * offset is the number of rows loaded (the adapter's count), count the rows in the latest
	 * response, page the index of the last stored page, view_row the first visible row.
	 */
	int offset, row_cnt, page, count ,view_row;
	
	/**
	 * Each element is one page exactly as the server returned it, so row p sits in page p /
	 * row_cnt.
	 */
	ArrayList<JSONArray> group_list;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		group_list = new ArrayList<JSONArray>();
		// row_cnt is set only here; it is both the page size sent to the server and the divisor
		// the adapter uses to find a row's page.
		offset = 0; page = 0; row_cnt = 30; count = 0; last_date ="0";
		
		setContentView(R.layout.make_group);
		
		edit_name= (EditText)findViewById(R.id.edit_name);
		
		TextWatcher watchfield = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.i("ggg","text : "+s+" "+start+" "+before);
				// Compares the whole text with the last checked name, so any edit that leaves them
				// different returns to the check step.
				if(!s.toString().equals(group_name)){
					Log.i("ggg","changed : "+group_name);
					is_valid=false;
					edit_passwd.setVisibility(View.GONE);
					txt_passwd.setVisibility(View.GONE);
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		};
		edit_name.addTextChangedListener(watchfield);
		
		edit_passwd=(EditText)findViewById(R.id.edit_passwd);
		
		txt_passwd=(TextView)findViewById(R.id.txt_passwd);
		
		btn_make = (Button)findViewById(R.id.btn_make);
		btn_make.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While is_valid is false a press checks the name; once it is true a press creates
				// the group with the password.
				if(!is_valid){
					// The trimmed name is stored so the later create request sends exactly the
					// name that passed the check.
					group_name=edit_name.getText().toString().trim();
					if(group_name.length()==0){
						Toast toast = Toast.makeText(getApplicationContext(), "그룹명을 입력하세요.", Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					new NetworkCheckGroup().execute();	
				}else{
					// group_name still holds the checked name here, because the watcher clears
					// is_valid whenever the field text changes to something else.
					passwd=edit_passwd.getText().toString().trim();
					if(group_name.length()==0){
						Toast toast = Toast.makeText(getApplicationContext(), "그룹명을 입력하세요.", Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					// The list stays until the create succeeds; the create call asks the server
					// for the first page of the refreshed list.
					new NetworkMakeGroup().execute();

				}
			}
		});
		
		ListView lv = getListView();
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Saved on every scroll so a reload can return to the same row.
				view_row = firstVisibleItem;
				// Loads more only at the bottom of the list, after a response that had rows, and
				// only when every page so far was full; with row_cnt 30, offset 60 loads another
				// page but offset 45 stops.
				if (firstVisibleItem + visibleItemCount == totalItemCount && count != 0 && offset%row_cnt == 0 && is_scroll) {
					// onScroll fires repeatedly, so clearing the flag here keeps to one request at
					// a time. Every response sets it back to true.
					is_scroll = false;
					getGroupList();
				}
			}
		});
		
		// Order matters: the paging state is reset, an empty adapter is shown, then the first page
		// is requested.
		initMember();
		showList();
		getGroupList();

	}


	/**
	 * Resets paging to the first page and re-enables scroll loading; the adapter keeps the old
	 * count until showList runs.
	 */
	private void initMember(){
		group_list.clear();
		offset=0; page=0; count=0; view_row=0; last_date="0";
		is_scroll = true;
	}
	private void showList(){
		adapter = new MyGroupAdapter(this, group_list, offset, row_cnt);
		setListAdapter(adapter);
	}
	private void getGroupList(){
		new NetworkGetGroupList().execute();
	}

	/**
	 * Called from adapter rows with the group id and the requested state; the ints travel to the
	 * task as strings.
	 */
	public void manageGroupOpenClose(int group_info_id, int type){
		new NetworkOpenCloseGroup().execute(group_info_id +"", type+"");
	}
	/**
	 * Sends the create request and, on success, replaces the list with the first page included in
	 * the same response.
	 */
	private class NetworkMakeGroup extends AsyncTask<String, String, Integer> {
		JSONObject jObject;
		private ProgressDialog dialog;
		private String err_msg = "Network error.";
		@Override
		protected void onPreExecute(){
			dialog = ProgressDialog.show(MakeGroup.this, "", "Wait...",true);
		}
		@Override
		protected Integer doInBackground(String... params) {
			return processing();	
		}
		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			// 0 is success, 2 is a server code handled below, and anything else, including 100 for
			// a failed request, shows a generic error.
			if(result == 0){
				try {
					// The response also carries the user object, which replaces the one held in
					// the singleton.
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("user");
					// The old pages are dropped before the new first page is added, so the list
					// starts over from offset 0.
					initMember();
					count = jObject.getInt("cnt");
					if(count != 0){
						JSONArray ret = jObject.getJSONArray("ret");
						// The date of the last row becomes the cursor for the next page; this
						// needs ret to hold at least cnt rows.
						last_date = ret.getJSONObject(count-1).getString("date");
						group_list.add(ret);
						offset += count;
						page = group_list.size()-1;
					}
					showList();
					is_scroll = true;
					
					// Clears the form and returns it to the check step for the next group.
					is_valid =false;
					edit_name.setText("");
					edit_passwd.setVisibility(View.GONE);
					txt_passwd.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(result == 2){
				is_valid=false;
				edit_passwd.setVisibility(View.GONE);
				txt_passwd.setVisibility(View.GONE);
				Toast toast = Toast.makeText(getApplicationContext(), "이미 존재하는 그룹입니다.", Toast.LENGTH_SHORT);
				toast.show();
			}else{
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		/**
		 * Returns 0 on success, the server's positive err code, or 100 when anything throws,
		 * including a response that is not JSON or has no err field.
		 */
		private Integer processing(){
			int err = 0;
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// Ten-second connection timeout; a timeout lands in the catch and becomes 100.
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				HttpPost http_post = new HttpPost("https://ima.example/api/networking/make_ima_group.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("group_name", group_name));
				name_value.add(new BasicNameValuePair("passwd", passwd));
				// The create request always asks for the first page, matching the list reset on
				// success.
				name_value.add(new BasicNameValuePair("offset", "0"));
				name_value.add(new BasicNameValuePair("row_cnt", row_cnt+""));
				Log.i("ggg","join");
			
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
	
				HttpResponse response = http_client.execute(http_post);
				String line="";
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8), 8);
				StringBuilder sb = new StringBuilder();
				// The body is read line by line and rejoined with newlines before JSON parsing.
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				Log.i("join group","json : "+sb.toString());
				
				jObject = new JSONObject(sb.toString());
				err=jObject.getInt("err");
				if(err>0)return err;
			}catch (Exception e) {
				return 100;//Network error
			}
			return 0;
		}
	}
	/**
	 * Asks the server whether the name can be used; only a 0 result unlocks the password step.
	 */
	private class NetworkCheckGroup extends AsyncTask<String, String, Integer> {
		JSONObject jObject;
		private ProgressDialog dialog;
		private String err_msg = "Network error.";
		@Override
		protected void onPreExecute(){
			dialog = ProgressDialog.show(MakeGroup.this, "", "Wait...",true);
		}
		@Override
		protected Integer doInBackground(String... params) {
			return processing();	
		}
		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			if(result == 0){
				// From here the next button press creates the group instead of checking again.
				is_valid =true;
				edit_passwd.setVisibility(View.VISIBLE);
				txt_passwd.setVisibility(View.VISIBLE);
				
			}else if(result == 3){//동일한 그룹이름이 있을때
				Toast toast = Toast.makeText(getApplicationContext(), "해당 그룹이 존재하니, 다른 이름을 사용하세요.", Toast.LENGTH_SHORT);
				toast.show();
			}else {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		private Integer processing(){
			int err = 0;
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				HttpPost http_post = new HttpPost("https://ima.example/api/networking/check_group_name.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("group_name", group_name));
			
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
	
				HttpResponse response = http_client.execute(http_post);
				String line="";
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				Log.i("join group","json : "+sb.toString());
				
				jObject = new JSONObject(sb.toString());
				err=jObject.getInt("err");
				if(err>0)return err;
			}catch (Exception e) {
				return 100;//Network error
			}
			return 0;
		}
	}
	/**
	 * Fetches the next page after last_date and appends it; used for the first load, for scroll
	 * loading and after a group's state changes.
	 */
	private class NetworkGetGroupList extends AsyncTask<String, String, Integer> {
		private JSONObject jObject;
		private ProgressBar pro_bar;
		private String err_msg = "Network error.";
		@Override
		protected void onPreExecute(){
			pro_bar = (ProgressBar)findViewById(R.id.progressBar);
			pro_bar.setVisibility(View.VISIBLE);
		}
		@Override
		protected Integer doInBackground(String... params) {
			return processing();	
		}
		@Override
		protected void onPostExecute(Integer result) {
			pro_bar.setVisibility(View.GONE);
			// Reset before checking the result so a failed request still lets a later scroll
			// retry.
			is_scroll = true;
			// 100 means the request or parsing failed; other positive values are server error
			// codes.
			if(result == 100){//Network error
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}else if(result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			}else if(result == 0){
				try {
					// A response with cnt 0 leaves the pages unchanged and also stops scroll
					// loading, since the scroll check needs count above 0.
					count = jObject.getInt("cnt");
					if(count != 0){
						JSONArray ret = jObject.getJSONArray("ret");
						last_date = ret.getJSONObject(count-1).getString("date");
						group_list.add(ret);
						offset += count;
						page = group_list.size()-1;
					}
					// A new adapter is needed because the old one still reports the previous
					// offset as its count.
					showList();
					
					ListView lv = getListView();
					// Returns the list to the row that was first visible, as recorded by the
					// scroll listener.
					lv.setSelection(view_row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		private Integer processing(){
			int err = 0;
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				HttpPost http_post = new HttpPost("https://ima.example/api/networking/get_ima_own_group.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				// Only the cursor and page size are sent; the server decides which rows come after
				// last_date.
				name_value.add(new BasicNameValuePair("last_date", last_date));
				name_value.add(new BasicNameValuePair("row_cnt", row_cnt+""));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
	
				HttpResponse response = http_client.execute(http_post);
				String line="";
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				Log.i("join group","get list : "+sb.toString());
				
				jObject = new JSONObject(sb.toString());
				err=jObject.getInt("err");
				if(err>0)return err;
			}catch (Exception e) {
				return 100;//Network error
			}
			return 0;
		}
	}
	/**
	 * Sends the new open or closed state for one group and then reloads the list from the start.
	 */
	private class NetworkOpenCloseGroup extends AsyncTask<String, String, Integer> {
		private String group_info_id, type;
		JSONObject jObject;
		private ProgressDialog dialog;
		private String err_msg = "Network error.";
		@Override
		protected void onPreExecute(){
			dialog = ProgressDialog.show(MakeGroup.this, "", "Wait...",true);
		}
		@Override
		protected Integer doInBackground(String... params) {
			// params[0] is the group id and params[1] the requested state, as passed by
			// manageGroupOpenClose.
			group_info_id = params[0];
			type = params[1];
			return processing();	
		}
		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			if(result == 100){//Network error
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			}else if(result == 0){
				// A full reload is used because the changed row's state is only in the cached
				// pages.
				initMember();
				showList();
				getGroupList();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		private Integer processing(){
			int err = 0;
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				HttpPost http_post = new HttpPost("https://ima.example/api/networking/manage_group_open_close.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("group_info_id", group_info_id));
				name_value.add(new BasicNameValuePair("type", type));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
	
				HttpResponse response = http_client.execute(http_post);
				String line="";
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				Log.i("join group","json : "+sb.toString());
				
				jObject = new JSONObject(sb.toString());
				err=jObject.getInt("err");
				if(err>0)return err;
			}catch (Exception e) {
				return 100;//Network error
			}
			return 0;
		}
	}
}
