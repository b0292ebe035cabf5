/*
 * Shows the members of one curation in a nine-cell grid. Type, curation id and name come from the
 * launching intent. A background task fetches the members, and the grid adapter is built once the
 * response arrives. Tapping a member opens their profile, and tapping an empty cell opens a friend
 * picker unless type is 0. The adapter's delete button calls deleteMember, which asks for
 * confirmation, posts the delete and then reloads the list. curation_member, count, member_id and
 * delete_position are fields shared by the UI callbacks and the tasks.
 */
package com.calvidex.ima.curation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidex.ima.HttpUtils;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.user.UserProfile;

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

public class CurationMember extends Activity {
	
	/**
	 * Type 0 makes empty cells do nothing when tapped. Type 1 also refetches the members on every
	 * resume after the first.
	 */
	int type;
	int count;
	String curation_id;
	/**
	 * Set by the confirm handler just before NetworkDeleteMember runs, which sends it as the
	 * member_id parameter.
	 */
	String member_id;
	String curation_name;
	/**
	 * Member index that the adapter's delete button passes to deleteMember. The OK handler reads
	 * it later.
	 */
	private int delete_position;
	JSONArray curation_member;
	
	GridView grid_member;
	CurationMemberAdapter adapter;
    /**
     * False until the first onResume has run, so that onResume does not repeat the fetch onCreate
     * has just started.
     */
    Boolean is_created = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.curation_member);

		// getExtras is dereferenced directly, so the launching intent must carry extras.
		type = getIntent().getExtras().getInt("type");
		curation_id = getIntent().getExtras().getString("curation_id");
		curation_name = getIntent().getExtras().getString("curation_name");

		Log.i("eee", "c id : " + curation_id);
		
		grid_member = (GridView) findViewById(R.id.grid_member);
		TextView txt_curation_name  = (TextView) findViewById(R.id.txt_curation_name);
		txt_curation_name.setText(curation_name);
		
		initMember();
		
		getCurationMember();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// On the first resume is_created is still false and nothing is reloaded. From then on, a
		// type 1 screen refetches every time it returns to the front.
		if(type==1 && is_created){
			initMember();
			// initMember nulls curation_member, and clicks stay detached until showList sets
			// them again.
			grid_member.setOnItemClickListener(null);
			getCurationMember();
		}
		
		is_created = true;
	}
	
    private void initMember(){
		curation_member = null;
		count = 0;
	}
	
	
	private void showList(){
		// A new adapter is built on each call, so it always sees the current curation_member,
		// which may be null after initMember.
		adapter = new CurationMemberAdapter(this, curation_member, type);
		grid_member.setAdapter(adapter);
		
		grid_member.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, View v, int position, long id){
	        	 
	        	 // cell 4 is the centre placeholder, not a member; no cell opens anything while
	        	 // curation_member is null, as during the reload after a delete
	        	 if(position==4 || curation_member == null) return;
	        	 
	        	 try {
					// Grid cells after the centre are shifted down by one. Cell 5 maps to member 4
					// and cell 8 to member 7, while cells 0 to 3 map unchanged.
					if(position>4) position--;
					
					// Positions past the loaded members are empty cells. For any type other than 0
					// they open the friend picker.
					if(position >= curation_member.length()){
						if(type!=0) showFriendDialog();
	        		}else{
						JSONObject new_obj = curation_member.getJSONObject(position);
						// A type 1 member is an external profile addressed by relation_key. It
						// opens through the installed com.facebook.katana package when
						// getPackageInfo finds it, and in a browser when that lookup throws.
						if(new_obj.getInt("type") == 1){
							try{
						        getPackageManager().getPackageInfo("com.facebook.katana", 0);
						        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+new_obj.getString("relation_key")));
						        startActivity(intent);
						    }catch(Exception e) {
						    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/"+new_obj.getString("relation_key")));
						        startActivity(i);
						    }
						}else{
							// The member's user_data is handed to UserProfile through the
							// singleton rather than as an intent extra.
							ImaSingleton.getInstance().user_info = new_obj.getJSONObject("user_data");
							Intent i = new Intent(CurationMember.this, UserProfile.class);
							startActivity(i);
						}
	        		}
				} catch (JSONException e) {
				}
        		
	         }
	    });
		
	}
	
	private void getCurationMember() {

        NetworkGetCurationMember task = new  NetworkGetCurationMember();
        task.execute();
        
    }
	
    /**
     * Fetches the member list off the UI thread. processing returns 0 on success, the server's err
     * value when that is positive, or 100 on any exception, including unreadable JSON.
     */
    private class NetworkGetCurationMember extends AsyncTask<String, String, Integer>{

    	private ProgressBar pro_bar;

    	private JSONObject jObject;
    	private String err_msg = "Network error.";

    	@Override
    	protected Integer doInBackground(String... params) {
    		return processing();
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
    		pro_bar.setVisibility(View.GONE);

    		// 100 is tested first so it gets its own message. A server err of 100 also lands here.
    		if (result == 100) {
    			Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
    			toast.show();
    		} else if (result > 0) {
    			Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
    			toast.show();
    		} else if (result == 0) {
    			try {
    				count = jObject.getInt("cnt");
    				
    				// A cnt of 0 stores an empty array without reading ret, so every cell except
    				// the centre becomes an add cell.
    				if(count!=0){
    					curation_member = jObject.getJSONArray("ret");
    				}else curation_member = new JSONArray();
    				
    				// showList runs only after curation_member is set, so item clicks stay
    				// detached until a fetch succeeds.
    				showList();
    				
					
				} catch (JSONException e) {
					// If cnt or ret cannot be read, the grid and its click listener are left as
					// they were.
					e.printStackTrace();
				}
				

    		}
    	}

    	@Override
    	protected void onPreExecute() {

    		// onPreExecute runs on the UI thread before doInBackground, so the bar is visible for
    		// the whole request.
    		pro_bar = (ProgressBar) findViewById(R.id.progressBar);
    		pro_bar.setVisibility(View.VISIBLE);
    	}

    	private Integer processing() {
    		try {
    			HttpClient http_client = HttpUtils.getNewHttpClient();

    			// Connection timeout in milliseconds: 10000 is 10 seconds.
    			http_client.getParams().setParameter("http.connection.timeout", 10000); // change timeout

    			List<NameValuePair> name_value = new ArrayList<>(); // for network
    			HttpPost http_post = new HttpPost("https://app.example/api/curation/get_curation_member.php");


    			name_value.add( new BasicNameValuePair("user_id",ImaSingleton.getInstance().user_id));
    			name_value.add( new BasicNameValuePair("curation_id",curation_id));
    			
    			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
    			http_post.setEntity(entityRequest);

    			HttpResponse response = http_client.execute(http_post);

    			// read
    			BufferedReader reader;
    			// Reads the whole body line by line into one string before parsing. The buffer
    			// size of 8 characters only limits each read.
    			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);

    			StringBuilder builder = new StringBuilder();
    			for (String line = null; (line = reader.readLine()) != null;) {
    				builder.append(line).append("\n");
    			}

    			Log.i("get curartion list", "get list : "+  builder.toString());
    			
    			jObject = new JSONObject(builder.toString());
    			
    			// A missing err key throws and becomes result 100.
    			if(jObject.getInt("err")>0){
    				return jObject.getInt("err");
    			}


    		} catch (Exception e) {
    			return 100;
    		}
    		return 0;
    	}
    }
    
    /**
     * Called by CurationMemberAdapter's delete button with a member index that has already been
     * shifted past the centre cell.
     */
    public void deleteMember(int position){
    	delete_position = position;
    	showDeleteDialog();

    }
    
    private void showDeleteDialog(){
    	(new AlertDialog.Builder(this))
		.setTitle("Delete?")
		.setMessage(R.string.t_delete)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Log.i("ggg", "len : "+curation_member.length()+" o : "+delete_position);
					// delete_position indexes curation_member directly. The member's id field, not
					// user_id, is what gets sent for deletion.
					JSONObject new_obj = curation_member.getJSONObject(delete_position);
					member_id = new_obj.getString("id");
					
					new NetworkDeleteMember().execute();
				} catch (JSONException e) {
					
				}
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
    	
    }
    
	/**
	 * Posts the delete. Result 0 reloads the members, 3 shows its own message, and any other code
	 * shows a data error.
	 */
	private class NetworkDeleteMember extends AsyncTask<String, String, Integer>{

		private ProgressDialog dialog;
		JSONObject jObject;
		private String err_msg = "Network error.";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();

			if(result==0){
					
				// Clearing the members and rebuilding the adapter before the refetch shows only
				// add cells and the centre until the new list arrives.
				initMember();
				showList();
				getCurationMember();
			}else if(result==3){
				Toast toast = Toast.makeText(getApplicationContext(), "삭제할 수 없습니다.", Toast.LENGTH_SHORT);
   			    toast.show();
			}
			else{
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
   			    toast.show();
			}
		}

		@Override
		protected void onPreExecute() {

			// This indeterminate dialog stays up until onPostExecute cancels it.
			dialog = ProgressDialog.show(CurationMember.this, "", "Wait...", true);
		}

		private Integer processing() {


			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();

				http_client.getParams().setParameter("http.connection.timeout", 10000); // change timeout

				List<NameValuePair> name_value = new ArrayList<>(); // for network
				
				
				HttpPost http_post = new HttpPost("https://app.example/api/curation/delete_curation_member.php");


				name_value.add( new BasicNameValuePair("user_id",ImaSingleton.getInstance().user_id));
				name_value.add( new BasicNameValuePair("member_id",member_id));
				
				Log.i("ggg", "join");
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);

				// read
				BufferedReader reader;
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);

				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}

				Log.i("join group", "json : "+  builder.toString());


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
	
	private void showFriendDialog(){
		
		new AlertDialog.Builder(this)
        .setTitle("Select a Friend")
        .setItems(R.array.friend_array, new DialogInterface.OnClickListener() {

            
            public void onClick(DialogInterface dialog, int which) {
            	Log.i("ggg", "which : "+which);
            	Intent i1 = null;
            	Bundle bundle = new Bundle();
            	// Item 0 of friend_array opens ImaFriend and item 1 opens FacebookFriend. Both
            	// receive the curation id and name as extras.
            	if(which == 0) 		i1 = new Intent(CurationMember.this, ImaFriend.class);
				else if(which == 1)	i1 = new Intent(CurationMember.this, FacebookFriend.class);
				
				bundle.putString("curation_id", curation_id);
				bundle.putString("curation_name", curation_name);
				
				
				i1.putExtras(bundle);
				startActivity(i1);
            }

        }).show();
	}

}
