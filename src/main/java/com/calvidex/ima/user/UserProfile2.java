/*
 * Shows another user's profile, taken from the shared singleton, and lets the viewer contact or
 * befriend that user. onCreate fills the name and tag, starts a picture download when an image
 * value exists, and then starts a server lookup for friendship status and contact details. That
 * lookup's result decides whether a friend-request button or call, SMS and email buttons are
 * shown; the request button starts a second server task. Both server tasks send the current user's
 * id with this profile's "id" and show a blocking progress dialog from onPreExecute until
 * onPostExecute. They report 0 for success, the server's positive "err" code for a rejected
 * request, or 100 when any exception occurs.
 */
package com.calvidex.ima.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidex.ima.HttpUtils;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 유저의 상세 정보 보는 acitivty
 *
 */
public class UserProfile2 extends Activity {

	private ImageView profilePic;
	TextView txt_name, txt_keyword, txt_tag_all;
	/**
	 * Profile of the user being viewed, kept for the activity's lifetime; its "id" is sent as
	 * friend_id by both server tasks and goes into the image request.
	 */
	JSONObject user_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);

		txt_name = (TextView)findViewById(R.id.txt_name);
		txt_keyword = (TextView)findViewById(R.id.txt_keyword);
		profilePic = (ImageView) findViewById(R.id.profilepic);

		user_info = ImaSingleton.getInstance().user_info;
		// The singleton only hands the selected user over to this screen, so it is cleared once
		// read (onDestroy hands it back when a configuration change recreates the screen); this
		// activity's own field keeps the object for both network tasks, which read its "id".
		ImaSingleton.getInstance().user_info = null;

		try {
			// The picture is fetched only for a present, non-empty img_url, and its first
			// character picks the mode. A value starting with h or H is passed as a full URL
			// ("F"); any other value, such as "1234", is passed as an image id ("I") for the
			// server's image endpoint.
			if (!user_info.isNull("img_url") && !user_info.getString("img_url").equals("")) {
				String first = user_info.getString("img_url").substring(0, 1);
				if (first.equalsIgnoreCase("h")) {
					new GetProfilePicAsyncTask().execute("F", user_info.getString("id"), user_info.getString("img_url"));
				}
				else {
					new GetProfilePicAsyncTask().execute("I", user_info.getString("id"), user_info.getString("img_url"));
				}
			}

			txt_name.setText(user_info.getString("name"));
			txt_keyword.setText(user_info.getString("tag"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sits outside the try, so the lookup runs even when a JSON field above was missing.
		new NetworkGetUserInfo().execute("");
	}

	protected void onDestroy() {
		// A configuration change creates this screen again at once, and its onCreate reads the
		// profile from the singleton again; this field stays set for tasks still running here.
		if (isChangingConfigurations()) ImaSingleton.getInstance().user_info = user_info;
		super.onDestroy();
	}

	/**
	 * Takes three strings in order (mode, user id, image value) and yields the decoded Bitmap, or
	 * null on any failure.
	 */
	private class GetProfilePicAsyncTask extends AsyncTask<Object, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Object... params) {
			String type = (String)params[0];
			String user_id = (String)params[1];
			String img_id = (String)params[2];

			String url = "";
			// In "F" mode the image value already is the address; otherwise the address is built
			// from both ids.
			if (type.equalsIgnoreCase("F")) {
				url = img_id;
			}
			else {
				url = "http://app-server.example/api/user/get_user_image.php?" +
						"type=U" +
						"&size=O" +
						"&user_id=" + user_id + 
						"&img_id=" + img_id;
			}

			Log.i("gg", url);

			Bitmap bm = null;
			// Any failure (bad URL, connection, unreadable image) is printed and leaves bm null.
			try {
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				bm = BitmapFactory.decodeStream(new FlushedInputStream(is));
				bis.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result leaves whatever picture the layout already shows.
			if (result != null) profilePic.setImageBitmap(result);
		}
	}

	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break;  // we reached EOF
					} else {
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * ret and is_friend are written in processing on the background thread and read in
	 * onPostExecute, which AsyncTask runs on the UI thread after doInBackground returns.
	 */
	private class NetworkGetUserInfo extends AsyncTask<String, String, Integer>{

		private ProgressDialog dialog;
		/**
		 * Shown for positive server error codes.
		 */
		private String err_msg = "Network error.";
		private JSONObject ret;
		private int is_friend;

		@Override
		protected Integer doInBackground(String... arg0) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Closes the dialog opened in onPreExecute before any outcome is handled.
			dialog.cancel();

			// 100 must be tested before the general positive branch, since it is positive too and
			// would otherwise show err_msg.
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Network error.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 0) { // success
				final LinearLayout layout_is_friend = (LinearLayout)findViewById(R.id.layout_is_friend);
				Button btn_request = (Button)findViewById(R.id.btn_request);

				// 0 means not yet friends, so only the request button shows; any other value shows
				// the contact buttons instead.
				if (is_friend == 0) {
					layout_is_friend.setVisibility(View.GONE);
					btn_request.setVisibility(View.VISIBLE);
					btn_request.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							new NetworkRequestFriend().execute("");
						}
					});
				}
				else {
					layout_is_friend.setVisibility(View.VISIBLE);
					btn_request.setVisibility(View.GONE);


					
					Button btn_call = (Button)findViewById(R.id.btn_call);
					Button btn_sms = (Button)findViewById(R.id.btn_sms);
					Button btn_email = (Button)findViewById(R.id.btn_email);

					try {
						// Call and SMS are wired only for a present, non-empty phone; otherwise
						// both buttons are hidden.
						if (!ret.isNull("phone") && !ret.getString("phone").equals(""))
						{	

							btn_call.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v) {
									try {
										// Dials the part after the first space, so "+1 5550100"
										// becomes "5550100". With no space, indexOf gives -1, so
										// substring(0) keeps the whole string.
										Uri uri = Uri.parse("tel:" + ret.getString("phone").substring(ret.getString("phone").indexOf(" ") + 1));
										Intent it = new Intent(Intent.ACTION_DIAL, uri);
										startActivity(it);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

							btn_sms.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v) {
									try {
										// Same number derivation as the call button, sent to the
										// messaging app through ACTION_SENDTO.
										Uri uri = Uri.parse("smsto:" + ret.getString("phone").substring(ret.getString("phone").indexOf(" ") + 1));
										Intent it = new Intent(Intent.ACTION_SENDTO, uri);
										startActivity(it);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
						else
						{
							btn_call.setVisibility(Button.GONE);
							btn_sms.setVisibility(Button.GONE);
						}


					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						// The email button is wired only for a present, non-empty work_email;
						// otherwise it is hidden.
						if (!ret.isNull("work_email") && !ret.getString("work_email").equals(""))
						{	

							btn_email.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v) {
									try {
										Uri uri = Uri.parse("mailto:" + ret.getString("work_email"));
										Intent it = new Intent(Intent.ACTION_SENDTO, uri);
										startActivity(it);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
						else
						{
							btn_email.setVisibility(Button.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// Wired after the friend branch, so it is set up for friends and non-friends
				// alike.
				final Button btn_fb = (Button)findViewById(R.id.btn_fb);
				btn_fb.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						String fb_id = "";
						try {
							// A profile without facebook_id makes the click do nothing.
							fb_id = ret.getString("facebook_id");
						} catch (JSONException e1) {
							return;
						}

						// getPackageInfo throws when that package is not installed, which sends
						// control to the catch and the web profile; a failing startActivity also
						// lands there.
						try {
							//이미 설치되어있는 경우
							getPackageManager().getPackageInfo("com.facebook.katana", 0);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+ fb_id));
							startActivity(intent);
						} catch(Exception e) {

							//설치되어있진 않은경우
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/profile/" + fb_id));
							startActivity(i);
						}
					}
				});

			}
		}
		
		@Override
		protected void onPreExecute() {
			// Indeterminate dialog; onPostExecute cancels it on every outcome.
			dialog = ProgressDialog.show(UserProfile2.this, "","Wait...", true);
		}

		/**
		 * Posts the current user's id and this profile's id, reads the whole reply, and parses it
		 * as JSON. Any exception, including a timeout or a missing key, becomes 100.
		 */
		private Integer processing() {
			try {
				ImaSingleton singleton = ImaSingleton.getInstance();

				HttpClient http_client = HttpUtils.getNewHttpClient();
				// Connection timeout in milliseconds, set for this client only.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app-server.example/api/user/get_user_info.php");

				name_value.add(new BasicNameValuePair("user_id", singleton.user_id));
				name_value.add(new BasicNameValuePair("friend_id", user_info.getString("id")));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);

				// Response 통신에서 JSON으로 변환
				BufferedReader reader;
				// The small 8-character buffer only affects read chunking; readLine still returns
				// whole lines.
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				// JSON 파싱
				JSONObject jObject = new JSONObject(builder.toString());
				int err = jObject.getInt("err");
				// A positive err is returned before "ret" is read, so ret stays unset;
				// onPostExecute reads it only on result 0.
				if (err > 0) return err;
				ret = jObject.getJSONObject("ret");

				// A missing or non-integer is_friend throws here, so the result becomes 100.
				is_friend = ret.getInt("is_friend");

			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}

	/**
	 * Sends a friend request for the viewed user and reports the server's verdict as a toast.
	 */
	private class NetworkRequestFriend extends AsyncTask<String, String, Integer>{

		private ProgressDialog dialog;
		private String err_msg = "Network error.";
		JSONObject jObject;

		@Override
		protected Integer doInBackground(String... arg0) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();

			// Only 0, 22 and 33 get their own messages; any other result, including 100 from
			// processing, shows the generic data error.
			if (result == 0) { // success
				Toast toast = Toast.makeText(getApplicationContext(), "친구 요청을 하였습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} 
			else if (result == 22) { // already request
				Toast toast = Toast.makeText(getApplicationContext(), "이미 요청하였습니다.", Toast.LENGTH_SHORT);
				toast.show();
			}
			else if (result == 33) { // request to self
				Toast toast = Toast.makeText(getApplicationContext(), "나에게는 친구요청 할 수 없습니다.", Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(UserProfile2.this, "","Wait...", true);
		}

		private Integer processing() {
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app-server.example/api/networking/request_friend.php");

				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("friend_id", user_info.getString("id")));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);

				// Response 통신에서 JSON으로 변환
				BufferedReader reader;
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				Log.i("join group", "json : " + builder.toString());

				// JSON 파싱
				jObject = new JSONObject(builder.toString());
				int err = jObject.getInt("err");
				// Only "err" decides the outcome; the rest of the reply is parsed but not read.
				if (err > 0) return err;

			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}

}
