/*
 * The backend stand-in's Curation paths (see BackendServer).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class CurationPaths {

	/** The members of the curation, in the order they were added. */
	static List<JSONObject> members(Store data, String curation_id) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject member : data.curation_members) {
			if (member.optString("curation_id").equals(curation_id)) {
				rows.add(member);
			}
		}
		return rows;
	}

	/** The user's own curations, each with member_cnt. */
	static List<JSONObject> mine(Store data, String user_id) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject curation : data.curations) {
			if (curation.getString("user_id").equals(user_id)) {
				rows.add(new JSONObject(curation.toString()).put("member_cnt", members(data, curation.getString("id")).size()));
			}
		}
		return rows;
	}

	/**
	 * The rows of the curation lists (CurationFeedAdapter) for every curation whose name holds the
	 * search text, newest first (curations are stored in the order made): the curation with its
	 * owner's name and picture, its group's name ("" when none) and last_date, the date as cursor.
	 */
	static List<JSONObject> feed(Store data, String search) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = data.curations.size() - 1; i >= 0; i--) {
			JSONObject curation = data.curations.get(i);
			JSONObject group = data.find(data.groups, "id", curation.getString("group_info_id"));
			if (Store.matches(curation.getString("name"), search)) {
				rows.add(new JSONObject(curation.toString()).put("user_name", data.user(curation.getString("user_id")).getString("name"))
						.put("img_url", "http://app.example/api/user/get_user_image.php?type=U&size=T&user_id=" + curation.getString("user_id"))
						.put("group_name", group == null ? "" : group.getString("name")).put("last_date", curation.getString("date")));
			}
		}
		return rows;
	}

	static JSONObject newCuration(Store data, String user_id, String name, String type, String group_info_id) throws Exception {
		JSONObject curation = new JSONObject().put("id", "" + data.nextId()).put("user_id", user_id).put("name", name)
				.put("type", Integer.parseInt(type)).put("group_info_id", group_info_id).put("date", data.now());
		data.curations.add(curation);
		return curation;
	}

	/**
	 * A member row to be from the form, added by user_id, without curation_id and date: type 0 the
	 * app user friend_id (null when there is no such user), type 1 the Facebook friend relation_key.
	 */
	static JSONObject member(Store data, Map<String, String> form) throws Exception {
		JSONObject member = new JSONObject().put("id", "" + data.nextId()).put("type", Integer.parseInt(form.get("type")))
				.put("add_user_id", form.get("user_id"));
		if (member.getInt("type") == 1) {
			return member.put("friend_id", "").put("relation_key", form.get("relation_key")).put("name", form.get("friend_name"))
					.put("img_url", form.get("friend_img_url"));
		}
		JSONObject friend = data.user(form.get("friend_id"));
		return friend == null ? null : member.put("friend_id", friend.getString("id")).put("relation_key", friend.getString("facebook_id"))
				.put("name", friend.getString("name")).put("img_url", friend.getString("img_url"));
	}

	static void add(Map<String, BackendServer.Path> paths) {
		// My curations (made by set_curation of either type and add_curation_and_member), newest first.
		paths.put("curation/get_curation_list", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				return Store.pageBefore(mine(data, form.get("user_id")), "date", form);
			}
		});
		// Makes a curation: type 0 mine, type 1 a request to group_info_id (err 2: no such user or
		// group). Answers my user object and the first page of my curations.
		paths.put("curation/set_curation", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject me = data.user(form.get("user_id"));
				String group_info_id = form.get("type").equals("1") ? form.get("group_info_id") : "";
				if (me == null || group_info_id.length() > 0 && data.find(data.groups, "id", group_info_id) == null) {
					return Store.answer(2);
				}
				newCuration(data, me.getString("id"), form.get("name"), form.get("type"), group_info_id);
				form.put("last_date", "0");
				return Store.pageBefore(mine(data, me.getString("id")), "date", form).put("user", data.userObject(me));
			}
		});
		// Deletes my curation and its members (err 2: no such curation of mine).
		paths.put("curation/delete_curation", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject curation = data.find(data.curations, "id", form.get("curation_id"));
				if (curation == null || !curation.getString("user_id").equals(form.get("user_id"))) {
					return Store.answer(2);
				}
				data.curation_members.removeAll(members(data, curation.getString("id")));
				data.curations.remove(curation);
				return Store.answer(0);
			}
		});
		// The requests made to the groups I am in (mine too), newest first by last_date.
		paths.put("curation/get_request_curation", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject row : feed(data, null)) {
					if (GroupPaths.member(data, row.getString("group_info_id"), form.get("user_id")) != null) {
						rows.add(row);
					}
				}
				return Store.pageBefore(rows, "last_date", form);
			}
		});
		// The curation's members in the order added; user_data is the user object of an app user,
		// JSON null for a Facebook friend; owner_id is who added them (err 2: no such curation).
		paths.put("curation/get_curation_member", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				if (data.find(data.curations, "id", form.get("curation_id")) == null) {
					return Store.answer(2);
				}
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject member : members(data, form.get("curation_id"))) {
					JSONObject user = data.user(member.getString("friend_id"));
					rows.add(new JSONObject().put("id", member.getString("id")).put("type", member.getInt("type"))
							.put("relation_key", member.getString("relation_key")).put("user_name", member.getString("name"))
							.put("user_img_url", member.getString("img_url")).put("user_id", member.getString("friend_id"))
							.put("owner_id", member.getString("add_user_id"))
							.put("user_data", user == null ? JSONObject.NULL : data.userObject(user)));
				}
				return Store.page(rows, form);
			}
		});
		// err 2: no such member; 3: user_id did not add it.
		paths.put("curation/delete_curation_member", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject member = data.find(data.curation_members, "id", form.get("member_id"));
				if (member == null) {
					return Store.answer(2);
				}
				if (!member.getString("add_user_id").equals(form.get("user_id"))) {
					return Store.answer(3);
				}
				data.curation_members.remove(member);
				return Store.answer(0);
			}
		});
		// Adds a member to curation_id and answers my user object. err 2: no such user, friend or
		// curation; 22: the person is in the curation already, or it is full (8, the cells of the
		// member grid).
		paths.put("curation/add_curation_member", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject me = data.user(form.get("user_id")), member = member(data, form);
				if (me == null || member == null || data.find(data.curations, "id", form.get("curation_id")) == null) {
					return Store.answer(2);
				}
				List<JSONObject> members = members(data, form.get("curation_id"));
				for (JSONObject other : members) {
					if (other.getInt("type") == member.getInt("type") && other.getString("friend_id").equals(member.getString("friend_id"))
							&& other.getString("relation_key").equals(member.getString("relation_key"))) {
						return Store.answer(22);
					}
				}
				if (members.size() >= 8) {
					return Store.answer(22);
				}
				data.curation_members.add(member.put("curation_id", form.get("curation_id")).put("date", data.now()));
				return Store.answer(0).put("ret", data.userObject(me));
			}
		});
		// Makes my curation (type c_type) with the member (type as in add_curation_member) and answers
		// my user object (err 2: no such user or friend).
		paths.put("curation/add_curation_and_member", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject me = data.user(form.get("user_id")), member = member(data, form);
				if (me == null || member == null) {
					return Store.answer(2);
				}
				JSONObject curation = newCuration(data, me.getString("id"), form.get("name"), form.get("c_type"), "");
				data.curation_members.add(member.put("curation_id", curation.getString("id")).put("date", data.now()));
				return Store.answer(0).put("ret", data.userObject(me));
			}
		});
		// The curations requested of group_info_id, newest first by last_date.
		paths.put("curation/get_group_curation", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject row : feed(data, null)) {
					if (row.getString("group_info_id").equals(form.get("group_info_id"))) {
						rows.add(row);
					}
				}
				return Store.pageBefore(rows, "last_date", form);
			}
		});
		// My accepted friends' curations whose name holds the search text, newest first, by offset.
		paths.put("search/search_friend_curation", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject row : feed(data, form.get("search"))) {
					if (data.areFriends(form.get("user_id"), row.getString("user_id"))) {
						rows.add(row);
					}
				}
				return Store.page(rows, form);
			}
		});
	}
}
