/*
 * The backend stand-in's Networking paths (see BackendServer).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class NetworkingPaths {

	/** The app's own group (type 0) of exactly that name, or null: names are unique among them. */
	static JSONObject imaGroup(Store data, String name) throws Exception {
		for (JSONObject group : data.groups) {
			if (group.getInt("type") == 0 && group.getString("name").equals(name)) {
				return group;
			}
		}
		return null;
	}

	/** A page by offset of the app's groups whose name holds the search text, in the order they were made. */
	static JSONObject groupsNamed(Store data, String search, Map<String, String> form) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject group : data.groups) {
			if (group.getInt("type") == 0 && Store.matches(group.getString("name"), search)) {
				JSONObject owner = data.user(group.getString("user_id"));
				rows.add(new JSONObject().put("id", group.getString("id")).put("name", group.getString("name"))
						.put("owner_name", owner == null ? "" : owner.getString("name")));
			}
		}
		return Store.page(rows, form);
	}

	/** A page of the groups the user made, newest first, older than last_date. */
	static JSONObject ownGroups(Store data, Map<String, String> form) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject group : data.groups) {
			if (group.getInt("type") == 0 && group.getString("user_id").equals(form.get("user_id"))) {
				rows.add(group);
			}
		}
		return Store.pageBefore(rows, "date", form);
	}

	static void add(Map<String, BackendServer.Path> paths) {
		// Joins the group of that name: err 33 closed, 3 wrong password, 22 already a member; with no
		// group of exactly that name, err 35 and a page of the groups whose name holds it.
		paths.put("networking/join_ima_group", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject group = imaGroup(data, form.get("group_name"));
				if (group == null) {
					return groupsNamed(data, form.get("group_name"), form).put("err", 35);
				} else if (group.getInt("is_closed") != 0) {
					return Store.answer(33);
				} else if (!group.getString("passwd").equals(form.get("passwd"))) {
					return Store.answer(3);
				} else if (GroupPaths.member(data, group.getString("id"), form.get("user_id")) != null) {
					return Store.answer(22);
				}
				GroupPaths.addMember(data, group.getString("id"), form.get("user_id"), 0);
				return Store.answer(0).put("ret", new JSONObject().put("user", data.userObject(data.user(form.get("user_id"))))
						.put("group_info_id", group.getString("id")));
			}
		});
		paths.put("search/search_group_by_name", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				return groupsNamed(data, form.get("search"), form);
			}
		});
		// err 3 when the name is taken.
		paths.put("networking/check_group_name", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				return Store.answer(imaGroup(data, form.get("group_name")) == null ? 0 : 3);
			}
		});
		// Makes the group with its maker as admin member (err 2 when the name is taken); answers the
		// user and the first page of the groups they made.
		paths.put("networking/make_ima_group", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				if (imaGroup(data, form.get("group_name")) != null) {
					return Store.answer(2);
				}
				JSONObject group = new JSONObject().put("id", "" + data.nextId()).put("name", form.get("group_name"))
						.put("passwd", form.containsKey("passwd") ? form.get("passwd") : "").put("user_id", form.get("user_id"))
						.put("is_closed", 0).put("type", 0).put("fb_group_key", JSONObject.NULL).put("date", data.now());
				data.groups.add(group);
				GroupPaths.addMember(data, group.getString("id"), form.get("user_id"), 1);
				return ownGroups(data, form).put("user", data.userObject(data.user(form.get("user_id"))));
			}
		});
		paths.put("networking/get_ima_own_group", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				return ownGroups(data, form);
			}
		});
		// Opens (type 0) or closes (type 1) a group; only its maker may.
		paths.put("networking/manage_group_open_close", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject group = data.find(data.groups, "id", form.get("group_info_id"));
				if (group == null || !group.getString("user_id").equals(form.get("user_id"))) {
					return Store.answer(1);
				}
				group.put("is_closed", Integer.parseInt(form.get("type")));
				return Store.answer(0);
			}
		});
	}
}
