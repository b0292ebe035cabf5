/*
 * The backend stand-in's Memo paths (see BackendServer).
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class MemoPaths {

	/** A page of the memos, soonest first, due after the form's last_date and, if sent, not before its current_date. */
	static JSONObject pageAfter(List<JSONObject> memos, Map<String, String> form) throws Exception {
		long last = Long.parseLong(form.containsKey("last_date") ? form.get("last_date") : "0");
		long from = form.containsKey("current_date") ? Long.parseLong(form.get("current_date")) : Long.MIN_VALUE;
		List<JSONObject> sorted = new ArrayList<JSONObject>();
		for (JSONObject memo : memos) {
			if (memo.getLong("todo_date") > last && memo.getLong("todo_date") >= from) {
				sorted.add(memo);
			}
		}
		Collections.sort(sorted, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("todo_date"), b.optLong("todo_date"));
			}
		});
		form.put("offset", "0");
		return Store.page(sorted, form);
	}

	/** The user's memos, those about the form's friend only if friend is set. */
	static List<JSONObject> memos(Store data, Map<String, String> form, boolean friend) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject memo : data.memos) {
			if (memo.getString("user_id").equals(form.get("user_id")) && (!friend
					|| memo.getString("friend_id").equals(form.get("friend_id")) && memo.getString("friend_type").equals(form.get("friend_type")))) {
				rows.add(memo.getString("friend_type").equals("M") ? member(data, memo) : memo);
			}
		}
		return rows;
	}

	/** A memo about an app member as UserProfile3 reads it too: with the member's id, name and tag. */
	static JSONObject member(Store data, JSONObject memo) throws Exception {
		JSONObject user = data.user(memo.getString("friend_id"));
		return new JSONObject(memo.toString()).put("id", memo.getString("friend_id")).put("name", memo.getString("friend_name"))
				.put("tag", user == null ? "" : data.userObject(user).getString("tag"));
	}

	/** The row whose id is the form's value of id, if its key matches the form's too, or null. */
	static JSONObject find(Store data, List<JSONObject> rows, String id, Map<String, String> form, String key) {
		JSONObject row = data.find(rows, "id", form.get(id));
		return row != null && row.optString(key).equals(form.get(key)) ? row : null;
	}

	static void add(Map<String, BackendServer.Path> paths) {
		// The group's notices, newest first.
		paths.put("memo/get_group_inform_list", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject inform : data.informs) {
					if (inform.getString("group_info_id").equals(form.get("group_info_id"))) {
						rows.add(inform);
					}
				}
				return Store.pageBefore(rows, "reg_date", form);
			}
		});
		// A new notice (inform_id "") or an edit of one, by an admin of the group. Rows carry _id and
		// reg_date, as the app reads them, beside id and date.
		paths.put("memo/set_group_inform", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject member = GroupPaths.member(data, form.get("group_info_id"), form.get("user_id"));
				JSONObject inform = find(data, data.informs, "inform_id", form, "group_info_id");
				if (member == null || member.getInt("is_admin") != 1) {
					return Store.answer(1);
				} else if (form.get("inform_id").length() == 0) {
					String id = "" + data.nextId();
					String date = data.now();
					inform = new JSONObject().put("id", id).put("_id", id).put("group_info_id", form.get("group_info_id"))
							.put("user_id", form.get("user_id")).put("title", "").put("content", "").put("date", date)
							.put("reg_date", date);
					data.informs.add(inform);
				} else if (inform == null) {
					return Store.answer(1);
				}
				data.update(inform, form, "title", "content");
				return Store.answer(0);
			}
		});
		paths.put("memo/delete_group_inform", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject member = GroupPaths.member(data, form.get("group_info_id"), form.get("user_id"));
				JSONObject inform = find(data, data.informs, "inform_id", form, "group_info_id");
				if (member == null || member.getInt("is_admin") != 1 || inform == null) {
					return Store.answer(1);
				}
				data.informs.remove(inform);
				return Store.answer(0);
			}
		});
		// My memos about one friend, soonest first.
		paths.put("memo/get_memo_list_by_user", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				return pageAfter(memos(data, form, true), form);
			}
		});
		// A new memo (memo_id "") or an update of mine, keeping the fields not sent. Each save gives the
		// memo a fresh reg_key (the app's alarm request code), answered; rows carry _id beside id.
		paths.put("memo/set_memo", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject memo = find(data, data.memos, "memo_id", form, "user_id");
				long todo_date = Long.parseLong(form.get("todo_date"));
				if (form.get("memo_id").length() == 0) {
					String id = "" + data.nextId();
					memo = new JSONObject().put("id", id).put("_id", id).put("reg_key", Integer.parseInt(id))
							.put("user_id", form.get("user_id")).put("friend_id", "").put("friend_type", "")
							.put("friend_name", "").put("img_url", "").put("title", "").put("content", "")
							.put("date", data.now());
					data.memos.add(memo);
				} else if (memo == null) {
					return Store.answer(1);
				} else {
					memo.put("reg_key", data.nextId());
				}
				data.update(memo, form, "friend_id", "friend_type", "friend_name", "img_url", "title", "content");
				memo.put("todo_date", todo_date);
				return Store.answer(0).put("reg_key", memo.getInt("reg_key"));
			}
		});
		paths.put("memo/delete_memo", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject memo = find(data, data.memos, "memo_id", form, "user_id");
				if (memo == null) {
					return Store.answer(1);
				}
				data.memos.remove(memo);
				return Store.answer(0);
			}
		});
		// All my memos, soonest first, not before current_date when sent.
		paths.put("memo/get_memo_list", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				return pageAfter(memos(data, form, false), form);
			}
		});
	}
}
