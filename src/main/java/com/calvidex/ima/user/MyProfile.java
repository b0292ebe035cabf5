/*
 * Shows my_info in three text views and a picture, and its buttons open the three edit screens and
 * the user's Facebook page. The values are read in onResume, not onCreate, so changes from the
 * edit screens appear on return. The picture is downloaded in the background only when img_url
 * differs from the last one asked for. A bare image id is first made into the server's image
 * address using the user's id.
 */
package com.calvidex.ima.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidex.ima.FriendsGetProfilePics;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My own profile, from ImaSingleton.my_info. ChangeBasic, ChangeSchool and ChangeWork replace
 * my_info and close, so the profile is shown again on every resume.
 */
public class MyProfile extends Activity {

	TextView txt_name;
	TextView txt_keyword;
	TextView txt_work;
	private ImageView profilePic;
	// The picture last asked for, so it is loaded again only when it changes.
	private String img_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile);

		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_keyword = (TextView) findViewById(R.id.txt_keyword);
		txt_work = (TextView) findViewById(R.id.txt_work);
		profilePic = (ImageView) findViewById(R.id.profilepic);

		setButton(R.id.btn_basic, ChangeBasic.class);
		setButton(R.id.btn_school, ChangeSchool.class);
		setButton(R.id.btn_work, ChangeWork.class);

		Button btn_fb = (Button) findViewById(R.id.btn_fb);
		btn_fb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// my_info must be set by the time of the tap; a missing facebook_id only logs
					// the JSONException.
					String fb_id = ImaSingleton.getInstance().my_info.getString("facebook_id");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/profile/" + fb_id)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setButton(int id, final Class<?> screen) {
		((Button) findViewById(id)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MyProfile.this, screen));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// my_info must be set before this screen resumes; the catch below handles only missing
		// keys.
		JSONObject my_info = ImaSingleton.getInstance().my_info;
		try {
			// A missing key throws and skips every later line in the try, the picture step
			// included.
			txt_name.setText(my_info.getString("name"));
			txt_keyword.setText(my_info.getString("tag_all"));
			txt_work.setText(my_info.getString("work_name") + " " + my_info.getString("work_position"));

			String url = my_info.getString("img_url");
			// An empty url keeps the current picture. img_url is updated before the download
			// starts, so a second resume meanwhile starts no duplicate. For example, img_url ""
			// and url "42" load once, and the next resume with "42" does nothing.
			if (!url.equals("") && !url.equals(img_url)) {
				img_url = url;
				// An image id, not a full URL, is fetched from the server.
				if (!url.substring(0, 1).equalsIgnoreCase("h")) {
					// For example, url "42" of user id "7" becomes the image request with
					// user_id=7 and img_id=42.
					url = "http://app.sample.example/api/user/get_user_image.php?type=U&size=O&user_id="
							+ my_info.getString("id") + "&img_id=" + url;
				}
				new GetProfilePicAsyncTask().execute(url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class GetProfilePicAsyncTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... param) {
			return FriendsGetProfilePics.download(param[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// After a failed download the old picture stays; img_url already holds the new value,
			// so that picture is asked for again only when the url changes.
			if (result != null)
				profilePic.setImageBitmap(result);
		}
	}
}
