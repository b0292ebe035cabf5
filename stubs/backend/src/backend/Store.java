/*
 * The backend stand-in's data (see BackendServer), kept in memory. Each table is a list of rows;
 * one id counter serves every table, so no two rows of any kind share an id.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

	// Every key that the screens read of a user, "" when empty.
	static final String[] USER_KEYS = { "facebook_id", "name", "locale", "tag1", "tag2", "tag3", "homepage",
			"phone", "email", "work_email", "work_name", "work_position", "work_phone", "addr", "edu_midd",
			"edu_high", "edu_coll", "edu_major", "img_url", "device_id", "device_type" };

	// {id, and USER_KEYS}
	final List<JSONObject> users = new ArrayList<JSONObject>();
	// {id, user_id: who asked, friend_id: who was asked, status: 0 asked, 1 friends, date}
	final List<JSONObject> friends = new ArrayList<JSONObject>();
	// {id, user_id: owner, name, type: 0 mine, 1 asked of a group, group_info_id: "" when none, date}
	final List<JSONObject> curations = new ArrayList<JSONObject>();
	// {id, curation_id, type: 0 app user, 1 Facebook friend, friend_id: the app user's id,
	// relation_key: the Facebook id, name, img_url, add_user_id: who added, date}
	final List<JSONObject> curation_members = new ArrayList<JSONObject>();
	// {id, name, passwd, user_id: who made it ("" for Facebook's), is_closed: 0 or 1,
	// type: 0 the app's, 1 Facebook's, fb_group_key: the Facebook group id or JSON null, date}
	final List<JSONObject> groups = new ArrayList<JSONObject>();
	// {id, group_info_id, user_id, is_admin: 0 or 1, date}
	final List<JSONObject> group_members = new ArrayList<JSONObject>();
	// {id, group_info_id, user_id, title, content, date}
	final List<JSONObject> informs = new ArrayList<JSONObject>();
	// {id, reg_key: the same as id, user_id, friend_id, friend_type, friend_name, img_url, title,
	// content, todo_date: milliseconds, date}
	final List<JSONObject> memos = new ArrayList<JSONObject>();

	private int lastId;
	private long lastTime;

	int nextId() {
		return ++lastId;
	}

	/** Now as "yyyy-MM-dd HH:mm:ss", a second later than the last one given if need be, so each is unique. */
	String now() {
		lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastTime * 1000));
	}

	JSONObject find(List<JSONObject> rows, String key, String value) {
		for (JSONObject row : rows) {
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	JSONObject user(String id) {
		return find(users, "id", id);
	}

	/** The user's record with the keywords joined into tag_all and tag. */
	JSONObject userObject(JSONObject user) throws Exception {
		JSONObject copy = new JSONObject(user.toString());
		String tags = "";
		for (String key : new String[] { "tag1", "tag2", "tag3" }) {
			if (copy.optString(key).length() > 0) {
				tags += (tags.length() > 0 ? ", " : "") + copy.getString(key);
			}
		}
		copy.put("tag_all", tags);
		copy.put("tag", tags);
		return copy;
	}

	/** Sets the row's fields from the form, for the keys given that it holds. */
	void update(JSONObject row, Map<String, String> form, String... keys) throws Exception {
		for (String key : keys) {
			if (form.containsKey(key)) {
				row.put(key, form.get(key));
			}
		}
	}

	boolean areFriends(String a, String b) {
		for (JSONObject row : friends) {
			if (row.optInt("status") == 1 && (row.optString("user_id").equals(a) && row.optString("friend_id").equals(b)
					|| row.optString("user_id").equals(b) && row.optString("friend_id").equals(a))) {
				return true;
			}
		}
		return false;
	}

	static boolean matches(String text, String search) {
		return search == null || text.toLowerCase().contains(search.trim().toLowerCase());
	}

	static JSONObject answer(int err) throws Exception {
		return new JSONObject().put("err", err);
	}

	/** A page of rows by offset: rows offset to offset + row_cnt. */
	static JSONObject page(List<JSONObject> rows, Map<String, String> form) throws Exception {
		int offset = Integer.parseInt(form.containsKey("offset") ? form.get("offset") : "0");
		int row_cnt = Integer.parseInt(form.containsKey("row_cnt") ? form.get("row_cnt") : "30");
		JSONArray ret = new JSONArray();
		for (int i = offset; i < rows.size() && i < offset + row_cnt; i++) {
			ret.put(rows.get(i));
		}
		return answer(0).put("cnt", ret.length()).put("ret", ret);
	}

	/** A page of rows, newest first by the key, older than the form's last_date ("0": the first page). */
	static JSONObject pageBefore(List<JSONObject> rows, final String key, Map<String, String> form) throws Exception {
		List<JSONObject> sorted = new ArrayList<JSONObject>();
		String last = form.containsKey("last_date") ? form.get("last_date") : "0";
		for (JSONObject row : rows) {
			if (last.equals("0") || row.optString(key).compareTo(last) < 0) {
				sorted.add(row);
			}
		}
		Collections.sort(sorted, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optString(key).compareTo(a.optString(key));
			}
		});
		form.put("offset", "0");
		return page(sorted, form);
	}
}
