/*
 * Restores the saved user, starts a refresh of a registered user's profile, and hands over to Home
 * at once, finishing itself so back does not return here. The refresh posts the user's id as both
 * user_id and friend_id to get_user_info and reads the whole body as JSON. Only when err is not
 * above 0 does it store ret as my_info and save it through setUserId. The task goes on after this
 * activity finishes, and its result lands in ImaSingleton rather than in any view.
 */
package com.calvidex.ima;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * The launcher: loads the saved user and opens the home menu. A registered user's profile is
 * read again from the server, since the other screens change it.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImaSingleton.getInstance().init(this);
		if (!ImaSingleton.getInstance().user_id.equals("")) {
			// The refresh runs while Home is already shown; anything that reads my_info before it
			// ends sees the saved copy.
			new NetworkGetMyInfo().execute();
		}

		startActivity(new Intent(this, Home.class));
		finish();
	}

	private class NetworkGetMyInfo extends AsyncTask<String, String, Integer> {

		JSONObject ret;

		@Override
		protected Integer doInBackground(String... params) {
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// Sets a 10-second connect timeout; no read timeout is set here.
				http_client.getParams().setParameter("http.connection.timeout", new Integer(10000));

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app-server.example/api/user/get_user_info.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("friend_id", ImaSingleton.getInstance().user_id));
				http_post.setEntity(new UrlEncodedFormEntity(name_value, HTTP.UTF_8));

				HttpResponse response = http_client.execute(http_post);
				// Each line is appended with a newline added back, which the JSON parser skips as
				// whitespace.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder build = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					build.append(line + "\n");
				}

				JSONObject jObject = new JSONObject(build.toString());
				// Only err above 0 is passed on; 0 or a negative err falls through to reading ret.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
				ret = jObject.getJSONObject("ret");
			} catch (Exception e) {
				// 100 covers every exception: network failure, a body that is not JSON, or a
				// missing err or ret key.
				return 100;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Without the server the saved copy stays.
			if (result == 0) {
				ImaSingleton.getInstance().my_info = ret;
				// Passing the current id back only rewrites the preferences, which now hold the
				// fresh my_info.
				ImaSingleton.getInstance().setUserId(MainActivity.this, ImaSingleton.getInstance().user_id);
			}
		}
	}
}
