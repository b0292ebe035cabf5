/*
 * Shows another user's profile on an Android screen, using a JSON object that the shared singleton
 * hands over in user_info. onCreate fills the text views and starts a picture download. It also
 * wires a Facebook button and starts a background query that asks the server whether the viewer
 * and this user are friends. That query's result decides whether a friend-request button or the
 * call, SMS and email buttons appear, and the request button starts a second background post.
 * Every task and listener reads the activity's user_info field. Both network tasks report 0 on
 * success, 100 when the request or parsing fails, or the positive "err" code from the server.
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
import android.view.View.OnClickListener;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds no state except the three text views, the picture view and user_info; the
 * tasks write results straight into views looked up by id, so they assume setContentView has
 * already run.
 */
public class UserProfile extends Activity {
	/**
	 * txt_keyword receives the profile's "tag_all" value, while txt_tag_all receives the joined
	 * work and education fields built further down.
	 */
	TextView txt_name;
	TextView txt_keyword;
	TextView txt_tag_all;
	private ImageView profilePic;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_profile);
		
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_keyword = (TextView) findViewById(R.id.txt_keyword);
		txt_tag_all = (TextView) findViewById(R.id.txt_tag_all);
		profilePic = (ImageView) findViewById(R.id.profilepic);
		
		// The profile arrives through the singleton and is cleared there at once, so each launch
		// uses up one user_info, and the caller must set it again before starting this screen
		// (onDestroy hands it back when a configuration change recreates the screen).
		user_info = ImaSingleton.getInstance().user_info;
		ImaSingleton.getInstance().user_info = null;
		// Each getString throws on a missing key, which jumps to the catch and skips the rest of
		// the setText calls; for example a missing "edu_midd" leaves txt_tag_all empty, while name
		// and keyword are already shown.
		try {
			// img
			if (!user_info.isNull("img_url")) {
				if (!user_info.getString("img_url").equals("")) {
					// A value beginning with "h", such as a full http address, is fetched as given
					// (type "F"). Any other value is treated as an image id (type "I"), so
					// "12.jpg" becomes a get_user_image.php request carrying the user id and
					// img_id=12.jpg.
					if (user_info.getString("img_url").substring(0, 1).equalsIgnoreCase("h")) {
						new GetProfilePicAsyncTask().execute("F", user_info.getString("id"), user_info.getString("img_url"));
					} else {
						new GetProfilePicAsyncTask().execute("I", user_info.getString("id"), user_info.getString("img_url"));
					}
				}
			}
			
			txt_name.setText(user_info.getString("name"));
			
			txt_keyword.setText(user_info.getString("tag_all"));
			
			// The six fields are joined with single spaces, so an empty field leaves two spaces in
			// a row.
			String tag_all = user_info.getString("work_name") + " "
					+ user_info.getString("work_position") + " "
					+ user_info.getString("edu_coll") + " "
					+ user_info.getString("edu_major") + " "
					+ user_info.getString("edu_high") + " "
					+ user_info.getString("edu_midd");
			
			txt_tag_all.setText(tag_all);
		} catch (JSONException e) {
            e.printStackTrace();
        }
		
		
		// facebook
		Button btn_fb = (Button) findViewById(R.id.btn_fb);
		btn_fb.setOnClickListener(new OnClickListener() {

			// A missing facebook_id ends the click silently, with no toast or fallback.
			public void onClick(View v) {
				String fb_id = "";
				try {
					fb_id = user_info.getString("facebook_id");
				} catch (JSONException e2) {
					return;
				}
				try {
					getPackageManager().getPackageInfo("com.facebook.katana",
							0);
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("fb://profile/" + fb_id));
					startActivity(intent);
				} catch (Exception e) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.facebook.com/profile/" + fb_id));
					startActivity(i);
				}
			}
		});
		
		
		// check is_friend
		new NetworkGetUserInfo().execute("");
		
		
	}
	
	/**
	 * Listeners and tasks read user_info when clicked or done, not when bound, so it stays set.
	 */
	@Override
	protected void onDestroy() {
		// A configuration change creates this screen again at once, and its onCreate reads the
		// profile from the singleton again; this field stays set for tasks still running here.
		if (isChangingConfigurations()) ImaSingleton.getInstance().user_info = user_info;
		super.onDestroy();
	}
	
	/**
	 * Wraps a network stream so that skip only returns fewer than n bytes at end of stream. A
	 * plain stream's skip may return 0 while data is still pending, which can break
	 * BitmapFactory's decoding.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			// Trace for n = 10: in.skip returns 4, then 0. One byte is read to test for the end,
			// making 5, and the loop asks for the remaining 5. The loop stops only when the total
			// reaches n or read returns -1.
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int _byte = read();
					if (_byte < 0) {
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
	
	/**
	 * The three parameters are the source type ("F" or "I"), the user id and the stored image
	 * value, in that order, as passed from onCreate.
	 */
	private class GetProfilePicAsyncTask extends AsyncTask<Object, Void, Bitmap> {
        
        @Override
        protected Bitmap doInBackground(Object... param) {
        	String type = (String) param[0];
        	String user_id = (String) param[1];
        	String img_id = (String) param[2];
        	String url = "";
        	if (type.equalsIgnoreCase("F")) {
        		url = img_id;
        	} else {
        		url = "http://app.sample.example/api/" + "user/get_user_image.php?"
                        + "type=U&size=O"
                        + "&user_id=" + user_id
                        + "&img_id=" + img_id;
        	}
        	Log.i("gg", url);
        	InputStream is;
            BufferedInputStream bis;
            Bitmap bm = null;
            // Any failure, such as a malformed address, a refused connection or an unreadable
            // body, is printed and leaves bm null, so nothing is shown.
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                is = conn.getInputStream();
                bis = new BufferedInputStream(is);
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
            // A null result, from a failed download or data BitmapFactory could not decode, keeps
            // whatever image the layout already had.
            if (result != null)
            	profilePic.setImageBitmap(result);
        }
    }
	
	/**
	 * Decides which contact controls to show. is_friend is written in the background step and read
	 * in onPostExecute, which AsyncTask runs afterwards on the UI thread.
	 */
	private class NetworkGetUserInfo extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		private String err_msg = "Network error.";

		private int is_friend;

		
		protected Integer doInBackground(String... param) {
			return processing();
		}

		protected void onPostExecute(Integer result) {

			// The dialog from onPreExecute is always dismissed here, because processing turns
			// every exception into a return code.
			dialog.cancel();
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Network error.", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// Positive codes other than 100 come from the server's "err" field and all show
				// the same err_msg text.
				if (result > 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							err_msg, Toast.LENGTH_SHORT);
					toast.show();
				} else if (result == 0) {
					// is friend?
					final LinearLayout layout_is_friend = (LinearLayout) findViewById(R.id.layout_is_friend);
					final Button btn_request = (Button) findViewById(R.id.btn_request);
					// Only is_friend == 0 offers a request; any other value is treated as
					// friendship and shows the contact layout.
					if (is_friend == 0) {
						// not friend : show request button
						layout_is_friend.setVisibility(View.GONE);
						btn_request.setVisibility(View.VISIBLE);
						btn_request.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								new NetworkRequestFriend().execute("");
							}
						});
					} else {
						// friend
						layout_is_friend.setVisibility(View.VISIBLE);
						btn_request.setVisibility(View.GONE);
						
						Button btn_call = (Button) findViewById(R.id.btn_call);
						Button btn_sms = (Button) findViewById(R.id.btn_sms);
						Button btn_email = (Button) findViewById(R.id.btn_email);
						
						// phone
						try {
							// Call and SMS are wired only for a present, non-empty phone;
							// otherwise both buttons are hidden, so the user never sees a button
							// that does nothing.
							if (!user_info.isNull("phone") && !user_info.getString("phone").equals("")) {
								btn_call.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										try {
											// The country before the first space of the stored
											// phone is dropped, so "KR 0101234" dials "0101234".
											Uri uri = Uri.parse("tel:" + user_info.getString("phone").substring(user_info.getString("phone").indexOf(" ") + 1));
											Intent it = new Intent(Intent.ACTION_DIAL, uri);
											startActivity(it);
										} catch (JSONException e) {
             				        		e.printStackTrace();
             				        	}
									}
								});
								
								btn_sms.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										try {
											// The text before the first space is stripped the same
											// way as for the call button. A number with no space
											// is used whole, because indexOf returns -1 and
											// substring(0) keeps everything.
											Uri uri = Uri.parse("smsto:" + user_info.getString("phone").substring(user_info.getString("phone").indexOf(" ") + 1));
											Intent it = new Intent(Intent.ACTION_SENDTO, uri);
											startActivity(it);
										} catch (JSONException e) {
             				        		e.printStackTrace();
             				        	}
									}
								});
							} else {
								btn_call.setVisibility(View.GONE);
								btn_sms.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
            				        		e.printStackTrace();
            				        	}
						
						// email
						try {
							// The email button follows the same rule as the phone buttons, keyed
							// on "work_email".
							if (!user_info.isNull("work_email") && !user_info.getString("work_email").equals("")) {
								btn_email.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										try {
											Uri uri = Uri.parse("mailto:" + user_info.getString("work_email"));
											Intent it = new Intent(Intent.ACTION_SENDTO, uri);
											startActivity(it);
										} catch (JSONException e) {
             				        		e.printStackTrace();
             				        	}
									}
								});
							} else {
								btn_email.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
            				        		e.printStackTrace();
            				        	}
					}
				}

			}

		}

		/**
		 * The dialog is indeterminate and stays up until onPostExecute cancels it.
		 */
		protected void onPreExecute() {
			dialog = ProgressDialog.show(UserProfile.this, "", "Wait...",
					true);
		}

		/**
		 * Posts the viewer's user_id and this profile's id as friend_id, then expects a reply of
		 * the form {"err": n, "ret": {"is_friend": m}}. err starts at 100, so a timeout, a body
		 * that is not JSON or a missing key all report a network error.
		 */
		private Integer processing() {

			int err = 100; // network error.
			try {

				ImaSingleton ima = ImaSingleton.getInstance();

				HttpClient http_client = HttpUtils.getNewHttpClient();

				// Only the connection timeout is set, at 10 seconds; reading the response has no
				// limit set here.
				HttpConnectionParams.setConnectionTimeout(
						http_client.getParams(), 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app.sample.example/api/"
						+ "user/get_user_info.php");
				name_value.add(new BasicNameValuePair("user_id",
						ima.user_id));
				name_value.add(new BasicNameValuePair("friend_id", user_info.getString("id")));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				// Lines are rejoined with newlines, which JSON parsing ignores between tokens.
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}

				JSONObject jObject = new JSONObject(builder.toString());

				// A positive server code is returned as is. is_friend is then never set, but
				// onPostExecute reads it only when the result is 0.
				if (jObject.getInt("err") > 0) {
					err = jObject.getInt("err");
					return err;
				}

				JSONObject ret = jObject.getJSONObject("ret");

				is_friend = ret.getInt("is_friend");
				err = 0;

			} catch (Exception e) {
				return err;
			}

			return err;
		}

	}
	
	/**
	 * Sends a friend request to the profile's user and reports the outcome in a toast.
	 */
	private class NetworkRequestFriend extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		private String err_msg = "Network error.";
		JSONObject jObject;

		
		protected Integer doInBackground(String... param) {
			return processing();
		}

		protected void onPostExecute(Integer result) {

			dialog.cancel();
			// Code 0 confirms the request, and 22 and 33 each have their own message. Any other
			// code, including 100 for a network or parse failure, shows "Data error."
			if (result == 0) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"친구 요청을 하였습니다.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 22) {
			    Toast toast = Toast.makeText(getApplicationContext(), "이미 요청하였습니다.",
				    Toast.LENGTH_SHORT);
			    toast.show();
			} else if (result == 33) {
			    Toast toast = Toast.makeText(getApplicationContext(), "나에게는 친구요청 할 수 없습니다.",
				    Toast.LENGTH_SHORT);
			    toast.show();
			} else {
			    Toast toast = Toast.makeText(getApplicationContext(), "Data error.",
				    Toast.LENGTH_SHORT);
			    toast.show();
			}

		}

		protected void onPreExecute() {
			dialog = ProgressDialog.show(UserProfile.this, "", "Wait...",
					true);
		}

		/**
		 * Unlike the info task, this returns 0 whenever the reply's err is zero or negative, and
		 * keeps the parsed reply in jObject.
		 */
		private Integer processing() {

			int err = 100; // network error.
			try {

				HttpClient http_client = HttpUtils.getNewHttpClient();

				HttpConnectionParams.setConnectionTimeout(
						http_client.getParams(), 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost("https://app.sample.example/api/" + "networking/request_friend.php");
				name_value.add(new BasicNameValuePair("user_id",
						ImaSingleton.getInstance().user_id));
				
				name_value.add(new BasicNameValuePair("friend_id", user_info.getString("id")));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				Log.i("join group", "json : " + builder.toString());

				jObject = new JSONObject(builder.toString());

				if (jObject.getInt("err") > 0) {
					err = jObject.getInt("err");
					return err;
				}

			} catch (Exception e) {
				return err;
			}

			return 0;
		}

	}
	
	/**
	 * Set once in onCreate from the singleton and read later by every listener and both network
	 * tasks, so it must not be cleared while they can still run.
	 */
	JSONObject user_info;
}
