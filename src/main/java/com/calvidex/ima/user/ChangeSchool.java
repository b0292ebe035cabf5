/*
 * Lets the user edit four education entries: middle school, high school, college and major. The
 * boxes are filled from the shared profile object in ImaSingleton.my_info. Save trims the boxes
 * and starts NetworkChangeSchool right away with no validation, so empty boxes are sent as empty
 * strings. The task posts the values as a UTF-8 form. If the reply has err 0, my_info is replaced
 * with the returned "ret" object and the screen closes. A positive code, or any exception (turned
 * into 100), shows a toast and keeps the screen open.
 */
package com.calvidex.ima.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeSchool extends Activity {
	EditText edit_midd, edit_high, edit_coll, edit_major;
	/**
	 * Trimmed values captured in onClick. The background task reads these fields, so they must be
	 * set before execute().
	 */
	String midd, high, coll, major;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_school);
		
		edit_midd = (EditText) findViewById(R.id.edit_midd);
		edit_high = (EditText) findViewById(R.id.edit_high);
		edit_coll = (EditText) findViewById(R.id.edit_coll);
		edit_major = (EditText) findViewById(R.id.edit_major);
		
		JSONObject my_info = ImaSingleton.getInstance().my_info;
		// A missing key or a JSON null leaves its own box blank.
		try {
			edit_midd.setText(my_info.isNull("edu_midd") ? "" : my_info.getString("edu_midd"));
			edit_high.setText(my_info.isNull("edu_high") ? "" : my_info.getString("edu_high"));
			edit_coll.setText(my_info.isNull("edu_coll") ? "" : my_info.getString("edu_coll"));
			edit_major.setText(my_info.isNull("edu_major") ? "" : my_info.getString("edu_major"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Button btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {            	
			@Override
			public void onClick(View v) {    
				// Trimming means a box holding only spaces is sent as "", which clears that entry.
				midd = edit_midd.getText().toString().trim();
				high = edit_high.getText().toString().trim();
				coll = edit_coll.getText().toString().trim();
				major = edit_major.getText().toString().trim();
				
				// Each click starts a new task, so tapping Save twice sends the same form twice.
				new NetworkChangeSchool().execute();		                   
			}
		});
	}

	/**
	 * Returns 0 on success or a positive code on failure. Every failure code shows the same
	 * err_msg.
	 */
	private class NetworkChangeSchool extends AsyncTask<String, String, Integer> {
		private ProgressDialog progressDialog;
		private String err_msg = "network error";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		/**
		 * Runs on the UI thread. It dismisses the dialog, then either closes the screen or shows
		 * the error toast and keeps the user's input.
		 */
		protected void onPostExecute(Integer result) {
			progressDialog.cancel();
			if (result > 0) {
				Toast.makeText(ChangeSchool.this, err_msg, Toast.LENGTH_LONG).show();
			} else {
				Log.i("ggg", "end");
				finish();
			}
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ChangeSchool.this, "", "Wait...", false);
		}

		/**
		 * Posts the four fields with user_id and reads the whole reply body into one JSON object.
		 * Any exception, including a timeout or a non-JSON body, returns 100.
		 */
		private Integer processing() {
			try {		    	
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// Sets a 10 000 ms (10 s) limit on making the connection only; reading the reply
				// has no limit set here.
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app-server.example/api/user/change_school.php");

				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("edu_midd", midd));
				name_value.add(new BasicNameValuePair("edu_high", high));
				name_value.add(new BasicNameValuePair("edu_coll", coll));
				name_value.add(new BasicNameValuePair("edu_major", major));
				
				// UTF-8 form encoding keeps non-ASCII school and major names intact.
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);    			    		

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);

				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				
				JSONObject jObject = new JSONObject(sb.toString());
				Log.i("build", sb.toString());
				// A positive err is returned as the result. Zero or a negative value stores "ret"
				// as the new profile. If "ret" is missing, the throw makes the result 100 and
				// my_info is unchanged.
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				} else {
					Log.i("gg", "err : " + jObject.getInt("err"));
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("ret");
				}
			} catch (Exception e) {
				// One code stands for every local failure. onPostExecute shows it with the same
				// message as a server error.
				return 100;
			}    	    	
			return 0;
		}
	}
}
