/*
 * Lets the user edit work details: email, workplace name, position, work phone and address. The
 * boxes are filled from the shared profile object in ImaSingleton.my_info. Save trims each box and
 * starts NetworkChangeWork right away with no required fields. The task posts the values with
 * user_id as a UTF-8 form. If the reply has err 0, the returned "ret" object replaces my_info and
 * the screen closes. A positive code, or any exception (turned into 100), shows a toast and the
 * screen stays open.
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

public class ChangeWork extends Activity {
	EditText edit_work_email, edit_work_name, edit_work_position, edit_work_phone, edit_addr;
	/**
	 * Trimmed values set in onClick and read later by the background task, so they must be filled
	 * in before execute().
	 */
	String work_email, work_name, work_position, work_phone, addr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_work);
		
		edit_work_email = (EditText) findViewById(R.id.edit_work_email);
		edit_work_name = (EditText) findViewById(R.id.edit_work_name);
		edit_work_position = (EditText) findViewById(R.id.edit_work_position);
		edit_work_phone = (EditText) findViewById(R.id.edit_work_phone);
		edit_addr = (EditText) findViewById(R.id.edit_addr);
		
		JSONObject my_info = ImaSingleton.getInstance().my_info;
		// A missing key or a JSON null leaves its own box blank.
		try {
			// Each key is read on its own. A missing key or JSON null gives a blank box, and the
			// other boxes still load.
			edit_work_email.setText(my_info.isNull("work_email") ? "" : my_info.getString("work_email"));
			edit_work_name.setText(my_info.isNull("work_name") ? "" : my_info.getString("work_name"));
			edit_work_position.setText(my_info.isNull("work_position") ? "" : my_info.getString("work_position"));
			edit_work_phone.setText(my_info.isNull("work_phone") ? "" : my_info.getString("work_phone"));
			edit_addr.setText(my_info.isNull("addr") ? "" : my_info.getString("addr"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Button btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {            	
			@Override
			public void onClick(View v) {    
				// A box holding only spaces trims to "", which is sent and clears that field.
				work_email = edit_work_email.getText().toString().trim();
				work_name = edit_work_name.getText().toString().trim();
				work_position = edit_work_position.getText().toString().trim();
				// Unlike the basic phone, the work phone is sent exactly as typed, with no country
				// prefix added.
				work_phone = edit_work_phone.getText().toString().trim();
				addr = edit_addr.getText().toString().trim();
				
				// There is no check before sending, so even an all-empty form is posted.
				new NetworkChangeWork().execute();		                   
			}
		});
	}

	/**
	 * Returns 0 on success or a positive code on failure. Every failure code shows the same
	 * err_msg.
	 */
	private class NetworkChangeWork extends AsyncTask<String, String, Integer> {
		private ProgressDialog progressDialog;
		private String err_msg = "network error";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		/**
		 * Runs on the UI thread. It always dismisses the dialog, then either closes the screen on
		 * 0 or keeps the input and shows a toast.
		 */
		protected void onPostExecute(Integer result) {
			progressDialog.cancel();
			if (result > 0) {
				Toast.makeText(ChangeWork.this, err_msg, Toast.LENGTH_LONG).show();
			} else {
				Log.i("ggg", "end");
				finish();
			}
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ChangeWork.this, "", "Wait...", false);
		}

		/**
		 * Builds the form, posts it, reads the reply line by line and parses it as one JSON
		 * object. Any exception returns 100.
		 */
		private Integer processing() {
			try {		    	
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// This 10 000 ms (10 s) limit applies only to making the connection.
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app-server.example/api/user/change_work.php");

				// The server gets user_id to know whose record to update. The pairs after it are
				// sent in the order they are added.
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("work_name", work_name));
				name_value.add(new BasicNameValuePair("work_email", work_email));
				name_value.add(new BasicNameValuePair("work_position", work_position));
				name_value.add(new BasicNameValuePair("work_phone", work_phone));
				name_value.add(new BasicNameValuePair("addr", addr));
				
				// UTF-8 keeps non-ASCII names and addresses intact in the form body.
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
				// A positive err becomes the result. Otherwise "ret" replaces the shared profile.
				// If "ret" is missing, that throws and gives 100 with my_info unchanged.
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				} else {
					Log.i("gg", "err : " + jObject.getInt("err"));
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("ret");
				}
			} catch (Exception e) {
				// 100 covers every local failure, such as a timeout, an I/O error or bad JSON.
				return 100;
			}    	    	
			return 0;
		}
	}
}
