/*
 * Lets the user edit a basic profile: a name, up to three keywords, a homepage and a phone. The
 * boxes are filled from the profile object held in ImaSingleton.my_info. Save trims every box,
 * requires a name and at least one keyword, puts a country code in front of the phone, and then
 * starts NetworkChangeBasic. That task posts the fields as a UTF-8 form. If the reply has err 0,
 * my_info is replaced with the returned "ret" object and the screen closes. Any positive code, or
 * any exception (turned into 100), shows a toast and leaves the screen open.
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
import java.util.Locale;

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

public class ChangeBasic extends Activity {
	EditText edit_name, edit_keyword1, edit_keyword2, edit_keyword3, edit_homepage, edit_phone;
	/**
	 * Trimmed values taken when Save is clicked. The background task reads these fields, not the
	 * boxes, so they must be set before the task starts.
	 */
	String name, keyword1, keyword2, keyword3, homepage, phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_basic);

		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_keyword1 = (EditText) findViewById(R.id.edit_keyword1);
		edit_keyword2 = (EditText) findViewById(R.id.edit_keyword2);
		edit_keyword3 = (EditText) findViewById(R.id.edit_keyword3);
		edit_homepage = (EditText) findViewById(R.id.edit_homepage);
		edit_phone = (EditText) findViewById(R.id.edit_phone);

		// This is the profile from the last successful save or load; each successful save here
		// replaces it.
		JSONObject my_info = ImaSingleton.getInstance().my_info;
		// A missing key or a JSON null leaves its own box blank.
		try {
			edit_name.setText(my_info.isNull("name") ? "" : my_info.getString("name"));
			edit_keyword1.setText(my_info.isNull("tag1") ? "" : my_info.getString("tag1"));
			edit_keyword2.setText(my_info.isNull("tag2") ? "" : my_info.getString("tag2"));
			edit_keyword3.setText(my_info.isNull("tag3") ? "" : my_info.getString("tag3"));
			edit_homepage.setText(my_info.isNull("homepage") ? "" : my_info.getString("homepage"));
			
			// An empty stored phone is handled the same as a missing one, so the substring step
			// below never runs on it.
			if(my_info.isNull("phone") || my_info.getString("phone").equals("")) {
				edit_phone.setText("");
			} else {
				// The stored phone has the form "<country> <number>", built on save; only the part
				// after the first space is shown for editing, or all of a phone without one.
				edit_phone.setText(my_info.getString("phone").substring(my_info.getString("phone").indexOf(" ") + 1));
			}       
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Button btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {            	
			@Override
			public void onClick(View v) {
				name = edit_name.getText().toString().trim();
				keyword1 = edit_keyword1.getText().toString().trim();
				keyword2 = edit_keyword2.getText().toString().trim();
				keyword3 = edit_keyword3.getText().toString().trim();
				homepage = edit_homepage.getText().toString().trim();
				phone = edit_phone.getText().toString().trim();
				
				// Index 1 holds the device country, so the country stays at index 1 whether this
				// default is used or a split locale replaces it. Index 0 is only filler.
				String[] country = {"", Locale.getDefault().getCountry()};
				try {
					// The locale string is split on "_" for its country part; a locale without one,
					// or none at all, leaves the device's country.
					String[] locale = ImaSingleton.getInstance().my_info.getString("locale").split("_");
					// For example, "ko_KR" splits to ["ko","KR"], so country[1] is "KR".
					// "en_US_POSIX" also gives "US" at index 1.
					if (locale.length > 1) country = locale;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Both checks use trimmed text, so a box holding only spaces counts as empty.
				// Either failure only shows a toast, and nothing is sent.
				if(name.length() == 0) {
					Toast.makeText(ChangeBasic.this, "이름은 필수항목입니다.", Toast.LENGTH_SHORT).show();					
				} else if(keyword1.length() == 0 && keyword2.length() == 0 && keyword3.length() == 0) {
					Toast.makeText(ChangeBasic.this, "키워드는 하나 이상 꼭 입력하세요.", Toast.LENGTH_LONG).show();
				} else {
					// An empty phone is sent as "" with no prefix, which clears it. A number "010
					// 1234" with locale "ko_KR" becomes "KR 010 1234". When the screen reloads,
					// the text after the first space gives back "010 1234".
					if(phone.length() == 0) {
						phone = "";
					} else {
						// prefix the number with the country part of the locale
						phone = country[1] + " " + (phone);
						Log.i("ggg", phone);
					} 

					// Starts only after every field above has been set, because processing() reads
					// them on another thread.
					new NetworkChangeBasic().execute();					
				}               
			}
		});
	}

	/**
	 * The task returns 0 on success. Any other value is a failure code, and every code shows the
	 * same err_msg.
	 */
	private class NetworkChangeBasic extends AsyncTask<String, String, Integer> {
		private ProgressDialog progressDialog;
		private String err_msg = "network error";

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		/**
		 * Runs on the UI thread. It always dismisses the dialog first. Calling finish() only on 0
		 * keeps the user's input on screen after a failure so they can retry.
		 */
		protected void onPostExecute(Integer result) {
			progressDialog.cancel();
			if (result > 0) {
				Toast.makeText(ChangeBasic.this, err_msg, Toast.LENGTH_LONG).show();
			} else {
				Log.i("ggg", "end");
				finish();
			}
		}

		/**
		 * The dialog is shown on the UI thread before the background work starts; onPostExecute
		 * cancels it.
		 */
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ChangeBasic.this, "", "Wait...", false);
		}

		/**
		 * Posts the form, reads the whole reply body and parses it as one JSON object. A timeout,
		 * a non-JSON body or a missing "err" all land in the catch and return 100.
		 */
		private Integer processing() {
			try {		    	
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// This 10 000 ms (10 s) limit covers only making the connection, not waiting for
				// the reply.
				HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app-server.example/api/user/change_basic.php");

				// The user_id kept in the singleton tells the server whose profile to change.
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("name", name));
				name_value.add(new BasicNameValuePair("tag1", keyword1));
				name_value.add(new BasicNameValuePair("tag2", keyword2));
				name_value.add(new BasicNameValuePair("tag3", keyword3));
				name_value.add(new BasicNameValuePair("homepage", homepage));
				name_value.add(new BasicNameValuePair("phone", phone));

				// UTF-8 encoding lets non-ASCII names and keywords reach the server intact.
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);    			    		

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);

				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					// Each line gets a newline back. JSON ignores the extra whitespace, so the
					// parse sees the whole body.
					sb.append(line + "\n");
				}
				
				JSONObject jObject = new JSONObject(sb.toString());
				Log.i("build", sb.toString());
				// A positive err is passed up as the result. Zero or a negative value counts as
				// success. If "ret" is missing, getJSONObject throws, the result is 100 and
				// my_info stays as it was.
				if(jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				} else {
					Log.i("gg", "err : " + jObject.getInt("err"));
					ImaSingleton.getInstance().my_info = jObject.getJSONObject("ret");
				}
			} catch (Exception e) {
				// 100 is the code for any exception. onPostExecute shows it with the same message
				// as a server error.
				return 100;
			}    	    	
			return 0;
		}
	}
}
