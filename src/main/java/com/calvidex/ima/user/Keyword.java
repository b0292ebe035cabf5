/*
 * Registers a user with the server after gathering their Facebook profile and up to three
 * keywords. onCreate starts a Graph "me" request whose callback fills the profile fields. The save
 * button runs NetworkRegister, which posts those fields and the keywords as a form and keeps the
 * server's "ret" object in ImaSingleton.my_info. On success it stores the user id, posts a story
 * to the user's feed, closes the screen and opens a tab chosen by ImaSingleton.action. A progress
 * dialog covers both the profile fetch and the registration, and the profile fields are only
 * filled once the callback has run.
 */
package com.calvidex.ima.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class Keyword extends Activity {

	/**
	 * Sent as tag1 to tag3; an unused keyword goes as an empty string.
	 */
	String keyword1 = "";
	String keyword2 = "";
	String keyword3 = "";

	String name;
	String facebook_id;
	/**
	 * Fields given "" are sent empty when the profile lacks them; name and facebook_id have no
	 * default and stay null until the profile callback sets them.
	 */
	String edu_high = "";
	String edu_coll = "";
	String edu_major = "";
	String work_name = "";
	String work_position = "";
	String email;
	String img_url = "";
	String homepage = "";
	String locale = "";

	private ProgressDialog progressDialog;

	EditText edit_name;
	EditText edit_keyword1;
	EditText edit_keyword2;
	EditText edit_keyword3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.keyword);

		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_keyword1 = (EditText) findViewById(R.id.edit_keyword1);
		edit_keyword2 = (EditText) findViewById(R.id.edit_keyword2);
		edit_keyword3 = (EditText) findViewById(R.id.edit_keyword3);

		Button btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				keyword1 = edit_keyword1.getText().toString().trim();
				keyword2 = edit_keyword2.getText().toString().trim();
				keyword3 = edit_keyword3.getText().toString().trim();

				// At least one keyword must be non-empty after trimming before anything is sent.
				if (keyword1.length() == 0 && keyword2.length() == 0 && keyword3.length() == 0) {
					Toast.makeText(Keyword.this, "키워드는 하나 이상 꼭 입력하세요.", Toast.LENGTH_LONG).show();
				} else {
					new NetworkRegister().execute();
				}
			}
		});

		// The dialog stays up until the profile callback cancels it.
		progressDialog = ProgressDialog.show(Keyword.this, "", "Wait...", false);
		get_facebook_info();
	}

	void get_facebook_info() {
		Request freq = Request.newMeRequest(ImaSingleton.getInstance().session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {

				// Cancelled first, whatever the outcome, so a failed request still releases the
				// screen.
				progressDialog.cancel();

				Log.i("gg", response.toString());

				// A failed request hands no user: the boxes stay empty.
				if (user == null) return;

				try {

					name = user.getName();
					edit_name.setText(name);

					// Only entries typed "High School" or "College" (ignoring case) are kept, and
					// a later entry of the same type replaces an earlier one. edu_major is never
					// filled here and is sent as "".
					if (!user.getInnerJSONObject().isNull("education")) {
						for (int i = 0; i < user.getInnerJSONObject().getJSONArray("education").length(); i++) {

							JSONObject get_json = user.getInnerJSONObject().getJSONArray("education").getJSONObject(i);

							if (get_json.getString("type").equalsIgnoreCase("High School")) {
								edu_high = get_json.getJSONObject("school").getString("name");
							}

							if (get_json.getString("type").equalsIgnoreCase("College")) {
								edu_coll = get_json.getJSONObject("school").getString("name");
							}
						}
					}

					if (!user.getInnerJSONObject().isNull("work")) {
						for (int i = 0; i < user.getInnerJSONObject().getJSONArray("work").length(); i++) {

							JSONObject get_json = user.getInnerJSONObject().getJSONArray("work").getJSONObject(i);

							// Each work entry overwrites the previous one, so the last entry is
							// sent; an entry without a position or employer sends it empty.
							work_position = get_json.isNull("position") ? "" : get_json.getJSONObject("position").getString("name");
							work_name = get_json.isNull("employer") ? "" : get_json.getJSONObject("employer").getString("name");

						}
					}

					facebook_id = user.getInnerJSONObject().getString("id");
					// Without the email permission there is no email; it is sent empty.
					email = user.getInnerJSONObject().isNull("email") ? "" : user.getInnerJSONObject().getString("email");

					if (!user.getInnerJSONObject().isNull("locale")) {
						locale = user.getInnerJSONObject().getString("locale");
					}

					if (!user.getInnerJSONObject().isNull("picture")) {
						img_url = user.getInnerJSONObject().getJSONObject("picture").getJSONObject("data").getString("url");
					}
				} catch (JSONException e) {

					// Fields assigned before the failing key keep their values; the rest keep
					// their defaults.
					e.printStackTrace();
				}
			}
		});

		Bundle params = new Bundle();
		// Limits the response to these fields. picture.type(large) yields the nested
		// picture.data.url read in the callback.
		params.putString("fields", "id, name, email, picture.type(large), education, work, locale");

		freq.setParameters(params);
		freq.executeAsync();
	}

	private void feedUser() {

		Session session = Session.getActiveSession();

		// Uses the SDK's active session, while the profile request used the session held in
		// ImaSingleton.
		if (session.isOpened()) {

			final Bundle postParams = new Bundle();

			try {
				// The locale comes from the server's my_info, not from the Facebook profile.
				// "ko_KR" selects the Korean text, any other value the English one, and a missing
				// key throws, so nothing is posted.
				if (ImaSingleton.getInstance().my_info.getString("locale").equalsIgnoreCase("ko_KR")) {
					postParams.putString("message", "내가 원하는 사람을 찾고 요청하는, 인맥 큐레이션 I am a를 통해, 사람에게서 오는 기회를 잡으세요.");
					postParams.putString("name", "네트워킹 큐레이션 검색 - I am A");
					postParams.putString("caption", "First Networking Curation");
					postParams.putString("description", " 당신이 아는 사람을 I am a를 통해 추천해 주세요.");
					postParams.putString("link", "http://www.app.example/landing.php");
				} else {
					postParams.putString("message", "Opportunity comes from the people! Let's enjoy I am A.");
					postParams.putString("name", "Networking Curation Search - I am A");
					postParams.putString("caption", "You can search interesting curation");
					postParams.putString("description", " Can you recommend your friends in I am A");
					postParams.putString("link", "http://www.app.example/landing.php");

				}

				Request.Callback callback = new Request.Callback() {

					@Override
					public void onCompleted(Response response) {

						// The outcome is only logged; a failed post raises no message to the user.
						Log.i("aaa", "" + response);
						response.getError();
					}

				};

				// Posts to the "<facebook_id>/feed" Graph path, using the id stored in my_info by
				// the registration.
				Request request = new Request(session, ImaSingleton.getInstance().my_info.getString("facebook_id") + "/feed", postParams, HttpMethod.POST, callback);
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class NetworkRegister extends AsyncTask<String, String, Integer> {

		/**
		 * Shown for any failing result; nothing in this class changes it, so server error codes
		 * also show this text.
		 */
		private String err_msg = "network error";

		@Override
		protected Integer doInBackground(String... params) {

			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Cancels the dialog opened in onPreExecute.
			progressDialog.cancel();

			// processing returns 0 on success, the server's positive err code on a rejected
			// registration, or 100 on any exception.
			if (result > 0) {
				Toast.makeText(Keyword.this, err_msg, Toast.LENGTH_LONG).show();
			} else {

				try {
					// Saves the "id" from the server's reply as the user id.
					ImaSingleton.getInstance().setUserId(Keyword.this, ImaSingleton.getInstance().my_info.getString("id"));
				} catch (JSONException e) {

					e.printStackTrace();
				}

				Log.i("ggg", "end");

				// Runs before finish; the post continues on its own task after the screen closes.
				feedUser();

				finish();

				// Action 1 opens the networking tab and 2 the group tab; any other value just
				// closes this screen.
				if (ImaSingleton.getInstance().action == 1) {
					Intent i = new Intent(Keyword.this, com.calvidex.ima.networking.SubTab.class);
					startActivity(i);
				} else if (ImaSingleton.getInstance().action == 2) {
					Intent i = new Intent(Keyword.this, com.calvidex.ima.group.SubTab.class);
					startActivity(i);
				}

			}
		}

		@Override
		protected void onPreExecute() {

			// Replaces the field with a new dialog, so onPostExecute cancels this one.
			progressDialog = ProgressDialog.show(Keyword.this, "", "Wait...", false);

		}

		private Integer processing() {

			try {

				HttpClient http_client = HttpUtils.getNewHttpClient();

				// Connection timeout in milliseconds, so 10 seconds.
				http_client.getParams().setParameter("http.connection.timeout", new Integer(10000));

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();

				HttpPost http_post = new HttpPost("https://api.app.example/api/user/register.php");

				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				String device_id = tManager.getDeviceId();

				name_value.add(new BasicNameValuePair("device_id", device_id));
				name_value.add(new BasicNameValuePair("device_type", "android"));
				name_value.add(new BasicNameValuePair("facebook_id", facebook_id));
				name_value.add(new BasicNameValuePair("name", name));
				name_value.add(new BasicNameValuePair("email", email));
				name_value.add(new BasicNameValuePair("work_email", email));
				name_value.add(new BasicNameValuePair("edu_high", edu_high));
				name_value.add(new BasicNameValuePair("edu_coll", edu_coll));
				name_value.add(new BasicNameValuePair("edu_major", edu_major));
				name_value.add(new BasicNameValuePair("work_name", work_name));
				name_value.add(new BasicNameValuePair("work_position", work_position));
				name_value.add(new BasicNameValuePair("tag1", keyword1));
				name_value.add(new BasicNameValuePair("tag2", keyword2));
				name_value.add(new BasicNameValuePair("tag3", keyword3));
				name_value.add(new BasicNameValuePair("homepage", homepage));
				name_value.add(new BasicNameValuePair("img_url", img_url));
				name_value.add(new BasicNameValuePair("locale", locale));

				// UTF-8 form encoding carries non-ASCII names and keywords intact.
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				// Reads the body line by line, rejoined with newlines, and parses the whole body
				// as one JSON object.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder build = new StringBuilder();
				String line = null;

				while ((line = reader.readLine()) != null) {
					build.append(line + "\n");
				}

				JSONObject jObject = new JSONObject(build.toString());

				Log.i("build", build.toString());

				// The reply is expected to hold an int "err"; a value above 0 is handed back
				// unchanged as the failure code.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}

				Log.i("gg", "err : " + jObject.getInt("err"));

				// The "ret" object becomes my_info, which onPostExecute and feedUser read
				// afterwards.
				ImaSingleton.getInstance().my_info = jObject.getJSONObject("ret");

			} catch (Exception e) {

				// Any failure, including network errors, bad JSON or a missing key, collapses to
				// 100.
				return 100;

			}

			return 0;
		}
	}
}
