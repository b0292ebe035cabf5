/*
 * Shows another user's profile screen. It takes a profile JSON object from the shared singleton,
 * fills the name and keyword views from it, and starts two background tasks. One task downloads
 * the profile picture, either from the stored URL itself or from the app server by user id and
 * image id. The other posts the singleton's user id and the profile's friend_id to the server. On
 * success it shows a friend-request button, or for friends it shows work and education text plus
 * call, SMS, email and Facebook buttons; every task reads the user_info field, so it must stay set
 * while they run.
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

public class UserProfile3 extends Activity {

	/**
	 * Profile object taken from the singleton in onCreate; its friend_id key is read later on
	 * background threads by both network tasks.
	 */
	JSONObject user_info;

	private ImageView profilePic;

	TextView txt_name, txt_keyword, txt_tag_all;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_profile);

		txt_name = (TextView)findViewById(R.id.txt_name);
		txt_keyword = (TextView)findViewById(R.id.txt_keyword);
		txt_tag_all = (TextView)findViewById(R.id.txt_tag_all);

		profilePic = (ImageView) findViewById(R.id.profilepic);

		// The profile is handed over once through the singleton and cleared there, so it must be
		// set before this activity starts and a later activity will not see it again (onDestroy
		// hands it back when a configuration change recreates this one).
		user_info = ImaSingleton.getInstance().user_info;
		ImaSingleton.getInstance().user_info = null;

		try {
			// A null or empty img_url skips the picture download, so the layout's default image
			// stays in place.
			if (user_info.isNull("img_url") == false && user_info.getString("img_url").equals("") == false) {
				if (user_info.getString("img_url").substring(0, 1).equalsIgnoreCase("h")) {
					new GetProfilePicAsyncTask().execute("F", user_info.getString("id"), user_info.getString("img_url"));
				} else {
					new GetProfilePicAsyncTask().execute("I", user_info.getString("id"), user_info.getString("img_url"));
				}
			}
			// If any getString here throws, the catch only prints it, and the steps after it in
			// this block are skipped.
			txt_name.setText(user_info.getString("name"));
			txt_keyword.setText(user_info.getString("tag"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even when the JSON reads above failed; a missing friend_id then makes processing
		// return 100 and a "Network error." toast appears.
		new NetworkGetUserInfo().execute("");
	}

	@Override
	protected void onDestroy() {
		// A configuration change creates this screen again at once, and its onCreate reads the
		// profile from the singleton again; this field stays set for tasks still running here.
		if (isChangingConfigurations()) ImaSingleton.getInstance().user_info = user_info;
		super.onDestroy();
	}

	/**
	 * AsyncTask for fetching the profile picture, either from a full URL
	 * ("F") or from the app server by image id.
	 */
	private class GetProfilePicAsyncTask extends AsyncTask<Object, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Object... params)
		{
			String type, user_id, img_id, url;
			type = (String)params[0];
			user_id = (String)params[1];
			img_id = (String)params[2];
			// Any type other than "F" is treated as an image id and placed into the server's query
			// string together with the user id.
			if(type.equalsIgnoreCase("F")) {
				url = img_id;
			} else {
				url = "http://app.example/api/user/get_user_image.php?type=U&size=O&user_id="+user_id+"&img_id="+img_id;
			}

			Log.i("gg", url);
			Bitmap bm = null;
			try {
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// decodeStream gives null when the bytes cannot be decoded, and any exception also
				// leaves bm null; onPostExecute then leaves the view unchanged.
				bm = BitmapFactory.decodeStream(new FlushedInputStream(is));
				bis.close();
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			if (result != null) {
				profilePic.setImageBitmap(result);
			}
		}
	}

	/**
	 * Stream whose skip() reads a single byte when the underlying skip
	 * makes no progress, so it only stops short at end of stream.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			// Worked example for n = 10: in.skip returns 4, then 0, so one byte is read and the
			// total becomes 5. The loop then continues until 10 is reached, or until read()
			// returns -1 and a short count is returned.
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	private class NetworkGetUserInfo extends AsyncTask<String,String,Integer> {
		private ProgressDialog dialog;
		private JSONObject ret;
		private String err_msg = "Network error.";
		/**
		 * Set only when processing gets past the err check, to 0 or to the server's non-zero
		 * value.
		 */
		private int is_friend;

		@Override
		protected Integer doInBackground(String... params) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The modal dialog from onPreExecute is closed first for every result, including
			// errors.
			dialog.cancel();
			// processing returns only 0, a positive server err code, or 100 for any exception, so
			// no other branch is needed.
			if(result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), "Network error.", Toast.LENGTH_SHORT);
				toast.show();
			} else if(result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 0) {

				LinearLayout layout_is_friend = (LinearLayout)findViewById(R.id.layout_is_friend);
				Button btn_request = (Button)findViewById(R.id.btn_request);

				// A zero is_friend hides the contact area and offers only the request button. Any
				// other value shows the friend layout and details.
				if(is_friend == 0) {
					layout_is_friend.setVisibility(View.GONE);
					btn_request.setVisibility(View.VISIBLE);
					btn_request.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each click starts a new request task, so every click posts a new
							// request.
							new NetworkRequestFriend().execute("");
						}
					});
				} else {
					layout_is_friend.setVisibility(View.VISIBLE);
					btn_request.setVisibility(View.GONE);

					try {
						txt_name.setText(ret.getString("name"));
						txt_keyword.setText(ret.getString("tag_all"));
						// Joins six work and education fields with single spaces, e.g. "A", "B",
						// "C", "D", "E", "F" becomes "A B C D E F". If any key is missing, the
						// whole try block stops at that point.
						String tag_all = ret.getString("work_name") + " " + ret.getString("work_position") + " "
								+ ret.getString("edu_coll") +" " + ret.getString("edu_major") + " " + ret.getString("edu_high")
								+" " + ret.getString("edu_midd");
						txt_tag_all.setText(tag_all);
					} catch (JSONException e1) {}

					Button btn_call = (Button)findViewById(R.id.btn_call);
					Button btn_sms = (Button)findViewById(R.id.btn_sms);
					Button btn_email = (Button)findViewById(R.id.btn_email);

					try {
						// A missing or empty phone hides both call and SMS, since both use the
						// same number.
						if(ret.isNull("phone") || ret.getString("phone").equals("")) {
							btn_call.setVisibility(View.GONE);
							btn_sms.setVisibility(View.GONE);
						} else {
							btn_call.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// The country before the first space of the stored
										// phone is dropped before dialing.
										Uri uri = Uri.parse("tel:"+ret.getString("phone").substring(ret.getString("phone").indexOf(" ") + 1));
										Intent it = new Intent(Intent.ACTION_DIAL, uri);
										startActivity(it);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							btn_sms.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// Same trimming as the dial button. A number with no space
										// gives indexOf -1, so substring(0) keeps the whole
										// string.
										Uri uri = Uri.parse("smsto:"+ret.getString("phone").substring(ret.getString("phone").indexOf(" ") + 1));
										Intent it = new Intent(Intent.ACTION_SENDTO, uri);
										startActivity(it);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					try {
						// The email button is hidden when work_email is missing or empty;
						// otherwise the click opens a mailto: send intent.
						if(ret.isNull("work_email") || ret.getString("work_email").equals("")) {
							btn_email.setVisibility(View.GONE);
						} else {
							btn_email.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+ret.getString("work_email")));
										startActivity(intent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				// Set for friends and non-friends alike. If facebook_id is missing, the click
				// returns without doing anything.
				Button btn_fb = (Button)findViewById(R.id.btn_fb);
				btn_fb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String fb_id;
						try {
							fb_id = ret.getString("facebook_id");
						} catch (JSONException e) {
							return;
						}
						try {
							// getPackageInfo throws when that package is not installed, and the
							// catch then opens the web profile in a browser instead.
							getPackageManager().getPackageInfo("com.facebook.katana", 0);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+fb_id));
							startActivity(intent);
						} catch (Exception e) {
							Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/profile/"+fb_id));
							startActivity(i);
						}
					}
				});
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(UserProfile3.this, "", "Wait...", true);
		}

		/**
		 * Runs on the background thread. Every failure, including network errors, bad JSON and
		 * missing keys, collapses into 100.
		 */
		private Integer processing() {
			try {
				ImaSingleton singleton = ImaSingleton.getInstance();
				HttpClient http_client = HttpUtils.getNewHttpClient();
				// This parameter limits only the connection setup to 10000 ms. It does not limit
				// reading the response.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app.example/api/user/get_user_info.php");
				name_value.add(new BasicNameValuePair("user_id", singleton.user_id));
				name_value.add(new BasicNameValuePair("friend_id", user_info.getString("friend_id")));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				// Rebuilds the whole body with a newline after each line before it is parsed as
				// one JSON object.
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				// Only a positive err is passed back as the result; zero or a negative err is
				// treated as success.
				if(jObject.getInt("err") > 0) return jObject.getInt("err");

				ret = jObject.getJSONObject("ret");
				// getInt throws when is_friend is missing, so a result of 0 guarantees that both
				// ret and is_friend are set, which onPostExecute relies on.
				is_friend = ret.getInt("is_friend");

			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}


	private class NetworkRequestFriend extends AsyncTask<String,String,Integer> {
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
			// Codes 0, 22 and 33 each have their own message. The 100 from exceptions and every
			// other server code share "Data error.".
			if(result == 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "친구 요청을 하였습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 22) {
				Toast toast = Toast.makeText(getApplicationContext(), "이미 요청하였습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else if(result == 33) {
				Toast toast = Toast.makeText(getApplicationContext(), "나에게는 친구요청 할 수 없습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), "Data error.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(UserProfile3.this, "", "Wait...", true);
		}

		/**
		 * Sends the same user_id and friend_id pair as the info request, but to the friend-request
		 * endpoint.
		 */
		private Integer processing() {
			try {
				HttpClient http_client = HttpUtils.getNewHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app.example/api/networking/request_friend.php");
				name_value.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				name_value.add(new BasicNameValuePair("friend_id", user_info.getString("friend_id")));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				Log.i("join group", "json : " + builder.toString());
				jObject = new JSONObject(builder.toString());
				// A positive err code from the server becomes the result that onPostExecute
				// matches against 22 and 33.
				if(jObject.getInt("err") > 0) return jObject.getInt("err");
			} catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}
}
