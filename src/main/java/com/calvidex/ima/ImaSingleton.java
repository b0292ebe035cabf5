/*
 * Holds one lazily made instance whose public fields carry the user and the values passed between
 * screens. init restores user_id and my_info from the private preferences file named ima, and
 * setUserId writes both back. my_info must therefore be set before setUserId is called, or the
 * saved copy misses it.
 */
package com.calvidex.ima;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared by every screen: the signed-in user and what is handed from one screen to the
 * next. The user id and my_info are saved, so a registered user stays registered across starts.
 */
public class ImaSingleton {

	private static ImaSingleton instance;

	// Empty until the user has registered.
	public String user_id = "";
	public JSONObject my_info;
	// Handed to UserProfile, UserProfile2 and UserProfile3, which clear it.
	public JSONObject user_info;
	// Which tab Keyword opens after registering: 1 networking, 2 group, others none.
	public int action;
	public Session session;

	/**
	 * synchronized so two threads calling first at the same moment cannot create two instances.
	 */
	public static synchronized ImaSingleton getInstance() {
		if (instance == null) {
			instance = new ImaSingleton();
		}
		return instance;
	}

	public void init(Context context) {
		SharedPreferences pref = context.getSharedPreferences("ima", Context.MODE_PRIVATE);
		user_id = pref.getString("user_id", "");
		try {
			String saved = pref.getString("my_info", null);
			// A missing key leaves my_info null rather than an empty object.
			my_info = saved == null ? null : new JSONObject(saved);
		} catch (JSONException e) {
			my_info = null;
		}
	}

	public void setUserId(Context context, String user_id) {
		this.user_id = user_id;
		// String.valueOf saves the text null when my_info is null; JSONObject then fails to parse
		// that in init, which sets my_info to null again. commit writes synchronously on the
		// calling thread.
		context.getSharedPreferences("ima", Context.MODE_PRIVATE).edit()
				.putString("user_id", user_id)
				.putString("my_info", String.valueOf(my_info))
				.commit();
	}
}
